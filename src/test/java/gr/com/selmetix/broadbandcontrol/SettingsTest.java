/*
 * Robolectric tests of the settings activity ActPrefs: the headers it lists per subscriber type,
 * its tutorial overlay, and the app, mobile-plan, roaming and Wi-Fi pages behind those headers.
 * openSettings builds a fresh activity and keeps it in prefsScreen, which headers and openHeader
 * then read, so each test calls it first. Preference changes go through the listeners the pages
 * install, and results are checked in the shared preferences held in prefs.
 */
package gr.com.selmetix.broadbandcontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.EditText;

import gr.mstat.c2dm.MadC2DM;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

/** The settings headers, the app settings and the counter settings. */
public class SettingsTest extends AppTestBase {

	private ActPrefs prefsScreen;

	/**
	 * A null type keeps whatever type is stored. setup() takes the activity through create, start
	 * and resume, and idle() runs what those steps posted.
	 */
	private ActPrefs openSettings(String subscriber) {
		if (subscriber != null)
			setSubscriber(subscriber);
		prefsScreen = Robolectric.buildActivity(ActPrefs.class).setup().get();
		idle();
		return prefsScreen;
	}

	/**
	 * Each title is followed by ';', so two headers read "A;B;" with a trailing separator.
	 */
	private String headers() {
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < prefsScreen.getListAdapter().getCount(); i++)
			titles.append(((PreferenceActivity.Header) prefsScreen.getListAdapter().getItem(i))
					.getTitle(app.getResources())).append(';');
		return titles.toString();
	}

	/** Opens the header at position, as a tap on it does. */
	private PreferenceFragment openHeader(int position) {
		// Calls the activity's own header click, then idles so the fragment transaction commits;
		// the page is taken as the manager's first fragment.
		PreferenceActivity.Header header = (PreferenceActivity.Header) prefsScreen.getListAdapter().getItem(position);
		prefsScreen.onHeaderClick(header, position);
		idle();
		return (PreferenceFragment) prefsScreen.getFragmentManager().getFragments().get(0);
	}

	/** A choice in a preference's dialog, as the preference hands it to its listener. */
	private static boolean change(Preference preference, Object value) {
		// Calls the listener directly. True means the value may be stored, false that the
		// preference keeps its old one; the value itself is never set here.
		return preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
	}

	@Test
	public void headersFollowTheSubscriberType() {
		openSettings(null);
		assertEquals("Εφαρμογή;", headers());
		openSettings(PrefsManager.SUBSCRIBER_CONTRACT);
		assertEquals("Εφαρμογή;Κινητό Internet;Περιαγωγή;Wi-Fi;", headers());
		openSettings(PrefsManager.SUBSCRIBER_CARD);
		assertEquals("Εφαρμογή;Κινητό Internet;Wi-Fi;", headers());
	}

	@Test
	public void tutorialShowsUntilClosedAndHelpShowsItAgain() {
		View tutorial = openSettings(PrefsManager.SUBSCRIBER_CARD).findViewById(R.id.relativeLayoutTutorial);
		assertEquals(View.VISIBLE, tutorial.getVisibility());
		prefsScreen.findViewById(R.id.relativeLayoutCloseTut).performClick();
		assertEquals(View.GONE, tutorial.getVisibility());
		assertEquals(View.GONE, openSettings(null).findViewById(R.id.relativeLayoutTutorial).getVisibility());
		prefsScreen.onOptionsItemSelected(new RoboMenuItem(R.id.mi_help));
		assertEquals(View.VISIBLE, prefsScreen.findViewById(R.id.relativeLayoutTutorial).getVisibility());
	}

	@Test
	public void appSettingsShowTheTypeAndChangingItAsksThenReturnsToTheChooser() {
		openSettings(PrefsManager.SUBSCRIBER_CARD);
		PreferenceFragment app = openHeader(0);
		Preference subscriber = app.findPreference("settings_subscriber");
		assertEquals("Τύπος συνδρομητή: Καρτοκινητό", subscriber.getTitle().toString());
		assertTrue(app.findPreference("settings_show_my_number") != null);
		subscriber.getOnPreferenceClickListener().onPreferenceClick(subscriber);
		AlertDialog ask = latestDialog();
		assertEquals("Θέλετε να αλλάξετε τον τύπο συνδρομητή;", shadowOf(ask).getMessage().toString());
		press(ask, AlertDialog.BUTTON_POSITIVE);
		Intent chooser = shadowOf(prefsScreen).getNextStartedActivity();
		assertEquals(ActBroadband.class.getName(), chooser.getComponent().getClassName());
		assertTrue(chooser.getBooleanExtra("preferences", false));
		assertTrue(prefsScreen.isFinishing());

		openSettings(PrefsManager.SUBSCRIBER_CONTRACT);
		app = openHeader(0);
		assertEquals("Τύπος συνδρομητή: Συμβόλαιο", app.findPreference("settings_subscriber").getTitle().toString());
		assertNull(app.findPreference("settings_show_my_number"));
	}

	@Test
	public void switchesStoreTheirValuesAndThePushSwitchReachesThePushClient() {
		openSettings(PrefsManager.SUBSCRIBER_CARD);
		PreferenceFragment app = openHeader(0);
		CheckBoxPreference toast = (CheckBoxPreference) app.findPreference("settings_toast_income_sms");
		assertTrue(PrefsManager.isToastSMSOn());
		toast.setChecked(false);
		assertFalse(PrefsManager.isToastSMSOn());
		CheckBoxPreference push = (CheckBoxPreference) app.findPreference("mstat_c2dm_settings_notifications");
		assertTrue(change(push, false));
		assertTrue(MadC2DM.initialized());
	}

	@Test
	public void mobilePlanOffersThePlanDataLimitsLimitlessAndYourOwn() {
		openSettings(PrefsManager.SUBSCRIBER_CONTRACT);
		PreferenceFragment mobile = openHeader(1);
		ListPreference plan = (ListPreference) mobile.findPreference("plan_mi");
		assertArrayEquals(new CharSequence[] { "100 MB", "500 MB", "Απεριόριστο", "Ορίστε το δικό σας" }, plan.getEntries());
		assertArrayEquals(new CharSequence[] { "100", "500", "0", "Ορίστε το δικό σας" }, plan.getEntryValues());
		assertEquals("Απεριόριστο", plan.getSummary().toString());

		// A new plan sets the notify value back to 80, here over the stored 30.
		prefs.edit().putString("notify_mi_value", "30").commit();
		assertTrue(change(plan, "500"));
		assertEquals("500 MB", plan.getSummary().toString());
		assertEquals("80", prefs.getString("notify_mi_value", null));

		// The own-value entry is refused, so the list keeps its value, and a text dialog asks
		// instead; its positive button stores the number as the plan.
		assertFalse(change(plan, "Ορίστε το δικό σας"));
		AlertDialog own = latestDialog();
		EditText input = (EditText) shadowOf(own).getView();
		input.setText("3000");
		press(own, AlertDialog.BUTTON_POSITIVE);
		assertEquals("3000", prefs.getString("plan_mi", null));
		assertEquals("3000 MB", plan.getSummary().toString());
	}

	@Test
	public void notifyValueIsCappedAt100ForPercentAndAtThePlanForMb() {
		// Stored before the activity opens; position 2 is the roaming page for a contract.
		prefs.edit().putString("plan_rg", "2000").commit();
		openSettings(PrefsManager.SUBSCRIBER_CONTRACT);
		PreferenceFragment roaming = openHeader(2);
		EditTextPreference value = (EditTextPreference) roaming.findPreference("notify_rg_value");
		assertEquals("80 %", value.getSummary().toString());
		EditText field = value.getEditText();
		field.setText("80");
		assertEquals("80", field.getText().toString());
		// Over the 100 % cap the field empties instead of keeping part of the text.
		field.setText("101");
		assertEquals("", field.getText().toString());

		ListPreference unit = (ListPreference) roaming.findPreference("notify_rg_unit");
		// The listener accepts MB and resets the notify value to 0. setValue is needed because
		// change() stores nothing. After the value is clicked again, the cap follows the 2000 MB
		// plan.
		assertTrue(change(unit, "MB"));
		unit.setValue("MB");
		assertEquals("0", prefs.getString("notify_rg_value", null));
		value.getOnPreferenceClickListener().onPreferenceClick(value);
		field.setText("2000");
		assertEquals("2000", field.getText().toString());
		field.setText("2001");
		assertEquals("", field.getText().toString());
	}

	@Test
	public void manualResetAsksThenZeroesTheCounter() {
		// Position 2 is the Wi-Fi page for a card, which has no roaming page. The stored
		// year-month-day date is shown as day/month/year.
		prefs.edit().putString("wifi", "123456").putString("if_notify_wifi", "false")
				.putString("last_reset_wifi", "2026-01-05").putString("plan_wifi_reset", "5").commit();
		openSettings(PrefsManager.SUBSCRIBER_CARD);
		PreferenceFragment wifi = openHeader(2);
		assertEquals("Μηδενισμός κάθε 5 του μήνα", wifi.findPreference("plan_wifi_reset").getSummary().toString());
		Preference reset = wifi.findPreference("last_reset_wifi");
		assertEquals("Τελευταίος μηδενισμός: 05/01/2026", reset.getSummary().toString());

		reset.getOnPreferenceClickListener().onPreferenceClick(reset);
		// The negative button leaves the counter as it was.
		press(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals("123456", prefs.getString("wifi", null));
		reset.getOnPreferenceClickListener().onPreferenceClick(reset);
		AlertDialog ask = latestDialog();
		assertEquals("Να μηδενιστεί ο μετρητής;", shadowOf(ask).getMessage().toString());
		// Zeroes the counter, turns its notify flag back on and stores today's date, and the
		// summary updates at once.
		press(ask, AlertDialog.BUTTON_POSITIVE);
		assertEquals("0", prefs.getString("wifi", null));
		assertEquals("true", prefs.getString("if_notify_wifi", null));
		Date now = new Date();
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(now), prefs.getString("last_reset_wifi", null));
		assertEquals("Τελευταίος μηδενισμός: " + new SimpleDateFormat("dd/MM/yyyy").format(now),
				reset.getSummary().toString());
	}
}
