/*
 * Extends Unity's player activity and adds no behaviour of its own.
 */
package com.zalvovan.unity;

import com.unity3d.player.UnityPlayerActivity;

public class NMUnityPlayerActivity extends UnityPlayerActivity {
}
