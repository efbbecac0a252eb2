/*
 * Unity player activity that connects an NmssSa instance to the activity lifecycle and to touch
 * input, reports window size changes to Unity as JSON, and on creation asks for a display mode at
 * or below 61 Hz. onCreate initialises NmssSa and applies the display mode before the base
 * activity is created. onPause and onResume forward to NmssSa before calling the base class.
 * Static NMSS_ methods reach NmssSa without an activity instance, and Logger output depends on the
 * build's debug flag.
 */
package com.zalvovan.stonkey;

import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.zalvovan.unity.NMUnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import nmss.app.NmssSa;

import org.json.JSONObject;

public class StonkeyActivity extends NMUnityPlayerActivity {
    /**
     * Unity GameObject name and method name that UnitySendMessage targets with resolution
     * messages.
     */
    public static final String AndroidBridgeName = "AndroidBridge";
    public static final String AndroidBridgeFuncName = "OnReceiveMessage";

    /**
     * Set once the layout listener is attached, so repeated focus gains do not stack more
     * listeners on the decor view.
     */
    public boolean addedChangeScreenCallBack = false;
    /**
     * Compile-time switch. When false, the lifecycle hooks and static NMSS_ methods skip NmssSa,
     * although dispatchTouchEvent still calls it.
     */
    public static final boolean ENABLE_NMSS = true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // NmssSa is set up and the display mode is chosen before super.onCreate, so both are in
        // place when the base player activity starts.
        if(ENABLE_NMSS)
        {
            NmssSa.getInstObj().init(this, null);
        }
        ApplyRefresh();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {

        if(ENABLE_NMSS)
        {
            NmssSa.getInstObj().onPause();    
        }
         
        super.onPause();

    }

