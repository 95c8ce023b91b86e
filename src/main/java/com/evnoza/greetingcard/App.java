/*
 * Sets up process-wide state when the application starts and exposes it through static fields:
 * configuration flags, preferences, and an image cache shared by a downloader and a loader.
 * onCreate builds these in order, creates a projects folder with a temp subfolder under the public
 * Pictures directory, then calls register. register turns on analytics, push registration and ad
 * services according to resource flags, and starts a background thread that fetches the app URL
 * into Settings. Config, Settings and the image fields stay null until onCreate has run.
 */
package com.evnoza.greetingcard;

import android.app.Application;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Environment;

import com.aarki.AarkiContact;
import com.flurry.android.FlurryAgent;
import com.evnoza.helpers.GCMHelpers;
import com.evnoza.utilities.ConnectivityUtils;
import com.evnoza.utilities.DeviceUtils;
import com.evnoza.utilities.ImageCache;
import com.evnoza.utilities.ImageDownloader;
import com.evnoza.utilities.ImageLoader;
import com.evnoza.utilities.StreamUtils;
import com.tapjoy.TapjoyConnect;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class App extends Application {
	public static final String API = "http://api.greetings.example/greetingcards.php";
	
	public static int iAdCount = 0;
	public static boolean iAdUpdate = false;
	
	private static App instance;

	public static AppConfig Config;
	public static AppSettings Settings;

	public static Map<String, Bitmap> ImageMap = new HashMap<String, Bitmap>();
	
	public static ImageCache ImageCache;
	public static ImageDownloader ImageDownloader;
	public static ImageLoader ImageLoader;
	
	@Override
	public void onCreate() {
		// Set first so getApplication already works while the rest of onCreate runs.
		instance = this;

		super.onCreate();

		Config = new AppConfig(this);
		// Settings must exist before register, which reads the notification preference.
		Settings = new AppSettings(this);

		File projects = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "/projects/");
		// mkdirs returns false when the folder already exists, so isDirectory covers that case;
		// temp is made only once projects is present.
		if (projects.mkdirs() || projects.isDirectory()) {
			new File(projects, "temp").mkdir();
		}
		
		ImageCache = new ImageCache(this);
		// Downloader and loader are given the same cache, so images fetched by one are visible to
		// the other.
		ImageDownloader = new ImageDownloader(ImageCache, null);
		ImageLoader = new ImageLoader(ImageCache, null);
		ImageLoader.setImageWidth(72);
		ImageLoader.setImageHeight(72);

		register();
	}

	public static App getApplication() {
		return instance;
	}

	public void register() {
		Resources res = getResources();

		if (Config.isFlurryAnalyticsEnabled()) {
			FlurryAgent.setUserId(DeviceUtils.getDeviceId(this));
		}

		// Push registration needs both the resource flag and the user's notification preference,
		// which defaults to true.
		if (Config.isGoogleCloudMessagingEnabled() && App.Settings.isAllowNotifications()) {
			GCMHelpers.register(this);
		}

		if (res.getBoolean(R.bool.use_tapjoy)) {
			TapjoyConnect.requestTapjoyConnect(this, getString(R.string.tapjoy_id), getString(R.string.tapjoy_key));
		}

		// Aarki Configuration
		if (res.getBoolean(R.bool.use_aarki)) {
			AarkiContact.registerApp(this, getString(R.string.aarki_key), getString(R.string.aarki_tag));  		
		}

		// Load the app URL
		new Thread(new Runnable(){
			@Override
			public void run() {					
				if (ConnectivityUtils.isConnected(App.this)) {
					try {
						URL url = new URL(API + "?func=appurl");

						HttpURLConnection connection = (HttpURLConnection)url.openConnection();
						// Connecting and reading are each limited to five seconds.
						connection.setConnectTimeout(5000);
						connection.setReadTimeout(5000);
						InputStream is = connection.getInputStream();

						String response = StreamUtils.asString(is);

						JSONObject json = new JSONObject(response);
						// The URL is saved only on success; a timeout, a non-JSON reply or a
						// missing "appurl" key throws, so the previously stored or default URL
						// stays.
						App.Settings.setUrl(json.getString("appurl"));  
					} catch (MalformedURLException e) { 
					} catch (IOException|JSONException e) {   
					}
				}
			}
		}).start();        
	}
}
