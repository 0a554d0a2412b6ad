package com.velvivia.youtube;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.velvivia.game.Interface;

public class YouTube
{  
  public static boolean stopRestoreAsyncInProgress = false;
  
	public void PlayYouTubeVideo(String videoId)
	{
	  stopRestoreAsyncInProgress = true;
		final String prefix = "ytv://";
		Activity activity = (Activity)Interface.getContext();
		String videoPrefix = prefix + videoId;
		Uri uriUrl = Uri.parse(videoPrefix);
		Intent intent = new Intent(Intent.ACTION_VIEW, uriUrl, activity, YoutubeWebviewActivity.class);
		activity.startActivity(intent);
	}
}
