/*
 * Submits a member-package order to the server's order endpoint with the user's id, session id,
 * item code and channel. It merges the per-call extra with the global extra arguments and reports
 * success only when the answered status equals the success code.
 */
package cn.cmgame.billing.data;

import cn.cmgame.billing.api.BillingApi;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.response.StatusResponse;
import cn.cmgame.sdk.util.Constants;
import cn.cmgame.sdk.util.ParamKeys;

/**
 * An order of the member package for a logged-in user. A refused order fails with the status code
 * the server answered, e.g. "201002".
 */
public class OrderRequest {
	private String type;
	private String amount;
	private String channel;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public static void submit(String userId, String sessionId, String itemCode, String channel, String extra, final ResultCallback cb) {
		String extraArgs = BillingApi.getExtraArguments();
		// The per-call extra goes first: "a" with a global "b" gives "a|b". A null or empty extra
		// leaves the global value as it is, null or not.
		if (extra != null && extra.length() > 0) {
			extraArgs = extraArgs == null ? extra : extra + "|" + extraArgs;
		}
		// buildUrl leaves null values, such as a missing channel or extra, out of the url.
		String url = BillingApi.buildUrl(BillingApi.getSession().getChannelInfo().getServerUrl() + "order", ParamKeys.UID, userId,
				ParamKeys.USER_TOKEN, sessionId, ParamKeys.CONSUME_CODE, itemCode, ParamKeys.CHANNEL_ID, channel, "extra", extraArgs);
		BillingApi.request(url, true, new ResultCallback() {
			@Override
			public void onSuccess(Object result) {
				StatusResponse status = (StatusResponse) result;
				if (Constants.CODE_SUCCESS.equals(String.valueOf(status.getStatus()))) {
					cb.onSuccess(status);
				} else {
					// Only the numeric status reaches the callback here, not the server's message.
					cb.onFailure(String.valueOf(status.getStatus()));
				}
			}

			@Override
			public void onFailure(String message) {
				cb.onFailure(message);
			}
		});
	}
}
