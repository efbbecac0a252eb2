// Stand-in for the NMSS security SDK (nmss.app), which can't be had here: each call is logged with its arguments.
package nmss.app;

import android.app.Activity;
import android.util.Log;

public class NmssSa {

    private static final String TAG = "NmssSa";
    private static final NmssSa instance = new NmssSa();
    private String intgKey;

    public static NmssSa getInstObj() {
        return instance;
    }

    public void init(Activity activity, Object listener) {
        Log.d(TAG, "init " + activity.getClass().getName() + " " + listener);
    }

    public void onPause() {
        Log.d(TAG, "onPause");
    }

    public void onResume() {
        Log.d(TAG, "onResume");
    }

    public void GetPoint(float x, float y) {
        Log.d(TAG, "GetPoint " + x + " " + y);
    }

    public void run(String intgKey) {
        Log.d(TAG, "run " + intgKey);
        this.intgKey = intgKey;
    }

    public String getCertValue(String key) {
        Log.d(TAG, "getCertValue " + key);
        return intgKey == null ? "" : Integer.toHexString((intgKey + ":" + key).hashCode());
    }

    public void detectApkIntgError(boolean a, boolean b) {
        Log.d(TAG, "detectApkIntgError " + a + " " + b);
    }
}
