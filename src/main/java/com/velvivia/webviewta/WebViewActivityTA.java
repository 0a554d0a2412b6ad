/*
 * Shows one page in a full-screen web view. The intent's data string is either a URL, which is
 * loaded directly, or an HTML document starting with a doctype, which is loaded as base64 data.
 * Links followed inside the page go to WebViewClientTA, which can finish this activity through a
 * callback link. The view is destroyed together with the activity.
 */
package com.velvivia.webviewta;

import android.app.Activity;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.velvivia.game.InterfaceShared;

public class WebViewActivityTA extends Activity
{
    private WebView webView;
    private boolean hasLoadedUrl = false;
    private String urlToLoad;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);

      hasLoadedUrl = false;
      
      // This is the full URI text, for example the URL that WebViewTA.OpenUrl set as intent data.
      urlToLoad = getIntent().getDataString();
      
      // A null or very short data string finishes before setContentView, so webView stays null.
      if (urlToLoad == null || urlToLoad.length() < 3)
      {
        finish();
        return;
      }
      
      // The layout and the view id both come from InterfaceShared, so that layout must contain a
      // WebView with that id.
      setContentView(InterfaceShared.get_layout_webview());
      
      webView = findViewById(InterfaceShared.get_id_webview_layout());
      WebSettings webSettings = webView.getSettings();
      webSettings.setJavaScriptEnabled(true);
      
      webSettings.setLoadsImagesAutomatically(true);
      
      webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
      webView.setVerticalScrollBarEnabled(false);
      webView.setHorizontalScrollBarEnabled(false);
      
      webView.setBackgroundColor(0xFFFFFFFF);
      
      webView.setWebViewClient(new WebViewClientTA(this));
      
      // The match is exact and case-sensitive, so '<!doctype html>' in lower case is passed to
      // loadUrl instead.
      if (urlToLoad.startsWith("<!DOCTYPE html>"))
      {
        // Raw HTML was passed instead of a URL: load it as base64 data
        final byte[] out = urlToLoad.getBytes();
        String dataToLoad = Base64.encodeToString(out, Base64.NO_PADDING);
        
        webView.loadData(dataToLoad, "text/html;", "base64");
      }
      else
      {
        webView.loadUrl(urlToLoad);
      }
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
    }
    
    @Override
    protected void onResume()
    {
      super.onResume();
    }
}
