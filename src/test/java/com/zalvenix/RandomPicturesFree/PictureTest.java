/*
 * Tests of what a tap on the main picture does. A tap shows the next queued portrait picture at
 * its listed size, stretched or centred as the settings say, drops a picture its host no longer
 * has, shows a toast with the reason for a broken one, and starts or pauses the timed photo frame.
 * tapShowsNext links a tap to the queue through the index curP, and wait lets real time pass for
 * the frame's timer, then drains the main looper.
 */
package com.zalvenix.RandomPicturesFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PictureTest extends AppTest {

	// Taps the picture and checks that it shows the queued picture that the tap took
	private RandomPicture tapShowsNext(RandomPictures activity) throws Exception {
		ImageView view = activity.findViewById(R.id.mainView);
		Drawable before = view.getDrawable();
		view.performClick();
		ArrayList<RandomPicture> queue = field(activity, "randomPicturesP");
		// After a tap, curP points one past the picture just shown, so that picture sits at curP -
		// 1; for example, curP 1 means queue index 0.
		RandomPicture shown = queue.get((Integer) field(activity, "curP") - 1);
		Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
		assertNotSame(before, view.getDrawable());
		// The feed server answers each URL with an image of exactly its listed width and height,
		// so matching sizes tie the bitmap to this queue entry.
		assertEquals(shown.PictureW + "x" + shown.PictureH, bitmap.getWidth() + "x" + bitmap.getHeight());
		return shown;
	}

	@Test
	public void tapShowsTheNextPictureStretchedOrCentred() throws Exception {
		ActivityController<RandomPictures> controller = launch().setup();
		RandomPictures activity = controller.get();
		tapShowsNext(activity);
		// Nothing set stretch_picture before this launch, so FIT_XY here is the default.
		assertEquals(ScaleType.FIT_XY, ((ImageView) activity.findViewById(R.id.mainView)).getScaleType());
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("stretch_picture", false).commit();
		// Pausing and resuming lets the activity pick up the changed setting before the next tap.
		controller.pause().resume();
		tapShowsNext(activity);
		assertEquals(ScaleType.CENTER_INSIDE, ((ImageView) activity.findViewById(R.id.mainView)).getScaleType());
	}

	@Test
	public void unavailablePictureIsDroppedAndTheNextShown() throws Exception {
		RandomPictures activity = launch().setup().get();
		ArrayList<RandomPicture> queue = field(activity, "randomPicturesP");
		RandomPicture unavailable = queue.get(0);
		// From now on the server redirects this URL to the unavailable picture, which
		// ImageDownloader recognises by the final URL.
		feeds.drop(unavailable.PictureURL);
		RandomPicture shown = tapShowsNext(activity);
		assertNotSame(unavailable, shown);
		// The unavailable entry is removed from the queue, so it is not tried again.
		assertFalse(((ArrayList<?>) field(activity, "randomPicturesP")).contains(unavailable));
	}

	@Test
	public void brokenPicturesShowTheirError() throws Exception {
		RandomPictures activity = launch().setup().get();
		ArrayList<RandomPicture> queue = field(activity, "randomPicturesP");
		// htp is not a protocol that URL knows, so new URL throws MalformedURLException, and the
		// toast that follows reports the parse error.
		queue.add(0, new RandomPicture("htp:/farm1.staticflickr.com/1_b.jpg"));
		activity.findViewById(R.id.mainView).performClick();
		assertEquals(context.getString(R.string.error_parsing_picture_URL), ShadowToast.getTextOfLatestToast());
		// Index 1 puts this entry where the next tap reads; the URL is well formed, but no feed
		// listed it, so the server answers 404 and the toast reports the server error.
		queue.add(1, new RandomPicture("http://farm1.staticflickr.com/1_b.jpg"));
		activity.findViewById(R.id.mainView).performClick();
		assertEquals(context.getString(R.string.error_connecting_to_server), ShadowToast.getTextOfLatestToast());
	}

	// Lets the photo frame's timer run, then the main thread take what it posted
	private Drawable wait(RandomPictures activity) throws InterruptedException {
		// 400 ms is well over the 150 ms interval set below, so at least two timer ticks fall
		// within each wait while the frame runs.
		Thread.sleep(400);
		// The timer posts its picture changes to the main thread, and Robolectric's main looper
		// runs them only when it is idled here.
		shadowOf(Looper.getMainLooper()).idle();
		return ((ImageView) activity.findViewById(R.id.mainView)).getDrawable();
	}

	@Test
	public void photoFrameChangesPicturesUntilPausedOrMenu() throws Exception {
		// updates_interval is stored as a string; the 400 ms waits work only if 150 is taken as
		// milliseconds.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean("neverending_photoframe", true).putString("updates_interval", "150").commit();
		ActivityController<RandomPictures> controller = launch().setup();
		RandomPictures activity = controller.get();
		Drawable first = wait(activity);
		assertNotNull(first);
		Drawable second = wait(activity);
		assertNotSame(first, second);
		controller.pause();
		// While the activity is paused the frame does not change the picture, so two waits in a
		// row return the same drawable.
		Drawable away = wait(activity);
		assertSame(away, wait(activity));
		controller.resume();
		// After the resume, a tap pauses the running frame and shows the pause marker.
		activity.findViewById(R.id.mainView).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		Drawable paused = wait(activity);
		assertSame(paused, wait(activity));
		// coming back restarts the slideshow; a tap then runs it on one timer, which the next tap stops
		controller.pause().resume();
		activity.findViewById(R.id.mainView).performClick();
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.pause).getVisibility());
		// A different drawable after the wait shows that the frame runs again.
		assertNotSame(paused, wait(activity));
		activity.findViewById(R.id.mainView).performClick();
		paused = wait(activity);
		assertSame(paused, wait(activity));
		activity.findViewById(R.id.mainView).performClick();
		// The tap just before restarted the frame; opening the options menu stops it again, so the
		// picture stays the same across two waits.
		activity.openOptionsMenu();
		Drawable menu = wait(activity);
		assertSame(menu, wait(activity));
	}
}
