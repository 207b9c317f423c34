package com.calvotor.sgn.appmodulekit.iap.billing.util;

/**
 * Base64 for the billing code; hands on to the platform's encoder, without line breaks.
 */
public class Base64 {
    /**
     * NO_WRAP keeps the output on one line with no line breaks.
     */
    public static String encode(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }
}
