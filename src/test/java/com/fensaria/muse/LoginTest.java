/*
 * Runs the login flow and the login screen against the local game server. doLogin opens the login
 * screen, and its ToGame link ends the login and stores the session and extra info. The other
 * tests cover the login errors, each page command, the menubar's response to sdk_type links, the
 * parameters added to the app's own links, logout, back to lobby, and lifecycle calls reaching
 * Facebook and the server's tokens.
 */
package com.fensaria.muse;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.facebook.Session;
import com.fensaria.muse.internal.MuseInternal;
import com.fensaria.muse.widget.Menubar;
import com.fensaria.muse.widget.MuseWebView;
import com.fensaria.server.GameServer;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends MuseTestCase {

    @Test
    public void loginOpensTheServersPageStoresSessionAndEndsOnToGame() throws Exception {
        initialize();
        // A one-element array lets the lambda write the result.
        final CancelableResult[] result = new CancelableResult[1];
        Muse.doLogin((r, e) -> result[0] = r);
        // doLogin answers later, so the test first waits until a login screen intent is queued.
        idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        LoginActivity screen = openLoginScreen();

        // The first page is the server's login page, loaded through a javascript location change.
        assertEquals("javascript:location.href='https://app.localhost/Home/Login?ad=mobilewe5'", lastLoaded(webViewOf(screen)));
        // No result exists until the page sends ToGame.
        assertNull(result[0]);
        // ToGame must finish the screen, store vip as the extra info and, once the looper runs,
        // answer the callback with success.
        assertTrue(press(webViewOf(screen), "muse://ToGame?info=vip"));
        idle();
        assertEquals(CancelableResult.success, result[0]);
        assertTrue(screen.isFinishing());
        assertFalse(Muse.getSessionKey().isEmpty());
        assertEquals("vip", Muse.getLoginExtraInfo());
        assertFalse(MuseInternal.getInstance().getMemberNo().isEmpty());
        assertTrue(MuseInternal.getInstance().isGameStarted());
    }

    @Test
    public void aSecondLoginEndsItsCallbackOnce() throws Exception {
        initialize();
        login();
        final int[] ends = new int[1];
        Muse.doLogin((r, e) -> ends[0]++);
        idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        press(webViewOf(openLoginScreen()), "muse://ToGame?info=vip");
        idle();
        // The second login's callback must run exactly once.
        assertEquals(1, ends[0]);
    }

    /**
     * Starts a login that is expected to fail and returns its error message, with the callback
     * also asserting that the result is error.
     */
    private static String loginError() throws InterruptedException {
        final String[] error = new String[1];
        Muse.doLogin((r, e) -> {
            assertEquals(CancelableResult.error, r);
            error[0] = e.getMessage();
        });
        idleUntil(() -> error[0] != null);
        return error[0];
    }

    @Test
    public void loginErrorsReachTheCallback() throws Exception {
        initialize();
        ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the login fails with no network, and the original network info is
        // put back afterwards.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("no network", loginError());
        shadowOf(cm).setActiveNetworkInfo(network);

        // With the server stopped the connection is refused, and the finally block rebuilds the
        // server on port 443 even when an assert fails.
        server.stop();
        try {
            assertTrue(loginError().contains("refused"));
            HttpServer noUa = GameServer.create(443);
            // A server on the same port answers every path with 200 and a small JSON body, and the
            // login then fails with a message that mentions UA.
            noUa.createContext("/", exchange -> {
                byte[] body = "{\"ST\":\"t\",\"RD\":\"k\"}".getBytes();
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            noUa.start();
            assertTrue(loginError().contains("UA"));
            noUa.stop(0);
        } finally {
            server = new GameServer("localhost", 443);
        }

        // Resets MuseInternal's static instance by reflection and initializes a new one with a
        // context that answers null for the wifi service, so the login fails with could not get
        // wifi mac.
        setStatic(MuseInternal.class, "instance", null);
        MuseInternal.getInstance().initialize(new ContextWrapper(activity.getApplicationContext()) {
            @Override
            public Object getSystemService(String name) {
                return Context.WIFI_SERVICE.equals(name) ? null : super.getSystemService(name);
            }
        });
        assertEquals("could not get wifi mac", loginError());
    }

    @Test
    public void loginScreenRunsThePagesCommands() throws Exception {
        initialize();
        // The menubar is attached to the host activity first so its visibility can be checked
        // after the login screen closes.
        Muse.attachMenubar(activity);
        LoginActivity.openUrl(activity, "http://example.com/page");
        LoginActivity screen = openLoginScreen();
        MuseWebView page = webViewOf(screen);
        List<String> callbacks = new ArrayList<String>();
        Muse.setOnCallbackListener((key, value) -> callbacks.add(key + "=" + value));

        // The url parameter is percent-encoded and must arrive decoded in the browser intent.
        press(page, "muse://ToURL?url=http%3A%2F%2Fexample.com%2Fnews");
        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://example.com/news", browser.getDataString());
        // ToService loads the url in the same page through a javascript location change.
        press(page, "muse://ToService?url=http%3A%2F%2Fexample.com%2Fshop");
        assertEquals("javascript:location.href='http://example.com/shop'", lastLoaded(page));
        press(page, "muse://CheckIsAppInstall?package=com.example.none&callback=installed");
        assertEquals("javascript:installed(false)", lastLoaded(page));
        // For a package that is not installed, ToApp opens its store page instead.
        press(page, "muse://ToApp?package=com.example.none");
        assertEquals("market://details?id=com.example.none", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        press(page, "muse://ToStore?package=com.example.game");
        assertEquals("market://details?id=com.example.game", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        press(page, "muse://Callback?key=gift&value=3");
        assertEquals("[gift=3]", callbacks.toString());
        press(page, "muse://Loading?show=1");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        press(page, "muse://Loading?show=0");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // An unknown command name still makes press answer true, and no exception reaches the
        // test.
        assertTrue(press(page, "muse://NoSuchCommand"));

        // Back does not close the login screen, so the test finishes it directly and the menubar
        // then shows again on the host.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        screen.finish();
        idle();
        assertTrue(Muse.getMenubar().isVisible());
        // The bar's button is looked up by name in the host's content view.
        assertNotNull(view(activity.findViewById(android.R.id.content), "muse_menubar_button"));
    }

    @Test
    public void loginScreenDrivesTheBarAndAddsTheAppsParametersToOwnServerLinks() throws Exception {
        initialize();
        LoginActivity.openUrl(activity, "http://app.localhost/Home/Login");
        LoginActivity screen = openLoginScreen();
        MuseWebView page = webViewOf(screen);
        Menubar bar = Muse.getMenubar();
        idle();
        // On the app's own login page the bar starts hidden.
        assertFalse(bar.isVisible());

        // sdk_type 1 shows the bar opened, 2 shows it closed, 9 hides it, and a link with no
        // sdk_type shows it closed, and press answers false for these.
        assertFalse(press(page, "http://example.com/?sdk_type=1"));
        idle();
        assertTrue(bar.isVisible() && bar.isOpened());
        press(page, "http://example.com/?sdk_type=2");
        idle();
        assertTrue(bar.isVisible() && !bar.isOpened());
        press(page, "http://example.com/?sdk_type=9");
        idle();
        assertFalse(bar.isVisible());
        press(page, "http://example.com/");
        idle();
        assertTrue(bar.isVisible() && !bar.isOpened());

        // A link to the app's own server makes press answer true and is reloaded with av, ad,
        // dost, sg, mn, local and gid added. Pressing the reloaded link answers false, so it is
        // not extended a second time.
        assertTrue(press(page, "http://app.localhost/Home/Event?x=1"));
        assertTrue(lastLoaded(page).startsWith("http://app.localhost/Home/Event?x=1&av=1.0&ad=mobilewe5&dost=Android&sg=0&mn=&local="));
        assertTrue(lastLoaded(page).endsWith("&gid=5"));
        assertFalse(press(page, lastLoaded(page)));
        assertFalse(press(page, "http://www.localhost/Games/Mobile/Bank/index.aspx"));
        assertFalse(press(page, "http://www.localhost/common/al.aspx?lc=k"));
    }

    @Test
    public void logoutClearsTheSessionAndAnEmReplyIsAnError() throws Exception {
        initialize();
        login();
        final int[] logouts = new int[1];
        Muse.setOnLogoutListener(() -> logouts[0]++);
        final List<String> results = new ArrayList<String>();
        Muse.IDoLogoutCallback logout = (r, e) -> results.add(r + (e != null ? " " + e.getMessage() : ""));
        Muse.doLogout(logout);
        // Logout answers later, so the test waits for the first result.
        idleUntil(() -> results.size() == 1);

        assertEquals("success", results.get(0));
        assertEquals(1, logouts[0]);
        // A successful logout runs the logout listener once, empties the session key, ends the
        // game and opens the lobby url in the login screen.
        assertEquals("", Muse.getSessionKey());
        assertFalse(MuseInternal.getInstance().isGameStarted());
        assertEquals("https://app.localhost/Home/Index", startedLoginScreen().getStringExtra("url"));

        // A second logout, with the session already gone, gets the server's error both in the
        // callback and as a toast, and the listener does not run again.
        Muse.doLogout(logout);
        idleUntil(() -> results.size() == 2);
        assertEquals("error unknown session token", results.get(1));
        assertEquals("unknown session token", ShadowToast.getTextOfLatestToast());
        assertEquals(1, logouts[0]);
    }

    @Test
    public void backToLobbyOpensTheLobbyInTheLoginScreen() {
        initialize();
        // backToLobby opens the same lobby url that logout opens.
        Muse.backToLobby();
        assertEquals("https://app.localhost/Home/Index", startedLoginScreen().getStringExtra("url"));
    }

    @Test
    public void lifecycleReachesFacebookAndDestroyClosesTheApp() throws Exception {
        initialize();
        Muse.onResume(activity);
        assertSame(activity, MuseInternal.getInstance().getCurrentActivity());

        Session.signIn(() -> "Ann", null);
        final int[] answers = new int[1];
        Muse.getFacebookMe(activity, (r, e, user) -> answers[0]++);
        // A request made while signed in and then paused gets no answer until onResume delivers
        // it.
        Muse.onPause();
        idle();
        assertEquals(0, answers[0]);
        Muse.onResume(activity);
        idle();
        assertEquals(1, answers[0]);
        Bundle state = new Bundle();
        Muse.onSaveInstanceState(state);
        // onSaveInstanceState stores the session state under the Session's bundle key.
        assertEquals("OPENED", state.getString("com.facebook.Session.state"));

        // After a login the server holds one token, and onDestroy must lead to its removal, which
        // idleUntil waits for.
        login();
        assertEquals(1, server.tokens.size());
        Muse.onDestroy();
        idleUntil(() -> server.tokens.isEmpty());
    }
}
