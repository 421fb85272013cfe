package cn.cmgame.billing.util;

import android.content.Context;
import android.text.TextUtils;

import cn.cmgame.sdk.accessor.StringAccessor;
import cn.cmgame.sdk.record.BaseRecord;
import cn.cmgame.sdk.record.NodeType;
import cn.cmgame.sdk.util.ResourceUtils;
import cn.cmgame.sdk.util.Utils;

/**
 * Holder whose fields are all strings, price included. Each starts as null. The user id and
 * session id, and whether the account is a member of the package, are what the server gave at
 * login (its "account" answer).
 */
public class OrderInfo extends BaseRecord {

	private String orderId;
	private String price;
	private String payCode;

	private String productName;

	private String userId;
	private String sessionId;
	private String member;

	public String getUserId() {
		return userId;
	}

	public String getSessionId() {
		return sessionId;
	}

	public boolean isMember() {
		return Boolean.parseBoolean(member);
	}

	/**
	 * Refuses an empty account or password with a message, before anything is sent.
	 */
	public static boolean checkCredentials(Context context, String name, String password) {
		if (TextUtils.isEmpty(name) || TextUtils.isEmpty(password)) {
			Utils.showToast(context, ResourceUtils.getStringByName("gc_package_login_remind"));
			return false;
		}
		return true;
	}

	public static NodeType buildDescriptor() {
		NodeType nt = new NodeType(OrderInfo.class, "account");
		StringAccessor.bindFields(nt, "userId", "sessionId", "member");
		return nt;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getPayCode() {
		return payCode;
	}

	public void setPayCode(String payCode) {
		this.payCode = payCode;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	@Override
	public String toString() {
		// Joins the fields with "-", e.g. "42-Gem-10-P1". Unset fields print as "null".
		return new StringBuffer("").append(orderId).append("-")
				.append(productName).append("-").append(price).append("-")
				.append(payCode).toString();
	}

}
