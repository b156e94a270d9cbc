// Stand-in for the Unity engine's player (a host program, not rebuilt): a message to the game is
// written to the log, one line each, so a run can read what the game received.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "Unity";

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, "UnitySendMessage " + gameObject + "." + method + ": " + message);
    }
}
