package com.fensaria.muse.command;

import android.net.Uri;

import com.fensaria.muse.widget.MuseWebViewController;

/**
 * One page command, reached by a link muse://Name?key=value.
 */
public interface Command {
	void execute(MuseWebViewController controller, Uri uri);
}
