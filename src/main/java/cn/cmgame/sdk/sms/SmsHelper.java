/*
 * Judges SMS support by phone type alone; a missing TelephonyManager counts as no support.
 */
package cn.cmgame.sdk.sms;

import android.content.Context;
import android.telephony.TelephonyManager;

public class SmsHelper {

	/**
	 * True when the device has a phone radio that can send SMS.
	 */
	public static boolean isSmsSupported(Context ctx) {
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		return tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
}
