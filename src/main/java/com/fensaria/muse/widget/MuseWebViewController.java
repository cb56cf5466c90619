/*
 * Holds the web view, an optional activity and a loading dialog, and gives default answers to the
 * client's page events. The dialog is shown when a page starts and dismissed when it finishes, and
 * every load error is reported to Muse as a network error. Subclasses override
 * shouldOverrideLoading and the page hooks, as Menubar does. Until setActivity is given an
 * activity there is no dialog, so showProgress does nothing.
 */
package com.fensaria.muse.widget;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;
import android.webkit.WebView;

import com.fensaria.muse.Muse;

public class MuseWebViewController {
	private static final String TAG = "MuseWebViewController";

	private MuseWebView webView;
	private Dialog progressDialog;
	private Activity activity;

	public MuseWebViewController(MuseWebView webView) {
		this.webView = webView;
	}

	public MuseWebView getWebView() {
		return this.webView;
	}

	public Activity getActivity () {
		return this.activity;
	}

	public void setActivity (Activity activity) {
		// A non-null activity creates a new dialog on every call; passing null keeps the existing
		// dialog.
		this.activity = activity;

		if (activity != null)
			progressDialog = new LoadingDialog(activity);
	}

	public void loadUrl(String url) {
		Log.v(TAG, "[loadUrl] url = " + url);

		// Navigation is done by script inside the current page, so it relies on the JavaScript
		// enabled in MuseWebView.
		this.webView.loadUrl("javascript:location.href='" + url + "'");
	}

	public void executeJavascript(String js) {
		Log.v(TAG, "[executeJavascript] js = " + js);

		this.webView.loadUrl("javascript:" + js);
	}

	public void showProgress(boolean visible) {
		if (this.progressDialog != null) {
			if (visible) {
				this.progressDialog.show();
			} else {
				this.progressDialog.dismiss();
			}
		}
	}

	public void onPageFinished(WebView view, String url) {
		showProgress(false);
	}

	public void onPageStarted(WebView view, String url) {
		showProgress(true);
	}

	public void onRecivedError(WebView view, int errorCode, String description, String failingUrl) {
		Log.v(TAG, "[onRecivedError] : (" + errorCode + ") " + description);

		Muse.onNetworkError();
	}

	public boolean shouldOverrideLoading(WebView view, String url) {
		return false;
	}

	/**
	 * Dropping the dialog makes later showProgress calls do nothing until setActivity is called
	 * again.
	 */
	public void onActivityDestroy () {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
}
