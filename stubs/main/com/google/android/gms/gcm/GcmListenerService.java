/*
 * Stand-in for the GCM client library's listener base class (play-services-gcm, which no registry
 * serves): a service started with a message's extras hands them to onMessageReceived, the sender
 * taken from the extra "from".
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

	public abstract void onMessageReceived(String from, Bundle data);

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.getExtras() != null) {
			Bundle data = intent.getExtras();
			String from = data.getString("from");
			data.remove("from");
			// Called inline for any action, unlike the library, which uses a background thread.
			onMessageReceived(from, data);
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
