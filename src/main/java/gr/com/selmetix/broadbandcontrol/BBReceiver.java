/*
 * Reacts to two broadcasts, an incoming SMS and the end of device boot. For an SMS it decodes
 * every PDU in the intent, takes sender and timestamp from the first part and joins all bodies in
 * order; if Utils.managableSMS accepts the sender, it shows a toast and a notification when
 * PrefsManager allows them and hands the message to Utils.manageIncomeSMS. On boot it starts the
 * data counter service by its action string.
 */
package gr.com.selmetix.broadbandcontrol;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.widget.Toast;

public class BBReceiver extends BroadcastReceiver {
		 	private static final String ACTION_SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
		 	private static final String ACTION_BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED";
	
		 	
			private NotificationManager mNotManager;
			private Notification mNotification;
			/**
			 * Every notification uses this same id; the per-message tag given to notify is what
			 * keeps them apart.
			 */
			private static int NotificationId = R.string.app_name; 


	@Override
	public void onReceive(Context context, Intent intent) {
		
		PrefsManager.intialize(context);
		
		// intent.getAction() is called without a null check, so an action is required.
		if(intent.getAction().equals(ACTION_SMS_RECEIVED)){
				
				Bundle bundle = intent.getExtras();
			
				String sms_phone = "";
				String sms_body = "";
				long sms_time = 0;
				
				if (bundle != null){

					//---retrieve the SMS message received---
					StringBuilder buf = new StringBuilder();
					// A long SMS arrives split into several PDUs, one per part.
					Object[] messagesObj = (Object[]) bundle.get("pdus");
					SmsMessage[] messages = new SmsMessage[messagesObj.length];
				
					String[] sms_phones = new String[messagesObj.length];
					String[] sms_bodies = new String[messagesObj.length];
					long[] sms_times = new long[messagesObj.length];
				
				    for(int i = 0; i < messages.length; i++){
				    	SmsMessage message = SmsMessage.createFromPdu((byte[]) messagesObj[i]);        
				
				        String body = message.getDisplayMessageBody();
				        String phone = message.getDisplayOriginatingAddress();
				        
				    	// Null sender or body becomes an empty string, so later joins and checks
				    	// never meet null.
				    	if (phone == null) phone = "";
						sms_phones[i] = phone;
						if (body == null) body = "";
						sms_bodies[i] = body;
						sms_times[i] = message.getTimestampMillis();
				    }
				    			    
				    // With no PDUs the sender and body stay empty, the time stays 0 and the toast
				    // text is empty.
				    if (sms_phones.length>0) {
						sms_phone = sms_phones[0];
					
						// Parts are joined in array order; e.g. bodies "Hel" and "lo" give
						// "Hello".
						for (int x=0; x<sms_phones.length; x++)
							 sms_body += sms_bodies[x];
					
						sms_time = sms_times[0];
				   
						// text shown in the toast
						buf.append(sms_phone);
						buf.append(": ");
						buf.append(sms_body);					
				    }

					       	      
			        // Messages from senders that managableSMS rejects get no toast, notification
			        // or further handling here.
			        if (Utils.managableSMS(sms_phone)) {
	    		        if (PrefsManager.isToastSMSOn())
	    			        Toast.makeText(context, buf.toString(), Toast.LENGTH_LONG).show();
	    		        if (PrefsManager.isNotificationSMSOn())
	    		        	notifyMyMaster(context, sms_phone, sms_body, sms_time); 
	    		        Utils.manageIncomeSMS(context, sms_phone, sms_body, sms_time);
	    		    }
			    }
		}

		
		
		if(intent.getAction().equals(ACTION_BOOT_COMPLETED)){				
			context.startService(new Intent("gr.com.selmetix.broadbandcontrol.DataCounterService"));
		}

	}
	
	
	/**
	 * Builds an auto-cancelling notification with a blinking LED; tapping it opens ActBroadband
	 * carrying sender, body and time as extras.
	 */
	public void notifyMyMaster (Context context, String sms_phone, String sms_body, long sms_time) {
		
		Resources res = context.getResources();
		
		mNotManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		String MyText = String.format(res.getString(R.string.message_from), sms_phone);
		
		mNotification = new Notification(R.drawable.icon, MyText, System.currentTimeMillis());

		String MyNotifyTitle = String.format(res.getString(R.string.message_from), sms_phone);
		
		
		String MyNotifiyText = sms_body;
    	Intent MyIntent = new Intent(context, ActBroadband.class);
    	

    	MyIntent.putExtra("smsTitle", sms_phone);
    	MyIntent.putExtra("smsText", MyNotifiyText);
    	MyIntent.putExtra("smsTime", sms_time);
    	
		// The request code follows the notification's tag, so a later message's notification
		// leaves this one's PendingIntent in place.
		PendingIntent StartIntent = PendingIntent.getActivity(context, ("sms" + sms_phone + sms_time).hashCode(), MyIntent,	Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

		mNotification.flags |= Notification.FLAG_AUTO_CANCEL;

		mNotification.setLatestEventInfo(context, MyNotifyTitle, MyNotifiyText,	StartIntent);
		
		mNotification.ledOnMS = 200; //200ms ON
        mNotification.ledOffMS = 200;//200 off
        mNotification.ledARGB = 0xFF9400D3 ; //purple
        mNotification.flags |= Notification.FLAG_SHOW_LIGHTS;
        
        // The tag joins sender and time, so distinct messages get separate notifications and a
        // repeat of the same pair replaces the earlier one.
        mNotManager.notify("sms" + sms_phone + sms_time, NotificationId, mNotification);
		
		
	
	}
	
	
	


}
