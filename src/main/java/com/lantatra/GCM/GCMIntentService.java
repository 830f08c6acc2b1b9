/*
 * Handles the push service's callbacks. Registration and unregistration ids go to ServerUtilities,
 * which posts them to the configured server. A message's "message" extra is sent on as a new
 * broadcast under an action built from the package name. Errors are only logged.
 */
package com.lantatra.GCM;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

/**
 * The app's push service: registration results go to the game's server, messages to GCMUtilities' receiver.
 */
public class GCMIntentService extends GCMBaseIntentService {

	public GCMIntentService() {
		// SENDER_ID is read when the service is constructed, so it must already be set before the
		// service first starts.
		super(CommonUtilities.SENDER_ID);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		ServerUtilities.register(context, registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		ServerUtilities.unregister(context, registrationId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		// Receivers must register for this exact string, the package name followed by
		// ".DISPLAY_MESSAGE", to get the message.
		Intent display = new Intent(context.getPackageName() + ".DISPLAY_MESSAGE");
		display.putExtra("message", intent.getStringExtra("message"));
		context.sendBroadcast(display);
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.e("GCMPlugin", "push error: " + errorId);
	}
}
