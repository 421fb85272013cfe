package cn.cmgame.billing.api;

/**
 * 结果信息
 * 
 */
public class BillingResult {
	/**
	 * Codes run from 0 to 4 with no gaps; NONE (0) stands for an unknown result.
	 */
	public static final int NONE = 0; // 未知
	public static final int SUCCESS = 1; // 成功
	public static final int FAILED = 2; // 失败
	public static final int CANCELLED = 3; // 取消
	public static final int SUBSCRIBED = 4; // 已订阅
}
