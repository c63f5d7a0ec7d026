// Stand-in for the C2DM push client's base receiver: it only keeps the registration id
// from a REGISTRATION broadcast, for MadC2DM to read.
package com.google.android.c2dm;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

public final class C2DMBaseReceiver {

	private C2DMBaseReceiver() {
	}

	public static void runIntentInService(Context context, Intent intent) {
		if (!"com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
			return;
		}
		String id = intent.getStringExtra("registration_id");
		if (id == null) {
			return;
		}
		// The same key is read by gr.mstat.c2dm.MadC2DM.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("c2dm_registration_id", id).apply();
	}
}
