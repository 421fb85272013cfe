/*
 * Static helpers used across the billing screens: logging wrappers, toasts and dialogs, device and
 * network checks, intents that open files and URLs, text formatting and contact reading. None of
 * them keeps state; the few context lookups go to NetworkHelper or to the system resources.
 */
package cn.cmgame.sdk.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.cmgame.billing.util.Const;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Logging, toasts and alerts, and small device checks shared by the billing screens.
 */
public class Utils {

	public static DateFormat createDateFormat(String pattern) {
		// Returns a new SimpleDateFormat on every call, because instances are not safe to share
		// across threads.
		return new SimpleDateFormat(pattern, Locale.CHINA);
	}

	public static void debug(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void log(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void logError(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static boolean isTablet() {
		Context ctx = NetworkHelper.getContext();
		// Without a context from NetworkHelper, the system configuration is used instead.
		Configuration config = ctx != null ? ctx.getResources().getConfiguration() : Resources.getSystem().getConfiguration();
		// Both SCREENLAYOUT_SIZE_LARGE and XLARGE count as tablets.
		return (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * True on screens no larger than 480x800.
	 */
	public static boolean isSmallScale() {
		DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
		// Comparing the longer and the shorter side makes orientation irrelevant: 480x800 and
		// 800x480 are both small, while 540x960 is not.
		return Math.max(dm.widthPixels, dm.heightPixels) <= 800 && Math.min(dm.widthPixels, dm.heightPixels) <= 480;
	}

	/**
	 * Shows a text over the activity; a tap on it closes it and runs onClick.
	 */
	public static void showNotice(Activity activity, String text, final View.OnClickListener onClick) {
		final Dialog dialog = new Dialog(activity);
		TextView notice = new TextView(activity);
		notice.setText(text);
		notice.setPadding(30, 30, 30, 30);
		notice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (onClick != null) {
					onClick.onClick(v);
				}
			}
		});
		dialog.setContentView(notice);
		// Not cancelable, so the back key does nothing and only a tap on the text closes the
		// notice.
		dialog.setCancelable(false);
		dialog.show();
	}

	public static boolean isSdCardAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static void showToast(Context ctx, String text) {
		showToast(ctx, text, Toast.LENGTH_SHORT);
	}

	public static void showToast(Context ctx, int resId) {
		Toast.makeText(ctx, resId, Toast.LENGTH_SHORT).show();
	}

	public static void showToast(Context ctx, String text, int duration) {
		Toast.makeText(ctx, text, duration).show();
	}

	public static void showShortToast(Context ctx, int resId) {
		showToast(ctx, resId);
	}

	public static void showAlert(Context ctx, String message) {
		new AlertDialog.Builder(ctx).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
	}

	/**
	 * Opens a file with the app that handles its type; an APK opens with the installer.
	 */
	public static void openFile(Context ctx, String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The extension check ignores case, so ".APK" also gets the APK type.
		String type = path.toLowerCase().endsWith(".apk") ? Const.APK_MIME_TYPE : "*/*";
		intent.setDataAndType(Uri.fromFile(new File(path)), type);
		// NEW_TASK lets a non-activity context, such as the application, start the viewer.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}

	public static void openUrl(Context ctx, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}

	/**
	 * Puts args[i] in place of each "{i}" of the pattern, e.g. ("{0} of {1}", {"a", "b"}) gives
	 * "a of b".
	 */
	public static String format(String pattern, String[] args) {
		String result = pattern;
		for (int i = 0; i < args.length; i++) {
			// Replacement runs in index order over the growing result, so an argument that
			// contains a later placeholder is replaced too: ("{0}", {"{1}", "x"}) gives "x". A
			// null argument becomes "null".
			result = result.replace("{" + i + "}", String.valueOf(args[i]));
		}
		return result;
	}

	/**
	 * A price in fen as yuan with two decimals, e.g. 200 gives "2.00".
	 */
	public static String formatPrice(int price) {
		// Integer division and remainder split the fen: 1234 gives "12.34" and 5 gives "0.05".
		return String.format(Locale.US, "%d.%02d", price / 100, price % 100);
	}

	public static boolean isSpecialDevice(Context ctx) {
		// The context is not used; only the device model is compared.
		return Const.TEST_DEVICE_MODEL.equals(Build.MODEL);
	}

	public static boolean isNetworkConnected(Context ctx) {
		NetworkInfo info = NetworkHelper.getActiveNetworkInfo(ctx);
		return info != null && info.isConnected();
	}

	/**
	 * The phone's contacts as "name-number" strings; empty when they can't be read.
	 */
	public static List<String> getContacts(Context ctx) {
		List<String> contacts = new ArrayList<String>();
		Cursor cursor = null;
		try {
			cursor = ctx.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);
			while (cursor != null && cursor.moveToNext()) {
				// Separators are stripped from the number only: "138 0013-8000" becomes
				// "13800138000".
				contacts.add(cursor.getString(0) + "-" + cursor.getString(1).replace(" ", "").replace("-", ""));
			}
		} catch (RuntimeException e) {
			logError("Utils", "Cannot read contacts: " + e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return contacts;
	}

	/**
	 * The name part of each "name-number" contact.
	 */
	public static String[] getContactNames(List<String> contacts) {
		String[] names = new String[contacts.size()];
		for (int i = 0; i < names.length; i++) {
			String contact = contacts.get(i);
			// A contact without "-" gives an empty name, because indexOf returns -1 and that is
			// clamped to 0.
			names[i] = contact.substring(0, Math.max(0, contact.indexOf("-")));
		}
		return names;
	}

	/**
	 * An 11-digit China Mobile number, optionally after +86 or 86.
	 */
	public static boolean isChinaMobileNumber(String number) {
		// The text is trimmed first. "+8613800138000" and "13800138000" match, while "13000000000"
		// and ten-digit numbers do not.
		return number != null && number.trim().matches("^(\\+?86)?1(3[4-9]|47|5[0-27-9]|78|8[2-478]|98)\\d{8}$");
	}
}
