/*
 * Robolectric tests drive MainActivity from launch through the Play services check, GCM
 * registration, WebView navigation and errors, push delivery, rotation and the JavaScript bridge.
 * They assert on what the shadows record: loaded URLs, dialogs, started intents, toasts and stored
 * preferences. Most tests call startRegistered, which marks Play services as installed before
 * launch, runs the registration service the activity queued and idles the main looper so the token
 * broadcast reaches the activity. Static singletons are cleared before each test so no state
 * carries over from an earlier activity.
 */
package com.ralsanix.android.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.ralsanix.android.R;
import com.ralsanix.android.gcm.GcmIntentService;
import com.ralsanix.android.gcm.MyGcmListenerService;
import com.ralsanix.android.helper.Preferences;
import com.ralsanix.android.javascript.JavaScriptInterface;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * First page the activity loads; after registration it is expected with "&registrationId=" and
	 * the token appended.
	 */
	private static final String START = "https://my.helpchat.example/agent/choose-domain?to=login";
	private final Context context = RuntimeEnvironment.getApplication();
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private WebView web;

	@Before
	public void resetBridge() {
		// the app keeps one JavaScriptInterface and one LocalBroadcastManager per process; each test is a new process
		ReflectionHelpers.setStaticField(JavaScriptInterface.class, "jsInterface", null);
		// A kept instance could still hold receivers registered by an earlier test's activity, and
		// broadcasts would reach them.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
	}

	private void start() {
		// setup() runs create, start and resume and makes the activity visible, so the launch code
		// has already run on return.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		web = activity.findViewById(R.id.mainWebView);
	}

	/** Starts with Play services installed and runs the registration that the start asked for. */
	private void startRegistered() {
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		// Must happen before start(): the shadowed Play services check counts them available only
		// when this package is installed.
		shadowOf(context.getPackageManager()).installPackage(gms);
		start();
		Intent register = shadowOf(activity).getNextStartedService();
		// Robolectric only records started services, so the queued register intent is run here by
		// hand; idle() then delivers the token broadcast posted to the main looper.
		Robolectric.buildIntentService(GcmIntentService.class, register).create().handleIntent();
		idle();
	}

	private void setOffline() {
		// With no active network the activity treats the device as offline.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String lastUrl() {
		return shadowOf(web).getLastLoadedUrl();
	}

	private WebViewClient client() {
		return shadowOf(web).getWebViewClient();
	}

	private static String toPage(String json) {
		// Expected javascript: URL for a message to the page; JSONObject.quote turns
		// {"type":"orientation_change"} into a quoted, escaped JS string argument.
		return "javascript:window.RalsaNixMobileAppHandler.handleMessage(" + JSONObject.quote(json) + ");";
	}

	/** Checks that the latest dialog is the offline dialog, then taps Retry. */
	private void retryOfflineDialog() {
		android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("No internet connection!", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		// While offline the WebView is set to serve cached pages first.
		assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, web.getSettings().getCacheMode());
		dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
		idle();
		// Retry opens the phone's network settings and finishes the activity, so the page is not
		// retried in place.
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.android.phone.NetworkSetting", settings.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void startOpensWebViewAndRecordsFirstRun() {
		start();
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
		// The WebView sits directly in the container with id a.
		assertSame(activity.findViewById(R.id.a), web.getParent());
		RoboWebSettings settings = (RoboWebSettings) web.getSettings();
		assertTrue(settings.getJavaScriptEnabled());
		assertTrue(settings.getDomStorageEnabled());
		assertTrue(settings.getAppCacheEnabled());
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
		assertEquals("Please wait... ", shadowOf(progress).getMessage());
		// The default is true, so false can only come from the activity writing the flag on first
		// launch.
		assertFalse(activity.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).getBoolean("isFirstRun", true));
	}

	@Test
	public void offlineStartOffersRetry() {
		setOffline();
		start();
		retryOfflineDialog();
	}

	@Test
	public void registrationLoadsWebAppWithToken() throws Exception {
		startRegistered();
		// Throws NameNotFoundException, failing the test, unless GcmIntentService is declared in
		// the manifest.
		context.getPackageManager().getServiceInfo(new ComponentName(context, GcmIntentService.class), 0);
		String token = Preferences.getString(Preferences.PrefType.GCM_Id, context);
		assertNotNull(token);
		assertEquals(START + "&registrationId=" + token, lastUrl());
		assertTrue(shadowOf(web).getJavascriptInterface("RalsaNixHandler") instanceof JavaScriptInterface);
	}

	@Test
	public void missingPlayServicesShowsGoogleErrorDialog() {
		start();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// No gms package is installed, so the shadow reports SERVICE_MISSING: an error dialog
		// shows, no registration is started and no page loads.
		assertNull(shadowOf(activity).getNextStartedService());
		assertNull(lastUrl());
	}

	@Test
	public void laterRunOpensKeptUrlWithoutStaleRegistration() {
		// The first launch clears isFirstRun, so the next launch is a later run that reads the
		// kept URL.
		start();
		Preferences.add(Preferences.PrefType.url, "https://team.helpchat.example/tickets?registrationId=old&id=7", context);
		startRegistered();
		String token = Preferences.getString(Preferences.PrefType.GCM_Id, context);
		// Trace: registrationId=old is cut out, leaving "?&id=7", and then "&registrationId=" plus
		// the new token is appended.
		assertEquals("https://team.helpchat.example/tickets?&id=7&registrationId=" + token, lastUrl());
	}

	@Test
	public void navigationKeepsHelpchatHostsButNotMyHelpchatAndOpensOtherSitesInBrowser() {
		startRegistered();
		String kept = "https://team.helpchat.example/tickets";
		// Helpchat hosts stay in the WebView: the client loads them itself and shows the progress
		// dialog, and the last assert shows this URL is the one kept.
		assertTrue(client().shouldOverrideUrlLoading(web, kept));
		assertEquals(kept, lastUrl());
		assertTrue(ShadowDialog.getShownDialogs().get(0).isShowing());
		// my.helpchat also loads in place but is not kept, so the stored URL stays the team one.
		client().shouldOverrideUrlLoading(web, "https://my.helpchat.example/agent");
		assertEquals("https://my.helpchat.example/agent", lastUrl());
		String facebook = "https://www.facebook.com/dialog/oauth?redirect_uri=https://team.helpchat.example/";
		// Facebook loads in place even though its redirect names a helpchat host.
		client().shouldOverrideUrlLoading(web, facebook);
		assertEquals(facebook, lastUrl());
		String outside = "https://example.org/?next=team.helpchat.example";
		// A helpchat name in the query does not count: this URL goes to the browser via
		// ACTION_VIEW, and the WebView keeps its last URL.
		assertTrue(client().shouldOverrideUrlLoading(web, outside));
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(outside, browser.getDataString());
		assertEquals(facebook, lastUrl());
		assertEquals(kept, Preferences.getString(Preferences.PrefType.url, context));
	}

	@Test
	public void pageFinishedReloadsAfterFacebookElseCancelsProgressOrWarnsOffline() {
		startRegistered();
		String current = "https://team.helpchat.example/tickets";
		// Gives the WebView a current URL for the reload to return to.
		web.loadDataWithBaseURL(null, "", "text/html", "UTF-8", current);
		// Finishing the Facebook connect page reloads the page the WebView was on.
		client().onPageFinished(web, "http://www.facebook.com/connect/connect_to_external_page_widget_loggedin.php?x=1");
		assertEquals(current, lastUrl());
		client().onPageFinished(web, START);
		// Any other finished page dismisses the progress dialog while online, or shows the offline
		// dialog when offline.
		assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
		setOffline();
		client().onPageFinished(web, START);
		retryOfflineDialog();
	}

	@Test
	public void loadErrorFallsBackToMainHtmlThenEmptyPageElseRetriesNetwork() {
		startRegistered();
		// Fallback chain: a failing app URL gives main.html, a failing main.html gives empty data,
		// and any other failing URL starts registration again.
		client().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "", "http://HTML5app.com/app/");
		assertEquals("http://HTML5app.com/app/main.html", lastUrl());
		client().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "", "http://HTML5app.com/app/main.html");
		assertEquals("", shadowOf(web).getLastLoadData().data);
		client().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "", START);
		assertNotNull(shadowOf(activity).getNextStartedService());
	}

	@Test
	public void backKeyGoesBackInHistoryElseFinishes() {
		startRegistered();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// With no history, back finishes the activity; with two entries it calls goBack once.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertTrue(activity.isFinishing());
		shadowOf(web).pushEntryToHistory(START);
		shadowOf(web).pushEntryToHistory("https://team.helpchat.example/tickets");
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(1, shadowOf(web).getGoBackInvocations());
	}

	/** Delivers a push message to the listener as GCM does and returns the notification's intent. */
	private Intent deliverPush(String message) {
		// Built like GCM's receive intent; resolveService proves the manifest routes this action
		// to MyGcmListenerService before the stub's onStartCommand hands the extras to
		// onMessageReceived.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(context.getPackageName())
				.putExtra("from", "gcm").putExtra("message", message);
		assertEquals(MyGcmListenerService.class.getName(), context.getPackageManager().resolveService(push, 0).serviceInfo.name);
		Robolectric.buildService(MyGcmListenerService.class, push).create().startCommand(0, 1);
		idle();
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Returns the intent saved in the notification's PendingIntent, that is, what a tap would
		// start.
		return shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
	}

	@Test
	public void pushMessageShowsToastOnceAndNotificationOpeningMainActivity() {
		startRegistered();
		// Pausing and resuming must not leave the push receiver registered twice, as the single
		// toast below confirms.
		controller.pause().resume();
		Intent tap = deliverPush("{\"id\":1}");
		assertEquals("Push notification is received!", ShadowToast.getTextOfLatestToast());
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("{\"id\":1}", tap.getStringExtra("message"));
		assertFalse(tap.getBooleanExtra("is_app_in_background", true));
		// After destroy the receiver must be gone, so a further broadcast adds no toast.
		controller.pause().stop().destroy();
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("pushNotification"));
		idle();
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void notificationTapInForegroundSendsMessageToPage() throws Exception {
		startRegistered();
		// singleTop makes a tap reach the running activity through onNewIntent, which
		// controller.newIntent simulates.
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP,
				context.getPackageManager().getActivityInfo(activity.getComponentName(), 0).launchMode);
		controller.newIntent(deliverPush("{\"id\":1}"));
		idle();
		assertEquals(toPage("{\"type\":\"foreground_click\",\"message\":{\"id\":1}}"), lastUrl());
		String before = lastUrl();
		controller.newIntent(deliverPush(" "));
		idle();
		// A blank message loads nothing new.
		assertEquals(before, lastUrl());
	}

	@Test
	public void rotationIsSentToPageOnceItIsOpen() {
		Configuration landscape = new Configuration(context.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		start();
		controller.configurationChange(landscape);
		// Before the page is open, a rotation sends nothing.
		assertNull(lastUrl());
		controller.pause().stop().destroy();
		startRegistered();
		controller.configurationChange(landscape);
		idle();
		// The same instance means the activity handles the change itself instead of being
		// recreated.
		assertSame(activity, controller.get());
		assertEquals(toPage("{\"type\":\"orientation_change\"}"), lastUrl());
	}

	@Test
	public void pageCallsJavaThroughBridge() {
		startRegistered();
		JavaScriptInterface bridge = (JavaScriptInterface) shadowOf(web).getJavascriptInterface("RalsaNixHandler");
		bridge.setResult(5);
		assertTrue(ShadowLog.getLogsForTag("mylog").stream()
				.anyMatch(log -> log.msg.equals("MainActivity.javascriptCallFinished is called : 5")));
		bridge.calcSomething(2, 3);
		// calcSomething(2, 3) reports 6, the product, through an alert URL.
		assertEquals("javascript:alert(\"Result is : 6\");", lastUrl());
		assertEquals("hi from Java side", bridge.modifyString("hi"));
	}

	@Test
	public void javaAsksPageForResult() {
		startRegistered();
		activity.callJavaScriptFunctionAndGetResultBack(1, 2);
		// The page evaluates addSomething(1,2) and returns the value through the bridge's
		// setResult.
		assertEquals("javascript:window.RalsaNixHandler.setResult( addSomething(1,2) )", lastUrl());
	}
}
