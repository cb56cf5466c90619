/*
 * Starts a view intent for the link's url parameter from the controller's activity, and the device
 * chooses the app that handles it.
 */
package com.fensaria.muse.command;

import android.content.Intent;
import android.net.Uri;

import com.fensaria.muse.widget.MuseWebViewController;

/**
 * muse://ToURL?url=... opens the url in the device's browser.
 */
public class ToUrlCommand implements Command {
	public void execute(MuseWebViewController controller, Uri uri) {
		// getQueryParameter decodes the value, so a url sent as http%3A%2F%2F... arrives as a
		// plain http link.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri.getQueryParameter("url")));

		controller.getActivity().startActivity(intent);
	}
}
