/*
 * Talks to the Play billing service over a bound connection. startSetup binds and tells its
 * listener whether in-app billing works; setupIAPinfo then caches prices per product id, and
 * launchPurchaseFlow opens the buy screen, whose outcome comes back through handleActivityResult.
 * CheckOrder replays every owned purchase, and ConsumeProduct consumes one by its token. Every
 * call after setup uses mService, which only onServiceConnected sets; while it is null, those
 * calls throw inside their try blocks and report a failure code instead. Successful purchases
 * reach Unity as "json&signature" through sendPurchase.
 */
package com.solbebex.iap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/** Google Play's in-app billing (API 3) for GooglePlayHelper. */
public class IapHelper implements ServiceConnection {
	public interface OnIapSetupFinishedListener {
		void onIapSetupFinished(IapResult result);
	}

	public interface OnIapPurchaseFinishedListener {
		void onIapPurchaseFinished(IapResult result, Purchase purchase);
	}

	final Context mContext;
	final String mPackage;
	OnIapSetupFinishedListener mSetupListener;
	IInAppBillingService mService;
	/**
	 * Filled by setupIAPinfo and keyed by productId; a later query overwrites an id's price and
	 * never removes one.
	 */
	final HashMap<String, String> mPrices = new HashMap<String, String>();
	/**
	 * Set by every launchPurchaseFlow attempt, failed or not, and cleared only by flagEndAsync;
	 * while it is set, further purchases report -1008.
	 */
	boolean mAsyncInProgress;
	/**
	 * Holds the request code of the last purchase whose buy screen started; handleActivityResult
	 * answers only to that code.
	 */
	int mRequestCode = -1;
	OnIapPurchaseFinishedListener mPurchaseListener;

	public IapHelper(Context context) {
		mContext = context;
		mPackage = context.getPackageName();
	}

	public void startSetup(OnIapSetupFinishedListener listener) {
		mSetupListener = listener;
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// When binding fails, the listener is still told: with a null binder mService stays null
		// and setup reports response 3.
		if (!mContext.bindService(intent.setPackage("com.android.vending"), this, Context.BIND_AUTO_CREATE))
			onServiceConnected(null, null);
	}

	public void onServiceDisconnected(ComponentName name) {
		mService = null;
	}

	public void onServiceConnected(ComponentName name, IBinder service) {
		mService = IInAppBillingService.Stub.asInterface(service);
		int response = 3;
		try {
			if (mService != null)
				response = mService.isBillingSupported(3, mPackage, "inapp");
		} catch (Exception e) {
			// -1001 marks a failed call to the service, apart from the codes the service returns
			// itself.
			response = -1001;
		}
		mSetupListener.onIapSetupFinished(new IapResult(response, "Billing setup"));
	}

	public void setupIAPinfo(ArrayList<String> skus, boolean fromUnity) {
		Bundle query = new Bundle();
		query.putStringArrayList("ITEM_ID_LIST", skus);
		String got = "SkuDetails: ";
		try {
			// A missing DETAILS_LIST or a null mService throws here, and the exception text goes
			// into the log instead of prices.
			for (String json : mService.getSkuDetails(3, mPackage, "inapp", query).getStringArrayList("DETAILS_LIST")) {
				JSONObject o = new JSONObject(json);
				mPrices.put(o.getString("productId"), o.getString("price"));
				got += json;
			}
		} catch (Exception e) {
			got += e;
		}
		if (fromUnity)
			CustomUtils.LogUnity(got);
		else
			CustomUtils.Log(got);
	}

	public String GetPrice(String productId) {
		// Ids that are unknown or not yet loaded give the string "0", not null.
		return mPrices.containsKey(productId) ? mPrices.get(productId) : "0";
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIapPurchaseFinishedListener listener, String payload) {
		int response = -1008;
		try {
			if (!mAsyncInProgress) {
				mAsyncInProgress = true;
				Bundle buy = mService.getBuyIntent(3, mPackage, sku, "inapp", payload);
				response = buy.getInt("RESPONSE_CODE");
				if (response == 0) {
					// Stored only once a buy intent exists, so a failed attempt leaves the earlier
					// code and listener in place.
					mRequestCode = requestCode;
					mPurchaseListener = listener;
					PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
					act.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, null, 0, 0, 0);
					return;
				}
			}
		} catch (Exception e) {
			// -1004 covers any throw, such as a null mService or a missing BUY_INTENT.
			response = -1004;
		}
		listener.onIapPurchaseFinished(new IapResult(response, "Purchase not started"), null);
	}

	public void flagEndAsync() {
		mAsyncInProgress = false;
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode)
			return false;
		// Cancel wins over data, which may then be null: RESULT_CANCELED gives -1005, while
		// RESULT_OK without a RESPONSE_CODE extra counts as 0.
		int response = resultCode == Activity.RESULT_CANCELED ? -1005 : data.getIntExtra("RESPONSE_CODE", 0);
		Purchase purchase = null;
		if (resultCode == Activity.RESULT_OK && response == 0) {
			String json = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			try {
				purchase = new Purchase(json, signature);
				// Unity hears of the purchase only after its JSON parses; a parse failure turns
				// the result into -1002 and sends nothing.
				sendPurchase(json, signature);
			} catch (Exception e) {
				response = -1002;
			}
		}
		mPurchaseListener.onIapPurchaseFinished(new IapResult(response, "Purchase"), purchase);
		return true;
	}

	public void CheckOrder() {
		try {
			Bundle owned = mService.getPurchases(3, mPackage, "inapp", null);
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			// Signatures are paired with purchases by index, so both lists must be the same
			// length.
			for (int i = 0; i < purchases.size(); i++)
				sendPurchase(purchases.get(i), signatures.get(i));
		} catch (Exception e) {
			CustomUtils.Log("CheckOrder failed: " + e);
		}
	}

	public void ConsumeProduct(String receipt) {
		try {
			String token = new Purchase(receipt, null).mPurchaseToken;
			// The consume response is only logged, never checked.
			CustomUtils.Log("Consume " + token + ": " + mService.consumePurchase(3, mPackage, token));
		} catch (Exception e) {
			CustomUtils.Log("Consume failed: " + e);
		}
	}

	public void dispose() {
		mContext.unbindService(this);
	}

	static void sendPurchase(String json, String signature) {
		UnityPlayer.UnitySendMessage("FrIapUtils", "PurchaseSuccessFromEclipse", json + "&" + signature);
	}
}
