/*
 * Checks the SMS body a purchase sends and how a billing index is matched to a product. orderText
 * fakes the phone again with a given IMSI and reruns initializeApp so the session reads it. It
 * then taps Purchase, reports the send as successful, and returns the text Robolectric's SMS
 * shadow recorded. The body is space-separated: IMSI, a 0, the device field, the product code, and
 * for some IMSIs an MD5 signature.
 */
package cn.cmgame.billing.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.telephony.SmsManager;

import cn.cmgame.billing.Device;
import cn.cmgame.billing.util.Const;
import cn.cmgame.example.ExampleGameActivity;
import cn.cmgame.sdk.util.Constants;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;

/**
 * What the purchase SMS says, and which product a billing index names.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderTextTest {
	/**
	 * Device field of the body: the model with spaces turned into underscores, then an underscore
	 * and Constants.VERSION; a model "A B" gives "A_B_" plus the version.
	 */
	private static final String SYSTEM = Build.MODEL.replace(' ', '_') + "_" + Constants.VERSION;
	private Activity game;
	/**
	 * Counts IPayCallback calls, so the refused-index test can prove no result was reported.
	 */
	private int callbacks;

	@Before
	public void setUp() {
		Device.setUp("460001234567890", ConnectivityManager.TYPE_WIFI, null);
		game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
		// Cleared so getLastSentTextMessageParams only returns an SMS this test sent, which the
		// no-IMSI test relies on when it expects null.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
	}

	private Dialog open(String index) {
		GameInterface.doBilling(game, true, true, index, null, new GameInterface.IPayCallback() {
			@Override
			public void onResult(int resultCode, String billingIndex, Object obj) {
				callbacks++;
			}
		});
		return ShadowDialog.getLatestDialog();
	}

	/** The text of the SMS a purchase of item 001 sends on a phone with this IMSI. */
	private String orderText(String imsi) throws Exception {
		Device.setUp(imsi, ConnectivityManager.TYPE_WIFI, null);
		GameInterface.initializeApp(game);
		Device.find(open("001"), "Purchase").performClick();
		TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		// Firing the sent intent with RESULT_OK and idling the main looper lets the purchase's
		// sent-result handling run before the text is returned and the next orderText call starts.
		sms.getSentIntent().send(game, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		return sms.getText();
	}

	private static String signature(String code) throws Exception {
		// MD5 of the code followed by Const.SECRET_TAG, as UTF-8 bytes, in uppercase hex;
		// BigInteger drops leading zero bytes, so %032X pads the result back to 32 characters.
		byte[] md5 = MessageDigest.getInstance("MD5").digest((code + Const.SECRET_TAG).getBytes("UTF-8"));
		return String.format("%032X", new BigInteger(1, md5));
	}

	@Test
	public void onlyImsiPrefixes27And28AreSignedAndBecome28() throws Exception {
		String code = "006012345001";
		// A 46 prefix is sent unchanged and unsigned; a 27 prefix is rewritten to 28 and signed; a
		// 28 prefix stays and is signed. The remaining digits are kept in every case.
		assertEquals("460001234567890 0 " + SYSTEM + " " + code, orderText("460001234567890"));
		assertEquals("280001234567890 0 " + SYSTEM + " " + code + " " + signature(code), orderText("270001234567890"));
		assertEquals("280001234567891 0 " + SYSTEM + " " + code + " " + signature(code), orderText("280001234567891"));
	}

	@Test
	public void withoutImsiThePurchaseIsRefusedAsIllegal() {
		Device.setUp(null, ConnectivityManager.TYPE_WIFI, null);
		GameInterface.initializeApp(game);
		Dialog dialog = open("001");
		try {
			// With no IMSI the click throws the illegal-game message, and the null check below
			// confirms no SMS was sent.
			Device.find(dialog, "Purchase").performClick();
			fail();
		} catch (RuntimeException e) {
			assertEquals("This game is illegal, please confirm that it did not been cracked.", e.getMessage());
		}
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
	}

	@Test
	public void theIndexNamesTheProductWhoseCodeEndsWithIt() {
		List<String> texts = Device.texts(open("003"));
		assertTrue(texts.toString(), texts.contains("Item: Level unlock") && texts.contains("6.00 yuan (600 fen)"));
		ShadowDialog.getLatestDialog().dismiss();

		try {
			// No product code ends with 004, so doBilling throws; the latest dialog, the dismissed
			// one for 003, is not showing, and the callback was never called.
			open("004");
			fail();
		} catch (RuntimeException e) {
			assertEquals("Cannot find billing information for billing index: 004", e.getMessage());
		}
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, callbacks);
	}
}
