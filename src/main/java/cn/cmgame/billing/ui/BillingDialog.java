/*
 * Shows a purchase dialog that charges for one product by SMS, by a WAP network payment, or by a
 * phone-number and verify-code exchange, and also builds the exit, game-list, login and message
 * screens. openBilling chooses billingMode and checks the product exists. initBilling then wraps
 * the host's callback, and refreshContent asks the session for a discount before updateLayout
 * picks a screen from billingMode and orientation. The submit button dispatches on billingMode to
 * payBySms, payByWap/payCmwap, submitVerifyCode or confirmVerifyCode, which may change billingMode
 * and rebuild the content. layoutType records the last screen built and steers the back button.
 * Discount info and type live in the shared session: createPriceView reads them,
 * createDiscountView reads and then resets them, so screens must build price before discount.
 */
package cn.cmgame.billing.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.text.style.StrikethroughSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.cmgame.billing.api.BillingApi;
import cn.cmgame.billing.api.GameInterface;
import cn.cmgame.billing.model.GameInfo;
import cn.cmgame.billing.data.MessageInfo;
import cn.cmgame.billing.util.OrderInfo;
import cn.cmgame.billing.data.OrderRequest;
import cn.cmgame.billing.data.PaymentApi;
import cn.cmgame.billing.data.ProductInfo;
import cn.cmgame.billing.discount.DiscountInfo;
import cn.cmgame.billing.util.Const;
import cn.cmgame.billing.util.GridAdapter;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.sms.SmsCallback;
import cn.cmgame.sdk.sms.SmsHelper;
import cn.cmgame.sdk.sms.SmsSender;
import cn.cmgame.sdk.util.Constants;
import cn.cmgame.sdk.util.ResourceUtils;
import cn.cmgame.sdk.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fields such as isLandscape, cancelButton, loadingDialog, mContext, TAG and the margin, padding
 * and text-size values are not declared here, so they are inherited from BaseDialog or above;
 * createRootLayout, createHeader, createLogoBar, createText and similar builders come from the
 * same place.
 */
public class BillingDialog extends BaseDialog {
	// common data
	private final static String HOST = "gateway.example";
	/**
	 * Extra billingMode value outside Const.BillingType, set once a verify code has been sent;
	 * updateLayout shows the verify screen and submit calls confirmVerifyCode for it.
	 */
	private final static int MODE_CONFIRM_CODE = -3;
	/**
	 * Lifetime of the verify-code countdown; with the one-second tick below the button text counts
	 * down once per second for a minute.
	 */
	private final static int VERIFY_TIMEOUT_MS = 60 * 1000;
	private final static int TICK_INTERVAL_MS = 1 * 1000;
	/**
	 * Colour of the product name line on the info, contact and verify screens.
	 */
	private final static int ORANGE_COLOR = Color.rgb(247, 161, 58);

	/**
	 * Three-character key matched against the last three characters of each product code by
	 * findBillingInfo; also used as the order key in status records and callbacks.
	 */
	private String billingIndex;
	/**
	 * When true, the activated-flag check in initBilling and the flag write on success are
	 * skipped, and the tab layout is never used even if the session has an activity.
	 */
	private boolean skipHistory;
	/**
	 * Drives both which screen updateLayout builds and which payment path submit takes; payment
	 * callbacks change it to INTERNET or MODE_CONFIRM_CODE.
	 */
	private int billingMode;
	/**
	 * Number of payCmwap attempts in the current run; reset to 0 on success or once
	 * Const.RETRY_LIMIT is reached.
	 */
	private int retryCount = 0;
	/**
	 * Number saved by submitVerifyCode; it refills phoneEdit when the contact panel is rebuilt, is
	 * sent with the code by confirmVerifyCode and is cleared after a confirmed payment.
	 */
	private String phoneNumber;

	/**
	 * Local wrapper created in initBilling; it updates BillingApi's records and then forwards to
	 * the host's callback from BillingApi.getBillingCallback.
	 */
	private GameInterface.BillingCallback billingCallback;
	private GameInterface.GameExitCallback exitCallback;

	/**
	 * Points at the button made by the most recent createSubmitRow call, so timers and the
	 * handling animation always write to the button now on screen.
	 */
	private Button actionButton;
	private EditText phoneEdit, verifyCodeEdit;

	// form layout layoutParams
	private int buttonWidth = 300;
	/**
	 * Sizes below are in unscaled units; init multiplies each by the screen density and the int
	 * cast truncates, so a density of 1.5 turns 84 into 126 and 220 into 330.
	 */
	private int smallButtonWidth = 220;
	private int buttonHeight = 90;
	private int gridCellSize = 84;
	// current layout type flag
	private int layoutType;

	/**
	 * verifyTimer is built once and restarted on later requests, while handlingTimer is replaced
	 * each time the handling animation starts.
	 */
	private CountDownTimer verifyTimer, handlingTimer;
	/**
	 * switchPanel swaps the tab content inside tabContainer in landscape, or inside rootLayout in
	 * portrait.
	 */
	private LinearLayout rootLayout = null, tabContainer;
	/**
	 * Remembered across rebuilds so buildTabLayout reselects the tab the user last chose.
	 */
	private int tabIndex = 0;

	// resources
	private Map<String, Bitmap> bitmapMap = new HashMap<String, Bitmap>();
	/**
	 * Icons in the order of the configured id list; grid positions index this list, and the click
	 * handler maps a bitmap back to its id through bitmapMap.
	 */
	private List<Bitmap> bitmapList = new ArrayList<Bitmap>();

	// purchase panel composite
	private PurchaseDialog panelBuilder;
	/**
	 * Static, so each buildGameGrid call replaces the adapter visible to every other user of this
	 * field.
	 */
	public static GridAdapter bitmapAdapter;

	public BillingDialog(Context context) {
		super(context);
		this.mContext = context;
		// Density scaling runs here only, so the sizes are multiplied exactly once per instance.
		init();
	}

	public BillingDialog(Context context, int theme) {
		super(context, theme);
		this.mContext = context;
		init();
	}

	/**
	 * Order matters: billingMode must be settled before initBilling, since refreshContent and
	 * updateLayout both branch on it.
	 */
	public void openBilling(Context context, int billingType, boolean skipHistoryCheck, String billingIndex) {
		this.mContext = context;

		this.billingMode = billingType;

		// Because && binds tighter than ||, the fallback runs when SMS was asked for but the
		// device cannot send SMS, or whenever INTERNET was asked for; it then picks INTERNET, or
		// CMWAP if BillingApi prefers SMS, so a requested INTERNET with isSmsFirst true becomes
		// CMWAP.
		if (billingMode == Const.BillingType.SMS && !SmsHelper.isSmsSupported(context) || billingMode == Const.BillingType.INTERNET) {
			setBillingMode(!BillingApi.isSmsFirst() ? Const.BillingType.INTERNET : Const.BillingType.CMWAP);
		}

		// Overrides every earlier choice, so special devices always go through the phone-number
		// flow.
		if (Utils.isSpecialDevice(mContext)) {
			setBillingMode(Const.BillingType.INTERNET);
		}

		this.skipHistory = skipHistoryCheck;
		this.billingIndex = billingIndex;

		// Fails fast: the dialog is dismissed and an unchecked exception is thrown, so no screen
		// is built for an unknown index; the later build methods rely on this lookup succeeding.
		ProductInfo pi = findBillingInfo(billingIndex);
		if (pi == null) {
			dismiss();
			throw new RuntimeException("Cannot find billing information for billing index: " + billingIndex);
		}

		initBilling();
	}

	public void openExitDialog(Context context, GameInterface.GameExitCallback callback) {
		mContext = context;
		exitCallback = callback;
		// Landscape gets the side-by-side exit screen; both builders set layoutType so the back
		// button reports an exit cancel.
		setContentView(isLandscape ? buildExitLayoutSide() : buildExitLayout());
	}

	protected void init() {
		// Scales the pixel sizes by density; see the worked numbers at the size fields.
		float scale = BillingApi.getScreenDensity();
		buttonWidth *= scale;
		smallButtonWidth *= scale;
		buttonHeight *= scale;
		gridCellSize *= scale;

	}

	private void initBilling() {
		// An item already bought is not charged again: a toast is shown and the dialog closes
		// before any callback or panel is created.
		if (!skipHistory && BillingApi.getActivateFlag(billingIndex)) {
			Utils.showShortToast(mContext, ResourceUtils.getStringId("gc_billing_ok_history"));
			dismiss();
			return;
		}

		// create billing callback
		billingCallback = new GameInterface.BillingCallback() {
			@Override
			public void onBillingSuccess(String msg) {
				dismiss();
				// Only success also finishes the order and shows the success toast; the activated
				// flag written below is what initBilling checks on the next purchase.
				BillingApi.setBillingStatus(billingIndex, Const.BillingResult.SUCCESS);
				BillingApi.finishOrder(billingIndex);
				BillingApi.recordOrder(joinKey(billingIndex, Const.BillingResult.SUCCESS));
				Utils.showShortToast(BillingApi.getContext(), ResourceUtils.getStringId("gc_billing_ok"));
				if (!skipHistory) {
					BillingApi.setActivateFlag(billingIndex, true);
				}

				if (null != BillingApi.getBillingCallback()) {
					BillingApi.getBillingCallback().onBillingSuccess(msg);
				}
			}

			@Override
			public void onUserOperCancel(String msg) {
				dismiss();
				BillingApi.setBillingStatus(billingIndex, Const.BillingResult.CANCELLED);
				BillingApi.recordOrder(joinKey(billingIndex, Const.BillingResult.CANCELLED));

				if (null != BillingApi.getBillingCallback()) {
					BillingApi.getBillingCallback().onUserOperCancel(msg);
				}

			}

			@Override
			public void onBillingFail(String msg) {
				dismiss();
				BillingApi.setBillingStatus(billingIndex, Const.BillingResult.FAILED);
				BillingApi.recordOrder(joinKey(billingIndex, Const.BillingResult.FAILED));
				Utils.showShortToast(BillingApi.getContext(), ResourceUtils.getStringId("gc_billing_fail"));

				if (null != BillingApi.getBillingCallback()) {
					BillingApi.getBillingCallback().onBillingFail(msg);
				}
			}
		};

		// Created before refreshContent because the screens built from it may embed the panel's
		// content view.
		panelBuilder = new PurchaseDialog(mContext, ResourceUtils.getStyleId("Theme_billing_dialog"), this);
		panelBuilder.setBillingId(billingIndex);

		refreshContent();
	}

	private String joinKey(String value1, String value2) {
		// String.valueOf keeps a null first value from throwing; joinKey("001", "x") gives
		// "001|x".
		return new StringBuilder(String.valueOf(value1)).append("|").append(value2).toString();
	}

