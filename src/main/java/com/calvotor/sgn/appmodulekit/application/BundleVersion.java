/*
 * Reads the app's version code, version name and package name once when built, and answers
 * identifier queries against the stored Activity. The Android ID is read fresh on each call.
 * getUUID hands off to UUIDGen, so its stability depends on which device identifier that class can
 * reach.
 */
package com.calvotor.sgn.appmodulekit.application;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

public class BundleVersion {
    private static BundleVersion m_instance = null;

    public static BundleVersion Create(Activity currentActivity) {
        if (m_instance == null) {
            m_instance = new BundleVersion(currentActivity);
        }
        return m_instance;
    }

    public static void Destroy(){
        if (m_instance != null) {
            m_instance.dispose();
        }
        m_instance = null;
    }

    public static BundleVersion Instance() {
        return m_instance;
    }

    ///////////////////////////////////////////////

    private Activity m_Activity;
    /**
     * Stays 0 if the package lookup fails; the name fields then stay null.
     */
    private int m_VersionCode;
    private String m_VersionName;
    private String m_PackageName;

    public BundleVersion(Activity currentActivity) {
        m_Activity = currentActivity;
        PackageManager packageManager = m_Activity.getPackageManager();
        try {
            // The package is looked up by the Activity's own name.
            PackageInfo packageInfo = packageManager.getPackageInfo(m_Activity.getPackageName(), PackageManager.GET_ACTIVITIES);
            m_VersionCode = packageInfo.versionCode;
            m_VersionName = packageInfo.versionName;
            m_PackageName = packageInfo.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            // The failure is only printed, so the constructor still completes and callers get the
            // default values.
            e.printStackTrace();
        }
    }

    private void dispose() {
    }

    ///////////////////////////////////////////////

    public int getVersionCode(){
        return m_VersionCode;
    }

    public String getVersionName(){
        return m_VersionName;
    }

    public String getPackageName(){
        return m_PackageName;
    }

    public String getAndroidID() {
        // Read from secure settings on every call and never cached.
        return Settings.Secure.getString(m_Activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getUUID() {
        return UUIDGen.getUUIDbyContext(m_Activity);
    }

    ///////////////////////////////////////////////
}
