/*
 * Stand-in for the device's Google Play services, registered for every test in
 * robolectric.properties: they count as available exactly when the package
 * com.google.android.gms is installed on the (Robolectric) device.
 */
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GooglePlayServicesUtilLight.class)
public class ShadowGooglePlayServicesUtilLight {

	@Implementation
	public static int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
		try {
			context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
			return ConnectionResult.SUCCESS;
		} catch (PackageManager.NameNotFoundException e) {
			return ConnectionResult.SERVICE_MISSING;
		}
	}
}
