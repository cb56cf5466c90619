/*
 * Loads an ad for the given controller on a background thread, then displays that ad and tells the
 * controller loading finished on the UI thread, in that order.
 */
package net.jalnedor.appdriver.sdk;

import android.os.AsyncTask;

/**
 * AsyncTask to load and display ad.
 */
class AdLoadTask extends AsyncTask<Void, Void, Void> {

    final AdController controller;
    private final boolean refresh;

    AdLoadTask(AdController controller, boolean refresh) {
        this.controller = controller;
        this.refresh = refresh;
    }

    /**
     * Load ad in background
     */
    @Override
    protected Void doInBackground(Void... params) {
        // Fills controller.adInfo, which onPostExecute later reads, passing the refresh flag
        // through.
        AdController.loadAd(controller, controller.adInfo, refresh, 0);
        return null;
    }

    /**
     * Display ad after loading
     */
    @Override
    protected void onPostExecute(Void result) {
        AdController.displayAd(controller, controller.adInfo);
        // Called only after displayAd returns.
        controller.finishLoad();
    }
}
