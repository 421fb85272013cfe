/*
 * Checks how the payment dialog shows a discount the server returns for a product code. server,
 * pay, requests and settle come from PlatformServerSetup. The dialog is drawn first without a
 * discount and gets a new content view once the discount query answers. The tests read two signs:
 * whether the price text carries a strikethrough span, and which line mentions "/10 of the price".
 */
package cn.cmgame.billing.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.view.ViewGroup;

import cn.cmgame.billing.Device;

import org.junit.Test;

/**
 * Discounts the stand-in holds per product code, as the payment dialog shows them once the
 * discount query has answered.
 */
public class DiscountTest extends PlatformServerSetup {
	private static final String PRICE_001 = "2.00 yuan (200 fen)";
	private static final String PRICE_002 = "1.00 yuan (100 fen)";

	private static View content(Dialog dialog) {
		// The dialog's root view; a redraw replaces it, so comparing object identity tells when
		// the discount has arrived.
		return ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Opens the purchase and waits until the dialog is redrawn with the discount. */
	private BillingDialog payWithDiscount(String index) throws Exception {
		BillingDialog dialog = pay(false, index);
		View firstDraw = content(dialog);
		// Waits for a different root object rather than a text, because the first draw already
		// shows the full price.
		Device.waitFor(() -> content(dialog) != firstDraw);
		return dialog;
	}

	private static boolean struckThrough(Dialog dialog, String text) {
		CharSequence shown = Device.find(dialog, text).getText();
		// Only a Spanned text can carry a StrikethroughSpan; a plain string counts as not struck.
		return shown instanceof Spanned && ((Spanned) shown).getSpans(0, shown.length(), StrikethroughSpan.class).length > 0;
	}

	/** The discount line, or "none". */
	private static String discountText(Dialog dialog) {
		for (String text : Device.texts(dialog)) {
			if (text.contains("/10 of the price")) {
				return text;
			}
		}
		return "none";
	}

	@Test
	public void discountShownForTheProductThatHasOne() throws Exception {
		// The fourth value is the discounted price in fen: 150 of the 200 fen price gives 7.5/10
		// and 1.5 yuan.
		server.putDiscount("006012345001", "D1", "0", "150", "2", "Level 3", "");
		BillingDialog dialog = payWithDiscount("001");
		assertTrue(struckThrough(dialog, PRICE_001));
		assertEquals("Level discount (Level 3): you pay 7.5/10 of the price: 1.5 yuan (150 fen).", discountText(dialog));
		dialog.dismiss();

		dialog = pay(false, "002");
		// A product with no discount gets no redraw to wait for, so this waits until its query
		// reached the server and then settles before checking.
		Device.waitFor(() -> requests("/discount?consumeCode=006012345002").size() == 1);
		settle();
		assertFalse(struckThrough(dialog, PRICE_002));
		assertEquals("none", discountText(dialog));
	}

	@Test
	public void discountTypeFollowsTheRuleAndPromotionCodes() throws Exception {
		// Each case is discount type, promotion code and expected line: only the promotion gives
		// an offer line, both give a line naming both, neither gives none; 160 of 200 fen is 8/10.
		String[][] cases = { { "0", "P1", "Offer: Double gold. You pay 8/10 of the price: 1.6 yuan (160 fen)." },
				{ "D1", "P1", "Level discount (Level 3): the offer Double gold also applies; you pay 8/10 of the price: 1.6 yuan (160 fen)." },
				{ "0", "0", "none" } };
		for (String[] c : cases) {
			server.putDiscount("006012345001", c[0], c[1], "160", "2", "Level 3", "Double gold");
			BillingDialog dialog = payWithDiscount("001");
			// The message c[0]/c[1] names the failing case; a struck price is expected exactly
			// when a line is.
			assertEquals(c[0] + "/" + c[1], !"none".equals(c[2]), struckThrough(dialog, PRICE_001));
			assertEquals(c[2], discountText(dialog));
			dialog.dismiss();
		}
	}

	@Test
	public void priceIsStruckThroughOnlyForADiscountThatApplies() throws Exception {
		// rate, rule type, discount line; "member offer" where the player rule asks to join first
		String[][] cases = { { "90.0", "2", "Level discount (Level 3): you pay 9/10 of the price: 0.9 yuan (90 fen)." },
				{ "80", "1", "member offer" }, { "0", "2", "none" } };
		// 90.0 of 100 fen is 9/10 and is struck through; rule type 1 shows the package-member
		// notice instead of a line and leaves the price unstruck; a rate of 0 shows nothing.
		for (String[] c : cases) {
			server.putDiscount("006012345002", "D1", "0", c[0], c[1], "Level 3", "");
			BillingDialog dialog = payWithDiscount("002");
			assertEquals(c[0], c[2].startsWith("Level"), struckThrough(dialog, PRICE_002));
			assertEquals(c[2].equals("member offer"), Device.texts(dialog).contains("Package members get a discount on this item."));
			assertEquals(c[2].equals("member offer") ? "none" : c[2], discountText(dialog));
			dialog.dismiss();
		}
	}
}
