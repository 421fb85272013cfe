/*
 * SmsSender calls exactly one of these for each send, passing the port and the message text it
 * sent.
 */
package cn.cmgame.sdk.sms;

/**
 * The outcome of one SMS send: the sent result from the radio, or no result before the timeout.
 */
public interface SmsCallback {
	void onSuccess(String port, String orderIndex);

	void onFailure(String port, String orderIndex);

	void onTimeout();
}
