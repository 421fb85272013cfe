/*
 * Two-tab selector built in code. The caller registers a click listener per index with
 * setListener, then calls addVerticalTabs or addHorizontalTabs to create two panels, each holding
 * one text label. Tapping a label, or calling selectTab, recolors both panels and calls the
 * listener for that index with a null view. The recoloring expects the two panels to be children 0
 * and 1, and clearTabs empties the view so it can be rebuilt.
 */
package cn.cmgame.billing.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cmgame.billing.api.BillingApi;

/**
 * 一个简单的选项卡实现。
 */
public class TabView extends LinearLayout {
	// colors
	private static final int colorLightGray = Color.parseColor("#E5E5E5");
	private static final int colorGray = Color.parseColor("#CCCCCC");
	private static final int colorBlack = Color.parseColor("#000000");
	private static final int colorBlue = Color.parseColor("#4996C8");

	/**
	 * Exactly two slots, for tab 0 and tab 1; the click handlers call them without a null check,
	 * so both should be set before a tab can be tapped or selected.
	 */
	private OnClickListener[] listeners = new OnClickListener[2];
	private Context mContext;

	private static final int spacing = 5;
	/**
	 * Scaled in init by screen density and truncated to int: at 1.5, padding 10 becomes 15 and
	 * tabWidth 60 becomes 90.
	 */
	private int padding = 10;
	private int tabWidth = 60;
	private int paddingLeft = 16;
	private static final int textSize = 16;

	public TabView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		mContext = context;
		init();
	}

	public TabView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	private void init() {
		float scale = BillingApi.getScreenDensity();

		padding *= scale;
		tabWidth *= scale;
		paddingLeft *=scale;

		setGravity(Gravity.CENTER);
	}

	/**
	 * 选项卡横向固定 竖向平分添加。
	 * 
	 * @param labels
	 */
	public void addVerticalTabs(int[] labels) {
		// Fixes this view's width at tabWidth and fills the parent's height; the left margin is
		// one pixel less than the right and bottom margins. Only labels[0] and labels[1] are used.
		LayoutParams containerParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.MATCH_PARENT);
		containerParams.width = tabWidth;
		containerParams.setMargins(padding - 1, 0, padding, padding);
		this.setLayoutParams(containerParams);
		this.setGravity(Gravity.CENTER);
		this.setOrientation(LinearLayout.VERTICAL);

		LinearLayout tabPanel = new LinearLayout(mContext);
		LayoutParams tabParams = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		// Both panels get this same params object, so with weight 1 each they split the height
		// equally.
		tabParams.weight = 1f;
		tabPanel.setPadding(paddingLeft, 0, 0, 0);
		tabPanel.setLayoutParams(tabParams);
		tabPanel.setGravity(Gravity.CENTER);
		// Before any selection the first panel is light gray, the second gray, and both labels
		// have gray text.
		tabPanel.setBackgroundColor(colorLightGray);
		tabPanel.addView(createTab(labels[0], new OnClickListener() {
			@Override
			public void onClick(View v) {
				updateTabColors(0);
				listeners[0].onClick(null);
			}
		}));
		LinearLayout tabPanel2 = new LinearLayout(mContext);
		tabPanel2.setPadding(paddingLeft, 0, 0, 0);
		tabPanel2.setLayoutParams(tabParams);
		tabPanel2.setGravity(Gravity.CENTER);
		tabPanel2.setBackgroundColor(colorGray);
		tabPanel2.addView(createTab(labels[1], new OnClickListener() {
			@Override
			public void onClick(View v) {
				updateTabColors(1);
				listeners[1].onClick(null);
			}
		}));

		this.addView(tabPanel);
		this.addView(tabPanel2);
	}

	/**
	 * The click listener is on the label itself, not its panel, so taps on the panel outside the
	 * text do not switch tabs.
	 */
	private TextView createTab(int text, OnClickListener listener) {
		TextView tabLabel = new TextView(mContext);
		tabLabel.setText(text);
		tabLabel.setTextColor(colorGray);
		tabLabel.setOnClickListener(listener);
		tabLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		return tabLabel;
	}

	public void addHorizontalTabs(int[] labels) {
		this.setOrientation(LinearLayout.HORIZONTAL);

		LinearLayout tabPanel = new LinearLayout(mContext);
		LayoutParams tabParams = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		tabParams.weight = 1f;
		// Horizontal variant: the shared weight gives both panels equal width, each with padding
		// on both sides.
		tabParams.setMargins(padding, 0, padding, 0);
		tabPanel.setPadding(0, padding, 0, padding);
		tabPanel.setLayoutParams(tabParams);
		tabPanel.setGravity(Gravity.CENTER);
		tabPanel.setBackgroundColor(colorLightGray);
		tabPanel.addView(createTab(labels[0], new OnClickListener() {
			@Override
			public void onClick(View v) {
				updateTabColors(0);
				listeners[0].onClick(null);
			}
		}));
		LinearLayout tabPanel2 = new LinearLayout(mContext);
		tabPanel2.setPadding(0, padding, 0, padding);
		tabPanel2.setLayoutParams(tabParams);
		tabPanel2.setGravity(Gravity.CENTER);
		tabPanel2.setBackgroundColor(colorGray);
		tabPanel2.addView(createTab(labels[1], new OnClickListener() {
			@Override
			public void onClick(View v) {
				updateTabColors(1);
				listeners[1].onClick(null);
			}
		}));

		this.addView(tabPanel);
		this.addView(tabPanel2);
	}

	/**
	 * Casts children 0 and 1 to LinearLayout and each panel's first child to TextView, so one
	 * add*Tabs call on an empty view must come first. The selected panel turns light gray with
	 * black text; the other turns gray with blue text.
	 */
	private void updateTabColors(int selectedTabIndex) {
		for (int i = 0; i < 2; i++) {
			LinearLayout tabPanel = (LinearLayout) this.getChildAt(i);
			if (selectedTabIndex == i) {
				tabPanel.setBackgroundColor(colorLightGray);
				((TextView) tabPanel.getChildAt(0)).setTextColor(colorBlack);
			} else {
				tabPanel.setBackgroundColor(colorGray);
				((TextView) tabPanel.getChildAt(0)).setTextColor(colorBlue);
			}
		}
	}

	/**
	 * An index outside 0..1 is ignored; e.g. index 2 returns without storing anything.
	 */
	public void setListener(int index, OnClickListener listener) {
		if (listeners == null || index <= -1 || index >= listeners.length) {
			return;
		}
		listeners[index] = listener;
	}

	/**
	 * There is no range check here: the index is used directly to recolor and to pick the
	 * listener, which is called with a null view.
	 */
	public void selectTab(int index) {
		updateTabColors(index);
		listeners[index].onClick(null);
	}

	/**
	 * Removes only the panels; stored listeners remain for the next add*Tabs call, and tabs must
	 * be added again before selectTab.
	 */
	public void clearTabs() {
		this.removeAllViews();
	}
}
