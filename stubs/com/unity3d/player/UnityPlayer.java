// Stand-in for Unity's UnityPlayer (the engine that loads this plug-in is not part of this build).
// UnitySendMessage logs each message and keeps it, in order, in SENT.
package com.unity3d.player;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
    public static final List<String[]> SENT = Collections.synchronizedList(new ArrayList<String[]>());

    public static void UnitySendMessage(String gameObject, String method, String message) {
        // Only recorded; Unity would deliver it.
        Log.i("UnityPlayer", "UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
        SENT.add(new String[] { gameObject, method, message });
    }
}
