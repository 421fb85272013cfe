/*
 * Builds a no-network prompt entirely in code: buildView stacks a background container, a centred
 * title, two tip messages and a row of two buttons, and showNoNetwork installs that view as the
 * dialog content. Both buttons dismiss the dialog and, when a billing callback is registered and
 * operId is non-empty, report the operation as cancelled through onUserOperCancel. The confirm
 * button also opens a system settings screen. operId is read only when a button is tapped, so
 * setOperId can be called at any point before that.
 */
package cn.cmgame.billing.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import cn.cmgame.billing.api.BillingApi;
import cn.cmgame.sdk.util.ResourceUtils;

/**
 * 无网络弹出提示框
 */
public class NoNetworkDialog extends BaseDialog {

	/**
	 * This value is passed to onUserOperCancel when either button closes the dialog.
	 */
	private String operId;

	/**
	 * Neither constructor sets a content view; call showNoNetwork() before show().
	 */
	public NoNetworkDialog(Context context) {
		super(context);
		this.mContext = context;
	}

	public NoNetworkDialog(Context context, int theme) {
		super(context, theme);
		this.mContext = context;
	}

	/**
	 * Zero padding lets the children reach the edges of the gc_net_bg background; all spacing
	 * inside comes from the children's own margins and padding.
	 */
	private LinearLayout createContainer() {
		LinearLayout parent = new LinearLayout(mContext);
		LinearLayout.LayoutParams paramsp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		parent.removeAllViews();
		parent.setLayoutParams(paramsp);
		parent.setOrientation(LinearLayout.VERTICAL);
		parent.setBackgroundDrawable(ResourceUtils.getDrawable("gc_net_bg"));
		parent.setPadding(0, 0, 0, 0);
		return parent;
	}

	/**
	 * The wrapper spans the full width and centres its text, so the title stays centred however
	 * wide the tip text makes the dialog; only the top gets paddingMedium.
	 */
	private LinearLayout createNoteTitle() {
		LinearLayout.LayoutParams tvparams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		LinearLayout tvLayout = new LinearLayout(mContext);
		tvLayout.setLayoutParams(tvparams);
		tvLayout.setPadding(0, paddingMedium, 0, 0);
		tvLayout.setGravity(Gravity.CENTER);
		TextView noteTextView = createText(ResourceUtils.getStringByName("gc_note"), textSizeXLarge, 0, 0, true, Color.WHITE);
		tvLayout.addView(noteTextView);
		return tvLayout;
	}

	private LinearLayout createButtons() {
		LinearLayout.LayoutParams btnLayoutParm = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// The bottom margin is eight times marginMedium, so with marginMedium 5 the row ends 40 px
		// above the dialog's bottom edge.
		btnLayoutParm.setMargins(marginLarge, marginLarge, marginLarge, marginMedium * 8);
		LinearLayout btnsLayout = new LinearLayout(mContext);
		btnsLayout.setBackgroundResource(ResourceUtils.getDrawableId("gc_net_black"));
		btnsLayout.setLayoutParams(btnLayoutParm);
		btnsLayout.setGravity(Gravity.CENTER);
		btnsLayout.setPadding(paddingMedium, paddingMedium, paddingMedium, paddingMedium);

		// Both buttons use weight 1, so they split the row evenly, and their paddingMedium inner
		// margins leave a gap of twice paddingMedium between them.
		Button connectButton = createButtonWithSize(ResourceUtils.getDrawableId("gc_net_yes_selector"), ResourceUtils.getStringId("gc_yes"), TypedValue.COMPLEX_UNIT_SP, textSizeLarge);
		LinearLayout.LayoutParams yesParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		yesParams.weight = 1;
		yesParams.rightMargin = paddingMedium;
		connectButton.setLayoutParams(yesParams);
		connectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog closes before the cancel callback runs and before the settings screen
				// is launched.
				dismiss();
				// 用户点击“连接”键时触发
				if (BillingApi.getBillingCallback() != null && !TextUtils.isEmpty(operId))
					BillingApi.getBillingCallback().onUserOperCancel(operId);
				Intent intent = null;
				// 判断手机系统的版本 即API大于10 就是3.0或以上版本
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
					intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
				} else {
					intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
				}
				mContext.startActivity(intent);
			}
		});
		btnsLayout.addView(connectButton);
		// The cancel button mirrors the connect button's styling and weight but only closes the
		// dialog and reports the cancellation, with no settings screen.
		Button cancelButton = createButtonWithSize(ResourceUtils.getDrawableId("gc_net_no_selector"), ResourceUtils.getStringId("gc_no"), TypedValue.COMPLEX_UNIT_SP, textSizeLarge);
		LinearLayout.LayoutParams noParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		noParams.weight = 1;
		noParams.leftMargin = paddingMedium;
		cancelButton.setLayoutParams(noParams);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				// With no registered callback, or a null or empty operId, the dialog closes
				// without reporting anything.
				if (BillingApi.getBillingCallback() != null && !TextUtils.isEmpty(operId))
					BillingApi.getBillingCallback().onUserOperCancel(operId);
			}
		});
		btnsLayout.addView(cancelButton);
		return btnsLayout;
	}

	/**
	 * This rebuilds the whole view on every call, so calling it again replaces the previous
	 * content.
	 */
	public void showNoNetwork() {
		setContentView(buildView());
	}

	public LinearLayout buildView() {
		LinearLayout parent = createContainer();
		parent.addView(createNoteTitle());
		// Only this message gets an explicit width from the screen size; the second tip below
		// keeps the layout params that createText gives it.
		TextView msgTextView = createText(ResourceUtils.getStringByName("gc_billing_no_network_tip"), textSizeLarge, marginLarge, marginLarge, true, Color.WHITE);
		// The text width uses the shorter screen side minus both margins, so it fits in either
		// orientation. For example, a 480×800 screen with marginLarge 20 gives 440.
		LinearLayout.LayoutParams msgLayoutParams = new LinearLayout.LayoutParams(
				Math.min(BillingApi.getSession().getScreenWidth(), BillingApi.getSession().getScreenHeight()) - marginLarge * 2, LayoutParams.WRAP_CONTENT);
		msgLayoutParams.setMargins(marginLarge, marginLarge, marginLarge, 0);
		msgLayoutParams.gravity = Gravity.CENTER;
		msgTextView.setLayoutParams(msgLayoutParams);
		parent.addView(msgTextView);
		// 请打开网络连接提示
		TextView connectTextView = createText(ResourceUtils.getStringByName("gc_billing_open_network_tip"), textSizeXLarge, marginLarge, marginLarge, true, Color.WHITE);
		parent.addView(connectTextView);
		// The button row is added last, so it sits below both tips at the bottom of the dialog.
		parent.addView(createButtons());
		return parent;
	}

	/**
	 * Returns whatever was last set, or null if setOperId was never called.
	 */
	public String getOperId() {
		return operId;
	}

	public void setOperId(String operId) {
		this.operId = operId;
	}
}
