/*
 * Fetches one picture URL on the calling thread, decodes it and sets it on the ImageView given at
 * construction. It never throws: a failure leaves its reason in one of four public flags, which
 * the caller reads once execute has returned.
 */
package com.zalvenix.RandomPicturesFree;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * Downloads a picture into an ImageView. execute finishes before it returns, so that its caller
 * can read at once the flag that tells why a picture was not shown.
 */
public class ImageDownloader {

	/**
	 * The flags are only ever set to true, never reset, so an instance used for a second execute
	 * keeps any flag from the first.
	 */
	public boolean isPictureUnavailable=false;
	public boolean isPictureURLError=false;
	public boolean isConnectionToSeverFailed=false;
	public boolean isConnectionToInternetFailed=false;
	private ImageView imageView;

	public ImageDownloader(ImageView imageView) {
		this.imageView=imageView;
	}

	/**
	 * Shows the picture at pictureURL. The host answers a picture it no longer has with its
	 * "unavailable" picture, whose name, after redirects, ends the URL: pictureUnavailable.
	 */
	public void execute(String pictureURL, String pictureUnavailable) {
		try {
			HttpURLConnection connection=(HttpURLConnection) new URL(pictureURL).openConnection();
			InputStream input=connection.getInputStream();
			// After getInputStream, getURL gives the address reached after redirects, so a picture
			// redirected to the unavailable picture is caught here and never decoded.
			if (connection.getURL().toString().endsWith(pictureUnavailable)) {
				isPictureUnavailable=true;
			}
			else {
				Bitmap bitmap=BitmapFactory.decodeStream(input);
				// decodeStream gives null when the bytes are no image, such as an error page, and
				// that counts as a server failure.
				if (bitmap==null) isConnectionToSeverFailed=true;
				else imageView.setImageBitmap(bitmap);
			}
			input.close();
		}
		catch (MalformedURLException e) {
			isPictureURLError=true;
		}
		catch (UnknownHostException e) {
			// These catches go from the narrowest type to Exception, and Java rejects the reverse
			// order; this one marks a host name that could not be resolved.
			isConnectionToInternetFailed=true;
		}
		catch (Exception e) {
			// Any other failure counts as a server failure, for example a 404, which makes
			// getInputStream throw FileNotFoundException.
			isConnectionToSeverFailed=true;
		}
	}

}
