/*
 * Maps one page command to Muse.openPurchaseWindow; neither the controller nor the link's query
 * parameters are used.
 */
package com.fensaria.muse.command;

import android.net.Uri;

import com.fensaria.muse.Muse;
import com.fensaria.muse.widget.MuseWebViewController;

/**
 * muse://ToBank opens the purchase window.
 */
public class ToBankCommand implements Command {
	public void execute(MuseWebViewController controller, Uri uri) {
		Muse.openPurchaseWindow();
	}
}
