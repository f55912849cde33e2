/*
 * Bridges a WebView page and MainActivity in both directions. Annotated methods are callable from
 * page JavaScript and forward results or text to the activity. sendNotificationInfoToView goes the
 * other way and runs a JavaScript handler in the page. getInstance keeps one shared instance,
 * created by the first two-argument call.
 */
package com.ralsanix.android.javascript;

import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

import com.ralsanix.android.activity.MainActivity;

public class JavaScriptInterface {

	protected WebView mWebView;
	protected MainActivity parentActivity;
	protected static JavaScriptInterface jsInterface;
		
	public static JavaScriptInterface getInstance(
			MainActivity activity, WebView webView) 
	{
		// Only the first call's activity and WebView are kept; later calls with other arguments
		// still get that first instance.
		if( jsInterface == null )
		{
			jsInterface = new JavaScriptInterface(activity, webView);
		}
		return jsInterface;
	}

	/**
	 * Null until the two-argument getInstance has been called.
	 */
	public static JavaScriptInterface getInstance() {
		return jsInterface;
	}

	public JavaScriptInterface(MainActivity parentActivity, WebView mWebView) {
		this.parentActivity = parentActivity;
		this.mWebView = mWebView;
	}


	@JavascriptInterface
	public void setResult(int result) {
		Log.v("mylog", "JavaScriptHandler.setResult is called : " + result);
        parentActivity.javascriptCallFinished(result);
	}

	@JavascriptInterface
	public void calcSomething(int a, int b) {
	    // For a=3, b=4 the activity receives "Result is : 12"; int multiplication wraps on
	    // overflow.
	    parentActivity.changeText("Result is : " + a*b);
	}
	
	// return type is also acceptable
	@JavascriptInterface
	public String modifyString(final String str) {
		// For "abc" the page gets back "abc from Java side".
		return str+" from Java side";
	}
	
	public void sendNotificationInfoToView(final String message) {
		try 
		{
			// loadUrl must run on the WebView's UI thread, so the call is posted rather than made
			// directly from the caller's thread.
			mWebView.post(new Runnable() {

				@Override
				public void run() 
				{
					Log.v("mylog", "Executing with message = " + message);
					// pass the message as a quoted JavaScript string literal
					mWebView.loadUrl("javascript:window.RalsaNixMobileAppHandler.handleMessage("
							+ JSONObject.quote(String.valueOf(message)) + ");");
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
