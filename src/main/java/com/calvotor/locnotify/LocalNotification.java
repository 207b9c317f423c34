/*
 * Builds Android notifications from a NotifySetup and either posts them at once or schedules them
 * through AlarmManager. Set validates the setup and calls GenNotification. For a positive delay,
 * GenAlarm wraps the result in a broadcast PendingIntent aimed at AlarmReceiver, which later calls
 * StopAlarm and DispatchNotification. Scheduled alarm ids are kept as keys in a private
 * SharedPreferences file so StopAlarm can cancel all of them when given -999, the sentinel
 * RemvoeNotification also uses.
 */
package com.calvotor.locnotify;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class LocalNotification
{
    /**
     * Intent extra keys written by GenAlarm and read back by AlarmReceiver; both sides must use
     * the same strings or the receiver gets its defaults of null and 0.
     */
    public static String NOTIFICATION_ID      = "notification-id";
    public static String ALARM_ID             = "alarm-id";
    public static String NOTIFICATION         = "notification";
    public static String NOTIFICATION_CONTENT = "notification-content";
    public static String NOTIFICATION_TITLE   = "notification-title";

    /**
     * Gates only the extra timestamp log in AlarmReceiver; the scheduling and dispatch logs here
     * are written regardless.
     */
    public static boolean mDbgMode = false;

    // Keys are the alarm ids that GenAlarm scheduled and StopAlarm has not stopped yet.
    private static final String SCHEDULED_ALARMS = "locnotify-alarms";

    public static void LogE(String tag, String log)
    {
        Log.e(tag, log);
    }
    public static void Log(String tag, String log)
    {
        Log.d(tag, log);
    }

    /**
     * ValidateData must run before anything reads the setup, because it fills in the alarmId,
     * toastMsg and title defaults that GenNotification and GenAlarm rely on.
     */
    public static void Set(Context context, NotifySetup setup)
    {
        setup.ValidateData(context);
        if (0 < setup.delay)
        {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(System.currentTimeMillis());
            long now = c.getTimeInMillis();

            c.add(Calendar.MILLISECOND, setup.delay);
            long fireTime = c.getTimeInMillis();

            // Splits the delay for the log only; for example delay 125500 gives sec = 125.5 % 60 =
            // 5.5 and min = 2, printed as 2min 5.50sec, and minutes wrap past an hour.
            float sec = (setup.delay / 1000.0f) % 60;
            int min = (setup.delay / 60000) % 60;
            String timeStr = String.format(Locale.US, "%dmin %.2fsec", min, sec);

            LogE("notify", String.format(Locale.US, "********** schedule; id(%d), aid(%d), now(%s), delay(%d : %s), fireTime(%s)",
                                         setup.id, setup.alarmId, getDate(now, "dd/MM/yyyy hh:mm:ss.SSS"), setup.delay, timeStr,
                                         getDate(fireTime, "dd/MM/yyyy hh:mm:ss.SSS")));

            Notification notification = GenNotification(context, setup, fireTime);
            // The PendingIntent's request code is alarmId, so a second Set with the same alarmId
            // replaces the pending alarm rather than adding another.
            PendingIntent pendingIntent = GenAlarm(context, setup.id, setup.alarmId, notification);

            // Schedule notification
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.RTC_WAKEUP, fireTime, pendingIntent);
        }
        else
        {
            // A fireTime of -1 fails the 0 < fireTime checks in GenNotification, so an immediate
            // notification keeps the default timestamp instead of a scheduled one.
            Notification notification = GenNotification(context, setup, -1);
            LogE("notify", String.format(Locale.US, "********** schedule; id(%d), now(%d)", setup.id, setup.delay));
            DispatchNotification(context, setup.id, notification);
        }
    }

    // format the given time in milliseconds with the given date pattern
    public static String getDate(long milliSeconds, String dateFormat)
    {
        // Create a DateFormatter object for displaying date in specified format.
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, Locale.US);

        // Create a calendar object that will convert the date and time value in milliseconds to date. 
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }

    /**
     * Packs the ids and the built notification into an explicit broadcast Intent for
     * AlarmReceiver; the fixed action "ALARM" and request code aid are what IsAlarmRunning and
     * StopAlarm later match on, since Intent extras take no part in PendingIntent matching.
     */
    static PendingIntent GenAlarm(Context context, int id, int aid, Notification notification)
    {
        Intent notificationIntent = new Intent(context, AlarmReceiver.class);
        notificationIntent.setAction("ALARM");
        notificationIntent.putExtra(NOTIFICATION_ID, id);
        notificationIntent.putExtra(ALARM_ID, aid);
        notificationIntent.putExtra(NOTIFICATION, notification);

        // FLAG_UPDATE_CURRENT puts the new extras into an already existing PendingIntent with the
        // same aid, so an alarm set again shows the new notification.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, aid, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Records aid as a key so StopAlarm(context, -999) can find and cancel this alarm later;
        // only the key is read back, never the stored value.
        context.getSharedPreferences(SCHEDULED_ALARMS, Context.MODE_PRIVATE).edit().putBoolean(String.valueOf(aid), true).apply();
        return pendingIntent;
    }

    public static boolean IsAlarmRunning(Context context, int aid)
    {
        Intent notificationIntent = new Intent(context, AlarmReceiver.class);
        notificationIntent.setAction("ALARM");
        // FLAG_NO_CREATE returns null instead of creating a PendingIntent when none with this
        // action, component and request code exists, so null means GenAlarm's PendingIntent for
        // aid no longer exists.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, aid, notificationIntent, PendingIntent.FLAG_NO_CREATE);
        LocalNotification.LogE("notify", "********** alarm[" + aid + "] is running(" + (pendingIntent != null ? "yes" : "no") + ")");
        return pendingIntent != null;
    }

    public static void StopAlarm(Context context)
    {
        // -999 is the same sentinel RemvoeNotification uses for "all": every scheduled alarm stops.
        StopAlarm(context, -999);
    }

    public static void StopAlarm(Context context, int aid)
    {
        LocalNotification.LogE("notify", "********** removeAlarm; alarmId(" + aid + ")");
        SharedPreferences scheduled = context.getSharedPreferences(SCHEDULED_ALARMS, Context.MODE_PRIVATE);
        scheduled.edit().remove(String.valueOf(aid)).apply();
        // For -999 each recorded id is stopped by a recursive call, which also removes that id's
        // key; the code then goes on to cancel the PendingIntent with request code -999 itself.
        if (aid == -999)
        {
            for (String each : scheduled.getAll().keySet())
                StopAlarm(context, Integer.parseInt(each));
        }
        Intent notificationIntent = new Intent(context, AlarmReceiver.class);
        notificationIntent.setAction("ALARM");
        // With flags 0 this returns the existing PendingIntent for this aid or creates one; the
        // extras GenAlarm added are not needed for the match.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, aid, notificationIntent, 0);

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        // AlarmManager.cancel removes the scheduled alarm, and PendingIntent.cancel removes the
        // PendingIntent itself, which is what makes IsAlarmRunning return false.
        pendingIntent.cancel();
    }

    // return -1 for error
    public static int GetIntFromMeta(Context context, String name)
    {
        // Starts at -1 so each failure path, a missing ApplicationInfo, missing metadata or an
        // unknown package, returns -1.
        int metaData = -1;
        PackageManager pm = context.getPackageManager();
        try
        {
            ApplicationInfo appinfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (appinfo == null)
            {
                Log.e("notify", "appinfo not found.");
            }
            else
            {
                Bundle bundle = appinfo.metaData;
                if (bundle == null)
                {
                    Log.e("notify", "metadata not found." );
                }
                else 
                {
                    // Bundle.getInt returns 0 for an absent key, so 0 is mapped to -1; a value of
                    // 0 stored in the manifest therefore also reads as -1.
                    metaData = bundle.getInt(name);
                    if (0 == metaData)
                        metaData = -1;
                }
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return metaData;
    }

    @TargetApi(21)
    static void SetColor(Notification.Builder b, int smallIconBgColor)
    {
        // 0xffffffff equals -1 as an int, the default smallIconBgColor in NotifySetup, so an unset
        // color skips setColor; the SDK check also skips it before API 21.
        final int BAD_COLOR = 0xffffffff;
        if((BAD_COLOR != smallIconBgColor) && (21 <= Build.VERSION.SDK_INT))
        {
            b.setColor(smallIconBgColor);
        }
    }

    /**
     * Builds the notification in one of three ways chosen by SDK level: the constructor before 11,
     * Notification.Builder with getNotification before 16, and Builder with BigTextStyle and build
     * from 16 on. Returns null when no small icon id is available.
     */
    @TargetApi(16)
    static Notification GenNotification(Context context, NotifySetup setup, long fireTime)
    {
        Bitmap bm = null;
        int largeIconId = -1;

        Log("notify", "********** overridenIconId(" + setup.smallIconResId + "), useLargeIcon(" + setup.useLargeIcon + "), largeIconId(" + setup.largeIconResId + ")");
        if (setup.useLargeIcon)
        {
            // An explicit largeIconResId above -1 wins; otherwise the drawable named app_icon in
            // the app's package is looked up by name. bm stays null when useLargeIcon is false, so
            // no large icon is set.
            if (-1 < setup.largeIconResId)
            {
                largeIconId = setup.largeIconResId;
                bm = BitmapFactory.decodeResource(context.getResources(), largeIconId);
            }
            else
            {
                largeIconId = context.getResources().getIdentifier("app_icon", "drawable", context.getPackageName());
                bm = BitmapFactory.decodeResource(context.getResources(), largeIconId);
            }
        }

        int smallIconId = -1;
        if (-1 < setup.smallIconResId)
            smallIconId = setup.smallIconResId;
        else
            smallIconId = context.getApplicationInfo().icon;

        if (smallIconId == -1)
        {
            Log.e("notify", "smallIconId(-1) is not allowed");
            return null;
        }

        Log("notify", "********** largeIconId(" + largeIconId + "), smallIconId(" + smallIconId + "), intent(" + ((null != setup.intent) ? "!null" : "null") + ")");

        Notification notification = null;
        if (Build.VERSION.SDK_INT < 11)
        {
            // Before API 11 the constructor takes a single icon, so the large icon id, when one
            // was chosen, takes the place of the small one.
            notification = new Notification(largeIconId != -1 ? largeIconId : smallIconId, setup.toastMsg, System.currentTimeMillis());
            notification.setLatestEventInfo(context, setup.title, setup.content, PendingIntent.getActivity(context, setup.id, setup.intent, PendingIntent.FLAG_UPDATE_CURRENT));
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            Log("notify", "********** genNotify DPRCT, title(" + setup.title + "), content(" + setup.content + ")");

            if (0 < fireTime)
            {
                notification.when = fireTime;
            }
        }
        else if (Build.VERSION.SDK_INT < 16)
        {
            Notification.Builder b = new Notification.Builder(context);

            b.setContentTitle(setup.title);
            b.setContentText(setup.content);
            b.setSmallIcon(smallIconId);
            if (null != bm)
            {
                b.setLargeIcon(bm);
            }
            b.setAutoCancel(true);
            b.setTicker(setup.toastMsg);
            if (setup.intent != null)
                b.setContentIntent(PendingIntent.getActivity(context, setup.id, setup.intent, PendingIntent.FLAG_UPDATE_CURRENT));

            // setNumber runs only for a positive bigViewCount, so NotifySetup's default of -1
            // leaves no number on the notification.
            if(0 < setup.bigViewCount)
                b.setNumber(setup.bigViewCount);

            if (0 < fireTime)
            {
                b.setWhen(fireTime);
            }
            SetColor(b, setup.smallIconBgColor);

            Log("notify", "********** genNotify title(" + setup.title + "), content(" + setup.content + ")");
            notification = b.getNotification();
        }
        else
        {
            Notification.Builder b = new Notification.Builder(context);

            b.setContentTitle(setup.title);
            b.setContentText(setup.content);
            b.setSmallIcon(smallIconId);
            if (null != bm)
            {
                b.setLargeIcon(bm);
            }
            b.setAutoCancel(true);
            b.setTicker(setup.toastMsg);
            if (setup.intent != null)
                b.setContentIntent(PendingIntent.getActivity(context, setup.id, setup.intent, PendingIntent.FLAG_UPDATE_CURRENT));

            if(0 < setup.bigViewCount)
                b.setNumber(setup.bigViewCount);

            if (0 < fireTime)
            {
                b.setWhen(fireTime);
            }

            b.setStyle(new Notification.BigTextStyle().bigText(setup.content));
            SetColor(b, setup.smallIconBgColor);

            Log("notify", "********** genNotify BIG!!! title(" + setup.title + "), content(" + setup.content + ")");
            notification = b.build();
        }

        return notification;
    }

    @TargetApi(23)
    public static boolean IsNotificationVisible(Context context, int id)
    {
        // The platform lists the posted notifications from API 23 on.
        if (Build.VERSION.SDK_INT < 23)
            return false;
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification sbn : notificationManager.getActiveNotifications())
        {
            // Matches on id alone, so a posted notification with this id under any tag counts as
            // visible.
            if (sbn.getId() == id)
                return true;
        }
        return false;
    }

    public static void DispatchNotification(Context context, int id, Notification notification)
    {
        LocalNotification.LogE("notify", "********** dispatch id(" + id + ")");
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with an id already on screen replaces that notification, so reusing an id
        // updates the entry rather than adding a second one.
        notificationManager.notify(id, notification);
    }

    public static void RemvoeNotification(Context context)
    {
        // -999 cancels every notification and stops every scheduled alarm.
        RemvoeNotification(context, -999, -999);
    }

    public static void RemvoeNotification(Context context, int id)
    {
        // Uses id as the alarm id too, matching ValidateData's default of alarmId = id; a setup
        // with a different alarmId needs the three-argument overload.
        RemvoeNotification(context, id, id);
    }

    public static void RemvoeNotification(Context context, int id, int aid)
    {
        LocalNotification.LogE("notify", "********** removeNoty; id(" + id + "), alarmId(" + aid + ")");
        StopAlarm(context, aid);
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // -999 clears every notification this app posted through cancelAll; any other id cancels
        // just that one.
        if (id != -999)
        {
            notificationManager.cancel(id);
        }
        else
        {
            notificationManager.cancelAll();
        }
    }
}
