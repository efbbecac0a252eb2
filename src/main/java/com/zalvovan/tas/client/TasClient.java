/*
 * Lazily created singleton that, when the environment allows, downloads a code expansion from a
 * separate manager package and then forwards calls to it through reflection. initialize checks the
 * environment, deletes any old expansion.jar, registers a permission-guarded receiver on its own
 * HandlerThread, broadcasts a content request, and waits up to 500 ms for ResultHandler to write
 * the returned bytes and count down a latch. It then loads the jar with a DexClassLoader and
 * caches Method objects that sendMessage and sendAsyncMessage use; getPhysicalScreenSize reuses
 * the loader. The initialized flag stops init from running twice and is cleared on each failed
 * attempt.
 */
package com.zalvovan.tas.client;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.InstrumentationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.zalvovan.tas.OnMessageListener;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class TasClient {

    /**
     * Holder idiom: the instance is built the first time getInstance touches this class, and JVM
     * class initialisation makes that thread-safe.
     */
    private static class SingletonHolder {
        static TasClient instance = new TasClient();
    }

    /**
     * True from the start of an initialize attempt until that attempt fails. It stays true after
     * success, so later calls return false.
     */
    private AtomicBoolean initialized = new AtomicBoolean(false);
    private DexClassLoader classLoader = null;
    private ResultHandler resultHandler;
    private Method sendAsyncMessageMethod = null;
    private Method sendMessageMethod = null;
    private final int MSG_RESOLVE_CONTENT = 0;

    /**
     * Registered with resultHandler as its scheduler, so onReceive runs on the handler thread
     * rather than on the thread that initialize blocks.
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        private final String resolveAction = "com.zalvovan.tas.action.RESOLVE_TAS_CONTENT";

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            Log.i("TAS-SDK", "Received - action= "+action);
            // Other actions are ignored. The byte array from EXTRA_STREAM, which may be null, is
            // queued to ResultHandler, which writes it and releases the latch.
            if (action.equals(resolveAction)) {
                byte[] bytes = intent.getByteArrayExtra(Intent.EXTRA_STREAM);
                Message message = resultHandler.obtainMessage(MSG_RESOLVE_CONTENT, bytes);
                resultHandler.sendMessage(message);
            }
        }
    };

    /**
     * Sets the manager package on the intent so only that package receives the request, and adds a
     * data URI in the tascontent scheme. A null context sends nothing.
     */
    private void requestContent(Context context) {
        if(context == null) {
            return;
        }
        final String GET_TAS_CONTENT = "com.zalvovan.tas.action.GET_TAS_CONTENT";
        final String TAS_MANAGER_PKG_NAME = "com.zalvovan.tasmanager";
        final String TAS_CONTENT_SCHEME = "tascontent";

        Intent contentIntent = new Intent(GET_TAS_CONTENT);
        contentIntent.setPackage(TAS_MANAGER_PKG_NAME);

        Uri uri = Uri.fromParts(TAS_CONTENT_SCHEME, TAS_MANAGER_PKG_NAME, null);
        contentIntent.setData(uri);

        Log.d("TAS-SDK", "send request for content");
        context.sendBroadcast(contentIntent);
    }

    /**
     * Quitting the looper ends the HandlerThread started in registerResultReceiver. The
     * IllegalArgumentException that unregisterReceiver throws for an unregistered receiver is
     * ignored, so this may be called more than once.
     */
    private void unregisterResultReceiver(Context context) {
        if (context == null) {
            return;
        }

        //release result handler
        if(resultHandler != null) {
            resultHandler.getLooper().quit();
            resultHandler = null;
        }

        //receiver unregister
        try {
            context.unregisterReceiver(resultReceiver);
        } catch (IllegalArgumentException e) {
        }
    }

    private TasClient() {}

    public static TasClient getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * From API 34, only an Activity can pass, by carrying a true tas_enabled extra on its own
     * intent or its parent activity intent, so an Application context fails there. Earlier
     * releases instead look for any installed instrumentation that targets the manager package.
     */
    private boolean isSupportedEnvironment(Context context) {
        boolean isSupported = false;

        if (context == null) { //Context is null
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            boolean isFound = false;
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                isFound = activity.getIntent().getBooleanExtra("tas_enabled", false);

                if (!isFound) {
                    Intent parentIntent = activity.getParentActivityIntent();
                    if (parentIntent != null) {
                        isFound = parentIntent.getBooleanExtra("tas_enabled", false);
                    }
                }
            }

            isSupported = isFound;
        } else {
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                List<InstrumentationInfo> instrumentationList = pm.queryInstrumentation(null, 0);
                for (InstrumentationInfo instInfo : instrumentationList) {
                    if (instInfo.targetPackage.equals("com.zalvovan.tasmanager")) {
                        isSupported = true;
                        break;
                    }
                }
            }
        }

        return isSupported;
    }

    public boolean initialize(Context context, OnMessageListener listener) {

        // compareAndSet lets a single caller proceed. A concurrent or repeated call returns false
        // without changing any state.
        if (!initialized.compareAndSet(false, true)) {
            Log.i("TAS-SDK", "SDK has already proceed init process");
            return false;
        }

        // Only an Activity or an Application context is accepted; any other context type fails.
        if (context == null || !((context instanceof Activity) || (context instanceof Application))) {
            Log.i("TAS-SDK", "SDK initialized fail - Context is not valid");
            initialized.set(false);
            return false;
        }

        if(listener == null) {
            Log.i("TAS-SDK", "SDK initialized fail - OnMessageListener is not valid");
            initialized.set(false);
            return false;
        }

        if (!isSupportedEnvironment(context)) {
            Log.i("TAS-SDK", "SDK initialized fail - Not Supported Environment");
            initialized.set(false);
            return false;
        }

        // Delete previous expansion file
        File storage = new File(context.getFilesDir(), "tas");
        if(!storage.exists()) {
            if(!storage.mkdir()) {
                Log.i("TAS-SDK", "SDK initialized fail - Failed to create dir on internal storage");
                initialized.set(false);
                return false;
            }
        }
        File targetFile = new File(storage, "expansion.jar");
        // Removing the old jar means the file checks after the wait pass only for a file the
        // handler created during this attempt.
        if (targetFile.exists()) {
            targetFile.delete();
        }

        // Receive expansion file
        // lock check tas manager installing
        // false : requestContent timeout
        // true : unlock and do normal process
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        // The receiver is registered before the request is broadcast, so even a fast reply finds a
        // listener.
        registerResultReceiver(context, countDownLatch, targetFile);
        requestContent(context);

        try {
            // await returns true as soon as the handler counts down, even if no bytes arrived or
            // writing failed; the file checks below catch those cases. A timeout means no reply
            // came within 500 ms. The receiver and thread are released on every path.
            if(!countDownLatch.await(500, TimeUnit.MILLISECONDS)) {
                unregisterResultReceiver(context);
                Log.i("TAS-SDK", "SDK initialized fail - Not Supported Environment");
                initialized.set(false);
                return false;
            } else {
                unregisterResultReceiver(context);
            }
        } catch (InterruptedException e) {
            unregisterResultReceiver(context);
            Log.e("TAS-SDK", "Exception occurred while initializing : "+e.toString());
            initialized.set(false);
            return false;
        }

        // Call expansion initialize
        boolean result = false;
        try{
            String targetPath = targetFile.getAbsolutePath();
            if(!TextUtils.isEmpty(targetPath)
                    && targetFile.exists()
                    && targetFile.canRead()) {
                // Optimised output goes to the code cache directory. The app's class loader is the
                // parent, so the expansion resolves the app's classes, such as Context.
                File optimizedCodeDir = context.getCodeCacheDir();
                classLoader = new DexClassLoader(targetPath,
                        optimizedCodeDir.getAbsolutePath(),
                        null, context.getClassLoader());

                Class expansionClass = classLoader.loadClass("com.zalvovan.tas.expansion.TasExpansion");
                Method setSdkVersionMethod;
                // setSdkVersion is optional: a jar without it still loads, and getVersion's string
                // is passed only when the method exists.
                try{
                    setSdkVersionMethod = expansionClass.getDeclaredMethod("setSdkVersion", String.class);
                    setSdkVersionMethod.invoke(null, getVersion());
                } catch (NoSuchMethodException e) {
                }

                // Both Methods are static, so they are invoked with a null receiver. They stay
                // cached for the public forwarding methods.
                sendMessageMethod = expansionClass.getDeclaredMethod("sendMessage", int.class, String.class);
                sendAsyncMessageMethod = expansionClass.getDeclaredMethod("sendAsyncMessage", String.class);

                Method initializeMethod = expansionClass.getDeclaredMethod("initialize", Context.class, Object.class);
                result = (boolean)initializeMethod.invoke(null, context, listener);
            } else {
                result = false;
            }

        } catch (Exception e) {
            result = false;
            Log.e("TAS-SDK", "Exception occurred while initializing : "+e.toString());
        }

        // Any failure, including a false result from the expansion's initialize, clears the flag
        // so initialize can be tried again.
        if(result) {
            Log.i("TAS-SDK", "SDK initialized success");
            return true;
        } else {
            Log.i("TAS-SDK", "SDK initialized fail");
            initialized.set(false);
            return false;
        }

    }

    /**
     * Before a successful load the cached Method is null. The resulting exception, like any
     * failure inside the expansion, is caught and only logged.
     */
    public void sendAsyncMessage(String msg) {

        try {
            sendAsyncMessageMethod.invoke(null, msg);
        } catch (Exception e) {
            Log.i("TAS-SDK", "sendAsyncMessage exception");
        }
    }

    public void sendMessage(int key, String msg) {

        try {
            sendMessageMethod.invoke(null, key, msg);
        } catch (Exception e) {
            Log.i("TAS-SDK", "sendMessage exception");
        }
    }

    /**
     * Loads the helper class again on each call. Returns null when no class loader exists or the
     * reflective call fails.
     */
    public Point getPhysicalScreenSize(Context context) {

        Point resultPoint = null;

        if (classLoader != null) {
            try {
                Class getPhysicalScreenSizeClass = classLoader.loadClass("com.zalvovan.tas.expansion.TasExpansionHelper");
                Method getPhysicalScreenSizeMethod = getPhysicalScreenSizeClass.getDeclaredMethod("getPhysicalScreenSize", Context.class);
                resultPoint = (Point) getPhysicalScreenSizeMethod.invoke(null, context);
            } catch (Exception e) {
                Log.i("TAS-SDK", "getDevicePhysicalScreenSize exception");
            }
        } else {
            Log.d("TAS-SDK", "The dexClassLoader is not available.");
        }

        return resultPoint;
    }

    private void registerResultReceiver(Context context, CountDownLatch countDownLatch, File targetFile) {

        if (context == null || countDownLatch == null || targetFile == null) {
            return;
        }

        final String resolveAction = "com.zalvovan.tas.action.RESOLVE_TAS_CONTENT";
        final String resolvePermission = "com.zalvovan.tas.permission.RESOLVE_TAS_CONTENT";
        IntentFilter filter = new IntentFilter(resolveAction);
        // Replies must use the tascontent scheme and come from a sender that holds the resolve
        // permission.
        filter.addDataScheme("tascontent");

        //handler thread for result handling
        HandlerThread resultThread = new HandlerThread(context.getPackageName()
                +"_"+ResultHandler.class.getSimpleName()+"Thread");
        resultThread.start();
        resultHandler = new ResultHandler(resultThread.getLooper(),
                countDownLatch, targetFile);

        //receiver register
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 the receiver is registered as exported, so broadcasts from the manager
            // package can reach it.
            context.registerReceiver(resultReceiver,
                    filter, resolvePermission, resultHandler, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(resultReceiver,
                    filter, resolvePermission, resultHandler);
        }
    }

    public String getVersion() {
        return "v1.4.3";
    }

    /**
     * Inner class so it can read MSG_RESOLVE_CONTENT. Each instance holds the latch and target
     * file of one initialize attempt.
     */
    class ResultHandler extends Handler {
        private CountDownLatch latch;
        private File file;

        public ResultHandler(Looper looper, CountDownLatch latch, File file) {
            super(looper);
            this.latch = latch;
            this.file = file;
        }

        @Override
        public void handleMessage(Message msg) {

            if(msg.what == MSG_RESOLVE_CONTENT) {
                byte[] bytes = (byte[]) msg.obj;
                if(bytes != null
                        && bytes.length > 0) {
                    try {
                        FileOutputStream output = new FileOutputStream(file);
                        // On API 34 and later, dynamically loaded code files must be read-only.
                        // The stream is already open, so the write still succeeds after
                        // setReadOnly.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            file.setReadOnly();
                        }
                        output.write(bytes);
                        output.close();
                    } catch (NullPointerException | IOException e) {
                        file = null;
                    }
                } else {
                    file = null;
                }

                // Counted down whatever the outcome, so initialize stops waiting without running
                // to its timeout.
                latch.countDown();
            }
        }
    }

}
