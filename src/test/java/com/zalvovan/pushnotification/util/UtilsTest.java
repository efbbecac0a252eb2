/*
 * Robolectric tests for the static helpers in Utils, each checked against the test application or
 * against state the test sets up itself. One test changes the JVM's default time zone, and
 * restoreTimeZone puts it back after every test so the change can't leak into later tests. Log
 * output is read back through ShadowLog under the PushNotification tag, the same tag DLog writes
 * with. Advertising IDs are awaited on a queue because they arrive on another thread.
 */
package com.zalvovan.pushnotification.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /**
     * JUnit builds a new instance for each test, so this holds the zone as it was before that test
     * changed it.
     */
    private final TimeZone defaultZone = TimeZone.getDefault();
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(defaultZone);
    }

    @Test
    public void timeStringsInUtcOrLocalZone() throws Exception {
        // The +05:30 offset moves the minutes as well as the hours, so the local-zone result also
        // checks minute handling.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        String format = Utils.FORMAT_TIME_YYYY_MM_DD_HH_MM_SS_SSS;
        // With true the stamp is formatted in UTC; with false the zone's 5 h 30 min is added,
        // which crosses midnight into the next day.
        assertEquals("2023-11-14 22:13:20.123", Utils.convertTime(1700000000123L, format, Locale.US, true));
        assertEquals("2023-11-15 03:43:20.123", Utils.convertTime(1700000000123L, format, Locale.US, false));
        assertEquals("+05:30", Utils.getTimeZoneStr());

        SimpleDateFormat utc = new SimpleDateFormat(format, Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Parsing the current-time string as UTC puts it within 5 s of the clock only if
        // getCurrentTime with true also uses UTC; parsed in this zone it would be 5.5 h off.
        long now = utc.parse(Utils.getCurrentTime(format, Locale.US, true)).getTime();
        assertTrue(Math.abs(System.currentTimeMillis() - now) < 5000);
    }

    @Test
    public void deviceAndAppInfo() {
        // The expected values are the version name and label of the application the tests run
        // against.
        assertEquals("0.09.00", Utils.getAppVersion(context));
        assertEquals("Stonkey", Utils.getApplicationLabel(context));
        assertEquals(new File(context.getFilesDir(), "data.txt"), Utils.getFileWithName(context, "data.txt"));

        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", Utils.getAndroidId(context));
        // A missing ANDROID_ID must come back as an empty string, not as null.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        assertEquals("", Utils.getAndroidId(context));
    }

    @Test
    public void advertisingIdReachesListenerFromItsOwnThread() throws Exception {
        BlockingQueue<String> ids = new ArrayBlockingQueue<>(2);
        Thread caller = Thread.currentThread();
        // Only IDs delivered off the calling thread are queued, so a synchronous callback leaves
        // the queue empty and poll returns null, failing at isEmpty.
        Utils.AdvertisingIdListener listener = id -> {
            if (Thread.currentThread() != caller) {
                ids.add(id);
            }
        };
        Utils.getAdvertisingId(context, listener);
        // Both requests must yield the same ID, because AdvertisingIdClient here hands out one
        // Info per process.
        Utils.getAdvertisingId(context, listener);
        String first = ids.poll(5, TimeUnit.SECONDS);
        assertFalse(first.isEmpty());
        assertEquals(first, ids.poll(5, TimeUnit.SECONDS));
    }

    /**
     * The log is cleared first, so the result holds only this call's chunks, in order.
     */
    private static List<String> splitLog(String message, int chunkSize) {
        ShadowLog.clear();
        Utils.showSplitLog(message, chunkSize);
        return ShadowLog.getLogsForTag("PushNotification").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void splitLogChunksEndWithTheShorterRest() {
        // 26 characters in chunks of 5 give five full chunks and "z"; 10 give exactly two with no
        // empty tail; 3 give one short chunk.
        assertEquals(List.of("abcde", "fghij", "klmno", "pqrst", "uvwxy", "z"), splitLog("abcdefghijklmnopqrstuvwxyz", 5));
        assertEquals(List.of("abcde", "fghij"), splitLog("abcdefghij", 5));
        assertEquals(List.of("abc"), splitLog("abc", 5));
    }

    @Test
    public void randomUuidAndOptString() {
        String uuid = Utils.getRandomUUID();
        // 32 uppercase hex digits means the UUID comes without hyphens and in upper case.
        assertTrue(uuid.matches("[0-9A-F]{32}"));
        assertNotEquals(uuid, Utils.getRandomUUID());
        // With one argument the fallback is the empty string.
        assertEquals("", Utils.optString(null));
        assertEquals("fallback", Utils.optString(null, "fallback"));
        assertEquals("value", Utils.optString("value", "fallback"));
    }
}
