/*
 * Drives the member package on the billing dialog's second tab against PlatformServer: joining
 * while logged out, a first paid join, a renewal after a fresh login, the member price it gives an
 * item, and orders the server refuses. PlatformServerSetup's @Before has already started the
 * server and the example game. A test that needs the account must call logIn before opening the
 * tab, because PlatformServer accepts /order only with a session id it handed out at /login and
 * only when uid matches that session's user.
 */
package cn.cmgame.billing.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import cn.cmgame.billing.Device;
import cn.cmgame.billing.api.BillingApi;
import cn.cmgame.billing.api.GameInterface;
import cn.cmgame.example.ExampleGameActivity;
import cn.cmgame.sdk.callback.ResultCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The member package on the payment dialog's second tab, ordered at the stand-in for the
 * logged-in player.
 */
public class MemberPackageTest extends PlatformServerSetup {

	/**
	 * Registers the account on the server, then logs in through the library's account store. It
	 * blocks until either callback has added its answer, so success and failure both end the wait.
	 */
	private void logIn() throws Exception {
		server.addAccount("player", "secret");
		final List<Object> answers = new ArrayList<Object>();
		// PlatformServer maps a fresh hex session id to "u_player" here. It reports member as true
		// only when that user already has a paid order.
		BillingApi.getSession().getAccountStore().login("player", "secret", new ResultCallback() {
			public void onSuccess(Object result) {
				answers.add(result);
			}

			public void onFailure(String message) {
				answers.add(message);
			}
		});
		Device.waitFor(() -> !answers.isEmpty());
	}

	/**
	 * Bills item "001" without SMS and switches to the member tab by clicking its label. The same
	 * dialog is returned for further clicks.
	 */
	private BillingDialog openMemberTab() {
		BillingDialog dialog = pay(false, "001");
		Device.find(dialog, "Monthly package").performClick();
		return dialog;
	}

	@Test
	public void memberTabWithoutLoginAsksToLogIn() throws Exception {
		BillingDialog dialog = openMemberTab();
		assertTrue(Device.texts(dialog).containsAll(Arrays.asList("Package: Member package", "Price: 10 yuan per month",
				"Partner: Example Studio", "Monthly member package: discounts on every item.")));
		// No login has happened in this test, so the join must stop at a toast. settle lets any
		// request already sent reach the server before the empty /order list is checked.
		Device.find(dialog, "Join package").performClick();
		assertEquals("Please log in first.", ShadowToast.getTextOfLatestToast());
		settle();
		assertTrue(requests("/order").isEmpty());
	}

	private String savedItems() {
		return game.getSharedPreferences("game_data", Context.MODE_PRIVATE).getString("u_player_PATH", null);
	}

