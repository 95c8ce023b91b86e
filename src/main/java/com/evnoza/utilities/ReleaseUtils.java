/*
 * Decides once per launch whether the app was upgraded and, if so, fetches release notes over HTTP
 * and shows them in a dialog. show() compares the version code stored in the "releases"
 * preferences with the installed one, then always overwrites it. On an upgrade it resets the
 * review counter and calls showReleaseNotes(). That method builds the dialog first, loads the
 * notes on a background thread through getReleaseNotes(), and shows the dialog only when real
 * notes came back. The optional Runnable runs when the user presses OK.
 */
package com.evnoza.utilities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.view.WindowManager;

import com.evnoza.managers.ReviewsManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class ReleaseUtils {

	private Activity mActivity;
	
	public ReleaseUtils(Activity activity) {
		mActivity = activity;
	}
	
	public static void show(Activity activity) {
		show(activity, null);
	}
	
	public static void show(Activity activity, final Runnable then) {
		try {
			final PackageManager pm = activity.getPackageManager();
			final PackageInfo pi = pm.getPackageInfo(activity.getPackageName(), 0);
			
			final SharedPreferences prefs = activity.getSharedPreferences("releases", Context.MODE_PRIVATE);
			final int versionCode = prefs.getInt("versionCode", 0);
			// Stored before the check, so a later call with the same installed version finds them
			// equal and shows nothing.
			prefs.edit().putInt("versionCode", pi.versionCode).commit();
			
			// && binds tighter than ||. Stored 5 and installed 7 shows the notes. A stored 0 means
			// no value was ever saved, so the notes show only if the package was updated after its
			// first install.
			if(versionCode > 0 && versionCode < pi.versionCode || versionCode == 0 && isLastUpdatedAfterLastInstall(pi)) {
				new ReviewsManager(activity).resetCounter();
				
				showReleaseNotes(activity, then);
			}
		} catch(PackageManager.NameNotFoundException e) {
			// Shouldn't happen
		}
	}
	
	public static void showReleaseNotes(Activity activity) {
		showReleaseNotes(activity, null);
	}
	
	public static void showReleaseNotes(final Activity activity, final Runnable then) {
		DialogInterface.OnClickListener runPositive = null;
		// With no Runnable the listener stays null, and OK only dismisses the dialog.
		if(then != null) 
			runPositive = new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialogInterface, int i) { then.run(); }};
      
		final AlertDialog dialog = new AlertDialog.Builder(activity)
	        .setTitle("What's New?")
	        .setMessage("Retrieving Release Notes...")
	        .setPositiveButton(android.R.string.ok, runPositive)
	        .create();
		
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... arg0) {
				return getReleaseNotes(activity.getPackageName());
			}
			
			@Override
			protected void onPostExecute(String strNotes) {
				// The message is set before the check but only reaches the screen if the dialog is
				// shown.
				dialog.setMessage(strNotes);

				// Compared by text with the failure string from getReleaseNotes(), so the two
				// literals must stay identical.
				if(!strNotes.equals("Error - Could not retrieve release notes at this time") && !StringUtils.isNullOrEmpty(strNotes)) {
					try {
						dialog.show();
	                } 
					// Fail silently if activity is dead
	                catch (WindowManager.BadTokenException e) { }
				}
			}
		}.execute();
	}
	
	public static String getReleaseNotes(String packageName) {
		// Returned unchanged on any network, status or JSON failure.
		final String strRetrieveFailure = "Error - Could not retrieve release notes at this time";
		String strNotes = strRetrieveFailure;

		String strJson = "";
		final StringBuilder strNewsUrl = new StringBuilder();
		strNewsUrl.append("http://api.release-notes.example/global.php")
					.append("?func=getReleaseNotes")
					.append("&pckname=")
					.append(packageName);
		
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(strNewsUrl.toString());
		try {
            HttpResponse httpResponse = httpClient.execute(httpGet);
            StatusLine statusLine = httpResponse.getStatusLine();
            int intStatusCode = statusLine.getStatusCode();
            // Any status other than 200 is thrown as an IOException, so it takes the same failure
            // return as a network error.
            if(intStatusCode == HttpStatus.SC_OK){
                HttpEntity httpEntity = httpResponse.getEntity();
                InputStream inputStream = httpEntity.getContent();
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                byte[] sBuffer = new byte[512];
                int readBytes = 0;
                while( (readBytes = inputStream.read(sBuffer) ) != -1) {
                	byteArrayOutputStream.write(sBuffer, 0, readBytes);                        
                }
                inputStream.close();
                // Decoded with the platform default charset.
                strJson = new String(byteArrayOutputStream.toByteArray());
            } else{
                throw new IOException("Invalid response from server: " + statusLine.toString());
            }
        } catch (IOException e) {
             e.printStackTrace();
             return strNotes;
        } finally {
             // Runs even after the early return in the catch, so the client's connections are
             // always released.
             httpClient.getConnectionManager().shutdown();
        }
		
		try {
			JSONObject jObj = new JSONObject(strJson);
			// A body that is not JSON, or lacks a "notes" string, leaves the failure text in
			// place.
			strNotes = jObj.getString("notes");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return strNotes;
	}
	
	@SuppressLint("NewApi") // For lastUpdated
	private static boolean isLastUpdatedAfterLastInstall(PackageInfo pi) {
		// firstInstallTime and lastUpdateTime exist only from Gingerbread on. On older releases
		// this returns false, so a missing stored version never triggers the notes.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && pi.lastUpdateTime > pi.firstInstallTime;
	}
}
