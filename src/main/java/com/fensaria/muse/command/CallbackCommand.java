package com.fensaria.muse.command;

import android.net.Uri;

import com.fensaria.muse.Muse;
import com.fensaria.muse.widget.MuseWebViewController;

/**
 * muse://Callback?key=...&value=... hands the pair to the game's callback listener.
 */
public class CallbackCommand implements Command {
	public void execute(MuseWebViewController controller, Uri uri) {
		Muse.onCallback(uri.getQueryParameter("key"), uri.getQueryParameter("value"));
	}
}
