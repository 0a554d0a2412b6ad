/*
 * Plays one video in a web view through the YouTube iframe API. The video id is read from the
 * intent URI. When the view first gets a non-zero size, a page is generated with the player sized
 * to the view in density-independent pixels, and that page is loaded as data. An optional link
 * button, set up beforehand through the static AddLinkButton, fades in over the video and opens
 * its address. When the video ends, the page navigates to 'callback:closing', which
 * YoutubeWebviewClient turns into finish(). Pausing the activity calls the page's pausePlayer
 * function.
 */
package com.velvivia.youtube;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import java.util.Locale;

import com.velvivia.game.InterfaceShared;

public class YoutubeWebviewActivity extends Activity implements View.OnClickListener
{
	private WebView webView;
	private boolean hasLoadedVideo;
	private String videoId;
	private String youtubeHtml;
	private Button linkButton;
	/**
	 * These are static, so a link set through AddLinkButton applies to every instance started
	 * afterwards until it is set again.
	 */
	private static String linkText;
	private static String linkAddress;

	public YoutubeWebviewActivity()
	{
	}

	public static void AddLinkButton(String text, String address)
	{
		linkText = text;
		linkAddress = address;
	}

	private static String escapeJavaScriptString(String value)
	{
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_')
			{
				sb.append(c);
			}
			else
			{
				sb.append(String.format(Locale.US, "\\u%04X", (int) c));
			}
		}
		return sb.toString();
	}

	@Override
	public void onClick(View v)
	{
		// This is only reachable through the button, and the button exists only when both static
		// fields were set.
		Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkAddress));
		startActivity(linkIntent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		hasLoadedVideo = false;

		videoId = getIntent().getData().getEncodedSchemeSpecificPart();

		// The length check runs before the '//' is stripped, so '//a' passes with length 3 and
		// leaves the id 'a'.
		if (videoId == null || videoId.length() < 3)
		{
			finish();
			return;
		}

		if (videoId.startsWith("//"))
		{
			videoId = videoId.substring(2);
		}

		setContentView(InterfaceShared.get_layout_youtube_webview());

		webView = findViewById(InterfaceShared.get_id_youtubewebview());

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);

		webView.setBackgroundColor(0xFF000000);

		webView.setWebViewClient(new YoutubeWebviewClient(this));

		if (linkText != null && linkAddress != null)
		{
			linkButton = new Button(this);
			linkButton.setText(linkText);
			linkButton.setTextColor(0xFFFFFFFF);
			linkButton.setBackgroundColor(0xFFAAAAAA);
			// The button starts fully transparent and fades to opaque over 3000 ms.
			linkButton.setAlpha(0.0f);
			linkButton.animate().alpha(1.0f).setDuration(3000);
			linkButton.setOnClickListener(this);
			// Adding the button as a child of the web view places it over the player.
			webView.addView(linkButton);
		}

		// The player is built once the view has a real size, so it can fill the view
		webView.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
		{
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
			{
				int width = right - left;
				int height = bottom - top;

				// Layout can change many times, for example on rotation, and this flag builds and
				// loads the page only on the first usable layout.
				if (hasLoadedVideo)
				{
					return;
				}

				if (width > 0 && height > 0)
				{
					hasLoadedVideo = true;
					DisplayMetrics metrics = new DisplayMetrics();
					Display display = v.getDisplay();
					display.getMetrics(metrics);

					// Converts pixels to dp. For example, 1080 px at density 3.0 gives 360.0,
					// which goes into the player options as the string '360.0'.
					float screenWidth = v.getWidth() / metrics.density;
					float screenHeight = v.getHeight() / metrics.density;

					String youtubeWebWidth = "" + screenWidth;
					String youtubeWebHeight = "" + screenHeight;

					youtubeHtml =
					"<!DOCTYPE html>"
							+ "<html><head>"
							+ "<style>*{"
							+ "-webkit-tap-highlight-color: rgba(0,0,0,0);" // Disable tap highlighting
							+ "}"
							+ ":focus{outline: 0;border:none;color: rgba(0, 0, 0, 0);}"
							+ "body{margin:0px 0px 0px 0px;}"
							+ "</style>"
							+ "</head>"
							+ " <body style='margin: 0; padding: 0'>"
							+ " <div id=\"player\"></div>"
							+ " <script>"
							// Tag that adds the YouTube API for embedding in our app
							+ " var tag = document.createElement('script');"
							+ " tag.src = \"https://www.youtube.com/iframe_api\";"
							+ " var firstScriptTag = document.getElementsByTagName('script')[0];"
							+ " firstScriptTag.parentNode.insertBefore(tag, firstScriptTag);"
							// Creates the player, giving it a video ID
							+ " var player;"
							+ " function onYouTubePlayerAPIReady() {"
							+ " player = new YT.Player('player', {"
							+ " width:'"
							+ youtubeWebWidth
							+ "',"
							+ " height:'"
							+ youtubeWebHeight
							+ "',"
							+ " videoId:'"
							+ escapeJavaScriptString(videoId)
							+ "',"
							
							+ " playerVars: { 'playsinline': 1, 'rel': 0, 'fs': 0, 'theme': 'dark', controls:0 },"
							+ " events: {"
							+ " 'onReady': onPlayerReady,"
							+ " 'onStateChange': onPlayerStateChange"
							+ " } }); }"

							+ " function onPlayerReady(event) {"
							+ " /*event.target.playVideo();*/"
							+ " }" // End of onPlayerReady

							// The API calls this function when the player's
							// state changes
							+ " function onPlayerStateChange(event) {"
							// Video has ended: close the activity
						  + " if (event.data == YT.PlayerState.ENDED)"
							
							+ " {"
							+ " event.target.destroy();"
							+ " window.location = 'callback:closing';"
							+ " }" // end of if ENDED
							+ " }"
							+ " function pausePlayer(){player.pauseVideo();}"
							+ " function resumePlayer(){player.playVideo();}"
							+ "</script>" + " </body>" + " </html>";
					// The id has already been escaped, so it cannot end the quoted videoId value
					// in the generated script.
					webView.loadData(youtubeHtml, "text/html", "UTF-8");
        
					if (linkButton != null)
					{
						// Positions the button 10 px in from the bottom-right corner of the web
						// view, measured with the button's own size.
						linkButton.setX(webView.getWidth() - 10 - linkButton.getWidth());
						linkButton.setY(webView.getHeight() - 10 - linkButton.getHeight());
					}
				}
			}
		});
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (webView != null)
		{
			webView.destroy();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if (webView != null)
		{
			// Calls the page's pausePlayer, which runs player.pauseVideo().
			webView.loadUrl("javascript:pausePlayer()");
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

}