    @Override
    protected void onResume() {

        if(ENABLE_NMSS)
        {
            NmssSa.getInstObj().onResume();    
        }
        super.onResume();     
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        
        //Android Build Resolution Changed (Callback)
        if(hasFocus)
        {
            // The listener is added on the first focus gain only. It reports later layout changes,
            // not the size at the moment it is attached.
            if (true == addedChangeScreenCallBack)
                return;
            
            View decor = getWindow().getDecorView();
            if(decor == null)
                return;
            
            addedChangeScreenCallBack = true;
            
            decor.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
            {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
                {
                    // Fires when any edge moves, even if width and height stay the same. For
                    // bounds (0,0)-(1080,2400), Unity receives a JSON string with Key
                    // ChangeResolution, Width 1080 and Height 2400.
                    if( left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom )
                    {
                        try
                        {
                            JSONObject msg = new JSONObject();
                            msg.put("Key", "ChangeResolution");
                            msg.put("Width", right - left);
                            msg.put("Height", bottom - top);
                            UnityPlayer.UnitySendMessage(AndroidBridgeName, AndroidBridgeFuncName, msg.toString());
                        }
                        catch (Exception e)
                        {
                            // JSON or bridge failures are only printed, so the layout pass carries
                            // on.
                            e.printStackTrace();
                        }
            
                    }
                }
            });

        }
    }

    @Override public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // Only the down event's coordinates, relative to this window, go to NmssSa. The event then
        // continues to the base class, so Unity still receives it.
        if (ev.getAction() == MotionEvent.ACTION_DOWN)
        {
            final float x = ev.getX();
            final float y = ev.getY();
            NmssSa.getInstObj().GetPoint(x,y);
        }  
        
        return super.dispatchTouchEvent(ev);
    }
    
    public static void NMSS_Run(String intgKey)
    {
        if(ENABLE_NMSS)
        {
            NmssSa.getInstObj().run(intgKey);
        }
    }
    
    /**
     * Returns an empty string when NmssSa is disabled.
     */
    public static String NMSS_GetCertValue(String key)
    {
        String value = "";
        if(ENABLE_NMSS)
        {
            value = NmssSa.getInstObj().getCertValue(key);
        }
        return value;
    }
    
    public static void NMSS_Detect()
    {
        if(ENABLE_NMSS)
        {
            NmssSa.getInstObj().detectApkIntgError(true,true);
        }
    }

    /**
     * 현재 해상도에서 61Hz 이하인 가장 높은 주사율의 화면 모드를 사용하도록 설정합니다.
     * 현재 주사율이 61Hz 이하이면 아무것도 하지 않습니다.
     * 장치가 Android 10 (API 레벨 29) 미만이면 아무것도 하지 않습니다.
     */
    public void ApplyRefresh() {
        // Worked example: at 120 Hz with same-size modes at 60, 90 and 120 Hz, only the 60 Hz mode
        // passes the 61 Hz cap, so its ID becomes preferredDisplayModeId.
        Logger.d("ApplyRefresh: Starting.");

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            Logger.i("ApplyRefresh: Device is older than Android Q. Cannot set refresh rate.");
            return;
        }

        Logger.d("ApplyRefresh: Device is Android Q or newer. Proceeding.");
        
        final Display display = getWindowManager().getDefaultDisplay();
        
        if (display == null) {
            Logger.w("ApplyRefresh: Could not get default display. Aborting.");
            return;
        }

        final float currentRefreshRate = display.getRefreshRate();
        final float threshold = 60f + 1.0f; // 1Hz의 오차범위를 허용
        Logger.d("ApplyRefresh: Current refresh rate is " + currentRefreshRate + "Hz. Target is under " + threshold + "Hz.");

        if (currentRefreshRate <= threshold) {
            Logger.d("ApplyRefresh: Current refresh rate is already within the desired range. No change needed.");
            return;
        }

        Logger.d("ApplyRefresh: Current refresh rate is high. Searching for a mode closer to 60Hz.");

        Point currentSize = new Point();
        // getRealSize follows the current rotation, so it is compared below with each mode's
        // physical size in both orientations.
        display.getRealSize(currentSize);
        final int width = currentSize.x;
        final int height = currentSize.y;
        Logger.d("ApplyRefresh: Current display resolution: " + width + "x" + height);

        // A mode ID of 0 means no match. bestRefreshRate starts at 0, so the first qualifying mode
        // always becomes the first candidate.
        int bestModeId = 0;
        float bestRefreshRate = 0f;

        Display.Mode[] modes = display.getSupportedModes();
        Logger.d("ApplyRefresh: Found " + modes.length + " supported display modes.");
        
        for (Display.Mode mode : modes) {
            Logger.d("ApplyRefresh: Evaluating mode ID " + mode.getModeId() + ": " + mode.getPhysicalWidth() + "x" + mode.getPhysicalHeight() + " @ " + mode.getRefreshRate() + "Hz");
            
            // 현재 해상도(회전 포함)와 일치하는지 확인
            boolean resolutionMatch = (mode.getPhysicalWidth() == width && mode.getPhysicalHeight() == height) ||
                                      (mode.getPhysicalWidth() == height && mode.getPhysicalHeight() == width);

            if (!resolutionMatch) {
                continue;
            }
            
            Logger.d("ApplyRefresh: Mode " + mode.getModeId() + " matches current resolution.");
            
            // Keeps the highest rate at or under the cap. A rate equal to the current best is
            // skipped, so among ties the first listed mode stays chosen.
            final float rr = mode.getRefreshRate();
            // 60Hz에 가장 가깝지만 오차범위 내에 있어야 함.
            if (rr > threshold || rr <= bestRefreshRate) {
                continue;
            }

            bestModeId = mode.getModeId();
            bestRefreshRate = rr;
            Logger.d("ApplyRefresh: Found new best candidate. Mode ID: " + bestModeId + ", Refresh Rate: " + bestRefreshRate + "Hz");
        }

        // The mode ID is set on the window attributes as a preference for the system. The
        // display's rate is not set directly.
        if (bestModeId != 0) {
            Logger.i("ApplyRefresh: Setting preferred display mode. Mode ID: " + bestModeId + ", Refresh Rate: " + bestRefreshRate + "Hz");
            final Window window = getWindow();
            final WindowManager.LayoutParams params = window.getAttributes();
            params.preferredDisplayModeId = bestModeId;
            window.setAttributes(params);
        } else {
            Logger.w("ApplyRefresh: No suitable display mode found matching criteria.");
        }
    }

    /**
     * Every method does nothing unless BuildConfig.DEBUG is true. In this release build it is
     * false, so nothing is logged.
     */
    private static class Logger {
        private final static String TAG = "StonkeyActivity";
        private final static boolean SHOW_LOG = BuildConfig.DEBUG;

        public static void d(String msg) {
            if (SHOW_LOG) Log.d(TAG, msg);
        }

        public static void i(String msg) {
            if (SHOW_LOG) Log.i(TAG, msg);
        }

        public static void e(String msg) {
            if (SHOW_LOG) Log.e(TAG, msg);
        }

        public static void e(String msg, Throwable tr) {
            if (SHOW_LOG) Log.e(TAG, msg, tr);
        }

        public static void w(String msg) {
            if (SHOW_LOG) Log.w(TAG, msg);
        }
    }
}
