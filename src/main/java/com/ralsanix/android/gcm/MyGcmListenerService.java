/*
 * Reads the "message" extra from each push and checks the foreground state once. It broadcasts the
 * message locally only while the app is in the foreground, and it always posts a notification
 * carrying that same state, so a tap can tell which case applied.
 */
package com.ralsanix.android.gcm;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GcmListenerService;

/**
 * Receives push messages: shows a notification and, in the foreground, broadcasts "pushNotification".
 */
public class MyGcmListenerService extends GcmListenerService {

	@Override
	public void onMessageReceived(String from, Bundle data) {
		String message = data.getString("message");
		boolean isBackground = NotificationUtils.isAppIsInBackground(getApplicationContext());
		if (!isBackground) {
			LocalBroadcastManager.getInstance(this).sendBroadcast(
					new Intent("pushNotification").putExtra("message", message));
		}
		NotificationUtils.showNotificationMessage(getApplicationContext(), message, isBackground);
	}
}
