/*
 * Provides the game's ways to open web content. OpenUrl starts WebViewActivityTA in a new task,
 * OpenUrlExternal hands the URL to whichever app handles it, and SendEmail opens a mail chooser.
 * Both open methods set the static stopRestoreAsyncInProgress flag before launching and then mark
 * this instance as open. Close and IsOpen only clear and read that per-instance flag. The context
 * from Interface.getContext() must be an Activity for the casts to succeed.
 */
package com.velvivia.webviewta;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.velvivia.game.Interface;

public class WebViewTA
{  
  /**
   * This is static and public, so every instance and any outside reader share one value.
   */
  public static boolean stopRestoreAsyncInProgress = false;
  
  private boolean bIsOpen = false;
  
  public void Close()
  {
    if (IsOpen())
    {
      bIsOpen = false;
    }
  }
  
  public boolean IsOpen()
  {
    return bIsOpen;
  }
  
  public void OpenUrl(String urlToOpen)
  {
    stopRestoreAsyncInProgress = true;
    Activity activity = (Activity)Interface.getContext();
    Uri uriUrl = Uri.parse(urlToOpen);
    // This is an explicit component with ACTION_VIEW, and the URI reaches WebViewActivityTA
    // through getDataString.
    Intent intent = new Intent(Intent.ACTION_VIEW, uriUrl, activity, WebViewActivityTA.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    activity.startActivity(intent);
    bIsOpen = true;
  }
  
  public void OpenUrlExternal(String urlToOpen)
  {
    stopRestoreAsyncInProgress = true;
    Activity activity = (Activity)Interface.getContext();
    Uri uriUrl = Uri.parse(urlToOpen);
    Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
    // A URL that no installed app can open is dropped, and nothing is recorded as open.
    try
    {
      activity.startActivity(launchBrowser);
    }
    catch (ActivityNotFoundException ex)
    {
      return;
    }
    bIsOpen = true;
  }
  
  public void SendEmail(String sendTo, String subject, String body, byte[] attachment)
  {
    String tmpBody = body;
    if (attachment != null)
    {
      // The attachment is appended as Base64 text right after the body with no separator, and
      // DEFAULT wraps it in lines of 76 characters.
      String out = Base64.encodeToString(attachment, Base64.DEFAULT);
      tmpBody += out;
    }
    
    final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
    emailIntent.setType("message/rfc822");
    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { sendTo });
    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, tmpBody);
    
    try
    {
      Activity activity = (Activity)Interface.getContext();
      // If no app can take the intent, the exception is caught and the call does nothing.
      activity.startActivity(Intent.createChooser(emailIntent, "Send Mail"));
    }
    catch (ActivityNotFoundException ex)
    {
      
    }
  }
}
