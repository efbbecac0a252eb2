// Stand-in for Unity's UnityPlayerActivity (the Unity engine can't be had here): a plain Activity that logs when its player would start.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class UnityPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("Unity", "UnityPlayer started");
    }
}
