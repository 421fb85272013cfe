/*
 * Base class for billing pop-up dialogs, with every view built in code from named resources and no
 * layout XML. Each constructor scales the instance dimension fields by screen density, records the
 * orientation, makes the dialog non-cancelable and blocks the search key. showWithContent puts a
 * header (logo, title, cancel image) and caller content into a vertical root and shows it, and
 * updateContent later swaps that content. Subclasses combine the protected factory methods for
 * buttons, text, the more-game bar, the logo bar and the loading view. showDialogView shows a view
 * in a second dialog that is reused across calls.
 */
package cn.cmgame.billing.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.cmgame.billing.api.BillingApi;
import cn.cmgame.sdk.util.ResourceUtils;

/**
 * 计费弹出框基类。
 * 
 */
public class BaseDialog extends Dialog {

	protected static final String TAG = "BaseDialog";
	/**
	 * The view factories build every widget with this context, and applyScaleAndKeys reads the
	 * orientation from its resources, so each constructor assigns it before calling
	 * applyScaleAndKeys.
	 */
	protected Context mContext;
	/**
	 * Reassigned each time createHeader runs, so it refers to the cancel image of the most
	 * recently built header.
	 */
	protected ImageView cancelButton;// 取消按钮。

	/**
	 * Computed once in applyScaleAndKeys; nothing in this class updates it if the device rotates
	 * later.
	 */
	protected boolean isLandscape = false;
	/**
	 * The non-final int dimensions start as density-independent values and hold pixels after
	 * applyScaleAndKeys. The static final sizes are never scaled, and the text sizes are applied
	 * in sp.
	 */
	protected int topMargin = 15;// 计费弹框距顶部的距离。
	protected static final int spacing = 5; // 平常间隔
	protected int marginSmall = 2; // 平常间隔
	protected int marginMedium = 5; // 平常间隔
	protected static int columnCount = 3;
	protected int paddingMedium = 10; // 平常内边距
	protected int marginLarge = 30;// 计费弹框距左右的距离。

	protected static final int textSizeXLarge = 25;
	protected static final int textSizeLarge = 20;
	protected static final int textSizeMedium = 18;
	protected static final int textSizeNormal = 16;
	protected static final int textSizeSmall = 14;

	/**
	 * Null until showWithContent runs, which is why updateContent checks it first.
	 */
	private LinearLayout contentLayout;
	/**
	 * Created lazily by showDialogView and reused by later calls.
	 */
	protected Dialog loadingDialog;

	public BaseDialog(Context context) {
		super(context);
		mContext = context;
		// Scaling happens once per instance here; each further call to applyScaleAndKeys would
		// multiply the margins again.
		applyScaleAndKeys();
	}

	public BaseDialog(Context context, int theme) {
		super(context, theme);
		mContext = context;

		applyScaleAndKeys();
	}

	/**
	 * The root keeps the header at child 0 and the content at child 1; updateContent depends on
	 * this order.
	 */
	public BaseDialog showWithContent(View content) {
		// A fresh root is built on every call, so calling this again replaces the earlier header
		// and content instead of adding to them.
		contentLayout = createRootLayout();

		// A null listener makes the header's cancel image simply dismiss this dialog.
		contentLayout.addView(createHeader(null));
		contentLayout.addView(content);

		setContentView(contentLayout);

		this.show();
		return this;
	}

	/**
	 * Removes the view at index 1 and appends newContent. With only the header and content
	 * present, the new view lands back at index 1, so later calls still find it. This does nothing
	 * before showWithContent has run. The same root is set again and show is called, so the dialog
	 * is visible afterwards.
	 */
	public void updateContent(View newContent) {
		if (contentLayout != null && contentLayout.getChildCount() > 1) {
			contentLayout.removeViewAt(1);
			contentLayout.addView(newContent);
			setContentView(contentLayout);
			this.show();
		}
	}

