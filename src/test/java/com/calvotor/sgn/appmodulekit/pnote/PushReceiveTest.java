/*
 * Checks how an incoming push turns into a notification along two routes. On the
 * broadcast-receiver route the notification is posted at once and work is handed to an intent
 * service while a wake lock is held. On the listener-service route the notification also gets a
 * large icon, sub and info text, and big-text styling. The helpers read notification id 0 from the
 * shadow NotificationManager, so each check sees the latest post. A last test follows a tap on the
 * notification back into the activity, which sends the message counter to a local PushServer.
 */
package com.calvotor.sgn.appmodulekit.pnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import com.calvotor.fortisia.R;
import com.calvotor.sgn.appmodulekit.config.PnoteDefinition;
import com.calvotor.sgn.appmodulekit.sampleapp.Modules;
import com.calvotor.sgn.appmodulekit.sampleapp.SampleAppActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

import pushserver.PushServer;

@RunWith(RobolectricTestRunner.class)
public class PushReceiveTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow exposes posted notifications by id, and the helpers below read id 0.
     */
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    @After
    public void tearDown() {
        PnoteUtil.setGUID("not set");
        PnoteDefinition.setSenderid("");
        Modules.reset();
    }

    /** The push as Play services broadcasts it to the app. */
    private static Intent push(String... keyValues) {
        // The category is the app's package, which lets the broadcast reach the app's receiver.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.calvotor.fortisia");
        // Arguments alternate key and value. An odd count makes keyValues[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keyValues.length; i += 2) {
            intent.putExtra(keyValues[i], keyValues[i + 1]);
        }
        return intent;
    }

    private Notification receive(Intent intent) {
        app.sendBroadcast(intent);
        // The broadcast is delivered on the main looper, so it must be idled before the posted
        // notification can be read.
        shadowOf(Looper.getMainLooper()).idle();
        return notifications.getNotification(0);
    }

    /** As Play services hands a message to the listener service. */
    private Notification listen(String... keyValues) {
        // The "from" extra carries the same sender ID the registration tests use.
        Robolectric.buildService(MyGcmListenerService.class, push(keyValues).putExtra("from", "4711")).create().startCommand(0, 1);
        return notifications.getNotification(0);
    }

    private static String text(Notification n, String key) {
        CharSequence value = n.extras.getCharSequence(key);
        // Returns null for a missing key, so assertNull can check that an extra is absent.
        return value == null ? null : value.toString();
    }

    @Test
    public void broadcastPushIsPostedUnderAWakeLockThatTheServiceReleases() {
        Notification n = receive(push("alert", "Raid starts", "badge", "3", "launch", "raid", "mid", "m-1", "sound", "horn.caf"));
        assertEquals("Fortisia", text(n, Notification.EXTRA_TITLE));
        assertEquals("Raid starts", text(n, Notification.EXTRA_TEXT));
        // The badge string "3" is parsed into the notification number.
        assertEquals(3, n.number);
        assertEquals(R.drawable.notif_icon, n.getSmallIcon().getResId());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SampleAppActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("raid", tap.getStringExtra("launch"));
        assertEquals("m-1", tap.getStringExtra("mid"));

        // The receiver holds a wake lock while it hands the push to GCMIntentService. Running that
        // service's handleIntent must release the lock.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        Intent handedOn = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), handedOn.getComponent().getClassName());
        Robolectric.buildIntentService(GCMIntentService.class, handedOn).create().handleIntent();
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void broadcastBranches() {
        // Without a badge the number is 0, and a badge that is not a number still posts the alert
        // text. A content-available push replaces the text with a timestamped fixed message and
        // ignores its badge of 5.
        assertEquals(0, receive(push("alert", "No badge")).number);
        assertEquals("Odd badge", text(receive(push("alert", "Odd badge", "badge", "two")), Notification.EXTRA_TEXT));
        Notification silent = receive(push("content-available", "1", "alert", "ignored", "badge", "5"));
        assertTrue(text(silent, Notification.EXTRA_TEXT).startsWith("Receive Silent Noti at "));
        assertEquals(0, silent.number);

        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // Removing the small-icon meta-data makes the broadcast route post nothing. The listener
        // route instead falls back to app_icon, as listenerBranches checks.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.remove("com.calvotor.sgn.dev.plugin.pnote.small_icon");
        assertNull(receive(push("alert", "no icon")));
    }

    @Test
    public void listenerServicePostsWithLargeIconAndExtras() {
        Notification n = listen("alert", "Gift arrived", "badge", "2", "subtext", "From a friend", "info", "x2",
                "mid", "m-2", "sound", "bell.wav");
        assertEquals("Fortisia", text(n, Notification.EXTRA_TITLE));
        assertEquals("Gift arrived", text(n, Notification.EXTRA_TEXT));
        assertEquals("From a friend", text(n, Notification.EXTRA_SUB_TEXT));
        assertEquals("x2", text(n, Notification.EXTRA_INFO_TEXT));
        assertEquals(2, n.number);
        // The large icon is scaled to 48 pixels wide.
        assertEquals(48, n.getLargeIcon().getBitmap().getWidth());
        assertEquals(R.drawable.notif_icon, n.getSmallIcon().getResId());
        // Without the big-text keys no template is set, so this is a plain notification.
        assertNull(n.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals("m-2", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("mid"));
    }

    @Test
    public void listenerBranches() {
        // The big-content-title and big-text keys select BigTextStyle. With only summary-text, the
        // big text falls back to the alert text.
        Notification big = listen("alert", "Short", "big-content-title", "Big title", "big-text", "Long text");
        assertEquals(Notification.BigTextStyle.class.getName(), big.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals("Big title", text(big, Notification.EXTRA_TITLE_BIG));
        assertEquals("Long text", text(big, Notification.EXTRA_BIG_TEXT));
        Notification summary = listen("alert", "Only summary", "summary-text", "3 new");
        assertEquals("Only summary", text(summary, Notification.EXTRA_BIG_TEXT));

        assertEquals("Odd badge", text(listen("alert", "Odd badge", "badge", "two"), Notification.EXTRA_TEXT));
        Notification silent = listen("content-available", "1");
        assertTrue(text(silent, Notification.EXTRA_TEXT).startsWith("Receive Silent Noti at "));

        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.remove("com.calvotor.sgn.dev.plugin.pnote.small_icon");
        assertEquals(R.drawable.app_icon, listen("alert", "fallback").getSmallIcon().getResId());
    }

    @Test
    public void theTapIntentSendsTheMessageCounter() throws Exception {
        PushServer server = new PushServer(0, "s3cret");
        server.start();
        try {
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-7");
            PnoteDefinition.setAappid("app-1");
            PnoteDefinition.setSecretkey("s3cret");
            PnoteDefinition.setSenderid("4711");
            PnoteDefinition.setBaseurl(server.baseUrl());
            ActivityController<SampleAppActivity> controller = Robolectric.buildActivity(SampleAppActivity.class).setup();
            // registration from onCreate runs before the Unity side has set the GUID, then again
            for (int run = 0; run < 2; run++) {
                if (run == 1) {
                    PnoteHandler.Instance().RegisterGUID("player-1");
                }
                // Each run takes the next queued registration service: the first comes from
                // onCreate and the second from RegisterGUID.
                Robolectric.buildIntentService(RegistrationIntentService.class, shadowOf(app).getNextStartedService())
                        .create().handleIntent();
            }
            Notification n = listen("alert", "Tap me", "mid", "m-77", "launch", "shop");
            // Delivering the tap intent as a new intent makes the activity report mid "m-77" with
            // a message/counter request.
            controller.newIntent(shadowOf(n.contentIntent).getSavedIntent());
            Modules.await(() -> server.requests().stream().anyMatch(
                    r -> r.path.equals("message/counter") && "m-77".equals(r.fields.get("mid"))));
        } finally {
            server.stop();
        }
    }
}
