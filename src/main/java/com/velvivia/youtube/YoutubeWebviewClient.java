/*
 * Handles navigation in the video web view. 'callback:closing', which the page sends when the
 * video ends, finishes the activity, and other callback links are swallowed. Any other URL is
 * loaded unchanged into the same view.
 */
package com.velvivia.youtube;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class YoutubeWebviewClient extends WebViewClient
{
	Activity m_activity;

	public YoutubeWebviewClient(Activity activity)
	{
		m_activity = activity;
	}

	@Override
	public void onScaleChanged (WebView view, float oldScale, float newScale)
	{
		// do nothing
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		final String prefix = "callback:";
		if (url.startsWith(prefix))
		{
			String remaining = url.substring(prefix.length());
			if (remaining == null)
			{
				return true;
			} else if (remaining.equals("closing"))
			{
				// web browser is closing
				if (m_activity != null)
				{
					m_activity.finish();
				}
			}
		}
		else
		{
			view.loadUrl(url);
		}
		// Returning true means the app handles every load itself.
		return true;
	}
}
