/*
 * Start host: Robolectric stands in for the Android device. It starts the feed stand-in, launches
 * the app's activity from its launcher intent, and taps the picture at each line read from the
 * input, printing what the screen shows, until the input ends.
 * Run: mvn -q test-compile exec:exec
 */
package standin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.zalvenix.RandomPicturesFree.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Start {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		FeedServer feeds = new FeedServer();
		feeds.proxyHere();
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(main, launch).setup().get();
		System.out.println("Started " + main.getSimpleName() + ": " + ShadowToast.getTextOfLatestToast());
		ImageView picture = activity.findViewById(R.id.mainView);
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
		System.out.println("Press Enter to tap the picture; end the input to stop.");
		while (!activity.isFinishing() && input.readLine() != null) {
			ShadowToast.reset();
			picture.performClick();
			BitmapDrawable shown = (BitmapDrawable) picture.getDrawable();
			System.out.println(shown == null ? "No picture" : "Picture " + shown.getBitmap().getWidth() + "x" + shown.getBitmap().getHeight()
					+ (ShadowToast.getTextOfLatestToast() == null ? "" : ", " + ShadowToast.getTextOfLatestToast()));
		}
		feeds.stop();
	}
}