	@Test
	public void firstJoinReadsAsAJoin() throws Exception {
		logIn();
		// With paying on, PlatformServer records the consume code in this user's paid set and
		// answers status 0.
		server.setPaying(true);
		GameInterface.setExtraArguments("player=7");
		BillingDialog dialog = openMemberTab();
		Device.find(dialog, "Join package").performClick();
		// The test treats auth state 1 as the sign that the join went through.
		Device.waitFor(() -> GameInterface.getGamePlayerAuthState() == 1);
		Device.find(ShadowDialog.getLatestDialog(), "You have joined Member package. Member prices now apply.");
		// The joined package's code is stored in the game's "game_data" preferences under a key
		// built from the user id.
		assertEquals("500230544000", savedItems());
		List<String> orders = requests("/order?uid=u_player&");
		assertEquals(1, orders.size());
		// The extra arguments "player=7" reach the server URL-encoded, with "=" as "%3D".
		assertTrue(orders.get(0), orders.get(0).endsWith("&consumeCode=500230544000&channelId=YOUR_CHANNEL_ID&extra=player%3D7"));

		Dialog success = ShadowDialog.getLatestDialog();
		Device.find(success, "Continue game").performClick();
		// Continuing reports the original billing index "001" with code 1 to the pay callback and
		// closes both the success dialog and the billing dialog.
		assertEquals("[001:1]", results.toString());
		assertFalse(success.isShowing());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void memberRenewsAtTheNextLoginAndAlreadyOrderedKeepsThePackage() throws Exception {
		logIn();
		server.setPaying(true);
		Device.find(openMemberTab(), "Join package").performClick();
		Device.waitFor(() -> GameInterface.getGamePlayerAuthState() == 1);
		// The game starts again, and the account, now a member at the stand-in, logs in again.
		game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
		game.getSharedPreferences("game_data", Context.MODE_PRIVATE).edit().clear().commit();
		logIn();
		BillingDialog dialog = pay(false, "001");
		Device.find(dialog, "Member benefits").performClick();
		// PlatformServer answers a second order of the same code with 201005. The test expects
		// that to read as already ordered and to restore auth state 1 and the saved code.
		Device.find(dialog, "Renew package").performClick();
		Device.waitFor(() -> Device.texts(ShadowDialog.getLatestDialog()).contains("You have already ordered this package. Enjoy your game!"));
		assertEquals(1, GameInterface.getGamePlayerAuthState());
		assertEquals("500230544000", savedItems());
		Device.find(ShadowDialog.getLatestDialog(), "Continue game").performClick();
		assertEquals("[001:1]", results.toString());
	}

	@Test
	public void joiningFromAnItemGivesItTheMemberPrice() throws Exception {
		logIn();
		server.setPaying(true);
		// Item "002" is billed directly, with the same result-recording callback that pay() uses.
		GameInterface.doBilling(game, true, true, "002", null, (code, billingIndex, obj) -> results.add(billingIndex + ":" + code));
		BillingDialog dialog = (BillingDialog) ShadowDialog.getLatestDialog();
		Device.find(dialog, "Details").performClick();
		Device.find(ShadowDialog.getLatestDialog(), "OK").performClick();
		Device.waitFor(() -> Device.texts(ShadowDialog.getLatestDialog()).contains("Continue game"));
		Device.find(ShadowDialog.getLatestDialog(), "Continue game").performClick();
		// The checked text works out as 8/10 of the item price. 80 fen (0.8 yuan) is 8/10 of 100
		// fen, so the member discount has been applied to item "002".
		assertTrue(Device.texts(dialog).toString(),
				Device.texts(dialog).contains("Discount for package members: you pay 8/10 of the price: 0.8 yuan (80 fen)."));
	}

	@Test
	public void refusedOrderShowsTheViewForTheServersCode() throws Exception {
		logIn();
		BillingDialog dialog = openMemberTab();
		TextView join = Device.find(dialog, "Join package");
		// Each row holds the status the server answers, the text the result dialog must show, and
		// the button it must offer. The last code is not in the earlier rows and expects the
		// generic failure with "Order again".
		String[][] cases = { { "201002", "You have reached the order limit.", "Close" },
				{ "201004", "Your account may not order this package.", "Close" },
				{ "201006", "The order was refused.", "Close" },
				{ "200080", "A server error occurred. Please try again later.", "Close" },
				{ "209999", "The order failed. Please try again.", "Order again" } };
		// Paying stays off in this test, so every order answers with whatever setOrderFailureCode
		// last set.
		for (String[] c : cases) {
			server.setOrderFailureCode(c[0]);
			join.performClick();
			// Excluding the billing dialog means the wait ends only on a new result dialog. Each
			// row's text differs, so the previous row's dialog cannot satisfy the condition.
			Device.waitFor(() -> ShadowDialog.getLatestDialog() != dialog && Device.texts(ShadowDialog.getLatestDialog()).contains(c[1]));
			Device.find(ShadowDialog.getLatestDialog(), c[2]);
		}
		// Exactly one /order per click, five in all. No failure leaves the player joined or calls
		// the pay callback.
		assertEquals(cases.length, requests("/order").size());
		assertEquals(0, GameInterface.getGamePlayerAuthState());
		assertTrue(results.isEmpty());
	}
}
