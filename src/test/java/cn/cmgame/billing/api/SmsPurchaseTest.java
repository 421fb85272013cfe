/*
 * Drives SMS purchases end to end. open builds a payment dialog through doBilling and records each
 * callback as index:resultCode. purchase taps Purchase and fetches the SMS Robolectric recorded.
 * sent fires that SMS's sent intent with a result code and drains the main looper so the reaction
 * runs. The codes seen are 1 for success, 2 for failure and 3 for cancel. The tests cover one-time
 * versus repeatable items, double taps, a failed send on each network, the twenty-second timeout
 * and the header's cancel confirmation.
 */
package cn.cmgame.billing.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.cmgame.billing.Device;
import cn.cmgame.example.ExampleGameActivity;
import cn.cmgame.stub.PlatformServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;
import org.robolectric.shadows.ShadowToast;

/**
 * Buying an item by SMS from the example game: the purchase, and the rules around the sent result.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsPurchaseTest {
	/**
	 * Result code passed to the sent intent in place of RESULT_OK when a failed send is wanted.
	 */
	private static final int SENT_FAILED = SmsManager.RESULT_ERROR_GENERIC_FAILURE;
	private final List<String> results = new ArrayList<String>();
	private Activity game;

	@Before
	public void setUp() {
		Device.setUp("460001234567890", ConnectivityManager.TYPE_WIFI, null);
		game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
	}

	/**
	 * propsType 0 is used for the one-time item, refused once owned, and 1 for the repeatable one,
	 * as aBoughtOneTimeItemIsRefusedARepeatableOneIsNot shows.
	 */
	private Dialog open(String index, int propsType) {
		GameInterface.doBilling(game, true, propsType, index, null, new GameInterface.IPayCallback() {
			@Override
			public void onResult(int resultCode, String billingIndex, Object obj) {
				results.add(billingIndex + ":" + resultCode);
			}
		});
		return ShadowDialog.getLatestDialog();
	}

	private TextSmsParams purchase(Dialog dialog) {
		Device.find(dialog, "Purchase").performClick();
		return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
	}

	private void sent(TextSmsParams sms, int resultCode) throws Exception {
		sms.getSentIntent().send(game, resultCode, null);
		// Idling runs the sent-result receiver and whatever it posts; without it the dialog, toast
		// and callbacks would not have reacted yet.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void buysTheOneTimeItemBySmsFromTheExampleGame() throws Exception {
		// The game's layout root. A view with the label "Buy one-time item" starts the purchase,
		// and its first child is the status line checked after the purchase.
		ViewGroup screen = (ViewGroup) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
		// Every TextView with that exact label is clicked, so this depends on the label appearing
		// once.
		for (View v : Device.views(screen)) {
			if (v instanceof TextView && "Buy one-time item".equals(((TextView) v).getText().toString())) {
				v.performClick();
			}
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		List<String> texts = Device.texts(dialog);
		assertTrue(texts.toString(), texts.contains("Item: Gold pack") && texts.contains("2.00 yuan (200 fen)")
				&& texts.contains("The fee is charged to your phone bill by SMS. Tap Purchase to confirm."));

		TextSmsParams sms = purchase(dialog);
		assertEquals("10650000", sms.getDestinationAddress());
		assertTrue(sms.getText(), sms.getText().startsWith("460001234567890 0 "));
		// Called only for its check that a view reading Processing is there while the send is
		// pending.
		Device.find(dialog, "Processing");

		sent(sms, Activity.RESULT_OK);
		assertFalse(dialog.isShowing());
		assertEquals("Purchase successful.", ShadowToast.getTextOfLatestToast());
		assertEquals("Purchase 001: SUCCESS", ((TextView) screen.getChildAt(0)).getText().toString());
		// A successful one-time purchase marks index 001 as owned.
		assertTrue(GameInterface.getActivateFlag("001"));
	}

	@Test
	public void aBoughtOneTimeItemIsRefusedARepeatableOneIsNot() throws Exception {
		sent(purchase(open("001", 0)), Activity.RESULT_OK);
		// Cleared so the null check below proves the refused repeat sent nothing.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		Dialog again = open("001", 0);
		// An owned one-time item gets only a toast: the dialog is not showing and no SMS goes out.
		assertFalse(again.isShowing());
		assertEquals("You already own this item.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());

		sent(purchase(open("002", 1)), Activity.RESULT_OK);
		sent(purchase(open("002", 1)), Activity.RESULT_OK);
		// Three completed purchases, each reporting 1; the refused repeat of 001 gave no callback
		// at all.
		assertEquals("[001:1, 002:1, 002:1]", results.toString());
	}

	@Test
	public void aSecondTapWhileSendingSendsNothing() throws Exception {
		Dialog dialog = open("001", 0);
		TextView button = Device.find(dialog, "Purchase");
		button.performClick();
		TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		// The second tap comes while the first send is pending, so it sends nothing, and only one
		// result arrives once that send succeeds.
		button.performClick();
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
		sent(sms, Activity.RESULT_OK);
		assertEquals("[001:1]", results.toString());
	}

	@Test
	public void aFailedSendFollowsTheNetwork() throws Exception {
		// no network: the purchase fails
		Dialog dialog = open("001", 0);
		TextSmsParams sms = purchase(dialog);
		// The network is dropped after sending but before the failure arrives, so the failure is
		// handled with no network and ends the purchase with code 2.
		Device.changeNetwork(game, null, null);
		sent(sms, SENT_FAILED);
		assertFalse(dialog.isShowing());
		assertEquals("Purchase failed.", ShadowToast.getTextOfLatestToast());
		assertEquals("[001:2]", results.toString());

		// another network: the phone-number layout
		Device.changeNetwork(game, ConnectivityManager.TYPE_WIFI, null);
		dialog = open("001", 0);
		// On Wi-Fi a failed send keeps the dialog open and switches it to a layout with a Get code
		// button, with no callback, so results still holds only the earlier failure.
		sent(purchase(dialog), SENT_FAILED);
		assertTrue(dialog.isShowing());
		assertTrue(Device.texts(dialog).toString(), Device.texts(dialog).contains("Get code"));
		assertEquals(1, results.size());
		dialog.dismiss();

		// CMWAP: a WAP payment to the server, whose answer ends the purchase
		PlatformServer server = Device.startServer();
		try {
			Device.changeNetwork(game, ConnectivityManager.TYPE_MOBILE, "cmwap");
			dialog = open("001", 0);
			sent(purchase(dialog), SENT_FAILED);
			// On CMWAP the failure leads to a request to the server's /pay with the product code,
			// and the second result arrives asynchronously, so this polls rather than idling.
			Device.waitFor(() -> results.size() == 2);
			assertTrue(server.getRequests().toString().contains("/pay?consumeCode=006012345001&"));
		} finally {
			// Stopped in finally so a failed assertion does not leave the server running.
			server.stop();
		}
		assertFalse(dialog.isShowing());
	}

	@Test
	public void noSentResultFailsAfterTwentySeconds() {
		Dialog dialog = open("001", 0);
		purchase(dialog);
		// The timer runs on the main looper. At 19 seconds the dialog is still open with no
		// result; one more second reaches 20, which closes it with code 2.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
		assertTrue(dialog.isShowing());
		assertTrue(results.isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(dialog.isShowing());
		assertEquals("[001:2]", results.toString());
	}

	@Test
	public void headerCancelAsksGreenReturnsRedCancels() {
		Dialog dialog = open("001", 0);
		// The header's cancel button first asks for confirmation; going back restores the Purchase
		// view without a result, and confirming closes the dialog with code 3.
		cancelButton(dialog).performClick();
		assertTrue(Device.texts(dialog).toString(), Device.texts(dialog).contains("Cancel this purchase?"));
		Device.find(dialog, "No, go back").performClick();
		Device.find(dialog, "Purchase");
		assertTrue(results.isEmpty());

		cancelButton(dialog).performClick();
		Device.find(dialog, "Yes, cancel").performClick();
		assertFalse(dialog.isShowing());
		assertEquals("[001:3]", results.toString());
	}

	/** The header's cancel button: the last view in the title's row. */
	private static View cancelButton(Dialog dialog) {
		// Relies on the header layout: the "Game billing" title and the cancel button share a
		// parent, and the button is its last child.
		ViewGroup header = (ViewGroup) Device.find(dialog, "Game billing").getParent();
		return header.getChildAt(header.getChildCount() - 1);
	}
}
