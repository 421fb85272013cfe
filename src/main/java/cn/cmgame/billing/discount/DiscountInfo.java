/*
 * Holds one discount element. The three codes bind from text, while the rule and promotion
 * children are built as nested records and stored through ChildBinders. A record made on the
 * device instead gets its rule type from an OrderRequest through setOrderRequest.
 */
package cn.cmgame.billing.discount;

import cn.cmgame.billing.data.OrderRequest;
import cn.cmgame.sdk.accessor.StringAccessor;
import cn.cmgame.sdk.binder.ChildBinder;
import cn.cmgame.sdk.record.BaseRecord;
import cn.cmgame.sdk.record.NodeType;

/**
 * The server's answer to a discount query for one product: a discount rule, a promotion, or
 * both; a code that is empty or "0" means that part is absent. The rate is the discounted price
 * in fen. A discount applied on the device (a member's join) is described by its order request.
 */
public class DiscountInfo extends BaseRecord {
	private String discountCode;
	private String promotionCode;
	/**
	 * Holds the discounted price in fen as text, e.g. "150"; both setDiscountRate and
	 * setDiscountPrice write it.
	 */
	private String discountRate;
	private DiscountRule discountRule;
	private Promotion promotion;
	private OrderRequest orderRequest;

	public static class DiscountRule extends BaseRecord {
		private String ruleType;
		private String ruleName;

		public String getRuleType() {
			return ruleType;
		}

		public String getRuleName() {
			return ruleName;
		}
	}

	public static class Promotion extends BaseRecord {
		private String promotionText;

		public String getPromotionText() {
			return promotionText;
		}
	}

	public String getDiscountCode() {
		return discountCode;
	}

	public String getPromotionCode() {
		return promotionCode;
	}

	public String getDiscountRate() {
		return discountRate;
	}

	public void setDiscountRate(String discountRate) {
		this.discountRate = discountRate;
	}

	public DiscountRule getDiscountRule() {
		return discountRule;
	}

	public Promotion getPromotion() {
		return promotion;
	}

	/**
	 * The discounted price in fen, which is what the rate holds.
	 */
	public void setDiscountPrice(String discountPrice) {
		this.discountRate = discountPrice;
	}

	/**
	 * Without a rule from the server, the order's type is the rule's type.
	 */
	public void setOrderRequest(OrderRequest orderRequest) {
		this.orderRequest = orderRequest;
		// A rule that came from the server is kept. Only a missing rule is made here, with
		// ruleType as its only set field and ruleName left null.
		if (discountRule == null) {
			discountRule = new DiscountRule();
			discountRule.ruleType = orderRequest.getType();
		}
	}

	public static NodeType buildDescriptor() {
		NodeType nt = new NodeType(DiscountInfo.class, "discount");
		StringAccessor.bindFields(nt, "discountCode", "promotionCode", "discountRate");
		// These binder keys are already lowercase, which matches the keys that bindFields
		// produces.
		nt.getBinders().put("rule", new ChildBinder(DiscountRule.class) {
			@Override
			public void setChild(BaseRecord inst, BaseRecord child) {
				((DiscountInfo) inst).discountRule = (DiscountRule) child;
			}
		});
		nt.getBinders().put("promotion", new ChildBinder(Promotion.class) {
			@Override
			public void setChild(BaseRecord inst, BaseRecord child) {
				((DiscountInfo) inst).promotion = (Promotion) child;
			}
		});
		// These two NodeTypes are not kept: building them registers the rule and promotion tags
		// with BaseRecord, and their field binders stay reachable through that registry.
		StringAccessor.bindFields(new NodeType(DiscountRule.class, "rule"), "ruleType", "ruleName");
		StringAccessor.bindFields(new NodeType(Promotion.class, "promotion"), "promotionText");
		return nt;
	}
}
