// Stand-in for Unity's UnityPlayer (the Unity engine can't be had here): a message for the game's scripts is written to the log.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.d("Unity", gameObject + "." + method + " " + message);
    }
}
