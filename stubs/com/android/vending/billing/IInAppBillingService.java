// Stand-in for Google Play's billing service: it never takes payment.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class IInAppBillingService extends Binder {
	public final HashMap<String, String> prices = new HashMap<String, String>();
	public final ArrayList<String> owned = new ArrayList<String>();
	final Context context;

	public IInAppBillingService(Context context) {
		this.context = context;
	}

	public static class Stub {
		public static IInAppBillingService asInterface(IBinder binder) {
			return (IInAppBillingService) binder;
		}
	}

	/**
	 * Always reports support (0), whatever version, package or type is asked, while the Play
	 * service answers for the actual device and account.
	 */
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return 0;
	}

	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
		ArrayList<String> details = new ArrayList<String>();
		for (String id : skus.getStringArrayList("ITEM_ID_LIST")) {
			if (prices.containsKey(id))
				details.add("{\"productId\":" + JSONObject.quote(id) + ",\"price\":" + JSONObject.quote(prices.get(id)) + "}");
		}
		Bundle answer = new Bundle();
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", prices.containsKey(sku) ? 0 : 4);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle answer = new Bundle();
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", owned);
		// Every signature is an empty string here; the Play service returns a real signature for
		// each purchase.
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(Collections.nCopies(owned.size(), "")));
		return answer;
	}

	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws JSONException {
		for (String purchase : owned) {
			if (new JSONObject(purchase).getString("purchaseToken").equals(purchaseToken)) {
				owned.remove(purchase);
				return 0;
			}
		}
		return 8;
	}
}
