/*
 * Tells the page whether a package is installed by running the page's named callback with true or
 * false.
 */
package com.fensaria.muse.command;

import android.net.Uri;

import com.fensaria.muse.Muse;
import com.fensaria.muse.widget.MuseWebViewController;

/**
 * muse://CheckIsAppInstall?package=...&callback=fn answers the page with fn(true) or fn(false).
 */
public class CheckIsAppInstalledCommand implements Command {
	public void execute(MuseWebViewController controller, Uri uri) {
		boolean installed = Muse.hasAppInstalled(uri.getQueryParameter("package"));

		// The callback name is used exactly as given, so package com.example.none with callback
		// installed makes the page run installed(false).
		controller.executeJavascript(uri.getQueryParameter("callback") + "(" + installed + ")");
	}
}
