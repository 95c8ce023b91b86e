package com.evnoza.greetingcard.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnoza.greetingcard.R;

/**
 * Shows the message, and the image when one is given, that ShareActivity routes to Facebook; Share
 * hands them to the Facebook app and returns RESULT_OK. Going back leaves the default
 * RESULT_CANCELED.
 */
public class FbActivity extends Activity implements View.OnClickListener {
	public static final String FACEBOOK_PACKAGE = "com.facebook.katana";

	String mMessage;
	Uri mImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fb);

		setTitle("Facebook");

		mMessage = getIntent().getStringExtra("message");
		((TextView) findViewById(R.id.message)).setText(mMessage);

		String imageFilePath = getIntent().getStringExtra("imageFilePath");
		if (imageFilePath != null) {
			mImage = Uri.parse(imageFilePath);
			((ImageView) findViewById(R.id.image)).setImageURI(mImage);
		}

		findViewById(R.id.btn_share).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(Intent.ACTION_SEND).setPackage(FACEBOOK_PACKAGE);
		intent.putExtra(Intent.EXTRA_TEXT, mMessage);
		if (mImage != null) {
			intent.putExtra(Intent.EXTRA_STREAM, mImage);
			intent.setType("image/*");
		} else {
			intent.setType("text/plain");
		}
		startActivity(intent);

		setResult(RESULT_OK);
		finish();
	}
}
