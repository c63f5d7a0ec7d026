/*
 * Shows the account tab: the user's number, balance and purchase status, and two buttons that each
 * send an SMS through Utils.sendSMS. onCreateView inflates the layout, caches the views in fields
 * and stores the activity in a static field that the button listeners use. onResume refreshes the
 * texts and visibility from PrefsManager each time the tab returns.
 */
package gr.com.selmetix.broadbandcontrol;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

public class FVAccount extends FMenuViewer {

	TextView myNumber;
	RelativeLayout relativeLayoutNumber;
	
	TextView myBalance;

	TextView myBuy;
	RelativeLayout relativeLayouBuy;

	/**
	 * Static, so it holds the activity from the latest onCreateView for every instance's click
	 * listeners.
	 */
	static Activity activity;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	    // Inflate the layout for this fragment
    	View viewer = inflater.inflate(R.layout.tab_account, container, false);
    		
	    activity = getActivity(); 
    	myNumber =  (TextView) viewer.findViewById(R.id.textViewNumber);
    	relativeLayoutNumber = (RelativeLayout) viewer.findViewById(R.id.relativeLayoutNumber);  

    	myBalance =  (TextView) viewer.findViewById(R.id.textViewBalance);
    	
    	relativeLayouBuy = (RelativeLayout) viewer.findViewById(R.id.relativeLayoutBuy);   	
    	myBuy =  (TextView) viewer.findViewById(R.id.textViewBuy);

    	
    	Button buttonMyNumber = (Button) viewer.findViewById(R.id.buttonNumber);
		
    	buttonMyNumber.setOnClickListener( new View.OnClickListener() {		
    		@Override
    		public void onClick(View v) {
    			// Sends the empty SMS text to BBM's number-query number, whose reply supplies the
    			// number shown above.
    			Utils.sendSMS(activity, BBM.prepaid_mynumber_number, BBM.empty_sms_text);
    		}
        });    	
    	
    	
    	Button buttonBalance = (Button) viewer.findViewById(R.id.buttonBalance);
    	buttonBalance.setOnClickListener( new View.OnClickListener() {		
    		@Override
    		public void onClick(View v) {
    			Utils.sendSMS(activity,BBM.getBalanceSMS(), BBM.balance_sms_text);
    		}
        });
    	
		BBM.applyMyFont(viewer);
    	return viewer;
    }  
 
	
	@Override
	public void onResume() {
		super.onResume();
		
		FlurryAgent.onEvent("Account");
			
		// The number appears only when one is stored and marked as shown.
		if (PrefsManager.isMyNumberExistAndShown()) {
			myNumber.setText(PrefsManager.getMyNumber());
			myNumber.setVisibility(View.VISIBLE);
		} else {
			myNumber.setVisibility(View.GONE);
    	}
	
		// Subscriber contracts hide the whole number row, including the button.
		if (PrefsManager.isSubscriberContract()) {
			relativeLayoutNumber.setVisibility(View.GONE);				
		} else {
			relativeLayoutNumber.setVisibility(View.VISIBLE);
		
		}
		
		myBalance.setText(PrefsManager.getMyBalance());
		myBuy.setText(PrefsManager.getMyBuyStatus());
		
		
	}	
	
}
