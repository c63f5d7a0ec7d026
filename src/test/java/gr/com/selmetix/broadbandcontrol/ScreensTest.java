/*
 * Robolectric tests that open each menu screen through the menu activity and check what it shows
 * and does: texts sent through the shadowed SmsManager, confirmation dialogs, toasts and started
 * intents. The subscriber type set before a screen opens decides its content and SMS numbers, so a
 * test sets it first and reopens the screen after changing it. The sms field is shared by all
 * steps of a test, and lastSms reads only the most recent text, so each check follows the click
 * that sent it.
 */
package gr.com.selmetix.broadbandcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.telephony.SmsManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/** The screens of the menu. */
public class ScreensTest extends AppTestBase {

	/**
	 * Shadow of the default SmsManager; it records the texts the app sends, and only its last one
	 * is read here.
	 */
	private final ShadowSmsManager sms = shadowOf(SmsManager.getDefault());

	/**
	 * Formats the last text as its destination followed by its body in brackets, e.g. "1206
	 * [500MB]". Call it only after a send, because before one the params are null, as the
	 * card-code test asserts.
	 */
	private String lastSms() {
		return sms.getLastSentTextMessageParams().getDestinationAddress() + " ["
				+ sms.getLastSentTextMessageParams().getText() + "]";
	}

	@Test
	public void accountShowsWhatTheOperatorsSmsStoredAndAsksForMore() {
		// Type, number and balance are stored before the menu opens, so the account screen reads
		// them when it is created.
		setSubscriber(PrefsManager.SUBSCRIBER_CARD);
		PrefsManager.setMyNumber("6912345678");
		PrefsManager.setMyBalance(PrefsManager.SUBSCRIBER_CARD, "Υπόλοιπο 5,00€");
		View account = openScreen(openMenu(false, null), BBM.M_ACC).getView();
		assertEquals("6912345678", text(account, R.id.textViewNumber));
		assertEquals("Υπόλοιπο 5,00€", text(account, R.id.textViewBalance));
		assertEquals("Δεν έχει γίνει αγορά πακέτου", text(account, R.id.textViewBuy));
		account.findViewById(R.id.buttonNumber).performClick();
		// The number request goes to 1280 with a single space as its body; the balance request
		// goes to 1228 for a card and to 1205 for a contract.
		assertEquals("1280 [ ]", lastSms());
		// Counted after the first click, so the later check sees exactly the two toasts that the
		// two SMS_SENT reports give.
		int toasts = ShadowToast.shownToastCount();
		smsSent();
		account.findViewById(R.id.buttonBalance).performClick();
		assertEquals("1228 [ΥΠ]", lastSms());
		// Each send's status is told once.
		smsSent();
		assertEquals(toasts + 2, ShadowToast.shownToastCount());
		assertEquals("Το SMS στάλθηκε", ShadowToast.getTextOfLatestToast());

		// With the show-number switch off, a contract screen hides the number row, and with no
		// contract balance stored it shows the not-requested text.
		prefs.edit().putBoolean("settings_show_my_number", false).commit();
		setSubscriber(PrefsManager.SUBSCRIBER_CONTRACT);
		account = openScreen(openMenu(false, null), BBM.M_ACC).getView();
		assertEquals(View.GONE, account.findViewById(R.id.relativeLayoutNumber).getVisibility());
		assertEquals("Δεν έχει ζητηθεί το υπόλοιπό σας", text(account, R.id.textViewBalance));
		account.findViewById(R.id.buttonBalance).performClick();
		assertEquals("1205 [ΥΠ]", lastSms());
	}

	/** The radio reports the last text as sent. */
	private void smsSent() {
		// The result code starts as Activity.RESULT_OK, the value a sent-status receiver reads
		// with getResultCode(); idle() lets it be handled before the caller counts toasts.
		app.sendOrderedBroadcast(new Intent("SMS_SENT"), null, null, null, android.app.Activity.RESULT_OK, null, null);
		idle();
	}

