/*
 * Wraps the private "settings" preferences file in typed getters and setters. Each getter returns
 * a fixed default until its key has been stored. Each setter edits a single key and passes the
 * editor to save, which picks the write method by platform level.
 */
package com.evnoza.greetingcard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

/**
 * Centralized access to SharedPreferences.
 */
@SuppressLint("CommitPrefEdits")
public final class AppSettings {
	public static final String SHARED_PREFS_NAME = "settings";

	private SharedPreferences preferences;

	protected AppSettings(Context context) {
		preferences = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
	}

    public String getUrl() {
    	// Returned until App's background fetch stores a URL.
    	return preferences.getString("url", "http://app.example/eCardApp");
    }
    
    public void setUrl(String url) {
    	save(preferences.edit().putString("url", url));
    }    	
    
    public boolean isFirstRun() {
    	// Defaults to true, so first run is reported until setFirstRun(false) is saved.
    	return preferences.getBoolean("firstRun", true);
    }

    public void setFirstRun(boolean firstRun) {
    	save(preferences.edit().putBoolean("firstRun", firstRun));
    }   
    
    public boolean isFirstCollage() {
    	return preferences.getBoolean("firstCollage", true);
    }

    public void setFirstCollage(boolean value) {
    	save(preferences.edit().putBoolean("firstCollage", value));
    }   
    
    public boolean isAllowNotifications() {
    	return preferences.getBoolean("allowNotifications", true);
    }

    public void setAllowNotifications(boolean value) {
    	save(preferences.edit().putBoolean("allowNotifications", value));
    }   

	@SuppressLint("NewApi")
	private void save(SharedPreferences.Editor editor) {
		// apply writes to disk asynchronously and exists only from Gingerbread on; earlier
		// releases fall back to the blocking commit.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			editor.commit();
		} else {
			editor.apply();
		}
	}
}
