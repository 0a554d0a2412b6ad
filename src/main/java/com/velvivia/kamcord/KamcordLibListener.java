/*
 * Receives Kamcord event callbacks. KamcordLib.addListener creates and registers it. Only the
 * Kamcord view disappearing is acted on, by notifying the native library. Every other callback,
 * such as view appearance, thumbnails, uploads, sharing and enabled changes, is accepted and
 * ignored.
 */
package com.velvivia.kamcord;

import com.kamcord.android.KamcordListener;
import com.velvivia.cLib.VelviviaLib;

public class KamcordLibListener implements KamcordListener
{

	@Override
	public void KamcordViewDidNotAppear()
	{
	}

	@Override
	public void KamcordViewDidAppear()
	{
	}

	@Override
	public void KamcordViewDidDisappear()
	{
		// No arguments are passed, so the native side learns only that the Kamcord view has
		// closed.
		VelviviaLib.listenerKamcordCallback();
	}

	@Override
	public void KamcordVideoThumbnailReadyAtFilePath(String filePath)
	{
	}

	@Override
	public void KamcordVideoWillBeginUploading(String videoID, String URL)
	{
	}

	@Override
	public void KamcordVideoUploadProgressed(String videoID, float progress)
	{
	}

	@Override
	public void KamcordVideoFinishedUploading(String videoID, boolean success)
	{
	}

	@Override
	public void KamcordVideoSharedTo(String videoID, String networkName, boolean success)
	{
	}

	@Override
	public void KamcordVideoSharedToFacebook(String videoID, boolean success)
	{
	}

	@Override
	public void KamcordVideoSharedToTwitter(String videoID, boolean success)
	{
	}

	@Override
	public void KamcordVideoSharedToYoutube(String videoID, boolean success)
	{
	}

	@Override
	public void KamcordIsEnabledChanged(boolean enabled)
	{
	}
}
