/*
 * Turns an alarm broadcast into a posted notification whose text rotates through entries stored by
 * Notifications under the alarm's id. It reads the entry count and current index, picks entry i,
 * then saves the next index with wraparound before building the notification. When the game is
 * visible, it also passes the action and id to VelviviaLib, and it still posts the notification
 * afterwards. The id must be a decimal integer, because id+1000 serves as both the notification id
 * and the PendingIntent request code. Tapping the notification starts TrueskateActivity on top of
 * its parent stack, with the stored action string as the intent action.
 */
package com.velvivia.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.velvivia.cLib.VelviviaLib;
import com.velvivia.trueskate.R;
import com.velvivia.trueskate.TrueskateActivity;

/**
 * Receives alarms set by Notifications. The intent action is the notification id string, which
 * prefixes every key read from the "com.velvivia.trueskate.lns" preferences.
 */
public class AlarmReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
	  String id = intent.getAction();
	  
	  Log.d("AlarmReceiver", "================== onReceive id:"+id);
	  
	  SharedPreferences preferences = context.getSharedPreferences("com.velvivia.trueskate.lns", Context.MODE_PRIVATE);
	  // With no stored count the default of 1 makes the index always resolve to 0.
	  int numOfNotifications = preferences.getInt(id+".c", 1);
	  
	  String indexKey = id+".i";
	  int i = preferences.getInt(indexKey, 0);
	  
	  // Clamps a stale index, for example index 4 stored while the count is now 3 gives 0.
	  if(i>(numOfNotifications-1))
		  i = 0;
	  
	  String unitTitle = id+".t."+i;
	  String unitName=id+".s."+i;
	  
	  Log.d("Notifications", "================== onReceive:"+unitTitle+" nameContent:"+unitName+"int:"+i);
	  
	  String action_name=id+".a";
	  String iconID=id+".ic";
	  String colorID=id+".clr";
	  
	  SharedPreferences.Editor prefsEditor = preferences.edit();
	  // The index stored for the next alarm wraps around: with a count of 3 it goes 0, 1, 2, 0.
	  if((i+1)>(numOfNotifications-1)) i=0;
	  else i++;
	  prefsEditor.putInt(indexKey, i);
	  prefsEditor.commit();
	  
	  
	  // Missing entries fall back to empty strings, so the notification is still built.
	  String title = preferences.getString(unitTitle, "");
	  String content = preferences.getString(unitName, "");
	  String action = preferences.getString(action_name, "");
	  
	  
	  Log.d("AlarmReceiver", "================== onReceive, title:" + title);
	  Log.d("AlarmReceiver", "================== onReceive, body:" + content);
	  
	  //if the app is running in foreground
	  if(VelviviaLib.IsGameVisible()){
		  Log.e("AlarmReceiver", "============= game is running");
		 
		  VelviviaLib.SetNotificationWhenGameIsActive(action, id);
	  }
	  
	  // Throws NumberFormatException unless the action is a decimal integer string.
	  int notificationId = Integer.parseInt(id);
	  
	  Intent actionIntent = new Intent(context, TrueskateActivity.class);
	  actionIntent.setAction(action);
	  actionIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	  
	  // Offset differs from the +2000 that Notifications uses for the alarm's broadcast
	  // PendingIntent, so the two request codes for one id never match.
	  int notificationID = notificationId+1000;
	  
	  PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationID, actionIntent, PendingIntent.FLAG_IMMUTABLE);
	 

	  
	  Log.d("AlarmReceiver", "================== onReceive, action:" + action);
	  
	  int colorId = preferences.getInt(colorID, 0);
	  int iconId = preferences.getInt(iconID, 0);
	  
	  int notificationColor= Color.WHITE;
	  // Any color value other than 1 or 2, including the default 0, keeps white.
	  if(colorId==1) notificationColor = Color.RED;
	  else if(colorId==2) notificationColor = 0xFF00BCE7;
	  
	  String pkg = context.getPackageName();
	  Uri uri = Uri.parse("android.resource://" + pkg + "/" + R.raw.sound);
	  
	        // On Android 8 and later the channel's own settings, not setSound or setPriority,
	        // decide sound and importance.
	        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "com.velvivia.trueskate.channel")
	                .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE)
	                .setSmallIcon(R.drawable.icon)
	                .setContentTitle(title)
	                .setContentText(content)
	                .setColor(notificationColor)
	                .setSound(uri)
	                .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
	                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
	                .setContentIntent(pendingIntent)
	                .setAutoCancel(true);
	        
	  TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
	  // Adds the parent activities declared for TrueskateActivity, so back navigation from it
	  // leads through them.
	  stackBuilder.addParentStack(TrueskateActivity.class);
		  					  
	  stackBuilder.addNextIntent(actionIntent);
	  // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with this request code, so the newest
	  // action string is delivered.
	  PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(notificationID, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	  // Replaces the content intent set in the builder chain above.
	  builder.setContentIntent(resultPendingIntent);
	        

	      NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
	              

	      // Reusing the same id for one alarm replaces its earlier notification rather than adding
	      // a second one.
	      notificationManager.notify(notificationID, builder.build());
	      
	      Log.d("AlarmReceiver", "================== onReceive, notificationId:" + notificationID);
  }

}
