package gr.com.selmetix.broadbandcontrol;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import feedserver.FeedServer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Shared set-up: the app's static state is cleared before each test, as a fresh process has it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected Application app;
	protected SharedPreferences prefs;
	protected FeedServer server;

	@Before
	public void freshProcess() throws Exception {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		new PrefsManager(app);
		BBM.setDefault();
		BBM.db = null;
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		Field instances = SQLiteAlmanacDatabaseAdapter.class.getDeclaredField("instances");
		instances.setAccessible(true);
		((Map<?, ?>) instances.get(null)).clear();
	}

	@After
	public void stopServer() {
		if (server != null)
			server.stop();
	}

	/** Serves the feeds under folder through the JVM's HTTP proxy setting. */
	protected void serveFeeds(File folder) throws Exception {
		server = FeedServer.start(folder);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for work done on other threads. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			idle();
			Thread.sleep(25);
		}
		idle();
		assertTrue("timed out", condition.getAsBoolean());
	}

	protected void setSubscriber(String type) {
		PrefsManager.setSubscriber(type);
	}

	/** The main screen with the given extras, past its first run unless firstRun is true. */
	protected AMenuList openMenu(boolean firstRun, Intent intent) {
		if (!firstRun)
			prefs.edit().putString("firstRun", "false").commit();
		AMenuList activity = Robolectric.buildActivity(AMenuList.class, intent).setup().get();
		idle();
		return activity;
	}

	/** Opens a menu screen by a click on its menu item, as the user does. */
	protected Fragment openScreen(AMenuList activity, int position) {
		ListView list = menuList(activity);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
		return activity.getFragmentManager().findFragmentById(R.id.tutview_fragment);
	}

	/** FMenuList's list: the fragment's root view, which takes the fragment tag's id. */
	protected static ListView menuList(AMenuList activity) {
		return (ListView) activity.getFragmentManager().findFragmentById(R.id.tutlist_fragment).getView();
	}

	protected static AlertDialog latestDialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		idle();
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Every shown text under view, one a line. */
	protected static String texts(View view) {
		StringBuilder out = new StringBuilder();
		if (view instanceof TextView && view.isShown())
			out.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				out.append(texts(((ViewGroup) view).getChildAt(i)));
		return out.toString();
	}
}
