/*
 * Sends one SMS through SmsManager with a sent PendingIntent, then waits on the main thread for
 * either that broadcast or a delayed timeout. A shared one-element flag lets whichever arrives
 * first report the result and unregister the receiver, and turns the other into a no-op.
 */
package cn.cmgame.sdk.sms;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsManager;

/**
 * Sends one SMS and reports its sent result once: success, failure, or a timeout when the radio
 * gives no result in time.
 */
public class SmsSender {
	private static final String ACTION_SENT = "cn.cmgame.sdk.sms.SENT";
	private static int requestCode = 0;

	public static void send(Context ctx, final String port, final String text, final SmsCallback callback, long timeoutMs) {
		final Context app = ctx.getApplicationContext();
		// The counter gives each send its own action, e.g. cn.cmgame.sdk.sms.SENT.3, so each
		// receiver hears only its own message's result.
		final String action = ACTION_SENT + "." + (++requestCode);
		final Handler handler = new Handler(Looper.getMainLooper());
		final boolean[] answered = new boolean[1];

		final BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (answered[0]) {
					return;
				}
				answered[0] = true;
				app.unregisterReceiver(this);
				if (getResultCode() == Activity.RESULT_OK) {
					callback.onSuccess(port, text);
				} else {
					callback.onFailure(port, text);
				}
			}
		};
		IntentFilter filter = new IntentFilter(action);
		// From API 33 the receiver is registered as not exported, so only broadcasts from this app
		// reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			app.registerReceiver(receiver, filter);
		}

		// Posted before the message is sent. If it fires first, the receiver is removed, and a
		// sent result that arrives later is dropped.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!answered[0]) {
					answered[0] = true;
					app.unregisterReceiver(receiver);
					callback.onTimeout();
				}
			}
		}, timeoutMs);

		Intent sent = new Intent(action).setPackage(app.getPackageName());
		PendingIntent sentIntent = PendingIntent.getBroadcast(app, requestCode, sent, PendingIntent.FLAG_IMMUTABLE);
		SmsManager.getDefault().sendTextMessage(port, null, text, sentIntent, null);
	}
}
