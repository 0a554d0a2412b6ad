/*
 * Wraps one Android SoundPool that plays sounds loaded from the app's assets, addressed by slot
 * numbers 0 to 31. Each slot holds a SoundPool sound ID, or -1 when empty. The pool, slots and
 * counter are static, so all instances share them, and createSoundPool must run before the other
 * calls.
 */
package com.velvivia.soundpool;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;

import com.velvivia.game.Interface;

import java.io.IOException;

public class Soundpool
{
	public void createSoundPool()
	{
		// Allows half as many simultaneous streams as there are slots, so 16 of 32.
		sp = new SoundPool(MAX_SOUNDS / 2, AudioManager.STREAM_MUSIC, 0);
		assetManager = ((Activity)(Interface.getContext())).getAssets();

		Sounds = new int[MAX_SOUNDS];
		Streams = new int[MAX_SOUNDS];
		for (int i = 0; i < MAX_SOUNDS; i++)
			Sounds[i] = -1;

		SoundIndex = 0;
	}

	public void destroySoundPool()
	{
		pauseSound();

		if (sp != null)
		{
			sp.release();
			sp = null;
		}
	}

	/**
	 * Returns the slot the sound went into, or -1 if the pool is missing, all 32 slots are used or
	 * the asset cannot be opened. For example, with slots 0 to 2 loaded and slot 1 unloaded, the
	 * next load reuses slot 1 and SoundIndex stays 3.
	 */
	public int loadSound(String path)
	{
		if (null == sp)
			return -1;

		int index = -1;
		try
		{
			index = SoundIndex;
			// reuse existing indexes
			for (int i = 0; i < SoundIndex; ++i)
			{
				if (Sounds[i] == -1)
				{
					index = i;
					break;
				}
			}

			if (index >= MAX_SOUNDS)
				return -1;

			AssetFileDescriptor fd = assetManager.openFd(path);
			Sounds[index] = sp.load(fd, 1);
			fd.close();
			if (index == SoundIndex)
				++SoundIndex;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return -1;
		}
		return index;
	}

	/**
	 * Returns the slot when the sound is started, and 0 otherwise.
	 */
	public int playSound(int index, float vol)
	{
		int result = 0;

		if (Sounds[index] != -1)
		{
			if (null != sp)
			{
				float volume = vol;
				// full volume is played as 0.99
				if (volume == 1.f)
					volume = 0.99f;

				Streams[index] = sp.play(Sounds[index], volume, volume, 1, 0, 1.0f);
				result = index; // must return index
			}
		}
		return result;
	}


	public void stopSound(int index)
	{
		if (Sounds[index] != -1)
		{
			if (null != sp)
				sp.stop(Streams[index]);
		}
	}

	public void unloadSound(int index)
	{
		stopSound(index);
		if (Sounds[index] != -1)
		{
			if (null != sp)
			{
				sp.unload(Sounds[index]);
				Sounds[index] = -1;
				// SoundIndex shrinks only when the top slot is freed; lower gaps are left for
				// loadSound to reuse.
				if (index == SoundIndex-1)
					--SoundIndex;
			}
		}
	}

	public static void pauseSound()
	{
		if (null != sp)
			sp.autoPause();
	}

	public static void resumeSound()
	{
		if (null != sp)
			sp.autoResume();
	}

	static SoundPool sp = null;
	static AssetManager assetManager = null;

	final int MAX_SOUNDS = 32;
	static int[] Sounds;
	/**
	 * Each slot's last stream ID from SoundPool.play, which stop takes.
	 */
	static int[] Streams;
	static int SoundIndex;
}
