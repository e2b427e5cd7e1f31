/*
 * Pairs a billing response code with a label: 0 counts as success, and every other value counts as
 * failure, including the negative codes IapHelper makes locally.
 */
package com.solbebex.iap;

public class IapResult {
	final int mResponse;
	final String mMessage;

	public IapResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public int getResponse() {
		return mResponse;
	}

	public String getMessage() {
		return mMessage;
	}

	public boolean isSuccess() {
		return mResponse == 0;
	}

	public boolean isFailure() {
		return mResponse != 0;
	}

	public String toString() {
		return mMessage + " (response " + mResponse + ")";
	}
}