	/**
	 * Builds a screen at once from the current discount state and, when the session exists and the
	 * network is up, asks for a discount in the background; a successful answer rebuilds the
	 * screen, a failure leaves the first one.
	 */
	private void refreshContent() {
		if (BillingApi.getSession() != null && Utils.isNetworkConnected(mContext)) {
			// Safe to dereference because openBilling has already checked that the product exists.
			String index = findBillingInfo(billingIndex).getCode();
			if (billingMode == Const.BillingType.SMS) {
				// In SMS mode the channel's product code is set to this product before any order
				// code is built.
				BillingApi.getSession().getChannelInfo().setProductCode(index);
			}

			BillingApi.getSession().queryDiscount(index, new ResultCallback() {
				@Override
				public void onSuccess(Object data) {
					if (handleQueryResult(data)) {
						updateLayout();
					}
				}

				@Override
				public void onFailure(String msg) {
				}
			});
		}
		// Runs right away regardless of the query, so the user never waits on the network for a
		// first screen.
		updateLayout();
	}

	/**
	 * Chooses a screen from billingMode and orientation and installs it; an unknown mode leaves
	 * the current content in place.
	 */
	private void updateLayout() {
		LinearLayout layout = null;
		switch (billingMode) {
		case BillingDialog.MODE_CONFIRM_CODE:
			layout = isLandscape ? buildVerifySideLayout() : buildVerifyLayout();
			break;
		case Const.BillingType.CMWAP:
		case Const.BillingType.SMS:
			// A session activity together with !skipHistory means the tabbed screen, whose first
			// tab holds the same info panel built for the else branch.
			if (BillingApi.getSession().getActivity() != null && !skipHistory) {
				layout = buildTabLayout();
				break;
			} else {
				layout = isLandscape ? buildInfoSideLayout() : buildInfoLayout();
				break;
			}
		case Const.BillingType.INTERNET:
			if (BillingApi.getSession().getActivity() != null && !skipHistory) {
				layout = buildTabLayout();
			} else {
				layout = isLandscape ? buildContactSideLayout() : buildContactLayout();
			}
			break;
		default:
			break;
		}

		if (layout != null) {
			setContentView(layout);
		}
	}

	/**
	 * Builds the header, then tabs whose listeners swap panels through switchPanel. In landscape
	 * the vertical tabs sit in a horizontal bar and the panel becomes that bar's child 1; in
	 * portrait the tabs are child 1 of the root and the panel child 2.
	 */
	private LinearLayout buildTabLayout() {
		rootLayout = createRootLayout();
		rootLayout.addView(createBackButton());
		TabView tabView = new TabView(mContext);

		if (isLandscape) {
			tabView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
			LinearLayout rightLayout = createTabBar();
			// left tab is default layout by billingType, the second tab is the
			// member panel.
			int tabDiscountName = ResourceUtils.getStringId("gc_billing_monthly_orger");
			// Members see the member-rights label on the second tab, everyone else the
			// monthly-order label.
			if (BillingApi.getSession().isMember()) {
				tabDiscountName = ResourceUtils.getStringId("gc_billing_member_right");
			}
			tabView.addVerticalTabs(new int[] { ResourceUtils.getStringId("gc_billing_gamepay"), tabDiscountName });
			rightLayout.addView(tabView);
			rootLayout.addView(rightLayout);
		} else {
			tabView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			int tabDiscountName = ResourceUtils.getStringId("gc_billing_monthly_orger");
			if (BillingApi.getSession().isMember()) {
				tabDiscountName = ResourceUtils.getStringId("gc_billing_member_right");
			}
			tabView.addHorizontalTabs(new int[] { ResourceUtils.getStringId("gc_billing_gamepay"), tabDiscountName });
			rootLayout.addView(tabView);
		}

		// default behavior for billingType.
		tabView.setListener(0, new View.OnClickListener() {
			public void onClick(View v) {
				setTabIndex(0);
				if (BillingDialog.this.billingMode == Const.BillingType.CMWAP || BillingDialog.this.billingMode == Const.BillingType.SMS) {
					if (isLandscape) {
						switchPanel(buildInfoSideLayout());
					} else {
						switchPanel(buildInfoLayout());
					}
				} else if (BillingDialog.this.billingMode == Const.BillingType.INTERNET) {
					if (isLandscape) {
						switchPanel(buildContactSideLayout());
					} else {
						switchPanel(buildContactLayout());
					}
				}
			}
		});

		// member tab
		tabView.setListener(1, new View.OnClickListener() {
			public void onClick(View v) {
				setTabIndex(1);
				if (isLandscape) {
					switchPanel(panelBuilder.createLandscapeLayout());
				} else {
					switchPanel(panelBuilder.createPortraitLayout());
				}
			}
		});

		// Reselects the remembered tab so a rebuild keeps the user's place.
		tabView.selectTab(tabIndex);
		return rootLayout;
	}

	/**
	 * Stores the bar in tabContainer; switchPanel uses its presence to decide which parent
	 * receives the panel.
	 */
	private LinearLayout createTabBar() {
		tabContainer = new LinearLayout(mContext);
		tabContainer.removeAllViews();
		LinearLayout.LayoutParams lpTabContainer = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		tabContainer.setLayoutParams(lpTabContainer);
		tabContainer.setOrientation(LinearLayout.HORIZONTAL);
		tabContainer.setPadding(0, 0, 0, 0);
		return tabContainer;
	}

	/**
	 * Switch game purchase panel if it's tab layout.
	 */
	private LinearLayout switchPanel(View panel) {
		if (cancelButton != null) {
			cancelButton.setEnabled(true);
			cancelButton.setImageResource(ResourceUtils.getDrawableId("gc_billing_cancel_selector"));
		}

		LinearLayout layout = rootLayout;
		if (tabContainer != null && layout != null) {
			// Index 0 of the bar is the tab view, so only child 1, the previous panel, is removed.
			if (tabContainer.getChildAt(1) != null) {
				tabContainer.removeViewAt(1);
			}
			tabContainer.addView(panel);
		} else {
			// In the root, index 0 is the header and 1 the tabs, so child 2 is the old panel.
			if (layout != null && layout.getChildAt(2) != null) {
				layout.removeViewAt(2);
			}
			layout.addView(panel);
		}
		return layout;
	}

	/**
	 * create a plain vertical layout.
	 */
	private LinearLayout createColumnLayout() {
		LinearLayout column = new LinearLayout(mContext);
		LinearLayout.LayoutParams lpColumn = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		column.removeAllViews();
		column.setLayoutParams(lpColumn);
		column.setPadding(0, 0, 0, 0);
		column.setOrientation(LinearLayout.VERTICAL);

		return column;
	}

	/**
	 * Show game list layout.
	 */
	public LinearLayout buildGameListLayout() {
		layoutType = LayoutMode.MODE_GAME_LIST;

		LinearLayout rootContainer = createRootLayout();

		// create back button
		rootContainer.addView(createBackButton());

		// load game icons
		bitmapMap = BillingApi.getSession().getGameStore().getGameIcons();
		bitmapList.clear();

		if (bitmapMap == null || bitmapMap.size() <= 0) {
			rootContainer.addView(createLogoBar());
		} else {
			// Retrieve game covers information.
			String[] ids = null;
			String list = BillingApi.getConfig(Const.GAME_IDS_KEY);
			if (!TextUtils.isEmpty(list)) {
				// The id list is "_"-separated and its order decides the grid order; "101_205"
				// gives 101's icon then 205's, and ids with no icon are skipped.
				ids = list.split("_");

				for (int i = 0; i < ids.length; i++) {
					for (Map.Entry<String, Bitmap> entry : bitmapMap.entrySet()) {
						if (entry.getKey().equals(ids[i])) {
							bitmapList.add(entry.getValue());
							break;
						}
					}
				}

				// true selects the portrait margins in buildGameGrid.
				rootContainer.addView(buildGameGrid(true));
			} else {
				rootContainer.addView(createLogoBar());
			}
		}

		rootContainer.addView(createMoreGameBar());
		rootContainer.addView(createText(ResourceUtils.getStringByName("gc_billing_require"), textSizeMedium, marginLarge, marginMedium, true, Color.BLACK));
		rootContainer.addView(createFooterButtons());

		return rootContainer;
	}

	/**
	 * Landscape form of the game list, with the grid or logo beside the more-games bar; simple
	 * mode always uses the portrait form.
	 */
	public LinearLayout buildGameListWithSide() {
		if (BillingApi.isSimpleMode()) {
			return buildGameListLayout();
		}
		layoutType = LayoutMode.MODE_GAME_LIST_SIDE;

		// create rootcontainer.
		LinearLayout rootContainer = createRootLayout();
		// create game list container.
		LinearLayout container = new LinearLayout(mContext);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.setMargins(paddingMedium * 2, paddingMedium, paddingMedium * 2, 0);
		container.setLayoutParams(lp);
		container.setOrientation(LinearLayout.HORIZONTAL);
		container.setGravity(Gravity.CENTER);

		View gamePanel = null;

		View sidebar = null;

		String[] ids = null;

		bitmapMap = BillingApi.getSession().getGameStore().getGameIcons();
		bitmapList.clear();

		if (bitmapMap == null || bitmapMap.size() <= 0) {
			sidebar = createLogoBar();
			LinearLayout.LayoutParams lpLogoBar = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lpLogoBar.setMargins(marginLarge, paddingMedium, 0, 0);
			sidebar.setLayoutParams(lpLogoBar);
		} else {
			String list = BillingApi.getConfig(Const.GAME_IDS_KEY);
			if (!TextUtils.isEmpty(list)) {
				ids = list.split("_");
				for (int i = 0; i < ids.length; i++) {
					for (Map.Entry<String, Bitmap> entry : bitmapMap.entrySet()) {
						if (entry.getKey().equals(ids[i])) {
							bitmapList.add(entry.getValue());
							break;
						}
					}
				}

				gamePanel = buildGameGrid(false);

			} else {
				sidebar = createLogoBar();
				LinearLayout.LayoutParams lpLogoBar = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lpLogoBar.setMargins(marginLarge, paddingMedium, 0, 0);
				sidebar.setLayoutParams(lpLogoBar);
			}

		}

		// sidebar is null only when the grid was built, so the grid takes its place.
		if (sidebar == null) {
			sidebar = gamePanel;
		}
		container.addView(sidebar);
		container.addView(createMoreGameBar());

		rootContainer.addView(createBackButton());
		rootContainer.addView(container);
		rootContainer.addView(createText(ResourceUtils.getStringByName("gc_billing_require"), textSizeMedium, marginLarge, marginMedium, true, Color.BLACK));
		rootContainer.addView(createFooterButtons());

		return rootContainer;
	}

