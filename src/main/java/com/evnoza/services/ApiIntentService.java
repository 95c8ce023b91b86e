/*
 * Runs on IntentService's worker thread, one intent at a time. The action picks the func value,
 * and a GET request carries func, pckname and regid. The response body is parsed as JSON, and its
 * "success" field decides the result. Any I/O or JSON failure leaves the result false, which is
 * reported as RESULT_FAILED.
 */
package com.evnoza.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.ResultReceiver;

import com.evnoza.utilities.StreamUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a notification registration to the API, or asks it to remove one: one request per intent,
 * with extras packageName and regId. The optional ResultReceiver extra "callback" gets 1 when the
 * API accepted the request and 2 when it did not or could not be reached.
 */
public class ApiIntentService extends IntentService {
	public static final String ACTION_ADD_NOTIFICATION_REGISTRATION = "com.evnoza.intent.action.ADD_NOTIFICATION_REGISTRATION";
	public static final String ACTION_REMOVE_NOTIFICATION_REGISTRATION = "com.evnoza.intent.action.REMOVE_NOTIFICATION_REGISTRATION";

	public static final int RESULT_SUCCEEDED = 1;
	public static final int RESULT_FAILED = 2;

	private static final String API = "http://api.release-notes.example/global.php";

	public ApiIntentService() {
		super("ApiIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String func;
		if (ACTION_ADD_NOTIFICATION_REGISTRATION.equals(intent.getAction())) {
			func = "addNotificationRegistration";
		} else if (ACTION_REMOVE_NOTIFICATION_REGISTRATION.equals(intent.getAction())) {
			func = "removeNotificationRegistration";
		} else {
			// Unknown actions return before the callback, so a caller gets no reply at all.
			return;
		}

		// This stays false whenever an exception is thrown below.
		boolean success = false;
		try {
			// Both values are URL-encoded; a missing extra becomes an empty parameter through
			// encode.
			URL url = new URL(API + "?func=" + func
					+ "&pckname=" + encode(intent.getStringExtra("packageName"))
					+ "&regid=" + encode(intent.getStringExtra("regId")));
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			// Each timeout is 5 seconds, which bounds how long a request can hold the worker
			// thread.
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			// An HTTP error status makes getInputStream throw IOException, so it counts as
			// failure. A body without "success" also gives false through optBoolean.
			success = new JSONObject(StreamUtils.asString(connection.getInputStream())).optBoolean("success");
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		ResultReceiver callback = intent.getParcelableExtra("callback");
		if (callback != null) {
			// Only the result code carries meaning; no data bundle is sent.
			callback.send(success ? RESULT_SUCCEEDED : RESULT_FAILED, null);
		}
	}

	private static String encode(String value) throws UnsupportedEncodingException {
		return value == null ? "" : URLEncoder.encode(value, "UTF-8");
	}
}
