// Stand-in for support-v4's NotificationManagerCompat, which the served support-v4 19.1.0 lacks:
// it hands on to the platform's NotificationManager.
package android.support.v4.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public class NotificationManagerCompat {
    private final NotificationManager mManager;

    private NotificationManagerCompat(Context context) {
        mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static NotificationManagerCompat from(Context context) {
        return new NotificationManagerCompat(context);
    }

    /**
     * Tagged notify and cancel are absent here.
     */
    public void notify(int id, Notification notification) {
        mManager.notify(id, notification);
    }
}
