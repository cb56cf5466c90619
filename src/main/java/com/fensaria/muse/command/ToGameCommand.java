package com.fensaria.muse.command;

import android.net.Uri;

import com.fensaria.muse.LoginActivity;
import com.fensaria.muse.internal.MuseInternal;
import com.fensaria.muse.widget.MuseWebViewController;

/**
 * muse://ToGame?info=... keeps the login extra info and lets the game start.
 */
public class ToGameCommand implements Command {
	public void execute(MuseWebViewController controller, Uri uri) {
		MuseInternal.getInstance().setLoginExtraInfo(uri.getQueryParameter("info"));

		((LoginActivity)controller.getActivity()).onStartGame();
	}
}
