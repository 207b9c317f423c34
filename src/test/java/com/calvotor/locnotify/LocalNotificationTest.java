/*
 * Robolectric tests of LocalNotification, driven through NotifySetup builders. A delayed setup
 * must schedule an RTC_WAKEUP alarm that posts the notification when fired, while a zero delay
 * posts at once. The tests check default title, icon, colour, count and tap intent, and large icon
 * choice. They also cover stopping alarms and removing notifications one at a time or all at once,
 * and reading int meta-data from the manifest. The shadow alarm and notification managers record
 * what the code scheduled and posted, so the assertions read them instead of waiting for real
 * time.
 */
package com.calvotor.locnotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.calvotor.fortisia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    /**
     * Each test method runs on a fresh instance, so these shadows belong to that test's
     * application and start empty.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));

    private static String title(Notification n) {
        return n.extras.getString(Notification.EXTRA_TITLE);
    }

    /**
     * Returns 0 when there is no large icon, so a missing icon and a width can both be checked
     * with one assertEquals.
     */
    private static int largeIconWidth(Notification n) {
        if (n.getLargeIcon() == null) {
            return 0;
        }
        Bitmap bm = n.getLargeIcon().getBitmap();
        return bm.getWidth();
    }

    @Test
    public void scheduledNotificationIsPostedWhenTheAlarmFires() throws Exception {
        // Taken before scheduling, so the trigger time can be bounded between before + 60000 and
        // the current time + 60000 without depending on exact timing.
        long before = System.currentTimeMillis();
        LocalNotification.Set(context, new NotifySetup().setId(5).setDelay(60000).setContent("Energy is half"));
        // set again before it fires: the alarm shows the new content
        LocalNotification.Set(context, new NotifySetup().setId(5).setDelay(60000).setContent("Energy is full"));

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(alarm.getTriggerAtMs() >= before + 60000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 60000);
        assertTrue(LocalNotification.IsAlarmRunning(context, 5));
        assertNull(notifications.getNotification(5));
        assertFalse(LocalNotification.IsNotificationVisible(context, 5));

        // Fires the alarm's PendingIntent directly; idling the main looper then delivers it, so
        // the notification exists before the assertions below.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        Notification posted = notifications.getNotification(5);
        // No title was set, so the expected title comes from the app's name.
        assertEquals("Fortisia", title(posted));
        assertEquals("Energy is full", posted.extras.getString(Notification.EXTRA_TEXT));
        // Once fired, the alarm for id 5 counts as no longer running, while the notification
        // counts as visible; id 6 was never set and stays invisible.
        assertFalse(LocalNotification.IsAlarmRunning(context, 5));
        assertTrue(LocalNotification.IsNotificationVisible(context, 5));
        assertFalse(LocalNotification.IsNotificationVisible(context, 6));
    }

    @Test
    public void zeroDelayPostsAtOnceWithTheDefaultsFilled() {
        LocalNotification.Set(context, new NotifySetup().setId(7).setContent("Come back")
                .setUri("com.calvotor.fortisia/com.calvotor.sgn.appmodulekit.sampleapp.SampleAppActivity")
                .setSmallIconBgColor(0xff00aa00).setBigViewCount(3));

        // Without a delay no alarm is scheduled at all, and the notification is already posted.
        assertNull(alarms.peekNextScheduledAlarm());
        Notification n = notifications.getNotification(7);
        assertEquals("Fortisia", title(n));
        // The content doubles as the ticker text; setBigViewCount shows up as the notification
        // number, and no large icon is set by default.
        assertEquals("Come back", n.tickerText.toString());
        assertEquals(R.drawable.app_icon, n.getSmallIcon().getResId());
        assertEquals(0xff00aa00, n.color);
        assertEquals(3, n.number);
        assertEquals(0, largeIconWidth(n));
        // The URI is given as package/class, and the tap intent must target the class named after
        // the slash.
        assertEquals("com.calvotor.sgn.appmodulekit.sampleapp.SampleAppActivity",
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // A title given wins over app_name; a notification without a URI has no tap intent.
        LocalNotification.Set(context, new NotifySetup().setId(8).setTitle("Event").setContent("x"));
        assertEquals("Event", title(notifications.getNotification(8)));
        assertNull(notifications.getNotification(8).contentIntent);
    }

    @Test
    public void largeIconIsTheGivenDrawableOrAppIcon() {
        // setUseLargeIcon alone falls back to app_icon, while setLargeIconResId uses the given
        // drawable; the differing widths tell the two apart.
        LocalNotification.Set(context, new NotifySetup().setId(1).setContent("a").setUseLargeIcon(true));
        LocalNotification.Set(context, new NotifySetup().setId(2).setContent("b").setLargeIconResId(R.drawable.notif_icon));
        // app_icon is 48 px wide, notif_icon 24 px
        assertEquals(48, largeIconWidth(notifications.getNotification(1)));
        assertEquals(24, largeIconWidth(notifications.getNotification(2)));
    }

    @Test
    public void stopAlarmAndRemoveNotifications() {
        LocalNotification.Set(context, new NotifySetup().setId(3).setDelay(5000).setContent("a"));
        // setAlarmId separates the alarm's id from the notification id, so the alarm is queried as
        // 40, and RemvoeNotification is given both ids to stop alarm 40 too.
        LocalNotification.Set(context, new NotifySetup().setId(4).setAlarmId(40).setDelay(5000).setContent("b"));
        LocalNotification.StopAlarm(context, 3);
        assertFalse(LocalNotification.IsAlarmRunning(context, 3));
        assertTrue(LocalNotification.IsAlarmRunning(context, 40));
        LocalNotification.RemvoeNotification(context, 4, 40);
        assertFalse(LocalNotification.IsAlarmRunning(context, 40));
        LocalNotification.Set(context, new NotifySetup().setId(20).setDelay(5000).setContent("d"));
        LocalNotification.Set(context, new NotifySetup().setId(21).setDelay(9000).setContent("e"));
        // StopAlarm without an id must cancel every pending alarm, leaving none scheduled.
        LocalNotification.StopAlarm(context);
        assertFalse(LocalNotification.IsAlarmRunning(context, 20));
        assertFalse(LocalNotification.IsAlarmRunning(context, 21));
        assertNull(alarms.peekNextScheduledAlarm());

        // Posted without a delay, so they appear at once; removing one id must leave the others,
        // and removing with no id must clear them all.
        for (int id = 10; id < 13; id++) {
            LocalNotification.Set(context, new NotifySetup().setId(id).setContent("c" + id));
        }
        LocalNotification.RemvoeNotification(context, 10);
        assertNull(notifications.getNotification(10));
        assertNotNull(notifications.getNotification(11));
        LocalNotification.RemvoeNotification(context);
        assertEquals(0, notifications.size());
    }

    @Test
    public void intFromMetaIsTheManifestValueOrMinusOne() {
        // A present meta-data entry yields its resource id, while a missing one yields -1.
        assertEquals(R.drawable.notif_icon, LocalNotification.GetIntFromMeta(context, "com.calvotor.sgn.dev.plugin.pnote.small_icon"));
        assertEquals(-1, LocalNotification.GetIntFromMeta(context, "no.such.entry"));
    }
}
