/*
 * Decides how each link the web view tries to follow is handled. 'callback:closing' finishes the
 * owning activity, and other callback links are swallowed. Any other URL is loaded into the same
 * view, with an http scheme rewritten to https.
 */
package com.velvivia.webviewta;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewClientTA extends WebViewClient
{
	
	Activity m_activity;
	
	public WebViewClientTA(Activity activity)
	{
		m_activity = activity;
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
			}			
			else if (remaining.equals("closing"))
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
		  String finalUrl = url;
		  Uri parsedUri = Uri.parse(url);
		  String scheme = parsedUri.getScheme();
		  if (scheme.equalsIgnoreCase("http"))
		  {
		    finalUrl = "https"+url.substring(4);
		  }
		  
			view.loadUrl(finalUrl);
		}
		
		// Returning true tells the WebView that the app handled the load itself.
		return true;
	}
}
