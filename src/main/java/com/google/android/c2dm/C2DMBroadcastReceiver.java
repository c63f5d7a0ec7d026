/*
 * Receives push-service broadcasts and posts a status-bar notification for every action except the
 * three registration ones. It then always passes the intent to C2DMBaseReceiver.runIntentInService
 * and reports RESULT_OK. Tapping the notification opens ActBroadband with the push extras plus a
 * "c2dm" flag, which is how the message text reaches the rest of the app.
 */
package com.google.android.c2dm;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import gr.com.selmetix.broadbandcontrol.ActBroadband;
import gr.com.selmetix.broadbandcontrol.BBM;
import gr.com.selmetix.broadbandcontrol.R;

public class C2DMBroadcastReceiver extends BroadcastReceiver
{

	/**
	 * The entry point for all push messages
	 */
	@Override
	public final void onReceive ( final Context context , Intent intent )
	{
		// The action starts empty, so a null intent and a null action both reach the string
		// comparisons without a separate null check.
		String action = "";
		boolean notify = false ;
		
		if ( intent != null )
			action = intent.getAction ( );
		
		if ( action == null )
			action = "" ;
		// Only the three registration actions skip the notification; any other action, including
		// an empty one, is treated as a message to show.
		if ( ! ( action.equals ( "com.google.android.c2dm.intent.REGISTRATION" ) ||
				action.equals ( "com.google.android.c2dm.intent.REGISTER" ) ||
				action.equals ( "com.google.android.c2dm.intent.UNREGISTER" ) ) )
			notify = true ;
		
		if ( notify )
			notifyMyMaster ( context , intent ) ;
	
		// The intent goes on to the service whether or not a notification was shown, so both
		// registration and message handling continue there.
		C2DMBaseReceiver.runIntentInService ( context , intent ) ;		
		setResult ( Activity.RESULT_OK , null , null ) ;

	}
	
	public void notifyMyMaster ( Context context , Intent intent )
	{
		String collapse_key =  intent.getStringExtra ( "collapse_key" ) ; 
		String title = intent.getStringExtra ( "t" ) ;
		String subtitle = intent.getStringExtra ( "s" ) ;
		
		long when = System.currentTimeMillis ( ) ;
		int icon =  R.drawable.icon;
		String original =  intent.getClass ( ).getName ( ) ; 
		NotificationManager notificationManager = ( NotificationManager ) context.getSystemService ( Context.NOTIFICATION_SERVICE ) ; 
		Notification notification = new Notification ( icon , title + "\n" + subtitle , when ) ;
		Intent notificationIntent = new Intent ( context.getApplicationContext ( ) , ActBroadband.class ) ;
		notificationIntent.putExtras( intent.getExtras() );
		notificationIntent.putExtra( "c2dm" , true);
		notificationIntent.putExtra("view", BBM.M_OFFERS);
		// The request code follows the notification's tag, so FLAG_CANCEL_CURRENT drops only the
		// PendingIntent of the notification this message replaces, and a tap delivers this
		// message's extras rather than stale ones.
		PendingIntent contentIntent = PendingIntent.getActivity ( context , ( "WMB_C2DM" + collapse_key ).hashCode ( ) , notificationIntent , PendingIntent.FLAG_CANCEL_CURRENT ) ;
   		notification.setLatestEventInfo (context , title , subtitle , contentIntent ) ; 
   		// Auto-cancel removes the notification once the user taps it.
   		notification.flags |= Notification.FLAG_AUTO_CANCEL ;
        // The ID is the hash of the intent's class name, so it is the same for every message.
        // Notifications differ only by the tag built from collapse_key, so a new message with the
        // same collapse_key replaces the earlier one.
        int NotificationID = original.hashCode ( ) ;
        notificationManager.notify ( "WMB_C2DM" + collapse_key , NotificationID , notification) ;
	}
	

}
