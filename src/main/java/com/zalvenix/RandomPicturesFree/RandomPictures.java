/*
 * Runs a full-screen picture frame that shows random photos from a public RSS feed, keeping only
 * pictures whose size and shape suit the screen. onCreate counts launches, measures the display
 * and fills a portrait queue and a landscape queue through PrepareFrList and GetFrRandomPictures.
 * GetRandomPicture takes the next picture from the queue that matches the current orientation,
 * hands it to ShowPicture and refetches the feed when a queue runs out. In slideshow mode a Timer,
 * started in onResume or TopViewOnClick, posts GetRandomPicture to the UI thread at a fixed rate;
 * otherwise each tap shows the next picture. The cursors curP, curL and cur5, lastSeenPicture and
 * the reminder flags stored in the activity's private preferences are shared by the menu, the
 * dialogs and the picture paths.
 */
package com.zalvenix.RandomPicturesFree;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.format.Time;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AnalogClock;
import android.widget.Button;
import android.widget.DigitalClock;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RandomPictures extends Activity {
	
	private boolean isDebug=false; //Set for true if you want to see LOG's in console
	
	private ImageView imageView, imgPause;
	/**
	 * A new instance is made for each picture in ShowPicture, which then reads its status flags to
	 * choose a result code.
	 */
	ImageDownloader downloader;
	/**
	 * Only used in slideshow mode, where each tap in TopViewOnClick flips it and shows or hides
	 * the pause icon.
	 */
	private boolean isOnPause=false;
	private boolean isNeverendingPhotoframe;
	private boolean stretchPictures;
	private String folderToSave;
	/**
	 * While false, the Step back and Save menu items open ShowPayDialog instead of acting; no
	 * method in this class sets it to true.
	 */
	private boolean isP=false; 
	private String appName="RandomPicturesFree";
	/**
	 * These three flags mirror the keys of the same names in the activity's private preferences;
	 * onCreate and onPause reload them, and the dialogs' buttons clear them.
	 */
	private boolean isRemindToBuyFromStepBack=true;
	private boolean isRemindToBuyFromSavePicture=true;
	private boolean isRemindToRate=true;
	private boolean isRemindedToRate=false;
	/**
	 * countRun is the stored launch count; the rate dialog appears when it is a multiple of
	 * ratePer, e.g. on runs 12, 24 and 36.
	 */
	private int countRun, ratePer=12;
	/**
	 * The P list holds portrait pictures; the L list holds landscape and square ones. curP and
	 * curL index the next picture to take from each.
	 */
	private ArrayList<RandomPicture> randomPicturesP, randomPicturesL;
	private RandomPicture lastSeenPicture;
	/**
	 * While true, Step back is disabled in the menu; a successfully loaded picture clears it.
	 */
	private boolean isSteppedBack=false;
	
	/**
	 * ShowPicture returns one of these fields, or an empty string, and GetRandomPicture compares
	 * its result against these same fields. pictureUnavailable is also passed to the downloader as
	 * its second argument.
	 */
	private String pictureUnavailable="photo_unavailable.gif";
	private String connectionError="connectionError";
	private String connectionToSeverFailed="ConnectionToSeverFailed";
	private String pictureURLError="PictureURLError";
	private String connectionToInternetFailed="ConnectionToInternetFailed";
	
	private int maxFeedFetches=10; //A screen that no feed picture suits gives up after this many fetches
	/**
	 * Milliseconds between slides in slideshow mode, read from a string preference that defaults
	 * to 10000.
	 */
	private int timerInterval;
	private Timer timer;
	private double maxDistortion=0.4; //Pictures whose aspect ratio differs from the screen's by more than this are skipped as unsuitable
	/**
	 * Example: with a screen height of 800, a picture's height must lie between 800/1.6 = 500 and
	 * 800*2.0 = 1600 pixels.
	 */
	private double minPictureDimension=1.6, maxPictureDimension=2.0;//Dimension of pictures should be from 1/1.6 to 2.0 of screen dimension
	private int screenWidth, screenHeight, curL, curP, cur5;
	/**
	 * Long side over short side of the screen, so it is at least 1; e.g. 800x480 gives about
	 * 1.667.
	 */
	private double screenDistortion;
	private boolean isAdd5=false; //Set for true if you want to randomly mix pictures from 500px.com into the pictures from flickr.com
	private int probability5=20; //Chance that 500px picture will appear, 1 picture from {probability} pictures
	private ArrayList<RandomPicture> randomPictures5;//List of links on pictures from 500px.com
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// The title must be removed before setContentView, or requestWindowFeature throws.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.main);
        
        SharedPreferences mPref=getPreferences(MODE_PRIVATE);
        countRun=mPref.getInt("numRun", 0);
        countRun++; 
        // commit writes synchronously, so the incremented count is stored before the remaining
        // startup work runs.
        mPref.edit().putInt("numRun", countRun).commit();
        isRemindToBuyFromStepBack=mPref.getBoolean("isRemindToBuyFromStepBack", true);
        isRemindToBuyFromSavePicture=mPref.getBoolean("isRemindToBuyFromSavePicture", true);
        isRemindToRate=mPref.getBoolean("isRemindToRate", true);
        
        // Must run before PrepareFrList, whose size and ratio filters read screenWidth,
        // screenHeight and screenDistortion.
        SetupDistortion();
        
        folderToSave=Environment.getExternalStorageDirectory().toString();//SD-card root dir
        
        imageView = (ImageView) findViewById(R.id.mainView); 
        imageView.setPadding(0, 0, 0, 0);
        imgPause=(ImageView)findViewById(R.id.pause);
        imgPause.setImageResource(R.drawable.pause);
        // The feed is fetched here, on the UI thread. A non-empty result is an error message; it
        // is shown and the activity finishes.
        String result=PrepareFrList();
        if (result!="") {
        	Toast.makeText(this, result, Toast.LENGTH_LONG).show();
        	finish();
        } 
        else {
        	if (isAdd5) Prepare5List();
	        // isRemindedToRate keeps the ready toast below from showing at the same time as the
	        // dialog, whose buttons show that toast themselves.
	        if (isRemindToRate==true && countRun%ratePer==0) {
	        	isRemindedToRate=true;
	        	ShowRateDialog();
	        }
	        isNeverendingPhotoframe=PreferenceManager.getDefaultSharedPreferences(this).getBoolean("neverending_photoframe", false);
	        if (!isNeverendingPhotoframe && !isRemindedToRate) Toast.makeText(this, getString(R.string.toast_I_am_ready), Toast.LENGTH_LONG).show();
	        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        
    }
        
    @Override
    public void onResume() {
      super.onResume();
      SharedPreferences sharedPrefs=PreferenceManager.getDefaultSharedPreferences(this);
      // Read on every resume so that changes made in the preferences screen apply when the user
      // returns.
      stretchPictures=sharedPrefs.getBoolean("stretch_picture", true);
      boolean showClock=sharedPrefs.getBoolean("show_clock", false);
      DigitalClock digitalClock = (DigitalClock)findViewById(R.id.digitalClock);
      AnalogClock analogClock = (AnalogClock)findViewById(R.id.analogClock);
      if (showClock) {
    	  // The clock type is stored as a string; 1 selects the digital clock, 2 the analog one,
    	  // and any other number falls back to digital.
    	  int showClockType=Integer.parseInt(sharedPrefs.getString("clock_type", "1"));
    	  switch(showClockType) {
    	  case 1: digitalClock.setVisibility(View.VISIBLE);
    	  		 analogClock.setVisibility(View.INVISIBLE);
    	  		 break;
    	  case 2: digitalClock.setVisibility(View.INVISIBLE);
    	  		 analogClock.setVisibility(View.VISIBLE);
    	  		 break;
    	  default: digitalClock.setVisibility(View.VISIBLE);
    	  		 analogClock.setVisibility(View.INVISIBLE);
    	  		 break;
    	  }
      }
      else {
    	  digitalClock.setVisibility(View.INVISIBLE);
 		 analogClock.setVisibility(View.INVISIBLE);
      }
      isNeverendingPhotoframe=sharedPrefs.getBoolean("neverending_photoframe", false);
      if (isNeverendingPhotoframe) {
    	  // scheduleAtFixedRate throws IllegalArgumentException for a period of zero or less, so
    	  // this preference must hold a positive number.
    	  timerInterval=Integer.parseInt(sharedPrefs.getString("updates_interval", "10000"));
    	  timer=new Timer();
    	  // A delay of 0 shows the first picture at once. TimerTask runs on the timer's own
    	  // thread, so the work is posted to the UI thread, which alone may touch the views.
    	  timer.scheduleAtFixedRate(new TimerTask() {
    	        public void run() {
    	            runOnUiThread(new Runnable() {
    	                  public void run() {
    	                	  GetRandomPicture();
    	                  }
    	            });
    	      }     
    	           },0, timerInterval);  
      }
      else {
    	  // Outside slideshow mode any timer left from an earlier resume is stopped.
    	  if (timer!=null) timer.cancel();
      }
    }
    
    /**
     * This stops the slideshow, which onResume starts again. When not finishing, it takes one back
     * off the stored run counter and reloads the reminder flags.
     */
    @Override
    protected void onPause() {
    	super.onPause();
    	if (timer!=null) timer.cancel();
    	if (isFinishing() == false) {
            SharedPreferences mPref = getPreferences(MODE_PRIVATE);
            countRun = mPref.getInt("numRun", 0);
            countRun--; 
            mPref.edit().putInt("numRun", countRun).commit();
            isRemindToBuyFromStepBack=mPref.getBoolean("isRemindToBuyFromStepBack", true);
            isRemindToBuyFromSavePicture=mPref.getBoolean("isRemindToBuyFromSavePicture", true);
    		isRemindToRate=mPref.getBoolean("isRemindToRate", true);
        }
    }
    
    /**
     * Both lists and both cursors are rebuilt from scratch, so every refill drops the pictures
     * already shown.
     */
    private String PrepareFrList(){
		randomPicturesP=new ArrayList<RandomPicture>();
		randomPicturesL=new ArrayList<RandomPicture>();
		curL=0;
		curP=0;
		String result="";
		// Each call adds to the same lists, so the feed is fetched again until both the portrait
		// and the landscape queue hold at least one picture, at most maxFeedFetches times. The
		// first error message ends the loop and is returned.
		int feedFetches=0;
		do {
			// With maxFeedFetches at 10, the eleventh pass returns the loading error instead of
			// fetching again.
			if (++feedFetches>maxFeedFetches) return getString(R.string.error_loading_picture_from_internet);
			result=GetFrRandomPictures("http://api.flickr.com/services/feeds/photos_public.gne?format=rss_200");
			if (result!="") return result;
		}
		while (randomPicturesP.isEmpty() || randomPicturesL.isEmpty());
		return result;
    }
    
    /**
     * One of four feeds is picked at random with nextInt(4), which yields 0 to 3, and the result
     * is shuffled so pictures come out in random order.
     */
    private void Prepare5List() {
    	randomPictures5=new ArrayList<RandomPicture>();
    	Random random=new Random();
    	int randomI=random.nextInt(4);
    	switch(randomI)
    	{
    	case 0: Get5RandomPictures("http://feed.500px.com/500px-fresh");
    	break;
    	case 1: Get5RandomPictures("http://feed.500px.com/500px-upcoming");
    	break;
    	case 2: Get5RandomPictures("http://feed.500px.com/500px-editors");
    	break;
    	case 3: Get5RandomPictures("http://feed.500px.com/500px-best");
    	break;
    	default: Get5RandomPictures("http://feed.500px.com/500px-fresh");
    	break;
    	}
    	
    	Collections.shuffle(randomPictures5);
    }
    
    /**
     * In slideshow mode a tap toggles between paused and running; otherwise it hides the pause
     * icon and shows the next picture at once.
     */
    public void TopViewOnClick (View v) {
    	if (isNeverendingPhotoframe) {
    		if (isOnPause) {
    			isOnPause=false;
    			imgPause.setVisibility(View.INVISIBLE); 
    			// A cancelled Timer cannot schedule again, so resuming needs a new one. One that
    			// onResume started while paused is stopped first.
    			if (timer!=null) timer.cancel();
    			timer=new Timer();
    			timer.scheduleAtFixedRate(new TimerTask() {
        	        public void run() {
        	            runOnUiThread(new Runnable() {
        	                  public void run() {
        	                	  GetRandomPicture();
        	                  }
        	            });
        	      }     
        	           },0, timerInterval);
    		}
    		else {
    			// Pausing only cancels the timer; resuming above builds a new one with the same
    			// interval.
    			if (timer!=null) timer.cancel();
    			isOnPause=true;
    			imgPause.setVisibility(View.VISIBLE);  			
    		};
    	}
    	else {
    		imgPause.setVisibility(View.INVISIBLE); 
    		GetRandomPicture();
    	}
    }
    
    private void GetRandomPicture () {
    	RandomPicture picture;
    	//Remember the previously shown picture so the user can step back to it
    	if (getScrOrientation()==Configuration.ORIENTATION_PORTRAIT) { //Portrait
			if (curP>0 && randomPicturesP.size()>0) {
				lastSeenPicture=randomPicturesP.get(curP-1);
			}
			else if (curP==0 && randomPicturesP.size()>0) {
				lastSeenPicture=randomPicturesP.get(curP);
			}
		}
		else {//landscape
			if (curL>0 && randomPicturesL.size()>0){
    			lastSeenPicture=randomPicturesL.get(curL-1);
			}
			else if (curL==0 && randomPicturesL.size()>0) {
				lastSeenPicture=randomPicturesL.get(curL);
			}
		}
    	
    	// Either queue running out refills both, because PrepareFrList resets both lists and both
    	// cursors to 0. Example: curL 5 with 5 landscape pictures triggers a refetch even in
    	// portrait.
    	if (curL>=randomPicturesL.size() || curP>=randomPicturesP.size()) {//If at least 1 list is over
    		String result=PrepareFrList();
        	if (result!="") {
        		Toast.makeText(this, result, Toast.LENGTH_LONG).show();
            	return;
            }
    	}

    	picture=new RandomPicture();
    	
    	// nextInt(probability5) gives 0 to 19, so matching 1 picks the second feed about once in
    	// 20 calls. That path leaves curP and curL unchanged and skips the error handling below.
    	if (isAdd5) {
    		Random random=new Random();
    		int randomI=random.nextInt(probability5);
    		if (randomI==1 && cur5<randomPictures5.size()) {
    			picture=randomPictures5.get(cur5);
    			ShowPicture(picture);
    			cur5++;
    			return;
    		}
    	}
    	
    	// A square display reports ORIENTATION_SQUARE and so takes the landscape branch.
    	if (getScrOrientation()==Configuration.ORIENTATION_PORTRAIT) { //Portrait
    		if (curP < randomPicturesP.size()) {
        		picture=randomPicturesP.get(curP);
        		curP++;
        	}
    		else return; //Current index is out of bounds
    	}
    	else {//landscape
    		if (curL < randomPicturesL.size()){ 
    			picture=randomPicturesL.get(curL);
    			curL++;
    		}
    		else return;//Current index is out of bounds
    	}
    	
    	//Loading picture and potential error handling
    	String showPictureResult=ShowPicture(picture);
    	// The failed picture is removed and the cursor moved back, so the retry reads the picture
    	// that shifted into that slot. Example: curP 4 removes index 3, curP becomes 3, and the
    	// recursive call takes the former index 4.
    	if (showPictureResult==pictureUnavailable) {//Picture unavailable
    		if (getScrOrientation()==Configuration.ORIENTATION_PORTRAIT) {//Portrait
    			if (curP>0 && randomPicturesP.size()>0)  {
    				randomPicturesP.remove(curP-1);
    				curP--;
    			}
    		}
    		else {//Landscape
    			if (curL>0 && randomPicturesL.size()>0)  {
    				randomPicturesL.remove(curL-1);
    				curL--;
    			}
    		}
    		if (isDebug) System.out.println("Error loading: "+picture.PictureURL);
        	GetRandomPicture(); //then let's try again
    	}
    	else if (showPictureResult==pictureURLError) {
    		// On these errors the cursor stays advanced, so the next call moves on to the
    		// following picture.
    		Toast.makeText(this,getString(R.string.error_parsing_picture_URL), Toast.LENGTH_LONG).show();
    	}
    	else if (showPictureResult==connectionError) {
        	Toast.makeText(this,getString(R.string.error_loading_picture_from_internet), Toast.LENGTH_LONG).show();
    	}
    	else if (showPictureResult==connectionToSeverFailed) {
    		Toast.makeText(this,getString(R.string.error_connecting_to_server), Toast.LENGTH_LONG).show();
    	}
    	else if (showPictureResult==connectionToInternetFailed) {
    		Toast.makeText(this,getString(R.string.error_connecting_to_internet), Toast.LENGTH_LONG).show();
    	}
    	else {//loaded
    		// Success re-enables Step back in the menu.
    		isSteppedBack=false;
    		if (isDebug) System.out.println(picture.PictureURL+"--"+picture.PictureW+"x"+picture.PictureH);
    	}
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig){
      // Orientation is not cached here; GetRandomPicture asks getScrOrientation on each call.
      super.onConfigurationChanged(newConfig);
    }
    
    //Reading the RSS feed and filling the lists of pictures; returns an error message or an empty string
    private String GetFrRandomPictures(String xmlURL) {
    	String xml = XMLfunctions.getXMLPOST(xmlURL); 
    	// getXMLPOST reports a failed connection by returning this same localized message, which
    	// is passed on unchanged.
    	if (xml.equals(getString(R.string.error_connecting_to_internet))) {
    		return xml;
    	}
    	else {
    		// A null document means the text could not be parsed, and it is reported as a loading
    		// error.
    		Document doc = XMLfunctions.XMLfromString(xml);
    		if (doc==null) {
    			return getString(R.string.error_loading_picture_from_internet);
    		}
    		NodeList nodes = doc.getElementsByTagName("item");
    		for (int i=0; i<nodes.getLength(); i++) {
    			Element e = (Element) nodes.item(i);  
    			// Only items whose media:content type is image/jpeg are used; the width and height
    			// attributes give the picture's size without downloading it.
    			Hashtable<String, String> mediaContent=XMLfunctions.getValues(e, "media:content");//Getting media:content tag and it's properties
    			if (mediaContent.get("type").equals("image/jpeg")) {
    				RandomPicture picture=new RandomPicture();
    				picture.PictureURL=mediaContent.get("url");
    				picture.PictureH=Integer.valueOf(mediaContent.get("height"));
    				picture.PictureW=Integer.valueOf(mediaContent.get("width"));
    				// A picture reporting "S" or "L" is handled by the first two branches; any
    				// other value is treated as portrait. All filters use the screen sizes
    				// measured in onCreate, so both queues are judged against that one
    				// orientation.
    				if (picture.getPictureOrientation()=="S") {
    					// A square picture needs no ratio check, only a height between
    					// screenHeight/1.6 and screenHeight*2.0.
    					if (picture.PictureH>=screenHeight/minPictureDimension && picture.PictureH<=screenHeight*maxPictureDimension){
    						randomPicturesL.add(picture);//A square picture whose height suits the screen goes to the queue of horizontal ones
    					}
    				}
    				else if (picture.getPictureOrientation()=="L") {
	    				// Example on an 800x480 screen: screenDistortion is about 1.667, so the
	    				// ratio must be within about 1.267 to 2.067 and the width within 500 to
	    				// 1600. A 1024x683 picture (ratio about 1.499) is kept.
	    				if ((double)picture.PictureW/picture.PictureH<=screenDistortion+maxDistortion 
	    						&& (double)picture.PictureW/picture.PictureH>=screenDistortion-maxDistortion
	    						&& picture.PictureW>=screenWidth/minPictureDimension && picture.PictureW<=screenWidth*maxPictureDimension){
	        				randomPicturesL.add(picture);
	        			}
	    			}
	    			else {
	    				// Example on a 480x800 screen: a 500x750 picture has H/W 1.5, inside about
	    				// 1.267 to 2.067, and a height of 750, inside 500 to 1600, so it joins the
	    				// portrait queue.
	    				if ((double)picture.PictureH/picture.PictureW<=screenDistortion+maxDistortion 
	    						&& (double)picture.PictureH/picture.PictureW>=screenDistortion-maxDistortion
	    						&& picture.PictureH>=screenHeight/minPictureDimension && picture.PictureH<=screenHeight*maxPictureDimension){
	        				randomPicturesP.add(picture);
	        			}
	    			}
    			}
    		}
    		// An empty string is returned even when no picture passed the filters; the loop in
    		// PrepareFrList fetches again in that case.
    		return "";	
    	}	
    }
    
    /**
     * Pictures from this feed get only a URL, with width and height left unset, so they bypass the
     * screen filters.
     */
    private void Get5RandomPictures(String xmlURL) {
    	String xml = XMLfunctions.getXMLGET(xmlURL);
    	Document doc = XMLfunctions.XMLfromString(xml);
    	NodeList nodes = doc.getElementsByTagName("item");
    	for (int i=0; i<nodes.getLength(); i++) {
    		Element e = (Element) nodes.item(i);  
    		String descriptionTemp=XMLfunctions.getValue(e, "description", ".jpg");
    		// Splitting on double quotes puts the first quoted value at index 1; an item whose
    		// text yields fewer than two pieces is skipped.
    		String[] descriptionContents=descriptionTemp.split("\"");
    		if (descriptionContents.length>=2) {
    			// Every occurrence of 3.jpg in that value is replaced with 4.jpg before it is
    			// stored.
    			String mediaContentURL=descriptionContents[1].replace("3.jpg", "4.jpg");
    			RandomPicture picture=new RandomPicture();
    			picture.PictureURL=mediaContentURL;
    			randomPictures5.add(picture);
    		}
    	}
    }
    
    /**
     * Returns one of the result code fields, or an empty string, which GetRandomPicture treats as
     * loaded; a null picture also returns an empty string.
     */
    private String ShowPicture(RandomPicture picture) {
    	if (picture!=null) {
    		
    		// FIT_XY stretches the picture to fill the view, ignoring its aspect ratio;
    		// CENTER_INSIDE keeps the ratio and only scales down.
    		if (stretchPictures) imageView.setScaleType(ScaleType.FIT_XY);
        	else imageView.setScaleType(ScaleType.CENTER_INSIDE);
    		
    		downloader = new ImageDownloader(imageView); 
        	downloader.execute (picture.PictureURL, pictureUnavailable);
        	// The flags are checked in this order, so if several are set, the first one checked
        	// decides the result.
        	if (downloader.isPictureUnavailable) return pictureUnavailable;
        	else if (downloader.isPictureURLError) return pictureURLError;
        	else if (downloader.isConnectionToSeverFailed) return connectionToSeverFailed;
        	else if (downloader.isConnectionToInternetFailed) return connectionToInternetFailed;
        	return "";
    	}
    	else return "";
    }
    
    private void SetupDistortion() {
    	Display display = getWindowManager().getDefaultDisplay(); 
		screenHeight=display.getHeight();
		screenWidth=display.getWidth();
		// Example: 480x800 and 800x480 both give about 1.667, and 600x600 gives exactly 1.
		if (screenHeight==screenWidth)screenDistortion=1;
    	else if (screenHeight>screenWidth) screenDistortion=(double)screenHeight/screenWidth;
    	else screenDistortion=(double)screenWidth/screenHeight;
    }
    
    /**
     * Returns an empty string on success, otherwise the caught exception's message. Any exception
     * ends the save, e.g. when the view's drawable is not a BitmapDrawable.
     */
    private String SavePicture() {
    	String result="";
    	Time time = new Time();
		time.setToNow();
    	try {
    		// Time.month is 0-based, hence month+1. The name is made of the date and time parts,
    		// each but the year in two digits, joined without separators.
    		File file =  new File(folderToSave, String.format(Locale.US, "%d%02d%02d%02d%02d%02d", time.year, time.month+1, time.monthDay, time.hour, time.minute, time.second)+ ".jpg");
			// Files go to the root of external storage; two saves within the same second get the
			// same name and the second overwrites the first.
			OutputStream output = new FileOutputStream(file);
			BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
			Bitmap bitmap = drawable.getBitmap();
			// Compress Image to 85% of it's original quality
			bitmap.compress(Bitmap.CompressFormat.JPEG, 85, output); 
			output.flush();
			output.close();
			// And tell the Android Media Service that a new picture has been created 
			MediaStore.Images.Media.insertImage(getContentResolver(), file.getAbsolutePath(), file.getName(), file.getName());  
		} 
    	catch (Exception e)
		{	
			result=e.getMessage();
		} 
    	return result;
    }
    
    /**
     * Computed from the current display size on each call, so it follows rotation without relying
     * on configuration callbacks.
     */
    public int getScrOrientation() {
    	int orientation;
    	Display display = getWindowManager().getDefaultDisplay(); 
    	if (display.getWidth()==display.getHeight()) orientation=Configuration.ORIENTATION_SQUARE;
        else if(display.getWidth() < display.getHeight()) orientation = Configuration.ORIENTATION_PORTRAIT;
        else orientation = Configuration.ORIENTATION_LANDSCAPE;
        return orientation;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Opening the menu stops the slideshow timer; nothing in the menu handlers restarts it.
    	if (timer!=null) timer.cancel();
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);        
        return (super.onCreateOptionsMenu(menu));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Step back stays disabled after one step until a new picture loads, so only one step back
        // is possible. In the free version an item is hidden once the user chose never to be
        // reminded about it.
        menu.findItem(R.id.stepBack).setEnabled(!isSteppedBack);
        if (!isP && !isRemindToBuyFromStepBack) menu.findItem(R.id.stepBack).setVisible(false);
        if (!isP && !isRemindToBuyFromSavePicture) menu.findItem(R.id.savePicture).setVisible(false);
        return true;
    }    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = true;
    	String res;
    	// Any menu choice stops the slideshow timer.
    	if (timer!=null) timer.cancel();
    	Intent i;
    	switch (item.getItemId()) {
    	case R.id.about:
    		i = new Intent(this, About.class);
    		startActivity(i);
    		break;
    	case R.id.preferences:
    		i = new Intent(this, Preferences.class);
       		startActivity(i);
    		break;
    	case R.id.stepBack:
    		// Example: with curP 2, index 1 is on screen; the next picture sets lastSeenPicture to
    		// index 1, shows index 2 and sets curP to 3. Step back shows index 1 and sets curP
    		// back to 2, so the next picture is index 2 again.
    		if (isP) {
    			if (lastSeenPicture!=null) {
    				ShowPicture(lastSeenPicture);
    				if (getScrOrientation()==Configuration.ORIENTATION_PORTRAIT) {//Portrait
    					if (curP>0) curP--;
    				}
    				else {//Landscape
    					if (curL>0) curL--;
    				}
    				isSteppedBack=true;
    			}
    		}
    		else ShowPayDialog("stepBack"); 
    		break;
    	case R.id.savePicture:
    		if (isP) {
    			res=SavePicture();
    			if (res=="") Toast.makeText(this, getString(R.string.toast_picture_was_saved_in)+" "+folderToSave+"\n"+getString(R.string.toast_check_gallery), Toast.LENGTH_LONG).show();
    			else Toast.makeText(this, getString(R.string.toast_cant_save_picture)+" "+res, Toast.LENGTH_LONG).show();
    		}
    		else ShowPayDialog("savePicture"); 
    		break;
    	default:
    		// Returning false lets the platform handle items this switch does not know.
    		result = false;
    		break;
    	}
    	
    	return result;
    }
    
    /**
     * fromButton names the menu item that opened the dialog and decides which reminder flag Never
     * show clears.
     */
    private void ShowPayDialog (final String fromButton) {
    	final Dialog dialog = new Dialog(this);
    	dialog.setContentView(R.layout.paydialog);
    	dialog.setTitle(getString(R.string.paydialog_caption));
    	dialog.setCancelable(true);
    	//There are no defaults, so we must set the message. 
    	((TextView)dialog.findViewById(R.id.txtNeedToPay)).setText(R.string.paydialog_text);
    	((TextView)dialog.findViewById(R.id.txtNeedToPay2)).setText(R.string.paydialog_text2);
    	Button btnPay = (Button)dialog.findViewById(R.id.btnPay);
		btnPay.setText(R.string.paydialog_button_btnPay_caption);
		btnPay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShowImageToast(R.drawable.yeah);
				Intent i = new Intent(Intent.ACTION_VIEW);                    
				// Opens the store page of the paid app through the market URI scheme.
				i.setData(Uri.parse("market://details?id=com.zalvenix.RandomPictures"));
				startActivity(i);		
				dialog.dismiss();
			}
		});
		Button btnRemind = (Button)dialog.findViewById(R.id.btnRemind);
		btnRemind.setText(R.string.paydialog_button_btnRemind_caption);
		btnRemind.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShowImageToast(R.drawable.sure);
				dialog.dismiss();
			}
		});
		Button btnNeverShow = (Button)dialog.findViewById(R.id.btnNeverShow);
		btnNeverShow.setText(R.string.paydialog_button_btnNeverShow_caption);
		btnNeverShow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShowImageToast(R.drawable.okay);
        		SharedPreferences mPref=getPreferences(MODE_PRIVATE);
				// After the flag is cleared, onPrepareOptionsMenu hides the matching item the next
				// time the menu is prepared.
				if (fromButton=="stepBack") {
					mPref.edit().putBoolean("isRemindToBuyFromStepBack", false).commit();
					isRemindToBuyFromStepBack=false;
				}
				if (fromButton=="savePicture") {
					mPref.edit().putBoolean("isRemindToBuyFromSavePicture", false).commit();
					isRemindToBuyFromSavePicture=false;
				}
				dialog.dismiss();
			}
		});
    	dialog.show();
    }
    
    /**
     * Every button shows the ready toast when not in slideshow mode, because onCreate skipped it
     * while the dialog was open. Rate and Never show both store isRemindToRate as false, so the
     * dialog is not offered again.
     */
    private void ShowRateDialog () {
    	final Dialog dialog = new Dialog(this);
    	dialog.setContentView(R.layout.ratedialog);
    	dialog.setTitle(getString(R.string.ratedialog_caption));
    	dialog.setCancelable(true);
    	//There are no defaults, so we must set the message. 
    	TextView txtNeedToRate=(TextView)dialog.findViewById(R.id.txtNeedToRate);
    	String textOne=getString(R.string.ratedialog_text)+" "+getString(R.string.app_name)+",";
    	txtNeedToRate.setText(textOne);
    	((TextView)dialog.findViewById(R.id.txtNeedToRate2)).setText(R.string.ratedialog_text2);
    	((TextView)dialog.findViewById(R.id.txtNeedToRate3)).setText(R.string.ratedialog_text3);
    	Button btnRate = (Button)dialog.findViewById(R.id.btnRate);
		btnRate.setText(R.string.ratedialog_button_btnRate_caption);
		btnRate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShowImageToast(R.drawable.yeah);
				Intent i = new Intent(Intent.ACTION_VIEW);                    
				// The store page is built from appName, so it points at this app rather than the
				// paid one.
				i.setData(Uri.parse("market://details?id=com.zalvenix."+appName));
				startActivity(i);
				SharedPreferences mPref=getPreferences(MODE_PRIVATE);
				mPref.edit().putBoolean("isRemindToRate", false).commit();
				isRemindToRate=false; 
				dialog.dismiss();
				if (!isNeverendingPhotoframe) Toast.makeText(RandomPictures.this, getString(R.string.toast_I_am_ready), Toast.LENGTH_LONG).show();
			}
		});
		Button btnRemindRate = (Button)dialog.findViewById(R.id.btnRemindRate);
		btnRemindRate.setText(R.string.paydialog_button_btnRemind_caption);
		btnRemindRate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShowImageToast(R.drawable.sure);
				dialog.dismiss();
				if (!isNeverendingPhotoframe) Toast.makeText(RandomPictures.this, getString(R.string.toast_I_am_ready), Toast.LENGTH_LONG).show();
			}
		});
		Button btnNeverShowRate = (Button)dialog.findViewById(R.id.btnNeverShowRate);
		btnNeverShowRate.setText(R.string.paydialog_button_btnNeverShow_caption);
		btnNeverShowRate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShowImageToast(R.drawable.okay);
        		SharedPreferences mPref=getPreferences(MODE_PRIVATE);
				mPref.edit().putBoolean("isRemindToRate", false).commit();
				isRemindToRate=false;
				dialog.dismiss();
				if (!isNeverendingPhotoframe) Toast.makeText(RandomPictures.this, getString(R.string.toast_I_am_ready), Toast.LENGTH_LONG).show();
			}
		});
    	dialog.show();
    }
    
    /**
     * Shows a short, centred toast whose only content is the given drawable, set as the background
     * of the custom layout's image.
     */
    private void ShowImageToast(int imageID) {
    	LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.customtoast, (ViewGroup) findViewById(R.id.customToast_root));
		ImageView image = (ImageView)layout.findViewById(R.id.customToastImage);
		image.setBackgroundResource(imageID);
		Toast t = new Toast(getApplicationContext());
		t.setDuration(Toast.LENGTH_SHORT);
		t.setGravity(Gravity.CENTER, 0, 0);
		t.setView(layout);
		t.show();
    }
}
