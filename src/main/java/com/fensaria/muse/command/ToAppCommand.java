package com.fensaria.muse.command;

import android.net.Uri;

import com.fensaria.muse.internal.MuseInternal;
import com.fensaria.muse.widget.MuseWebViewController;

/**
 * muse://ToApp?package=... launches the app, or opens its store page when it is not installed.
 */
public class ToAppCommand implements Command {
	public void execute(MuseWebViewController controller, Uri uri) {
		MuseInternal.getInstance().launchAppOrOpenAppWebPage(uri.getQueryParameter("package"));
	}
}
