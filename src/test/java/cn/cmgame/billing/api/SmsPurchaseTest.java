package cn.cmgame.billing.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.cmgame.billing.Device;
import cn.cmgame.example.ExampleGameActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SmsPurchaseTest {
	private final List<String> results = new ArrayList<String>();
	private Activity game;

	@Before
	public void setUp() {
		Device.setUp("460001234567890", ConnectivityManager.TYPE_WIFI, null);
		game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
	}

	private GameInterface.IPayCallback recorder() {
		return new GameInterface.IPayCallback() {
			@Override
			public void onResult(int resultCode, String billingIndex, Object obj) {
				results.add(billingIndex + ":" + resultCode);
			}
		};
	}

	@Test
	public void smsPurchaseSucceeds() throws Exception {
		assertEquals(3, BillingApi.getSession().getProducts().size());
		GameInterface.doBilling(game, true, false, "001", null, recorder());
		Dialog dialog = ShadowDialog.getLatestDialog();
		Device.find(dialog, "Purchase").performClick();
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertNotNull(sms);
		System.out.println("SMS " + sms.getDestinationAddress() + " " + sms.getText());
		sms.getSentIntent().send(game, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[001:1]", results.toString());
		assertFalse(dialog.isShowing());
		assertTrue(GameInterface.getActivateFlag("001"));
		System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
	}
}
