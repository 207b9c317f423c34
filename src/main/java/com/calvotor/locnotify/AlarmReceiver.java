/*
 * Receives the broadcast that an alarm scheduled by LocalNotification fires, reads the
 * notification and ids packed into its extras, and posts that notification.
 */
package com.calvotor.locnotify;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Notification notification = intent.getParcelableExtra(LocalNotification.NOTIFICATION);
        int id = intent.getIntExtra (LocalNotification.NOTIFICATION_ID, 0);
        int aid = intent.getIntExtra(LocalNotification.ALARM_ID, 0);
        
        // Stopping first removes the alarm id from the stored set and cancels its PendingIntent,
        // so IsAlarmRunning reports false once the notification is shown.
        LocalNotification.StopAlarm(context, aid);
        if (LocalNotification.mDbgMode) {
            long now = System.currentTimeMillis();
            LocalNotification.LogE("notify", "********** alarm received @ " + LocalNotification.getDate(now, "dd/MM/yyyy hh:mm:ss.SSS") + "; idx(" + id + "), alarmIdx(" + aid + ")");
        }
        LocalNotification.DispatchNotification(context, id, notification);
    }
}
