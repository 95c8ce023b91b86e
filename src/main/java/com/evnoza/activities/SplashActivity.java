/*
 * Shows the splash layout without a title bar and, after SPLASH_DISPLAY_LENGTH milliseconds, opens
 * the app's main screen through an implicit intent and finishes itself. onResume posts a delayed
 * CONTINUE message to a ContinuationHandler and onPause removes it, so leaving before the delay
 * ends cancels the jump and coming back restarts the full wait.
 */
package com.evnoza.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;

import com.evnoza.R;

public class SplashActivity extends Activity {
	/**
	 * Delay in milliseconds, so 2000 is two seconds; a subclass can change it before onResume
	 * posts the message.
	 */
	protected int SPLASH_DISPLAY_LENGTH = 2000;
	
	private ContinuationHandler mHandler;
	
	public static final int CONTINUE = 1;
	
	public static class ContinuationHandler extends Handler {
		SplashActivity activity;
		
		ContinuationHandler(SplashActivity activity) {
			this.activity = activity;
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case CONTINUE:
				// setPackage limits resolution to this app's own package, so an activity in
				// another app with the same action is never chosen.
				Intent mainIntent = new Intent("com.evnoza.intent.action.MAIN").setPackage(activity.getPackageName());
				activity.startActivity(mainIntent);
				activity.finish();
				break;
			}
		}
	}
	
    @Override
    protected void onCreate(Bundle icicle) {
    	// Window features must be requested before content is added, so this call has to stay
    	// ahead of setContentView.
    	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(icicle);
        setContentView(R.layout.activity_splash);
        mHandler = new ContinuationHandler(this);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	startSplash();
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	cancelSplash();
    }
    
    private void startSplash() {
    	mHandler.sendEmptyMessageDelayed(CONTINUE, SPLASH_DISPLAY_LENGTH);
    }
    
    private void cancelSplash() {
    	mHandler.removeMessages(CONTINUE);
    }
}
