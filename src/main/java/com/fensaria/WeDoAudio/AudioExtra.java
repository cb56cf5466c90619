/*
 * Plays short sound effects and background music on the device's music stream, and reads or sets
 * that stream's system volume. Both players are static, so every caller shares them. Effects
 * follow one path: load a file to get a sound ID, play that ID to get a stream ID, then pause or
 * resume with the stream ID and unload with the sound ID. Music uses a single player that holds
 * one track at a time, and LoadMusic must succeed before play, pause, seek or position calls.
 */
package com.fensaria.WeDoAudio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.io.IOException;

public class AudioExtra {
	/**
	 * Looks up a resource ID by name and type in the app's own package; Android returns 0 when no
	 * such resource exists.
	 */
	static public int getResourceId( Context context, String name, String defType ) {
		return context.getResources().getIdentifier( 
			name, defType, context.getPackageName() );
	}

	/**
	 * Allows up to 10 effect streams at once, all on the music stream.
	 */
	static private SoundPool soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
	static private MediaPlayer mediaPlayer = new MediaPlayer();

	static public int GetVolume(Context CurrentContext)										{  return ((AudioManager)CurrentContext.getSystemService( Context.AUDIO_SERVICE )).getStreamVolume( AudioManager.STREAM_MUSIC );}
	/**
	 * Clamps the requested level to the stream's range before setting it, so with a maximum of 15
	 * an input of 20 sets 15 and -3 sets 0; flag 0 shows no volume UI.
	 */
	static public void SetVolume(Context CurrentContext,int inputVol)						{ AudioManager audioManager=(AudioManager)CurrentContext.getSystemService( Context.AUDIO_SERVICE );
																								int Vol=inputVol;
																								if(Vol<0)Vol=0;
																								if(Vol>audioManager.getStreamMaxVolume( AudioManager.STREAM_MUSIC ))Vol=audioManager.getStreamMaxVolume( AudioManager.STREAM_MUSIC );
																								audioManager.setStreamVolume( AudioManager.STREAM_MUSIC , Vol, 0);}

	/**
	 * The returned sound ID is what PlaySound and UnloadSound take.
	 */
	static public int LoadSound(String Path)											    { return soundPool.load(Path,0);}
	/**
	 * Uses the same volume on both channels, priority 1 and normal rate; a loop count of -1
	 * repeats until the stream is paused or stopped, while 0 plays once. The returned stream ID is
	 * what PauseSound and ResumeSound take.
	 */
	static public int PlaySound(int Sound,float Volume,boolean isLoop) 						{ if(isLoop)return soundPool.play(Sound, Volume, Volume, 1, -1, 1F);												
																								else return soundPool.play(Sound, Volume, Volume, 1, 0, 1F);}
	static public void PauseSound(int StreamID)												{ soundPool.pause(StreamID);}
	static public void ResumeSound(int StreamID)											{ soundPool.resume(StreamID);}
	static public void UnloadSound(int Sound)												{ soundPool.unload(Sound);}

  	/**
  	 * Failures are only printed, and the player is left unprepared. The player is reset first,
  	 * so loading another file replaces the one loaded before.
  	 */
  	static public void LoadMusic(String Path) 												{  try {	mediaPlayer.reset(); mediaPlayer.setDataSource(Path);
                                                                                                   mediaPlayer.prepare();} 
																							   catch ( IllegalArgumentException e)   {e.printStackTrace();} 
                                                                                               catch (SecurityException e)           {e.printStackTrace();}
                                                                                               catch (IllegalStateException e)       {e.printStackTrace();}
                                                                                               catch (IOException e)                 {e.printStackTrace();}
                                                                                         }
  	static public void  PlayMusic() 														{ 	mediaPlayer.start();}
   	static public void PauseMusic() 														{ 	mediaPlayer.pause();}
   	/**
   	 * Calling start() on a paused player continues from the paused position, so resuming and
   	 * playing are the same call.
   	 */
   	static public void ResumeMusic() 														{ 	mediaPlayer.start();}
   	/**
   	 * Reset returns the player to idle, so LoadMusic must run again before PlayMusic.
   	 */
   	static public void UnloadMusic() 														{ 	mediaPlayer.reset();}
   	static public int GetMusicPlayPosition()												{   return mediaPlayer.getCurrentPosition();}
   	static public boolean GetMusicIsPlaying()												{	return mediaPlayer.isPlaying();}
   	/**
   	 * Sets the same volume on both channels, relative to the stream volume set by SetVolume.
   	 */
   	static public void SetMusicVolume(float Volume)											{  mediaPlayer.setVolume(Volume, Volume);}
   	static public void MusicSeekTo(int msec)												{ mediaPlayer.seekTo(msec);}
}
