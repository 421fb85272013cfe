/*
 * Exposes the billing SDK to Unity as static methods that forward to GameInterface. Calls with an
 * outcome take a Unity GameObject name and a method name and wrap them in a callback. That
 * callback reports back through UnityPlayer.UnitySendMessage as a single string. Methods without
 * an outcome pass straight through, and no state is kept between calls.
 */
package cn.cmgame.billing.api;

import android.app.Activity;
import android.content.Context;

import cn.cmgame.billing.util.Const;

import com.unity3d.player.UnityPlayer;

public class GamePayUnity {
	public static void initializeApp(Activity activity) {
		GameInterface.initializeApp(activity);
	}

	/**
	 * Only activity, gameObject and runtimeScript reach the SDK. The login result is sent as
	 * message, then "|", then the state, so a message "done" with state 2 reaches Unity as
	 * "done|2".
	 */
	public static void initializeApp(final Activity activity, String unityUrl,
			String siteId, String seller, String agentId, final String gameObject, final String runtimeScript) {
		GameInterface.ILoginCallback loginCallback = new GameInterface.ILoginCallback() {
			@Override
			public void onResult(final int state, final String message, final Object obj) {
				UnityPlayer.UnitySendMessage(gameObject, runtimeScript, message + "|" + state);
			}
		};
		GameInterface.initializeApp(activity);
		GameInterface.setLoginListener(activity, loginCallback);
	}

	public static void doBilling(Context context, boolean useSms, boolean isRepeated,
			final String billingIndex, String payCode, final String gameObject, final String runtimeScript) {
		GameInterface.IPayCallback payCallback = new GameInterface.IPayCallback() {
			@Override
			public void onResult(int state, final String billingIndex, Object obj) {
				UnityPlayer.UnitySendMessage(gameObject, runtimeScript, billingIndex + "|" + state);
			}
		};
		GameInterface.doBilling(context, useSms, isRepeated, billingIndex, payCode, payCallback);
	}
	
	public static void doBilling(Context context, int paytype, int payway, final String payCode, String orderCode, final String gameObject, final String runtimeScript) {
		GameInterface.IPayCallback payCallback = new GameInterface.IPayCallback() {
			@Override
			public void onResult(int state, final String index, Object obj) {
				// The int after "|" is the result's state, not the paytype passed in.
				UnityPlayer.UnitySendMessage(gameObject, runtimeScript, index + "|" + state);			
			}
		};
		// The int paytype becomes the SDK's boolean SMS flag: only a value equal to
		// Const.BillingType.SMS gives true, and any other value gives false.
		GameInterface.doBilling(context, paytype == Const.BillingType.SMS, payway, payCode, orderCode, payCallback);
	}


	public static void setActivateFlag(String billingIndex, boolean flag) {
		GameInterface.setActivateFlag(billingIndex, flag);
	}

	public static boolean getActivateFlag(String billingIndex) {
		return GameInterface.getActivateFlag(billingIndex);
	}
	
    public static void viewMoreGames(Context context){
    	GameInterface.viewMoreGames(context);
    }
    
    public static boolean isMusicEnabled() {
        return GameInterface.isMusicEnabled();
    }
    
    public static int getGamePlayerAuthState(){
    	return GameInterface.getGamePlayerAuthState();
    }

	/**
	 * The Unity script tells the outcome apart by the bare string: "1" means the user confirmed
	 * exit and "0" means they cancelled.
	 */
	public static void exit(Context context, final String gameObject, final String runtimeScript) {
		GameInterface.GameExitCallback exitCallback = new GameInterface.GameExitCallback() {
			@Override
			public void onConfirmExit() {
				UnityPlayer.UnitySendMessage(gameObject, runtimeScript, "1");
			}

			@Override
			public void onCancelExit() {
				UnityPlayer.UnitySendMessage(gameObject, runtimeScript, "0");
			}
		};
		GameInterface.exit(context, exitCallback);
	}

	/**
	 * With this overload nothing is reported back to Unity.
	 */
	public static void exit(Context context) {
		GameInterface.exit(context);
	}

    public static void exitApp(){
    	GameInterface.exitApp();
    }
}
