/*
 * WebView subclass that applies the same settings in every constructor, plus a client that passes
 * page events to a MuseWebViewController and filters navigation. Links with the "muse" scheme are
 * run as registered commands against the controller. Other links are first offered to the
 * controller's shouldOverrideLoading, and only http or https links it does not claim load in the
 * view; every other scheme is blocked. SSL errors cancel the load.
 */
package com.fensaria.muse.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fensaria.muse.command.Command;
import com.fensaria.muse.command.CommandExecutor;
import com.fensaria.muse.command.UnsupportedCommandException;

public class MuseWebView extends WebView {
	public MuseWebView(Context context) {
		super(context);

		initDefaultSettings();
	}

	public MuseWebView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initDefaultSettings();
	}

	public MuseWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initDefaultSettings();
	}

	@SuppressLint({"NewApi", "SetJavaScriptEnabled"})
	@SuppressWarnings("deprecation")
	public void initDefaultSettings() {
		this.setBackgroundColor(Color.parseColor("#FFFFFF"));
		this.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		this.setVerticalScrollbarOverlay(true);
		this.setHorizontalScrollbarOverlay(true);
		this.setVerticalScrollBarEnabled(true);
		this.setHorizontalScrollBarEnabled(false);

		WebSettings settings = this.getSettings();

		settings.setJavaScriptEnabled(true);
		settings.setDefaultTextEncodingName("utf-8");
		settings.setSupportZoom(false);
		settings.setBuiltInZoomControls(false);
		settings.setDomStorageEnabled(true);

		// Before Froyo only the boolean plugin switch exists; from Froyo on the PluginState API
		// replaces it.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
			settings.setPluginsEnabled(false);
		else {
			settings.setPluginState(WebSettings.PluginState.OFF);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				this.setLayerType(View.LAYER_TYPE_NONE, null);
		}

		CookieManager cookieManager = CookieManager.getInstance();

		cookieManager.setAcceptCookie(true);
		cookieManager.removeExpiredCookie();

		CookieSyncManager.getInstance().startSync();
	}

	public static class MuseWebViewClient extends WebViewClient {
		private static final String TAG = "WebUIClient";
		private static final String commandScheme = "muse";

		protected MuseWebViewController controller;
		protected CommandExecutor commandExecutor = new CommandExecutor();

		MuseWebViewClient (MuseWebViewController controller) {
			this.controller = controller;
		}

		public void onPageFinished(WebView view, String url) {
			Log.v(TAG, "[onPageFinished] url = " + url);

			this.controller.onPageFinished(view, url);
		}

		@SuppressLint("NewApi")
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.v(TAG, "[onPageStarted] url = " + url);

			this.controller.onPageStarted(view, url);
		}

		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Log.v(TAG, "[onReceivedError] (" + errorCode + ") " + description);

			this.controller.onRecivedError(view, errorCode, description, failingUrl);
		}

		/**
		 * Returning true keeps the WebView from loading the URL itself; false lets it load.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.v(TAG, "[shouldOverrideUrlLoading] url = " + url);

			Uri uri = Uri.parse(url);
			String protocol = uri.getScheme();
			boolean override = true;

			if (protocol.equals(commandScheme)) {
				try {
					// The whole URI is handed to the executor, which resolves it to a registered
					// Command.
					this.commandExecutor.execute(this.controller, uri);
				} catch (UnsupportedCommandException ignored) {
					// An unsupported command is only logged, and override stays true, so the link
					// goes nowhere.
					Log.i(TAG, "Unsupported Command : " + url);
				}
			} else {
				if (this.controller == null || !this.controller.shouldOverrideLoading(view, url)) {
					if (protocol.equals("http") || protocol.equals("https")) {
						override = false;
					} else {
						// Schemes other than muse, http and https, such as "tel:", are blocked and
						// only logged.
						Log.i(TAG, "Unhandled protocol : " + protocol);
					}
				}
			}

			return override;
		}

		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			Log.v(TAG, "[onReceivedSslError] " + error.toString());

			// The load is cancelled and there is no path to proceed, so a page with a certificate
			// problem never shows.
			handler.cancel();
		}

		/**
		 * Adds a command name to the executor, as Menubar does for "ToURL" and "ToBank".
		 */
		public void registerCommand (String command, Command executor) {
			this.commandExecutor.register(command, executor);
		}
	}
}
