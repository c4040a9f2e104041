// Stand-in for Unity's UnityPlayer, whose engine is not rebuilt here: UnitySendMessage writes what
// Unity would receive to android.util.Log under the tag "Unity". Left out of the jar.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + ": " + message);
    }
}
