/*
 * Passes one page command on to Muse.openAppWebPage, ignoring the controller.
 */
package com.fensaria.muse.command;

import android.net.Uri;

import com.fensaria.muse.Muse;
import com.fensaria.muse.widget.MuseWebViewController;

/**
 * muse://ToStore?package=... opens the app's store page.
 */
public class ToStoreCommand implements Command {
	public void execute(MuseWebViewController controller, Uri uri) {
		// Null when the link has no package parameter.
		Muse.openAppWebPage(uri.getQueryParameter("package"));
	}
}
