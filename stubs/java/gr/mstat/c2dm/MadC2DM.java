// Stand-in for the MadC2DM push client: its server cannot be reached, so it never registers.
// It keeps the push switch and copies a registration id, once one was received, to the clipboard.
package gr.mstat.c2dm;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.preference.PreferenceManager;

public class MadC2DM {

	private static Context appContext;
	private static boolean notificationsEnabled;
	private static boolean ready;

	public MadC2DM(Context context) {
		this(context, PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean("mstat_c2dm_settings_notifications", true));
	}

	public MadC2DM(Context context, boolean enabled) {
		appContext = context.getApplicationContext();
		notificationsEnabled = enabled;
		ready = true;
	}

	public static boolean initialized() {
		return ready;
	}

	public static void setC2DMNotificationsEnabled(boolean enabled) {
		notificationsEnabled = enabled;
	}

	public static void checkRegistretion() {
		// Nothing can register without the push server.
	}

	public static void copytoClipKey() {
		if (appContext == null) {
			return;
		}
		// Written by com.google.android.c2dm.C2DMBaseReceiver.
		String key = PreferenceManager.getDefaultSharedPreferences(appContext)
				.getString("c2dm_registration_id", null);
		if (key == null) {
			return;
		}
		ClipboardManager clipboard = (ClipboardManager) appContext
				.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText("C2DM key", key));
	}
}
