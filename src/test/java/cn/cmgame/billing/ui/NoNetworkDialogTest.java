/*
 * Tests NoNetworkDialog shown over the example game for operation "001", with a billing callback
 * that records only cancellations. Either button must close the dialog and report "001" as a user
 * cancel. Only Yes must also start the system settings activity.
 */
package cn.cmgame.billing.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.provider.Settings;

import cn.cmgame.billing.Device;
import cn.cmgame.billing.api.BillingApi;
import cn.cmgame.billing.api.GameInterface;
import cn.cmgame.example.ExampleGameActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The no-network dialog a game shows over its activity, with a billing callback registered.
 */
@RunWith(RobolectricTestRunner.class)
public class NoNetworkDialogTest {
	private final List<String> cancels = new ArrayList<String>();
	private Activity game;
	private NoNetworkDialog dialog;

	@Before
	public void setUp() {
		// No network type is passed here, unlike PlatformServerSetup, which passes TYPE_WIFI.
		Device.setUp("460001234567890", null, null);
		game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
		// The callback is registered before the dialog is built so that its cancel reaches the
		// cancels list. The success and failure callbacks record nothing.
		BillingApi.setBillingCallback(new GameInterface.BillingCallback() {
			public void onBillingSuccess(String index) {
			}

			public void onBillingFail(String index) {
			}

			public void onUserOperCancel(String index) {
				cancels.add(index);
			}
		});
		dialog = new NoNetworkDialog(game);
		// The operation id must be set before the dialog is shown, because it is the index
		// reported on cancel.
		dialog.setOperId("001");
		dialog.showNoNetwork();
		dialog.show();
		assertTrue(Device.texts(dialog).containsAll(Arrays.asList("Note", "No network connection. This needs the network.",
				"Open the network settings?", "Yes", "No")));
	}

	@Test
	public void yesCancelsTheOperationAndOpensTheSettings() {
		Device.find(dialog, "Yes").performClick();
		assertFalse(dialog.isShowing());
		assertEquals("[001]", cancels.toString());
		// getNextStartedActivity takes the intent off Robolectric's queue of started activities.
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(game).getNextStartedActivity().getAction());
	}

	@Test
	public void noCancelsTheOperationOnly() {
		Device.find(dialog, "No").performClick();
		assertFalse(dialog.isShowing());
		assertEquals("[001]", cancels.toString());
		// A null result means No started no activity at all.
		assertNull(shadowOf(game).getNextStartedActivity());
	}
}
