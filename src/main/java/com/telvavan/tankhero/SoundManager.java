package com.telvavan.tankhero;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

// Manager for the game's sound
public class SoundManager
{
	// Maximum number of sounds playing at once
	private static final int MAX_STREAMS = 8;
	
	// Sound pool holding the game's sounds
	private static SoundPool mSoundPool;
	
	// Creates the sound pool on the music stream, which the volume slider controls
	public static void init(Context context)
	{
		// The last argument is the sample-rate converter quality, which has no effect; zero is the
		// default.
		mSoundPool = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);
	}
	
	// Resumes the sounds paused with the activity
	public static void onResume(Context context)
	{
		mSoundPool.autoResume();
	}
	
	// Pauses the playing sounds while the activity is paused
	public static void onPause(Context context)
	{
		mSoundPool.autoPause();
	}
	
	// Releases the sound pool
	public static void shutdown()
	{
		// A released pool can't play again, so init must run before the next onResume.
		mSoundPool.release();
	}
}
