/*
 * Builds a column of buttons in code. Each button makes one GameInterface call, and a text line on
 * top is overwritten with each outcome by the purchase, login and exit callbacks. onCreate
 * initializes the library and registers the login listener before it creates any button, so every
 * click runs after that setup. The callbacks are fields shared by all clicks. They write to
 * resultText, which onCreate assigns before any button exists.
 */
package cn.cmgame.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cmgame.billing.api.BillingResult;
import cn.cmgame.billing.api.GameInterface;
import cn.cmgame.billing.ui.BillingDialog;

/**
 * The example game: the activity the splash starts (g_class_name). Each button makes one call
 * into the library and the text line shows the last result it reported.
 */
public class ExampleGameActivity extends Activity {

	private TextView resultText;

	/**
	 * One callback serves both purchase buttons; the billing index it receives tells which item
	 * the result belongs to.
	 */
	private final GameInterface.IPayCallback payCallback = new GameInterface.IPayCallback() {
		@Override
		public void onResult(int resultCode, String billingIndex, Object obj) {
			resultText.setText("Purchase " + billingIndex + ": " + resultName(resultCode));
		}
	};

	private final GameInterface.GameExitCallback exitCallback = new GameInterface.GameExitCallback() {
		@Override
		public void onConfirmExit() {
			resultText.setText("Exit: CONFIRMED");
		}

		@Override
		public void onCancelExit() {
			resultText.setText("Exit: CANCELLED");
		}
	};

	private final GameInterface.ILoginCallback loginCallback = new GameInterface.ILoginCallback() {
		@Override
		public void onResult(int resultCode, String exCode, Object arg) {
			resultText.setText("Log in: " + resultName(resultCode));
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GameInterface.initializeApp(this);
		GameInterface.setLoginListener(this, loginCallback);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		resultText = new TextView(this);
		layout.addView(resultText);

		addButton(layout, "Buy one-time item", new View.OnClickListener() {
			public void onClick(View v) {
				// The two purchase calls differ only in the third flag and in the item index,
				// "001" here and "002" below.
				GameInterface.doBilling(ExampleGameActivity.this, true, false, "001", null, payCallback);
			}
		});
		addButton(layout, "Buy repeatable item", new View.OnClickListener() {
			public void onClick(View v) {
				GameInterface.doBilling(ExampleGameActivity.this, true, true, "002", null, payCallback);
			}
		});
		addButton(layout, "Exit", new View.OnClickListener() {
			public void onClick(View v) {
				GameInterface.exit(ExampleGameActivity.this, exitCallback);
			}
		});
		addButton(layout, "More games", new View.OnClickListener() {
			public void onClick(View v) {
				GameInterface.viewMoreGames(ExampleGameActivity.this);
			}
		});
		addButton(layout, "Log in", new View.OnClickListener() {
			public void onClick(View v) {
				BillingDialog d = new BillingDialog(ExampleGameActivity.this);
				d.openLogin(ExampleGameActivity.this);
				d.show();
			}
		});

		setContentView(layout);
	}

	private void addButton(LinearLayout layout, String text, View.OnClickListener listener) {
		Button button = new Button(this);
		button.setText(text);
		button.setOnClickListener(listener);
		layout.addView(button);
	}

	/**
	 * Maps the three known result codes to names; any other code, e.g. 7, is shown as its number,
	 * "7".
	 */
	private static String resultName(int resultCode) {
		switch (resultCode) {
		case BillingResult.SUCCESS:
			return "SUCCESS";
		case BillingResult.FAILED:
			return "FAILED";
		case BillingResult.CANCELLED:
			return "CANCELLED";
		default:
			return String.valueOf(resultCode);
		}
	}
}
