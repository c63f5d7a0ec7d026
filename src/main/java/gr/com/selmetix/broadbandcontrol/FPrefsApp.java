/*
 * Loads the application preference screen from XML and adjusts the subscriber entry to the stored
 * subscriber type. Tapping that entry asks for confirmation, then opens ActBroadband with a
 * "preferences" extra and finishes the current activity. The notification checkbox passes each new
 * value to MadC2DM and creates a MadC2DM instance when it is not yet initialized.
 */
package gr.com.selmetix.broadbandcontrol;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;

import gr.mstat.c2dm.MadC2DM;

public class FPrefsApp extends PreferenceFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    addPreferencesFromResource(R.xml.frag_pref_app);
		
	    // Look up the subscriber preferences
		PreferenceGroup prefGroupSub = (PreferenceGroup)findPreference("settings_group_subscriber");
		CheckBoxPreference preferenceMyNumber = (CheckBoxPreference) findPreference("settings_show_my_number");
		PreferenceScreen preferenceSubscriber = (PreferenceScreen)findPreference("settings_subscriber");
		
		String title = getString(R.string.subscriber_set_title);
		
		// There are three cases. A contract subscriber gets a ": contract" title suffix and loses
		// the show-my-number box. A phone-card subscriber gets the phone-card suffix and keeps the
		// box. When no subscriber is set, the title is left plain and the box is removed.
		if(PrefsManager.isSubscriberSet()) {
			
			if(PrefsManager.isSubscriberContract()){
				
				title = title + ": " + getString(R.string.contract);
				
				prefGroupSub.removePreference(preferenceMyNumber);
			}
			else{
				title += ": " + getString(R.string.phone_card);
			}
		}
		else 
			prefGroupSub.removePreference(preferenceMyNumber);
		
		preferenceSubscriber.setTitle(title);
		
		preferenceSubscriber.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override 
            public boolean onPreferenceClick(Preference preference) {
            	
            	// The dialog is built on each tap, so it always uses the current activity as its
            	// context.
            	AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            	alert.setTitle(R.string.subscriber_change_title);
            	alert.setMessage(R.string.subscriber_change_text);
            	alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            	  @Override
            	  public void onClick(DialogInterface dialog, int whichButton) {
            		  // Open ActBroadband from the preferences and close this screen
            		  Intent i = new Intent(getActivity(), ActBroadband.class);
            		  i.putExtra("preferences", true);
            		  startActivity(i);
            		  // Finishing the activity removes this preference screen from the task, so
            		  // Back from ActBroadband does not return to it.
            		  getActivity().finish();
            	  }
            	});

            	alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            	  @Override
            	  public void onClick(DialogInterface dialog, int whichButton) {
            	    // Canceled.
            	  }
            	});

            	alert.show();
            	
            	// Returning true marks the click as handled, so no default click handling runs
            	// afterwards.
            	return true;
            }
        });
		
		
		
		CheckBoxPreference preferenceC2DM = (CheckBoxPreference) findPreference("mstat_c2dm_settings_notifications");
		
        // The listener runs before the checkbox value is saved. newValue is read through
        // toString() and parsed, so any non-"true" text counts as false.
        preferenceC2DM.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference,
                    Object newValue) {
            	
                // An existing MadC2DM instance only has its flag updated and its registration
                // rechecked, while the first use constructs a new one with the chosen flag.
                if (MadC2DM.initialized()) {
                    MadC2DM.setC2DMNotificationsEnabled(Boolean
                            .parseBoolean(newValue.toString()));
                    MadC2DM.checkRegistretion();
                }
                else
                    new MadC2DM(getActivity(), Boolean.parseBoolean(newValue.toString()));
                	
                // Returning true lets the checkbox store the new value.
                return true;
            }
        });
        
		
	}
}
