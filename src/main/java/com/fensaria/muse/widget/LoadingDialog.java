package com.fensaria.muse.widget;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * A spinner over the activity while a page or a request is loading.
 */
public class LoadingDialog extends Dialog {
	public LoadingDialog(Activity activity) {
		super(activity);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setCancelable(false);
		setContentView(new ProgressBar(activity));
	}
}
