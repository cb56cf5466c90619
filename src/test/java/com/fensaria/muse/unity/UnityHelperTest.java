/*
 * Drives Muse through UnityHelper. Each call takes two numbers: as UnityPlayer.received shows, the
 * first one starts the message sent to the engine and the second is the id inside its JSON. For
 * example, setOnCallbackListener(4, 8) yields "4 {"id":8,...}". The first test collects a
 * callback, the login result, the logout listener, the logout result and a push id, in that order.
 * The second checks that the session key set for the engine is the one the purchase window uses.
 */
package com.fensaria.muse.unity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.fensaria.muse.Muse;
import com.fensaria.muse.MuseTestCase;
import com.fensaria.muse.widget.MuseWebView;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class UnityHelperTest extends MuseTestCase {

    @Test
    public void callbacksReachTheEngineAsJson() throws Exception {
        UnityPlayer.currentActivity = activity;
        UnityHelper.initialize();
        idle();
        UnityHelper.attachMenubar();
        UnityHelper.setOnLogoutListener(3, 7);
        UnityHelper.setOnCallbackListener(4, 8);

        UnityHelper.doLogin(1, 5);
        idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        MuseWebView page = webViewOf(openLoginScreen());
        press(page, "muse://Callback?key=gift&value=3");
        // The callback's value arrives as the string "3" under param. It is the only entry because
        // setup emptied received.
        assertEquals("[4 {\"id\":8,\"name\":\"gift\",\"param\":\"3\"}]", UnityPlayer.received.toString());
        press(page, "muse://ToGame?info=vip");
        idle();
        assertEquals("1 {\"id\":5,\"status\":0,\"error\":\"\"}", UnityPlayer.received.get(1));

        // The logout listener's message (3, id 7) comes before the logout result (2, id 6). Logout
        // calls the server, so the test polls until both have arrived.
        UnityHelper.doLogout(2, 6);
        idleUntil(() -> UnityPlayer.received.size() == 4);
        assertEquals("3 {\"id\":7}", UnityPlayer.received.get(2));
        assertEquals("2 {\"id\":6,\"status\":0,\"error\":\"\"}", UnityPlayer.received.get(3));

        UnityHelper.getPushNotificationId(9, 10);
        // The push id is answered at once, with a 32-digit hex regId.
        assertTrue(UnityPlayer.received.get(4).matches("9 \\{\"id\":10,\"status\":0,\"error\":\"\",\"regId\":\"[0-9a-f]{32}\"\\}"));
    }

    @Test
    public void sessionKeyUpdatorAsksTheEngine() {
        UnityPlayer.currentActivity = activity;
        UnityHelper.initialize();
        idle();
        Muse.onResume(activity);
        Muse.setSessionKey("engine-key");
        // The updator installed by UnityHelper hands back the key given to Muse.setSessionKey, and
        // the purchase window puts that key into its url as lc.
        UnityHelper.setSessionKeyUpdator();
        Muse.openPurchaseWindow();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("url").contains("lc=engine-key&"));
    }
}
