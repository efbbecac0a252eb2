/*
 * Robolectric tests of StonkeyActivity, started through the package's launcher intent as Android
 * would start it. The Unity and NMSS classes here only log their calls, so each test checks the
 * order and content of the Android log rather than real effects. The display-mode tests first swap
 * the default display's info through the shadow of DisplayManagerGlobal and then launch, because
 * the activity reads the modes while it starts. The activity's preferred mode is then read back
 * from its window attributes.
 */
package com.zalvovan.stonkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManagerGlobal;
import android.view.Display;
import android.view.DisplayInfo;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class StonkeyActivityTest {

    /** Opens the activity as Android does: from the manifest's launcher intent. */
    static ActivityController<StonkeyActivity> launch() {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher component has to be StonkeyActivity; otherwise these tests would not cover
        // the app's real entry point.
        assertEquals(StonkeyActivity.class.getName(), intent.getComponent().getClassName());
        // setup() drives the activity through create, start, post-create, resume and visible.
        return Robolectric.buildActivity(StonkeyActivity.class, intent).setup();
    }

    /** Android's log so far, one "tag message" line an entry, those that start with prefix. */
    static List<String> logs(String prefix) {
        // With an empty prefix every entry is kept.
        return ShadowLog.getLogs().stream().map(l -> l.tag + " " + l.msg).filter(l -> l.startsWith(prefix))
                .collect(Collectors.toList());
    }

    @Test
    public void launchInitialisesNmssBeforeUnityStarts() {
        launch();
        List<String> logs = logs("");
        // The trailing null is the listener that NmssSa logs, so init must be called with no
        // listener.
        int nmssInit = logs.indexOf("NmssSa init com.zalvovan.stonkey.StonkeyActivity null");
        assertTrue(nmssInit >= 0);
        // If Unity never logs its start, indexOf gives -1 and this fails too.
        assertTrue(nmssInit < logs.indexOf("Unity UnityPlayer started"));
    }

    private static DisplayInfo defaultDisplay() {
        // The copy lets the fields be edited without touching the info that DisplayManagerGlobal
        // holds.
        return new DisplayInfo(DisplayManagerGlobal.getInstance().getDisplayInfo(Display.DEFAULT_DISPLAY));
    }

    /** Launches with the default display on the mode currentModeId of the given modes. */
    private static int preferredModeIdOn(int currentModeId, Display.Mode... modes) {
        DisplayInfo info = defaultDisplay();
        info.supportedModes = modes;
        info.appsSupportedModes = modes;
        info.modeId = currentModeId;
        // changeDisplay isn't public on the shadow, so it is called by reflection to install the
        // edited info for the default display.
        ReflectionHelpers.callInstanceMethod(Shadow.extract(DisplayManagerGlobal.getInstance()), "changeDisplay",
                ClassParameter.from(int.class, Display.DEFAULT_DISPLAY), ClassParameter.from(DisplayInfo.class, info));
        // A result of 0 means the activity left the preferred mode unset.
        return launch().get().getWindow().getAttributes().preferredDisplayModeId;
    }

    @Test
    public void highRefreshDisplayPrefersSixtyHertzModeOfItsSize() {
        int w = defaultDisplay().logicalWidth, h = defaultDisplay().logicalHeight;
        // The current mode runs at 120 Hz, and the 60 Hz mode of the same size (id 2) is the one
        // asked for.
        assertEquals(2, preferredModeIdOn(1, new Display.Mode(1, w, h, 120f), new Display.Mode(2, w, h, 60f)));
    }

    @Test
    public void refreshCapSkipsOtherSizesAndFastModesAndLeavesSlowDisplaysAlone() {
        int w = defaultDisplay().logicalWidth, h = defaultDisplay().logicalHeight;
        // Mode 4 wins: mode 3 is another size and mode 5 at 90 Hz is too fast, so a swapped width
        // and height count as the same size, and 61 Hz is taken over 60 Hz.
        assertEquals(4, preferredModeIdOn(1, new Display.Mode(1, w, h, 120f), new Display.Mode(2, w, h, 60f),
                new Display.Mode(3, 2 * w, 2 * h, 61f), new Display.Mode(4, h, w, 61f), new Display.Mode(5, w, h, 90f)));
        // A display already at 61 Hz counts as slow, so no mode is set.
        assertEquals(0, preferredModeIdOn(1, new Display.Mode(1, w, h, 61f), new Display.Mode(2, w, h, 60f)));
    }

    private static List<String> resolutionReports() {
        // The Unity class here logs each UnitySendMessage as "object.method message", so these are
        // the activity's messages to AndroidBridge.
        return logs("Unity AndroidBridge.OnReceiveMessage ");
    }

    @Test
    public void resolutionChangesAfterFirstFocusReachUnity() {
        ActivityController<StonkeyActivity> controller = launch();
        View decor = controller.get().getWindow().getDecorView();
        // Before the window has first had focus, a layout must send nothing.
        controller.windowFocusChanged(false);
        decor.layout(0, 0, 400, 800);
        assertEquals(0, resolutionReports().size());

        controller.windowFocusChanged(true);
        decor.layout(0, 0, 500, 900);
        List<String> reports = resolutionReports();
        // Only the newest report is checked: the JSON with key ChangeResolution and the new width
        // and height.
        assertEquals("Unity AndroidBridge.OnReceiveMessage {\"Key\":\"ChangeResolution\",\"Width\":500,\"Height\":900}",
                reports.get(reports.size() - 1));

        // A forced re-measure and layout at an unchanged size must add no report, so only real
        // size changes reach Unity.
        decor.forceLayout();
        decor.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 500, 900);
        assertEquals(reports, resolutionReports());
    }

    @Test
    public void pauseAndResumeReachNmss() {
        launch().pause().resume();
        List<String> nmss = logs("NmssSa ");
        // Only the last two NmssSa entries are compared, because launching has already logged init
        // and earlier calls.
        assertEquals(List.of("NmssSa onPause", "NmssSa onResume"), nmss.subList(nmss.size() - 2, nmss.size()));
    }

    @Test
    public void onlyTouchDownPointReachesNmss() {
        StonkeyActivity activity = launch().get();
        // The arguments are down time, event time, action, x, y and meta state.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 12f, 34f, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 56f, 78f, 0));
        // The move event must not be forwarded: only the down point reaches GetPoint.
        assertEquals(List.of("NmssSa GetPoint 12.0 34.0"), logs("NmssSa GetPoint"));
    }

    @Test
    public void unityCallsReachNmss() {
        // These static entry points are called without launching an activity.
        StonkeyActivity.NMSS_Run("intg-key");
        String value = StonkeyActivity.NMSS_GetCertValue("cert");
        StonkeyActivity.NMSS_Detect();
        assertNotEquals("", value);
        // The value must be non-empty and equal to the SDK's own value for the same key, which is
        // only so once run has stored the key.
        assertEquals(nmss.app.NmssSa.getInstObj().getCertValue("cert"), value);
        // NMSS_Detect must call detectApkIntgError with true for both arguments.
        assertTrue(logs("NmssSa ").containsAll(List.of("NmssSa run intg-key", "NmssSa detectApkIntgError true true")));
    }
}
