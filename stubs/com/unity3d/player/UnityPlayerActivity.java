// Stand-in for Unity's game activity.
package com.unity3d.player;

import android.app.Activity;

/**
 * Empty here, unlike Unity's, which runs the player.
 */
public class UnityPlayerActivity extends Activity {
}
