/*
 * Base for an app's push-notification service; a subclass supplies the activity to open. New
 * registration ids go to ApiIntentService as an add request. On unregistering, a remove request is
 * sent only while GCMRegistrar marks the device as registered on the server. The ResultReceiver in
 * sendToApi keeps that flag in step with the API's replies. An incoming message with text becomes
 * a notification that opens getMainActivityClass().
 */
package com.evnoza.services;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

/**
 * Push notifications for an app: registration ids are handed to the API through
 * ApiIntentService, and a message becomes a notification that opens getMainActivityClass().
 */
public abstract class BaseGCMIntentService extends GCMBaseIntentService {
	private static final String TAG = "GCMIntentService";
	private static final String CHANNEL = "messages";

	public abstract Class<? extends Activity> getMainActivityClass();

	@Override
	protected void onRegistered(Context context, String registrationId) {
		sendToApi(context, ApiIntentService.ACTION_ADD_NOTIFICATION_REGISTRATION, registrationId, true);
	}

	/**
	 * Asks the API to drop the old id if it still holds it. A failed removal leaves the flag as it
	 * was.
	 */
	@Override
	protected void onUnregistered(Context context, String registrationId) {
		if (GCMRegistrar.isRegisteredOnServer(context)) {
			sendToApi(context, ApiIntentService.ACTION_REMOVE_NOTIFICATION_REGISTRATION, registrationId, false);
		}
	}

	/**
	 * The argument registered is the flag value stored when the API succeeds: true for an add,
	 * false for a remove.
	 */
	private void sendToApi(final Context context, String action, String registrationId, final boolean registered) {
		Intent intent = new Intent(context, ApiIntentService.class);
		intent.setAction(action);
		intent.putExtra("packageName", context.getPackageName());
		intent.putExtra("regId", registrationId);
		// With a null Handler, onReceiveResult runs directly in the thread that calls send, which
		// here is ApiIntentService's worker thread.
		intent.putExtra("callback", new ResultReceiver(null) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				// An add that succeeds sets the flag true, and a failed add sets it false. A
				// remove that succeeds sets it false, and a failed remove leaves it as it was.
				if (resultCode == ApiIntentService.RESULT_SUCCEEDED) {
					GCMRegistrar.setRegisteredOnServer(context.getApplicationContext(), registered);
				} else if (registered) {
					GCMRegistrar.setRegisteredOnServer(context.getApplicationContext(), false);
				}
			}
		});
		context.startService(intent);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		String message = intent.getStringExtra("message");
		// A message without a "message" extra is only logged.
		if (message == null) {
			Log.i(TAG, "Message without text ignored");
			return;
		}

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		CharSequence title = context.getApplicationInfo().loadLabel(context.getPackageManager());
		Notification.Builder builder;
		// From Android O a channel is needed; creating the channel again with the same id keeps
		// the existing one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL, title, NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL);
		} else {
			builder = new Notification.Builder(context);
		}

		// NEW_TASK is needed to start an activity from a service context. CLEAR_TOP brings an
		// existing instance forward and closes the activities above it.
		Intent open = new Intent(context, getMainActivityClass()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// FLAG_IMMUTABLE is required for PendingIntents on recent Android versions. With request
		// code 0 and FLAG_UPDATE_CURRENT, every notification shares one PendingIntent.
		builder.setSmallIcon(context.getApplicationInfo().icon)
				.setContentTitle(title)
				.setContentText(message)
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		// The id comes from the text, so a message with the same text replaces the earlier
		// notification instead of adding another one.
		manager.notify(message.hashCode(), builder.build());
	}
}
