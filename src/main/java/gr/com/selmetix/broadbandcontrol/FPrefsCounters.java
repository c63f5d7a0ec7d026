/*
 * Builds one of three counter settings screens (mobile, roaming or Wi-Fi) from the fragment's
 * "xml_data" argument. onCreate loads the matching preference XML and passes a short id to
 * setControllers, which derives every preference key from that id and wires listeners only onto
 * the preferences the loaded XML contains. The listeners keep summaries in step with stored
 * values, limit typed numbers to a range, and reset the stored notify value whenever the plan or
 * notify unit changes. Manual counter resets write dates and flags straight into the shared
 * preferences, and the "last reset" preference reads them back.
 */
package gr.com.selmetix.broadbandcontrol;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.InputFilter;
import android.text.method.NumberKeyListener;
import android.util.Log;
import android.widget.EditText;

import com.flurry.android.FlurryAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class FPrefsCounters extends PreferenceFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState); 
		 
		 Log.i("args", "Arguments: " + getArguments());
	     // The arguments must carry "xml_data": "mobile" and "roaming" pick their screens, and any
	     // other string falls through to the Wi-Fi screen.
	     String screenID = getArguments().getString("xml_data");

	    if (screenID.equals("mobile" )) {
			addPreferencesFromResource(R.xml.frag_pref_mi);
			setControllers("mi");
		} else if (screenID.equals("roaming" )) {
			addPreferencesFromResource(R.xml.frag_pref_rg);
			setControllers("rg");
		} else {
			addPreferencesFromResource(R.xml.frag_pref_wifi);
			setControllers("wifi");
		}
	}

	
	/*
	 * general controls
	 * */
	private void setControllers(String id ) {
		// Keys are built from the id, so "rg" gives "plan_rg", "notify_rg_unit",
		// "notify_rg_value", "plan_rg_reset" and "last_reset_rg".
		String plan = "plan_" + id;
		String notify_unit = "notify_" + id + "_unit";
		String notify_value = "notify_" + id + "_value";
		String plan_reset = "plan_" + id + "_reset";
		String last_reset = "last_reset_" + id;
		       
		// Only the mobile plan is a ListPreference with preset limits; the other screens take the
		// plan as free text in MB.
		if (id.equals("mi")) {
			ListPreference listPreferencePlan = (ListPreference) findPreference(plan);
			if (listPreferencePlan != null) extraPlanSettingsMi(listPreferencePlan);
		} else {
			EditTextPreference editTextPlan = (EditTextPreference) findPreference(plan);
			if (editTextPlan != null) extraPlanSettings(editTextPlan, plan, notify_unit, notify_value);
		}
				
		ListPreference listPreferenceNotifyUnit = (ListPreference) findPreference(notify_unit);
    	EditTextPreference editTextNotifyValue = (EditTextPreference) findPreference(notify_value);
    	// Both notify preferences are needed together, because the value's summary and input limit
    	// depend on the chosen unit.
    	if (listPreferenceNotifyUnit!=null && editTextNotifyValue!=null) extraNotifySettings(listPreferenceNotifyUnit, editTextNotifyValue, plan, notify_unit, notify_value);
     
    	ListPreference listPreferenceNullify = (ListPreference) findPreference(plan_reset);
    	if (listPreferenceNullify!=null) extraResetSettings(listPreferenceNullify);

		Preference preferenceNullified = findPreference(last_reset);
		if (preferenceNullified!=null) extraLastResetSettings(getCounter(id),preferenceNullified, last_reset);

	}

	/*
	 * get Counter from String id
	 * */
	private Counter getCounter(String id) {
		// Maps the short screen id to a Counter; an id outside "mi", "rg" and "wifi" yields ALL,
		// which resets every counter.
		return id.equals("mi") ? Counter.MOBILE :
			   id.equals("rg") ? Counter.ROAMING : 
				   id.equals("wifi") ? Counter.WIFI : Counter.ALL;
	}
	
	
	
