/*
 * Sends one payment request whose url carries the code, the optional phone and verify code, the
 * session's IMSI and the extra arguments. It turns the status answer into success or a failure
 * reason.
 */
package cn.cmgame.billing.data;

import cn.cmgame.billing.api.BillingApi;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.response.StatusResponse;
import cn.cmgame.sdk.util.Constants;
import cn.cmgame.sdk.util.ParamKeys;

/**
 * Network payment against the platform server. With no phone it is a WAP payment; with a phone
 * only it asks the server to send that phone a verify code; with both it confirms the payment.
 */
public class PaymentApi {

	public interface Callback {
		void onSuccess();

		void onFailure(String reason);
	}

	public static void pay(String serverUrl, String code, String phone, String verifyCode, final Callback cb) {
		// Because buildUrl drops null values, leaving phone or verifyCode null is what selects the
		// request's form on the wire.
		String url = BillingApi.buildUrl(serverUrl + "pay", ParamKeys.CONSUME_CODE, code, ParamKeys.USER_ACCOUNT, phone,
				ParamKeys.VERIFY_CODE, verifyCode, ParamKeys.IMSI, BillingApi.getSession().getChannelInfo().getImsi(),
				"extra", BillingApi.getExtraArguments());
		BillingApi.request(url, true, new ResultCallback() {
			@Override
			public void onSuccess(Object result) {
				StatusResponse status = (StatusResponse) result;
				if (Constants.CODE_SUCCESS.equals(String.valueOf(status.getStatus()))) {
					cb.onSuccess();
				} else {
					// The reason is the status code, a space and the server's message.
					cb.onFailure(status.getStatus() + " " + status.getMessage());
				}
			}

			@Override
			public void onFailure(String message) {
				cb.onFailure(message);
			}
		});
	}
}
