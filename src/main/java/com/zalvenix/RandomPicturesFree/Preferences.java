/*
 * Settings screen whose entries come from the R.xml.preferences resource, and the framework saves
 * each change the user makes.
 */
package com.zalvenix.RandomPicturesFree;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class Preferences extends PreferenceActivity {

	/** Shows the settings that RandomPictures reads from the default shared preferences. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}

}
