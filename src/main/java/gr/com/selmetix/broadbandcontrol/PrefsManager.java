/*
 * Reads and writes the app's settings in the default SharedPreferences through static methods that
 * all share one static Context. That context must be set first, either by the constructor, which
 * always overwrites it, or by intialize, which sets it only when none is held. Balance and buy
 * status are each kept under two keys, one per subscriber kind. Their getters pick the key from
 * the stored subscriber value and fall back to a string resource when nothing is stored. Every
 * setter commits its edit synchronously before returning.
 */
package gr.com.selmetix.broadbandcontrol;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;

public class PrefsManager {
	
	/**
	 * Shared by every static method; because it is static, the last PrefsManager constructed
	 * decides which Context all calls use.
	 */
	private static Context context;
	
	// iCurrentTab holds the currently shown View
	private static final String my_current_view = "iCurrentTab";
	
	/* BEHAVIOUR SETTINGS */
	private static final String subscriber = "settings_subscriber";
	private static final String toast_on_sms = "settings_toast_income_sms";
	private static final String notify_on_sms = "settings_notify_income_sms";
	private static final String my_number_store = "my_number_store";
	private static final String show_my_number = "settings_show_my_number";
	private static final String balance_contract = "balance_contract";
	private static final String balance_card = "balance_card";
	private static final String buy_status_contract = "buy_status_contract";
	private static final String buy_status_card = "buy_status_card";
	/**
	 * Prefix only; the tutorial id is appended to it to form one key per tutorial.
	 */
	private static final String tutorial_visibility = "tutorial_visibility_";
	
	public static final String c2dm_title = "c2dm_title";
	public static final String c2dm_subtitle = "c2dm_subtitle";
	public static final String c2dm_fulltext = "c2dm_fulltext";
	
	/**
	 * Stored subscriber values; UNDEFINED is never written, because setSubscriber removes the key
	 * instead, so reads get it back as the default.
	 */
	public static final String SUBSCRIBER_CONTRACT = "0";
	public static final String SUBSCRIBER_CARD = "1";
	public static final String SUBSCRIBER_UNDEFINED = "-1";
	
	public PrefsManager(Context appContext) {
		context = appContext;
	}
	
	public static void intialize(Context initContext) {
		if(context == null) context = initContext;
	}
	
	/**
	 * Reads the stored subscriber and writes it back through setSubscriber, so a stored "-1" is
	 * removed while any other value is kept as is.
	 */
	protected void resetPrefs() {
		
		String subscriberValue = (PreferenceManager.getDefaultSharedPreferences(context))
				.getString(subscriber, SUBSCRIBER_UNDEFINED);
		PrefsManager.setSubscriber(subscriberValue);
	}
	
	public static void setSubscriber(final String mSubscriber) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		// Passing null throws NullPointerException here.
		if (mSubscriber.equals(SUBSCRIBER_UNDEFINED))
			editor.remove(subscriber);
		else 
			editor.putString(subscriber, mSubscriber);
		editor.commit();
	}
	
	public static boolean isSubscriberSet()
	{
        return !(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(subscriber, SUBSCRIBER_UNDEFINED).equals(SUBSCRIBER_UNDEFINED));
	}
	
	public static boolean isSubscriberContract() {
		return (PreferenceManager.getDefaultSharedPreferences(context))
				.getString(subscriber, SUBSCRIBER_UNDEFINED).equals(SUBSCRIBER_CONTRACT);
	}
	
	public static boolean isToastSMSOn() {
		return (PreferenceManager.getDefaultSharedPreferences(context))
				.getBoolean(toast_on_sms, true);
	}
	
	public static boolean isNotificationSMSOn() {
		return (PreferenceManager.getDefaultSharedPreferences(context))
				.getBoolean(notify_on_sms, true);
	}
	
	private static boolean isMyNumberShowOn() {
		return (PreferenceManager.getDefaultSharedPreferences(context))
				.getBoolean(show_my_number, true);
	}
	
	/**
	 * True only for a set, non-contract subscriber who has not turned number display off. Because
	 * getMyNumber replaces an empty stored number with the no_number string, the length check
	 * fails only if that resource is itself empty.
	 */
	public static boolean isMyNumberExistAndShown() {
		return isSubscriberSet() 
				&& !PrefsManager.isSubscriberContract() 
				&& PrefsManager.isMyNumberShowOn() 
				&& PrefsManager.getMyNumber().length() > 0;
	}
	
	public static String getMyNumber() { 
		String my_num = (PreferenceManager.getDefaultSharedPreferences(context))
				.getString(my_number_store, "");
		if("".equals(my_num))
			my_num = context.getString(R.string.no_number);
		return my_num;
	}
	
	public static void setMyNumber(final String myNumber) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(my_number_store, myNumber);
		editor.commit();
	}
	
	public static String getMyBalance() { 
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		String my_num;
		// Contract subscribers read balance_contract; card and unset subscribers both read
		// balance_card.
		if(isSubscriberContract()) 
			my_num = settings.getString(balance_contract, "");
		else
			my_num = settings.getString(balance_card, "");
		if("".equals(my_num))
			my_num = context.getString(R.string.no_balance);
		return my_num;
	}
	
	public static void setMyBalance(final String subscriber, final String text) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		// Any value other than SUBSCRIBER_CONTRACT, including "-1", writes the card key, which
		// matches how getMyBalance reads.
		if(subscriber.equals(SUBSCRIBER_CONTRACT)) 
			editor.putString(balance_contract, text);
		else
			editor.putString(balance_card, text);
		editor.commit();
	}
	
	public static String getMyBuyStatus() { 
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		String my_num;
		if(isSubscriberContract()) 
			my_num = settings.getString(buy_status_contract, "");
		else
			my_num = settings.getString(buy_status_card, "");
		if("".equals(my_num))
			my_num = context.getString(R.string.no_buy);
		return my_num;
	}
	
	public static void setMyBuyStatus(final String subscriber, final String text) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		// Same contract/card split as setMyBalance; getMyBuyStatus reads the key picked the same
		// way.
		if(subscriber.equals(SUBSCRIBER_CONTRACT)) 
			editor.putString(buy_status_contract, text);
		else
			editor.putString(buy_status_card, text);
		editor.commit();
	}

	public static int getCurrentView() {
		// Defaults to 0 when no view has been saved.
		return (PreferenceManager.getDefaultSharedPreferences(context)).getInt(my_current_view, 0);
	}
	
	public static void setCurrentView(int view) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(my_current_view, view);
		editor.commit();
	}
	
	/**
	 * The keys are public constants so other classes can read these three strings back.
	 */
	public static void setCurrentC2DM(String title, String subtitle, String fulltext) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(c2dm_title, title);
		editor.putString(c2dm_subtitle, subtitle);
		editor.putString(c2dm_fulltext, fulltext);
		editor.commit();
	}
	
	public static Typeface getTypeface() { 
		// Builds a new Typeface from the asset on every call; nothing is cached here.
		return Typeface.createFromAsset(context.getAssets(), BBM.TYPEFACE_NAME);
	}
	
	public static boolean isTutVisible(int tId) { 
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// The key is the prefix plus the id, so id 3 reads tutorial_visibility_3; each tutorial
		// stays visible until it is set false.
		return settings.getBoolean(tutorial_visibility + tId, true);
	}
	
	public static void setTutVisible(int tId, boolean visibility) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(tutorial_visibility + tId, visibility);
		editor.commit();
	}
}
