/*
 * Reads the product id and token from purchase JSON; bad JSON or a missing key throws
 * JSONException, and the signature argument is never read.
 */
package com.solbebex.iap;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	final String mProductId;
	final String mPurchaseToken;

	public Purchase(String json, String signature) throws JSONException {
		JSONObject o = new JSONObject(json);
		mProductId = o.getString("productId");
		mPurchaseToken = o.getString("purchaseToken");
	}

	public String toString() {
		return "Purchase " + mProductId + " (" + mPurchaseToken + ")";
	}
}
