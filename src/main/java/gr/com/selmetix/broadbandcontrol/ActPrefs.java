/*
 * Settings screen built from preference headers; onBuildHeaders picks one of three header
 * resources by the stored subscriber type. A tutorial overlay covers the whole screen and is shown
 * or hidden from its PrefsManager flag. The help menu item shows the overlay again, and its close
 * button hides it and stores the hidden state.
 */
package gr.com.selmetix.broadbandcontrol;

import android.app.ActionBar;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;

import java.util.List;

public class ActPrefs extends PreferenceActivity  {

	
	RelativeLayout relLayTut;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		hasHeaders();
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// The overlay is inflated without a parent and added with MATCH_PARENT in both directions,
		// so it covers the preference list.
		View convertView = inflater.inflate(R.layout.preferences_tutorial, null);
		ActionBar.LayoutParams params = new   ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,ActionBar.LayoutParams.MATCH_PARENT);
		addContentView(convertView, params);		
		
		relLayTut = (RelativeLayout)findViewById(R.id.relativeLayoutTutorial);
		
		if(!PrefsManager.isTutVisible(BBM.T_SETTINGS))
			relLayTut.setVisibility(View.GONE);
		else
			relLayTut.setVisibility(View.VISIBLE);
		
		relLayTut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The empty listener makes the overlay consume taps, so they do not reach the
				// preferences below.
				return;				
			}
		});
		
		RelativeLayout relCloseTut = (RelativeLayout)findViewById(R.id.relativeLayoutCloseTut);
		relCloseTut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				relLayTut.setVisibility(View.GONE);
				PrefsManager.setTutVisible(BBM.T_SETTINGS,false);				
			}
		});		
	}

	
	
	@Override
	public void onBuildHeaders(List<Header> target) {
		int resId;
		// An unset subscriber uses the "none" headers, a contract subscriber the "post" headers,
		// and any other stored type the "pre" headers.
		if (!PrefsManager.isSubscriberSet())
			resId = R.xml.preference_headers_none;
		else if (PrefsManager.isSubscriberContract())
			resId = R.xml.preference_headers_post;
		else
			resId = R.xml.preference_headers_pre;
		loadHeadersFromResource(resId, target);
	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.opt_menu_help, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.mi_help:
			relLayTut.setVisibility(View.VISIBLE);
			break;
		}
		// Returns true for every item, including unhandled ones, so none reach the superclass.
		return true;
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
}
