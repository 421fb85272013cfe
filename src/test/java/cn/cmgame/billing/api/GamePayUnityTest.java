/*
 * Tests the GamePayUnity entry points as a game that reaches the library only through them would
 * use them. Each test starts from a plain activity on Wi-Fi with a fixed IMSI and drives the
 * library's dialogs by clicking their shown texts. It then checks the strings collected in
 * UnityPlayer.sentMessages and the state the library saved. Only the login test needs the local
 * platform server.
 */
package cn.cmgame.billing.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import cn.cmgame.billing.Device;
import cn.cmgame.billing.ui.BillingDialog;
import cn.cmgame.billing.util.Const;
import cn.cmgame.stub.PlatformServer;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

/**
 * A Unity-like caller: a plain activity that reaches the library only through GamePayUnity and
 * reads the results from UnityPlayer.
 */
@RunWith(RobolectricTestRunner.class)
public class GamePayUnityTest {
	private Activity unity;

	@Before
	public void setUp() {
		Device.setUp("460001234567890", ConnectivityManager.TYPE_WIFI, null);
		// sentMessages is static, so it is cleared to keep one test's messages out of the next
		// test.
		UnityPlayer.sentMessages.clear();
		unity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** The header's cancel button: the last view of the row holding the dialog's title. */
	private static View cancelButton(Dialog dialog) {
		ViewGroup header = (ViewGroup) Device.find(dialog, "Game billing").getParent();
		// Relies on the cancel button being the last child of the header row.
		return header.getChildAt(header.getChildCount() - 1);
	}

	@Test
	public void smsBillingSendsIndexAndState() throws Exception {
		GamePayUnity.initializeApp(unity);
		GamePayUnity.doBilling(unity, true, false, "001", null, "Shop", "OnPay");
		Device.find(ShadowDialog.getLatestDialog(), "Purchase").performClick();
		// Firing the sent intent with RESULT_OK plays the radio's answer, which SmsSender's
		// receiver turns into a success.
		shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent().send(unity, Activity.RESULT_OK, null);
		// Idling delivers that broadcast before the assertions run.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[Shop.OnPay(001|1)]", UnityPlayer.sentMessages.toString());
		// A successful purchase also marks the item as activated.
		assertTrue(GamePayUnity.getActivateFlag("001"));
	}

	@Test
	public void intFormTakesPaytypeAndPaywayAndSendsTheCancel() {
		GamePayUnity.initializeApp(unity);
		GamePayUnity.setActivateFlag("001", true);
		// payway 1: repeatable, so the item already bought is offered again.
		GamePayUnity.doBilling(unity, Const.BillingType.SMS, 1, "001", null, "Shop", "OnPay");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(BillingApi.isSmsFirst());
		// Back from the payment page goes to the game list; back from there cancels.
		cancelButton(dialog).performClick();
		assertTrue(UnityPlayer.sentMessages.isEmpty());
		cancelButton(dialog).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("[Shop.OnPay(001|" + BillingResult.CANCELLED + ")]", UnityPlayer.sentMessages.toString());
	}

	@Test
	public void exitSendsZeroOnCancelAndOneOnConfirm() {
		GamePayUnity.initializeApp(unity);
		GamePayUnity.exit(unity, "Menu", "OnExit");
		// Cancel leaves the game running and sends 0.
		cancelButton(ShadowDialog.getLatestDialog()).performClick();
		assertFalse(unity.isFinishing());
		GamePayUnity.exit(unity, "Menu", "OnExit");
		Device.find(ShadowDialog.getLatestDialog(), "Exit").performClick();
		assertEquals("[Menu.OnExit(0), Menu.OnExit(1)]", UnityPlayer.sentMessages.toString());
		assertTrue(unity.isFinishing());
		// The process is killed in a later main-looper task, so the kill is checked only after
		// idling.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void initializeAppSendsLoginResultAsMessageAndState() throws Exception {
		PlatformServer server = Device.startServer();
		try {
			// This form of initializeApp also takes the server address and the Login.OnLogin
			// target that receives the login result.
			GamePayUnity.initializeApp(unity, "http://unity.example/", "site", "seller", "agent", "Login", "OnLogin");
			BillingDialog dialog = new BillingDialog(unity);
			dialog.openLogin(unity);
			dialog.show();
			Device.all(dialog, EditText.class).get(0).setText("player");
			Device.all(dialog, EditText.class).get(1).setText("guess");
			Device.find(dialog, "Log in").performClick();
			// The login answer comes from a worker thread, so the test polls the main looper until
			// a message arrives.
			Device.waitFor(() -> !UnityPlayer.sentMessages.isEmpty());
			assertEquals("[Login.OnLogin(Wrong account or password|" + BillingResult.FAILED + ")]", UnityPlayer.sentMessages.toString());
		} finally {
			// Stopping the server in finally frees the port for the next startServer, even when an
			// assertion fails.
			server.stop();
		}
	}

	@Test
	public void screenShotShareOpensAChooserSendingTheImage() {
		Uri shot = Uri.parse("file:///sdcard/shot.png");
		GameInterface.doScreenShotShare(unity.getApplication(), shot);
		// The share starts from the application context, so the chooser is read from the
		// application's started activities.
		Intent chooser = shadowOf(unity.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(shot, send.getParcelableExtra(Intent.EXTRA_STREAM));
	}
}
