/*
 * Unity's game activity, with activity results and destruction passed to the GooglePlayHelper
 * singleton; the helper is told before super.onDestroy runs.
 */
package com.solbebex.iap;

import android.content.Intent;

import com.unity3d.player.UnityPlayerActivity;

public class MainActivity extends UnityPlayerActivity {
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		GooglePlayHelper.instance().onActivityResult(requestCode, resultCode, data);
	}

	protected void onDestroy() {
		GooglePlayHelper.instance().onDestroy();
		super.onDestroy();
	}
}
