/*
 * Pays for items through PlatformServer's /pay endpoint in two ways. When the phone cannot send
 * SMS, the dialog pays over WAP with only the consume code and IMSI. Otherwise a phone number is
 * typed or picked from a fake contacts provider, a verification code is requested for it, and then
 * sent back with it. PlatformServer tells these cases apart by which of uAccount and VERICODE are
 * present. Outcomes are read from the pay callback, the game's text line, toasts and the server's
 * recorded requests.
 */
package cn.cmgame.billing.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import cn.cmgame.billing.Device;
import cn.cmgame.billing.api.GameInterface;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Paying over the network: WAP (no phone number), and a phone number with the verify code the
 * stand-in sends to it.
 */
public class NetworkPaymentTest extends PlatformServerSetup {
	/**
	 * The contact's formatted number "138 0013-8000" must come out as this digit string in the
	 * number field.
	 */
	private static final String PHONE = "13800138000";
	private static final String CODE_PROMPT = "Enter the verification code from the SMS:";

	/** The phone's address book: one contact. */
	public static class Contacts extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		/**
		 * uri, selection, args and order are all ignored.
		 */
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(columns);
			c.addRow(new Object[] { "Li Lei", "138 0013-8000" });
			return c;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * PHONE_TYPE_NONE on the shadowed TelephonyManager makes the dialog offer WAP payment, which
	 * the next test checks by its text.
	 */
	private void smsUnusable() {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
	}

	@Test
	public void wapPurchaseFromTheGameWithTheExtraArguments() throws Exception {
		smsUnusable();
		server.setPaying(true);
		GameInterface.setExtraArguments("player=7");
		clickInGame("Buy one-time item");
		BillingDialog dialog = (BillingDialog) ShadowDialog.getLatestDialog();
		assertTrue(Device.texts(dialog).contains("The fee is charged to your phone bill over the mobile network. Tap Purchase to confirm."));
		Device.find(dialog, "Purchase").performClick();
		// The game's text line is the signal that the purchase finished.
		Device.waitFor(() -> gameSays().equals("Purchase 001: SUCCESS"));
		assertFalse(dialog.isShowing());
		assertTrue(GameInterface.getActivateFlag("001"));
		assertEquals("Purchase successful.", ShadowToast.getTextOfLatestToast());
		// There is one request only, carrying the IMSI given to Device.setUp and the encoded
		// extras. It has no uAccount, so PlatformServer takes its WAP branch.
		assertEquals("[/pay?consumeCode=006012345001&imsi=460001234567890&extra=player%3D7]", requests("/pay").toString());
	}

	@Test
	public void unpaidWapIsTriedThreeTimesThenFails() throws Exception {
		smsUnusable();
		clickInGame("Buy one-time item");
		Device.find(ShadowDialog.getLatestDialog(), "Purchase").performClick();
		Device.waitFor(() -> gameSays().startsWith("Purchase"));
		assertEquals("Purchase 001: FAILED", gameSays());
		assertEquals(3, requests("/pay").size());
		assertFalse(GameInterface.getActivateFlag("001"));
	}

	@Test
	public void purchaseWithAContactsNumberAndTheCodeSentToIt() throws Exception {
		// Registering under ContactsContract.AUTHORITY makes the dialog's contact picker read the
		// Contacts provider above.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		server.setPaying(true);
		BillingDialog dialog = pay(false, "002");
		Device.find(dialog, "Contacts").performClick();
		AlertDialog contacts = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Li Lei", contacts.getListView().getAdapter().getItem(0).toString());
		shadowOf(contacts).clickOnItem(0);
		assertEquals(PHONE, editText(dialog).getText().toString());
		// the stand-in answers nothing while the test holds it: the countdown runs meanwhile
		synchronized (server) {
			Device.find(dialog, "Get code").performClick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
			assertFalse(Device.find(dialog, "Wait 50 s").isEnabled());
			// Cancel stays disabled while the code request is pending.
			assertFalse(dialog.cancelButton.isEnabled());
		}
		Device.waitFor(() -> Device.texts(dialog).contains(CODE_PROMPT));
		// This is the code the server issued to this phone, in place of reading an SMS.
		editText(dialog).setText(server.verifyCodeFor(PHONE));
		Device.find(dialog, "Purchase").performClick();
		Device.waitFor(() -> !results.isEmpty());
		assertEquals("[002:1]", results.toString());
		List<String> pays = requests("/pay");
		// The first request carries the phone only, which issues the code. The second carries the
		// phone and VERICODE, which checks the code and pays.
		assertEquals(2, pays.size());
		assertTrue(pays.get(0), pays.get(0).startsWith("/pay?consumeCode=006012345002&uAccount=" + PHONE + "&imsi="));
		assertTrue(pays.get(1), pays.get(1).contains("&uAccount=" + PHONE + "&VERICODE="));
	}

	@Test
	public void mistakesInTheNumberOrCodeAreRefused() throws Exception {
		server.setPaying(true);
		BillingDialog dialog = pay(false, "001");
		Device.find(dialog, "Get code").performClick();
		// An empty number and a number the dialog refuses are both stopped locally, without any
		// /pay request.
		assertEquals("Please enter your phone number.", ShadowToast.getTextOfLatestToast());
		editText(dialog).setText("13012345678");
		Device.find(dialog, "Get code").performClick();
		assertEquals("Please enter a China Mobile number.", ShadowToast.getTextOfLatestToast());
		assertTrue(requests("/pay").isEmpty());

		editText(dialog).setText(PHONE);
		Device.find(dialog, "Get code").performClick();
		Device.waitFor(() -> Device.texts(dialog).contains(CODE_PROMPT));
		Device.find(dialog, "Purchase").performClick();
		assertEquals("Please enter the verification code.", ShadowToast.getTextOfLatestToast());
		// Issued codes are 100000 + nextInt(900000), so they range from 100000 to 999999. "000000"
		// can never match, and the server answers WRONG_CODE "2", which reaches the callback as
		// "001:2".
		editText(dialog).setText("000000");
		Device.find(dialog, "Purchase").performClick();
		Device.waitFor(() -> !results.isEmpty());
		assertEquals("[001:2]", results.toString());
		assertEquals(2, requests("/pay").size());
	}

	@Test
	public void failedCodeRequestTurnsTheButtonsBackOn() throws Exception {
		BillingDialog dialog = pay(false, "001");
		// With the server stopped the code request cannot connect. Setting the field to null keeps
		// stopServer in @After from stopping it a second time.
		server.stop();
		server = null;
		editText(dialog).setText(PHONE);
		TextView button = Device.find(dialog, "Get code");
		button.performClick();
		// Both buttons are disabled while the request is pending. They come back on after the
		// failure toast, with the button relabelled for a retry.
		assertFalse(button.isEnabled());
		assertFalse(dialog.cancelButton.isEnabled());
		Device.waitFor(() -> "Could not get a verification code.".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(button.isEnabled());
		assertEquals("Get code again", button.getText().toString());
		assertTrue(dialog.cancelButton.isEnabled());
		assertTrue(results.isEmpty());
	}
}
