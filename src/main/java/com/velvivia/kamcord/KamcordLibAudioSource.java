/*
 * Supplies game audio to Kamcord, pacing it by wall-clock time. start and skip reset a time
 * marker. getNumAudioSamplesReady reports how many samples have come due since that marker.
 * obtainAudioSamples fills them from native code and moves the marker forward by exactly the
 * number delivered.
 */
package com.velvivia.kamcord;

import com.kamcord.android.AudioSource;
import com.velvivia.cLib.VelviviaLib;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

public class KamcordLibAudioSource implements AudioSource
{
	/**
	 * Static, so setConfig changes the format for every instance; by default this is 44100 Hz,
	 * mono, 2 bytes per sample.
	 */
	private static int SAMPLE_RATE = 44100;
	private static int NUM_CHANNELS = 1;
	private static int NUM_BYTES_PER_CHANNEL = 2;

    double timeMarker;
    int totalSamples;

	public void setConfig( int sample_rate, int num_channels, int bytes_per_channel)
	{
		SAMPLE_RATE = sample_rate;
		NUM_CHANNELS = num_channels;
		NUM_BYTES_PER_CHANNEL = bytes_per_channel;
	}

	@Override
	public int getSampleRate()
	{
		return SAMPLE_RATE;
	}

	@Override
	public int getNumChannels()
	{
		return NUM_CHANNELS;
	}

	@Override
	public int getNumBytesPerChannel()
	{
		return NUM_BYTES_PER_CHANNEL;
	}

	@Override
	public void start()
    {
        timeMarker = System.nanoTime() * 1e-9;
        totalSamples = 0;
    }

	@Override
	public void skip()
    {
        timeMarker = System.nanoTime() * 1e-9;
        totalSamples = 0;
    }

	@Override
	public int getNumAudioSamplesReady() 
    {
        // Samples due since the last marker, based on wall-clock time
        double now = System.nanoTime() * (1e-9);
        // For example, 0.01 s elapsed at 44100 Hz gives 441 samples. The cast truncates, so a
        // fractional sample is left for a later call.
        int numSamples = (int)((now - timeMarker) * SAMPLE_RATE);
        return numSamples;
    }

	@Override
	public void stop()
	{

	}

	@Override
	public void obtainAudioSamples(ByteBuffer audioSamples, int numSamples)
	{
        ShortBuffer buffer = audioSamples.asShortBuffer();
        // Samples are interleaved, so with 2 channels 441 samples need 882 shorts.
        short[] data = new short[NUM_CHANNELS * numSamples];
        
		VelviviaLib.fillAudioForKamcord(data, numSamples);

		// Holds only the size of the latest batch; start and skip reset it to zero.
		totalSamples = numSamples;
		// Advancing by what was delivered, rather than jumping to now, keeps leftover time: if
		// 441.7 samples were due and 441 were sent, 0.7 carries forward.
		timeMarker += (double)numSamples / SAMPLE_RATE;

        buffer.put(data);
	}

}
