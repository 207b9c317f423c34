package com.calvotor.sgn.appmodulekit.pnote;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

/**
 * Receives each push that GcmBroadcastReceiver hands on under a wake lock, and releases that wake
 * lock. The receiver itself posts the notification.
 */
public class GCMIntentService extends IntentService {
    private static final String TAG = "GCMIntentService";

    public GCMIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time.
        Log.d(TAG, "push handled: " + intent.getExtras());
        // Must be reached for every intent, or the wake lock taken for it stays held.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
}
