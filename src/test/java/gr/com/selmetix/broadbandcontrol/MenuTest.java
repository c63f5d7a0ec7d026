/*
 * Checks AMenuList as the user meets it: the first-run set-up, the tutorial overlay, the return to
 * the subscriber chooser, the seven-item menu and its remembered choice, the options menu's SMS
 * and settings items, and the AMenuViewer layout. Screens open through openMenu and openScreen
 * from AppTestBase, so each is checked after the main looper has idled. Most tests set a
 * subscriber type first, since without one the menu closes at once.
 */
package gr.com.selmetix.broadbandcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowSmsManager;

/** The main screen's set-up, its menu list, its options menu and the viewer. */
public class MenuTest extends AppTestBase {

	@Test
	public void firstRunCreatesTheDatabaseSeedsTheDatesStartsTheCounterAndOpensTheSettings() {
		setSubscriber(PrefsManager.SUBSCRIBER_CONTRACT);
		AMenuList menu = openMenu(true, null);

		// The test opens datacounter.db through the context, so the traffic table's CREATE
		// statement can be read from sqlite_master.
		Cursor table = app.openOrCreateDatabase("datacounter.db", 0, null).rawQuery("SELECT sql FROM sqlite_master WHERE name = 'traffic'", null);
		assertTrue(table.moveToFirst());
		assertTrue(table.getString(0).contains("amount"));
		// Reset dates are stored as yyyy-MM-dd strings, and the mobile counter's next reset is the
		// one for day 1.
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		assertEquals(today, prefs.getString("last_reset_rg", null));
		assertEquals(DataCounterService.getNextResetDate(1), prefs.getString("next_reset_mi", null));
		assertEquals("1", prefs.getString("plan_wifi_reset", null));
		assertEquals("false", prefs.getString("firstRun", null));
		// The first run starts the counter service by its action name and opens the settings; the
		// second open below starts no activity.
		assertEquals("gr.com.selmetix.broadbandcontrol.DataCounterService",
				shadowOf(menu).getNextStartedService().getAction());
		assertEquals(ActPrefs.class.getName(),
				shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

		AMenuList later = openMenu(false, null);
		assertNull(shadowOf(later).getNextStartedActivity());
	}

	@Test
	public void tutorialShowsUntilClosedAndHelpShowsItAgain() {
		setSubscriber(PrefsManager.SUBSCRIBER_CARD);
		AMenuList menu = openMenu(false, null);
		View tutorial = menu.findViewById(R.id.relativeLayoutTutorial);
		assertEquals(View.VISIBLE, tutorial.getVisibility());
		menu.findViewById(R.id.relativeLayoutCloseTut).performClick();
		assertEquals(View.GONE, tutorial.getVisibility());
		// A new instance keeps the tutorial hidden, so closing it is stored beyond one activity,
		// and the help item then shows it again on the first one.
		assertEquals(View.GONE, openMenu(false, null).findViewById(R.id.relativeLayoutTutorial).getVisibility());
		menu.onOptionsItemSelected(new RoboMenuItem(R.id.mi_help));
		assertEquals(View.VISIBLE, tutorial.getVisibility());
	}

	@Test
	public void withoutASubscriberTheMenuSendsBackToTheChooser() {
		// No setSubscriber here: with the subscriber cleared by freshProcess, the menu finishes
		// and starts ActBroadband.
		AMenuList menu = Robolectric.buildActivity(AMenuList.class).setup().get();
		assertTrue(menu.isFinishing());
		Intent chooser = shadowOf(menu).getNextStartedActivity();
		assertEquals(ActBroadband.class.getName(), chooser.getComponent().getClassName());
	}

	@Test
	public void sevenItemsOpenTheirScreensAndTheLastChoiceIsRemembered() {
		setSubscriber(PrefsManager.SUBSCRIBER_CONTRACT);
		prefs.edit().putString("firstRun", "false").commit();
		ActivityController<AMenuList> controller = Robolectric.buildActivity(AMenuList.class).setup();
		AMenuList menu = controller.get();
		ListView list = menuList(menu);
		assertEquals(7, list.getAdapter().getCount());
		assertEquals("Λογαριασμός", text(list.getAdapter().getView(0, null, list), R.id.title));
		// Position 0 opens when no choice is stored. The loop clicks positions 1 to 5, and
		// positions 4 and 5 both open FVMore.
		Class<?>[] screens = { FVAccount.class, FVBuyAddOns.class, FVOffers.class,
				FVMobileCounterStatistics.class, FVMore.class, FVMore.class, FVApps.class };
		assertEquals(FVAccount.class, menu.getFragmentManager().findFragmentById(R.id.tutview_fragment).getClass());
		for (int i = 1; i < 6; i++)
			assertEquals(screens[i], openScreen(menu, i).getClass());

		// After position 3 is chosen and the activity destroyed, a new instance opens
		// FVMobileCounterStatistics, so the choice outlives the activity.
		openScreen(menu, 3);
		controller.pause().stop().destroy();
		assertEquals(FVMobileCounterStatistics.class,
				openMenu(false, null).getFragmentManager().findFragmentById(R.id.tutview_fragment).getClass());
	}

	@Test
	public void aViewExtraOpensTheGivenScreen() {
		setSubscriber(PrefsManager.SUBSCRIBER_CARD);
		// The view extra selects position 2 in place of the default first screen.
		AMenuList menu = openMenu(false, new Intent().putExtra("view", 2));
		assertEquals(FVOffers.class, menu.getFragmentManager().findFragmentById(R.id.tutview_fragment).getClass());
	}

	@Test
	public void balanceAndNumberItemsAskThenSendTheSms() {
		setSubscriber(PrefsManager.SUBSCRIBER_CONTRACT);
		AMenuList menu = openMenu(false, null);
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());

		menu.onOptionsItemSelected(new RoboMenuItem(R.id.mi_balance));
		AlertDialog ask = latestDialog();
		// The negative button sends nothing; the positive one sends "ΥΠ" to 1205 for a contract
		// subscriber.
		assertEquals("Θα σταλεί SMS για το υπόλοιπό σας. Συνέχεια;", shadowOf(ask).getMessage().toString());
		press(ask, AlertDialog.BUTTON_NEGATIVE);
		assertNull(sms.getLastSentTextMessageParams());
		menu.onOptionsItemSelected(new RoboMenuItem(R.id.mi_balance));
		press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("1205", sms.getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("ΥΠ", sms.getLastSentTextMessageParams().getText());

		// Switching the subscriber on the same open activity changes the number to 1228, so the
		// number is read when the item is chosen.
		setSubscriber(PrefsManager.SUBSCRIBER_CARD);
		menu.onOptionsItemSelected(new RoboMenuItem(R.id.mi_balance));
		press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("1228", sms.getLastSentTextMessageParams().getDestinationAddress());

		// The number item asks too, then sends a single space to 1280.
		menu.onOptionsItemSelected(new RoboMenuItem(R.id.mi_number));
		press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("1280", sms.getLastSentTextMessageParams().getDestinationAddress());
		assertEquals(" ", sms.getLastSentTextMessageParams().getText());
	}

	@Test
	public void settingsItemOpensTheSettingsAndHomeCopiesThePushKey() {
		setSubscriber(PrefsManager.SUBSCRIBER_CONTRACT);
		Robolectric.buildActivity(ActBroadband.class).setup();
		AMenuList menu = openMenu(false, null);
		// onCreateOptionsMenu fills the RoboMenu so that findItem returns the real settings item;
		// a handled item returns true.
		RoboMenu options = new RoboMenu(menu);
		menu.onCreateOptionsMenu(options);
		assertTrue(menu.onOptionsItemSelected(options.findItem(R.id.mi_settings)));
		assertEquals(ActPrefs.class.getName(),
				shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

		// A registration broadcast carries the push key; after the looper idles, the home item
		// copies that key to the clipboard.
		app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION")
				.addCategory(app.getPackageName()).putExtra("registration_id", "KEY-42"), null);
		idle();
		menu.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("KEY-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void viewerShowsTheViewerLayout() {
		// AMenuViewer stays open and holds the viewer container.
		AMenuViewer viewer = Robolectric.buildActivity(AMenuViewer.class).setup().get();
		assertFalse(viewer.isFinishing());
		assertTrue(viewer.findViewById(R.id.tutview_fragment) != null);
	}
}
