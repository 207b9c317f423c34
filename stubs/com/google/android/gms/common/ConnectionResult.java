// Stand-in for Google Play services' ConnectionResult (Play services are a host, not rebuilt).
package com.google.android.gms.common;

/**
 * Only SUCCESS exists here; the library class defines the other codes too.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
}
