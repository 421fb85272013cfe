package cn.cmgame.billing.discount;

import cn.cmgame.billing.data.OrderRequest;
import cn.cmgame.sdk.accessor.StringAccessor;
import cn.cmgame.sdk.binder.ChildBinder;
import cn.cmgame.sdk.record.BaseRecord;
import cn.cmgame.sdk.record.NodeType;

/**
 * The server's answer to a discount query for one product: a discount rule, a promotion, or
 * both; a code that is empty or "0" means that part is absent. The rate is the discounted price
 * in fen.
 */
public class DiscountInfo extends BaseRecord {
	private String discountCode;
	private String promotionCode;
	private String discountRate;
	private String discountPrice;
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

	public void setDiscountPrice(String discountPrice) {
		this.discountPrice = discountPrice;
	}

	public void setOrderRequest(OrderRequest orderRequest) {
		this.orderRequest = orderRequest;
	}

	public static NodeType buildDescriptor() {
		NodeType nt = new NodeType(DiscountInfo.class, "discount");
		StringAccessor.bindFields(nt, "discountCode", "promotionCode", "discountRate");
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
		StringAccessor.bindFields(new NodeType(DiscountRule.class, "rule"), "ruleType", "ruleName");
		StringAccessor.bindFields(new NodeType(Promotion.class, "promotion"), "promotionText");
		return nt;
	}
}