	protected void applyScaleAndKeys() {
		float scale = BillingApi.getScreenDensity();

		// Compound assignment of int by float truncates: at scale 1.5, marginSmall 2 becomes 3,
		// marginMedium 5 becomes 7 (7.5 truncated) and marginLarge 30 becomes 45.
		marginSmall *= scale;
		paddingMedium *= scale;
		marginMedium *= scale;
		marginLarge *= scale;
		topMargin *= scale;

		isLandscape = mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

		// The back key and outside touches do not close the dialog, so closing is left to the
		// cancel image or to code calling dismiss.
		this.setCancelable(false);
		this.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// 屏蔽搜索键
				if (keyCode == KeyEvent.KEYCODE_SEARCH) {
					// Consuming the event stops the search key; any other key returns false and
					// gets the dialog's default handling.
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Vertical wrap-content container with the small background and no padding; createPayRoot
	 * builds the same container with the pay background.
	 */
	protected LinearLayout createRootLayout() {
		LinearLayout root = new LinearLayout(mContext);
		LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		root.removeAllViews();
		root.setLayoutParams(rootParams);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundDrawable(ResourceUtils.getDrawable("gc_bg_small"));
		root.setPadding(0, 0, 0, 0);
		return root;
	}

	/**
	 * The bar is full width with margins. When more-game is hidden it is returned empty, so
	 * callers can add it unconditionally and the layout keeps the same spacing.
	 */
	protected LinearLayout createMoreGameBar() {
		LinearLayout moreGameBar = new LinearLayout(mContext);
		moreGameBar.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams moreBarParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		moreBarParams.setMargins(marginMedium, paddingMedium, marginMedium,
				marginMedium);
		moreBarParams.gravity = Gravity.CENTER_HORIZONTAL;
		moreGameBar.setLayoutParams(moreBarParams);

		if (BillingApi.isMoreGameHidden()) {
			return moreGameBar;
		}

		LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// The same weighted params object is given to both containers below, so they split the
		// bar's width equally.
		buttonLayoutParams.weight = 1f;

		// 「更多游戏」按钮。
		LinearLayout moreContainer = new LinearLayout(mContext);
		moreContainer.setOrientation(LinearLayout.VERTICAL);
		moreContainer.setGravity(Gravity.CENTER_HORIZONTAL);
		moreContainer.setLayoutParams(buttonLayoutParams);
		ImageView moreButton = new ImageView(mContext);
		moreButton.setImageResource(ResourceUtils
				.getDrawableId("gc_more_game"));
		LinearLayout.LayoutParams moreButtonParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
		moreButton.setLayoutParams(moreButtonParams);
		moreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BillingApi.openMoreGame(mContext);
			}
		});
		moreContainer.addView(moreButton);
		// Each label sits below its icon, centered, with marginMedium at its sides.
		TextView moreLabel = createText(ResourceUtils
				.getStringByName("gc_billing_more"), textSizeNormal,
				marginMedium, 0, true, Color.BLACK);
		moreContainer.addView(moreLabel);