	@Test
	public void contractAddOnsComeFromThePlanDataAndEachBuyAsksThenTexts1206() {
		setSubscriber(PrefsManager.SUBSCRIBER_CONTRACT);
		ListView packs = (ListView) openScreen(openMenu(false, null), BBM.M_BUY_ADDONS).getView()
				.findViewById(R.id.listViewPacks);
		assertEquals(2, packs.getAdapter().getCount());
		// A null convertView makes a new row, which is handed back below as a recycled one.
		View row = packs.getAdapter().getView(1, null, packs);
		assertEquals("500 MB", text(row, R.id.textViewTitle));
		assertEquals("10€", text(row, R.id.textViewPrice));
		row.findViewById(R.id.buttonBuy).performClick();
		AlertDialog ask = latestDialog();
		assertEquals("Να αγοραστεί το πακέτο 500 MB;", shadowOf(ask).getMessage().toString());
		press(ask, AlertDialog.BUTTON_POSITIVE);
		assertEquals("1206 [500MB]", lastSms());

		// A recycled row shows the duration again for a package bought with a code.
		ObjPackage byCode = new ObjPackage();
		byCode.duration = "30 ημέρες";
		BBM.BBM_DATA.getBuyPacks().add(byCode);
		// Row 1 is passed as convertView, so the adapter must set the duration's visibility for
		// this package instead of keeping row 1's.
		View recycled = packs.getAdapter().getView(2, row, packs);
		assertEquals(View.VISIBLE, recycled.findViewById(R.id.textViewDuration).getVisibility());
	}

	@Test
	public void cardCodeOf16OrMoreIsAskedThenTextedTo1268AndAShorterOneIsRefused() {
		setSubscriber(PrefsManager.SUBSCRIBER_CARD);
		View addOns = openScreen(openMenu(false, null), BBM.M_BUY_ADDONS).getView();
		assertEquals(View.VISIBLE, addOns.findViewById(R.id.relativeLayoutPre).getVisibility());
		EditText code = (EditText) addOns.findViewById(R.id.editTextDigitCode);
		code.setText("123456789012345");
		addOns.findViewById(R.id.buttonBuyPre).performClick();
		assertEquals("Λάθος αριθμός", ShadowToast.getTextOfLatestToast());
		assertNull(latestDialog());

		code.setText("1234567890123456");
		addOns.findViewById(R.id.buttonBuyPre).performClick();
		AlertDialog ask = latestDialog();
		assertEquals("Να αγοραστεί το πακέτο με κωδικό 1234567890123456;", shadowOf(ask).getMessage().toString());
		press(ask, AlertDialog.BUTTON_NEGATIVE);
		// No text has been sent, so the last params are still null and lastSms() cannot be used.
		assertNull(sms.getLastSentTextMessageParams());
		// The dismissed dialog is gone, so a new tap asks again.
		addOns.findViewById(R.id.buttonBuyPre).performClick();
		press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("1268 [1234567890123456]", lastSms());
	}

