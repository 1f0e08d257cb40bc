package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for Unity's player (the host engine): each message sent to the game is logged under
 * the tag "UnityPlayer" as "object method text", so a run can read what reached Unity.
 */
public class UnityPlayer {

    public static final String TAG = "UnityPlayer";

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i(TAG, gameObject + " " + methodName + " " + message);
    }
}
