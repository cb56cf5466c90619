/*
 * Checks, through Muse's static calls, the purchase window, the network test, the listener slots
 * and the current-user call. The purchase test records each session-key request so it can answer
 * them one at a time and watch the progress dialog and the login screen. The listener test sends a
 * page-load error through the login screen's web view client and checks the order of everything
 * collected.
 */
package com.fensaria.muse;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

public class PurchaseAndEventsTest extends MuseTestCase {

    @Test
    public void purchaseWindowAsksForAKeyAndOpensTheBank() {
        initialize();
        Muse.onResume(activity);
        final List<Muse.IUpdateSessionKeyCallback> asked = new ArrayList<Muse.IUpdateSessionKeyCallback>();
        Muse.setSessionKeyUpdator(asked::add);

        // openPurchaseWindow shows a dialog and asks the updator for a key. An empty key closes
        // the dialog and starts nothing.
        Muse.openPurchaseWindow();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        asked.get(0).onComplete("");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        Muse.openPurchaseWindow();
        // A non-empty key opens the login screen on al.aspx, with lc set to the key and re set to
        // the encoded bank page. That page carries the app id, the game id and the server group
        // number.
        asked.get(1).onComplete("key-9");
        String url = startedLoginScreen().getStringExtra("url");
        assertTrue(url.startsWith("https://www.localhost/common/al.aspx?lc=key-9&re=https%3a%2f%2fwww.localhost%2fGames%2fMobile%2fMobileWe5%2fandroid%2fBank%2f"));
        assertTrue(url.endsWith("q_strAppID%3dmobilewe5%26q_strGameID%3d5%26q_nGameServerGroupNo%3d0"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        Muse.setSessionKeyUpdator(null);
        // With no updator, no activity is started.
        Muse.openPurchaseWindow();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void hasNetworkFollowsTheActiveNetwork() {
        initialize();
        assertTrue(Muse.hasNetwork());
        ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A disconnected WiFi network as the active network makes hasNetwork return false.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(Muse.hasNetwork());
    }

    @Test
    public void listenersHoldOneSlotEachAndPageErrorsReachTheNetworkListener() {
        initialize();
        final List<String> events = new ArrayList<String>();
        Muse.setOnGetAwardListener(() -> events.add("award"));
        // Each listener has one slot, so this second call replaces the first one and only "award
        // 2" is recorded.
        Muse.setOnGetAwardListener(() -> events.add("award 2"));
        Muse.setOnLogoutListener(() -> events.add("logout"));
        Muse.setOnNetworkErrorListener(() -> events.add("network"));
        Muse.onGetAward();
        Muse.onLogout();
        // Setting null empties the logout slot, so the second onLogout adds nothing.
        Muse.setOnLogoutListener(null);
        Muse.onLogout();

        LoginActivity.openUrl(activity, "http://app.localhost/Home/Index");
        WebView page = webViewOf(openLoginScreen());
        // Error code -2 reported to the login screen's client reaches the network-error listener.
        shadowOf(page).getWebViewClient().onReceivedError(page, -2, "host lookup", "http://app.localhost/");
        assertEquals("[award 2, logout, network]", events.toString());

        final String[] key = new String[1];
        // No updator is set, because setup cleared it, so the key comes back at once as the empty
        // string.
        Muse.updateSessionKey(k -> key[0] = k);
        assertEquals("", key[0]);
    }

    @Test
    public void getCurrentUserCompletes() {
        final boolean[] completed = new boolean[1];
        // Called without initialize; the callback has already run when getCurrentUser returns.
        Muse.getCurrentUser(() -> completed[0] = true);
        assertTrue(completed[0]);
    }
}
