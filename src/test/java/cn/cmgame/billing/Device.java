/*
 * Robolectric helpers for billing tests. setUp and setNetwork set the phone and connectivity state
 * before the library reads it, and changeNetwork also broadcasts the change and runs the main
 * looper. The view helpers walk a dialog's view tree to read its texts or find shown views.
 * startServer and waitFor handle the local platform server and answers that arrive from worker
 * threads.
 */
package cn.cmgame.billing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.cmgame.stub.PlatformServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Test helpers: the phone's state before the game starts, and reading what a dialog shows.
 */
public class Device {

	/**
	 * A phone with this IMSI on the given network (TYPE_WIFI, or TYPE_MOBILE with an APN such as
	 * "cmwap"); a null network means none.
	 */
	public static void setUp(String imsi, Integer type, String apn) {
		Context app = RuntimeEnvironment.getApplication();
		// The permission is granted first, so the library may read the subscriber id that is set
		// next.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId(imsi);
		setNetwork(type, apn);
	}

	public static void setNetwork(Integer type, String apn) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = null;
		// A null type leaves the active network null, which means no connection.
		if (type != null) {
			info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
			// The APN is carried as the network info's extra info.
			shadowOf(info).setExtraInfo(apn);
		}
		shadowOf(cm).setActiveNetworkInfo(info);
	}

	/** The phone changes network: the connectivity broadcast tells the library. */
	public static void changeNetwork(Context context, Integer type, String apn) {
		setNetwork(type, apn);
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Idling delivers the broadcast to registered receivers before this method returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static List<View> views(View root) {
		List<View> out = new ArrayList<View>();
		out.add(root);
		// Walks depth first, each parent before its children, so results follow the layout's
		// order.
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			out.addAll(views(((ViewGroup) root).getChildAt(i)));
		}
		return out;
	}

	/**
	 * Every text the dialog shows, in view order.
	 */
	public static List<String> texts(Dialog dialog) {
		List<String> texts = new ArrayList<String>();
		for (View v : views(dialog.getWindow().getDecorView())) {
			// Buttons are TextViews too, so their labels appear here; hidden views are skipped.
			if (v instanceof TextView && v.isShown()) {
				texts.add(((TextView) v).getText().toString());
			}
		}
		return texts;
	}

	/**
	 * The dialog's shown views of a type, in view order.
	 */
	public static <T extends View> List<T> all(Dialog dialog, Class<T> type) {
		List<T> out = new ArrayList<T>();
		for (View v : views(dialog.getWindow().getDecorView())) {
			if (type.isInstance(v) && v.isShown()) {
				out.add(type.cast(v));
			}
		}
		return out;
	}

	/**
	 * The shown view of the dialog whose text is this one.
	 */
	public static TextView find(Dialog dialog, String text) {
		for (View v : views(dialog.getWindow().getDecorView())) {
			if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) {
				return (TextView) v;
			}
		}
		throw new AssertionError("No \"" + text + "\" in " + texts(dialog));
	}

	/**
	 * The platform server stand-in on its port; another test run on this machine may hold the port
	 * for a moment.
	 */
	public static PlatformServer startServer() throws InterruptedException {
		for (int tries = 0;; tries++) {
			try {
				return new PlatformServer(PlatformServer.PORT);
			} catch (IllegalStateException inUse) {
				// Makes up to 101 attempts, 300 ms apart (about 30 seconds), before the in-use
				// error is rethrown.
				if (tries == 100) {
					throw inUse;
				}
				Thread.sleep(300);
			}
		}
	}

	/**
	 * Runs the main looper until the condition holds, for answers that come from a worker thread.
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		// The condition is checked before the first sleep, so a condition that already holds
		// returns at once; the deadline is 10 seconds away.
		while (!condition.call()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("Timed out");
			}
			Thread.sleep(10);
			// Idling runs the callbacks that the worker thread posted to the main looper.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
