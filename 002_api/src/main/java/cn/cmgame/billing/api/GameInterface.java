package cn.cmgame.billing.api;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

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

	public interface ILaunchCallback {
		/**
		 * 动画播放完毕的回调
		 */
		void onAnimationCompleted(boolean completed);
	}

	/**
	 * 初始化游戏
	 */
	public static void initializeApp(Activity mainActivity) {

		// Passes null for the game name, provider and service number; the four-argument form reads
		// none of its arguments, so the nulls are accepted.
		initializeApp(mainActivity, null, null, null);
	}

	/**
	 * 初始化游戏
	 */
	public static void initializeApp(Activity mainActivity, String gameName,
			String provider, String serviceTel) {
	}

	/**
	 * 打开游戏推荐界面
	 */
	public static void viewMoreGames(Context context) {
	}

	/**
	 * 退出的统一出口
	 */
	public static void exit(Context context) {
	}

	/**
	 * 退出的统一出口
	 */
	public static void exit(Context context, GameExitCallback cb) {
	}

	/**
	 * 退出程序
	 */
	public static void exitApp() {
	}

	public static boolean getActivateFlag(String index) {
		// Always false, for any index including null.
		return false;
	}

	/**
	 * Has no effect on what getActivateFlag returns, which stays false.
	 */
	public static void setActivateFlag(String index, boolean flag) {
	}

	public static void setExtraArguments(String args) {
	}

	/**
	 * 指定游戏登录监听器
	 */
	public static void setLoginListener(Context context, ILoginCallback callback) {
	}

	/**
	 * Always false, so a caller that checks this before playing music never plays it.
	 */
	public static boolean isMusicEnabled() {
		return false;
	}

	public static void doScreenShotShare(Context context, Uri uri) {

	}

	/**
	 * 获取当前游戏的鉴权情况
	 */
	public static int getGamePlayerAuthState() {
		// Always 0, whatever state the player is in.
		return 0;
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
			GameInterface.IPayCallback payCallback) {
	}
}
