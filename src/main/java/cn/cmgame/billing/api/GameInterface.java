package cn.cmgame.billing.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import cn.cmgame.billing.ui.BillingDialog;
import cn.cmgame.billing.util.Const;
import cn.cmgame.sdk.util.ResourceUtils;

/**
 * 游戏计费主控制类
 * 
 */
public final class GameInterface {

	public static interface GameExitCallback {

		/**
		 * 确认退出
		 */
		void onConfirmExit();

		/**
		 * 取消退出
		 */
		void onCancelExit();
	}

	/**
	 * 登录回调
	 */
	public static interface ILoginCallback {
		void onResult(int resultCode, String exCode, Object arg);
	}

	/**
	 * 支付回调
	 */
	public static interface IPayCallback {
		void onResult(int resultCode, String billingIndex, Object obj);
	}

	/**
	 * 计费结果回调（计费界面内部使用）
	 */
	public static interface BillingCallback {
		void onBillingSuccess(String billingIndex);

		void onBillingFail(String billingIndex);

		void onUserOperCancel(String billingIndex);
	}

	public interface AnimationCompleteCallback {
		/**
		 * 动画播放完毕的回调
		 */
		void onAnimationCompleted(boolean musicOn);
	}

	/**
	 * 初始化游戏
	 */
	public static void initializeApp(Activity mainActivity) {

		// Passes null for the game name, provider and service number, so no notice is shown.
		initializeApp(mainActivity, null, null, null);
	}

	/**
	 * 初始化游戏
	 */
	public static void initializeApp(Activity mainActivity, String gameName,
			String provider, String serviceTel) {
		BillingApi.initialize(mainActivity, gameName, provider, serviceTel);
	}

	/**
	 * 打开游戏推荐界面
	 */
	public static void viewMoreGames(Context context) {
		BillingApi.openMoreGame(context);
	}

	/**
	 * 退出的统一出口
	 */
	public static void exit(Context context) {
		exit(context, null);
	}

	/**
	 * 退出的统一出口
	 */
	public static void exit(Context context, GameExitCallback cb) {
		BillingDialog dialog = new BillingDialog(context, ResourceUtils.getStyleId("Theme_billing_dialog"));
		dialog.openExitDialog(context, cb);
		dialog.show();
	}

	/**
	 * 退出程序
	 */
	public static void exitApp() {
		BillingApi.exitApp();
	}

	public static boolean getActivateFlag(String index) {
		return BillingApi.getActivateFlag(index);
	}

	public static void setActivateFlag(String index, boolean flag) {
		BillingApi.setActivateFlag(index, flag);
	}

	/**
	 * Sent with the payment requests.
	 */
	public static void setExtraArguments(String args) {
		BillingApi.setExtraArguments(args);
	}

	/**
	 * 指定游戏登录监听器
	 */
	public static void setLoginListener(Context context, ILoginCallback callback) {
		BillingApi.setLoginListener(callback);
	}

	/**
	 * The choice made on the splash's sound menu.
	 */
	public static boolean isMusicEnabled() {
		return BillingApi.isMusicOn();
	}

	public static void doScreenShotShare(Context context, Uri uri) {
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("image/*");
		share.putExtra(Intent.EXTRA_STREAM, uri);
		context.startActivity(Intent.createChooser(share, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/**
	 * 获取当前游戏的鉴权情况
	 */
	public static int getGamePlayerAuthState() {
		return BillingApi.getSession() == null ? 0 : BillingApi.getSession().getPurchaseState();
	}

	/**
	 * 用户在游戏中的点单业务
	 * 
	 * @param context
	 *            Activity 实例
	 * @param useSms
	 *            为true时优先使用短信支付
	 * @param propsType
	 *            道具类型
	 * @param channelId
	 *            计费点代码
	 * @param cpParam
	 *            透传参数
	 * @param payCallback
	 *            计费回调函数
	 */
	public static void doBilling(final Context context,
			final boolean useSms, final int propsType, final String channelId,
			final String cpParam, GameInterface.IPayCallback payCallback) {
		doBilling(context, useSms, propsType != 0, channelId, cpParam, payCallback);
	}

	/**
	 * 用户在游戏中的点单业务
	 * 
	 * @param context
	 *            Activity 实例
	 * @param useSms
	 *            为true时优先使用短信支付
	 * @param isRepeated
	 *            是否可重复计费
	 * @param channelId
	 *            计费点代码
	 * @param cpParam
	 *            透传参数
	 * @param payCallback
	 *            计费回调函数
	 */
	public static void doBilling(final Context context,
			final boolean useSms, final boolean isRepeated, final String channelId,
			final String cpParam,
			final GameInterface.IPayCallback payCallback) {
		BillingApi.setSmsFirst(useSms);
		BillingApi.setBillingCallback(new BillingCallback() {
			@Override
			public void onBillingSuccess(String billingIndex) {
				payCallback.onResult(BillingResult.SUCCESS, billingIndex, cpParam);
			}

			@Override
			public void onBillingFail(String billingIndex) {
				payCallback.onResult(BillingResult.FAILED, billingIndex, cpParam);
			}

			@Override
			public void onUserOperCancel(String billingIndex) {
				payCallback.onResult(BillingResult.CANCELLED, billingIndex, cpParam);
			}
		});
		// Shown first: an item already bought closes it again at once with only a toast.
		BillingDialog dialog = new BillingDialog(context, ResourceUtils.getStyleId("Theme_billing_dialog"));
		dialog.show();
		dialog.openBilling(context, useSms ? Const.BillingType.SMS : Const.BillingType.INTERNET, isRepeated, channelId);
	}
}
