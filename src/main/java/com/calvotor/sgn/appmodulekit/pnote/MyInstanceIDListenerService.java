package com.calvotor.sgn.appmodulekit.pnote;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * When the token changes, the registration service is run again so the server gets the new token.
 */
public class MyInstanceIDListenerService extends InstanceIDListenerService {
    private static final String TAG = "Pnote";
    
    /**
     * Called if InstanceID token is updated.
     */
    @Override
    public void onTokenRefresh() {
        // Fetch updated Instance ID token through the registration service.
        Log.d(TAG, "GCM Refresh Token");
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
