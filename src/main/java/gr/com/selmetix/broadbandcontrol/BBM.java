/*
 * Holds app-wide static state and constants: the shared ObjData and DBManager, balance request
 * numbers, menu and tab indices, reset defaults and the byte size of a megabyte. BBM_DATA is null
 * until setDefault or another assignment fills it. applyMyFont walks a view tree and gives every
 * text view the PrefsManager typeface.
 */
package gr.com.selmetix.broadbandcontrol;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class BBM {
	
	public static ObjData BBM_DATA; 
	
	public static final String TYPEFACE_NAME = "PFBeauSansPro_Book.ttf";
	
	public static final String windSenderNameSMS = "WIND";
		
	
	public static final String WIND_WEB_PAGE = "http://www.selmetix.com.gr/";
	
	
	public static final String balance_sms_text = "ΥΠ"; // sms desc: YPoloipo
	public static final String contract_balance_number = "1205";
	public static final String contract_add_new_balance = "1206";
	public static final String prepaid_balance_number = "1228";
	public static final String prepaid_add_new_balance = "1268";
	public static final String prepaid_mynumber_number = "1280";
	

	/**
	 * A single space, not an empty string.
	 */
	public static final String empty_sms_text = " ";
	
	
	public static final int M_ACC = 0;
	public static final int M_BUY_ADDONS = 1;
	public static final int M_OFFERS = 2;
	public static final int M_DC_STATS = 3;
	public static final int M_ABOUT = 4;	
	public static final int M_TERMS = 5;	
	public static final int M_APPS = 6;

	
	public static final int T_APP = 1;
	public static final int T_SETTINGS = 2;

	
	
	public static int plan_mi_reset_default = 1;
	public static int plan_rg_reset_default = 1;
	public static int plan_wifi_reset_default = 1;
	
	public static int plan_mi_default = 0;
	public static int plan_rg_default = 0;
	public static int plan_wifi_default = 0;

	/**
	 * 2^20; DBManager divides stored traffic sums by it to give megabytes, e.g. 3145728 / 1048576
	 * = 3.0.
	 */
	public static float MEGABYTE = 1048576;

	public static DBManager db;
	
	
	public static void setDefault() {
		
		BBM_DATA = new ObjData();
		BBM_DATA.startValues();
	}

	
	/**
	 * Returns the contract balance number when PrefsManager reports a contract subscriber,
	 * otherwise the prepaid one.
	 */
	public static String getBalanceSMS() {
		
		if (PrefsManager.isSubscriberContract())
			return contract_balance_number;
		else
			return prepaid_balance_number;
	}
	
	//-- CUSTOM FONTS
	
	public static void applyMyFont(View rootView) {
		
		// The root view must be a ViewGroup, or the cast throws ClassCastException.
		BBM.applyCustomFont((ViewGroup)rootView, PrefsManager.getTypeface());
	}
	
    /**
     * Recurses depth-first through nested ViewGroups and sets the typeface only on leaves; Button
     * and EditText both extend TextView, so the first test covers them.
     */
    private static void applyCustomFont(ViewGroup list, Typeface customTypeface){
        for(int i = 0; i < list.getChildCount(); i++){
            View view = list.getChildAt(i);
            if (view instanceof ViewGroup){
                applyCustomFont((ViewGroup)view, customTypeface);
            }else{
                if (view instanceof TextView){
                    ((TextView)view).setTypeface(customTypeface);
                }else if (view instanceof EditText){
                	((EditText)view).setTypeface(customTypeface);
                }else if (view instanceof Button){
                	((Button)view).setTypeface(customTypeface);
                }              
            }          
        }
    }
}
