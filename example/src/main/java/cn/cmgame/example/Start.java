/*
 * Drives the library end to end on Robolectric as a JUnit test, which main can also run, exiting
 * with 0 on success and 1 on failure. run sets up the device's permission, IMSI and Wi-Fi, runs
 * the splash into the game, then taps through a purchase, the login and the exit, printing each
 * screen. The helpers walk a view tree depth first: show prints every visible non-empty text, and
 * click taps the first visible view whose text matches. Server answers arrive on worker threads
 * and are posted to the main looper, which Robolectric only runs when idled, so steps idle it
 * before reading the screen.
 */
package cn.cmgame.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.cmgame.billing.api.GameInterface;
import cn.cmgame.billing.ui.GameOpenActivity;
import cn.cmgame.billing.ui.OpeningAnimation;
import cn.cmgame.stub.PlatformServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the library the way Android starts a game that embeds it, on Robolectric as the Android
 * host: the launcher activity GameOpenActivity (the splash, with a tap on "yes"), then the example
 * game, a purchase by SMS, the login form and the exit dialog, with the platform server stand-in
 * running. Prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	public static void main(String[] args) {
		boolean ok = new JUnitCore().run(Start.class).wasSuccessful();
		System.exit(ok ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		// The server is up before the game starts, since initialization can already fetch the
		// recommended games from it; finally stops it even when a step fails.
		PlatformServer server = PlatformServer.startWithSampleData();
		try {
			startDevice();
			Activity game = splash();
			show("Example game", game.getWindow().getDecorView());

			click(game, "Buy one-time item");
			// The purchase click opens a dialog, and getLatestDialog picks it up without needing a
			// reference from the game.
			Dialog billing = ShadowDialog.getLatestDialog();
			waitAndShow("Billing dialog", billing);
			click(billing.getWindow().getDecorView(), "Purchase");
			System.out.println("SMS sent to " + shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
			// Fires the SMS's sent intent with RESULT_OK, as after a successful send; the idle
			// that follows runs whatever was posted in response to it.
			shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent().send(game, Activity.RESULT_OK, null);
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
			show("Example game", game.getWindow().getDecorView());

			click(game, "Log in");
			show("Login dialog", ShadowDialog.getLatestDialog().getWindow().getDecorView());

			click(game, "Exit");
			show("Exit dialog", ShadowDialog.getLatestDialog().getWindow().getDecorView());
		} finally {
			server.stop();
		}
	}

	private static void startDevice() {
		Context app = RuntimeEnvironment.getApplication();
		// The permission is granted so that readImsi returns the subscriber id set on the next
		// line instead of taking its SecurityException path.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId("460001234567890");
		// An active, connected Wi-Fi network, so the library's network detection finds a
		// connection.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
						NetworkInfo.State.CONNECTED));
	}

	/**
	 * Runs the splash, taps "yes" on its sound menu, plays it to the end and starts the activity it
	 * names.
	 */
	private static Activity splash() {
		GameOpenActivity splash = Robolectric.buildActivity(GameOpenActivity.class).setup().get();
		// The splash's only content view is the OpeningAnimation.
		OpeningAnimation view = (OpeningAnimation) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
		// An offscreen bitmap the size of the animation's screen; drawing into it runs the view's
		// draw code as a shown frame would.
		Bitmap frame = Bitmap.createBitmap(view.getScreenWidth(), view.getScreenHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(frame));
		System.out.println("== Splash: the sound menu, yes at the bottom left, no at the bottom right; tapping yes");
		long now = SystemClock.uptimeMillis();
		// The tap lands 12 pixels in from the bottom-left corner, where the yes choice sits.
		int y = view.getScreenHeight() - 12;
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 12, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 12, y, 0));
		// Advances the main looper 85 ms per step and draws a frame each time, until the splash
		// finishes or 200 steps (17 s of looper time) have passed.
		for (int i = 0; i < 200 && !splash.isFinishing(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(85));
			view.draw(new Canvas(frame));
		}
		System.out.println("Splash finished: " + splash.isFinishing() + ", music enabled: " + GameInterface.isMusicEnabled());
		// The intent the splash started is passed on to build the game activity, so that activity
		// receives what the splash sent.
		Intent next = shadowOf(splash).getNextStartedActivity();
		System.out.println("Splash started " + next.getComponent().getClassName());
		return Robolectric.buildActivity(ExampleGameActivity.class, next).setup().get();
	}

	private static List<View> views(View root, List<View> out) {
		out.add(root);
		// Pre-order, depth first: a parent comes before its children, so show prints from the
		// outside in and click matches the outer view first.
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			views(((ViewGroup) root).getChildAt(i), out);
		}
		return out;
	}

	private static void show(String screen, View root) {
		System.out.println("== " + screen);
		for (View v : views(root, new ArrayList<View>())) {
			// Button extends TextView, so button labels are printed too; hidden and empty texts
			// are left out.
			if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) {
				System.out.println("  " + ((TextView) v).getText());
			}
		}
	}

	/**
	 * Lets the dialog's discount query come back from the server, then shows it.
	 */
	private static void waitAndShow(String screen, Dialog dialog) throws InterruptedException {
		// Fifty real 20 ms sleeps give the worker thread about a second to post its answer, and
		// each idle runs whatever has been posted so far.
		for (int i = 0; i < 50; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		show(screen, dialog.getWindow().getDecorView());
	}

	private static void click(Activity activity, String text) {
		click(activity.getWindow().getDecorView(), text);
	}

	private static void click(View root, String text) {
		for (View v : views(root, new ArrayList<View>())) {
			// contentEquals compares the whole CharSequence, so the text must match in full,
			// including case.
			if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) {
				System.out.println("-> tap \"" + text + "\"");
				v.performClick();
				return;
			}
		}
		// No match fails the test, so a renamed label surfaces here.
		throw new AssertionError("No \"" + text + "\" on the screen");
	}
}
