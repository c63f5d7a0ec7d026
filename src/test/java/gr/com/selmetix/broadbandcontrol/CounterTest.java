/*
 * Drives DataCounterService through Robolectric's traffic and connectivity shadows, then checks
 * what lands in the preferences, the notification manager and the traffic table. Each test starts
 * from the cleared state that AppTestBase sets up. startCounter creates the service and waits for
 * its first tick, and the test then destroys it, so each call sees one tick's notifications and
 * resets. Traffic is set in whole MB and read back either as float strings in the preferences or
 * through DBManager's sums.
 */
package gr.com.selmetix.broadbandcontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;

/** Data counting, and the rules it rests on: thresholds, resets, deltas and the sums. */
public class CounterTest extends AppTestBase {

	/**
	 * One MB in bytes, 1024 × 1024. The preferences, getTrafficSum and getTrafficSumToday hold
	 * bytes, while getTrafficSum3Months returns MB, as the asserts below show.
	 */
	private static final int MB = 1048576;

	private final NotificationManager notifications = (NotificationManager) org.robolectric.RuntimeEnvironment.getApplication()
			.getSystemService(Context.NOTIFICATION_SERVICE);

	/** Starts the service and waits for its first tick (update, notifications, resets) to end. */
	private ServiceController<DataCounterService> startCounter() throws Exception {
		ServiceController<DataCounterService> service = Robolectric.buildService(DataCounterService.class).create();
		// The service's own Timer is read by reflection so that a marker task can be queued behind
		// its first tick.
		Field field = DataCounterService.class.getDeclaredField("timer");
		field.setAccessible(true);
		// java.util.Timer runs its tasks one at a time on a single thread, so once the marker, due
		// after 50 ms, counts down, any tick that fell due before it has finished.
		final CountDownLatch ticked = new CountDownLatch(1);
		((Timer) field.get(service.get())).schedule(new TimerTask() {
			public void run() {
				ticked.countDown();
			}
		}, 50);
		// Fails the test if the timer thread does not reach the marker within ten seconds.
		assertTrue(ticked.await(10, TimeUnit.SECONDS));
		return service;
	}

	/**
	 * Transmit counters stay at zero, so each figure is only received bytes; the asserts below
	 * show that Wi-Fi gets the change in the total minus the change in mobile.
	 */
	private static void traffic(int mobile, int total) {
		ShadowTrafficStats.setMobileRxBytes(mobile);
		ShadowTrafficStats.setMobileTxBytes(0);
		ShadowTrafficStats.setTotalRxBytes(total);
		ShadowTrafficStats.setTotalTxBytes(0);
	}

	/**
	 * Counters are stored as strings, and a missing key reads as 0.
	 */
	private float pref(String key) {
		return Float.parseFloat(prefs.getString(key, "0"));
	}

	@Test
	public void deltasGoToTheHomeRoamingAndWifiCountersAndTheTable() throws Exception {
		// Worked example: the first tick takes 10/30 MB as its starting reading, then at 13/35 MB
		// mobile grows by 3 MB and Wi-Fi by (35 − 30) − (13 − 10) = 2 MB.
		traffic(10 * MB, 30 * MB);
		startCounter().destroy();
		traffic(13 * MB, 35 * MB);
		DataCounterService.updateTraffic();
		assertEquals(3 * MB, pref("mobile"), 0);
		assertEquals(2 * MB, pref("wifi"), 0);

		// Roaming starts after the service was created: Android hands out a new snapshot.
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo home = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// A new roaming NetworkInfo replaces the mobile one, so the next update sees roaming
		// switched on.
		NetworkInfo roaming = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		roaming.setRoaming(true);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, roaming);
		// Mobile and total both grow by 1 MB: the 1 MB goes to roaming, mobile stays at 3 MB and
		// Wi-Fi gains 0.
		traffic(14 * MB, 36 * MB);
		DataCounterService.updateTraffic();
		assertEquals(3 * MB, pref("mobile"), 0);
		assertEquals(1 * MB, pref("roaming"), 0);
		// Puts the home network back so that later deltas count as mobile again.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, home);

