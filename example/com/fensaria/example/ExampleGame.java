/*
 * Runs a Muse-hosted Unity game from start to end in one test. It sets UnityPlayer.currentActivity
 * to the test's activity before any UnityHelper call, registers the bridge listeners and starts a
 * login. It then waits for the login screen, presses two page links on it and tears the screen
 * down. Next it opens the purchase window, asks for the push id and prints each message in
 * UnityPlayer.received. It finishes by playing a sound effect and music through AudioExtra.
 */
package com.fensaria.example;

import static org.robolectric.Shadows.shadowOf;

import com.fensaria.WeDoAudio.AudioExtra;
import com.fensaria.muse.LoginActivity;
import com.fensaria.muse.Muse;
import com.fensaria.muse.MuseTestCase;
import com.fensaria.muse.unity.UnityHelper;
import com.fensaria.muse.widget.MuseWebView;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part of a Unity game that uses Muse, run under Robolectric with the game's server
 * stand-in: the calls the game's scripts make, a player on the login screen, and the game's sounds
 * through the audio plug-in. It prints what the engine receives and what the plug-in answers. Start: mvn -B test -Dtest=ExampleGame
 */
public class ExampleGame extends MuseTestCase {

    @Test
    public void play() throws Exception {
        UnityPlayer.currentActivity = activity;
        UnityHelper.initialize();
        Muse.onResume(activity);
        UnityHelper.attachMenubar();
        UnityHelper.setOnLogoutListener(1, 101);
        UnityHelper.setOnGetAwardListener(2, 102);
        UnityHelper.setOnNetworkErrorListener(3, 103);
        UnityHelper.setOnCallbackListener(4, 104);
        UnityHelper.setSessionKeyUpdator();
        // doLogin only starts the login, so the test next waits until an activity intent has been
        // queued and builds the login screen from it.
        UnityHelper.doLogin(5, 105);

        // peekNextStartedActivity leaves the intent queued instead of consuming it.
        idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        ActivityController<LoginActivity> loginScreen = Robolectric.buildActivity(LoginActivity.class, startedLoginScreen()).setup();
        MuseWebView loginPage = webViewOf(loginScreen.get());
        System.out.println("login screen shows " + lastLoaded(loginPage));
        // The Callback link goes to the callback listener set above, and ToGame stores level-12 as
        // the login extra info that is printed once the screen is gone.
        press(loginPage, "muse://Callback?key=welcome&value=first-login");
        press(loginPage, "muse://ToGame?info=level-12");
        // Runs the login screen through the rest of its lifecycle before the stored state is read.
        loginScreen.pause().stop().destroy();
        idle();
        System.out.println("login extra info: " + Muse.getLoginExtraInfo());

        Muse.openPurchaseWindow();
        // getNextStartedActivity consumes the purchase window's intent, and its url extra is what
        // gets printed.
        System.out.println("purchase window opens " + shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("url"));

        // The idle after this call lets the push id request finish before the received messages
        // are listed.
        UnityHelper.getPushNotificationId(6, 106);
        idle();
        for (String message : UnityPlayer.received) {
            System.out.println("engine received: " + message);
        }

        playAudio();
    }

    /** The calls the game's scripts make on the audio plug-in. */
    private void playAudio() throws Exception {
        AudioExtra.SetVolume(activity, 7);
        System.out.println("audio volume: " + AudioExtra.GetVolume(activity));
        // LoadSound gets a 64-byte file from writeFile and returns the sound id that both plays
        // below use.
        int sound = AudioExtra.LoadSound(writeFile("hit.ogg"));
        System.out.println("audio effect " + sound + " played once on stream " + AudioExtra.PlaySound(sound, 1f, false));
        // A second play of the same sound, looped at half volume, whose stream id is then paused
        // and resumed.
        int loop = AudioExtra.PlaySound(sound, 0.5f, true);
        System.out.println("audio effect " + sound + " looped on stream " + loop);
        AudioExtra.PauseSound(loop);
        AudioExtra.ResumeSound(loop);

        String music = writeFile("theme.mp3");
        // Registers a duration of 60000 ms with no preparation delay for this path, so the
        // MediaPlayer shadow knows the file before LoadMusic.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(music), new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioExtra.LoadMusic(music);
        AudioExtra.PlayMusic();
        System.out.println("audio music playing: " + AudioExtra.GetMusicIsPlaying());
        AudioExtra.PauseMusic();
        System.out.println("audio music playing after pause: " + AudioExtra.GetMusicIsPlaying());
        AudioExtra.UnloadMusic();
    }

    /**
     * Writes 64 zero bytes to a file of this name in the activity's files directory, overwriting
     * any earlier one, and returns the absolute path.
     */
    private String writeFile(String name) throws Exception {
        File file = new File(activity.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        return file.getAbsolutePath();
    }
}