	/**
	 * Exit screen: the logo always shows, and the grid is added only when both icons and a
	 * configured id list exist; simple mode shows an exit tip instead of the more-games bar.
	 */
	public LinearLayout buildExitLayout() {
		layoutType = LayoutMode.MODE_EXIT;

		// create rootcontainer
		LinearLayout rootContainer = createRootLayout();
		// create back button
		rootContainer.addView(createBackButton());
		rootContainer.addView(createLogoBar());

		// load game icons
		bitmapMap = BillingApi.getSession().getGameStore().getGameIcons();
		bitmapList.clear();

		if (bitmapMap != null && bitmapMap.size() > 0) {
			String[] ids = null;
			String list = BillingApi.getConfig(Const.GAME_IDS_KEY);
			if (!TextUtils.isEmpty(list)) {
				ids = list.split("_");

				for (int i = 0; i < ids.length; i++) {
					for (Map.Entry<String, Bitmap> entry : bitmapMap.entrySet()) {
						if (entry.getKey().equals(ids[i])) {
							bitmapList.add(entry.getValue());
							break;
						}
					}
				}
				rootContainer.addView(buildGameGrid(true));

			}
		}

		if (BillingApi.isSimpleMode()) {
			rootContainer.addView(createText(ResourceUtils.getStringByName("gc_billing_exit_tip"), textSizeXLarge, marginLarge, marginMedium, true, Color.BLACK));
		} else {
			rootContainer.addView(createMoreGameBar());

		}
		rootContainer.addView(createExitButton());

		return rootContainer;
	}

	/**
	 * Landscape exit screen; simple mode falls back to buildExitLayout.
	 */
	public LinearLayout buildExitLayoutSide() {
		if (BillingApi.isSimpleMode()) {
			return buildExitLayout();
		}
		layoutType = LayoutMode.MODE_EXIT_SIDE;

		// create rootcontainer.
		LinearLayout rootContainer = createRootLayout();
		// create game list container.
		LinearLayout container = new LinearLayout(mContext);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, paddingMedium, 0, paddingMedium);
		container.setLayoutParams(lp);
		container.setOrientation(LinearLayout.HORIZONTAL);
		container.setGravity(Gravity.CENTER);

		View gamePanel = null;
		View sidebar = null;

		// load game icons
		bitmapMap = BillingApi.getSession().getGameStore().getGameIcons();
		bitmapList.clear();

		if (bitmapMap == null || bitmapMap.size() <= 0) {
			sidebar = createLogoBar();
			LinearLayout.LayoutParams lpLogoBar = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			lpLogoBar.setMargins(marginLarge, paddingMedium, 0, paddingMedium);
			sidebar.setLayoutParams(lpLogoBar);

		} else {
			String[] ids = null;
			String list = BillingApi.getConfig(Const.GAME_IDS_KEY);
			if (!TextUtils.isEmpty(list)) {
				ids = list.split("_");

				for (int i = 0; i < ids.length; i++) {
					for (Map.Entry<String, Bitmap> entry : bitmapMap.entrySet()) {
						if (entry.getKey().equals(ids[i])) {
							bitmapList.add(entry.getValue());
							break;
						}
					}
				}

				gamePanel = buildGameGrid(false);

			}
		}

		if (sidebar == null) {
			sidebar = gamePanel;
		}
		// Both views stay null when icons exist but the configured id list is empty, so nothing is
		// added beside the more-games bar then.
		if (sidebar != null) {
			container.addView(sidebar);
		}
		container.addView(createMoreGameBar());
		rootContainer.addView(createBackButton());
		rootContainer.addView(container);
		rootContainer.addView(createExitButton());

