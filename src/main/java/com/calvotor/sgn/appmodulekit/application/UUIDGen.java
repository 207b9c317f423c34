/*
 * Builds UUID strings, either purely random or derived from a device identifier. getUUIDbyContext
 * first tries the telephony device ID, then the Wi-Fi MAC address, and hashes whichever it finds
 * into a name-based UUID. That makes the result repeatable across calls on the same device. If
 * neither is available it falls back to a random UUID.
 */
package com.calvotor.sgn.appmodulekit.application;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.util.UUID;

public class UUIDGen
{
    /**
     * Used only with the local Log stub below, so these tags are never printed.
     */
    private static String TAG="Unity:UUIDGen";

    // Logging is disabled
    private static class Log
    {
        /**
         * This nested class hides android.util.Log, so every Log.d in this file does nothing.
         */
        public static void d(String tag, String msg) {
        }
    }

    // signature: ()Ljava/lang/String;
    public static String getUUID()
    {
        // A new random value on each call, with no device link.
        String uuid = UUID.randomUUID().toString();
        Log.d(TAG, "UUID:" + uuid);

        return uuid;
    }

    // signature:(Landroid/content/Context;)Ljava/lang/String;
    public static String getUUIDbyContext(Context context)
    {
        // deviceAccess records whether a device identifier was found; only then does the value
        // survive the check at the end.
        String uuid="";
        boolean deviceAccess=false;

        if(context!= null) {

            TelephonyManager telman = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telman != null)
            {
                String deviceId=null;
                try {
                    // A SecurityException leaves deviceId null, which sends the code to the Wi-Fi
                    // branch below.
                    deviceId=telman.getDeviceId();
                } catch (SecurityException e) {
                    // No phone-state access (or a recent Android): fall back as for a missing id.
                }
                if(deviceId!=null) {
                    Log.d(TAG, "DeviceID:" + deviceId);
                    // nameUUIDFromBytes produces an MD5-based version 3 UUID, so the same ID
                    // always gives the same string. getBytes uses the platform default charset.
                    uuid = UUID.nameUUIDFromBytes(deviceId.getBytes()).toString();
                    deviceAccess = true;
                } else {
                    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    if (wifiManager != null) {
                        WifiInfo wifiinfo = wifiManager.getConnectionInfo();
                        String macAddress = wifiinfo.getMacAddress();
                        // From Android 6 every device reports the same placeholder MAC.
                        if (macAddress != null && !macAddress.equals("02:00:00:00:00:00")) {
                            Log.d(TAG, "Mac:" + macAddress);
                            // Hashed the same way as the device ID, so a device without telephony
                            // access still gets a repeatable value while its MAC stays the same.
                            uuid = UUID.nameUUIDFromBytes(macAddress.getBytes()).toString();
                            deviceAccess = true;
                        } else {
                            Log.d(TAG, "NO DEVICE INFO");
                        }
                    } else {
                        Log.d(TAG, "NO WIFI_SERVICE");
                    }
                }

            } else {
                Log.d(TAG, "NO TELEPHONY_SERVICE");
            }
        } else {
            Log.d(TAG, "NO CONTEXT");
        }

        if (deviceAccess == false) {
            // Every path that found no identifier ends here, so the result then differs on each
            // call.
            uuid = UUID.randomUUID().toString();
        }

        Log.d(TAG, "UUID:" + uuid);
        return uuid;
    }
}
