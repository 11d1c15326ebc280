/*
 * Stand-in for the Unity engine's own player activity, the host that loads this plug-in. The
 * engine is not part of this project: this plain Activity only gives the bridge, the blocking
 * screen and the timer's notification the activity they open and hand around.
 */
package com.unity3d.player;

import android.app.Activity;

/**
 * Empty body, so no Unity player is created or shown, unlike Unity's own activity, which builds
 * one in onCreate.
 */
public class UnityPlayerActivity extends Activity {
}
