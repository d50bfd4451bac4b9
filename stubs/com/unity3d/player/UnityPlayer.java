// Stand-in for Unity's player (an engine, not rebuilt here): each message meant for a Unity object
// is written to the log under the tag "Unity" as "<object>.<method>(<message>)".
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "Unity";

    public static void UnitySendMessage(String object, String method, String message) {
        Log.i(TAG, object + "." + method + "(" + message + ")");
    }
}
