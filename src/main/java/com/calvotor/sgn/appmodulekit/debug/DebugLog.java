package com.calvotor.sgn.appmodulekit.debug;

import android.util.Log;

/**
 * Logs through android.util.Log only while the definition set last reports isDispDebug() true;
 * with no definition set, nothing is logged.
 */
public class DebugLog {
    /**
     * Null until SetDefinition is called, and every log call is dropped while it stays null.
     */
    private static DebugLogDefinitionInterface s_definition = null;

    /**
     * Passing null turns logging off again.
     */
    public static void SetDefinition(DebugLogDefinitionInterface definition) {
        s_definition = definition;
    }

    private static boolean isDisp() {
        // Asked on every call, so the definition can switch logging on and off while the app runs.
        return s_definition != null && s_definition.isDispDebug();
    }

    public static void d(String tag, String msg) {
        if (isDisp()) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (isDisp()) {
            Log.i(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (isDisp()) {
            Log.w(tag, msg);
        }
    }
}
