/*
 * Opens a URL in whatever app handles a view intent for it, launched from the stored Activity. The
 * singleton accessors follow the same Create, Instance and Destroy pattern as the hub.
 */
package com.calvotor.sgn.appmodulekit.application;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class ActivityStarter {
    private static ActivityStarter m_instance = null;
    private Activity m_Activity;

    /**
     * Keeps the first Activity given; later calls return that instance unchanged.
     */
    public static ActivityStarter Create(Activity currentActivity) {
        if (m_instance == null) {
            m_instance = new ActivityStarter(currentActivity);
        }
        return m_instance;
    }

    public static void Destroy(){
        if (m_instance != null) {
            m_instance.dispose();
        }
        m_instance = null;
    }

    public static ActivityStarter Instance() {
        return m_instance;
    }

    ///////////////////////////////////////////////

    public ActivityStarter(Activity currentActivity) {
        m_Activity = currentActivity;
    }

    private void dispose() {
    }

    ///////////////////////////////////////////////

    public void openURL(String url) {
        // Uri.parse does not check the string. If no installed app can handle the view intent,
        // startActivity throws ActivityNotFoundException to the caller.
        Uri uri = Uri.parse(url);
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        m_Activity.startActivity(i);
    }

    ///////////////////////////////////////////////
}
