package com.velvivia.youtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.Button;

import com.velvivia.GameTest;
import com.velvivia.trueskate.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class YouTubeTest extends GameTest {

    private ActivityController<YoutubeWebviewActivity> player;
    private WebView webView;

    private String play(String videoId) {
        start();
        new YouTube().PlayYouTubeVideo(videoId);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(YoutubeWebviewActivity.class.getName(), intent.getComponent().getClassName());
        player = Robolectric.buildActivity(YoutubeWebviewActivity.class, intent).setup();
        webView = player.get().findViewById(R.id.youtubewebview);
        webView.layout(0, 0, 640, 360);
        return shadowOf(webView).getLastLoadData().data;
    }

    @After
    public void noLinkButton() {
        YoutubeWebviewActivity.AddLinkButton(null, null);
    }

    @Test
    public void theVideoPlaysAndPausesWithTheActivity() {
        String page = play("dQw4w9WgXcQ");
        assertTrue(page.contains("videoId:'dQw4w9WgXcQ'"));

        player.pause();
        assertEquals("javascript:pausePlayer()", shadowOf(webView).getLastLoadedUrl());

        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "callback:closing");
        assertTrue(player.get().isFinishing());
    }

    @Test
    public void anIdIsEscapedIntoTheScript() {
        assertTrue(play("a'b;c").contains("videoId:'a\\u0027b\\u003Bc'"));
    }

    @Test
    public void theLinkButtonOpensItsAddress() {
        YoutubeWebviewActivity.AddLinkButton("Shop", "https://example.com/shop");
        play("dQw4w9WgXcQ");
        Button link = (Button) webView.getChildAt(0);
        assertEquals("Shop", link.getText().toString());

        link.performClick();
        assertEquals(Uri.parse("https://example.com/shop"), shadowOf(player.get()).getNextStartedActivity().getData());
    }
}
