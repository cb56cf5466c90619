package com.fensaria.muse.command;

import android.net.Uri;

import com.fensaria.muse.LoginActivity;
import com.fensaria.muse.Muse;
import com.fensaria.muse.widget.MuseWebViewController;

/**
 * muse://ToURL?url=... from the menubar opens the url in the login screen.
 */
public class OpenUrlCommand implements Command {
	public void execute(MuseWebViewController controller, Uri uri) {
		LoginActivity.openUrl(Muse.getContext(), uri.getQueryParameter("url"));
	}
}
