/*
 * Listener that receives each intent the hub's handleIntent dispatches.
 */
package com.calvotor.sgn.appmodulekit;

import android.content.Intent;

public interface CallbackHandleIntent {
    public void handleIntent(Intent intent);
}
