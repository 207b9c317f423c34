/*
 * Listener notified when the hub dispatches a pause.
 */
package com.calvotor.sgn.appmodulekit;

public interface CallbackOnPause {
    public void onPause();
}
