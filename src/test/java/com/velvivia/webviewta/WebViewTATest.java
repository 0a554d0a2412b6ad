/*
 * Drives WebViewTA, which has the game activity start WebViewActivityTA with the given data, and
 * builds that activity from the started intent to inspect its WebView shadow. A URL loads as a
 * URL, raw HTML loads as base64 data, http links reload as https in the same view, and
 * "callback:closing" finishes the page. Data of two characters yields no WebView. External URLs
 * open through ACTION_VIEW and keep IsOpen true until Close. SendEmail wraps a mail intent in a
 * chooser, with the attachment's base64 text appended to the body.
 */
package com.velvivia.webviewta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;
import android.webkit.WebView;

import com.velvivia.GameTest;
import com.velvivia.trueskate.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

public class WebViewTATest extends GameTest {

    /**
     * Holds the activity built by the last open, for tests that need its views or finishing state.
     */
    private WebViewActivityTA page;

    private ShadowWebView open(String data) {
        start();
        // Robolectric does not launch the page; the shadow only records the intent, so the test
        // builds the activity from it below.
        new WebViewTA().OpenUrl(data);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivityTA.class.getName(), intent.getComponent().getClassName());
        page = Robolectric.buildActivity(WebViewActivityTA.class, intent).setup().get();
        WebView webView = page.findViewById(R.id.webview_layout);
        // A null here means the page has no WebView; shortDataShowsNothing relies on it.
        return webView == null ? null : shadowOf(webView);
    }

    @Test
    public void aUrlLoadsInTheGamesWebView() {
        ShadowWebView webView = open("https://example.com/news");
        assertEquals("https://example.com/news", webView.getLastLoadedUrl());
    }

    @Test
    public void rawHtmlLoadsAsData() {
        String html = "<!DOCTYPE html><html><body>Hi</body></html>";
        ShadowWebView.LoadData loaded = open(html).getLastLoadData();
        // The HTML is expected as base64 encoded with NO_PADDING, marked with the encoding
        // "base64".
        assertEquals(Base64.encodeToString(html.getBytes(), Base64.NO_PADDING), loaded.data);
        assertEquals("base64", loaded.encoding);
    }

    @Test
    public void linksStayInPlaceOverHttpsAndClosingFinishes() {
        ShadowWebView webView = open("https://example.com/news");
        WebView view = page.findViewById(R.id.webview_layout);
        assertTrue(webView.getWebViewClient().shouldOverrideUrlLoading(view, "http://example.com/a"));
        assertEquals("https://example.com/a", webView.getLastLoadedUrl());
        webView.getWebViewClient().shouldOverrideUrlLoading(view, "https://example.com/b");
        assertEquals("https://example.com/b", webView.getLastLoadedUrl());
        assertFalse(page.isFinishing());

        // This pseudo-link finishes the page rather than loading anything.
        webView.getWebViewClient().shouldOverrideUrlLoading(view, "callback:closing");
        assertTrue(page.isFinishing());
    }

    @Test
    public void shortDataShowsNothing() {
        assertNull(open("ab"));
    }

    @Test
    public void externalUrlsOpenOutsideAndCloseForgetsThem() {
        start();
        WebViewTA web = new WebViewTA();
        web.OpenUrlExternal("https://example.com/shop");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // No component means an implicit intent, left to whichever app handles the address.
        assertNull(intent.getComponent());
        assertTrue(web.IsOpen());
        web.Close();
        assertFalse(web.IsOpen());

        // With checkActivities on, Robolectric throws ActivityNotFoundException when nothing
        // matches, so an unknown scheme fails to open and IsOpen stays false.
        shadowOf(activity.getApplication()).checkActivities(true);
        web.OpenUrlExternal("nosuchscheme:page");
        assertFalse(web.IsOpen());
    }

    @Test
    public void emailCarriesTheAttachmentInTheBody() {
        start();
        new WebViewTA().SendEmail("team@example.com", "Replay", "See this: ", new byte[]{1, 2, 3});
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail intent travels inside the chooser as its EXTRA_INTENT.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("team@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Replay", email.getStringExtra(Intent.EXTRA_SUBJECT));
        // DEFAULT flags end the encoding with a newline, so the bytes 1, 2, 3 add "AQID" and a
        // line break after the body text.
        assertEquals("See this: " + Base64.encodeToString(new byte[]{1, 2, 3}, Base64.DEFAULT),
                email.getStringExtra(Intent.EXTRA_TEXT));
    }
}
