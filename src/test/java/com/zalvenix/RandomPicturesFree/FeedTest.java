/*
 * Launch tests of RandomPictures reading the feeds. A normal launch fills both the portrait and
 * the landscape lists and shows the ready toast. A launch that reaches no server, or that finds no
 * picture suiting the screen, shows an error and finishes. Setting isAdd5 also loads 500px
 * pictures, in their large form.
 */
package com.zalvenix.RandomPicturesFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedTest extends AppTest {

	@Test
	public void launchReadsTheFeedAndIsReady() throws Exception {
		RandomPictures activity = launch().setup().get();
		assertEquals(context.getString(R.string.toast_I_am_ready), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		// The lists are read by reflection, so these names must match the activity's field names,
		// or the test throws NoSuchFieldException.
		ArrayList<RandomPicture> portraits = field(activity, "randomPicturesP"), landscapes = field(activity, "randomPicturesL");
		assertFalse(portraits.isEmpty() || landscapes.isEmpty());
	}

	@Test
	public void launchWithoutFeedShowsErrorAndFinishes() throws Exception {
		int port;
		// Binding port 0 gets a free port, and closing the socket leaves nothing listening there,
		// so the proxy set next refuses every connection.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		System.setProperty("http.proxyPort", Integer.toString(port));
		RandomPictures activity = launch().setup().get();
		assertEquals(context.getString(R.string.error_connecting_to_internet), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	/**
	 * The 3840x2160 dp screen is larger than any picture the feed server lists, whose longer side
	 * is 500 to 1024 pixels.
	 */
	@Test
	@Config(qualifiers = "w3840dp-h2160dp")
	public void launchWhenNoPictureSuitsTheScreenShowsErrorAndFinishes() {
		// ends the feed, and with it a fetch loop that would not end
		Timer watchdog = new Timer(true);
		// Timer(true) runs on a daemon thread, so a task still pending never keeps the JVM from
		// exiting.
		watchdog.schedule(new TimerTask() {
			public void run() {
				feeds.stop();
			}
		}, 30000);
		RandomPictures activity = launch().setup().get();
		watchdog.cancel();
		assertEquals(context.getString(R.string.error_loading_picture_from_internet), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void mixingIn500pxReadsTheLargePictures() throws Exception {
		ActivityController<RandomPictures> controller = launch();
		// isAdd5 is set on an activity that has been constructed but not yet set up, so the value
		// is in place before setup runs its lifecycle.
		java.lang.reflect.Field isAdd5 = RandomPictures.class.getDeclaredField("isAdd5");
		isAdd5.setAccessible(true);
		isAdd5.setBoolean(controller.get(), true);
		ArrayList<RandomPicture> pictures = field(controller.setup().get(), "randomPictures5");
		assertFalse(pictures.isEmpty());
		// The feed lists only the 3.jpg forms, so a 4.jpg in every URL shows that each was turned
		// into its large form; the URL also serves as the failure message.
		for (RandomPicture picture : pictures) assertTrue(picture.PictureURL, picture.PictureURL.matches("http://pcdn\\.500px\\.net/.*/4\\.jpg"));
	}
}
