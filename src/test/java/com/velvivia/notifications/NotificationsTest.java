/*
 * Tests the notification scheduler end to end. schedule() adds two text variants under one id and
 * schedules them, then reads the pending alarm from the shadow AlarmManager. deliver() passes that
 * alarm's saved intent to AlarmReceiver and fetches the posted notification by id. The tests cover
 * repeat and trigger times per unit, the order of variants across deliveries, the tap intent, and
 * when the engine hears of a notification or a tap.
 */
package com.velvivia.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;

import com.velvivia.GameTest;
import com.velvivia.cLib.ShadowVelviviaLib;
import com.velvivia.trueskate.R;
import com.velvivia.trueskate.TrueskateActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

public class NotificationsTest extends GameTest {

    private ShadowAlarmManager alarms() {
        return shadowOf(activity.getSystemService(AlarmManager.class));
    }

    /**
     * Both variants share the id, unit and the values 2, 24, 0, 1. The tests below show the 2 as
     * the first delay and the 24 as the hourly repeat.
     */
    private ShadowAlarmManager.ScheduledAlarm schedule(String id, int unit) {
        start();
        Notifications notifications = new Notifications();
        notifications.addNotificationInfo(0, id, "Title A", "Text A", "open.shop", unit, 2, 24, 0, 1);
        notifications.addNotificationInfo(1, id, "Title B", "Text B", "open.shop", unit, 2, 24, 0, 1);
        notifications.scheduleNotification(id);
        idle();
        return alarms().peekNextScheduledAlarm();
    }

    private Notification deliver(ShadowAlarmManager.ScheduledAlarm alarm, int notificationId) {
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        new AlarmReceiver().onReceive(activity, intent);
        return shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(notificationId);
    }

    @Test
    public void unitZeroRepeatsEveryDateHoursAndCancelRemovesIt() {
        long now = System.currentTimeMillis();
        ShadowAlarmManager.ScheduledAlarm alarm = schedule("7", 0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // With unit 0 the delay is 2 × 3600 × 1000 = 7,200,000 ms and the repeat is 86,400,000 ms.
        // The 5000 ms tolerance covers time that passes between reading now and scheduling.
        assertEquals(24L * 3600 * 1000, alarm.interval);
        assertEquals(now + 2L * 3600 * 1000, alarm.triggerAtTime, 5000);

        new Notifications().cancelNotification("7");
        idle();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void otherUnitsFireOnceAfterSeconds() {
        long now = System.currentTimeMillis();
        ShadowAlarmManager.ScheduledAlarm alarm = schedule("8", 1);
        // With unit 1 the alarm does not repeat, and the same 2 counts as seconds, so it fires
        // about 2000 ms later.
        assertEquals(0, alarm.interval);
        assertEquals(now + 2000, alarm.triggerAtTime, 5000);
    }

    @Test
    public void eachAlarmPostsTheNextVariantInTurn() {
        ShadowAlarmManager.ScheduledAlarm alarm = schedule("7", 0);
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // Scheduling alone has registered the channel, before any alarm fires.
        assertNotNull(manager.getNotificationChannel("com.velvivia.trueskate.channel"));

        Notification first = deliver(alarm, 1007);
        assertEquals("Title A", first.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Text A", first.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.icon, first.getSmallIcon().getResId());
        assertEquals(Color.RED, first.color);
        // The tap PendingIntent can hold several intents. The last one opens TrueskateActivity
        // carrying the stored action.
        Intent[] tap = shadowOf(first.contentIntent).getSavedIntents();
        assertEquals(TrueskateActivity.class.getName(), tap[tap.length - 1].getComponent().getClassName());
        assertEquals("open.shop", tap[tap.length - 1].getAction());

        // Each delivery of the same alarm posts the next variant and wraps around, so the order is
        // A, B, A.
        assertEquals("Title B", deliver(alarm, 1007).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Title A", deliver(alarm, 1007).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void theEngineIsToldOnlyWhileTheGameIsVisible() {
        ShadowAlarmManager.ScheduledAlarm alarm = schedule("7", 0);
        deliver(alarm, 1007);
        assertFalse(engine().toString().contains("SetNotificationWhenGameIsActive"));

        // Once the shadow reports the game as visible, a delivery also passes the action and the
        // id to the engine.
        ShadowVelviviaLib.gameVisible = true;
        deliver(alarm, 1007);
        assertTrue(engine().contains("SetNotificationWhenGameIsActive(open.shop, 7)"));
    }

    @Test
    public void aTappedNotificationTellsTheEngineItsActionColdAndRunning() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Robolectric.buildActivity(TrueskateActivity.class, launch).setup();
        ShadowAlarmManager.ScheduledAlarm alarm = schedule("7", 0);
        // Until a notification is tapped, the engine gets no action.
        assertFalse(engine().toString().contains("PushNotificationSetAction"));

        Intent[] tap = shadowOf(deliver(alarm, 1007).contentIntent).getSavedIntents();
        // Handing the tap intent to the running activity as a new intent passes its action to the
        // engine.
        controller.newIntent(tap[tap.length - 1]);
        assertTrue(engine().contains("PushNotificationSetAction(open.shop)"));

        resetEngine();
        // After the log is cleared, a fresh activity built from the same tap intent passes the
        // action too, which covers a cold start.
        Robolectric.buildActivity(TrueskateActivity.class, tap[tap.length - 1]).setup();
        assertTrue(engine().contains("PushNotificationSetAction(open.shop)"));
    }
}
