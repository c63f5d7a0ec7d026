/*
 * Lets the user pick a contract or card subscription and then moves on: to the settings screen
 * when opened with a "preferences" flag, otherwise to AMenuList. performCreation reads each
 * incoming intent, whether it arrives at creation or through onNewIntent. A push message flagged
 * "c2dm" is handed to Utils.manageIncomeC2DM, and the extras are kept so they can be forwarded to
 * AMenuList. If a subscriber type is already stored, onResume skips the choice and leaves at once.
 */
package gr.com.selmetix.broadbandcontrol;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.flurry.android.FlurryAgent;

import gr.mstat.c2dm.MadC2DM;

public class ActBroadband extends Activity {

	/**
	 * True when the current intent asked to reopen the choice from settings; it decides where this
	 * screen goes next and what Back does.
	 */
	private boolean	preferences	= false;
	private Bundle	lastExtras	= null;

	// - - - - - - - - - - - - - Android Activity Methods - - - - - - - - - -
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		performCreation(getIntent());
	}

	public void performCreation(Intent intent) {
		// Reset on every call, so a later intent without the flag does not keep an earlier true.
		preferences = false;
		new PrefsManager(getApplicationContext());
		Bundle extras = intent.getExtras();
		if (extras != null) {
			lastExtras = extras;
			preferences = extras.getBoolean("preferences", false);

			boolean c2dm = extras.getBoolean("c2dm", false);
			if (c2dm) {
				String title = extras.getString("t");
				String subtitle = extras.getString("s");
				String fulltext = extras.getString("ft");
				Utils.manageIncomeC2DM(this, title, subtitle, fulltext);
			}
		}

		// Clearing the stored subscriber type stops onResume from leaving straight away, so the
		// choice is shown again.
		if (preferences)
			PrefsManager.setSubscriber(PrefsManager.SUBSCRIBER_UNDEFINED);

		BBM.applyMyFont(findViewById(android.R.id.content));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		performCreation(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!PrefsManager.isSubscriberSet())
			return;

		startDataCounterAndTerminate();
	}

	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, Utils.FLURRY_ANALYTICS_API_KEY);
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	// - - - - - - - - - - - - - End of Android Activity Methods - - - - - - - - - -

	// - - - - - - - - - - - - Subscriber radio buttons - - - - - - - - - - - -

	public void pressedContract(View target) {
		PrefsManager.setSubscriber(PrefsManager.SUBSCRIBER_CONTRACT);
		startDataCounterAndTerminate();
	}

	public void pressedCard(View target) {
		PrefsManager.setSubscriber(PrefsManager.SUBSCRIBER_CARD);
		startDataCounterAndTerminate();
	}

	// - - - - - - - - - - End of subscriber radio button section - - - - - -

	private void startDataCounterAndTerminate() {
		new MadC2DM(this);
		if (preferences) {
			Intent intent_set = new Intent(this, ActPrefs.class);
			startActivity(intent_set);
		} else {
			Intent intent_set = new Intent(this, AMenuList.class);
			// Forwarding the extras lets AMenuList receive the push message data that opened this
			// screen.
			if (lastExtras != null)
				intent_set.putExtras(lastExtras);
			startActivity(intent_set);
		}
		// Finishing in both branches removes this screen from the back stack.
		finish();
	}

	// - - - - - - - - - - - - - Menu actions - - - - - - - - - -

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.opt_menu_settings, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.mi_help:
			Utils.toster(this, "Υπό κατασκευή ... ");
			break;
		case R.id.mi_settings:
			Intent intent_set = new Intent(this, ActPrefs.class);
			startActivity(intent_set);
			break;
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		// When this screen was opened from settings, Back reopens ActPrefs before this screen
		// closes.
		if (preferences) {
			Intent intent_set = new Intent(this, ActPrefs.class);
			startActivity(intent_set);
		}
		super.onBackPressed();
	}

}