		return rootContainer;
	}

	/**
	 * create a red action button; without a listener it confirms the exit.
	 * 
	 * @param width
	 * @param height
	 * @return
	 */
	private Button createActionButton(int width, int height, int val, View.OnClickListener l) {
		Button confirmButton = createButtonRes(ResourceUtils.getDrawableId("gc_billing_red_selector"), val);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		lp.setMargins(marginLarge * 2, paddingMedium, marginLarge * 2, marginLarge);
		confirmButton.setGravity(Gravity.CENTER);
		confirmButton.setLayoutParams(lp);
		if (l == null) {
			l = new View.OnClickListener() {
				public void onClick(View v) {
					dismiss();
					BillingApi.exitApp();
					if (null != exitCallback) {
						exitCallback.onConfirmExit();
					}
				}
			};
		}
		confirmButton.setOnClickListener(l);
		return confirmButton;
	}

	private Button createExitButton() {
		return createActionButton(buttonWidth, buttonHeight, ResourceUtils.getStringId("gc_billing_dialog_exit"), null);
	}

	/**
	 * create order confirm and cancel button bar.
	 * 
	 * @return
	 */
	private LinearLayout createFooterButtons() {
		LinearLayout forceExitContainer = new LinearLayout(mContext);
		LinearLayout.LayoutParams lpForceExitContainer = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		if (isLandscape) {
			lpForceExitContainer.setMargins(marginMedium, paddingMedium, marginMedium, paddingMedium * 2);
		} else {
			lpForceExitContainer.setMargins(marginMedium, marginLarge, marginMedium, marginLarge);
		}
		lpForceExitContainer.gravity = Gravity.CENTER_HORIZONTAL;
		forceExitContainer.setLayoutParams(lpForceExitContainer);

		LinearLayout.LayoutParams lpExitItem = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpExitItem.weight = 1;

		LinearLayout container1 = new LinearLayout(mContext);

		container1.setOrientation(LinearLayout.VERTICAL);
		container1.setGravity(Gravity.CENTER_HORIZONTAL);
		container1.setLayoutParams(lpExitItem);
		Button cancelRemindButton = createButtonRes(ResourceUtils.getDrawableId("gc_billing_green_selector"), ResourceUtils.getStringId("gc_billing_dialog_cancel"));
		cancelRemindButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				refreshContent();
			}
		});
		container1.addView(cancelRemindButton);

		LinearLayout container2 = new LinearLayout(mContext);

		container2.setOrientation(LinearLayout.VERTICAL);
		container2.setGravity(Gravity.CENTER_HORIZONTAL);
		container2.setLayoutParams(lpExitItem);
		Button confirmButton = createButtonRes(ResourceUtils.getDrawableId("gc_billing_red_selector"), ResourceUtils.getStringId("gc_billing_dialog_reject"));
		confirmButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
				if (null != billingCallback) {
					billingCallback.onUserOperCancel(billingIndex);
				}
				clearCache();
			}
		});
		container2.addView(confirmButton);

		forceExitContainer.addView(container1);
		forceExitContainer.addView(container2);

		return forceExitContainer;
	}

	/**
	 * show payment informations.
	 */

	private LinearLayout buildInfoLayout() {
		layoutType = LayoutMode.MODE_INFO;
		LinearLayout rootContainer = null;

		if (BillingApi.getSession().getActivity() != null && !skipHistory) {
			rootContainer = createColumnLayout();
		} else {
			rootContainer = createRootLayout();
			// create back button
			rootContainer.addView(createBackButton());
		}

		rootContainer.addView(createLogoBar());

		ScrollView infoRootContainer = createInfoScroll();

		// Weight 1 lets the scroll fill the leftover height so the submit row below stays visible.
		rootContainer.addView(infoRootContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));

		rootContainer.addView(createSubmitRow(buttonWidth, buttonHeight));

		return rootContainer;
	}

	/**
	 * Landscape info screen: the weighted scroll sits on the left, the logo and a narrower submit
	 * button on the right.
	 */
	private LinearLayout buildInfoSideLayout() {
		layoutType = LayoutMode.MODE_INFO_SIDE;
		LinearLayout rootContainer = null;

		if (BillingApi.getSession().getActivity() != null && !skipHistory) {
			rootContainer = createColumnLayout();
		} else {
			rootContainer = createRootLayout();
			// create back button
			rootContainer.addView(createBackButton());
		}

		LinearLayout container = new LinearLayout(mContext);

		container.setOrientation(LinearLayout.HORIZONTAL);
		container.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		container.setPadding(0, 0, paddingMedium * 2, paddingMedium * 2);

		LinearLayout scrollContainer = new LinearLayout(mContext);
		scrollContainer.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1));
		scrollContainer.setOrientation(LinearLayout.VERTICAL);
		scrollContainer.setGravity(Gravity.CENTER_VERTICAL);
		scrollContainer.addView(createInfoScroll());
		container.addView(scrollContainer);

		LinearLayout actionContainer = new LinearLayout(mContext);

		actionContainer.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		actionContainer.setOrientation(LinearLayout.VERTICAL);
		actionContainer.setGravity(Gravity.CENTER_VERTICAL);
		actionContainer.addView(createLogoBar());
		actionContainer.addView(createSubmitRow(smallButtonWidth, buttonHeight));
		container.addView(actionContainer);

		rootContainer.addView(container);

		return rootContainer;
	}

	/**
	 * Portrait phone-number screen used in INTERNET mode, with the same tab-or-root choice as
	 * buildInfoLayout.
	 */
	private LinearLayout buildContactLayout() {
		layoutType = LayoutMode.MODE_CONTACT;
		LinearLayout rootContainer = null;

		if (BillingApi.getSession().getActivity() != null && !skipHistory) {
			rootContainer = createColumnLayout();
		} else {
			rootContainer = createRootLayout();
			// create back button
			rootContainer.addView(createBackButton());
		}

		rootContainer.addView(createLogoBar());

		ScrollView scroll = createContactScroll();
		rootContainer.addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));
		rootContainer.addView(createSubmitRow(buttonWidth, buttonHeight));

		return rootContainer;
	}

	/**
	 * Landscape phone-number screen, laid out like buildInfoSideLayout.
	 */
	private LinearLayout buildContactSideLayout() {
		layoutType = LayoutMode.MODE_CONTACT_SIDE;
		LinearLayout rootContainer = null;

		if (BillingApi.getSession().getActivity() != null && !skipHistory) {
			rootContainer = createColumnLayout();
		} else {
			rootContainer = createRootLayout();
			// create back button
			rootContainer.addView(createBackButton());
		}

		LinearLayout container = new LinearLayout(mContext);

		container.setOrientation(LinearLayout.HORIZONTAL);
		container.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		container.setPadding(0, 0, paddingMedium * 2, paddingMedium * 2);

		LinearLayout scrollContainer = new LinearLayout(mContext);
		scrollContainer.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1));
		scrollContainer.setOrientation(LinearLayout.VERTICAL);
		scrollContainer.setGravity(Gravity.CENTER_VERTICAL);
		scrollContainer.addView(createContactScroll());
		container.addView(scrollContainer);

		LinearLayout actionContainer = new LinearLayout(mContext);

		actionContainer.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		actionContainer.setOrientation(LinearLayout.VERTICAL);
		actionContainer.setGravity(Gravity.CENTER_VERTICAL);
		actionContainer.addView(createLogoBar());
		actionContainer.addView(createSubmitRow(smallButtonWidth, buttonHeight));
		container.addView(actionContainer);

		rootContainer.addView(container);

		return rootContainer;
	}

	/**
	 * show verify code input layout
	 * 
	 * @return
	 */
	private LinearLayout buildVerifyLayout() {
		layoutType = LayoutMode.MODE_VERIFY;
		LinearLayout rootContainer = createRootLayout();
		// create back button
		rootContainer.addView(createBackButton());
		rootContainer.addView(createLogoBar());

		ScrollView scroll = createVerifyScroll();
		rootContainer.addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));
		rootContainer.addView(createSubmitRow(buttonWidth, buttonHeight));

		return rootContainer;
	}

	/**
	 * show verify code input layout
	 * 
	 * @return
	 */
	private LinearLayout buildVerifySideLayout() {
		layoutType = LayoutMode.MODE_VERIFY_SIDE;
		LinearLayout rootContainer = createRootLayout();
		// create back button
		rootContainer.addView(createBackButton());

		LinearLayout container = new LinearLayout(mContext);

		container.setOrientation(LinearLayout.HORIZONTAL);
		container.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		container.setPadding(0, 0, paddingMedium * 2, paddingMedium * 2);

		LinearLayout scrollContainer = new LinearLayout(mContext);
		scrollContainer.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1));
		scrollContainer.setOrientation(LinearLayout.VERTICAL);
		scrollContainer.setGravity(Gravity.CENTER_VERTICAL);
		scrollContainer.addView(createVerifyScroll());
		container.addView(scrollContainer);

		LinearLayout actionContainer = new LinearLayout(mContext);
		actionContainer.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		actionContainer.setOrientation(LinearLayout.VERTICAL);
		actionContainer.setGravity(Gravity.CENTER_VERTICAL);
		actionContainer.addView(createLogoBar());
		actionContainer.addView(createSubmitRow(smallButtonWidth, buttonHeight));
		container.addView(actionContainer);

		rootContainer.addView(container);

		return rootContainer;
	}

	/**
	 * Builds the verify panel: product text, price, discount, the embedded member panel when tabs
	 * apply, and a fresh code field. After dismissing, it returns null if the product cannot be
	 * found.
	 */
	private ScrollView createVerifyScroll() {
		ScrollView scroll = new ScrollView(mContext);
		LinearLayout container = new LinearLayout(mContext);

		container.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		container.setOrientation(LinearLayout.VERTICAL);
		container.setGravity(Gravity.TOP);

		// The package name is filled in only when history is skipped and the session has an
		// activity; otherwise the message gets an empty argument.
		final String packName = skipHistory && BillingApi.getSession().getActivity() != null ? BillingApi.getSession().getActivity().getPackageName() : "";
		container.addView(createMessageText(Utils.format(ResourceUtils.getStringByName("gc_billing_info_sms_1"), new String[] { packName })));
		ProductInfo pi = findBillingInfo(billingIndex);
		if (pi == null) {
			dismiss();
			return null;
		}
		container.addView(createText(Utils.format(ResourceUtils.getStringByName("gc_billing_info_sms_6"), new String[] { pi.getName() }), textSizeXLarge, marginLarge, marginMedium, false, ORANGE_COLOR));
		// Price comes before discount because createDiscountView resets the session discount state
		// that the strikethrough in createPriceView reads.
		container.addView(createPriceView(pi));

		// Without a discount config only a generic tip is shown, since createDiscountView reads
		// that config.
		if (BillingApi.getSession().getDiscountConfig() != null) {
			container.addView(createDiscountView(pi));
		} else {
			container.addView(createMessageText(ResourceUtils.getStringByName("gc_discount_tip")));
		}

		if (BillingApi.getSession().getActivity() != null && !skipHistory) {
			container.addView(panelBuilder.createContentView(false));
		}

		container.addView(createText(ResourceUtils.getStringByName("gc_billing_net_verifycode"), textSizeNormal, marginLarge, marginSmall, false, Color.GRAY));

		// A new field on every build; confirmVerifyCode reads whichever instance was built last.
		verifyCodeEdit = new EditText(mContext);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.setMargins(marginLarge, 0, marginLarge, 0);
		verifyCodeEdit.setLayoutParams(lp);
		container.addView(verifyCodeEdit);
		container.addView(createText(ResourceUtils.getStringByName("gc_billing_net_verifycode_2"), textSizeNormal, marginLarge, marginSmall, false, Color.GRAY));

		scroll.addView(container);

		return scroll;
	}

	/**
	 * Builds the SMS/WAP info panel: product, price, discount, mode notice and up to three server
	 * notices.
	 */
	private ScrollView createInfoScroll() {
		// The package name is shown only when history is skipped and BillingApi reports the order
		// as placed.
		boolean hasOrdered = skipHistory && BillingApi.isOrdered();
		ScrollView infoContainer = new ScrollView(mContext);
		LinearLayout container = new LinearLayout(mContext);

		container.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		container.setOrientation(LinearLayout.VERTICAL);
		container.setGravity(Gravity.TOP);

		final String packName = hasOrdered && BillingApi.getSession().getActivity() != null ? BillingApi.getSession().getActivity().getPackageName() : "";
		container.addView(createMessageText(Utils.format(ResourceUtils.getStringByName("gc_billing_info_sms_1"), new String[] { packName })));

		ProductInfo pi = findBillingInfo(billingIndex);
		if (pi == null) {
			dismiss();
			return null;
		}

		container.addView(createText(Utils.format(ResourceUtils.getStringByName("gc_billing_info_sms_6"), new String[] { pi.getName() }), textSizeXLarge, marginLarge, marginMedium, false, ORANGE_COLOR));
		container.addView(createPriceView(pi));
		if (BillingApi.getSession().getDiscountConfig() != null) {
			container.addView(createDiscountView(pi));
		} else {
			container.addView(createMessageText(ResourceUtils.getStringByName("gc_discount_tip")));
		}

		if (BillingApi.getSession().getActivity() != null && !skipHistory) {
			container.addView(panelBuilder.createContentView(false));
		}

		// append billing notice description
		if (billingMode == Const.BillingType.CMWAP) {
			// wap
			container.addView(createMessageText(ResourceUtils.getStringByName("gc_billing_info_sms_9")));
		} else {
			// sms and other types
			container.addView(createMessageText(ResourceUtils.getStringByName("gc_billing_info_sms_8")));
		}

		// billing notices
		String str = BillingApi.getSession().getNotice().getNoticeFirst();
		// Each notice line is added only when its text is non-empty; the first uses a medium top
		// margin and the rest a small one.
		if (!TextUtils.isEmpty(str)) {
			container.addView(createText(Utils.format(ResourceUtils.getStringByName("gc_billing_info_sms_2"), new String[] { str }), textSizeNormal, marginLarge, marginMedium, false, Color.GRAY));
		}

		str = BillingApi.getSession().getNotice().getNoticeSecond();
		if (!TextUtils.isEmpty(str)) {
			container.addView(createText(Utils.format(ResourceUtils.getStringByName("gc_billing_info_sms_3"), new String[] { str }), textSizeNormal, marginLarge, marginSmall, false, Color.GRAY));
		}

		str = BillingApi.getSession().getNotice().getNoticeThird();
		if (!TextUtils.isEmpty(str)) {
			container.addView(createText(Utils.format(ResourceUtils.getStringByName("gc_billing_info_sms_4"), new String[] { str }), textSizeNormal, marginLarge, marginSmall, false, Color.GRAY));
		}

		infoContainer.addView(container);

		return infoContainer;
	}

	/**
	 * create phone number input layout
	 * 
	 * @return
	 */
	private ScrollView createContactScroll() {
		boolean hasOrdered = skipHistory && BillingApi.isOrdered();

		ScrollView infoContainer = new ScrollView(mContext);
		LinearLayout container = new LinearLayout(mContext);

		container.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		container.setOrientation(LinearLayout.VERTICAL);
		container.setGravity(Gravity.TOP);

		final String packName = hasOrdered && BillingApi.getSession().getActivity() != null ? BillingApi.getSession().getActivity().getPackageName() : "";
		container.addView(createMessageText(Utils.format(ResourceUtils.getStringByName("gc_billing_info_sms_1"), new String[] { packName })));
		ProductInfo pi = findBillingInfo(billingIndex);
		if (pi == null) {
			dismiss();
			return null;
		}

		container.addView(createText(Utils.format(ResourceUtils.getStringByName("gc_billing_info_sms_6"), new String[] { pi.getName() }), textSizeXLarge, marginLarge, marginMedium, false, ORANGE_COLOR));
		container.addView(createPriceView(pi));
		if (BillingApi.getSession().getDiscountConfig() != null) {
			container.addView(createDiscountView(pi));
		} else {
			container.addView(createMessageText(ResourceUtils.getStringByName("gc_discount_tip")));
		}

		if (BillingApi.getSession().getActivity() != null && !skipHistory) {
			container.addView(panelBuilder.createContentView(false));
		}

		final String txt_title = ResourceUtils.getStringByName("gc_billing_net_phone");
		final String txt_info = ResourceUtils.getStringByName("gc_billing_net_phone_2");
		final String contentColor = "<font color='#E00808'>";
		final String endtag = "</font>";
		// The info text is wrapped in a red font tag and inserted into the title format, then
		// Html.fromHtml turns the tags into styling.
		final String contactInfo = contentColor + txt_info + endtag;

		TextView tv = createSpannedText(Html.fromHtml(Utils.format(txt_title, new String[] { contactInfo })), textSizeNormal, paddingMedium);
		tv.setFocusable(true);
		tv.setFocusableInTouchMode(true);
		container.addView(tv);

		// create horizontal container for contact panel
		LinearLayout hContainer = new LinearLayout(mContext);
		hContainer.setOrientation(LinearLayout.HORIZONTAL);
		hContainer.setGravity(Gravity.CENTER);

		LinearLayout.LayoutParams lpInput = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams lpButton = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		// The field takes the remaining width and the contacts button keeps its natural width.
		lpInput.weight = 1;
		lpButton.weight = 0;

		lpButton.setMargins(0, 0, marginMedium, marginMedium);

		phoneEdit = new EditText(mContext);
		phoneEdit.setLayoutParams(lpInput);
		phoneEdit.setSingleLine(true);

		final Button getContactBtn = createButtonRes(ResourceUtils.getDrawableId("gc_billing_blue_selector"), ResourceUtils.getStringId("gc_billing_net_contacts"));
		getContactBtn.setLayoutParams(lpButton);

		hContainer.addView(phoneEdit);
		hContainer.addView(getContactBtn);

		hContainer.setPadding(marginLarge, marginMedium, paddingMedium, 0);

		// restore the number entered before
		if (mContext != null & !TextUtils.isEmpty(phoneNumber)) {
			phoneEdit.setText(phoneNumber);
		}
		// 获取联系人
		final List<String> contacts = Utils.getContacts(mContext);

		// 联系人弹窗
		getContactBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty or null contact list shows a long toast instead of a picker.
				if (null != contacts && contacts.size() > 0) {
					final String[] names = Utils.getContactNames(contacts);
					AlertDialog alertDialog = new AlertDialog.Builder(mContext).setTitle(ResourceUtils.getStringId("gc_billing_net_contacts"))
							.setSingleChoiceItems(names, 0, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									String phone = contacts.get(which);
									// Keeps the text after the first "-": "name-123" becomes
									// "123", and with no "-" indexOf gives -1, so the whole entry
									// is kept.
									phone = phone.substring(phone.indexOf("-") + 1, phone.length());
									phoneEdit.setText(phone);
									dialog.dismiss();
								}
							}).create();
					alertDialog.show();
				} else {
					Utils.showToast(mContext, ResourceUtils.getStringByName("gc_billing_net_contacts_error"), Toast.LENGTH_LONG);
				}
			}
		});

		container.addView(hContainer);

		String str = BillingApi.getSession().getNotice().getNoticeFirst();
		if (!TextUtils.isEmpty(str)) {
			container.addView(createText(Utils.format(ResourceUtils.getStringByName("gc_billing_info_sms_2"), new String[] { str }), textSizeNormal, marginLarge, marginMedium, false, Color.GRAY));
		}

		str = BillingApi.getSession().getNotice().getNoticeSecond();
		if (!TextUtils.isEmpty(str)) {
			container.addView(createText(Utils.format(ResourceUtils.getStringByName("gc_billing_info_sms_3"), new String[] { str }), textSizeNormal, marginLarge, marginSmall, false, Color.GRAY));
		}

		str = BillingApi.getSession().getNotice().getNoticeThird();
		if (!TextUtils.isEmpty(str)) {
			container.addView(createText(Utils.format(ResourceUtils.getStringByName("gc_billing_info_sms_4"), new String[] { str }), textSizeNormal, marginLarge, marginSmall, false, Color.GRAY));
		}

		infoContainer.addView(container);

		return infoContainer;
	}

	/**
	 * The back header acts on layoutType: billing screens return to the game list in the matching
	 * orientation, the game list cancels the purchase, exit screens report an exit cancel, and
	 * login and message screens just close.
	 */
	private LinearLayout createBackButton() {
		return createHeader(new View.OnClickListener() {
			public void onClick(View v) {
				switch (layoutType) {
				case LayoutMode.MODE_CONTACT:
				case LayoutMode.MODE_INFO:
				case LayoutMode.MODE_VERIFY:
					setContentView(buildGameListLayout());
					break;
				case LayoutMode.MODE_CONTACT_SIDE:
				case LayoutMode.MODE_INFO_SIDE:
				case LayoutMode.MODE_VERIFY_SIDE:
					setContentView(buildGameListWithSide());
					break;
				case LayoutMode.MODE_GAME_LIST:
				case LayoutMode.MODE_GAME_LIST_SIDE:
					dismiss();
					clearCache();
					if (null != billingCallback) {
						billingCallback.onUserOperCancel(billingIndex);
					}

					break;
				case LayoutMode.MODE_EXIT:
				case LayoutMode.MODE_EXIT_SIDE:
					dismiss();
					if (null != exitCallback) {
						exitCallback.onCancelExit();
					}
					break;
				case LayoutMode.MODE_LOGIN:
				case LayoutMode.MODE_MESSAGE:
					dismiss();
					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * Builds the centred submit row; its label depends on billingMode and its click goes to
	 * submit. Each call replaces the actionButton field.
	 */
	private LinearLayout createSubmitRow(int width, int height) {
		LinearLayout actionPanel = new LinearLayout(mContext);
		LinearLayout.LayoutParams lpActionPanel = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lpActionPanel.gravity = Gravity.CENTER;
		lpActionPanel.weight = 0;
		actionPanel.setLayoutParams(lpActionPanel);
		actionPanel.setGravity(Gravity.CENTER);
		actionPanel.setPadding(0, paddingMedium, 0, paddingMedium * 2);

		switch (billingMode) {
		// INTERNET asks for a verify code; every other mode, MODE_CONFIRM_CODE included through
		// default, gets the purchase label.
		case Const.BillingType.INTERNET:
			actionButton = createButtonRes(ResourceUtils.getDrawableId("gc_billing_green_selector"), ResourceUtils.getStringId("gc_billing_get_vericode"));
			break;
		case Const.BillingType.CMWAP:
		case Const.BillingType.SMS:
		default:
			actionButton = createButtonRes(ResourceUtils.getDrawableId("gc_billing_green_selector"), ResourceUtils.getStringId("gc_billing_purchase"));
			break;
		}

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, height);
		actionButton.setLayoutParams(lp);
		actionButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				submit();
			}
		});

		actionPanel.addView(actionButton);

		return actionPanel;
	}

	/**
	 * build discount payment information layout.
	 */
	private LinearLayout createDiscountView(ProductInfo pi) {

		LinearLayout container = createColumnLayout();
		String format = "";
		String content = "";
		String promotion = "";
		String endTag = "</font>";

		// A rate of "0" means no discount text at all, and this early return also leaves the
		// session state unreset.
		if (BillingApi.getSession().getDiscountInfo() != null && "0".equals(BillingApi.getSession().getDiscountInfo().getDiscountRate())) {
			return container;
		}

		Const.DiscountType type = BillingApi.getSession().getDiscountType();
		boolean isMember = "1".equals(BillingApi.getSession().getDiscountConfig().getDiscountFlag());

		// With no discount, the offer panel appears only for non-members, and only when the tabbed
		// screen is not in use (no activity, or history skipped), since the tab already shows it.
		if (Const.DiscountType.NONE == type) {
			if (!isMember && (BillingApi.getSession().getActivity() == null || BillingApi.getSession().getActivity() != null && skipHistory)) {
				container.addView(panelBuilder.createContentView(true));
			}
			return container;
		}

		if (Const.DiscountType.DISCOUNT == type) {
			String ruleType = BillingApi.getSession().getDiscountInfo().getDiscountRule().getRuleType();
			// A rule of type "1" applies only to members, so non-members see the offer panel
			// instead of discount text.
			if ("1".equals(ruleType) && !isMember) {
				container.addView(panelBuilder.createContentView(true));
				return container;
			}

			// Rule types "1", "2" and "3" each pick a message prefix; types "2" and "3" show the
			// rule's name in red and type "1" a fixed tip.
			if ("1".equals(ruleType)) {
				format = ResourceUtils.getStringByName("gc_discount_player") + ResourceUtils.getStringByName("gc_discount_info");
				content = "<font color='#E00808'>" + ResourceUtils.getStringByName("gc_discount_player_tip_1") + endTag;
			} else if ("2".equals(ruleType)) {
				format = ResourceUtils.getStringByName("gc_discount_level") + ResourceUtils.getStringByName("gc_discount_info");
				content = "<font color='#E00808'>" + BillingApi.getSession().getDiscountInfo().getDiscountRule().getRuleName() + endTag;
			} else if ("3".equals(ruleType)) {
				format = ResourceUtils.getStringByName("gc_discount_vip") + ResourceUtils.getStringByName("gc_discount_info");
				content = "<font color='#E00808'>" + BillingApi.getSession().getDiscountInfo().getDiscountRule().getRuleName() + endTag;
			}
		} else if (Const.DiscountType.PROMOTION == type) {
			format = ResourceUtils.getStringByName("gc_discount_promotion");
			content = "<font color='#E00808'>" + BillingApi.getSession().getDiscountInfo().getPromotion().getPromotionText() + endTag;
			// A null promotion text falls back to a default tip; the concatenation above would
			// otherwise contain "null".
			if (BillingApi.getSession().getDiscountInfo().getPromotion().getPromotionText() == null) {
				content = "<font color='#E00808'>" + ResourceUtils.getStringByName("gc_discount_promotion_tip") + endTag;
			}
		} else if (Const.DiscountType.DIS_PRO == type) {
			promotion = "<font color='#E00808'>" + BillingApi.getSession().getDiscountInfo().getPromotion().getPromotionText() + endTag;
			if (BillingApi.getSession().getDiscountInfo().getPromotion().getPromotionText() == null) {
				promotion = "<font color='#E00808'>" + ResourceUtils.getStringByName("gc_discount_promotion_tip") + endTag;
			}

			content = "<font color='#E00808'>" + BillingApi.getSession().getDiscountInfo().getDiscountRule().getRuleName() + endTag;

			String ruleType = BillingApi.getSession().getDiscountInfo().getDiscountRule().getRuleType();
			if ("1".equals(ruleType)) {
				if (isMember) {
					format = ResourceUtils.getStringByName("gc_discount_player") + ResourceUtils.getStringByName("gc_discount_activity");
					content = "<font color='#E00808'>" + ResourceUtils.getStringByName("gc_discount_player_tip_1") + endTag;
				} else {
					container.addView(panelBuilder.createContentView(true));
				}
			} else if ("2".equals(ruleType)) {
				format = ResourceUtils.getStringByName("gc_discount_level") + ResourceUtils.getStringByName("gc_discount_activity");
			} else if ("3".equals(ruleType)) {
				format = ResourceUtils.getStringByName("gc_discount_vip") + ResourceUtils.getStringByName("gc_discount_activity");
			}
		}
		String discountrate = "";
		String discountTenths = "";
		float discountYuan = 0.00f;
		if (!TextUtils.isEmpty(BillingApi.getSession().getDiscountInfo().getDiscountRate())) {
			discountrate = BillingApi.getSession().getDiscountInfo().getDiscountRate();
			// drop a zero fraction, e.g. "8.0" -> "8"
			if (discountrate.indexOf(".") > 0) {
				if (Integer.parseInt(discountrate.substring(discountrate.indexOf(".") + 1)) == 0) {
					discountrate = discountrate.substring(0, discountrate.indexOf("."));
				}
			}

			// Relative rate is rate × 10 ÷ price as a string: rate "80" and price 100 give 8.0,
			// which the zero-fraction trim turns into "8".
			discountTenths = Float.valueOf(discountrate) * 10 / pi.getPrice() + "";
			if (discountTenths.indexOf(".") > 0) {
				if (Integer.parseInt(discountTenths.substring(discountTenths.indexOf(".") + 1)) == 0) {
					discountTenths = discountTenths.substring(0, discountTenths.indexOf("."));
				}
			}

			// The rate in yuan, e.g. rate "80" -> 0.8.
			discountYuan = Float.valueOf(discountrate) / 100;

		}
		// Arguments fill the format in order: content, promotion when present, relative rate,
		// rate in yuan, raw rate.
		if (!TextUtils.isEmpty(promotion)) {
			// The promotion argument is inserted only in the combined case, so the format strings
			// for each case must expect the matching number of arguments.
			container.addView(createSpannedText(Html.fromHtml(Utils.format(format, new String[] { content, promotion, discountTenths, discountYuan + "", discountrate })), textSizeNormal, paddingMedium));
		} else {
			container.addView(createSpannedText(Html.fromHtml(Utils.format(format, new String[] { content, discountTenths, discountYuan + "", discountrate })), textSizeNormal, paddingMedium));
		}

		// Resetting here means a later rebuild without a fresh query shows no discount and no
		// strikethrough.
		BillingApi.getSession().setDiscountInfo(null);
		BillingApi.getSession().setDiscountType(Const.DiscountType.NONE);
		return container;
	}

	/**
	 * Marks the user as a member in the discount config. With a promotion present it asks the
	 * server again and rebuilds on a successful answer; otherwise it sets up a local rate-"80"
	 * discount request and rebuilds straight away.
	 */
	public void applyDiscount() {
		BillingApi.getSession().getDiscountConfig().setDiscountFlag("1");
		if (Const.DiscountType.NONE != BillingApi.getSession().getDiscountType() && Const.DiscountType.DISCOUNT != BillingApi.getSession().getDiscountType()) {
			ProductInfo pi = findBillingInfo(billingIndex);
			String index = pi != null ? pi.getCode() : "";
			BillingApi.getSession().queryDiscount(index, new ResultCallback() {
				@Override
				public void onSuccess(Object data) {
					if (handleQueryResult(data)) {
						updateLayout();
					}
				}

				@Override
				public void onFailure(String msg) {
				}
			});
		} else {
			BillingApi.getSession().setDiscountType(Const.DiscountType.DISCOUNT);
			OrderRequest or = new OrderRequest();
			or.setType("1");
			or.setAmount("80");
			or.setChannel(Const.SP_CODE);
			ProductInfo pi = findBillingInfo(billingIndex);
			if (BillingApi.getSession().getDiscountInfo() == null) {
				BillingApi.getSession().setDiscountInfo(new DiscountInfo());
			}
			// The stored price is 80% of the product price, so a price of 10 gives "8.0".
			BillingApi.getSession().getDiscountInfo().setDiscountPrice(pi.getPrice() * 0.8 + "");
			BillingApi.getSession().getDiscountInfo().setOrderRequest(or);
			updateLayout();
		}
	}

	/**
	 * Stores the answer in the session and classifies it by which of the rule and promotion codes
	 * are set; it returns false only for a missing session or an answer of the wrong type.
	 */
	private boolean handleQueryResult(Object data) {
		DiscountInfo info;
		if (data instanceof DiscountInfo) {
			info = (DiscountInfo) data;
		} else {
			return false;
		}
		if (BillingApi.getSession() == null || info == null) {
			return false;
		}
		String ruleCode = info.getDiscountCode();
		String promotionCode = info.getPromotionCode();
		BillingApi.getSession().setDiscountInfo(info);

		// With rule code "R1" and promotion code "0", isNonEmpty treats "0" as unset, so the type
		// becomes DISCOUNT.
		if (isNonEmpty(ruleCode) && isNonEmpty(promotionCode)) {
			BillingApi.getSession().setDiscountType(Const.DiscountType.DIS_PRO);
		} else if (isNonEmpty(ruleCode) && !isNonEmpty(promotionCode)) {
			BillingApi.getSession().setDiscountType(Const.DiscountType.DISCOUNT);
		} else if (!isNonEmpty(ruleCode) && isNonEmpty(promotionCode)) {
			BillingApi.getSession().setDiscountType(Const.DiscountType.PROMOTION);
		} else {
			BillingApi.getSession().setDiscountType(Const.DiscountType.NONE);
		}
		// True even when the type is NONE, so the caller still rebuilds and the screen drops any
		// earlier discount.
		return true;
	}

	private boolean isNonEmpty(String v) {
		// Null, "" and "0" all count as absent.
		if (TextUtils.isEmpty(v) || "0".equals(v))
			return false;
		return true;
	}

	/**
	 * Shows a label followed by the price text built from both the formatted and the raw price,
	 * struck through when a discount applies.
	 */
	private LinearLayout createPriceView(ProductInfo pi) {
		String val = new StringBuilder().append(pi.getPrice()).toString();
		String formatPrice = Utils.formatPrice(pi.getPrice());

		String info = Utils.format(ResourceUtils.getStringByName("gc_billing_info_sms_0"), new String[] { formatPrice, val });
		LinearLayout container = createColumnLayout();
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.topMargin = marginMedium;
		container.setLayoutParams(lp);
		container.setOrientation(LinearLayout.HORIZONTAL);

		TextView tv = createMessageText(ResourceUtils.getStringByName("gc_billing_info_sms_7"));
		LinearLayout.LayoutParams lpTv = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpTv.topMargin = marginMedium;
		lpTv.leftMargin = marginLarge;
		tv.setLayoutParams(lpTv);
		container.addView(tv);

		// append delete line
		SpannableString spannableString = new SpannableString(info);
		// Struck through when a discount type is set, info exists and the rate is not "0", unless
		// the rule is of type "1" and the discount flag is "0", which leaves a non-member's price
		// intact.
		if (Const.DiscountType.NONE != BillingApi.getSession().getDiscountType() && BillingApi.getSession().getDiscountInfo() != null && !"0".equals(BillingApi.getSession().getDiscountInfo().getDiscountRate()) && (BillingApi.getSession().getDiscountInfo().getDiscountRule() == null || !"1".equals(BillingApi.getSession().getDiscountInfo().getDiscountRule().getRuleType()) || !"0".equals(BillingApi.getSession().getDiscountConfig().getDiscountFlag()))) {
			spannableString.setSpan(new StrikethroughSpan(), 0, info.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		}
		TextView spannedTv = createSpannedText(spannableString, textSizeMedium, marginMedium);
		LinearLayout.LayoutParams lpSpannedTv = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpSpannedTv.topMargin = marginMedium;
		lpSpannedTv.leftMargin = 0;
		lpSpannedTv.rightMargin = marginLarge;
		spannedTv.setLayoutParams(lpSpannedTv);
		container.addView(spannedTv);

		return container;
	}

	// -----------------------------------------------------------
	// methods for button actions
	// -----------------------------------------------------------
	private void submit() {
		switch (billingMode) {
		case MODE_CONFIRM_CODE:
			confirmVerifyCode();
			break;
		case Const.BillingType.SMS:
			payBySms();
			break;
		case Const.BillingType.CMWAP:
			payByWap();
			break;
		case Const.BillingType.INTERNET:
			submitVerifyCode();
			break;
		}
	}

	/**
	 * build order request code string
	 * 
	 * @return
	 */
	private String buildOrderCode(String orderIndex) {
		final char getFlag = '0';
		final String imsi = BillingApi.getSession().getChannelInfo().getImsi();

		// "28".length() is 2, so the IMSI must be longer than two characters; otherwise the method
		// throws instead of returning a code.
		if (!TextUtils.isEmpty(imsi) && imsi.length() > "28".length()) {
			String str = imsi.substring(0, "28".length());
			boolean isCmcc = "27".equals(str) || "28".equals(str);
			String code = new StringBuilder(String.valueOf(imsi)).append(" ").append(getFlag).append(" ").append(BillingApi.getSystemInfo(true)).toString();
			final ProductInfo pi = findBillingInfo(orderIndex);
			String subId = pi != null ? pi.getCode() : "";
			if (!TextUtils.isEmpty(subId)) {
				code = new StringBuilder(String.valueOf(code)).append(" ").append(subId).toString();
			}

			String md5 = "";
			if (isCmcc) {
				// the prefix tells whether a product code is included
				if (!TextUtils.isEmpty(subId)) {
					md5 = BillingApi.buildSuffix(subId);
					// code.substring(2) keeps everything after the first two characters, so only
					// the prefix changes.
					code = new StringBuilder("28").append(code.substring(2)).toString();
				} else {
					md5 = BillingApi.buildSuffix(null);
					code = new StringBuilder("27").append(code.substring(2)).toString();
				}

				if (!TextUtils.isEmpty(md5)) {
					code = new StringBuilder(String.valueOf(code)).append(" ").append(md5).toString();
				}
			}

			return code;
		}

		throw new RuntimeException("This game is illegal, please confirm that it did not been cracked.");
	}

	/**
	 * The order code doubles as the in-flight key, so a second tap while the same code is
	 * processing returns early.
	 */
	private void payBySms() {
		final String port = BillingApi.getSession().getChannelInfo().getSmsPort();
		final String code = buildOrderCode(billingIndex);

		if (BillingApi.isProcessing(code)) {
			return;
		}

		final SmsCallback smsCallback = new SmsCallback() {
			@Override
			public void onSuccess(String port, String orderIndex) {
				stopTimers(false);
				BillingApi.clearProcessing(orderIndex);
				billingCallback.onBillingSuccess(billingIndex);
			}

			@Override
			public void onFailure(String port, String orderIndex) {
				stopTimers(false);
				BillingApi.clearProcessing(orderIndex);

				// On SMS failure the path depends on the network: none ends in failure, CMWAP
				// retries through payByWap, and any other network switches to INTERNET mode and
				// shows the phone-number screen.
				Constants.NetworkType netType = BillingApi.getNetworkType();
				if (Constants.NetworkType.NONE == netType) {
					billingCallback.onBillingFail(billingIndex);
				} else if (Constants.NetworkType.CMWAP == netType) {
					payByWap();
				} else {
					billingMode = Const.BillingType.INTERNET;
					setContentView(isLandscape ? buildContactSideLayout() : buildContactLayout());
				}
			}

			@Override
			public void onTimeout() {
				stopTimers(false);
				BillingApi.clearProcessing(code);
				billingCallback.onBillingFail(billingIndex);
			}
		};

		try {
			// Starts the handling animation and disables the buttons before sending; each SMS
			// callback stops it first.
			toggleVerifyTimer(false);
			SmsSender.send(mContext, port, code, smsCallback, Const.TIMEOUT_MILLIS);
		} catch (Exception e) {
			e.printStackTrace();
			if (null != billingCallback) {
				billingCallback.onBillingFail(billingIndex);
			}
		}
	}

	/**
	 * Checks the network, then keys the payment by server URL and product code, e.g. "url_ABC001";
	 * String.valueOf prints a null URL as "null".
	 */
	private void payByWap() {
		if (!Utils.isNetworkConnected(mContext)) {
			billingCallback.onBillingFail(billingIndex);
			return;
		}

		final ProductInfo pi = findBillingInfo(billingIndex);
		final String gameUrl = getServerUrl();
		final String gameIndex = pi != null ? pi.getCode() : null;
		final String index = new StringBuilder(String.valueOf(gameUrl)).append("_").append(gameIndex).toString();

		if (BillingApi.isProcessing(index)) {
			return;
		}

		payCmwap(gameUrl, gameIndex, index);
	}

	/**
	 * Each attempt restarts the handling animation and calls PaymentApi; a failure retries
	 * recursively until retryCount reaches Const.RETRY_LIMIT. With a limit of 3, attempts one and
	 * two retry and the third reports failure and resets the count.
	 */
	private void payCmwap(final String gameUrl, final String gameIndex, final String index) {
		retryCount++;

		toggleVerifyTimer(false);

		PaymentApi.pay(gameUrl, gameIndex, null, null, new PaymentApi.Callback() {
			@Override
			public void onSuccess() {
				stopTimers(false);
				retryCount = 0;
				BillingApi.clearProcessing(index);
				billingCallback.onBillingSuccess(billingIndex);
			}

			@Override
			public void onFailure(String value) {
				stopTimers(false);
				Utils.logError(TAG, "CMWAP billing fail and reason:" + value);
				BillingApi.clearProcessing(index);

				if (retryCount >= Const.RETRY_LIMIT) {
					billingCallback.onBillingFail(billingIndex);
					retryCount = 0;
				} else {
					payCmwap(gameUrl, gameIndex, index);
				}
			}
		});
	}

	/**
	 * Checks in order that the phone field is non-empty, the number passes the carrier check and
	 * the network is up. It then saves the number, starts the 60-second countdown and requests a
	 * code with no verify code attached.
	 */
	private void submitVerifyCode() {
		if (phoneEdit != null && !TextUtils.isEmpty(phoneEdit.getText().toString())) {
			String no = phoneEdit.getText().toString();
			if (!Utils.isChinaMobileNumber(no)) {
				Utils.showShortToast(mContext, ResourceUtils.getStringId("gc_billing_invalid_china_mobile_card"));
				return;
			}

			if (!Utils.isNetworkConnected(mContext)) {
				billingCallback.onBillingFail(billingIndex);
				return;
			}

			phoneNumber = no;

			final ProductInfo pi = findBillingInfo(billingIndex);
			final String gameIndex = pi != null ? pi.getCode() : null;

			toggleVerifyTimer(true);

			PaymentApi.pay(getServerUrl(), gameIndex, phoneEdit.getText().toString(), null, new PaymentApi.Callback() {
				@Override
				public void onSuccess() {
					stopTimers(true);
					// On success the mode changes to MODE_CONFIRM_CODE so the next submit confirms
					// the code shown on the verify screen.
					billingMode = MODE_CONFIRM_CODE;
					setContentView(isLandscape ? buildVerifySideLayout() : buildVerifyLayout());
				}

				@Override
				public void onFailure(String value) {
					stopTimers(true);
					Utils.showShortToast(mContext, ResourceUtils.getStringId("gc_billing_fail_vericode"));
					Utils.logError(TAG, "Fetch verifycode fail and reason:" + value);

					// On failure the countdown is cancelled, so both buttons are re-enabled here
					// and the button offers to request the code again.
					cancelButton.setEnabled(true);
					cancelButton.setImageResource(ResourceUtils.getDrawableId("gc_billing_cancel_selector"));
					actionButton.setText(ResourceUtils.getStringByName("gc_billing_dialog_getverifycode_again"));
					actionButton.setEnabled(true);
					actionButton.setBackgroundResource(ResourceUtils.getDrawableId("gc_billing_green_selector"));
				}
			});
		} else {
			Utils.showShortToast(mContext, ResourceUtils.getStringId("gc_billing_no_phone_number"));
		}
	}

	/**
	 * true runs the verify-code countdown with both buttons disabled; false starts the handling
	 * animation instead.
	 */
	private void toggleVerifyTimer(boolean open) {
		if (open) {
			actionButton.setEnabled(false);
			actionButton.setBackgroundResource(ResourceUtils.getDrawableId("gc_billing_unenabled"));
			cancelButton.setEnabled(false);
			cancelButton.setImageResource(ResourceUtils.getDrawableId("gc_billing_cancel_unenabled"));

			// Later requests restart the same timer; its callbacks read the actionButton field, so
			// they update whichever button is currently shown.
			if (verifyTimer != null) {
				verifyTimer.start();
			} else {
				verifyTimer = new CountDownTimer(VERIFY_TIMEOUT_MS, TICK_INTERVAL_MS) {
					@Override
					public void onTick(long millisUntilFinished) {
						// Integer division truncates, so 45500 ms remaining shows 45.
						String val = Utils.format(ResourceUtils.getStringByName("gc_billing_dialog_getting_verifycode"), new String[] { String.valueOf(millisUntilFinished / 1000) });
						actionButton.setText(val);
						actionButton.setEnabled(false);
						actionButton.setBackgroundResource(ResourceUtils.getDrawableId("gc_billing_unenabled"));
					}

					@Override
					public void onFinish() {
						// When the countdown ends the button is re-enabled with the request-again
						// label, even if no reply has arrived.
						actionButton.setText(ResourceUtils.getStringByName("gc_billing_dialog_getverifycode_again"));
						actionButton.setEnabled(true);
						actionButton.setBackgroundResource(ResourceUtils.getDrawableId("gc_billing_green_selector"));
					}
				};
				verifyTimer.start();
			}
		} else {
			startHandlingAnimation(actionButton);
		}
	}

	/**
	 * The parameter shadows the field but is the same button at every call here. The cancel button
	 * is left active on a MODE_EXTRA_13 screen.
	 */
	private void startHandlingAnimation(final Button actionButton) {
		// disable some buttons.
		actionButton.setEnabled(false);
		actionButton.setBackgroundResource(ResourceUtils.getDrawableId("gc_billing_unenabled"));

		if (layoutType != LayoutMode.MODE_EXTRA_13) {
			cancelButton.setEnabled(false);
			cancelButton.setImageResource(ResourceUtils.getDrawableId("gc_billing_cancel_unenabled"));
		}

		actionButton.setText(ResourceUtils.getStringByName("gc_billing_dialog_handling"));

		// Cancels any running handling timer before a new one replaces the reference, so only one
		// animation drives the button.
		stopTimers(false);
		handlingTimer = new CountDownTimer(4000, TICK_INTERVAL_MS) {
			@Override
			public void onTick(long millisUntilFinished) {
				String val = ResourceUtils.getStringByName("gc_billing_dialog_handling");
				// Shows one, two, then three dots as each second of the four passes, with spaces
				// padding the shorter forms.
				if (millisUntilFinished > 3000 && millisUntilFinished <= 4000) {
					val += ResourceUtils.getStringByName("gc_billing_dialog_point") + "  ";
				} else if (millisUntilFinished > 2000 && millisUntilFinished <= 3000) {
					val += ResourceUtils.getStringByName("gc_billing_dialog_point") + ResourceUtils.getStringByName("gc_billing_dialog_point") + " ";
				} else {
					val += ResourceUtils.getStringByName("gc_billing_dialog_point") + ResourceUtils.getStringByName("gc_billing_dialog_point") + ResourceUtils.getStringByName("gc_billing_dialog_point");
				}
				actionButton.setText(val);
			}

			@Override
			public void onFinish() {
				// Restarts itself on finish, so the animation loops until stopTimers(false)
				// cancels it.
				start();
			}
		};
		handlingTimer.start();
	}

	/**
	 * Cancels only the chosen timer: true for the verify countdown, false for the handling
	 * animation.
	 */
	private void stopTimers(boolean isVerify) {
		if (isVerify) {
			if (verifyTimer != null) {
				verifyTimer.cancel();
			}
		} else {
			if (handlingTimer != null) {
				handlingTimer.cancel();
			}
		}
	}

	/**
	 * Sends the phone number and typed code to confirm payment. It fails at once without network,
	 * and only shows a toast for a missing number or code.
	 */
	private void confirmVerifyCode() {
		if (!Utils.isNetworkConnected(mContext)) {
			Utils.showShortToast(mContext, ResourceUtils.getStringId("gc_billing_check_network"));
			billingCallback.onBillingFail(billingIndex);
			return;
		}

		if (TextUtils.isEmpty(phoneNumber)) {
			Utils.showShortToast(mContext, ResourceUtils.getStringId("gc_billing_no_phone_number"));
			return;
		}

		String code = verifyCodeEdit.getText().toString();
		if (TextUtils.isEmpty(code)) {
			Utils.showShortToast(mContext, ResourceUtils.getStringId("gc_billing_no_vericode"));
			return;
		}

		final ProductInfo pi = findBillingInfo(billingIndex);
		final String gameUrl = getServerUrl();
		final String gameIndex = pi != null ? pi.getCode() : null;
		// Uses the same URL-and-product key as payByWap, so an unfinished WAP payment for this
		// product blocks confirmation.
		final String index = new StringBuilder(String.valueOf(gameUrl)).append("_").append(gameIndex).toString();

		if (BillingApi.isProcessing(index)) {
			return;
		}

		toggleVerifyTimer(false);

		// confirm the order with the verify code.
		PaymentApi.pay(gameUrl, gameIndex, phoneNumber, code, new PaymentApi.Callback() {
			@Override
			public void onSuccess() {
				stopTimers(false);
				BillingApi.clearProcessing(index);
				billingCallback.onBillingSuccess(billingIndex);
				// Cleared only after success, so a failed confirm keeps the number for another
				// attempt.
				phoneNumber = null;
			}

			@Override
			public void onFailure(String value) {
				stopTimers(false);
				BillingApi.clearProcessing(index);
				billingCallback.onBillingFail(billingIndex);
			}
		});
	}

	/**
	 * Builds the login form: account, masked password, a remember checkbox and login and register
	 * buttons.
	 */
	private LinearLayout buildLoginLayout() {
		layoutType = LayoutMode.MODE_LOGIN;

		// create rootcontainer
		LinearLayout rootContainer = createRootLayout();
		// create back button
		rootContainer.addView(createBackButton());

		ScrollView message = new ScrollView(mContext);
		message.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;

		LinearLayout loginContent = new LinearLayout(mContext);
		loginContent.setLayoutParams(lp);
		loginContent.setOrientation(LinearLayout.VERTICAL);
		// 无logo,set较小边距
		loginContent.setPadding(marginLarge * 2, paddingMedium, marginLarge * 2, marginLarge);

		LinearLayout.LayoutParams lpWidget = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lpWidget.bottomMargin = paddingMedium;

		LinearLayout remindRow = new LinearLayout(mContext);
		remindRow.setOrientation(LinearLayout.HORIZONTAL);
		remindRow.setGravity(Gravity.CENTER);
		remindRow.setLayoutParams(lpWidget);

		TextView label = createText(ResourceUtils.getStringByName("gc_package_login_remind"), textSizeMedium, 0, 0, true, Color.parseColor("#14CB14"));

		LinearLayout.LayoutParams lpInputBar = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		LinearLayout accountRow = new LinearLayout(mContext);
		accountRow.setOrientation(LinearLayout.HORIZONTAL);
		accountRow.setGravity(Gravity.CENTER_HORIZONTAL);
		TextView label2 = createText(ResourceUtils.getStringByName("gc_package_account"), textSizeMedium, 0, 0, true, Color.BLACK);
		LinearLayout.LayoutParams lpInput = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lpInput.gravity = Gravity.CENTER_VERTICAL;
		lpInput.setMargins(marginMedium, 0, 0, 0);
		lpInput.weight = 1;
		final EditText account = new EditText(mContext);
		account.setLayoutParams(lpInput);
		account.setSingleLine();
		account.setInputType(InputType.TYPE_CLASS_TEXT);
		account.setGravity(Gravity.CENTER_VERTICAL);

		LinearLayout passwordRow = new LinearLayout(mContext);
		passwordRow.setOrientation(LinearLayout.HORIZONTAL);
		passwordRow.setGravity(Gravity.CENTER);
		TextView label3 = createText(ResourceUtils.getStringByName("gc_package_password"), textSizeMedium, 0, 0, true, Color.BLACK);
		final EditText password = new EditText(mContext);
		password.setLayoutParams(lpInput);
		password.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
		password.setSingleLine();
		password.setGravity(Gravity.CENTER_VERTICAL);
		password.setTransformationMethod(PasswordTransformationMethod.getInstance());

		// add remember me check box
		CheckBox cb = new CheckBox(mContext);
		cb.setText(ResourceUtils.getStringId("gc_package_remember_account"));
		cb.setTextColor(Color.BLACK);
		cb.setTextSize(textSizeNormal);
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The remember flag is saved the moment the box changes; unchecking also deletes
				// the stored account.
				if (isChecked) {
					buttonView.setChecked(true);
					BillingApi.getSession().getAccountStore().saveRemember("true");
				} else {
					buttonView.setChecked(false);
					BillingApi.getSession().getAccountStore().saveRemember("false");
					BillingApi.getSession().getAccountStore().clearAccount();
				}
			}

		});
		String remember = BillingApi.getSession().getAccountStore().getRememberFlag();
		// The saved account is filled in, with the cursor at its end, only when the flag is "true"
		// and an account exists.
		if ("true".equals(remember)) {
			String acct = BillingApi.getSession().getAccountStore().getSavedAccount();
			if (acct != null) {
				account.setText(acct);
				account.setSelection(account.getText().length());
				cb.setChecked(true);
			}

		}

		LinearLayout.LayoutParams lpBtnContainer = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lpBtnContainer.setMargins(marginLarge, paddingMedium, marginLarge, 0);
		LinearLayout buttonContainer = new LinearLayout(mContext);
		buttonContainer.setLayoutParams(lpBtnContainer);
		buttonContainer.setOrientation(LinearLayout.HORIZONTAL);
		buttonContainer.setGravity(Gravity.CENTER_HORIZONTAL);
		LinearLayout.LayoutParams lpBtnWidget = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpBtnWidget.leftMargin = marginLarge;
		Button loginButton = createButtonRes(ResourceUtils.getDrawableId("gc_billing_blue_selector"), ResourceUtils.getStringId("gc_package_login"));
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String name = account.getText().toString();
				final String pwd = password.getText().toString();
				// Only credentials that pass OrderInfo.checkCredentials start a login; a loading
				// view stays up until the store answers.
				if (OrderInfo.checkCredentials(mContext, name, pwd)) {
					showDialogView(createLoadingView(ResourceUtils.getStringByName("gc_package_loginning")));

					BillingApi.getSession().getAccountStore().login(name, pwd, new ResultCallback() {
						@Override
						public void onSuccess(Object value) {
							if (null != loadingDialog) {
								loadingDialog.dismiss();
							}

							// Success closes both the loading view and this dialog; failure keeps
							// the form open and shows the message in an alert.
							dismiss();
						}

						@Override
						public void onFailure(String msg) {
							if (null != loadingDialog) {
								loadingDialog.dismiss();
							}

							Utils.showAlert(mContext, msg);
						}
					});
				}
			}
		});
		// register button
		Button registerButton = createButtonRes(ResourceUtils.getDrawableId("gc_billing_blue_selector"), ResourceUtils.getStringId("gc_package_register"));
		registerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.openUrl(mContext, "http://portal.example/register");
			}
		});

		accountRow.addView(label2);
		accountRow.addView(account);

		remindRow.addView(label);
		passwordRow.addView(label3);
		passwordRow.addView(password);

		buttonContainer.addView(loginButton);
		buttonContainer.addView(registerButton, lpBtnWidget);

		loginContent.addView(remindRow);
		loginContent.addView(accountRow, lpInputBar);
		loginContent.addView(passwordRow, lpInputBar);
		loginContent.addView(cb);
		loginContent.addView(buttonContainer);

		message.addView(loginContent);

		rootContainer.addView(message);

		return rootContainer;
	}

	/**
	 * Shows a message's title and content, or empty strings in their place, with a logo and a
	 * close button; tapping the content area opens an external page.
	 */
	private LinearLayout buildMessageLayout(MessageInfo info) {
		layoutType = LayoutMode.MODE_MESSAGE;

		LinearLayout rootContainer = createRootLayout();
		rootContainer.addView(createBackButton());

		ScrollView message = new ScrollView(mContext);
		message.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		lp.setMargins(marginLarge, paddingMedium, marginLarge, marginLarge);

		LinearLayout content = new LinearLayout(mContext);
		content.setLayoutParams(lp);
		content.setOrientation(LinearLayout.VERTICAL);

		String title = TextUtils.isEmpty(info.getTitle()) ? "" : info.getTitle();
		String detail = TextUtils.isEmpty(info.getContent()) ? "" : info.getContent();
		content.addView(createMessageText(Utils.format(ResourceUtils.getStringByName("gc_billing_message_title"), new String[] { title })));
		content.addView(createMessageText(Utils.format(ResourceUtils.getStringByName("gc_billing_message_content"), new String[] { detail })));

		ImageView logo = new ImageView(mContext);
		LinearLayout.LayoutParams lpLogo = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpLogo.setMargins(0, paddingMedium, 0, paddingMedium);
		lpLogo.gravity = Gravity.CENTER_HORIZONTAL;
		logo.setLayoutParams(lpLogo);
		logo.setBackgroundResource(ResourceUtils.getDrawableId("gc_member_logo"));
		content.addView(logo);

		Button closeButton = createButtonRes(ResourceUtils.getDrawableId("gc_billing_red_selector"), ResourceUtils.getStringId("gc_close"));
		LinearLayout.LayoutParams lpClose = new LinearLayout.LayoutParams(buttonWidth, buttonHeight);
		lpClose.setMargins(0, paddingMedium, 0, marginLarge);
		lpClose.gravity = Gravity.CENTER_HORIZONTAL;
		closeButton.setLayoutParams(lpClose);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
		content.addView(closeButton);

		content.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.openUrl(mContext, "http://www.baidu.com");
			}
		});

		message.addView(content);

		rootContainer.addView(message);
		return rootContainer;
	}

	public void openLogin(Context context) {
		mContext = context;
		setContentView(buildLoginLayout());
	}

	/**
	 * Returns the first product whose code ends with the index, so "ABC001" matches "001" and
	 * later duplicates are ignored; a null or empty index, or codes shorter than three characters,
	 * never match.
	 */
	private ProductInfo findBillingInfo(String index) {
		if (TextUtils.isEmpty(index)) {
			return null;
		}

		// the index matches the last three characters of a product code
		for (ProductInfo pInfo : BillingApi.getSession().getProducts()) {
			String code = pInfo.getCode();
			if (pInfo != null && !TextUtils.isEmpty(code) && code.length() >= 3 && index.equals(code.substring(code.length() - 3))) {
				return pInfo;
			}
		}

		return null;
	}

	/**
	 * Replaces the host-and-port segment of the channel's server URL with HOST and leaves any
	 * other URL as it is.
	 */
	private String getServerUrl() {
		String url = BillingApi.getSession().getChannelInfo().getServerUrl();
		if (url.contains("gateway.example:8080")) {
			url = url.replace("gateway.example:8080", BillingDialog.HOST);
		}
		return url;
	}

	public void setBillingMode(int billingMode) {
		this.billingMode = billingMode;
	}

	/**
	 * Screen ids stored in layoutType by each builder.
	 */
	class LayoutMode {
		public final static int MODE_INFO = 1;
		public final static int MODE_INFO_SIDE = 2;
		public final static int MODE_CONTACT = 3;
		public final static int MODE_CONTACT_SIDE = 4;
		public final static int MODE_GAME_LIST = 5;
		public final static int MODE_GAME_LIST_SIDE = 6;
		public final static int MODE_EXIT = 7;
		public final static int MODE_EXIT_SIDE = 8;
		public final static int MODE_VERIFY = 9;
		public final static int MODE_VERIFY_SIDE = 10;
		public final static int MODE_EXTRA_11 = 11;
		public final static int MODE_EXTRA_12 = 12;
		public final static int MODE_EXTRA_13 = 13;
		public final static int MODE_LOGIN = 14;
		public final static int MODE_MESSAGE = 15;
	}

	public void setTabIndex(int tabIndex) {
		this.tabIndex = tabIndex;
	}

	/**
	 * Grid of game icons at most four columns wide, sized cell × columns: 3 icons give 3 columns,
	 * 6 give 4 columns and two rows. The flag picks top-only or left-and-top margins.
	 */
	private GridView buildGameGrid(boolean portrait) {
		GridView gv = new GridView(mContext);
		bitmapAdapter = new GridAdapter(mContext, gridCellSize);

		bitmapAdapter.setBitmaps(bitmapList);
		int count = bitmapAdapter.getCount();

		LinearLayout.LayoutParams lp;
		// An empty icon list gives count 0, so the grid gets zero width.
		if (count <= 4) {
			lp = new LinearLayout.LayoutParams(gridCellSize * count, ViewGroup.LayoutParams.WRAP_CONTENT);
			gv.setNumColumns(count);
		} else {
			lp = new LinearLayout.LayoutParams(gridCellSize * 4, ViewGroup.LayoutParams.WRAP_CONTENT);
			gv.setNumColumns(4);
		}
		lp.gravity = Gravity.CENTER_HORIZONTAL;

		// side layouts get a left margin.
		if (!portrait) {
			lp.setMargins(marginLarge, paddingMedium, 0, 0);
		} else {
			lp.setMargins(0, paddingMedium, 0, 0);
		}

		gv.setGravity(Gravity.CENTER_HORIZONTAL);
		gv.setLayoutParams(lp);
		gv.setAdapter(bitmapAdapter);
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if (!Utils.isNetworkConnected(mContext)) {
					Utils.showAlert(mContext, ResourceUtils.getStringByName("gc_billing_error_network"));
					return;
				}

				String code = null;
				// Positions index bitmapList, and the id is found by matching the same bitmap
				// instance in bitmapMap.
				final Bitmap bitmap = bitmapList.get(position);
				if (bitmap == null)
					return;

				for (Map.Entry<String, Bitmap> entry : bitmapMap.entrySet()) {
					if (bitmap == entry.getValue()) {
						code = entry.getKey();
						break;
					}
				}

				showDialogView(createLoadingView(ResourceUtils.getStringByName("gc_loading")));

				// Loads the game's details with its id and the default channel; a loaded result
				// opens a detail dialog with the same icon, and any result removes the loading
				// view.
				GameInfo.load(code, Const.DEFAULT_CHANNEL, "03", new GameInfo.Callback() {
					@Override
					public void onSuccess(GameInfo value) {
						if (null != loadingDialog) {
							loadingDialog.dismiss();
						}
						if (value != null) {
							new GameDetailDialog(mContext, value, bitmap).show();
						}
					}

					@Override
					public void onFailure(String value) {
						if (null != loadingDialog) {
							loadingDialog.dismiss();
						}
					}
				});
			}
		});
		return gv;
	}

	/**
	 * Empties bitmapMap and bitmapList, then asks the VM for a garbage collection; called when the
	 * purchase is cancelled from the footer or the game list.
	 */
	private void clearCache() {
		if (bitmapMap != null) {
			for (Map.Entry<String, Bitmap> entry : bitmapMap.entrySet()) {
				if (entry.getValue() != null) {
					Bitmap bitmap = entry.getValue();
					if (bitmap != null && !bitmap.isRecycled()) {
						bitmap = null;
					}
				}

			}
			bitmapMap.clear();
		}

		if (bitmapList != null) {
			for (int i = 0; i < bitmapList.size(); i++) {
				Bitmap bitmap = bitmapList.get(i);
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap = null;
				}
			}
			bitmapList.clear();
		}
		System.gc();
	}

}
