/*
 * Listener notified when the hub dispatches a resume.
 */
package com.calvotor.sgn.appmodulekit;

public interface CallbackOnResume {
    public void onResume();
}
