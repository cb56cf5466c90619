/*
 * Checks AudioExtra against Robolectric's audio shadows. The volume must be clamped to the music
 * stream's range. Effects and music loaded from small files must reach the SoundPool and
 * MediaPlayer shadows with the expected settings and positions.
 */
package com.fensaria.WeDoAudio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioExtraTest {

    /**
     * Writes a 64-byte file under the app's files directory and returns its path, so the loads
     * have a real file.
     */
    private static String makeFile(Application app, String name) throws Exception {
        File file = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        return file.getAbsolutePath();
    }

    @Test
    public void volumeIsClampedToTheStreamsRange() {
        Application app = RuntimeEnvironment.getApplication();
        int max = ((AudioManager)app.getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Using the audio manager's maximum, max + 5 reads back as max, -3 reads back as 0, and 2
        // stays 2.
        AudioExtra.SetVolume(app, max + 5);
        assertEquals(max, AudioExtra.GetVolume(app));
        AudioExtra.SetVolume(app, -3);
        assertEquals(0, AudioExtra.GetVolume(app));
        AudioExtra.SetVolume(app, 2);
        assertEquals(2, AudioExtra.GetVolume(app));
    }

    @Test
    public void effectsAndMusicPlayFromFiles() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String effect = makeFile(app, "hit.ogg");
        int sound = AudioExtra.LoadSound(effect);
        int stream = AudioExtra.PlaySound(sound, 0.5f, true);
        AudioExtra.PauseSound(stream);
        AudioExtra.ResumeSound(stream);
        AudioExtra.PlaySound(sound, 1f, false);
        AudioExtra.UnloadSound(sound);
        // soundPool is a private static field, so it is read by reflection to reach its shadow's
        // record of plays.
        Field pool = AudioExtra.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        List<ShadowSoundPool.Playback> played = shadowOf((SoundPool)pool.get(null)).getPathPlaybacks(effect);
        // The looped play records left and right volume 0.5, priority 1, loop -1 and rate 1, and
        // the single play records loop 0 at full volume.
        assertEquals(new ShadowSoundPool.Playback(sound, 0.5f, 0.5f, 1, -1, 1f), played.get(0));
        assertEquals(new ShadowSoundPool.Playback(sound, 1f, 1f, 1, 0, 1f), played.get(1));

        String music = makeFile(app, "theme.mp3");
        // The path gets a 60000 ms duration with no preparation delay before LoadMusic, so the
        // MediaPlayer shadow knows the file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(music), new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioExtra.LoadMusic(music);
        AudioExtra.PlayMusic();
        assertTrue(AudioExtra.GetMusicIsPlaying());
        AudioExtra.MusicSeekTo(1500);
        // Runs the main looper so the seek completes before the position is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1500, AudioExtra.GetMusicPlayPosition());
        AudioExtra.PauseMusic();
        assertFalse(AudioExtra.GetMusicIsPlaying());
        AudioExtra.ResumeMusic();
        assertTrue(AudioExtra.GetMusicIsPlaying());
        AudioExtra.SetMusicVolume(0.3f);
        AudioExtra.UnloadMusic();
        assertFalse(AudioExtra.GetMusicIsPlaying());
        // Loading again after an unload starts at position 0, not at the earlier 1500.
        AudioExtra.LoadMusic(music);
        assertEquals(0, AudioExtra.GetMusicPlayPosition());
    }
}
