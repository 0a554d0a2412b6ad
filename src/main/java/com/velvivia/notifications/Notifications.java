/*
 * Saves notification entries in the "com.velvivia.trueskate.lns" preferences and sets or cancels
 * the AlarmManager alarm that fires AlarmReceiver. addNotificationInfo writes one indexed
 * title/body entry plus settings shared by the whole id, and scheduleNotification reads those
 * settings back to choose the timing. scheduleNotification and cancelNotification build the same
 * broadcast intent: AlarmReceiver as target, the id as action and id+2000 as request code.
 * PendingIntent matching uses exactly those, so the cancel finds the alarm that was scheduled.
 * Both post their AlarmManager work to the UI thread.
 */
package com.velvivia.notifications;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.velvivia.game.Interface;

import java.util.Calendar;

public class Notifications {

	/**
	 * The count is set to id+1 on every call, so entries must be added in ascending order: adding
	 * 0, 1, 2 leaves 3, but adding 2 then 0 leaves 1. The shared action, timing, icon and color
	 * keys take the values of the last call.
	 */
	public void addNotificationInfo(int id, String notification_id, String title, String content, String action, int unit_time, int schedule, int date, int icon, int color) {
		Activity activity = (Activity)Interface.getContext();
    	SharedPreferences preferences = activity.getSharedPreferences("com.velvivia.trueskate.lns", Context.MODE_PRIVATE);

    	SharedPreferences.Editor prefsEditor = preferences.edit();
    	
    	String numOfNotifications = notification_id+".c";
    	String unitTitle = notification_id+".t."+id;
    	String unitName = notification_id+".s."+id;
    	String unitType=notification_id+".ty";
    	String unitTime=notification_id+".tm";
    	String unitDate=notification_id+".rp";
    	String action_name=notification_id+".a";
    	String iconID=notification_id+".ic";
    	String colorID=notification_id+".clr";
    	
		prefsEditor.putString(unitTitle, title);
		prefsEditor.putString(unitName, content);
		prefsEditor.putString(action_name, action);
		
		prefsEditor.putInt(unitType, unit_time);
		prefsEditor.putInt(unitTime, schedule);
		prefsEditor.putInt(unitDate, date);
		prefsEditor.putInt(iconID, icon);
		prefsEditor.putInt(colorID, color);
		prefsEditor.putInt(numOfNotifications, id+1);
		prefsEditor.commit();
	}

	/**
	 * id must parse as an int, or the posted Runnable throws NumberFormatException on the UI
	 * thread.
	 */
	public void cancelNotification(String id) {
		
		Activity activity = (Activity)Interface.getContext();
		activity.runOnUiThread(new Runnable() {
		    public void run() {
		    	Activity activity = (Activity)Interface.getContext();
		    	
		    	AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		    	int notificationID = Integer.parseInt(id);

		    	Intent alarmIntent = new Intent(activity, AlarmReceiver.class);

		    	alarmIntent.setAction(id);

		    	// Must match scheduleNotification's request code and intent exactly, or the cancel
		    	// has no effect.
		    	PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, notificationID+2000, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_MUTABLE);
		    	alarmManager.cancel(pendingIntent);		   
		    }
		});
	}

	public void scheduleNotification(String id) {
		
		Activity activity = (Activity)Interface.getContext();		
		activity.runOnUiThread(new Runnable() {
			
		    public void run() {
		    	Activity activity = (Activity)Interface.getContext();
		    	
		    	AlarmManager alarmManager= (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		    	int notificationID = Integer.parseInt(id);
		    	Intent alarmIntent = new Intent(activity, AlarmReceiver.class);
		    	alarmIntent.setAction(id);
		    	PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, notificationID+2000, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_MUTABLE);

				
		    	SharedPreferences preferences = activity.getSharedPreferences("com.velvivia.trueskate.lns", Context.MODE_PRIVATE);
		    	// Defaults used when addNotificationInfo never ran for this id: schedule 1, unit
		    	// 0, repeat 1.
		    	int schedule=preferences.getInt(id+".tm", 1);
		    	int unit_time=preferences.getInt(id+".ty", 0);
		    	int date = preferences.getInt(id+".rp", 1);
		    	
				// Unit 0 counts schedule and repeat in hours: schedule 2 and date 24 fire first at
				// now+7200 s and then every 86,400,000 ms. Any other unit means a one-shot alarm
				// after schedule seconds.
				if(unit_time==0){
					Calendar calendar = Calendar.getInstance();     
					calendar.add(Calendar.SECOND, 3600*schedule);
					// setRepeating is inexact on API 19 and later, so the system may shift
					// delivery.
					alarmManager.setRepeating(AlarmManager.RTC_WAKEUP , calendar.getTimeInMillis(), date*3600*1000, pendingIntent);
				}else {
					Calendar calendar = Calendar.getInstance();
					calendar.add(Calendar.SECOND, schedule);
					// A later schedule call for the same id replaces this alarm, since the
					// PendingIntent matches.
					alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
				}
		    }
		});
	}

}