		// 「游戏大厅」按钮。
		LinearLayout gameHallContainer = new LinearLayout(mContext);
		gameHallContainer.setOrientation(LinearLayout.VERTICAL);
		gameHallContainer.setGravity(Gravity.CENTER_HORIZONTAL);
		gameHallContainer.setLayoutParams(buttonLayoutParams);
		ImageView gameHallButton = new ImageView(mContext);
		gameHallButton.setImageResource(ResourceUtils
				.getDrawableId("gc_gamehall"));
		LinearLayout.LayoutParams gameHallButtonParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
		gameHallButton.setLayoutParams(gameHallButtonParams);
		gameHallButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				BillingApi.openGameHall(mContext);
			}
		});
		gameHallContainer.addView(gameHallButton);
		TextView gameHallLabel = createText(ResourceUtils
				.getStringByName("gc_billing_gamehall"), textSizeNormal,
				marginMedium, 0, true, Color.BLACK);
		gameHallContainer.addView(gameHallLabel);

		moreGameBar.addView(moreContainer);
		moreGameBar.addView(gameHallContainer);
		return moreGameBar;
	}

	/**
	 * Centered logo image; tapping it opens the game hall, the same as the bar's game hall button.
	 */
	protected LinearLayout createLogoBar() {
		LinearLayout logoBar = new LinearLayout(mContext);
		LinearLayout.LayoutParams logoBarParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		logoBarParams.setMargins(0, paddingMedium, 0, 0);
		logoBar.setLayoutParams(logoBarParams);
		ImageView logo = new ImageView(mContext);
		logo.setImageDrawable(ResourceUtils.getDrawable("gc_cmgc_logo_s"));
		logo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BillingApi.openGameHall(mContext);
			}
		});
		logoBar.setGravity(Gravity.CENTER_HORIZONTAL);
		logoBar.addView(logo);
		return logoBar;
	}

	/**
	 * Builds a horizontal row: logo, title, cancel image. The title has weight 1 and takes the
	 * width the other two leave. If cancelListener is set, a tap calls it with a null view and
	 * this dialog stays open unless the listener closes it; if null, the tap dismisses this
	 * dialog.
	 */
	protected LinearLayout createHeader(final View.OnClickListener cancelListener) {
		LinearLayout.LayoutParams dialogTitleParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// The side margins are three times marginMedium, e.g. 15 px at scale 1 or 21 px at scale
		// 1.5.
		dialogTitleParams.setMargins(marginMedium * 3, topMargin,
				marginMedium * 3, paddingMedium);
		LinearLayout dialogTitle = new LinearLayout(mContext);
		dialogTitle.setOrientation(LinearLayout.HORIZONTAL);
		dialogTitle.setLayoutParams(dialogTitleParams);
		dialogTitle.setGravity(Gravity.CENTER_VERTICAL);

		LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		ImageView logo = new ImageView(mContext);
		logo.setImageResource(ResourceUtils.getDrawableId("gc_logo"));
		logo.setLayoutParams(buttonLayoutParams);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.weight = 1f;
		layoutParams.setMargins(marginMedium, 0, marginLarge, 0);
		TextView text = createText(ResourceUtils
				.getStringByName("gc_billing_title"), textSizeMedium,
				paddingMedium, paddingMedium, false, Color.WHITE);
		text.setLayoutParams(layoutParams);
		// With the title held to one line, a long title cannot grow the row taller.
		text.setSingleLine(true);
		dialogTitle.addView(logo);
		dialogTitle.addView(text);

		// 取消按钮。
		cancelButton = new ImageView(mContext);
		cancelButton.setImageResource(ResourceUtils
				.getDrawableId("gc_billing_cancel_selector"));
		cancelButton.setLayoutParams(buttonLayoutParams);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (cancelListener != null) {
					cancelListener.onClick(null);
				} else {
					BaseDialog.this.dismiss();
				}
			}
		});
		dialogTitle.addView(cancelButton);
		return dialogTitle;
	}

	/**
	 * Shortcut for a string-resource button with the large text size in sp.
	 */
	protected Button createButtonRes(int buttonBack, int stringRes) {
		return createButtonWithSize(buttonBack, stringRes,
				TypedValue.COMPLEX_UNIT_SP, textSizeLarge);
	}

	/**
	 * Returns a wrap-content, centered button with white text; createSpannedButton differs only in
	 * taking styled Spanned text instead of a string resource id.
	 */
	protected Button createButtonWithSize(int buttonBack, int stringRes,
			int unit, float textSize) {
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		Button button = new Button(mContext);
		button.setLayoutParams(buttonParams);
		button.setBackgroundResource(buttonBack);
		button.setGravity(Gravity.CENTER);
		button.setText(stringRes);
		button.setTextColor(Color.WHITE);
		button.setTextSize(unit, textSize);
		return button;
	}

	protected Button createSpannedButton(int buttonBack, Spanned text,
			int unit, float textSize) {
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		Button button = new Button(mContext);
		button.setLayoutParams(buttonParams);
		button.setBackgroundResource(buttonBack);
		button.setGravity(Gravity.CENTER);
		button.setText(text);
		button.setTextColor(Color.WHITE);
		button.setTextSize(unit, textSize);
		return button;
	}

	/**
	 * columnSpacing sets both the left and right margins, lineSpacing sets the top margin and the
	 * bottom margin is 0. centered sets the layout gravity, which only applies inside a
	 * LinearLayout parent. textSize is applied in sp.
	 */
	protected TextView createText(CharSequence text, int textSize,
			int columnSpacing, int lineSpacing, boolean centered, int textColor) {
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(columnSpacing, lineSpacing, columnSpacing, 0);
		if (centered) {
			layoutParams.gravity = Gravity.CENTER;
		}
		TextView textView = new TextView(mContext);
		textView.setLayoutParams(layoutParams);
		textView.setText(text);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		textView.setTextColor(textColor);
		return textView;
	}

	/**
	 * Body text in black, inset by marginLarge on both sides, with marginMedium above.
	 */
	protected TextView createMessageText(final String text) {
		return createText(text, textSizeMedium, marginLarge, marginMedium,
				false, Color.BLACK);
	}

	protected TextView createSpannedText(Spanned text, int textSize,
			int lineSpacing) {
		return createText(text, textSize, marginLarge, lineSpacing, false,
				Color.BLACK);
	}

	protected LinearLayout createPayRoot() {
		LinearLayout root = new LinearLayout(mContext);
		LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		root.removeAllViews();
		root.setLayoutParams(rootParams);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundDrawable(ResourceUtils.getDrawable("gc_pay_background"));
		root.setPadding(0, 0, 0, 0);
		return root;
	}

	/**
	 * Puts a small spinner and the message side by side, centered, in a row with marginLarge on
	 * every side, inside a pay-background root.
	 */
	protected LinearLayout createLoadingView(String message) {
		LinearLayout layout = createPayRoot();

		LinearLayout labelLayout = new LinearLayout(mContext);
		LayoutParams layoutParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(marginLarge, marginLarge, marginLarge,
				marginLarge);
		labelLayout.setLayoutParams(layoutParams);
		labelLayout.setOrientation(LinearLayout.HORIZONTAL);
		labelLayout.setGravity(Gravity.CENTER);

		ProgressBar progress = new ProgressBar(mContext, null, android.R.attr.progressBarStyleSmall);
		progress.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		TextView label = createText(message, textSizeMedium, marginMedium, 0,
				false, Color.BLACK);
		labelLayout.addView(progress);
		labelLayout.addView(label);

		layout.addView(labelLayout);
		return layout;
	}

	/**
	 * The second dialog is created once with the billing theme, and each call replaces its
	 * content. Unlike this dialog it is cancelable. Any exception from creating or showing it is
	 * printed and swallowed, so the caller gets no signal when the view fails to appear.
	 */
	protected void showDialogView(View content) {
		try {
			if (loadingDialog == null) {
				loadingDialog = new Dialog(mContext, ResourceUtils
						.getStyleId("Theme_billing_dialog"));
			}
			loadingDialog.setContentView(content);
			loadingDialog.setCancelable(true);
			loadingDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
