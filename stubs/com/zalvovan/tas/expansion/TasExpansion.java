// Stand-in for the TAS expansion that the TAS manager app delivers (another app's code that can't be had here): each call is logged.
package com.zalvovan.tas.expansion;

import android.content.Context;
import android.util.Log;

public class TasExpansion {

    private static final String TAG = "TasExpansion";

    public static void setSdkVersion(String version) {
        Log.d(TAG, "setSdkVersion " + version);
    }

    public static boolean initialize(Context context, Object listener) {
        Log.d(TAG, "initialize " + listener);
        return true;
    }

    public static void sendMessage(int key, String msg) {
        Log.d(TAG, "sendMessage " + key + " " + msg);
    }

    public static void sendAsyncMessage(String msg) {
        Log.d(TAG, "sendAsyncMessage " + msg);
    }
}
