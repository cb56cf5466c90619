package com.fensaria.muse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.Session;
import com.fensaria.muse.internal.FacebookHelper;
import com.fensaria.muse.internal.MuseInternal;
import com.fensaria.muse.widget.MuseWebView;
import com.fensaria.server.GameServer;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Muse's singletons start empty for each test; the game's server stand-in runs for all of them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MuseTestCase {
    /**
     * Static and made once, because a second server could not bind the same port while the first
     * one is running.
     */
    protected static GameServer server;
    protected Activity activity;

    @Before
    public void resetMuse() throws Exception {
        if (server == null) {
            server = new GameServer("localhost", 443);
        }
        // Each name must match a declared field exactly; otherwise getDeclaredField throws
        // NoSuchFieldException and every test fails in setup.
        setStatic(MuseInternal.class, "instance", null);
        setStatic(Muse.class, "menubar", null);
        setStatic(LoginActivity.class, "instance", null);
        setStatic(FacebookHelper.class, "waiting", null);
        // Clearing LocalBroadcastManager's singleton makes the next getInstance build a new
        // manager, so receivers registered with the old one are no longer reached through it.
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        Muse.setOnLogoutListener(null);
        Muse.setOnGetAwardListener(null);
        Muse.setOnNetworkErrorListener(null);
        Muse.setOnCallbackListener(null);
        Muse.setSessionKeyUpdator(null);
        // With no account signed in, Session.openActiveSession ends in CLOSED_LOGIN_FAILED until a
        // test calls signIn with a user.
        Session.signIn(null, null);
        setStatic(Session.class, "activeSession", null);
        // UnityPlayer.received collects the messages sent to the engine; it is emptied so a test's
        // indices count from zero.
        UnityPlayer.received.clear();
        // setup() takes the activity through create, start and resume, after all the resets above.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * field.set(null, value) works only on static fields; setAccessible lets it reach private
     * ones.
     */
    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * The idle runs the main-looper tasks posted during initialize before the test goes on.
     */
    protected void initialize() {
        Muse.initialize(activity);
        idle();
    }

    protected static void idle() {
        // Runs the tasks that are already due without moving the looper's clock, unlike the
        // idleFor calls in MenubarTest.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds, for at most ten seconds. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Polling covers work done on other threads, such as HTTPS calls to the server, whose
        // results are posted back to the main looper. A condition that never holds fails after
        // about 2000 rounds of 5 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
            idle();
        }
    }

    /** The next activity started through the application, which must be the login screen. */
    protected static Intent startedLoginScreen() {
        // getNextStartedActivity takes the intent off the queue, so each call sees the next one.
        // If no activity was started it returns null, and getComponent then throws
        // NullPointerException.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    protected static LoginActivity openLoginScreen() {
        return Robolectric.buildActivity(LoginActivity.class, startedLoginScreen()).setup().get();
    }

    protected static MuseWebView webViewOf(Activity screen) {
        // The login screen's web view is taken to be the first child of its content frame.
        return (MuseWebView)((ViewGroup)screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    protected static View view(View root, String name) {
        // The id is looked up by name at run time, for example "muse_menubar_button" with the type
        // "id".
        return root.findViewById(MuseInternal.getResourceId(root.getContext(), name, "id"));
    }

    /** Follows a link as the page would; true when the web view does not load it itself. */
    protected static boolean press(MuseWebView webView, String url) {
        // Calls the client's shouldOverrideUrlLoading directly, as a WebView would for a link, so
        // nothing is fetched.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    protected static String lastLoaded(MuseWebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }

    protected CancelableResult login() throws InterruptedException {
        // The one-element array lets the lambda store the result; it stays null if doLogin never
        // calls back.
        final CancelableResult[] result = new CancelableResult[1];
        Muse.doLogin((r, e) -> result[0] = r);
        // Waits, without removing anything from the queue, until doLogin's server round trips have
        // queued the login screen.
        idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class, startedLoginScreen()).setup();
        press(webViewOf(screen.get()), "muse://ToGame?info=vip");
        // The screen is taken to its end and the looper idled so the login callback runs before
        // result[0] is read.
        screen.pause().stop().destroy();
        idle();
        return result[0];
    }
}
