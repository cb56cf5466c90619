package com.fensaria.muse.command;

import android.net.Uri;

import com.fensaria.muse.widget.MuseWebViewController;

/**
 * muse://Loading?show=1 shows the progress dialog, show=0 hides it.
 */
public class LoadingCommand implements Command {
	public void execute(MuseWebViewController controller, Uri uri) {
		controller.showProgress("1".equals(uri.getQueryParameter("show")));
	}
}
