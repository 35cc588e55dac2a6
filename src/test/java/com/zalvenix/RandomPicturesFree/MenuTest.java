/*
 * Tests of RandomPictures' options menu and stored choices: the About and settings screens it
 * opens, the clock setting, the free build's pay reminders and the rating dialog every twelfth
 * run. Settings live in the default shared preferences, while the reminder flags and the run count
 * live in a private file named RandomPictures.
 */
package com.zalvenix.RandomPicturesFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuTest extends AppTest {

	/**
	 * Clicks the menu item, checks that the click started the expected activity class, then builds
	 * that activity from the same intent, so any extras it carries reach the screen.
	 */
	private <T extends Activity> T open(RandomPictures activity, int item, Class<T> screen) {
		shadowOf(activity).clickMenuItem(item);
		// This is null when the click started nothing, and the next line then throws, which fails
		// the test.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private Menu menu(RandomPictures activity) {
		// Opening the menu and idling the main looper lets the app's menu callbacks run before the
		// items' visibility is read; closing it afterwards leaves the activity as it was.
		activity.openOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		Menu menu = shadowOf(activity).getOptionsMenu();
		activity.closeOptionsMenu();
		return menu;
	}

	private SharedPreferences ownPreferences() {
		return context.getSharedPreferences("RandomPictures", Activity.MODE_PRIVATE);
	}

	@Test
	public void aboutShowsVersionAndDeveloper() throws Exception {
		About about = open(launch().setup().get(), R.id.about, About.class);
		String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		assertEquals("Version " + versionName, ((TextView) about.findViewById(R.id.txtVersion)).getText().toString());
		assertEquals("by " + context.getString(R.string.dev_name), ((TextView) about.findViewById(R.id.dev_name)).getText().toString());
	}

	@Test
	public void preferencesListAndStoreTheFiveKeys() {
		Preferences preferences = open(launch().setup().get(), R.id.preferences, Preferences.class);
		SharedPreferences stored = PreferenceManager.getDefaultSharedPreferences(context);
		// contains is true only once a value for the key is stored, so opening the screen must
		// store each key before the user changes anything.
		for (String key : new String[] {"neverending_photoframe", "updates_interval", "stretch_picture", "show_clock", "clock_type"}) {
			assertNotNull(key, preferences.findPreference(key));
			assertTrue(key, stored.contains(key));
		}
	}

	@Test
	public void clockShowsTheChosenType() {
		SharedPreferences stored = PreferenceManager.getDefaultSharedPreferences(context);
		// commit writes at once, so the launch below reads show_clock on and clock_type "2", which
		// the assertions tie to the analog clock.
		stored.edit().putBoolean("show_clock", true).putString("clock_type", "2").commit();
		ActivityController<RandomPictures> controller = launch().setup();
		RandomPictures activity = controller.get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.analogClock).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.digitalClock).getVisibility());
		stored.edit().putBoolean("show_clock", false).commit();
		// The activity picks up the changed show_clock across pause and resume, without a
		// relaunch.
		controller.pause().resume();
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.analogClock).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.digitalClock).getVisibility());
	}

	@Test
	public void freeBuildAsksToPayAndCanStopAsking() {
		RandomPictures activity = launch().setup().get();
		// In this build the step-back item opens the pay dialog; its pay button opens the store
		// page of the paid package, whose name has no Free suffix.
		shadowOf(activity).clickMenuItem(R.id.stepBack);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnPay).performClick();
		assertEquals("market://details?id=com.zalvenix.RandomPictures", shadowOf(activity).getNextStartedActivity().getDataString());
		// Each of the two paid-only items has its own never-show button, and right after that tap
		// the item is hidden in this same activity's menu.
		for (int item : new int[] {R.id.stepBack, R.id.savePicture}) {
			shadowOf(activity).clickMenuItem(item);
			ShadowDialog.getLatestDialog().findViewById(R.id.btnNeverShow).performClick();
			assertFalse(menu(activity).findItem(item).isVisible());
		}
		// The default of true makes these checks fail when a key was never stored at all.
		assertFalse(ownPreferences().getBoolean("isRemindToBuyFromStepBack", true));
		assertFalse(ownPreferences().getBoolean("isRemindToBuyFromSavePicture", true));
		// A new launch has to read the stored flags and hide both items from its very first menu.
		RandomPictures next = launch().setup().get();
		Menu menu = menu(next);
		assertFalse(menu.findItem(R.id.stepBack).isVisible());
		assertFalse(menu.findItem(R.id.savePicture).isVisible());
	}

	@Test
	public void everyTwelfthRunAsksToRate() {
		String ready = context.getString(R.string.toast_I_am_ready);
		// With numRun seeded at 11, this launch shows the rating dialog, and the ready toast waits
		// until the dialog is answered.
		ownPreferences().edit().putInt("numRun", 11).commit();
		ActivityController<RandomPictures> controller = launch().setup();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertFalse(ShadowToast.showedToast(ready));
		dialog.findViewById(R.id.btnRate).performClick();
		// The rate button opens the store page of this free package itself and stores that the
		// user should not be asked again.
		assertEquals("market://details?id=com.zalvenix.RandomPicturesFree", shadowOf(controller.get()).getNextStartedActivity().getDataString());
		assertFalse(ownPreferences().getBoolean("isRemindToRate", true));
		assertTrue(ShadowToast.showedToast(ready));
		controller.pause();
		assertEquals(11, ownPreferences().getInt("numRun", 0));

		// The first half stored isRemindToRate as false, so it is reset to true to make this
		// launch ask again and let the never-show button be checked.
		ownPreferences().edit().putInt("numRun", 11).putBoolean("isRemindToRate", true).commit();
		launch().setup();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnNeverShowRate).performClick();
		assertFalse(ownPreferences().getBoolean("isRemindToRate", true));
	}
}
