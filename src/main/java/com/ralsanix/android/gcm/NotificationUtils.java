/*
 * Builds the push notification and judges foreground versus background for MyGcmListenerService.
 * That service calls isAppIsInBackground first and passes the answer to showNotificationMessage,
 * so the tapped intent tells MainActivity which state the message arrived in.
 */
package com.ralsanix.android.gcm;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import com.ralsanix.android.R;
import com.ralsanix.android.activity.MainActivity;

public class NotificationUtils {

	/**
	 * Shows the message as a notification whose tap opens MainActivity with extras "message" and
	 * "is_app_in_background".
	 */
	public static void showNotificationMessage(Context context, String message, boolean isBackground) {
		Intent intent = new Intent(context, MainActivity.class)
				.putExtra("message", message)
				.putExtra("is_app_in_background", isBackground);
		// Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent whose extras each new
		// message overwrites.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(message)
				.setContentIntent(pendingIntent)
				.setAutoCancel(true)
				.build();
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 0 makes each message replace the previous notification rather than stack.
		manager.notify(0, notification);
	}

	/**
	 * True unless one of the app's processes runs in the foreground.
	 */
	public static boolean isAppIsInBackground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		// getRunningAppProcesses may return null; then, as when no foreground process lists this
		// package, the app counts as background.
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo process : processes) {
				if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					for (String pkg : process.pkgList) {
						if (pkg.equals(context.getPackageName())) {
							return false;
						}
					}
				}
			}
		}
		return true;
	}
}
