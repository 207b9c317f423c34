/*
 * Listener called by the hub's handleIntentNoExtras dispatch.
 */
package com.calvotor.sgn.appmodulekit;

import android.content.Intent;

public interface CallbackHandleIntentNoExtras {
    public void handleIntentNoExtras(Intent intent);
}
