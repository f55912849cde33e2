/*
 * Hosts a single WebView that shows a helpchat.example agent page once a push registration token
 * is known. onCreate configures the WebView and spinner, then network() either shows an offline
 * dialog or builds a local broadcast receiver and starts GcmIntentService. When a
 * "registrationComplete" broadcast arrives, the token is saved and loadWebView builds the start
 * URL from getAppURL, loads it and attaches the JavaScript bridge. Navigation, errors and page
 * completion go through MyCustomWebViewClient. Notification taps and orientation changes are
 * forwarded to the page as JSON through JavaScriptInterface.
 */
package com.ralsanix.android.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.ralsanix.android.R;
import com.ralsanix.android.gcm.GcmIntentService;
import com.ralsanix.android.gcm.NotificationUtils;
import com.ralsanix.android.helper.Preferences;
import com.ralsanix.android.javascript.JavaScriptInterface;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
	Snackbar snackbar;
	WebView mainWebView;
	private ProgressDialog progressDialog;
	/**
	 * Read once in onCreate; while true, getAppURL ignores any saved URL.
	 */
	Boolean isFirstRun;
	private BroadcastReceiver mRegistrationBroadcastReceiver;
	/**
	 * Chooses production or staging start URL, whether a saved URL may replace it, and turns
	 * WebView debugging off when true.
	 */
	Boolean isProduction = true;
	private String TAG = MainActivity.class.getSimpleName();
	/**
	 * Request code handed to the Play Services error dialog.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// The flag is read before false is written, so it is true only while the "PREFERENCE" file
		// lacks the key, normally the first launch.
		isFirstRun = getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE)
				.getBoolean("isFirstRun", true);
		getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit()
				.putBoolean("isFirstRun", false).apply();
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Please wait... ");

		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		CoordinatorLayout coordinatorLayout = findViewById(R.id.a);

		// The spinner cannot be dismissed by the user; it ends when a page finishes or when the
		// offline branch of network() cancels it.
		progressDialog.show();
		mainWebView = findViewById(R.id.mainWebView);
		mainWebView.getSettings().setJavaScriptEnabled(true);
		mainWebView.getSettings().setDomStorageEnabled(true);
		mainWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(
				true);
		mainWebView.getSettings().setAllowFileAccess(true);
		mainWebView.getSettings().setAppCacheEnabled(true);
		mainWebView.getSettings().setDomStorageEnabled(true);
		File appCacheDir = getApplicationContext().getCacheDir();
		if (!appCacheDir.exists()) {
			appCacheDir.mkdirs();
		}
		mainWebView.getSettings().setAppCachePath(appCacheDir.getPath());
		mainWebView.getSettings().setAppCachePath(
				"/data/data/" + getPackageName() + "/cache");
		Log.e("KCERR", "" + appCacheDir.exists());
		Log.e("KCERR", appCacheDir.getPath());
		// All in-WebView navigation passes through this client, which sends outside hosts to the
		// browser and records tenant URLs.
		mainWebView.setWebViewClient(new MyCustomWebViewClient());
		mainWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		mainWebView.getSettings().setCacheMode(
				WebSettings.LOAD_DEFAULT);
		CookieManager.getInstance().setAcceptCookie(true);

		// No page is loaded here; loading waits for a registration token.
		network();

	}

	/**
	 * The receiver built in network() expects the resulting token as a "registrationComplete"
	 * local broadcast with a "token" extra.
	 */
	private void registerGCM() {
		Intent intent = new Intent(this, GcmIntentService.class);
		intent.putExtra("key", "register");
		startService(intent);
	}

	/**
	 * Returns true only on SUCCESS; a user-resolvable error shows Google's fix dialog, any other
	 * error finishes the activity, and both return false so registration is skipped.
	 */
	private boolean checkPlayServices() {
		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		int result = googleAPI.isGooglePlayServicesAvailable(this);
		if (result != ConnectionResult.SUCCESS) {
			if (googleAPI.isUserResolvableError(result)) {
				googleAPI.getErrorDialog(this, result, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i(TAG, "This device is not supported. Google Play Services not installed!");
				Toast.makeText(getApplicationContext(), "This device is not supported. Google Play Services not installed!", Toast.LENGTH_LONG).show();
				finish();
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// drop the last resume's registration, so that each broadcast arrives once
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
		// register GCM registration complete receiver
		LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
				new IntentFilter("registrationComplete"));

		// register new push message receiver
		// by doing this, the activity will be notified each time a new message arrives
		LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
				new IntentFilter("pushNotification"));
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		// Any exception thrown by the superclass stop is swallowed.
		try {
			super.onStop();
		} catch (Exception e) {
		}
	}

	/**
	 * Runs from onCreate and again from onReceivedError. Offline: shows a non-cancelable dialog,
	 * switches to cache-first loading and stops the spinner. Online: builds a fresh receiver and
	 * starts registration if Play Services is usable.
	 */
	public void network() {

		if (!isNetworkAvailable()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("");
			builder.setMessage("No internet connection!");
			builder.setCancelable(false);
			builder.setPositiveButton("Retry",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Retry does not reload the page: it opens the phone app's network
							// settings screen and finishes this activity.
							Intent i = new Intent("android.intent.action.MAIN")
									.setClassName("com.android.phone",
											"com.android.phone.NetworkSetting");
							startActivity(i);
							finish();
							dialog.dismiss();

						}
					});
			builder.show();
			// Cache-first mode lets pages stored by earlier visits display without a connection.
			mainWebView.getSettings().setCacheMode(
					WebSettings.LOAD_CACHE_ELSE_NETWORK);

			progressDialog.cancel();
		} else {

			// Each call replaces the field, so onResume and onDestroy register and unregister the
			// newest receiver.
			mRegistrationBroadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {

					// Three actions are handled; only "registrationComplete" changes state, by
					// storing the token and loading the page.
					if (intent.getAction().equals("registrationComplete")) {
						String id = intent.getStringExtra("token");
						Log.v("Registration id", id);
						try {
							Preferences.add(Preferences.PrefType.GCM_Id, id,
									getApplicationContext());
						} catch (Exception e) {
							e.printStackTrace();
						}
						// This is the only call to loadWebView, so the page loads once a token
						// arrives.
						MainActivity.this.loadWebView(id);
					} else if (intent.getAction().equals("sentTokenToServer")) {
						Toast.makeText(getApplicationContext(),
								"GCM registration token is stored in server!",
								Toast.LENGTH_LONG).show();
					} else if (intent.getAction().equals("pushNotification")) {
						Toast.makeText(getApplicationContext(),
								"Push notification is received!",
								Toast.LENGTH_LONG).show();
					}
				}
			};

			if (checkPlayServices()) {
				registerGCM();
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.v("New intent = ", "");
		if (intent != null) {
			Log.v("New intent1 = ", intent.toString());
		}
		Bundle extras = intent.getExtras();

		// Both keys must be present; otherwise the intent is ignored.
		if (extras != null && extras.containsKey("message")
				&& extras.containsKey("is_app_in_background")) {
			boolean isBackground = extras.getBoolean("is_app_in_background");
			String message = extras.getString("message");
			// Blank or whitespace-only messages are dropped.
			if (message.trim().length() == 0) {
				return;
			}
			// When the app is judged to be in the background the message is only logged; otherwise
			// a tap not flagged as background is forwarded to the page.
			if (NotificationUtils
					.isAppIsInBackground(getApplicationContext())) {
				Log.v("message =", message);
			} else {
				if (!isBackground) {
					// Example: message {"id":5} gives
					// {"type":"foreground_click","message":{"id":5}}, while message hi stays the
					// plain string "hi".
					JSONObject object = new JSONObject();
					try {
						object.put("type", "foreground_click");
						// a message that is not JSON is sent as it is
						object.put("message", message);
						object.put("message", new JSONObject(message));
					} catch (Exception e) {

					}
					// The null check skips forwarding when no bridge instance is returned.
					if (JavaScriptInterface.getInstance() != null)
						JavaScriptInterface.getInstance().sendNotificationInfoToView(object.toString());
				}
			}

		}
	}

	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		// True only when an active network exists and reports connected.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through WebView history first and finishes the activity at its start; the key
		// is consumed either way.
		if ((event.getAction() == KeyEvent.ACTION_DOWN)
				&& (keyCode == KeyEvent.KEYCODE_BACK)) {
			if (mainWebView.canGoBack()) {
				mainWebView.goBack();
			} else {

				finish();

			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Example: default production URL "...choose-domain?to=login" already holds "?", so
	 * "&registrationId=abc" is appended.
	 */
	public void loadWebView(String id) {


		String url = getAppURL();
		String fullUrl = url + ((url.indexOf("?") == -1) ? "?" : "&") + "registrationId=" + id;
		this.mainWebView.loadUrl(fullUrl);
		JavaScriptInterface jss = JavaScriptInterface.getInstance(this,
				this.mainWebView);
		// Page scripts and callJavaScriptFunctionAndGetResultBack reach Java through the name
		// "RalsaNixHandler".
		this.mainWebView.addJavascriptInterface(jss, "RalsaNixHandler");
		// Remote debugging exists only from KitKat and is enabled only in staging.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			WebView.setWebContentsDebuggingEnabled(!isProduction);
		}
	}

	/**
	 * Starts from the staging or production default; after the first run, a saved URL replaces it
	 * in production only, and any saved URL causes registrationId pairs to be stripped.
	 */
	public String getAppURL() {
		String url = "https://staging.helpchat.example/agent/choose-domain?to=login";
		if (isProduction)
			url = "https://my.helpchat.example/agent/choose-domain?to=login";
		Log.e("first", "" + isFirstRun);
		if (!isFirstRun) {
			if (Preferences.getString(Preferences.PrefType.url,
					getApplicationContext()) != null) {
				// In staging the saved URL is not used, but the default still passes through the
				// stripping below.
				if (isProduction) {
					url = Preferences.getString(Preferences.PrefType.url,
							getApplicationContext());
				}
				// drop any stale registration id from the stored URL
				url = url.replaceAll("registrationId=[^&]+", "");

			}
		}
		return url;

	}


	private class MyCustomWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.e("url", "" + url);
			// other sites open in the browser, away from the bridge; Facebook's connect pages stay
			String host = String.valueOf(Uri.parse(url).getHost());
			if (!host.matches("(.+\\.)?(helpchat\\.example|facebook\\.com)")) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				return true;
			}
			// Example: a link to "acme.helpchat.example" is saved as the next start URL, while
			// "my.helpchat.example" never overwrites it.
			if (host.endsWith("helpchat.example")
					&& !host.equals("my.helpchat.example")) {
				Preferences.add(Preferences.PrefType.url, url,
						getApplicationContext());
			}

			if (!progressDialog.isShowing()) {
				progressDialog.show();
			}

			// Loading here and returning true keeps the spinner logic in this path instead of the
			// WebView's default handling.
			view.loadUrl(url);
			return true;

		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
									String description, String failingUrl) {

			// Two fixed URLs form a fallback: the app root falls back to main.html, a failing
			// main.html to a blank page; any other failure reruns network().
			if ("http://HTML5app.com/app/".equals(failingUrl)) {
				Log.e("entered", "if");

				mainWebView.loadUrl("http://HTML5app.com/app/main.html");
			}

			else if ("http://HTML5app.com/app/main.html".equals(failingUrl)) {
				Log.e("entered", "ifelse");
				view.loadData("", "text/html", "UTF-8");
			}

			else {

				Log.e("entered", "else");
				network();

			}

		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// After Facebook's logged-in widget page, the WebView's current URL is loaded again.
			if (url.startsWith("http://www.facebook.com/connect/connect_to_external_page_widget_loggedin.php")) {
				view.loadUrl(mainWebView.getUrl());
			} else {
				if (!progressDialog.isShowing()) {
					progressDialog.show();
				}

				// Connectivity is rechecked after every finished page and shows the same offline
				// dialog as network().
				if (!isNetworkAvailable()) {

					AlertDialog.Builder builder = new AlertDialog.Builder(
							MainActivity.this);
					builder.setTitle("");
					builder.setMessage("No internet connection!");
					builder.setCancelable(false);
					builder.setPositiveButton("Retry",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
													int which) {
									Intent i = new Intent(
											"android.intent.action.MAIN")
											.setClassName(
													"com.android.phone",
													"com.android.phone.NetworkSetting");
									startActivity(i);
									finish();
									dialog.dismiss();

								}
							});
					builder.show();
					mainWebView.getSettings().setCacheMode(
							WebSettings.LOAD_CACHE_ELSE_NETWORK);
					progressDialog.cancel();

				}
				Log.e("entered", "finished");

				super.onPageFinished(view, url);
				progressDialog.cancel();
			}

		}
	}

	public void changeText(String message) {
		Log.v("mylog", "changeText is called");
		// JSONObject.quote makes a safe JavaScript string literal: He said "hi" becomes "He said
		// \"hi\"".
		this.mainWebView.loadUrl("javascript:alert(" + JSONObject.quote(message) + ");");
	}

	/**
	 * Example: x=2, y=3 loads "javascript:window.RalsaNixHandler.setResult( addSomething(2,3) )",
	 * so the page's addSomething result goes back through the bridge.
	 */
	public void callJavaScriptFunctionAndGetResultBack(int x, int y) {
		Log.v("mylog", "MainActivity.callJavascriptFunction is called");
		this.mainWebView
				.loadUrl("javascript:window.RalsaNixHandler.setResult( "
						+ "addSomething(" + x + ","
						+ y + ")" + " )");
	}

	/**
	 * Only logs the result passed back from the page.
	 */
	public void javascriptCallFinished(int result) {
		Log.v("mylog", "MainActivity.javascriptCallFinished is called : "
				+ result);
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Every configuration change sends {"type":"orientation_change"} to the page, whatever
		// actually changed.
		JSONObject object = new JSONObject();
		try {
			object.put("type", "orientation_change");

		} catch (Exception e) {

		}
		if (JavaScriptInterface.getInstance() != null)
			JavaScriptInterface.getInstance().sendNotificationInfoToView(object.toString());
	}
}
