// Stand-in for the TAS manager app (com.zalvovan.tasmanager), another app that can't be had here:
// on a thread of its own, as its own process would, it answers a request for content with the expansion's compiled class.
package com.zalvovan.tasmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import com.zalvovan.tas.expansion.TasExpansion;

import java.io.IOException;
import java.io.InputStream;

public class TasManager {

    public static void start(Context context) {
        HandlerThread thread = new HandlerThread("TasManager");
        thread.start();
        IntentFilter filter = new IntentFilter("com.zalvovan.tas.action.GET_TAS_CONTENT");
        filter.addDataScheme("tascontent");
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                Intent result = new Intent("com.zalvovan.tas.action.RESOLVE_TAS_CONTENT",
                        Uri.fromParts("tascontent", "com.zalvovan.tasmanager", null));
                try (InputStream in = TasExpansion.class.getResourceAsStream("TasExpansion.class")) {
                    result.putExtra(Intent.EXTRA_STREAM, in.readAllBytes());
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                context.sendBroadcast(result); // sent as the manager's own package, which holds the permission
            }
        }, filter, null, new Handler(thread.getLooper()), Context.RECEIVER_EXPORTED);
    }
}
