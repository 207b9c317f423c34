/*
 * Fetches a GCM instance-ID token for the stored sender ID, passes it to PnoteUtil.registDevice,
 * and reports the result through an optional static listener. setSenderID must be called before
 * the service is created, because the constructor uses the sender ID as the worker thread name.
 */
package com.calvotor.sgn.appmodulekit.pnote;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "Pnote";

    private static String mSenderID;

    public static String getSenderID() {
        return mSenderID;
    }

    public static void setSenderID(final String senderID) {
        mSenderID = senderID;
    }

    public interface OnRegistDeviceFinished {
        void OnRegistDevice(boolean result);
    }

    private static OnRegistDeviceFinished mRegistFinished;

    public static void setRegistFinished(final OnRegistDeviceFinished registFinished) {
        mRegistFinished = registFinished;
    }

    public RegistrationIntentService() {
        super(getSenderID());

    }

    /**
     * getToken blocks on the network, which is fine on this worker thread. The listener receives
     * true when a registration thread was started, not when the server accepted it, and receives
     * false on any exception.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken(getSenderID(), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            Log.d(TAG, "GCM Registration Token: " + token);
            boolean ret  = PnoteUtil.registDevice(this, token);

            if( mRegistFinished != null )
                mRegistFinished.OnRegistDevice(ret);
        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
            if( mRegistFinished != null )
                mRegistFinished.OnRegistDevice(false);
        }
    }
}
