/*
 * Gives tests two helpers. reset tears down every module singleton and clears the static URL
 * scheme and debug settings. await polls a condition while pumping the main looper.
 */
package com.calvotor.sgn.appmodulekit.sampleapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calvotor.sgn.appmodulekit.AppModuleHook;
import com.calvotor.sgn.appmodulekit.application.BundleVersion;
import com.calvotor.sgn.appmodulekit.atom.AtomHandler;
import com.calvotor.sgn.appmodulekit.config.DebugLogDefinition;
import com.calvotor.sgn.appmodulekit.config.URLSchemeDefinition;
import com.calvotor.sgn.appmodulekit.iap.InAppPurchase;
import com.calvotor.sgn.appmodulekit.pnote.PnoteHandler;
import com.calvotor.sgn.appmodulekit.urlscheme.URLSchemeHandler;

import java.util.function.BooleanSupplier;

/** Test helpers: the process-wide singletons outlive one test, so each test clears them. */
public final class Modules {
    private Modules() {
    }

    /**
     * Called from each test's tearDown, and also in the middle of a test to start the modules
     * afresh as a new launch would.
     */
    public static void reset() {
        AppModuleHook.Destroy();
        InAppPurchase.Destroy();
        PnoteHandler.Destroy();
        AtomHandler.Destroy();
        URLSchemeHandler.Destroy();
        BundleVersion.Destroy();
        URLSchemeDefinition.setCustomScheme("");
        DebugLogDefinition.setDebug(false);
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // A wall-clock deadline of 10000 ms. A condition that already holds returns at once,
        // without idling the looper.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time");
            }
            // Idling runs the tasks posted to the main thread so callbacks get delivered. The 10
            // ms sleep gives background threads time to finish their requests.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