		// A counter that goes back (a reboot) counts nothing, and counting goes on from there.
		traffic(1 * MB, 2 * MB);
		// Going from 14 down to 1 MB adds nothing, but 1/2 MB becomes the new reading; the next
		// step then adds 1 MB to mobile and (3 − 2) − 1 = 0 to Wi-Fi.
		DataCounterService.updateTraffic();
		traffic(2 * MB, 3 * MB);
		DataCounterService.updateTraffic();
		assertEquals(4 * MB, pref("mobile"), 0);
		assertEquals(2 * MB, pref("wifi"), 0);

		// The service wrote its rows to datacounter.db, and a new DBManager on the same adapter
		// reads them.
		DBManager db = new DBManager(app, SQLiteAlmanacDatabaseAdapter.getInstance(app, "datacounter.db").getWritableDatabase());
		// The three-month sums per type (0 mobile, 1 roaming, 2 Wi-Fi) are in MB with the current
		// month last; today's sum covers every type in bytes, 4 + 1 + 2 = 7 MB.
		assertArrayEquals(new float[] { 0, 0, 4 }, db.getTrafficSum3Months(0), 0);
		assertArrayEquals(new float[] { 0, 0, 1 }, db.getTrafficSum3Months(1), 0);
		assertArrayEquals(new float[] { 0, 0, 2 }, db.getTrafficSum3Months(2), 0);
		assertEquals(7 * MB, db.getTrafficSumToday(), 0);
	}

	/** Whether the first tick raises the traffic notification with these settings. */
	private boolean notifies(String unit, String value, float usedMb, String plan, String ifNotify) throws Exception {
		// Clears the previous call's notification so that the count below sees only this tick's.
		notifications.cancelAll();
		// usedMb is stored in bytes as a float string, for example 800.5 × 1048576 for 800.5 MB.
		prefs.edit().putString("notify_mi_unit", unit).putString("notify_mi_value", value)
				.putString("mobile", String.valueOf(usedMb * MB)).putString("plan_mi", plan)
				.putString("if_notify_mi", ifNotify).commit();
		startCounter().destroy();
		return shadowOf(notifications).getAllNotifications().size() == 1;
	}

	@Test
	public void thresholdIsStrictlyOverForPercentAndAtOrOverForMb() throws Exception {
		// Against a 1000 MB plan, 80 % is 800 MB: exactly 800 does not notify and 800.5 does,
		// whereas a 500 MB limit notifies at exactly 500. A false if_notify_mi or a plan of 0
		// stops the notification even at 900 MB.
		assertFalse(notifies("%", "80", 800, "1000", "true"));
		assertTrue(notifies("%", "80", 800.5f, "1000", "true"));
		assertTrue(notifies("MB", "500", 500, "1000", "true"));
		assertFalse(notifies("MB", "500", 499.5f, "1000", "true"));
		assertFalse(notifies("MB", "500", 900, "1000", "false"));
		assertFalse(notifies("MB", "500", 900, "0", "true"));
	}

	@Test
	public void oneNotificationUntilTheResetAndItsTapOpensTheScreenItNames() throws Exception {
		assertTrue(notifies("%", "80", 900, "1000", "true"));
		Notification shown = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Ξεπεράσατε το όριο ειδοποίησης: Broadband Control", shown.tickerText.toString());
		// The saved intent is the one the tap fires: it targets the main screen and carries view
		// 0.
		Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(AMenuList.class.getName(), tap.getComponent().getClassName());
		// FMenuList opens the screen that the "view" extra names.
		Bundle extras = tap.getExtras();
		assertEquals(0, extras.getInt("view", -1));
		assertEquals("false", prefs.getString("if_notify_mi", null));

		// Notifying set if_notify_mi to "false", so this tick raises nothing even though usage is
		// still over the limit.
		notifications.cancelAll();
		startCounter().destroy();
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());

		// Sets up a reset due today. The tick zeroes the counter, turns notifying back on, makes
		// today the last reset and takes the next one from the plan's reset day 3.
		String today = LocalDate.now().toString();
		prefs.edit().putString("last_reset_mi", LocalDate.now().minusMonths(1).toString())
				.putString("next_reset_mi", today).putString("plan_mi_reset", "3").commit();
		startCounter().destroy();
		assertEquals("0", prefs.getString("mobile", null));
		assertEquals("true", prefs.getString("if_notify_mi", null));
		assertEquals(today, prefs.getString("last_reset_mi", null));
		assertEquals(DataCounterService.getNextResetDate(3), prefs.getString("next_reset_mi", null));
	}

	@Test
	public void aCounterResetsOnlyOnceItsNextDateHasCome() throws Exception {
		// With the next reset tomorrow, the tick leaves the 1000 in place; once the next date is
		// yesterday, the tick zeroes it.
		prefs.edit().putString("wifi", "1000").putString("last_reset_wifi", LocalDate.now().minusDays(3).toString())
				.putString("next_reset_wifi", LocalDate.now().plusDays(1).toString()).commit();
		startCounter().destroy();
		assertEquals("1000", prefs.getString("wifi", null));
		prefs.edit().putString("next_reset_wifi", LocalDate.now().minusDays(1).toString()).commit();
		startCounter().destroy();
		assertEquals("0", prefs.getString("wifi", null));
	}

	@Test
	public void nextResetDateIsTheDayThisMonthOrNextClampedToTheMonthsEnd() {
		LocalDate today = LocalDate.now();
		for (int day : new int[] { 1, today.getDayOfMonth(), 28, 29, 30, 31 }) {
			// Expected date: clamp the day to this month's length and use this month if that day
			// is after today, else use next month clamped to its own length. On the 15th of a
			// 30-day month, day 31 gives the 30th of this month, while days 1 and 15 give next
			// month.
			LocalDate month = Math.min(day, today.lengthOfMonth()) > today.getDayOfMonth() ? today : today.plusMonths(1);
			LocalDate expected = month.withDayOfMonth(Math.min(day, month.lengthOfMonth()));
			assertEquals("day " + day, expected.toString(), DataCounterService.getNextResetDate(day));
			// Never today, or the counter would reset on every tick of the day.
			assertTrue("day " + day, LocalDate.parse(DataCounterService.getNextResetDate(day)).isAfter(today));
		}
	}

	@Test
	public void sumsCoverToday7And30DaysAndTheLastThreeCalendarMonths() {
		setSubscriber(PrefsManager.SUBSCRIBER_CONTRACT);
		// freshProcess nulls BBM.db, and it is filled by the time this first-run open returns, so
		// add can write through it.
		openMenu(true, null);
		LocalDate today = LocalDate.now();
		add(today, 1, 0);
		add(today, 1, 0);
		add(today.minusDays(7), 2, 2);
		add(today.minusDays(8), 4, 2);
		add(today.minusDays(30), 8, 0);
		add(today.minusDays(31), 16, 0);
		// Today's rows give 1 + 1 = 2 MB. The 7-day window reaches back to seven days ago, 2 + 2 =
		// 4 MB, without the row from eight days ago. The 30-day window adds 4 + 8 for 16 MB,
		// without day 31. Rows of types 0 and 2 are added together in these sums.
		assertEquals(2 * MB, BBM.db.getTrafficSumToday(), 0);
		assertEquals(4 * MB, BBM.db.getTrafficSum(7), 0);
		assertEquals(16 * MB, BBM.db.getTrafficSum(30), 0);

		// Roaming rows around the month edges: 32 MB two months back, 64 + 128 = 192 last month
		// and 256 + 512 = 768 this month. The 1024 MB three months back is left out, and the array
		// runs from the oldest month.
		LocalDate first = today.withDayOfMonth(1);
		add(first.minusMonths(1).minusDays(1), 32, 1);
		add(first.minusMonths(1), 64, 1);
		add(first.minusDays(1), 128, 1);
		add(first, 256, 1);
		add(first.plusMonths(1).minusDays(1), 512, 1);
		add(first.minusMonths(2).minusDays(1), 1024, 1);
		assertArrayEquals(new float[] { 32, 192, 768 }, BBM.db.getTrafficSum3Months(1), 0);
	}

	private static void add(LocalDate date, int mb, int type) {
		// Stores a row from the date's day, month and year, with the amount in bytes.
		BBM.db.addTrafficRow(date.getDayOfMonth(), 0, date.getMonthValue(), date.getYear(), mb * MB, type);
	}
}
