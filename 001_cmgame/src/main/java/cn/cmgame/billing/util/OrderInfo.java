package cn.cmgame.billing.util;

/**
 * Holder whose fields are all strings, price included. Each starts as null.
 */
public class OrderInfo {

	private String orderId;
	private String price;
	private String payCode;

	private String productName;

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
