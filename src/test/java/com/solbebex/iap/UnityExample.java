/*
 * Plays Unity's side. start registers store, if given, as the service that binding to the
 * com.android.vending package reaches, builds MainActivity through its full setup, and calls
 * initGoogleplay. run walks a sample session: it prints the setup state and two prices, then
 * starts a purchase and cancels it.
 */
package com.solbebex.iap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;

import com.android.vending.billing.IInAppBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The start: Unity's part, with the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
	static final String GEMS = "com.kongzhong.android.j3.diamond60";

	static Activity start(IInAppBillingService store) {
		// With a null store nothing is registered, and setup then reports response 3, as the tests
		// expect.
		if (store != null)
			shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "Billing"), store);
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		GooglePlayHelper.instance().initGoogleplay(activity);
		return activity;
	}

	@Test
	public void run() {
		IInAppBillingService store = new IInAppBillingService(RuntimeEnvironment.getApplication());
		store.prices.put(GEMS, "$0.99");
		store.prices.put("com.kongzhong.android.j3.monthly", "$4.99");
		Activity activity = start(store);
		// Runs the queued setup work, so IsIapInited and the prices reflect the store.
		ShadowLooper.idleMainLooper();
		GooglePlayHelper helper = GooglePlayHelper.instance();
		System.out.println("IsIapInited: " + helper.IsIapInited());
		System.out.println("Prices: " + helper.GetPrice(GEMS) + " " + helper.GetPrice("com.kongzhong.android.j3.monthly"));
		helper.PurchaseProduct(GEMS, "player1");
		// The cancel arrives under GooglePlayHelper.RC_REQUEST, the code the helper's purchase
		// waits for.
		shadowOf(activity).callOnActivityResult(GooglePlayHelper.RC_REQUEST, Activity.RESULT_CANCELED, null);
	}
}
