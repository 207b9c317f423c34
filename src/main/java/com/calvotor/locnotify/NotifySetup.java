package com.calvotor.locnotify;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class NotifySetup
{
    // system required information
    int id;                       // req, id to reflect notification
    /**
     * Milliseconds, added to the current time; 0 or less dispatches immediately.
     */
    int delay = 0;                // req, noti delayed TIME
    /**
     * -1 is replaced by id in ValidateData, so -1 cannot itself be used as an alarm id.
     */
    int alarmId = -1;             // optional, same as `id`

    // custom information
    String title = null;          // optional, app name
    String content;               // req
    String toastMsg = null;       // optional, same as content
    Intent intent = null;         // optional, none

    int smallIconResId = -1;      // optional, -1 means use the application icon
    /**
     * -1 is the same bit pattern as opaque white, which LocalNotification.SetColor skips, so white
     * cannot be chosen.
     */
    int smallIconBgColor = -1;    // optional, -1 means default, color for smallIcon background
    int bigViewCount = -1;        // optional, -1 for no view count
    boolean useLargeIcon = false; // optional, false, show large icon or not
    int largeIconResId = -1;      // optional, -1 means use app_icon

    public NotifySetup setId(int id)
    {
        // notification id
        this.id = id;
        return this;
    }

    public NotifySetup setDelay(int delay)
    {
        // notification fire time
        this.delay = delay;
        return this;
    }

    public NotifySetup setAlarmId(int alarmId)
    {
        // request code of the alarm's PendingIntent
        this.alarmId = alarmId;
        return this;
    }

    public NotifySetup setTitle(String title)
    {
        // title of notificatin panel
        this.title = title;
        return this;
    }

    public NotifySetup setContent(String content)
    {
        // content of notification panel
        this.content = content;
        return this;
    }

    public NotifySetup setToast(String toastMsg)
    {
        // toast message for status bar
        this.toastMsg = toastMsg;
        return this;
    }

    public NotifySetup setUri(String uri)
    {
        // use URI string to get intent
        this.intent = IntenfFromUri(uri);
        return this;
    }

    public NotifySetup setIntent(Intent intent)
    {
        // generate pendingIntent from given intent
        this.intent = intent;
        return this;
    }

    public NotifySetup setSmallIconResId(int overridenIconId)
    {
        // smallIconId for notification panel and status bar
        this.smallIconResId = overridenIconId;
        return this;
    }

    public NotifySetup setSmallIconBgColor(int overridenColor)
    {
        // bg color for small icon, LOLLIPOP's new feature
        this.smallIconBgColor = overridenColor;
        return this;
    }

    public NotifySetup setBigViewCount(int bigViewCount)
    {
        // when > 0, this number will show on the notification badgde
        this.bigViewCount = bigViewCount;
        return this;
    }

    public NotifySetup setUseLargeIcon(boolean useLrgIcon)
    {
        this.useLargeIcon = useLrgIcon;
        return this;
    }

    public NotifySetup setLargeIconResId(int overridenLargeIconId)
    {
        // when >= 0, use this largeIcon instead of app_icon
        this.largeIconResId = overridenLargeIconId;
        // Setting a large icon id also turns large icons on; calling setUseLargeIcon(false)
        // afterwards turns them off again.
        this.useLargeIcon = true;
        return this;
    }

    Intent IntenfFromUri(String uri)
    {
        Intent retIntent = null;
        // Null or empty uri leaves the intent null, so the notification gets no content intent.
        if (uri != null && 0 != uri.length())
        {
            Intent contentIntent = new Intent(Intent.ACTION_MAIN);
            // Expects a flattened "package/class" name; an unparsable string gives a null
            // component.
            contentIntent.setComponent(ComponentName.unflattenFromString(uri));
            contentIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            retIntent = contentIntent;
        }
        return retIntent;
    }

    /**
     * Must run before use; it only fills unset fields and can be called again safely.
     */
    public void ValidateData(Context context)
    {
        // if alarmId is not given, use 'id'
        if (alarmId == -1)
            alarmId = id;

        // if toast message is not set, use content
        if (toastMsg == null)
            toastMsg = content;

        // if title is not set, use app_name
        if (title == null)
        {
            // getIdentifier returns 0 when app_name is missing, and getString then throws.
            final int resId = context.getResources().getIdentifier("app_name", "string", context.getPackageName());
            title = context.getString(resId);
        }
    }
}
