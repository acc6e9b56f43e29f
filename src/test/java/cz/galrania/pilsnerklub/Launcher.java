package cz.galrania.pilsnerklub;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import cz.galrania.pilsnerklub.client.request.Request;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does the host's part for a start by hand (see README): points API requests at -Dserver, starts
 * MainActivity as the launcher would, and prints what the user would see. The test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void start() throws InterruptedException {
		Request.setURL(System.getProperty("server"));
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		for (int i = 0; i < 20; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		WebView webView = activity.findViewById(R.id.wvClient);
		System.out.println("WebView loaded: " + shadowOf(webView).getLastLoadedUrl());
		System.out.println("offline screen shown: " + (activity.findViewById(R.id.llOffline).getVisibility() == View.VISIBLE));
	}
}
