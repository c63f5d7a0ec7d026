/*
 * Shows the tutorial view layout and nothing else, opening an analytics session while the screen
 * is visible and closing it when the screen stops.
 */
package gr.com.selmetix.broadbandcontrol;

import android.app.Activity;
import android.os.Bundle;

import com.flurry.android.FlurryAgent;

public class AMenuViewer extends Activity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
  	super.onCreate ( savedInstanceState );	
  	setContentView ( R.layout.tutview_fragment );  		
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
