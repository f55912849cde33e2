/*
 * Stand-in for the GCM client library (play-services-gcm), which no registry serves, and for the
 * GCM server, which can't be had here. It issues a registration token computed from this install's
 * own random id and the request, as the server would, without any network.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class InstanceID {

	private final Context context;

	private InstanceID(Context context) {
		this.context = context;
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context.getApplicationContext());
	}

	/**
	 * Never throws or blocks here, unlike the library, whose getToken calls a server and may throw
	 * IOException.
	 */
	public String getToken(String authorizedEntity, String scope) {
		SharedPreferences prefs = context.getSharedPreferences("gcm_stub", Context.MODE_PRIVATE);
		String id = prefs.getString("install_id", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString("install_id", id).commit();
		}
		return UUID.nameUUIDFromBytes((id + ':' + authorizedEntity + ':' + scope).getBytes()).toString();
	}
}
