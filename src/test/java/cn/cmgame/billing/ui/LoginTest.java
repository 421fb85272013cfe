/*
 * Covers the login form of the billing dialog, against a PlatformServer holding one account. setUp
 * registers a login listener that records resultCode:exCode: a success reports the account name, a
 * failure the server's message. openLogin builds the dialog directly, and logIn fills the two
 * EditTexts, name then password, before tapping Log in. Answers arrive asynchronously, so each
 * test waits for the first result before checking the dialog, the session's OrderInfo and the
 * saved preferences.
 */
package cn.cmgame.billing.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.CheckBox;
import android.widget.EditText;

import cn.cmgame.billing.Device;
import cn.cmgame.billing.api.BillingApi;
import cn.cmgame.billing.api.BillingResult;
import cn.cmgame.billing.api.GameInterface;
import cn.cmgame.billing.util.Const;
import cn.cmgame.billing.util.OrderInfo;
import cn.cmgame.example.ExampleGameActivity;
import cn.cmgame.stub.PlatformServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	/**
	 * Every listener call in order; an empty list means no login result has been reported yet.
	 */
	private final List<String> results = new ArrayList<String>();
	private PlatformServer server;
	private Activity game;

	@Before
	public void setUp() throws Exception {
		server = Device.startServer();
		server.addAccount("player", "secret");
		Device.setUp("460001234567890", ConnectivityManager.TYPE_WIFI, null);
		game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
		// The listener is set on the built game and records every call, so a test can count
		// results as well as read them.
		GameInterface.setLoginListener(game, new GameInterface.ILoginCallback() {
			@Override
			public void onResult(int resultCode, String exCode, Object arg) {
				results.add(resultCode + ":" + exCode);
			}
		});
	}

	@After
	public void tearDown() {
		server.stop();
	}


	private BillingDialog openLogin() {
		BillingDialog dialog = new BillingDialog(game);
		dialog.openLogin(game);
		dialog.show();
		return dialog;
	}

	/** Fills the form and taps "Log in". */
	private void logIn(BillingDialog dialog, String name, String password) {
		// Assumes the name field comes before the password field among the dialog's EditTexts.
		Device.all(dialog, EditText.class).get(0).setText(name);
		Device.all(dialog, EditText.class).get(1).setText(password);
		Device.find(dialog, "Log in").performClick();
	}

	private int loginsSent() {
		int n = 0;
		for (String r : server.getRequests()) {
			// Counts the server requests whose path starts with /login, which is how a refused try
			// is shown to have sent nothing.
			n += r.startsWith("/login") ? 1 : 0;
		}
		return n;
	}

	@Test
	public void knownAccountLogsIn() throws Exception {
		BillingDialog dialog = openLogin();
		logIn(dialog, "player", "secret");
		Device.waitFor(() -> !results.isEmpty());
		assertEquals("[" + BillingResult.SUCCESS + ":player]", results.toString());
		assertFalse(dialog.isShowing());
		OrderInfo order = BillingApi.getSession().getOrderInfo();
		// After a login, the session's user id is the account name with a u_ prefix, and its
		// session id is lowercase hex.
		assertEquals("u_player", order.getUserId());
		assertTrue(String.valueOf(order.getSessionId()), String.valueOf(order.getSessionId()).matches("[0-9a-f]+"));
	}

	@Test
	public void wrongPasswordShowsTheServersMessage() throws Exception {
		BillingDialog dialog = openLogin();
		logIn(dialog, "player", "guess");
		Device.waitFor(() -> !results.isEmpty());
		assertEquals("[" + BillingResult.FAILED + ":Wrong account or password]", results.toString());
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		// The alert shows the server's message, the same text the listener received.
		assertEquals("Wrong account or password", shadowOf(alert).getMessage().toString());
		// The form stays for another try; the loading view is gone.
		assertTrue(dialog.isShowing());
		assertEquals(2, Device.all(dialog, EditText.class).size());
		assertFalse(Device.texts(dialog).toString(), Device.texts(dialog).contains("Logging in..."));
		// A failed login sets no user id in the session.
		assertNull(BillingApi.getSession().getOrderInfo().getUserId());
	}

	@Test
	public void unreachableServerShowsTheNetworkError() throws Exception {
		// Stopping the server first makes the request fail: the listener still gets a result, and
		// the alert shows the generic network error instead of a server message.
		server.stop();
		logIn(openLogin(), "player", "secret");
		Device.waitFor(() -> !results.isEmpty());
		assertEquals("Network error. Please check your connection.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void emptyCredentialsAreRefusedBeforeAnythingIsSent() throws Exception {
		BillingDialog dialog = openLogin();
		logIn(dialog, "player", "");
		logIn(dialog, "", "secret");
		// Each try with an empty field is refused with a toast repeating the form's prompt, and no
		// listener call.
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals("Log in to your game account", ShadowToast.getTextOfLatestToast());
		assertTrue(results.isEmpty());
		// The form is still there, and only the filled-in try reaches the server.
		logIn(dialog, "player", "secret");
		Device.waitFor(() -> !results.isEmpty());
		// Only the filled-in third try reached /login.
		assertEquals(1, loginsSent());
	}

	@Test
	public void rememberedAccountIsPrefilledUntilUnchecked() throws Exception {
		SharedPreferences prefs = game.getSharedPreferences(Const.GAME_DATA_NAME, Context.MODE_PRIVATE);
		BillingDialog dialog = openLogin();
		// Ticking remember before a successful login saves the account name and the string "true".
		Device.all(dialog, CheckBox.class).get(0).performClick();
		logIn(dialog, "player", "secret");
		Device.waitFor(() -> !results.isEmpty());
		assertEquals("player", prefs.getString(Const.LAST_ACCOUNT_KEY, null));
		assertEquals("true", prefs.getString(Const.REMEMBER_ACCOUNT_KEY, null));

		dialog = openLogin();
		assertEquals("player", Device.all(dialog, EditText.class).get(0).getText().toString());
		CheckBox remember = Device.all(dialog, CheckBox.class).get(0);
		assertTrue(remember.isChecked());
		// Unticking clears the saved name and stores "false" at once, without another login.
		remember.performClick();
		assertNull(prefs.getString(Const.LAST_ACCOUNT_KEY, null));
		assertEquals("false", prefs.getString(Const.REMEMBER_ACCOUNT_KEY, null));

		dialog = openLogin();
		// After unticking, the next form starts with an empty name field and the box unchecked.
		assertEquals("", Device.all(dialog, EditText.class).get(0).getText().toString());
		assertFalse(Device.all(dialog, CheckBox.class).get(0).isChecked());
	}
}
