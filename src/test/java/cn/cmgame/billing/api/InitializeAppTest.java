/*
 * Checks, under Robolectric, what starting the billing session from the example game records: the
 * activity, its product list, the phone's IMSI and the network type, and which notice lines the
 * payment dialog then shows. Device.setUp runs before the activity is built, so the game's own
 * initializeApp call reads the faked phone state. paymentTexts opens a real payment dialog to see
 * what an initializeApp call changed. The session is static, so a later initializeApp call changes
 * the notices the next dialog shows.
 */
package cn.cmgame.billing.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.ConnectivityManager;

import cn.cmgame.billing.Device;
import cn.cmgame.billing.data.ProductInfo;
import cn.cmgame.example.ExampleGameActivity;
import cn.cmgame.sdk.util.Constants.NetworkType;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class InitializeAppTest {

	/**
	 * Opens the payment dialog for index 001 with no callback, collects every text it shows, then
	 * dismisses it so no payment dialog stays open between checks.
	 */
	private static List<String> paymentTexts(Activity game) {
		GameInterface.doBilling(game, true, false, "001", null, null);
		List<String> texts = Device.texts(ShadowDialog.getLatestDialog());
		ShadowDialog.getLatestDialog().dismiss();
		return texts;
	}

	@Test
	public void initializeAppReadsTheGameAndThePhone() {
		Device.setUp("460001234567890", ConnectivityManager.TYPE_WIFI, null);
		Activity game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();

		// the example game's initializeApp(this): products, IMSI, network, and no notices
		BillingApi session = BillingApi.getSession();
		assertSame(game, session.getActivity());
		List<String> products = new ArrayList<String>();
		for (ProductInfo p : session.getProducts()) {
			products.add(p.getCode() + " " + p.getName() + " " + p.getPrice());
		}
		// Products keep the game's list order, each as code, name and price, so index 001 ends up
		// naming 006012345001, Gold pack, priced 200.
		assertEquals("[006012345001 Gold pack 200, 006012345002 Extra life 100, 006012345003 Level unlock 600]", products.toString());
		assertEquals("460001234567890", session.getChannelInfo().getImsi());
		assertEquals(NetworkType.WIFI, BillingApi.getNetworkType());
		List<String> texts = paymentTexts(game);
		// With no notices passed at start, none of the three labelled lines appears.
		assertTrue(texts.toString(), texts.contains("Item: Gold pack"));
		assertFalse(texts.toString(), texts.toString().contains("Game:") || texts.toString().contains("Provider:")
				|| texts.toString().contains("Service hotline:"));

		// the notices given are shown, a null one is not
		GameInterface.initializeApp(game, "Star Miner", null, "400-000-0000");
		// After the four-argument initializeApp, the game name and hotline get lines, while the
		// provider, passed as null, gets none.
		texts = paymentTexts(game);
		assertTrue(texts.toString(), texts.contains("Game: Star Miner") && texts.contains("Service hotline: 400-000-0000"));
		assertFalse(texts.toString(), texts.toString().contains("Provider:"));

		// the network type follows connectivity changes
		assertTrue(BillingApi.isWifiConnected());
		// changeNetwork updates the session's type: a mobile connection with APN cmnet gives CMNET
		// and is no longer Wi-Fi, and a null type with a null APN means no connection, NONE.
		Device.changeNetwork(game, ConnectivityManager.TYPE_MOBILE, "cmnet");
		assertEquals(NetworkType.CMNET, BillingApi.getNetworkType());
		assertFalse(BillingApi.isWifiConnected());
		Device.changeNetwork(game, null, null);
		assertEquals(NetworkType.NONE, BillingApi.getNetworkType());
	}
}
