/*
 * Main screen after setup. On creation it opens the counter database, starts the data counter
 * service and logs an analytics start event; on the first run it also writes default reset dates
 * and opens the settings screen. On each resume it sends the user back to ActBroadband if no
 * subscriber type is stored, and otherwise shows stored SMS and push messages as chains of
 * dialogs. A tutorial overlay is shown or hidden from a per-screen flag in PrefsManager, and the
 * options menu is rebuilt on every resume so its settings item carries a fresh intent for
 * ActPrefs.
 */
package gr.com.selmetix.broadbandcontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;

import gr.mstat.c2dm.MadC2DM;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AMenuList extends Activity {
	//Global variables
	public static float MEGABYTE = 1024 * 1024;
	
	
	//Local variables 
	private SQLiteDatabase 				dbObject;
	private SharedPreferences 		settings;
	/**
	 * Starts true and is cleared when the database already existed, so only a first run opens the
	 * settings screen.
	 */
	private boolean 							goToFirstettings = true;
	
	/**
	 * Analytics parameters for the start event, filled by prepareFlurryParameterMaps just before
	 * the event is sent.
	 */
	Map<String,String> 						flGeneral;
	
	RelativeLayout relLayTut;

	//- - - - - - - - - - - - - - - - -  Android Activity Methods - - - - - - - - - - - - - - - 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tutlist_fragment);
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		// Runs before the tutorial views are looked up, and on a first run it has already started
		// ActPrefs by then.
		doStartPreperations();
		
		relLayTut = (RelativeLayout)findViewById(R.id.relativeLayoutTutorial);
		
		if(!PrefsManager.isTutVisible(BBM.T_APP))
			relLayTut.setVisibility(View.GONE);
		else
			relLayTut.setVisibility(View.VISIBLE);
		
		// A listener that does nothing still makes the overlay clickable, so taps on it are
		// consumed instead of reaching the views underneath.
		relLayTut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				return;				
			}
		});
		
		RelativeLayout relCloseTut = (RelativeLayout)findViewById(R.id.relativeLayoutCloseTut);
		relCloseTut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				relLayTut.setVisibility(View.GONE);
				// Storing the flag keeps the tutorial hidden when this screen is created again.
				PrefsManager.setTutVisible(BBM.T_APP,false);				
			}
		});
	}
	@Override
	protected void onResume() {
		// Forces onPrepareOptionsMenu to run again, so the menu is rebuilt for the current state.
		invalidateOptionsMenu();
		super.onResume();
		
		//If preferences do not exist
		if (!PrefsManager.isSubscriberSet()){
			Intent i = new Intent(this,ActBroadband.class);
			i.putExtra("menu",true);
	  	startActivity(i);
	  	finish();
		}
		else
		{
			//Show pending messages
			ArrayList<ObjSMS> pending = Utils.retrievePedingSMS(this);
			if(pending.size()>0)
				popupSMS(pending,0);

			//Show pending c2dm messages
			ArrayList<ObjMessage> pending2 = Utils.retrievePedingC2DM(this);
			if(pending2.size()>0)
				popupC2DM(pending2,0);	
			
		}
	}	
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent makes later getIntent calls see the extras of the newest
		// launch.
		setIntent(intent);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		FlurryAgent.onStartSession(this, Utils.FLURRY_ANALYTICS_API_KEY);
	}
	
  @Override
  public void onStop()
  {
    super.onStop();
    FlurryAgent.onEndSession(this);
  }	
	//- - - - - - - - - - - - - - End of Android Activity Methods - - - - - - - - - - - - - - - 

	//- - - - - - - - - - - - - - - - -  Private methods - - - - - - - - - - - - - - - - - - -  
	
	public void doStartPreperations( ) 
	{
		SQLiteAlmanacDatabaseAdapter aSQLiteDatabaseAdapter;
		// getFirstRun chooses between getDatabase on a first run and getWritableDatabase
		// otherwise. Either way the handle is wrapped in a DBManager stored in BBM.db.
		aSQLiteDatabaseAdapter = SQLiteAlmanacDatabaseAdapter.getInstance(this, "datacounter.db"); 
		//Create table if this is the first run
		if ( getFirstRun ( ) )
		{
			dbObject = aSQLiteDatabaseAdapter.getDatabase();
			// setRunned writes the default reset dates and then marks the first run as done.
			setRunned();
		}
    else
    {
    	dbObject = aSQLiteDatabaseAdapter.getWritableDatabase();
    	goToFirstettings = false;
    }
		BBM.db = new DBManager(this,dbObject);
		// The service is started by its action name; starting a service that is already running
		// only delivers another start request.
		startService(new Intent("gr.com.selmetix.broadbandcontrol.DataCounterService"));		
		prepareFlurryParameterMaps();
		FlurryAgent.onEvent("Application start", flGeneral);
		if (goToFirstettings)
		{
			goToFirstettings = false;
				Intent intent_set = new Intent(this,ActPrefs.class);
				startActivity (intent_set);			
		}
	}	
	
	/**
	 * Shows the pending SMS at index, and the next one when its OK button is pressed. With three
	 * messages, OK on index 2 stops, because 3 is not greater than 3. The titles and bodies come
	 * from string resources with format placeholders.
	 */
	private void popupSMS(final ArrayList<ObjSMS> pending, final int index)
	{
		ObjSMS currentSMS  = pending.get(index);
		
		String date = Utils.formatTimeStampToString(currentSMS.timestamp);
				
		AlertDialog.Builder alert	= new AlertDialog.Builder(this);
		alert.setTitle( String.format ( getResources().getString(R.string.message_from) , currentSMS.from) );
		alert.setMessage( String.format (getResources().getString(R.string.message_body),currentSMS.body,date));
		
		alert.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				int i = index + 1;
				if(pending.size()>i)
				{
					popupSMS(pending,i);
				}
			}
		});		
		alert.show();		
	}
	
	/**
	 * Uses the same chaining as popupSMS for push messages, showing their stored title and full
	 * text directly.
	 */
	private void popupC2DM(final ArrayList<ObjMessage> pending, final int index)
	{
		ObjMessage currentSMS  = pending.get(index);
				
		AlertDialog.Builder alert	= new AlertDialog.Builder(this);
		alert.setTitle( currentSMS.title );
		alert.setMessage( currentSMS.fulltext);
		
		alert.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				int i = index + 1;
				if(pending.size()>i)
				{
					popupC2DM(pending,i);
				}
			}
		});		
		alert.show();		
	}	
	
	private void prepareFlurryParameterMaps()
	{
		int sdk_ver = android.os.Build.VERSION.SDK_INT;
		String device = Build.DEVICE;
		String model = Build.MODEL;

		flGeneral = new HashMap<String, String>();
		flGeneral.put("Model", model);
		flGeneral.put("Device", device);
		flGeneral.put("SDK", String.valueOf(sdk_ver));				
	}		
	
	//- - - - - - - - - - - - - - - -  End of Private methods - - - - - - - - - - - - - - - - - -  
	
	//- - - - - - - - - - - - - - - - -  Public methods - - - - - - - - - - - - - - - - -  
  public boolean getFirstRun ( )
  {
  	// The flag is stored as a string. A missing key reads as "true", so a fresh install counts as
  	// a first run; any stored text other than "true" (case ignored) counts as already run.
  	return ( Boolean.parseBoolean ( settings.getString ( "firstRun" , "true" ) ) ) ;
  }
  
  public void setRunned ( )
  {
  	setFirstSettings();
  	SharedPreferences.Editor edit = settings.edit ( ) ;
  	edit.putString ( "firstRun" , "false" ) ;
  	edit.commit ( ) ;
  }  
  
  public void setFirstSettings ( )
  {
  	// The formatter uses the device's default time zone, so the stored dates are local calendar
  	// days in year-month-day form.
  	final SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyy-MM-dd");                 
  	String actualDate = dateFormatGmt.format ( new Date ( ) ) ;
  	SharedPreferences.Editor edit = settings.edit ( ) ;
  	edit.putString ( "last_reset_mi" , actualDate ) ;
  	edit.putString ( "last_reset_wifi" , actualDate ) ;
  	edit.putString ( "last_reset_rg" , actualDate ) ;
  	// Next reset dates come from DataCounterService, using the same default reset values that are
  	// stored as strings below.
  	edit.putString ( "next_reset_mi" , DataCounterService.getNextResetDate(BBM.plan_mi_reset_default));
  	edit.putString ( "next_reset_wifi" , DataCounterService.getNextResetDate(BBM.plan_wifi_reset_default));
  	edit.putString ( "next_reset_rg" , DataCounterService.getNextResetDate(BBM.plan_rg_reset_default));
  	edit.putString ( "plan_mi_reset" , String.valueOf(BBM.plan_mi_reset_default) );
  	edit.putString ( "plan_wifi_reset" ,  String.valueOf(BBM.plan_wifi_reset_default) );
  	edit.putString ( "plan_rg_reset" ,  String.valueOf(BBM.plan_rg_reset_default) );
  	edit.commit ( ) ;  
  	
  }  
  
  //- - - - - - - - - - - - - - - -  End of Public methods - - - - - - - - - - - - - - - - - -   
  
	//- - - - - - - - - - - - - - - - -  Menu actions - - - - - - - - - - - - - - - - -  
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		
		MenuInflater inflater = getMenuInflater();
		createMyMenu(menu, inflater);				
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Clearing first stops the inflated items from being added again on every prepare.
		menu.clear();
		MenuInflater inflater = getMenuInflater();
		createMyMenu(menu, inflater);		
		return super.onPrepareOptionsMenu(menu);
	}
	
	private void createMyMenu( Menu menu,
														 MenuInflater inflater) {
		
		inflater.inflate(R.menu.opt_menu_settings, menu);						
		
		Intent prefsIntent = new Intent (getApplicationContext(),ActPrefs.class);
		MenuItem  m = menu.findItem ( R.id.mi_settings ) ;
		// The settings item carries its own intent, which onOptionsItemSelected starts directly.
		m.setIntent (prefsIntent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		// Every handled item returns true; any other item goes to the superclass.
		switch (item.getItemId()) {
		case android.R.id.home:
			MadC2DM.copytoClipKey();
			break;
			
		case R.id.mi_help:
			relLayTut.setVisibility(View.VISIBLE);
			break;
		case R.id.mi_balance:
			// Both SMS items ask for confirmation through Utils.DialogIfSendSMS, passing a prompt,
			// a destination number and a message text from BBM.
			Utils.DialogIfSendSMS(this, getString(R.string.are_you_sure_send_sms_balance), BBM.getBalanceSMS(), BBM.balance_sms_text);
			break;
		case R.id.mi_settings:			
			startActivity(item.getIntent());
			break;
		case R.id.mi_number:
			Utils.DialogIfSendSMS(this, getString(R.string.are_you_sure_send_sms_number), BBM.prepaid_mynumber_number, BBM.empty_sms_text);
			break;
			
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	//- - - - - - - - - - - - - - - -  End of Menu actions - - - - - - - - - - - - - - - - - -
}
