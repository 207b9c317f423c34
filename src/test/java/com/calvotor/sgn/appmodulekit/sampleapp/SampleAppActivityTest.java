/*
 * Checks that SampleAppActivity forwards intents, lifecycle calls and activity results to the
 * module singletons. The URL scheme handler and the Atom handler each collect matching VIEW URLs,
 * and on analysis they expose them as a ";"-joined list. Pausing clears both handlers' readiness,
 * and destroying the activity clears the hook. Further tests cover claimed activity results,
 * bundle version and UUID lookups, and opening a URL.
 */
package com.calvotor.sgn.appmodulekit.sampleapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.calvotor.sgn.appmodulekit.AppModuleHook;
import com.calvotor.sgn.appmodulekit.application.ActivityStarter;
import com.calvotor.sgn.appmodulekit.application.BundleVersion;
import com.calvotor.sgn.appmodulekit.application.UUIDGen;
import com.calvotor.sgn.appmodulekit.atom.AtomHandler;
import com.calvotor.sgn.appmodulekit.config.AtomDefinition;
import com.calvotor.sgn.appmodulekit.config.URLSchemeDefinition;
import com.calvotor.sgn.appmodulekit.urlscheme.URLSchemeHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class SampleAppActivityTest {
    @Before
    public void setUp() {
        // Both handlers only accept URLs with this scheme. tearDown clears the Atom scheme, and
        // Modules.reset clears the URL scheme.
        URLSchemeDefinition.setCustomScheme("fortisia");
        AtomDefinition.setCustomScheme("fortisia");
    }

    @After
    public void tearDown() {
        AtomDefinition.setCustomScheme("");
        Modules.reset();
    }

    private static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    /**
     * Starts both analyses, then waits until both handlers report ready, since analysis finishes
     * asynchronously.
     */
    private static void analyze() throws InterruptedException {
        URLSchemeHandler.Instance().analyzeCustomScheme();
        AtomHandler.Instance().analyzeCustomScheme();
        Modules.await(() -> URLSchemeHandler.Instance().isReady() && AtomHandler.Instance().isReady());
    }

    @Test
    public void intentsAndLifecycleReachTheModules() throws Exception {
        ActivityController<SampleAppActivity> controller = Robolectric.buildActivity(SampleAppActivity.class,
                view("fortisia://launch").putExtra("launch", "a")).setup();
        // without extras: only the handlers of bare VIEW intents (URL scheme) get it
        controller.newIntent(view("fortisia://bare"));
        // with extras: both
        controller.newIntent(view("fortisia://extras").putExtra("mid", "1"));
        // other scheme, other action: kept but ignored by the analysis
        controller.newIntent(view("http://example.com/").putExtra("x", "y"));
        controller.newIntent(new Intent(Intent.ACTION_SEND, Uri.parse("fortisia://send")).putExtra("x", "y"));
        analyze();
        // The http URL and the SEND intent are left out of both lists. Atom also lacks the bare
        // URL because that intent had no extras.
        assertEquals("fortisia://launch;fortisia://bare;fortisia://extras", URLSchemeHandler.Instance().getSchemeListString());
        assertEquals("fortisia://launch;fortisia://extras", AtomHandler.Instance().getSchemeListString());

        controller.pause();
        // Pausing clears readiness, so each resume needs a fresh analysis.
        assertFalse(URLSchemeHandler.Instance().isReady());
        assertFalse(AtomHandler.Instance().isReady());
        controller.resume();
        analyze();

        controller.pause().stop().destroy();
        // Destroying the activity clears the hook singleton.
        assertNull(AppModuleHook.Instance());
    }

    @Test
    public void eachUrlIsStoredOnceAcrossRuns() throws Exception {
        // Two launches with a reset between them. The list survives the reset, and the URL seen in
        // both runs is stored only once.
        for (int run = 0; run < 2; run++) {
            ActivityController<SampleAppActivity> controller = Robolectric.buildActivity(SampleAppActivity.class,
                    view("fortisia://same").putExtra("k", "v")).setup();
            controller.newIntent(view("fortisia://run" + run));
            analyze();
            controller.pause().stop().destroy();
            Modules.reset();
            setUp();
        }
        // A fresh activity after the loop reads the list that was stored across both runs.
        Robolectric.buildActivity(SampleAppActivity.class).setup();
        assertEquals("fortisia://same;fortisia://run0;fortisia://run1", URLSchemeHandler.Instance().getSchemeListString());
    }

    @Test
    public void atomSkipsAUrlItTookInThisRun() throws Exception {
        ActivityController<SampleAppActivity> controller = Robolectric.buildActivity(SampleAppActivity.class,
                view("fortisia://once").putExtra("k", "v")).setup();
        analyze();
        // The lists are emptied so that only what the redelivered intent adds is visible.
        URLSchemeHandler.Instance().setSchemeListString("");
        AtomHandler.Instance().setSchemeListString("");
        // as Android delivers a new intent to a resumed activity
        controller.pause().newIntent(view("fortisia://once").putExtra("k", "v")).resume();
        analyze();
        // The URL scheme handler records the same URL again, but Atom skips it because it already
        // took it in this run.
        assertEquals("fortisia://once", URLSchemeHandler.Instance().getSchemeListString());
        assertEquals("", AtomHandler.Instance().getSchemeListString());
    }

    @Test
    public void aClaimedResultStopsAtTheModuleThatClaimedIt() {
        SampleAppActivity activity = Robolectric.buildActivity(SampleAppActivity.class).setup().get();
        List<Integer> later = new ArrayList<Integer>();
        AppModuleHook.Instance().addCallbackHandleActivityResult((requestCode, resultCode, data) -> later.add(requestCode));
        // 9000: the Play services resolution result, which PnoteHandler claims once services are available
        shadowOf(activity).callOnActivityResult(9000, Activity.RESULT_OK, null);
        shadowOf(activity).callOnActivityResult(1234, Activity.RESULT_OK, null);
        // The claimed 9000 result never reaches later callbacks, so only 1234 does.
        assertEquals(List.of(1234), later);
    }

    @Test
    public void bundleVersionAndUuid() {
        SampleAppActivity activity = Robolectric.buildActivity(SampleAppActivity.class).setup().get();
        BundleVersion version = BundleVersion.Instance();
        assertEquals(1, version.getVersionCode());
        assertEquals("1.0", version.getVersionName());
        assertEquals("com.calvotor.fortisia", version.getPackageName());
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", version.getAndroidID());

        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
        telephony.setDeviceId("356938035643809");
        String uuid = version.getUUID();
        // The UUID is name-based on the device ID bytes, so it is the same on every call while the
        // device ID can be read.
        assertEquals(UUID.nameUUIDFromBytes("356938035643809".getBytes()).toString(), uuid);
        assertEquals(uuid, version.getUUID());
        // no phone-state access and only the placeholder MAC: a random UUID each time
        telephony.setReadPhoneStatePermission(false);
        // Without phone-state access every call yields a new random UUID, and the same holds for
        // UUIDGen directly.
        assertNotEquals(version.getUUID(), version.getUUID());
        assertNotEquals(UUIDGen.getUUID(), UUIDGen.getUUID());
    }

    @Test
    public void openUrlStartsAView() {
        SampleAppActivity activity = Robolectric.buildActivity(SampleAppActivity.class).setup().get();
        // openURL starts a VIEW activity with the URL as its data.
        ActivityStarter.Create(activity).openURL("https://example.com/news");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.com/news", started.getDataString());
        // ActivityStarter is not cleared by Modules.reset, so the test destroys it itself.
        ActivityStarter.Destroy();
    }
}
