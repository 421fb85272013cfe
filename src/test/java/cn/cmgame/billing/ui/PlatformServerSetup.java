/*
 * Base for billing UI tests. Before each test it sets up a device with an IMSI and Wi-Fi, starts
 * PlatformServer through Device, clears the extra arguments and builds the example game. After
 * each test it stops the server. Its helpers open the billing dialog, filter the recorded
 * requests, let pending answers land and find views in the game's window.
 */
package cn.cmgame.billing.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.cmgame.billing.Device;
import cn.cmgame.billing.api.GameInterface;
import cn.cmgame.example.ExampleGameActivity;
import cn.cmgame.stub.PlatformServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The example game started against the platform server stand-in, which the library reaches
 * through Config.xml's server url.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PlatformServerSetup {
	protected PlatformServer server;
	protected Activity game;
	/** What the game's pay callback heard: "index:resultCode". */
	protected final List<String> results = new ArrayList<String>();

	@Before
	public void startGameAndServer() throws Exception {
		Device.setUp("460001234567890", ConnectivityManager.TYPE_WIFI, null);
		server = Device.startServer();
		// setExtraArguments is a static call, so it is reset here to keep one test's "player=7"
		// out of the next test's requests.
		GameInterface.setExtraArguments(null);
		game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
	}

	@After
	public void stopServer() {
		// The field is null when a test has already stopped the server itself.
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * Each pay callback is recorded in results as "index:code". The returned dialog is the latest
	 * one shown, so doBilling must show its BillingDialog before returning or the cast fails.
	 */
	protected BillingDialog pay(boolean useSms, String index) {
		GameInterface.doBilling(game, useSms, false, index, null, (code, billingIndex, obj) -> results.add(billingIndex + ":" + code));
		return (BillingDialog) ShadowDialog.getLatestDialog();
	}

	/** The requests the stand-in received whose path and query start so. */
	protected List<String> requests(String start) {
		// Keeps the server's arrival order, so tests can index the result.
		List<String> out = new ArrayList<String>();
		for (String r : server.getRequests()) {
			if (r.startsWith(start)) {
				out.add(r);
			}
		}
		return out;
	}

	/** Lets answers already on their way arrive, for checks that nothing changed. */
	protected static void settle() throws Exception {
		// 300 ms of real time lets background requests finish. The main looper then runs whatever
		// they posted.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static EditText editText(Dialog dialog) {
		// Returns the first EditText in the dialog's view tree. This is the number field in
		// NetworkPaymentTest, and that test also types its verification code into it.
		return Device.all(dialog, EditText.class).get(0);
	}

	/** The line the example game shows its last result on. */
	protected String gameSays() {
		for (View v : Device.views(game.getWindow().getDecorView())) {
			// The exact-class match skips subclasses such as Button and EditText, so the first
			// plain TextView found is the game's result line.
			if (v.getClass() == TextView.class) {
				return ((TextView) v).getText().toString();
			}
		}
		return null;
	}

	protected void clickInGame(String text) {
		for (View v : Device.views(game.getWindow().getDecorView())) {
			if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
				v.performClick();
				return;
			}
		}
		// Fails the test instead of returning, so a misspelt label cannot pass unnoticed.
		throw new AssertionError("No \"" + text + "\" in the game");
	}
}
