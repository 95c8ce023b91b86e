/*
 * Lists the apps that can receive an ACTION_SEND of the image and/or message passed in the intent
 * extras, one inflated row per matching activity, with the app's label and icon. Tapping a row may
 * log a Flurry event chosen by the "type" extra. Then, for one hard-coded package, it opens
 * FbActivity for a result; for any other app it sends the content straight to that app and
 * finishes. onActivityResult closes this screen once FbActivity returns.
 */
package com.evnoza.greetingcard.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.evnoza.greetingcard.App;
import com.evnoza.greetingcard.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareActivity extends Activity {
	/**
	 * Set only when the "image" extra is present, parsed from its string; otherwise null.
	 */
	Uri mImage;
	String mMessage;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);
		
		setTitle("Share");

		// The click listeners also capture params, so they read the "type" extra at click time.
		final Bundle params = getIntent().getExtras();
		if (params.getString("image") != null) {
			mImage = Uri.parse(params.getString("image"));			
		} 
		mMessage = params.getString("message");
		
		
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		if (mImage != null) {
			sendIntent.putExtra(Intent.EXTRA_STREAM, mImage);
			if (mMessage != null) {
			sendIntent.putExtra(Intent.EXTRA_TEXT, mMessage);
			}
			sendIntent.setType("image/*");
		} else if (mMessage != null) {
			sendIntent.putExtra(Intent.EXTRA_TEXT, mMessage);
			sendIntent.setType("text/plain");
		} else {
			mMessage="";
			sendIntent.putExtra(Intent.EXTRA_TEXT, mMessage);
			sendIntent.setType("text/plain");			
		} 
		
		// MATCH_DEFAULT_ONLY keeps only activities that accept the default category, the ones an
		// implicit intent could start.
		List<ResolveInfo> shareProviders = getPackageManager().queryIntentActivities(sendIntent, PackageManager.MATCH_DEFAULT_ONLY);
		
		final LinearLayout shareProvidersList = (LinearLayout) findViewById(R.id.listOptions);
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (shareProviders != null) {
			int j = shareProviders.size();

			for (int i = 0; i < j; i++) {
				View shareProviderListItem = inflater.inflate(R.layout.item_share, null);
				TextView shareText = (TextView)shareProviderListItem.findViewById(R.id.name);
				ImageView shareIcon = (ImageView)shareProviderListItem.findViewById(R.id.icon);
				
				final ResolveInfo info = shareProviders.get(i);

				final ApplicationInfo appInfo = info.activityInfo.applicationInfo;

				final String shareName = appInfo.loadLabel(getPackageManager()).toString();
				shareText.setText(shareName);
				
				shareIcon.setImageDrawable(appInfo.loadIcon(getPackageManager()));
				
				shareProviderListItem.setOnClickListener( new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						

						if (appInfo.packageName.equalsIgnoreCase("com.facebook.katana")) {
							
							if (App.Config.isFlurryAnalyticsEnabled()){
								Map<String, String> facebookParams = new HashMap<String, String>();
								facebookParams.put("Method", "Facebook" );
								// The event name comes from "type": "App" logs App Shared and
								// "Puz" logs Puzzle Shared; any other value, or none, logs
								// nothing.
								if (params.getString("type")!= null){
									if (params.getString("type").equals("App")){	
										FlurryAgent.logEvent("App Shared", facebookParams);
									}else	if (params.getString("type").equals("Puz")){	
										FlurryAgent.logEvent("Puzzle Shared", facebookParams);
									} 
								}
							}
							
							// String.valueOf(null) is "null", so this tests whether mImage was
							// set; if it was, its string form goes to FbActivity as imageFilePath.
							if (!String.valueOf(mImage).equals("null")){
							startActivityForResult(new Intent(ShareActivity.this, FbActivity.class).
									putExtra("message", mMessage).putExtra("imageFilePath", String.valueOf(mImage)), 1234);
							}else{
							startActivityForResult(new Intent(ShareActivity.this, FbActivity.class).
									putExtra("message", mMessage), 1234);
							}
							

						} else {
							if (App.Config.isFlurryAnalyticsEnabled()){
								Map<String, String> optionParams = new HashMap<String, String>();
								optionParams.put("Method", shareName );
								if (params.getString("type")!= null){
									if (params.getString("type").equals("App")){	
										FlurryAgent.logEvent("App Shared", optionParams);
									}else	if (params.getString("type").equals("Puz")){	
										FlurryAgent.logEvent("Puzzle Shared", optionParams);
									} 
								}
							}
							// With an activity name, the intent targets that exact activity and
							// carries a subject, the text and, if there is an image, the stream,
							// with a matching MIME type.
							if (info.activityInfo.name!= null) {
								Intent intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
								intent.putExtra(Intent.EXTRA_SUBJECT, "Jigsaw App");
								intent.putExtra(Intent.EXTRA_TEXT, mMessage);
								
								if (mImage != null){
									intent.putExtra(Intent.EXTRA_STREAM, mImage);
									intent.setType("image/*");
								}else{
									intent.setType("text/plain");									
								}
								startActivity(intent);
							} else {
								// Otherwise the app's own launch intent is reused and turned into
								// an ACTION_SEND carrying the same content.
								Intent intent = getPackageManager().getLaunchIntentForPackage(appInfo.packageName);
								
								intent.setAction(Intent.ACTION_SEND);
								
								intent.putExtra(Intent.EXTRA_TEXT, mMessage);
								
								if (mImage != null){
									intent.putExtra(Intent.EXTRA_STREAM, mImage);									
									intent.setType("image/*");
								}else{
									intent.setType("text/plain");
								}
								
								startActivity(intent);
							}
							// These paths close the chooser right after launching; the FbActivity
							// path closes in onActivityResult instead.
							finish();
						}
					}
				});
				
				shareProvidersList.addView(shareProviderListItem);
			}			
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent imageReturnedIntent) {
		// Any returning result closes the screen, whatever the request or result code.
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent); 

		finish();
	}
}
