// Stand-in for Google Play services' GoogleCloudMessaging (Play services are a host, not rebuilt).
package com.google.android.gms.gcm;

import android.content.Context;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";

    public static GoogleCloudMessaging getInstance(Context context) {
        // A new object per call, unlike the library's single instance.
        return new GoogleCloudMessaging();
    }
}
