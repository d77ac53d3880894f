package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's UnityPlayerActivity, not Unity's code: a plain Activity with no
 * player in it.
 */
public class UnityPlayerActivity extends Activity {
}
