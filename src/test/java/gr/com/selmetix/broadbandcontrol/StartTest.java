/*
 * Robolectric tests of the start path: the splash screen with its EULA dialog, the plan feed that
 * fills BBM.BBM_DATA with its cached copy, and the chooser ActBroadband that leads to the menu or
 * back to settings. Feeds are written into a temporary folder laid out as host/path and served
 * from there by serveFeeds. loadPlans pre-accepts the EULA, so a launch goes straight to loading,
 * and it waits until the splash hands on. The plan data holds both plans, and setSubscriber picks
 * which one getBuyPacks, getPlanLimits and getOffers return.
 */
package gr.com.selmetix.broadbandcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** The EULA, the plan data and the subscriber type. */
public class StartTest extends AppTestBase {

	/**
	 * A fresh folder per test, removed afterwards, holding what writeFeed writes.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ActivityController<ActSplashScreen> launch() {
		// A MAIN/LAUNCHER intent, as the home screen sends; idle() lets what the splash posts run.
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ActivityController<ActSplashScreen> splash = Robolectric.buildActivity(ActSplashScreen.class, intent).setup();
		idle();
		return splash;
	}

	/** Launches the splash screen past the EULA and waits for it to hand on to ActBroadband. */
	private void loadPlans() throws Exception {
		// With "true" already stored no dialog appears. The splash finishes only after loading, so
		// the wait comes before the started activity is read.
		prefs.edit().putString("eula.accepted", "true").commit();
		final ActSplashScreen splash = launch().get();
		waitFor(() -> splash.isFinishing());
		assertEquals(ActBroadband.class.getName(),
				shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	private void writeFeed(String xml) throws Exception {
		File feed = new File(folder.getRoot(), "offers.example/api/mb.php");
		feed.getParentFile().mkdirs();
		Files.write(feed.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		serveFeeds(folder.getRoot());
	}

	@Test
	public void firstStartShowsTheEulaAndAcceptingGoesOnOnce() throws Exception {
		serveFeeds(new File("stubs/feeds/sample"));
		final ActSplashScreen splash = launch().get();
		AlertDialog eula = latestDialog();
		assertTrue(eula.isShowing());
		String shown = texts(eula.getWindow().getDecorView());
		assertTrue(shown.contains("Όροι χρήσης"));
		assertTrue(shown.contains("ΑΔΕΙΑ ΧΡΗΣΗΣ ΤΕΛΙΚΟΥ ΧΡΗΣΤΗ"));

		press(eula, AlertDialog.BUTTON_POSITIVE);
		assertEquals("true", prefs.getString("eula.accepted", null));
		waitFor(() -> splash.isFinishing());
		assertEquals(ActBroadband.class.getName(),
				shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

		AlertDialog before = latestDialog();
		final ActSplashScreen again = launch().get();
		assertSame(before, latestDialog());
		waitFor(() -> again.isFinishing());
	}

	@Test
	public void refusingTheEulaOrCancellingItClosesTheApp() {
		ActSplashScreen splash = launch().get();
		press(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(splash.isFinishing());
		assertNull(prefs.getString("eula.accepted", null));
		assertNull(shadowOf(splash).getNextStartedActivity());

		ActSplashScreen other = launch().get();
		latestDialog().cancel();
		idle();
		assertTrue(other.isFinishing());
		assertNull(shadowOf(other).getNextStartedActivity());
	}

	@Test
	public void planFeedFillsBothPlansAndTheCache() throws Exception {
		// The pre offer is escaped HTML and comes back unescaped. Post packages have sms codes but
		// no duration, the pre package a duration but no sms, so those fields print empty.
		writeFeed("<?xml version=\"1.0\" encoding=\"UTF-8\"?><data>"
				+ "<plan type=\"pre\"><offer>&lt;b&gt;Pre offer&lt;/b&gt;</offer>"
				+ "<package><title>7 GB</title><price>9€</price><duration>9 ημέρες</duration></package>"
				+ "<limit><title>7 GB</title><value>7168</value></limit></plan>"
				+ "<plan type=\"post\"><offer>Post offer</offer>"
				+ "<package><title>900 MB</title><price>4€</price><sms>900MB</sms></package>"
				+ "<package><title>2 GB</title><price>8€</price><sms>2GB</sms></package>"
				+ "<limit><title>900 MB</title><value>900</value></limit></plan></data>");
		loadPlans();

		setSubscriber(PrefsManager.SUBSCRIBER_CONTRACT);
		assertEquals("[[900 MB: 4€ | sms: 900MB | duration: ], [2 GB: 8€ | sms: 2GB | duration: ]]",
				BBM.BBM_DATA.getBuyPacks().toString());
		assertEquals("[[900 MB: 900]]", BBM.BBM_DATA.getPlanLimits().toString());
		assertEquals("[Post offer]", BBM.BBM_DATA.getOffers().toString());
		setSubscriber(PrefsManager.SUBSCRIBER_CARD);
		assertEquals("[[7 GB: 9€ | sms:  | duration: 9 ημέρες]]", BBM.BBM_DATA.getBuyPacks().toString());
		assertEquals("[[7 GB: 7168]]", BBM.BBM_DATA.getPlanLimits().toString());
		assertEquals("[<b>Pre offer</b>]", BBM.BBM_DATA.getOffers().toString());
		assertTrue(new File(app.getFilesDir(), "retrievedOnlineData.dat").exists());

		// The feed is down: the cached copy, then without a cache the start values.
		server.stop();
		server = null;
		// With no server and the in-memory data reset, only the cached file can give the card
		// limits; once it is deleted the built-in 1, 2 and 3 GB limits remain.
		BBM.setDefault();
		loadPlans();
		assertEquals("[[7 GB: 7168]]", BBM.BBM_DATA.getPlanLimits().toString());

		assertTrue(new File(app.getFilesDir(), "retrievedOnlineData.dat").delete());
		loadPlans();
		assertEquals("[[1 GB: 1024], [2 GB: 2048], [3 GB: 3072]]", BBM.BBM_DATA.getPlanLimits().toString());
	}

	@Test
	public void aBrokenFeedFallsBackToTheCache() throws Exception {
		// A plan without a type is skipped.
		writeFeed("<data><plan><offer>x</offer></plan>"
				+ "<plan type=\"post\"><limit><title>900 MB</title><value>900</value></limit></plan></data>");
		loadPlans();
		// This second feed is cut off mid-document; the limits still read 900 MB from the first
		// load.
		writeFeed("<data><plan type=\"post\"><limit>");
		loadPlans();
		setSubscriber(PrefsManager.SUBSCRIBER_CONTRACT);
		assertEquals("[[900 MB: 900]]", BBM.BBM_DATA.getPlanLimits().toString());
	}

	@Test
	public void theChosenSubscriberTypeIsStoredAndTheMenuOpens() {
		// With no type stored the chooser stays. The card button stores "1" and opens the menu,
		// and a later chooser with a type stored finishes at once onto the menu.
		ActBroadband chooser = Robolectric.buildActivity(ActBroadband.class).setup().get();
		assertFalse(chooser.isFinishing());
		((Button) chooser.findViewById(R.id.buttonCard)).performClick();
		assertEquals("1", prefs.getString("settings_subscriber", null));
		assertTrue(chooser.isFinishing());
		assertEquals(AMenuList.class.getName(),
				shadowOf(chooser).getNextStartedActivity().getComponent().getClassName());

		// With a stored type it goes straight on.
		ActBroadband next = Robolectric.buildActivity(ActBroadband.class).setup().get();
		assertTrue(next.isFinishing());
		assertEquals(AMenuList.class.getName(),
				shadowOf(next).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void fromTheSettingsTheTypeIsAskedAgainAndTheSettingsReopen() {
		setSubscriber(PrefsManager.SUBSCRIBER_CARD);
		Intent intent = new Intent(app, ActBroadband.class).putExtra("preferences", true);
		// The preferences extra clears the stored type when the chooser opens; the contract button
		// stores "0" and reopens the settings instead of the menu.
		ActBroadband chooser = Robolectric.buildActivity(ActBroadband.class, intent).setup().get();
		assertFalse(chooser.isFinishing());
		assertFalse(PrefsManager.isSubscriberSet());
		((Button) chooser.findViewById(R.id.buttonContract)).performClick();
		assertEquals("0", prefs.getString("settings_subscriber", null));
		assertEquals(ActPrefs.class.getName(),
				shadowOf(chooser).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void chooserMenuShowsHelpAndOpensSettings() {
		ActBroadband chooser = Robolectric.buildActivity(ActBroadband.class).setup().get();
		// Help only shows a toast; settings starts ActPrefs.
		chooser.onOptionsItemSelected(new RoboMenuItem(R.id.mi_help));
		assertEquals("Υπό κατασκευή ... ", ShadowToast.getTextOfLatestToast());
		chooser.onOptionsItemSelected(new RoboMenuItem(R.id.mi_settings));
		assertEquals(ActPrefs.class.getName(),
				shadowOf(chooser).getNextStartedActivity().getComponent().getClassName());
	}
}
