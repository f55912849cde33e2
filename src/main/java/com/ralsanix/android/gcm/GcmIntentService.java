/*
 * Runs on IntentService's worker thread and acts only when extra "key" is "register". It fetches a
 * token for this package with scope "GCM" and hands it to local receivers in a broadcast; any
 * other key does nothing.
 */
package com.ralsanix.android.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.iid.InstanceID;

/**
 * Obtains the GCM registration token and broadcasts it as "registrationComplete" with extra "token".
 */
public class GcmIntentService extends IntentService {

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if ("register".equals(intent.getStringExtra("key"))) {
			String token = InstanceID.getInstance(this).getToken(getPackageName(), "GCM");
			LocalBroadcastManager.getInstance(this).sendBroadcast(
					new Intent("registrationComplete").putExtra("token", token));
		}
	}
}
