package com.zalvenix.RandomPicturesFree;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class About extends Activity {

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// set the about screen without title bar, full screen
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	    WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// Has to follow requestWindowFeature; asking for a window feature after the content is set
		// throws.
		setContentView(R.layout.about);
		
		// set the Version string
		TextView tv;
		tv = (TextView)findViewById(R.id.txtVersion);
		// A missing package leaves the version null, which the concatenation shows as the text
		// "null".
		tv.setText(getBaseContext().getString(R.string.about_version) + " " + getVersionName(this, About.class));
		
		tv = (TextView)findViewById(R.id.dev_name);
		tv.setText("by " + getBaseContext().getString(R.string.dev_name));
		
        
	}
	
	public static String getVersionName(Context context, Class<About> cls){
	
	    String s = null;
		try {
			ComponentName comp = new ComponentName(context, cls);
			// The package name comes from the context, so this looks up the app's own package.
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
			s = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// package not found: the version name stays null
		}
	    return s;
	}
	

}
