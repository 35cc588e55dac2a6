/*
 * Base class for the Robolectric tests. Before each test it starts a FeedServer and points the
 * JVM's HTTP proxy settings at it, and after each test it stops that server. Subclasses launch the
 * activity through launch and read its private state through field.
 */
package com.zalvenix.RandomPicturesFree;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.FeedServer;

/** Runs each test with the feed stand-in, launching RandomPictures as the launcher does. */
public abstract class AppTest {

	protected FeedServer feeds;
	protected Context context;

	@Before
	public void startFeeds() throws Exception {
		feeds = new FeedServer();
		// This has to run before any launch, because the app reaches the feeds only through these
		// proxy properties.
		feeds.proxyHere();
		context = RuntimeEnvironment.getApplication();
	}

	@After
	public void stopFeeds() {
		feeds.stop();
	}

	protected ActivityController<RandomPictures> launch() {
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// buildActivity only creates the controller; callers call setup to run the activity from
		// create through resume.
		return Robolectric.buildActivity(RandomPictures.class, launch);
	}

	@SuppressWarnings("unchecked")
	protected static <T> T field(Object object, String name) throws Exception {
		// getDeclaredField searches only the object's own class, not its superclasses, and because
		// the cast is unchecked, a wrong T fails only where the caller assigns the result.
		java.lang.reflect.Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(object);
	}
}
