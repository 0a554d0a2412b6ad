/*
 * Receives Everyplay SDK events: being shown sets a static flag, hiding, recording start and stop
 * and readiness are passed to VelviviaLib, and file-ready and thumbnail events are ignored.
 */
package com.velvivia.everyplay;

import com.everyplay.Everyplay.IEveryplayListener;
import com.velvivia.cLib.VelviviaLib;

public class EveryplayLibListener implements IEveryplayListener 
{
    /**
     * Set true when onEveryplayShown fires; no code here sets it back to false.
     */
    public static boolean stopRestoreAsyncInProgress = false;

	public void onEveryplayShown()
	{
        stopRestoreAsyncInProgress = true;
	}

	/**
	 * The remaining callbacks only forward events to VelviviaLib.
	 */
	public void onEveryplayHidden()
	{
		VelviviaLib.EveryplayHiddenCallback();
	}

	@Override
	public void onEveryplayRecordingStarted()
	{
		VelviviaLib.EveryplayStartRecordingCallback();
	}
	
	@Override
	public void onEveryplayRecordingStopped()
	{
		VelviviaLib.EveryplayFinishedRecordingCallback();
	}

    public void onEveryplayReadyForRecording(int permAudio)
    {
        // permAudio is forwarded unchanged.
        VelviviaLib.EveryplayReadyForRecording(permAudio);
    }

	public void onFileReady(String pathToVideoFile) 
	{
    }

    public void onEveryplayThumbnailReadyAtTextureId(final int textureId, final int size)
    {
    }
}
