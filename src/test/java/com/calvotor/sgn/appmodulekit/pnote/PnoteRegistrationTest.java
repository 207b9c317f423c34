/*
 * Drives push-notification device registration end to end under Robolectric. A local PushServer
 * holding a shared secret records every request, and setUp fills in the Android ID and the config
 * values. Robolectric only records started services, so the tests run them by hand and then wait
 * for the server to see the signed posts. The tests cover waiting for a real GUID, a refused
 * signature, a failed token fetch, an empty sender ID, and the tag, message, notification and
 * unregister calls. They also cover a token refresh. The static config and singletons are put back
 * after each test, so no state leaks between tests.
 */
package com.calvotor.sgn.appmodulekit.pnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import com.calvotor.sgn.appmodulekit.config.PnoteDefinition;
import com.calvotor.sgn.appmodulekit.sampleapp.Modules;
import com.calvotor.sgn.appmodulekit.sampleapp.SampleAppActivity;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pushserver.PushServer;

@RunWith(RobolectricTestRunner.class)
public class PnoteRegistrationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private PushServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 picks a free port. The secret must equal PnoteDefinition's secret key, otherwise
        // the server answers 401, as aRefusedRegistrationIsNotReportedAsDone relies on.
        server = new PushServer(0, "s3cret");
        server.start();
        // Every request's device_id field is read from this value, so the assertions expect
        // "android-7".
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-7");
        // as the Unity side sets them
        PnoteDefinition.setAappid("app-1");
        PnoteDefinition.setSecretkey("s3cret");
        PnoteDefinition.setSenderid("4711");
        PnoteDefinition.setBaseurl(server.baseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
        // "not set" is the placeholder GUID that registration refuses, so restoring it makes the
        // next test start unregistered.
        PnoteUtil.setGUID("not set");
        PnoteUtil.setNoahID("");
        PnoteDefinition.setSenderid("");
        Modules.reset();
    }

    /** Runs the services the app started, as Android would. */
    private int runStartedServices() {
        int count = 0;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            assertEquals(RegistrationIntentService.class.getName(), intent.getComponent().getClassName());
            Robolectric.buildIntentService(RegistrationIntentService.class, intent).create().handleIntent();
            count++;
        }
        return count;
    }

    /**
     * Collects the form fields of every recorded request to the path, in arrival order. Each one
     * is asserted to have got 200, so a bad signature fails here rather than showing up as a
     * missing field.
     */
    private List<Map<String, String>> received(String path) {
        List<Map<String, String>> found = new ArrayList<Map<String, String>>();
        for (PushServer.Request r : server.requests()) {
            if (r.path.equals(path)) {
                assertEquals(200, r.status);
                found.add(r.fields);
            }
        }
        return found;
    }

    private Map<String, String> awaitOne(String path) throws InterruptedException {
        // The wait is for exactly one request, so a second request to the same path makes the wait
        // time out instead of passing.
        Modules.await(() -> received(path).size() == 1);
        return received(path).get(0);
    }

    /**
     * The common path to a registered device: create the activity, set a real GUID, run the
     * started services, then wait for the registration callback.
     */
    private void register() throws Exception {
        // A one-element array lets the lambda change the flag, since a lambda can only capture
        // effectively final locals.
        final boolean[] done = { false };
        PnoteUtil.setRegistDeviceCallback(() -> done[0] = true);
        Robolectric.buildActivity(SampleAppActivity.class).setup();
        PnoteHandler.Instance().RegisterGUID("player-1");
        runStartedServices();
        Modules.await(() -> done[0]);
    }

    @Test
    public void registrationWaitsForTheGuidThenSendsTheQueuedCounter() throws Exception {
        // The launch extras carry mid "m-42". Once registration succeeds it is sent as a
        // message/counter request, checked further down.
        Robolectric.buildActivity(SampleAppActivity.class,
                new Intent(app, SampleAppActivity.class).putExtra("launch", "event").putExtra("mid", "m-42")).setup();
        PnoteHandler handler = PnoteHandler.Instance();
        handler.RegisterNoahID("noah-9");
        // onCreate and RegisterNoahID started it; the placeholder GUID is refused
        assertEquals(2, runStartedServices());
        // The pause gives any background post time to reach the server, so the emptiness check
        // below means something.
        Thread.sleep(200);
        assertTrue(server.requests().isEmpty());

        handler.RegisterGUID("player-1");
        assertEquals(1, runStartedServices());
        Map<String, String> regist = awaitOne("device/regist");
        assertEquals("android-7", regist.get("device_id"));
        // The token is whatever InstanceID returns for the same sender ID "4711" set in setUp.
        assertEquals(InstanceID.getInstance(app).getToken("4711", GoogleCloudMessaging.INSTANCE_ID_SCOPE, null), regist.get("device_token"));
        assertEquals("player-1", regist.get("guid"));
        assertEquals("app-1", regist.get("app_id"));
        assertEquals("1.0", regist.get("app_version"));
        assertEquals("2", regist.get("os"));
        assertEquals("noah-9", regist.get("noah_id"));
        assertEquals("1.8.0", regist.get("api_version"));
        assertNotNull(regist.get("os_version"));
        // The timezone is a sign and four digits, such as +0900, and the language is a two-letter
        // code.
        assertTrue(regist.get("timezone").matches("[+-]\\d{4}"));
        assertEquals(2, regist.get("language").length());

        Map<String, String> counter = awaitOne("message/counter");
        assertEquals("m-42", counter.get("mid"));
        assertEquals("app-1", counter.get("app_id"));

        // registered: a later ID setter starts nothing
        handler.RegisterNoahID("noah-10");
        // After a successful registration, changing an ID starts no further registration service.
        assertEquals(0, runStartedServices());
    }

    @Test
    public void aRefusedRegistrationIsNotReportedAsDone() throws Exception {
        final int[] done = { 0 };
        PnoteUtil.setRegistDeviceCallback(() -> done[0]++);
        // With a key that differs from the server's secret, every signature is rejected with 401,
        // and the completion callback must not fire.
        PnoteDefinition.setSecretkey("wrong");
        Robolectric.buildActivity(SampleAppActivity.class).setup();
        PnoteHandler.Instance().RegisterGUID("player-1");
        runStartedServices();
        Modules.await(() -> server.requests().size() == 1);
        assertEquals(401, server.requests().get(0).status);
        // The pause leaves time for a late callback, so a count of 0 is meaningful.
        Thread.sleep(200);
        assertEquals(0, done[0]);
    }

    @Test
    public void aFailedTokenFetchIsReported() {
        List<Boolean> results = new ArrayList<Boolean>();
        // An empty sender ID makes the token fetch fail. The finish callback collects each
        // reported result.
        RegistrationIntentService.setSenderID("");
        RegistrationIntentService.setRegistFinished(results::add);
        Robolectric.buildIntentService(RegistrationIntentService.class, new Intent(app, RegistrationIntentService.class))
                .create().handleIntent();
        // Exactly one report, and it is false.
        assertEquals(List.of(false), results);
    }

    @Test
    public void anEmptySenderIdRegistersNothing() throws Exception {
        // With no sender ID, onCreate starts no registration service, and nothing reaches the
        // server even after a GUID is set.
        PnoteDefinition.setSenderid("");
        Robolectric.buildActivity(SampleAppActivity.class).setup();
        assertNull(shadowOf(app).peekNextStartedService());
        PnoteHandler.Instance().RegisterGUID("player-1");
        runStartedServices();
        Thread.sleep(200);
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void tagsMessagesNotificationsAndUnregister() throws Exception {
        register();
        PnoteUtil.registTags(app, "vip", "player-1");
        Map<String, String> tags = awaitOne("tag/regist");
        assertEquals("vip", tags.get("tags"));
        assertEquals("android-7", tags.get("device_id"));
        assertEquals("player-1", tags.get("guid"));

        // Numeric tags are numbered by position from 1, and a negative value is sent as an empty
        // string. Here 5 becomes tag1 "5", -1 becomes tag2 "", and 7 becomes tag3 "7".
        PnoteUtil.registTags(app, "levels", new ArrayList<Integer>(List.of(5, -1, 7)), "player-1");
        Modules.await(() -> received("tag/regist").size() == 2);
        Map<String, String> numbered = received("tag/regist").get(1);
        assertEquals("5", numbered.get("tag1"));
        assertEquals("", numbered.get("tag2"));
        assertEquals("7", numbered.get("tag3"));

        // A single tag uses its given number as the key, so slot 4 with the negative value -3
        // arrives as tag4 "".
        PnoteUtil.registSingleTag(app, 4, -3, "player-1");
        Modules.await(() -> received("tag/regist").size() == 3);
        assertEquals("", received("tag/regist").get(2).get("tag4"));

        PnoteUtil.sendMessage(app, "player-1", "player-2", "hello there", "open");
        Map<String, String> message = awaitOne("message/regist");
        assertEquals("player-1", message.get("sender_guid"));
        assertEquals("player-2", message.get("receiver_guids"));
        // The message text reaches the server still percent-encoded, so the space appears as %20
        // inside the field value.
        assertEquals("hello%20there", message.get("message"));
        assertEquals("open", message.get("launch"));

        // Of these options only badge is sent. The empty sound and the colour key do not appear in
        // the request.
        Map<String, String> options = new TreeMap<String, String>();
        options.put("badge", "1");
        options.put("sound", "");
        options.put("colour", "red");
        PnoteUtil.registNotification(app, "sale", "2", options);
        Map<String, String> notification = awaitOne("notification/regist");
        assertEquals("1", notification.get("badge"));
        assertFalse(notification.containsKey("sound"));
        assertFalse(notification.containsKey("colour"));
        assertEquals("sale", notification.get("message"));
        assertEquals("2", notification.get("send_os"));

        PnoteUtil.unregistDevice(app);
        Map<String, String> unregist = awaitOne("device/unregist");
        assertEquals("android-7", unregist.get("device_id"));
        assertEquals("app-1", unregist.get("app_id"));
    }

    @Test
    public void theServerRefusesAWrongSignature() throws Exception {
        Robolectric.buildActivity(SampleAppActivity.class).setup();
        Map<String, String> params = new TreeMap<String, String>();
        params.put("app_id", "app-1");
        params.put("note", "a b+c&d");
        // On success post returns the response body. The note holds a space, a plus sign and an
        // ampersand, and it must survive both signing and form encoding.
        assertEquals("{\"status\":\"ok\"}", PnoteUtil.post("device/unregist", params));
        PnoteDefinition.setSecretkey("wrong");
        // With a wrong key post returns null. The server's second recorded request is the refused
        // one.
        assertNull(PnoteUtil.post("device/unregist", params));
        assertEquals(401, server.requests().get(1).status);
        PnoteDefinition.setSecretkey("s3cret");
    }

    @Test
    public void aTokenRefreshRunsRegistrationAgain() {
        // A token refresh delivered to the listener service must queue the registration service
        // again.
        Robolectric.buildService(MyInstanceIDListenerService.class,
                new Intent("com.google.android.gms.iid.InstanceID")).create().startCommand(0, 1);
        assertEquals(RegistrationIntentService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
