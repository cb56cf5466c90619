package com.fensaria.muse.command;

import android.net.Uri;

import com.fensaria.muse.widget.MuseWebViewController;

/**
 * muse://ToService?url=... loads the url in this screen.
 */
public class ToServiceCommand implements Command {
	public void execute(MuseWebViewController controller, Uri uri) {
		controller.loadUrl(uri.getQueryParameter("url"));
	}
}
