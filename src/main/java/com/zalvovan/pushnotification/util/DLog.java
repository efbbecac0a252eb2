/*
 * Sends debug messages to Android's log under one tag that all callers share.
 */
package com.zalvovan.pushnotification.util;

import android.util.Log;

public class DLog {

    private static final String TAG = "PushNotification";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }
}
