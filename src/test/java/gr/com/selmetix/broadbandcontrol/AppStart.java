package gr.com.selmetix.broadbandcontrol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import feedserver.FeedServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start, not a test: the host's part. Serves the sample feeds, launches ActSplashScreen as the
 * launcher does and prints what the screen shows. Run with: mvn -q test -Dtest=AppStart -Dmaven.test.redirectTestOutputToFile=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		FeedServer server = FeedServer.start(new File("stubs/feeds/sample"));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity activity = Robolectric.buildActivity(ActSplashScreen.class, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		StringBuilder out = new StringBuilder();
		if (dialog != null && dialog.isShowing()) {
			out.append("Dialog:\n").append(AppTestBase.texts(dialog.getWindow().getDecorView()));
		} else {
			out.append("Screen: ").append(activity.getClass().getSimpleName()).append('\n')
					.append(AppTestBase.texts(activity.getWindow().getDecorView()));
		}
		System.out.println(out);
		server.stop();
	}
}
