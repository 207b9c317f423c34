/*
 * Launches SampleAppActivity under Robolectric with a VIEW intent for a custom-scheme URI, with
 * debug logging and that scheme set first. It then checks that the purchase, push-note and atom
 * singletons exist, and that the URL-scheme handler stored the launch URI.
 */
package com.calvotor.sgn.appmodulekit.sampleapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.calvotor.sgn.appmodulekit.atom.AtomHandler;
import com.calvotor.sgn.appmodulekit.config.DebugLogDefinition;
import com.calvotor.sgn.appmodulekit.config.URLSchemeDefinition;
import com.calvotor.sgn.appmodulekit.iap.InAppPurchase;
import com.calvotor.sgn.appmodulekit.pnote.PnoteHandler;
import com.calvotor.sgn.appmodulekit.urlscheme.URLSchemeHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: SampleAppActivity launched from the shipped manifest with a custom-scheme VIEW
 * intent (-Dlaunch.uri=... on the command line), the settings the Unity side makes set first.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startStoresLaunchUrl() throws Exception {
        // Without a launch.uri property the default has the scheme "fortisia", which is registered
        // as the custom scheme below.
        Uri uri = Uri.parse(System.getProperty("launch.uri", "fortisia://open?item=1"));
        // Sends Robolectric's Log output to stdout so module logs show in the run.
        ShadowLog.stream = System.out;
        DebugLogDefinition.setDebug(true);
        URLSchemeDefinition.setCustomScheme(uri.getScheme());
        try {
            SampleAppActivity activity = Robolectric.buildActivity(SampleAppActivity.class,
                    new Intent(Intent.ACTION_VIEW, uri)).setup().get();
            assertNotNull(InAppPurchase.Instance());
            assertNotNull(PnoteHandler.Instance());
            assertNotNull(AtomHandler.Instance());
            URLSchemeHandler handler = URLSchemeHandler.Instance();
            handler.analyzeCustomScheme();
            // Reading the list before isReady holds could see it still empty.
            Modules.await(() -> handler.isReady());
            System.out.println("stored URL list [" + handler.getPreferencesKey() + "]: " + handler.getSchemeListString());
            // The stored list must equal the whole launch URI string, query included.
            assertEquals(uri.toString(), handler.getSchemeListString());
            assertTrue(activity.getPackageName().equals("com.calvotor.fortisia"));
        } finally {
            // Resetting in finally keeps module state from reaching later tests even when an
            // assertion fails.
            Modules.reset();
        }
    }
}
