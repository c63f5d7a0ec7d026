/*
 * Runs in the background and, every ten minutes, samples the device's cumulative mobile and total
 * byte counters. It turns the growth since the previous sample into mobile, roaming or Wi-Fi
 * usage, keeping running totals in shared preferences and per-sample rows in the database through
 * DBManager. onCreate fills the static preference, database and connectivity handles, seeds the
 * last-seen counters and starts a timer whose task calls updateTraffic, checkNotifications and
 * checkReseting in that order. Threshold alerts clear a per-counter flag so each one fires once
 * per period, and an automatic reset zeroes a counter and sets that flag again.
 */
package gr.com.selmetix.broadbandcontrol;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.flurry.android.FlurryAgent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class DataCounterService extends Service {

	/**
	 * Static so the public static updateTraffic can reach them; they stay null until onCreate has
	 * run, so updateTraffic must not be called before the service is created.
	 */
	private static DBManager db;
	private static SharedPreferences settings;
	private static ConnectivityManager connectivity;
	private SQLiteDatabase dbObject;
	private static NetworkInfo mobileInfo;

	/**
	 * Cumulative byte counts from the previous sample; each tick's usage is the current count
	 * minus these, and they are saved as lastMobileBytes and lastTotalBytes so a restarted service
	 * carries on from the last sample.
	 */
	private static float fLastMobileBytes = 0;
	private static float fLastTotalBytes = 0;

	// Timer
	private Timer timer = new Timer();
	/**
	 * 600000 ms is ten minutes between ticks.
	 */
	private final static int TIMERMILISECONDS = 600000;

	NotificationManager mNotificationManager;
	/**
	 * Set to a fixed resource id before each notify; the notify tag also carries the counter
	 * names, so the tag together with this id identifies a notification.
	 */
	private static int NOTIFICATION_ID;
	/**
	 * Becomes true only after onCreate has scheduled the timer and false again in onDestroy.
	 */
	public static boolean isRunning = false;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null refuses binding, so the service only runs when started.
		return null;
	}

	// Called for first time
	@Override
	public void onCreate() {
		super.onCreate();

		settings = PreferenceManager.getDefaultSharedPreferences(this);

		SQLiteAlmanacDatabaseAdapter sqliteAlmanacAdapter = SQLiteAlmanacDatabaseAdapter
				.getInstance(DataCounterService.this,
						"datacounter.db");
		// Opens the writable "datacounter.db" through the adapter's getInstance and wraps it in
		// DBManager for adding traffic rows.
		dbObject = sqliteAlmanacAdapter.getWritableDatabase();
		db = new DBManager(DataCounterService.this, dbObject);

		connectivity = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		mobileInfo = connectivity
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		float fMobileRxBytes = 0.0f;
		float fMobileTxBytes = 0.0f;
		float fTotalRxBytes = 0.0f;
		float fTotalTxBytes = 0.0f;

		// A counter the device reports as UNSUPPORTED stays at 0 in the sums below.
		if (TrafficStats.getMobileRxBytes() != TrafficStats.UNSUPPORTED)
			fMobileRxBytes = TrafficStats.getMobileRxBytes();
		if (TrafficStats.getMobileTxBytes() != TrafficStats.UNSUPPORTED)
			fMobileTxBytes = TrafficStats.getMobileTxBytes();
		if (TrafficStats.getTotalRxBytes() != TrafficStats.UNSUPPORTED)
			fTotalRxBytes = TrafficStats.getTotalRxBytes();
		if (TrafficStats.getTotalTxBytes() != TrafficStats.UNSUPPORTED)
			fTotalTxBytes = TrafficStats.getTotalTxBytes();

		fLastMobileBytes = Utils.toFloat(settings, "lastMobileBytes", 0.0f);
		fLastTotalBytes = Utils.toFloat(settings, "lastTotalBytes", 0.0f);

		// Zero means no saved baseline, so the current counters become the baseline and traffic
		// from before the first start is never counted; e.g. 5,000,000 mobile bytes at first start
		// means the first tick counts only growth beyond 5,000,000.
		if (fLastMobileBytes == 0)
			fLastMobileBytes = fMobileRxBytes + fMobileTxBytes;
		if (fLastTotalBytes == 0)
			fLastTotalBytes = fTotalRxBytes + fTotalTxBytes;

		// The first run has zero delay, so a sample is taken right away on the timer's own thread.
		startservice();
		isRunning = true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		isRunning = false;
		// Cancelling stops all further runs; the timer is then dropped, so it cannot be restarted
		// without recreating the service.
		timer.cancel();
		timer = null;
	}

	// Check traffic, notifications and resets at a fixed interval
	private void startservice() {
		// Runs on the Timer's background thread. updateTraffic comes first so the notification
		// check sees this tick's totals.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				updateTraffic();
				checkNotifications();
				checkReseting();
			}
		}, 0, TIMERMILISECONDS);
	}

	private void checkReseting() {
		try {
			// get settings from preferences
			settings = PreferenceManager.getDefaultSharedPreferences(this);
			// Reset day-of-month for each counter, passed to getNextResetDate when a reset
			// happens.
			int iMiPlanReset = Utils.toInt(settings, "plan_mi_reset", BBM.plan_mi_reset_default);
			int iWifiPlanReset = Utils.toInt(settings, "plan_wifi_reset", BBM.plan_wifi_reset_default);
			int iRgPlanReset = Utils.toInt(settings, "plan_rg_reset", BBM.plan_rg_reset_default);

			// Empty when never stored; an empty string fails to parse in checkResetDate, which
			// then returns false, so a counter with no stored dates is never reset automatically.
			String lastResetMi = settings.getString("last_reset_mi", "");
			String lastResetWifi = settings.getString("last_reset_wifi", "");
			String lastResetRg = settings.getString("last_reset_rg", "");

			String nextResetMi = settings.getString("next_reset_mi", "");
			String nextResetWifi = settings.getString("next_reset_wifi", "");
			String nextResetRg = settings.getString("next_reset_rg", "");

			SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyy-MM-dd");
			// Today in the same yyyy-MM-dd form that checkResetDate parses, stored as the new
			// last-reset date.
			String actualDate = dateFormatGmt.format(new Date());

			Editor edit = settings.edit();

			// The else-if chain resets at most one counter per tick; any other counter that is due
			// waits for the next tick ten minutes later.
			if (checkResetDate(lastResetMi, nextResetMi)) {

				edit.putString("last_reset_mi", actualDate);
				edit.putString("next_reset_mi",
						getNextResetDate(iMiPlanReset));
				// Zeroes the running total and sets the alert flag to "true" again so the
				// threshold notification can fire in the new period.
				edit.putString("mobile", "0");
				edit.putString("if_notify_mi", "true");

				Map<String, String> map = new HashMap<String, String>();
				map.put("Counter", "Mobile Internet");
				FlurryAgent.onEvent("Reset counter automatically", map);

			} else if (checkResetDate(lastResetWifi, nextResetWifi)) {

				edit.putString("last_reset_wifi", actualDate);
				edit.putString("next_reset_wifi",
						getNextResetDate(iWifiPlanReset));
				edit.putString("wifi", "0");
				edit.putString("if_notify_wifi", "true");

				Map<String, String> map = new HashMap<String, String>();
				map.put("Counter", "WiFi");
				FlurryAgent.onEvent("Reset counter automatically", map);

			} else if (checkResetDate(lastResetRg, nextResetRg)) {

				edit.putString("last_reset_rg", actualDate);
				edit.putString("next_reset_rg",
						getNextResetDate(iRgPlanReset));
				edit.putString("roaming", "0");
				edit.putString("if_notify_rg", "true");

				Map<String, String> map = new HashMap<String, String>();
				map.put("Counter", "Roaming");
				FlurryAgent.onEvent("Reset counter automatically", map);

			}
			// Commits on every tick, even when no branch changed anything.
			edit.commit();

		} catch (Exception e) {
		}
	}

	private void checkNotifications() {
		// Get settings from preferences
		boolean bIfNotifyMi = Utils.toBoolean(settings, "if_notify_mi", true);
		// Each flag defaults to true, is set to false once its alert has fired, and is set back to
		// true by an automatic reset.
		boolean bIfNotifyWiFi = Utils.toBoolean(settings, "if_notify_wifi", true);
		boolean bIfNotifyRg = Utils.toBoolean(settings, "if_notify_rg", true);

		// With all three alerts already fired or turned off, nothing is read or shown.
		if (!bIfNotifyMi && !bIfNotifyWiFi && !bIfNotifyRg) {
			// do nothing
		} else {
			// Get notifications settings from preferences
			String sNotifyMiUnit = settings.getString("notify_mi_unit", "%");
			// Any unit other than "MB" is treated as a percentage of the plan in checkIfExceed.
			String sNotifyWiFiUnit = settings.getString("notify_wifi_unit", "%");
			String sNotifyRgUnit = settings.getString("notify_rg_unit", "%");

			int iNotifyMiValue = Utils.toInt(settings, "notify_mi_value", 80);
			int iNotifyWiFiValue = Utils.toInt(settings, "notify_wifi_value", 80);
			int iNotifyRgValue = Utils.toInt(settings, "notify_rg_value", 80);

			// Stored totals are in bytes; checkIfExceed converts them to MB.
			float fTrafficMi = Utils.toFloat(settings, "mobile", 0);
			float fTrafficWiFi = Utils.toFloat(settings, "wifi", 0);
			float fTrafficRg = Utils.toFloat(settings, "roaming", 0);

			// Get plan from preferences
			int iMiPlan = Utils.toInt(settings, "plan_mi", BBM.plan_mi_default);
			// Plan sizes are compared against traffic in MB; a plan of 0 turns that counter's
			// check off.
			int iWiFiPlan = Utils.toInt(settings, "plan_wifi", BBM.plan_wifi_default);
			int iRgPlan = Utils.toInt(settings, "plan_rg", BBM.plan_rg_default);

			// Check if user's traffic exceeded the limit he set as a notification
			boolean bTrafficExceeded_Mi = checkIfExceed(sNotifyMiUnit, iNotifyMiValue, fTrafficMi, iMiPlan, bIfNotifyMi);
			boolean bTrafficExceeded_WiFi = checkIfExceed(sNotifyWiFiUnit, iNotifyWiFiValue, fTrafficWiFi, iWiFiPlan, bIfNotifyWiFi);
			boolean bTrafficExceeded_Rg = checkIfExceed(sNotifyRgUnit, iNotifyRgValue, fTrafficRg, iRgPlan, bIfNotifyRg);

			// One notification covers every counter over its threshold; sTx joins their names with
			// ", ", e.g. mobile and roaming give the mobile_internet string, a comma, then the
			// roaming string.
			if (bTrafficExceeded_Mi || bTrafficExceeded_WiFi || bTrafficExceeded_Rg) {
				Editor edit = settings.edit();
				String sTx = "";
				if (bTrafficExceeded_Mi) {
					// Cleared so this counter does not alert again until its next reset.
					edit.putString("if_notify_mi", "false");
					sTx = getString(R.string.mobile_internet);
				}
				if (bTrafficExceeded_WiFi) {
					if (sTx.length() > 0)
						sTx = sTx.concat(", " + getString(R.string.wifi));
					else
						sTx = getString(R.string.wifi);
					edit.putString("if_notify_wifi", "false");
				}
				if (bTrafficExceeded_Rg) {
					if (sTx.length() > 0)
						sTx = sTx.concat(", " + getString(R.string.roaming));
					else
						sTx = getString(R.string.roaming);
					edit.putString("if_notify_rg", "false");
				}
				edit.commit();
				
				// The id stays fixed while the tag varies with sTx, so the same set of counters
				// replaces its earlier notification and a different set shows a separate one.
				NOTIFICATION_ID = R.string.traffic_exceeded;
				mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

				int icon = R.drawable.icon;
				// traffic_exceeded is used as a format string: the ticker fills it with the app
				// name and the body fills it with the counter names.
				CharSequence tickerText = String.format(getString(R.string.traffic_exceeded), getString(R.string.app_name));
				long when = System.currentTimeMillis();
				Notification notification = new Notification(icon, tickerText, when);
				// Tapping the notification dismisses it.
				notification.flags |= Notification.FLAG_AUTO_CANCEL;

				CharSequence contentTitle = getString(R.string.app_name);
				CharSequence contentText = contentTitle + "\n" + String.format(getString(R.string.traffic_exceeded), sTx);

				RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.custom_notification_layout);
				contentView.setImageViewResource(R.id.image, R.drawable.icon);
				contentView.setTextViewText(R.id.text, contentText);
				notification.contentView = contentView;

				Bundle extras = new Bundle();
				// Tells AMenuList which view to open, via the "view" extra set to BBM.M_ACC.
				extras.putInt("view", BBM.M_ACC);
	
				Intent notificationIntent = new Intent(this, AMenuList.class);
				notificationIntent.putExtras(extras);
				// FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so
				// the extras delivered are the current ones.
				PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,
						PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);
				notification.contentIntent = contentIntent;

				mNotificationManager.notify("counter"+sTx, NOTIFICATION_ID, notification);
			}
		}
	}

	/**
	 * Returns false when the alert is off, traffic is zero or less, or the plan is 0. In MB mode
	 * it fires at traffic >= value; otherwise it fires when usage percent is strictly above value,
	 * e.g. a 1000 MB plan with 850 MB used is 85%, which is > 80, so it returns true.
	 */
	private boolean checkIfExceed(String sNotifyUnit, int iNotifyValue, float fTraffic, int iPlan, boolean bIfNotify) {
		boolean bTrafficExceeded = false;
		if (!bIfNotify || (Float.compare(fTraffic, 0f) <= 0) || iPlan == 0) {
			// do nothing
		} else {
			float fNotifyValue = iNotifyValue;
			float fIPlan = iPlan;
			float fTrafficMB = fTraffic / BBM.MEGABYTE;
			if (sNotifyUnit.equals("MB")) {
				if (fTrafficMB >= fNotifyValue)
					bTrafficExceeded = true;
			} else {
				float fTrafficUse = fTrafficMB / fIPlan * 100;
				if (Float.compare(fTrafficUse, fNotifyValue) > 0)
					bTrafficExceeded = true;
			}
		}
		return bTrafficExceeded;
	}

	// Check how much traffic is consumed
	// Calculate and save in preferences and in database
	public static void updateTraffic() {
		// Reads the counters, adds positive growth since the last sample to the stored totals and
		// to a database row, then always moves the baseline to the current counts and saves it.
		float fMobileRxBytes = 0.0f;
		float fMobileTxBytes = 0.0f;
		float fTotalRxBytes = 0.0f;
		float fTotalTxBytes = 0.0f;

		float fToDBMobileBytes = 0.0f;
		float fToDBWiFiBytes = 0.0f;

		if (TrafficStats.getMobileRxBytes() != TrafficStats.UNSUPPORTED)
			fMobileRxBytes = TrafficStats.getMobileRxBytes();
		if (TrafficStats.getMobileTxBytes() != TrafficStats.UNSUPPORTED)
			fMobileTxBytes = TrafficStats.getMobileTxBytes();
		if (TrafficStats.getTotalRxBytes() != TrafficStats.UNSUPPORTED)
			fTotalRxBytes = TrafficStats.getTotalRxBytes();
		if (TrafficStats.getTotalTxBytes() != TrafficStats.UNSUPPORTED)
			fTotalTxBytes = TrafficStats.getTotalTxBytes();

		float fMobileBytes = fMobileRxBytes + fMobileTxBytes;
		float fTotalBytes = fTotalRxBytes + fTotalTxBytes;
		// A fresh snapshot, so that roaming started or ended since the last tick is seen.
		mobileInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		boolean bSaveMobile = false;
		boolean bSaveWiFi = false;
		float fTrafficWiFi = 0.0f;
		float fTrafficRG = 0.0f;
		float fTrafficMi = 0.0f;

		float fMobileDifference = fMobileBytes - fLastMobileBytes;
		if (fMobileDifference > 0.0f) {
			fToDBMobileBytes = fMobileDifference;
			// The whole interval goes to roaming or to home mobile based on the roaming state at
			// sampling time.
			if (mobileInfo.isRoaming()) {
				fTrafficRG = Utils.toFloat(settings, "roaming", 0.0f) + fToDBMobileBytes;
			} else {
				fTrafficMi = Utils.toFloat(settings, "mobile", 0.0f)+ fToDBMobileBytes;
			}
			bSaveMobile = true;
		}

		// Wi-Fi is the growth of all non-mobile traffic. Example: total 50,000 and mobile 12,500
		// give 37,500 now; 40,000 and 10,000 gave 30,000 before; the difference is 7,500.
		float fWiFiDifference = (fTotalBytes - fMobileBytes)
				- (fLastTotalBytes - fLastMobileBytes);

		if (fWiFiDifference > 0.0f) {
			fToDBWiFiBytes = fWiFiDifference;
			fTrafficWiFi = Utils.toFloat(settings, "wifi", 0.0f)+ fToDBWiFiBytes;
			bSaveWiFi = true;
		}
		if (bSaveMobile || bSaveWiFi) {
			
			// put traffic to preferences
			Editor edit = settings.edit();
			// current day, week, month, year
			Calendar calendar = Calendar.getInstance();

			int mDay = calendar.get(Calendar.DATE);
			int mWeek = calendar.get(Calendar.WEEK_OF_YEAR);
			// Calendar.MONTH is zero-based, hence +1; WEEK_OF_YEAR follows the default locale's
			// week rules.
			int mMonth = (calendar.get(Calendar.MONTH) + 1);
			int mYear = calendar.get(Calendar.YEAR);

			if (bSaveMobile) {
				if (mobileInfo.isRoaming())
					edit.putString("roaming", String.valueOf(fTrafficRG));
				else
					edit.putString("mobile", String.valueOf(fTrafficMi));

				// Row type 0 is home mobile, 1 roaming, and 2 (below) Wi-Fi.
				int iRowType = 0;
				if (mobileInfo.isRoaming())
					iRowType = 1;

				// A database failure is printed and skipped; the preference totals are still
				// committed below.
				try {
					db.addTrafficRow(mDay, mWeek, mMonth, mYear,
							fToDBMobileBytes, iRowType);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (bSaveWiFi) {
				edit.putString("wifi", String.valueOf(fTrafficWiFi));

				try {
					db.addTrafficRow(mDay, mWeek, mMonth, mYear,
							fToDBWiFiBytes, 2);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			edit.commit();
		}
		fLastTotalBytes = fTotalBytes;
		fLastMobileBytes = fMobileBytes;
		// save to prefs
		Editor edit = settings.edit();
		// Saved every tick so onCreate can restore the baseline after the service is recreated.
		edit.putString("lastMobileBytes", String.valueOf(fLastMobileBytes));
		edit.putString("lastTotalBytes", String.valueOf(fLastTotalBytes));
		edit.commit();
	}

	/**
	 * True only when now is strictly after the last reset's midnight and at or after the next
	 * reset's midnight; a string that fails to parse gives false. Example: with the next reset on
	 * the 1st, the first tick on or after midnight that day returns true.
	 */
	private boolean checkResetDate(String sDate, String sNextDate) {
		
		boolean bCheck = false;
		Date dtResetDate = null;
		Calendar calLastRest = null;
		Calendar calNextRest = null;

		SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyy-MM-dd");
		try {
			dtResetDate = dateFormatGmt.parse(sDate);
			calLastRest = Calendar.getInstance();
			calLastRest.setTime(dtResetDate);
			calLastRest.set(Calendar.HOUR_OF_DAY, 0);
			calLastRest.set(Calendar.MINUTE, 0);
			calLastRest.set(Calendar.SECOND, 0);
			calLastRest.set(Calendar.MILLISECOND, 0);

			dtResetDate = dateFormatGmt.parse(sNextDate);
			calNextRest = Calendar.getInstance();
			calNextRest.setTime(dtResetDate);
			calNextRest.set(Calendar.HOUR_OF_DAY, 0);
			calNextRest.set(Calendar.MINUTE, 0);
			calNextRest.set(Calendar.SECOND, 0);
			calNextRest.set(Calendar.MILLISECOND, 0);

			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(System.currentTimeMillis());
			
			// After a reset the last date is today and the next date lies ahead, so the same
			// counter does not reset again on later ticks that day.
			if (cal.getTimeInMillis() > calLastRest.getTimeInMillis()) {
				if (cal.getTimeInMillis() >= calNextRest.getTimeInMillis()) {
					bCheck = true;
				}
			}

		} catch (ParseException e) {
			e.printStackTrace();
		}
		return bCheck;
	}

	/**
	 * A day later in the current month is used as is, clamped to the month's length. Today on or
	 * after that clamped day moves to next month. Example: on the 15th, day 31 in a 30-day month
	 * gives the 30th, and on the 30th it gives the 31st of next month. On the 20th, day 10 gives
	 * the 10th of next month.
	 */
	public static String getNextResetDate(int iDayInMonth) {
		Calendar cal = Calendar.getInstance();
		Calendar calNext = Calendar.getInstance();
		calNext.set(Calendar.HOUR_OF_DAY, 0);
		calNext.set(Calendar.MINUTE, 0);
		calNext.set(Calendar.SECOND, 0);
		calNext.set(Calendar.MILLISECOND, 0);

		// Compares today with the reset day clamped to this month's length; equal or later falls
		// to the next-month branch.
		if (cal.get(Calendar.DATE) < Math.min(cal.getActualMaximum(Calendar.DATE), iDayInMonth)) {
			calNext.set(Calendar.DATE, (cal.getActualMaximum(Calendar.DATE) < iDayInMonth) ? cal
					.getActualMaximum(Calendar.DATE) : iDayInMonth);

		} else {
			// The month is advanced first, so the clamp below uses the next month's length rather
			// than this one's.
			calNext.add(Calendar.MONTH, 1);
			calNext.set(Calendar.DATE, (calNext
					.getActualMaximum(Calendar.DATE) < iDayInMonth) ? calNext
					.getActualMaximum(Calendar.DATE) : iDayInMonth);
		}
		// Same yyyy-MM-dd form that checkResetDate parses back.
		SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyy-MM-dd");
		return dateFormatGmt.format(calNext.getTime());
	}
}
