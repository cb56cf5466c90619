// Stand-in for the ad SDK's controller (an ad service, not rebuilt here): it notes each step of a
// load, and whether it ran on the UI thread, in steps.
package net.jalnedor.appdriver.sdk;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdController {
	final String adInfo;

	public final List<String> steps = Collections.synchronizedList(new ArrayList<String>());

	public AdController(String adInfo) {
		this.adInfo = adInfo;
	}

	private void step(String name) {
		steps.add(name + (Looper.myLooper() == Looper.getMainLooper() ? " on ui thread" : " off ui thread"));
	}

	static void loadAd(AdController controller, String adInfo, boolean refresh, int attempt) {
		controller.step("load " + adInfo + (refresh ? " refresh" : ""));
	}

	static void displayAd(AdController controller, String adInfo) {
		controller.step("display " + adInfo);
	}

	void finishLoad() {
		step("finish");
	}
}