/*
 * nullify stuff
 * */
	private void extraResetSettings(ListPreference listPreferenceNullify) {
		
		listPreferenceNullify.setSummary(String.format(getString(R.string.nullify_counter_every), listPreferenceNullify.getEntry()));			
		listPreferenceNullify.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				preference.setSummary(String.format(getString(R.string.nullify_counter_every),newValue));
				return true;
			}
		});
	}
	
	private void extraLastResetSettings(final Counter counter, final Preference preferenceNullified, String last_reset) {
    	// The stored string is the "yyyy-MM-dd" text that settingsResetCounter writes, or empty if
    	// no reset was ever done.
    	String dateStr = preferenceNullified.getPreferenceManager().getSharedPreferences().getString(last_reset, "");
    	String date = Utils.prefDateToUIDate(dateStr);
    	preferenceNullified.setSummary(String.format(getString(R.string.last_reset_at), date));	

		preferenceNullified.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				 // A reset happens only after the user confirms in this dialog; the summary is
				 // then rebuilt from the same Date that was stored.
				 AlertDialog.Builder alert = new AlertDialog.Builder(FPrefsCounters.this.getActivity());
				 alert.setTitle(R.string.reset);
				 alert.setMessage(R.string.sure_reset_counter);		 
				   
				 alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dialog, int whichButton) {
					  
					  Date date = settingsResetCounter(counter);				  
					  preference.setSummary(String.format(getString(R.string.last_reset_at), Utils.formatDateToUIString(date)));
					  
				  }
				 });
			 
				 alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dialog, int whichButton) {
					// Canceled.
				  }
				 });
			 
				 alert.show();
				 return true;
						
			}
		});
				
	}	

	
	/*
	 * plan stuff
	 * */
	private void setSummaryMB(Preference preferencePlan, String value) {
		// "0" means no limit, so "0" becomes the limitless label, "500" becomes "500 MB", and "2
		// GB" or the limitless label stay unchanged.
		value = (value.equals("0")) ? getString(R.string.limitless) : value;
		value = (!value.endsWith("MB") && !value.endsWith("GB") && !value.equals(getString(R.string.limitless))) ? value.trim() + " MB" : value;
		preferencePlan.setSummary(value);					
	}
	
	

	// resets the stored notify value to the default of its unit (80 for %, otherwise 0)
	private void setNotifyFix(String preferenceName, String plan_name ,String notify_unit_name, String newvalue, int newValueReferTo) {

		// The unit is read from storage for refer-to 0, 1 and any other code, and only code 2
		// takes the caller's newvalue as the unit; the unit-list listener passes its entry label
		// there, so that label must equal "%" for the 80 default to apply.
		EditTextPreference prefNotify = (EditTextPreference) findPreference(preferenceName);
		String valueUnit = "";
		
		switch(newValueReferTo) {
		case 0:
			valueUnit = getPreferenceManager().getSharedPreferences().getString(notify_unit_name, "%");
			break;
		case 1:
			valueUnit = getPreferenceManager().getSharedPreferences().getString(notify_unit_name, "%");
			break;
		case 2:
			valueUnit = newvalue;
			break;
		default:
			valueUnit = getPreferenceManager().getSharedPreferences().getString(notify_unit_name, "%");
		}
		
		int num = 0;
		try {
			Integer.parseInt(prefNotify.getText().toString());
		} catch (NumberFormatException e) {
		}

		if (valueUnit.equals("%")) num = 80;

		// Committed straight to storage, so the EditTextPreference's own text may differ until its
		// dialog next loads the stored value.
		getPreferenceManager().getSharedPreferences().edit().putString(preferenceName, String.valueOf(num)).commit();
		prefNotify.setSummary(String.valueOf(num) + " " + valueUnit);		
	}
	
	private void extraNotifySettings(final ListPreference listPreferenceNotifyUnit, final EditTextPreference editTextNotifyValue, final String plan, final String notify_unit, final String notify_value) {

		editTextNotifyValue.setSummary(editTextNotifyValue.getText() + " " + listPreferenceNotifyUnit.getEntry());
		// The filter is applied here and again on every click, since the plan or unit may change
		// between openings.
		attachMaxFilterToSelection(editTextNotifyValue, plan, notify_unit);

		listPreferenceNotifyUnit.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {					

				CharSequence value = "";
				// newValue is the stored entry value; the matching entry label is looked up by
				// index so the summary shows the label the user picked.
				final CharSequence[] entries = listPreferenceNotifyUnit.getEntries();
				final CharSequence[] values = listPreferenceNotifyUnit.getEntryValues();
				for (int e = 0; e < values.length; e++) {
					if (values[e].equals(newValue) ) {
						value = entries[e];
						break;
					}
				}

				editTextNotifyValue.setSummary(editTextNotifyValue.getText() + " " + value );
				setNotifyFix(notify_value, plan, notify_unit, value.toString(), 2);

				return true;
			}
		});
		
		editTextNotifyValue.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
								
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// set filter on open dialog as per selected unit
				attachMaxFilterToSelection(editTextNotifyValue, plan, notify_unit);
				
				// Pre-fills the dialog from storage rather than from the preference's text, and
				// selects it all so typing replaces the old number.
				final String text = getPreferenceManager().getSharedPreferences().getString(notify_value, "0");
				editTextNotifyValue.getEditText().setText(text);
				try {
						if (text.length() > 0) editTextNotifyValue.getEditText().setSelection(0, text.length());
				} catch (Exception e) {}
				return true;
						
			}
		});
		

		editTextNotifyValue.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {					

				editTextNotifyValue.setSummary(newValue + " " + listPreferenceNotifyUnit.getEntry());
				
				return true;
			}
		});
	}
	
	/**
	 * Sets the upper bound for the notify value: 100 for "%", otherwise the plan size in MB, e.g.
	 * plan "2048" gives 2048, while plan "0" (limitless) or a non-numeric plan gives
	 * Integer.MAX_VALUE.
	 */
	private void attachMaxFilterToSelection(EditTextPreference editTextNotifyValue, String plan_name, String notify_unit_name) {
		String plan_value = getPreferenceManager().getSharedPreferences().getString(plan_name, "0");
		String notify_unit = getPreferenceManager().getSharedPreferences().getString(notify_unit_name, "%");
		
		// max is depending on selection, %=100, MB=(defined plan size)
		 int max;
		 if (notify_unit.equals("%")) {
			 max = 100;
		 } else {
			 if (plan_value.equals("0")) { 
				 max = Integer.MAX_VALUE; 
			 } else {
				 try {
					 max = Integer.parseInt(plan_value); 
				 } catch (NumberFormatException e) {
					 max = Integer.MAX_VALUE; 
				 }
			 }
		 }
		 attachIntegerFilter(editTextNotifyValue.getEditText(), max);
	}

	private void extraPlanSettingsMi(final ListPreference listPreferencePlan) {

		final String value = listPreferencePlan.getValue();

		setSummaryMB(listPreferencePlan, value);

		//make category list
		final ArrayList<ObjLimit> categoryList = BBM.BBM_DATA.getPlanLimits();
		// Two extra slots follow the plan limits from BBM.BBM_DATA: a limitless entry stored as
		// "0" and a "set your own" entry whose value is its own label.
		final CharSequence[] entries = new String[categoryList.size()+2];
		final CharSequence[] entryValues = new String[categoryList.size()+2];
		int i = 0;
		for (ObjLimit category : categoryList) {
			entries[i] = category.title;
			entryValues[i] = category.limit;
			i = i + 1;
		}
		entries[i] = getString(R.string.limitless);
		entryValues[i] = "0";
		
		i = i + 1;
		entries[i] = getString(R.string.set_your_own);
		entryValues[i] = getString(R.string.set_your_own);
		
		listPreferencePlan.setEntries(entries);
		listPreferencePlan.setEntryValues(entryValues);
		
		listPreferencePlan.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {					

				boolean ret;
				// The plan stored before this change, kept so a cancelled custom entry can restore
				// both summary and storage.
				final String previousPlan = preference.getSharedPreferences().getString("plan_mi", "0");
				final CharSequence[] values = listPreferencePlan.getEntryValues();
				for (CharSequence value : values) {                                 
					if (value.equals(newValue)) {
						break;
					}
				}
				
				// The "set your own" sentinel must never be saved as a plan, so this branch
				// returns false and the dialog writes "plan_mi" itself on OK.
				if (newValue.equals(getString(R.string.set_your_own))) {
					
					// Set an EditText view to get user input 
					AlertDialog.Builder alert = new AlertDialog.Builder(FPrefsCounters.this.getActivity());
					alert.setTitle(R.string.label_settings_plan);
					alert.setMessage(getString(R.string.set_your_own) + ": (" + getString(R.string.mb_per_month) +") ");
					
					final EditText input = new EditText(FPrefsCounters.this.getActivity());
					attachIntegerFilter(input);
					alert.setView(input);
					alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

							String value = input.getText().toString();
							// The typed text passes through Utils.checkIntAndNotify before it is
							// shown and stored.
							value = Utils.checkIntAndNotify(FPrefsCounters.this.getActivity(), value);
							preference.setSummary(value + " MB");
							
							SharedPreferences.Editor edit = preference.getPreferenceManager().getSharedPreferences().edit();
							edit.putString("plan_mi", value);
							edit.commit();
							
							// A new plan changes the MB limit, so the notify value is reset to its
							// unit's default.
							setNotifyFix("notify_mi_value", "plan_mi", "notify_mi_unit", value, 1);
						}
					});
					
					alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

							setSummaryMB(preference, previousPlan);
							
							SharedPreferences.Editor edit = preference.getPreferenceManager().getSharedPreferences().edit();
							edit.putString("plan_mi", previousPlan);
							edit.commit();
						}
					});
					
					alert.show();							

					ret = false;
				} else {
					ret = true;
				}

				if (ret) {
					setSummaryMB(preference, newValue.toString());
					// Preset plans are saved by the ListPreference itself after this returns true,
					// and the notify value is reset to match.
					setNotifyFix("notify_mi_value", "plan_mi", "notify_mi_unit", newValue.toString(), 1);
				}
				
				return ret;
			}
		});
	}

	/**
	 * Free-text plan for roaming and Wi-Fi; digits only, shown in MB, with the notify value reset
	 * on each change.
	 */
	private void extraPlanSettings(final EditTextPreference editTextPlan, final String plan, final String notify_unit, final String notify_value) {
		
		editTextPlan.setSummary(editTextPlan.getText() + " MB");
		attachIntegerFilter(editTextPlan.getEditText());
		
		editTextPlan.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {

				String value = newValue.toString();
				value = Utils.checkIntAndNotify(FPrefsCounters.this.getActivity(), value);
				preference.setSummary(value + " MB");
				
				setNotifyFix(notify_value, plan, notify_unit, value, 1);

				// The checked value is stored, not the text as typed.
				editTextPlan.setText(value);
				// Returning false stops the framework from also saving the raw newValue over the
				// checked value that setText just stored.
				return false;
			}
		});
		
	}	
	
	/*
	 * input int filters based on selected unit and min/max allowed
	 * */
	// No upper limit
	private void attachIntegerFilter(EditText input) {
		 attachIntegerFilter(input, Integer.MAX_VALUE); 
	}
	
	/**
	 * Replaces any filters already on the field with one InputFilterMinMax bounded by 0 and
	 * maxInt.
	 */
	private void attachIntegerFilter(EditText input, int maxInt) {

		// Set filter to numbers with 0 zero lower bound
		InputFilter[] FilterArray = new InputFilter[1];
		FilterArray[0] = new InputFilterMinMax(0, maxInt);

		input.setFilters(FilterArray);
		input.setMaxLines(1);
		// Only the ten digits are accepted, so signs and decimal points cannot be typed; the
		// number input type brings up the numeric keyboard.
		input.setKeyListener(new NumberKeyListener() {
					
		    @Override
		    protected char[] getAcceptedChars() {
		        return new char[] { '1', '2', '3','4', '5', '6','7', '8', '9','0' };
		    }
		    
		    @Override
		    public int getInputType() {
		        return android.text.InputType.TYPE_CLASS_NUMBER;
		    }
		    
		});
		
	}
	
	
	
	/**
	 * Every write goes into one editor and is committed once at the end, so a reset of ALL stores
	 * all three counters together.
	 */
	private Date settingsResetCounter(Counter counter) {

		SharedPreferences.Editor edit = getPreferenceManager().getSharedPreferences().edit();

		Date date = new Date();
		// The "yyyy-MM-dd" date is the format the last-reset summary reads back through
		// Utils.prefDateToUIDate.
		SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyy-MM-dd");
		String actualDate = dateFormatGmt.format(date);
		
		switch (counter) {
		case MOBILE:
			resetCounter(edit, actualDate, "last_reset_mi", "mobile",
					"if_notify_mi");
			Map<String, String> miParam = new HashMap<String, String>();
			miParam.put("Counter", "Mobile Internet");
			FlurryAgent.onEvent("Reset counter manually", miParam);
			break;
		case WIFI:
			resetCounter(edit, actualDate, "last_reset_wifi", "wifi",
					"if_notify_wifi");
			Map<String, String> wifiParam = new HashMap<String, String>();
			wifiParam.put("Counter", "WiFi");
			FlurryAgent.onEvent("Reset counter manually", wifiParam);
			break;
		case ROAMING:
			resetCounter(edit, actualDate, "last_reset_rg", "roaming",
					"if_notify_rg");
			Map<String, String> rgParam = new HashMap<String, String>();
			rgParam.put("Counter", "Roaming");
			FlurryAgent.onEvent("Reset counter manually", rgParam);
			break;
		// ALL, or any other value, resets the mobile, Wi-Fi and roaming counters, and unlike the
		// single-counter cases it sends no Flurry event.
		default:
			resetCounter(edit, actualDate, "last_reset_mi", "mobile",
					"if_notify_mi");
			resetCounter(edit, actualDate, "last_reset_wifi", "wifi",
					"if_notify_wifi");
			resetCounter(edit, actualDate, "last_reset_rg", "roaming",
					"if_notify_rg");
		}
		
		edit.commit();
		return date;
	}
	
	/**
	 * Stores the reset date, writes "0" under the counter's key (such as "mobile") and sets its
	 * notify flag to "true".
	 */
	private void resetCounter(SharedPreferences.Editor edit, String actualDate, String last_reset, String plan, String notify) {
		edit.putString(last_reset, actualDate);
		edit.putString(plan, "0");
		edit.putString(notify, "true");
	}
	
	enum Counter { MOBILE, ROAMING, WIFI, ALL }
	
}
