/*
 * Carries the outcome of a BillingApi request: either a result object or a failure message.
 */
package cn.cmgame.sdk.callback;

/**
 * The answer of an asynchronous request, delivered on the main thread.
 */
public interface ResultCallback {
	void onSuccess(Object result);

	void onFailure(String message);
}
