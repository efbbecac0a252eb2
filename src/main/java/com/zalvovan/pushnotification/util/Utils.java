/*
 * Static helpers for the push-notification code: they format epoch milliseconds as text, read
 * device and app identifiers with empty-string fallbacks, log long text in chunks through DLog,
 * and fetch the advertising ID. The methods keep no state. The pattern constants are the only
 * shared values, and callers pass them to getCurrentTime or convertTime.
 */
package com.zalvovan.pushnotification.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class Utils {

    private static final String NAME_DEBUG_DIRECTORY = "debug";
    public static final String FORMAT_TIME_YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";
    public static final String FORMAT_TIME_YYYY_MM_DD_HH_MM_SS_SSS = "yyyy-MM-dd HH:mm:ss.SSS";

    public static String getCurrentTime(String format, Locale locale, Boolean usingUTC) {
        return convertTime(System.currentTimeMillis(), format, locale, usingUTC);
    }

    /**
     * Creates a new SimpleDateFormat on every call, so no formatter is shared between threads.
     * Without UTC the text uses the device's default time zone. Both time and usingUTC are
     * unboxed, so neither may be null.
     */
    public static String convertTime(Long time, String format, Locale locale, Boolean usingUTC) {
        Date timeDate = new Date(time);
        SimpleDateFormat sdf = new SimpleDateFormat(format, locale);
        if (usingUTC) {
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        return sdf.format(timeDate);
    }

    public static File getFileWithName(Context context, String name) {
        return context.getFileStreamPath(name);
    }

    private static String getDebugFilePath(Context context) {
        File debugDir = context.getExternalFilesDir(NAME_DEBUG_DIRECTORY);
        return debugDir.getPath();
    }

    /**
     * For a 10-character message with chunkSize 4, the loop logs [0,4), then [4,8), then [8,10),
     * because end is clamped to the length once it passes it. Text no longer than chunkSize is
     * logged in one call. chunkSize is expected to be positive.
     */
    public static void showSplitLog(String serverMsg, int chunkSize) {
        int start = 0;
        int end = chunkSize;

        if (serverMsg.length() > chunkSize) {
            while (serverMsg.length() >= end && start < serverMsg.length()) {
                DLog.d(serverMsg.substring(start, end));
                start += chunkSize;
                end += chunkSize;
                if (end < serverMsg.length()) {
                    continue;
                } else {
                    end = serverMsg.length();
                }
            }
        } else {
            DLog.d(serverMsg);
        }
    }

    /**
     * Produces 32 uppercase hex characters: the UUID string without its four hyphens. The fixed
     * English locale keeps the uppercasing the same on every device.
     */
    public static String getRandomUUID() {
        return UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
    }

    /**
     * Any exception while reading the setting, or a null result, gives an empty string instead of
     * null.
     */
    public static String getAndroidId(Context context) {
        String androidId = null;
        try {
            androidId = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (androidId == null) {
            androidId = "";
        }
        return androidId;
    }

    /**
     * Looks up the app's own package with no extra flags. A missing package or a null versionName
     * gives an empty string.
     */
    public static String getAppVersion(Context context) {
        String versionName = null;

        try {
            Context appContext = context.getApplicationContext();
            PackageInfo packageInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (versionName == null) {
            versionName = "";
        }
        return versionName;
    }

    /**
     * The "Z" pattern gives an offset such as "+0900". Inserting a colon after the first three
     * characters turns it into "+09:00". It uses the default zone at the current moment, so
     * daylight saving shifts show up.
     */
    public static String getTimeZoneStr() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("Z", Locale.US);
        String dateStr = simpleDateFormat.format(Calendar.getInstance().getTime());
        return dateStr.substring(0, 3) + ":" + dateStr.substring(3);
    }

    /**
     * Returns false when Class.forName throws an Exception, such as ClassNotFoundException when
     * the library is absent.
     */
    private static boolean containsClass(String className) {
        boolean isContained = false;
        try {
            Class.forName(className);
            isContained = true;
        } catch (Exception e) {
        }
        return isContained;
    }

    /**
     * Answers through the listener with the ID or an empty string. When the Play services class is
     * present, getAdvertisingIdInfo runs on a new thread because it blocks, so the listener is
     * then called on that thread. Otherwise the listener is called at once on the caller's thread.
     */
    public static void getAdvertisingId(final Context context, final AdvertisingIdListener listener) {
        final String className = "com.google.android.gms.ads.identifier.AdvertisingIdClient";
        if (containsClass(className)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String advertisingId = null;
                    try {
                        AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                        advertisingId = adInfo.getId();
                        if (advertisingId != null && !advertisingId.isEmpty()) {
                            listener.onCompleted(advertisingId);
                            return;
                        }
                    } catch (Exception e) {
                        String msg = e.getMessage();
                        if (msg == null) {
                            msg = "";
                        }
                        DLog.d("Exception occurred while getting AD_ID : " + msg);
                    }
                    listener.onCompleted("");
                }
            }).start();
        } else {
            DLog.d("Class for getting AD_ID is NOT found : " + className);
            listener.onCompleted("");
        }
    }

    public static String getApplicationLabel(Context context) {
        Context appContext = context.getApplicationContext();
        PackageManager packageMgr = appContext.getPackageManager();
        return appContext.getApplicationInfo().loadLabel(packageMgr).toString();
    }

    /**
     * Maps null to an empty string. The two-argument overload below maps null to the given
     * fallback instead.
     */
    public static String optString(String value) {
        if (value == null) {
            return "";
        } else {
            return value;
        }
    }

    public static String optString(String value, String opt) {
        if (value == null) {
            return opt;
        } else {
            return value;
        }
    }

    public interface AdvertisingIdListener {
        void onCompleted(String advertisingId);
    }
}
