/*
 * Builds a MuseWebView in onCreate and gets its controller from createWebUIController. It then
 * wraps that controller in the client the view uses and tells the controller when the activity is
 * destroyed.
 */
package com.fensaria.muse.widget;

import android.app.Activity;
import android.os.Bundle;

/**
 * An activity whose content is one MuseWebView, driven by the controller that
 * createWebUIController makes.
 */
public class WebUI extends Activity {
	protected MuseWebView.MuseWebViewClient webViewClient;
	protected MuseWebViewController controller;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MuseWebView webView = new MuseWebView(this);
		controller = createWebUIController(webView);
		controller.setActivity(this);
		webViewClient = new MuseWebView.MuseWebViewClient(controller);
		webView.setWebViewClient(webViewClient);

		setContentView(webView);
	}

	/**
	 * Subclasses override this to supply their own controller, which is created before setActivity
	 * and before the client that wraps it.
	 */
	protected MuseWebViewController createWebUIController(MuseWebView webView) {
		return new MuseWebViewController(webView);
	}

	@Override
	protected void onDestroy() {
		// The controller learns of the destroy before the activity's own teardown runs.
		controller.onActivityDestroy();

		super.onDestroy();
	}
}
