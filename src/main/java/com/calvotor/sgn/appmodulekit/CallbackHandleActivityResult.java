/*
 * Listener that may consume an activity result by returning true.
 */
package com.calvotor.sgn.appmodulekit;

import android.content.Intent;

public interface CallbackHandleActivityResult {
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data);
}
