/*
 * Checks the GooglePlayHelper singleton end to end under Robolectric by reading the strings it
 * sends to Unity from UnityPlayer.sent. start clears that list, seeds store with one price and one
 * owned purchase, initialises through UnityExample.start, and idles the main looper so queued
 * setup work runs before the assertions. Because the helper is a singleton, each start within a
 * test re-initialises the same object.
 */
package com.solbebex.iap;

import static com.solbebex.iap.UnityExample.GEMS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.IInAppBillingService;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayHelperTest {
	static final String OWNED = "{\"productId\":\"" + GEMS + "\",\"purchaseToken\":\"t1\"}";
	final IInAppBillingService store = new IInAppBillingService(RuntimeEnvironment.getApplication());
	final GooglePlayHelper helper = GooglePlayHelper.instance();
	Activity activity;

	void start(boolean withStore) {
		UnityPlayer.sent.clear();
		store.prices.put(GEMS, "$0.99");
		store.owned.add(OWNED);
		activity = UnityExample.start(withStore ? store : null);
		// Prices must read "0" until the looper runs, even after an earlier start in the same test
		// loaded them.
		assertEquals("0", helper.GetPrice(GEMS));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void setupNeedsTheStoreAndGetsPricesAndLogs() {
		start(false);
		assertFalse(helper.IsIapInited());
		helper.PurchaseProduct(GEMS, "u1");
		// With no service bound, setup got response 3, so a purchase fails with code 7 and that
		// setup result in its text.
		assertEquals(fail("7&GooglePlay Init Failed You can't pay nowBilling setup (response 3)"), UnityPlayer.sent.get(0));
		start(true);
		assertTrue(helper.IsIapInited());
		assertEquals("$0.99", helper.GetPrice(GEMS));
		assertTrue(UnityPlayer.sent.get(0).startsWith("FrIapUtils.EclipseLog(SkuDetails: {"));
		// With logging off, setup sends no SkuDetails line to Unity, so nothing at all is sent.
		CustomUtils.showLog = false;
		start(true);
		CustomUtils.showLog = true;
		assertTrue(UnityPlayer.sent.isEmpty());
	}

	@Test
	public void purchaseResultsReachUnity() {
		start(true);
		// The expected list shows the next call answered with -1008, so this upper-case id left a
		// purchase in flight.
		helper.PurchaseProduct(GEMS.toUpperCase(), "u1");
		helper.PurchaseProduct(GEMS, "u1");
		shadowOf(activity).callOnActivityResult(GooglePlayHelper.RC_REQUEST, Activity.RESULT_OK,
				new Intent().putExtra("INAPP_PURCHASE_DATA", OWNED).putExtra("INAPP_DATA_SIGNATURE", "sig"));
		helper.PurchaseProduct(GEMS, "u1");
		// A cancel reaches Unity as code 3 with "player cancel".
		shadowOf(activity).callOnActivityResult(GooglePlayHelper.RC_REQUEST, Activity.RESULT_CANCELED, null);
		// store has no price for this id, so getBuyIntent answers 4 and Unity gets "7&4".
		helper.PurchaseProduct("unsold", "u1");
		// Request code 1 with null data must end in the callback-error message.
		shadowOf(activity).callOnActivityResult(1, Activity.RESULT_OK, null);
		assertEquals(Arrays.asList(fail("7&-1008"), "FrIapUtils.PurchaseSuccessFromEclipse(" + OWNED + "&sig)",
				fail("3&player cancel"), fail("7&4"), fail("7&call back from googleplay error")), UnityPlayer.sent.subList(1, 6));
	}

	static String fail(String message) {
		return "FrIapUtils.PurchaseFailFromEclipse(" + message + ")";
	}

	@Test
	public void lostOrdersReachUnityAndReportConsumes() {
		start(true);
		// The owned purchase is replayed with the empty signature store gives, hence the bare "&"
		// in the expected string.
		helper.CheckLostOrder();
		helper.ReportProduct(OWNED);
		ShadowLooper.idleMainLooper();
		assertEquals("FrIapUtils.PurchaseSuccessFromEclipse(" + OWNED + "&)", UnityPlayer.sent.get(1));
		// ReportProduct consumed the purchase by its token "t1", which empties store's owned list.
		assertTrue(store.owned.isEmpty());
	}

	@Test
	public void alertShowsItsMessageAndDestroyUnbindsOnce() {
		start(true);
		helper.ShowAlertDialog("Hello");
		ShadowLooper.idleMainLooper();
		assertEquals("Hello", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		int unbound = shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size();
		helper.onDestroy();
		// A second destroy must not unbind again: only one more unbound connection is expected.
		helper.onDestroy();
		assertEquals(unbound + 1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}
}
