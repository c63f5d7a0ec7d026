/*
 * Delivers broadcasts the way the system would: SMS as raw PDUs, boot completion, and push
 * messages, including one push registration. The tests then check toasts, notifications, stored
 * texts and what AMenuList shows when it next opens. Operator texts and push messages are kept
 * until the main screen shows them once as dialogs. Every PDU carries the fixed time SENT, and
 * sentAt formats it the way stored and shown texts end.
 */
package gr.com.selmetix.broadbandcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The operator's SMS, boot, and push messages, and the rules they rest on. */
public class ReceiversTest extends AppTestBase {

	/** 2026-12-16 10:30:00 UTC, the time the PDUs below carry. */
	private static final long SENT;
	static {
		// clear() zeroes the milliseconds and every other field, so SENT is exactly the instant
		// that set gives.
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.clear();
		c.set(2026, Calendar.DECEMBER, 16, 10, 30, 0);
		SENT = c.getTimeInMillis();
	}

	/** A GSM SMS-DELIVER PDU, UCS-2 text, from a number or an alphanumeric sender. */
	private static byte[] pdu(String from, String body) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0);
		out.write(0x04);
		// Numeric senders are written as digit pairs with the two digits swapped, padded with F
		// when the count is odd: "1205" gives 0x21, 0x50 and "123" gives 0x21, 0xF3.
		if (from.matches("\\d+")) {
			out.write(from.length());
			out.write(0x81);
			String digits = from.length() % 2 == 0 ? from : from + "F";
			for (int i = 0; i < digits.length(); i += 2)
				out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		} else {
			// Other senders are packed seven bits per character, low bits first. Each char is ORed
			// in at the current bit count and full bytes are flushed, so "WIND" has 28 bits: three
			// full bytes and a last byte holding 4 bits.
			int bits = 0, count = 0;
			ByteArrayOutputStream packed = new ByteArrayOutputStream();
			for (char ch : from.toCharArray()) {
				bits |= ch << count;
				count += 7;
				while (count >= 8) {
					packed.write(bits & 0xFF);
					bits >>= 8;
					count -= 8;
				}
			}
			if (count > 0)
				packed.write(bits);
			// This length counts 4-bit units, rounded up: 4 characters × 7 = 28 bits, and (28 + 3)
			// / 4 = 7.
			out.write((from.length() * 7 + 3) / 4);
			out.write(0xD0);
			out.write(packed.toByteArray(), 0, packed.size());
		}
		out.write(0);
		out.write(0x08);
		// The date and time digits are swapped the same way, so 26 becomes (6 << 4) | 2 = 0x62;
		// the values match SENT's date and time.
		for (int value : new int[] { 26, 12, 16, 10, 30, 0, 0 })
			out.write((value % 10) << 4 | value / 10);
		// The length byte is the UTF-16 byte count, so a body must stay within 127 characters for
		// it to fit in one byte.
		byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
		out.write(text.length);
		out.write(text, 0, text.length);
		return out.toByteArray();
	}

	/**
	 * Each part becomes its own PDU in one broadcast, and the first test shows the receiver
	 * joining them into one text.
	 */
	private void receiveSms(String from, String... parts) {
		Object[] pdus = new Object[parts.length];
		for (int i = 0; i < parts.length; i++)
			pdus[i] = pdu(from, parts[i]);
		app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", pdus)
				.putExtra("format", "3gpp"));
		idle();
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Formats in the JVM's default time zone, so the expected text follows the zone the test runs
	 * in.
	 */
	private static String sentAt() {
		return new SimpleDateFormat("HH:mm dd/MM/yyyy").format(SENT);
	}

	@Test
	public void operatorSmsIsShownStoredAndQueuedForTheMainScreen() {
		setSubscriber(PrefsManager.SUBSCRIBER_CONTRACT);
		// Two parts from 1205 arrive as one text. It is shown in a toast, announced in a
		// notification and stored as the balance with the sent time.
		receiveSms("1205", "Το υπόλοιπό σας ", "είναι 12,50€");
		assertEquals("1205: Το υπόλοιπό σας είναι 12,50€", ShadowToast.getTextOfLatestToast());
		Notification shown = shadowOf(notifications()).getAllNotifications().get(0);
		assertEquals("Μήνυμα από 1205", shown.tickerText.toString());
		assertEquals("Το υπόλοιπό σας είναι 12,50€\n(" + sentAt() + ")", PrefsManager.getMyBalance());

		receiveSms("1280", "6912345678");
		setSubscriber(PrefsManager.SUBSCRIBER_CARD);
		// The 1280 reply is stored as the number, with the same time suffix.
		assertEquals("6912345678\n(" + sentAt() + ")", PrefsManager.getMyNumber());

		// The main screen shows the kept texts one dialog at a time, here with the time after a
		// blank line; the neutral button moves to the next one.
		openMenu(false, null);
		AlertDialog first = latestDialog();
		assertEquals("Το υπόλοιπό σας είναι 12,50€\n\n" + sentAt(), shadowOf(first).getMessage().toString());
		assertEquals("Μήνυμα από 1205", shadowOf(first).getTitle().toString());
		press(first, AlertDialog.BUTTON_NEUTRAL);
		assertEquals("Μήνυμα από 1280", shadowOf(latestDialog()).getTitle().toString());

		// The queue drains once.
		AlertDialog last = latestDialog();
		// A second open shows nothing new, so the first open emptied the queue.
		openMenu(false, null);
		assertSame(last, latestDialog());
	}

	@Test
	public void senderRulesAndSwitchesDecideWhatIsShownAndStored() {
		// A plain mobile number is not an operator sender: no toast, no notification, and the
		// balance keeps its default text.
		receiveSms("6987654321", "ΣAΣ AΠOMENOYN 3 ημέρες");
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals(0, shadowOf(notifications()).getAllNotifications().size());
		assertEquals("Δεν έχει ζητηθεί το υπόλοιπό σας", PrefsManager.getMyBalance());

		// With both switches off, a text from WIND is still stored and kept for the main screen,
		// just not shown.
		prefs.edit().putBoolean("settings_toast_income_sms", false).putBoolean("settings_notify_income_sms", false).commit();
		receiveSms("WIND", "ΣAΣ AΠOMENOYN 3 ημέρες");
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals(0, shadowOf(notifications()).getAllNotifications().size());
		setSubscriber(PrefsManager.SUBSCRIBER_CARD);
		assertEquals("ΣAΣ AΠOMENOYN 3 ημέρες\n(" + sentAt() + ")", PrefsManager.getMyBalance());
		// Reading the pending list empties it: one entry, then none.
		assertEquals(1, Utils.retrievePedingSMS(app).size());
		assertEquals(0, Utils.retrievePedingSMS(app).size());

		// Only exact forms match: a short code passes, while 1205 with a prefix and a lower-case
		// name do not.
		assertTrue(Utils.managableSMS("1268"));
		assertFalse(Utils.managableSMS("+301205"));
		assertFalse(Utils.managableSMS("wind"));
	}

	@Test
	public void bootStartsTheCounterService() {
		// Boot completion starts the counter service by its action name.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertEquals("gr.com.selmetix.broadbandcontrol.DataCounterService",
				shadowOf(app).getNextStartedService().getAction());
	}

	@Test
	public void pushMessageNotifiesAndItsTapShowsItOnTheOffersScreen() {
		setSubscriber(PrefsManager.SUBSCRIBER_CARD);
		// t and s make up the notification text, and ft is the longer body shown later; the
		// collapse_key lets the test below tell this message from the second one.
		app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("t", "Νέα προσφορά").putExtra("s", "5 GB δώρο").putExtra("ft", "5 GB δώρο για 30 ημέρες")
				.putExtra("collapse_key", "offer"), null);
		idle();
		Notification shown = shadowOf(notifications()).getAllNotifications().get(0);
		assertEquals("Νέα προσφορά\n5 GB δώρο", shown.tickerText.toString());

		// The tap goes through ActBroadband, which forwards to AMenuList. There the message's
		// title and full text appear in a dialog, and the offers screen opens.
		Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
		ActBroadband chooser = Robolectric.buildActivity(ActBroadband.class, tap).setup().get();
		Intent menu = shadowOf(chooser).getNextStartedActivity();
		assertEquals(AMenuList.class.getName(), menu.getComponent().getClassName());
		AMenuList main = openMenu(false, menu);
		AlertDialog message = latestDialog();
		assertEquals("Νέα προσφορά", shadowOf(message).getTitle().toString());
		assertEquals("5 GB δώρο για 30 ημέρες", shadowOf(message).getMessage().toString());
		assertEquals(FVOffers.class, main.getFragmentManager().findFragmentById(R.id.tutview_fragment).getClass());

		// Opening the menu again shows the message no second time.
		openMenu(false, null);
		assertSame(message, latestDialog());

		// A message under another collapse key leaves the first one's notification working.
		app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("t", "Ενημέρωση").putExtra("s", "Νέα έκδοση").putExtra("collapse_key", "news"), null);
		idle();
		// A different collapse key adds a second notification and leaves the first tap intent live
		// with its own extras.
		assertEquals(2, shadowOf(notifications()).getAllNotifications().size());
		assertFalse(shadowOf(shown.contentIntent).isCanceled());
		assertEquals("Νέα προσφορά", shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("t"));
	}

	@Test
	public void storedPreferencesParseAsTheirTypesOrFallBack() {
		// Only whole numbers parse as ints, so 12.5 falls back to 7. Booleans ignore case, and
		// text other than true, such as yes, reads as false; the fallback applies only to missing
		// keys.
		prefs.edit().putString("i", "12").putString("d", "12.5").putString("b", "TRUE").putString("n", "yes").commit();
		assertEquals(12, Utils.toInt(prefs, "i", 7));
		assertEquals(7, Utils.toInt(prefs, "d", 7));
		assertEquals(7, Utils.toInt(prefs, "missing", 7));
		assertEquals(12.5f, Utils.toFloat(prefs, "d", 0), 0);
		assertTrue(Utils.toBoolean(prefs, "b", false));
		assertFalse(Utils.toBoolean(prefs, "n", true));
		assertTrue(Utils.toBoolean(prefs, "missing", true));
	}
}