	@Test
	public void offersShowTheirHtmlAndATapAsksThenOpensTheWebPage() {
		setSubscriber(PrefsManager.SUBSCRIBER_CONTRACT);
		ObjDataItem post = new ObjDataItem(ObjData.Type.POST);
		post.offers.add("<b>5 GB</b> με 15€");
		BBM.BBM_DATA.addDataItem(post, ObjData.Type.POST);
		AMenuList menu = openMenu(false, null);
		ListView offers = (ListView) openScreen(menu, BBM.M_OFFERS).getView().findViewById(R.id.listViewOffers);
		// The offer's HTML shows as plain text, its tags removed.
		assertEquals("5 GB με 15€", text(offers.getAdapter().getView(0, null, offers), R.id.textViewTitle));

		offers.performItemClick(null, 0, 0);
		press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		Intent web = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.operator.example/", web.getDataString());

		// Nothing can open the page: an error toast.
		shadowOf(app).checkActivities(true);
		// checkActivities(true) makes startActivity throw ActivityNotFoundException when no
		// activity resolves the intent, so the same tap now ends in the toast.
		offers.performItemClick(null, 0, 0);
		press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("Δεν βρέθηκε εφαρμογή για να ανοίξει η σελίδα", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aboutAndTermsShowTheirTitleAndAsset() throws Exception {
		AMenuList menu = openMenuAs(PrefsManager.SUBSCRIBER_CARD);
		View about = openScreen(menu, BBM.M_ABOUT).getView();
		assertEquals("Σχετικά", text(about, R.id.textViewTabTitle));
		assertEquals("file:///android_asset/about.html",
				shadowOf((WebView) about.findViewById(R.id.about_infotext)).getLastLoadedUrl());
		View terms = openScreen(menu, BBM.M_TERMS).getView();
		assertEquals("Όροι χρήσης", text(terms, R.id.textViewTabTitle));
		assertEquals("file:///android_asset/terms.html",
				shadowOf((WebView) terms.findViewById(R.id.about_infotext)).getLastLoadedUrl());
		// open throws IOException for a missing asset, so these lines fail unless both pages are
		// packaged.
		app.getAssets().open("about.html").close();
		app.getAssets().open("terms.html").close();
	}

	private AMenuList openMenuAs(String subscriber) {
		setSubscriber(subscriber);
		return openMenu(false, null);
	}

	@Test
	public void statisticsShowUsageAgainstThePlanAndRefreshEveryFiveSeconds() {
		setSubscriber(PrefsManager.SUBSCRIBER_CONTRACT);
		AMenuList menu = openMenu(false, null);
		// Each row is dated today through today(), with 3, 1 and 2 MB, so both the today and
		// last-30-days totals come to 6.00 MB.
		BBM.db.addTrafficRow(today(0), 0, today(1), today(2), 3 * BBM.MEGABYTE, 0);
		BBM.db.addTrafficRow(today(0), 0, today(1), today(2), 1 * BBM.MEGABYTE, 2);
		BBM.db.addTrafficRow(today(0), 0, today(1), today(2), 2 * BBM.MEGABYTE, 1);
		// Written after the menu opens but before the stats screen does. The counter is in bytes
		// and plan_mi in MB, so 150 MB against 1000 gives a bar of 15.
		prefs.edit().putString("mobile", String.valueOf(150 * BBM.MEGABYTE)).putString("plan_mi", "1000")
				.putString("roaming", String.valueOf(5 * BBM.MEGABYTE)).commit();
		View stats = openScreen(menu, BBM.M_DC_STATS).getView();
		assertEquals("Έχετε χρησιμοποιήσει 150.00 MB από 1000 MB", text(stats, R.id.mc_mobile_total));
		assertEquals(15, ((ProgressBar) stats.findViewById(R.id.mc_mobile_total_bar)).getProgress());
		assertEquals("Έχετε χρησιμοποιήσει 5.00 MB", text(stats, R.id.mc_roaming_total));
		assertEquals(2, ((ProgressBar) stats.findViewById(R.id.mc_roaming_total_bar)).getProgress());
		assertEquals(0, ((ProgressBar) stats.findViewById(R.id.mc_wifi_total_bar)).getProgress());
		assertEquals("6.00 MB", text(stats, R.id.tv_stats_today));
		assertEquals("6.00 MB", text(stats, R.id.tv_stats_last30));
		assertEquals(View.VISIBLE, stats.findViewById(R.id.rel_rom).getVisibility());
		assertEquals("[ff1976d2, ff4fc3f7, ffd32f2f]", chartColours(stats));

		// Only the stored counter changes; after the main looper's clock moves on 5 seconds the
		// open screen shows 500 of 1000 MB, a bar of 50, so its refresh ran within that time.
		prefs.edit().putString("mobile", String.valueOf(500 * BBM.MEGABYTE)).commit();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
		assertEquals("Έχετε χρησιμοποιήσει 500.00 MB από 1000 MB", text(stats, R.id.mc_mobile_total));
		assertEquals(50, ((ProgressBar) stats.findViewById(R.id.mc_mobile_total_bar)).getProgress());

		setSubscriber(PrefsManager.SUBSCRIBER_CARD);
		stats = openScreen(menu, BBM.M_DC_STATS).getView();
		assertEquals(View.GONE, stats.findViewById(R.id.rel_rom).getVisibility());
		// No roaming series for a card.
		assertEquals("[ff1976d2, ffd32f2f]", chartColours(stats));
	}

	/** The bar colours that the chart draws. */
	private static String chartColours(View stats) {
		// The chart is measured and laid out at exactly 300 by 200 first, because an unlaid view
		// has no size to draw. It is then drawn into a bitmap and its bottom row, y = 199, is
		// read. Transparent and opaque white pixels are skipped, and every other colour is kept
		// once as lowercase hex, sorted by the TreeSet.
		View chart = ((android.view.ViewGroup) stats.findViewById(R.id.stats_chart)).getChildAt(0);
		chart.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		chart.layout(0, 0, 300, 200);
		Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		chart.draw(new android.graphics.Canvas(picture));
		java.util.Set<String> colours = new java.util.TreeSet<String>();
		for (int x = 0; x < 300; x++)
			if (picture.getPixel(x, 199) != 0 && picture.getPixel(x, 199) != 0xFFFFFFFF)
				colours.add(Integer.toHexString(picture.getPixel(x, 199)));
		return colours.toString();
	}

	/**
	 * Returns the day of the month for 0, the month for 1 and the year for any other value.
	 * Calendar.MONTH counts from 0, hence the + 1, so in January today(1) is 1.
	 */
	private static int today(int field) {
		java.util.Calendar c = java.util.Calendar.getInstance();
		return field == 0 ? c.get(java.util.Calendar.DATE)
				: field == 1 ? c.get(java.util.Calendar.MONTH) + 1 : c.get(java.util.Calendar.YEAR);
	}

	@Test
	public void appsComeFromTheFeedWithTheirIconsAndFromTheCacheWhenItFails() throws Exception {
		serveFeeds(new File("stubs/feeds/sample"));
		AMenuList menu = openMenuAs(PrefsManager.SUBSCRIBER_CARD);
		final GridView grid = (GridView) openScreen(menu, BBM.M_APPS).getView().findViewById(R.id.grid);
		// The apps load asynchronously, so the grid is read only once its adapter is set.
		waitFor(() -> grid.getAdapter() != null);
		assertEquals(2, grid.getAdapter().getCount());
		TextView first = (TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.textViewTitle);
		assertEquals("Speed Test", first.getText().toString());
		// Index 1 of getCompoundDrawables is the top drawable.
		Bitmap icon = ((BitmapDrawable) first.getCompoundDrawables()[1]).getBitmap();
		// A ninth of the shorter screen side, with integer division: a 320 by 470 display gives
		// 320 / 9 = 35 pixels.
		int side = Math.min(app.getResources().getDisplayMetrics().widthPixels,
				app.getResources().getDisplayMetrics().heightPixels) / 9;
		assertEquals(side, icon.getWidth());
		grid.performItemClick(null, 1, 1);
		assertEquals("http://www.example.com/wifimap", shadowOf(menu).getNextStartedActivity().getDataString());

		// The feed breaks off after its first app: the saved list of both is shown.
		File broken = new File(app.getCacheDir(), "feeds/apps.example/api/android_tablet/broadband");
		// The copy keeps the host/path layout and is cut right after the first "</app>", at
		// indexOf plus that tag's 6 characters. Serving that folder in place of the sample hands
		// the app the broken feed, and the screen must still list both apps with icons.
		broken.getParentFile().mkdirs();
		String feed = new String(java.nio.file.Files.readAllBytes(
				new File("stubs/feeds/sample/apps.example/api/android_tablet/broadband").toPath()), "UTF-8");
		java.nio.file.Files.write(broken.toPath(), feed.substring(0, feed.indexOf("</app>") + 6).getBytes("UTF-8"));
		server.stop();
		serveFeeds(new File(app.getCacheDir(), "feeds"));
		final GridView cached = (GridView) openScreen(menu, BBM.M_APPS).getView().findViewById(R.id.grid);
		waitFor(() -> cached.getAdapter() != null);
		assertEquals(2, cached.getAdapter().getCount());
		View second = cached.getAdapter().getView(1, null, cached);
		assertEquals("Χάρτης WiFi", text(second, R.id.textViewTitle));
		assertNotNull(((BitmapDrawable) ((TextView) second.findViewById(R.id.textViewTitle))
				.getCompoundDrawables()[1]).getBitmap());
	}
}
