/*
 * Static helpers shared across the app: sending an SMS and toasting its sent and delivered
 * reports, reading typed values and dates out of string preferences, and showing toasts and yes/no
 * dialogs. They also keep three app-private files through Java serialization: a cached ObjData, a
 * queue of incoming SMS and a queue of pushed messages. manageIncomeSMS and manageIncomeC2DM add
 * to a queue by reading the whole file, appending one entry and rewriting it. The retrieve methods
 * return the queue and then overwrite the file with an empty list, so each entry is handed out
 * once.
 */
package gr.com.selmetix.broadbandcontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.telephony.SmsManager;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Utils{
	
	public static final String LOG = "WIND_BC";

	public static final String FLURRY_ANALYTICS_API_KEY = "YOUR_FLURRY_API_KEY";
	public static final String BUGSENCE_API_KEY = "YOUR_BUGSENSE_API_KEY";

	/**
	 * Names of files in the app's private storage; every write replaces the whole file.
	 */
	private static final String cashefilename = "retrievedOnlineData.dat";
	private static final String cashefilenamesms = "pendingSMS.dat";
	private static String cashefilenamec2dm = "pendingC2DM.dat";
	
	/**
	 * One receiver is registered per report action before the message is sent, so neither report
	 * can arrive with no listener. The receivers sit on the application context, so they still run
	 * if the calling activity has gone.
	 */
	public static void sendSMS(final Context context, String phoneNumber, String message) {
        String SENT = "SMS_SENT";
        String DELIVERED = "SMS_DELIVERED";

        // Both PendingIntents use request code 0 but carry different actions, so they stay
        // distinct broadcasts.
        PendingIntent sentPI = PendingIntent.getBroadcast(context, 0, new Intent(SENT), 0);
        PendingIntent deliveredPI = PendingIntent.getBroadcast(context, 0, new Intent(DELIVERED), 0);
        //---when the SMS has been sent---
        context.getApplicationContext().registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context arg0, Intent arg1) {
                        // One report a send: later sends register their own receiver.
                        context.getApplicationContext().unregisterReceiver(this);
                        // getResultCode holds the outcome the SMS service set on this broadcast;
                        // codes not listed here show no toast.
                        switch (getResultCode()) {
                        case Activity.RESULT_OK:
                                Toast.makeText(context, context.getString(R.string.sms_sent), Toast.LENGTH_SHORT).show();
                                break;
                        case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                                Toast.makeText(context, context.getString(R.string.sms_generic_failure), Toast.LENGTH_SHORT).show();
                                break;
                        case SmsManager.RESULT_ERROR_RADIO_OFF:
                                Toast.makeText(context, context.getString(R.string.sms_radio_off), Toast.LENGTH_SHORT).show();
                                break;
                        case SmsManager.RESULT_ERROR_NULL_PDU:
                                Toast.makeText(context, context.getString(R.string.sms_null_pdu), Toast.LENGTH_SHORT).show();
                                break;
                        case SmsManager.RESULT_ERROR_NO_SERVICE:
                                Toast.makeText(context, context.getString(R.string.sms_no_service), Toast.LENGTH_SHORT).show();
                                break;
                        }
                }
        }, new IntentFilter(SENT));
        //---when the SMS has been delivered---
        context.getApplicationContext().registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context arg0, Intent arg1) {
                        // One report a send: later sends register their own receiver.
                        context.getApplicationContext().unregisterReceiver(this);
                        // A delivery report is either OK or CANCELED here; any other code shows
                        // nothing.
                        switch (getResultCode()) {
                        case Activity.RESULT_OK:
                                Toast.makeText(context, context.getString(R.string.sms_delivered), Toast.LENGTH_SHORT).show();
                                break;
                        case Activity.RESULT_CANCELED:
                                Toast.makeText(context, context.getString(R.string.sms_not_delivered), Toast.LENGTH_SHORT).show();
                                break;
                        }
                }
        }, new IntentFilter(DELIVERED));

        SmsManager sms = SmsManager.getDefault();
        sms.sendTextMessage(phoneNumber, null, message, sentPI, deliveredPI);
}
	
	/**
	 * Uses the default locale and time zone, as do the other formatters in this class.
	 */
	public static String formatDateToUIString(Date thisDateValue){
		SimpleDateFormat dateformat = new SimpleDateFormat("dd/MM/yyyy");
	    return dateformat.format(thisDateValue);
	}
	
	/**
	 * Values are stored as strings, so the key must hold a String. A missing key yields the
	 * default's own text, which parses back to d, and unparsable text such as "abc" also gives d.
	 */
	public static float toFloat( SharedPreferences settings, String key, float d ){
		float f;
		try
        {
			f = Float.parseFloat(settings.getString(key, String.valueOf(d) ));
        }
        catch(NumberFormatException nfe)
        {
        	f = d; 
        }
		return f;
	}

	/**
	 * Same scheme as toFloat: "12" gives 12, while "12.5" or "" fail parseInt and give d.
	 */
	public static int toInt( SharedPreferences settings, String key, int d ){
		int i;
		try
        {
			i = Integer.parseInt(settings.getString(key, String.valueOf(d) ));
        }
        catch(NumberFormatException nfe)
        {
        	i = d; 
        }
		return i;
	}

	/**
	 * Boolean.parseBoolean returns true only for "true" in any letter case, so any other stored
	 * text, such as "yes", gives false.
	 */
	public static boolean toBoolean( SharedPreferences settings, String key, boolean d ){
		boolean i;
		try
        {
			i = Boolean.parseBoolean(settings.getString(key, String.valueOf(d) ));
        }
        catch(NumberFormatException nfe)
        {
        	i = d; 
        }
		return i;
	}

	public static long toLong( SharedPreferences settings, String key, long d ){
		long i;
		try
        {
			i = Long.parseLong(settings.getString(key, String.valueOf(d) ));
        }
        catch(NumberFormatException nfe)
        {
        	i = d; 
        }
		return i;
	}

	/**
	 * Parses the "yyyy-MM-dd" form that formatDateToPrefString writes. Text that does not parse
	 * falls back to the current date and time, so callers always get a Date.
	 */
	public static Date prefStringToDate(String sDT) {
		SimpleDateFormat dateformatGMT = new SimpleDateFormat("yyyy-MM-dd");
		Date dDate;
		try {
			dDate = dateformatGMT.parse(sDT);
		} catch (ParseException e) {
			dDate = new Date();
			e.printStackTrace();
		}
		return dDate;
	}
	
	public static String formatDateToPrefString(Date thisDateValue) {
		SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");// eg: 1999-12-31
		return dateformat.format(thisDateValue);
	}
	
	/**
	 * Takes epoch milliseconds, such as an SMS time, and puts hour and minute before the day.
	 */
	public static String formatTimeStampToString(long timestamp){
		SimpleDateFormat dateformat = new SimpleDateFormat("HH:mm dd/MM/yyyy");
	    return dateformat.format(new Date(timestamp));
	}
	
	/**
	 * Turns the preference form into the screen form, yyyy-MM-dd into dd/MM/yyyy; input that fails
	 * to parse shows today's date.
	 */
	public static String prefDateToUIDate(String date) {
		Date dDate = prefStringToDate(date);
		date = formatDateToUIString(dDate);
		return date;
	}

	/**
	 * Returns the input normalised through int parsing, so "007" comes back as "7". Text that is
	 * not a whole int, such as "7.5", " 7" or a value past Integer.MAX_VALUE, becomes "0" and
	 * shows a long toast.
	 */
	public static String checkIntAndNotify(final Context context,String packagePeriod) {
		try
        {
			packagePeriod = String.valueOf(Integer.parseInt(packagePeriod));
        }
        catch(NumberFormatException nfe)
        {
        	packagePeriod = "0";
        	Toast.makeText(context, R.string.you_entered_wrong_number, Toast.LENGTH_LONG ).show();
        }
		return packagePeriod;
	}

	public static void toster(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static void tosterError(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}

	/**
	 * Fills the caller's object through setData instead of returning a new one. It returns true
	 * only when the file was read and cast; on any failure serialObject is left untouched and the
	 * result is false.
	 */
	public static boolean readCacheData(final Context context, ObjData serialObject) {
		try {
			FileInputStream fIn = context.openFileInput(cashefilename);
			ObjectInputStream osr = new ObjectInputStream(fIn);
			serialObject.setData( (ObjData) osr.readObject());
			serialObject.printAllData("IN CASHE READ");
			osr.close();
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch( StreamCorruptedException e ){
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Overwrites the cache file with the whole object; write errors are printed and not rethrown.
	 */
	public static void writeCacheData(final Context context, ObjData serialObject) {
		try {
			FileOutputStream fOut = context.openFileOutput(cashefilename, Context.MODE_PRIVATE );
			ObjectOutputStream osw = new ObjectOutputStream(fOut);
			osw.writeObject( serialObject );
			osw.flush();
			osw.close();
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends the stored list to serialObject. A missing file, as before the first write, gives
	 * false with serialObject unchanged.
	 */
	public static boolean readPedingSMS(final Context context,ArrayList<ObjSMS> serialObject) {
		try {
			FileInputStream fIn = context.openFileInput(cashefilenamesms);
			ObjectInputStream osr = new ObjectInputStream(fIn);
			serialObject.addAll((ArrayList<ObjSMS>) osr.readObject());
			osr.close();
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public static void writePedingSMS(final Context context,ArrayList<ObjSMS> serialObject) {
		try {
			FileOutputStream fOut = context.openFileOutput(cashefilenamesms, Context.MODE_PRIVATE );
			ObjectOutputStream osw = new ObjectOutputStream(fOut);
			osw.writeObject( serialObject );
			osw.flush();
			osw.close();
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only senders accepted by managableSMS are handled. The checks are separate ifs, not else-if,
	 * so one message can update several preference values, and the body-prefix check matches on
	 * the text whatever the sender. Every accepted message is then queued for retrievePedingSMS.
	 */
	public static void manageIncomeSMS(final Context context, String smsPhone, String smsBody, long smsTime) {
		if( managableSMS(smsPhone) == true ){
			
			// The stored text is the body plus its formatted time, built from the
			// message_screen_body resource.
			String textforscreen = attachdatetoSMS(context,smsBody,smsTime);
			if ( smsPhone.equals(BBM.prepaid_mynumber_number) ){
				PrefsManager.setMyNumber(textforscreen);
			}
			if ( smsPhone.equals(BBM.prepaid_balance_number) ){
				PrefsManager.setMyBalance(PrefsManager.SUBSCRIBER_CARD,textforscreen);
			}
			if ( smsBody.startsWith("\u03a3A\u03a3 A\u03a0OMENOYN") ){
				PrefsManager.setMyBalance(PrefsManager.SUBSCRIBER_CARD,textforscreen);
			}
			if ( smsPhone.equals(BBM.contract_balance_number) ){
				PrefsManager.setMyBalance(PrefsManager.SUBSCRIBER_CONTRACT,textforscreen);
			}
			if ( smsPhone.equals(BBM.prepaid_add_new_balance) ){
				PrefsManager.setMyBuyStatus(PrefsManager.SUBSCRIBER_CARD,textforscreen);
			}
			if ( smsPhone.equals(BBM.contract_add_new_balance) ){
				PrefsManager.setMyBuyStatus(PrefsManager.SUBSCRIBER_CONTRACT,textforscreen);
			}
			
			ArrayList<ObjSMS> pending = new ArrayList<ObjSMS>();
			// When no queue file exists yet, the queue starts empty, so the first message creates
			// the file.
			if( readPedingSMS( context, pending )==false) pending = new ArrayList<ObjSMS>();

			pending.add( new ObjSMS( smsPhone, smsBody, smsTime ) );
			writePedingSMS( context, pending );
		}
	}

	/**
	 * Fills the message_screen_body format with the body as the first argument and the time, as
	 * HH:mm dd/MM/yyyy, as the second.
	 */
	private static String attachdatetoSMS(Context context, String smsBody,
			long smsTime) {
		String date = Utils.formatTimeStampToString(smsTime);
		String result = String.format(context.getResources().getString(R.string.message_screen_body),smsBody,date);
		return result;
	}

	/**
	 * Drains the queue: whatever could be read is returned, and the file is reset to an empty list
	 * even if the read failed.
	 */
	public static ArrayList<ObjSMS> retrievePedingSMS(final Context context) {
		ArrayList<ObjSMS> pending = new ArrayList<ObjSMS>();
		readPedingSMS( context, pending );
		writePedingSMS(context, new ArrayList<ObjSMS>());//Clean Array
		return pending;
	}

	/**
	 * Exact, case-sensitive match of the sender against the five service numbers and the sender
	 * name held in BBM.
	 */
	public static boolean managableSMS(String smsPhone) {
		ArrayList<String> acceptableSMS = new ArrayList<String>();
		acceptableSMS.add(BBM.contract_balance_number);acceptableSMS.add(BBM.contract_add_new_balance);acceptableSMS.add(BBM.prepaid_balance_number);acceptableSMS.add(BBM.prepaid_mynumber_number);acceptableSMS.add(BBM.prepaid_add_new_balance);
		acceptableSMS.add(BBM.windSenderNameSMS);
		return acceptableSMS.contains( smsPhone );
	}

	/**
	 * Queues a pushed message stamped with the time it arrived here, using the same read, append
	 * and rewrite steps as incoming SMS.
	 */
	public static void manageIncomeC2DM(Context context, String title,
			String subtitle, String fulltext) {
		ArrayList<ObjMessage> pending = new ArrayList<ObjMessage>();
		if( readPedingC2DM( context, pending )==false) pending = new ArrayList<ObjMessage>();
		pending.add( new ObjMessage( title, subtitle, fulltext , System.currentTimeMillis() ) );
		writePedingC2DM( context, pending );
	}

	private static boolean readPedingC2DM(final Context context,ArrayList<ObjMessage> serialObject) {
		try {
			FileInputStream fIn = context.openFileInput(cashefilenamec2dm);
			ObjectInputStream osr = new ObjectInputStream(fIn);
			serialObject.addAll((ArrayList<ObjMessage>) osr.readObject());
			osr.close();
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public static void writePedingC2DM(final Context context,ArrayList<ObjMessage> serialObject) {
		try {
			FileOutputStream fOut = context.openFileOutput(cashefilenamec2dm, Context.MODE_PRIVATE );
			ObjectOutputStream osw = new ObjectOutputStream(fOut);
			osw.writeObject( serialObject );
			osw.flush();
			osw.close();
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Drains the pushed-message queue the same way as retrievePedingSMS; the AMenuList argument
	 * serves as the Context for file access.
	 */
	public static ArrayList<ObjMessage> retrievePedingC2DM(AMenuList context) {
		ArrayList<ObjMessage> pending = new ArrayList<ObjMessage>();
		readPedingC2DM( context, pending );
		writePedingC2DM(context, new ArrayList<ObjMessage>());//Clean Array
		return pending;
	}
	/**
	 * The dialog is not cancelable, so back or an outside tap cannot dismiss it. The user must
	 * pick yes, which sends sms_body to phone_number, or cancel.
	 */
	public static void DialogIfSendSMS(final Context activity, String msg_text,
			final String phone_number, final String sms_body) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(msg_text).setCancelable( false )
			.setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Utils.sendSMS( activity, phone_number, sms_body);
				}
			}).setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Cancelable confirmation; yes opens the fixed web page through ACTION_VIEW.
	 */
	public static void showPopUpAndGoToWeb(final Context activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder( activity );		
		builder.setMessage(activity.getString(R.string.are_you_sure_go_to_web_page))
			.setCancelable(true)
			.setPositiveButton( activity.getString(R.string.yes), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int id) {
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse("http://www.operator.example/"));
						try {
							activity.startActivity(i);
						} catch (ActivityNotFoundException e) {
							// Thrown when no installed app can handle the link; the user sees a
							// long error toast instead of a crash.
							e.printStackTrace();
							Utils.tosterError(activity, activity.getString(R.string.error_view_url));
						}
					}
			}).setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
			});		
		AlertDialog alert = builder.create();
		alert.show();		
	}
	
}
