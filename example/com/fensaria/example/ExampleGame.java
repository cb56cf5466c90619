package com.fensaria.example;

import static org.robolectric.Shadows.shadowOf;

import com.fensaria.muse.LoginActivity;
import com.fensaria.muse.Muse;
import com.fensaria.muse.MuseTestCase;
import com.fensaria.muse.unity.UnityHelper;
import com.fensaria.muse.widget.MuseWebView;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part of a Unity game that uses Muse, run under Robolectric with the game's server
 * stand-in: the calls the game's scripts make, and a player on the login screen. It prints what
 * the engine receives. Start: mvn -B test -Dtest=ExampleGame
 */
public class ExampleGame extends MuseTestCase {

    @Test
    public void play() throws Exception {
        UnityPlayer.currentActivity = activity;
        Muse.onResume(activity);

        UnityHelper.initialize();
        UnityHelper.attachMenubar();
        UnityHelper.setOnLogoutListener(1, 101);
        UnityHelper.setOnGetAwardListener(2, 102);
        UnityHelper.setOnNetworkErrorListener(3, 103);
        UnityHelper.setOnCallbackListener(4, 104);
        UnityHelper.setSessionKeyUpdator();
        UnityHelper.doLogin(5, 105);

        idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        ActivityController<LoginActivity> loginScreen = Robolectric.buildActivity(LoginActivity.class, startedLoginScreen()).setup();
        MuseWebView loginPage = webViewOf(loginScreen.get());
        System.out.println("login screen shows " + lastLoaded(loginPage));
        press(loginPage, "muse://Callback?key=welcome&value=first-login");
        press(loginPage, "muse://ToGame?info=level-12");
        loginScreen.pause().stop().destroy();
        idle();
        System.out.println("login extra info: " + Muse.getLoginExtraInfo());

        Muse.openPurchaseWindow();
        System.out.println("purchase window opens " + shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("url"));

        UnityHelper.getPushNotificationId(6, 106);
        idle();
        for (String message : UnityPlayer.received) {
            System.out.println("engine received: " + message);
        }
    }
}
