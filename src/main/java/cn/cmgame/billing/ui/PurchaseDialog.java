/*
 * Builds the purchase dialog for a billing package and runs the order flow behind it. The portrait
 * and landscape layouts both show package or member details from the BillingApi session next to a
 * pay button and a more-info button. createContentView builds a compact preview whose button opens
 * a tip dialog made by createResultView or createScrollResultView. Pay buttons call startPayment,
 * which submits an OrderRequest and animates a "handling" label while the cancel button is
 * disabled. On the reply it records the purchase and swaps the tip dialog's content to a success
 * or failure view. The tipDialog, resultCode and countDownTimer fields carry state between these
 * callbacks, and flows that use parentDialog need the three-argument constructor.
 */
package cn.cmgame.billing.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;

import cn.cmgame.billing.api.BillingApi;
import cn.cmgame.billing.util.Const;
import cn.cmgame.billing.util.OrderInfo;
import cn.cmgame.billing.data.OrderRequest;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.util.ResourceUtils;
import cn.cmgame.sdk.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class PurchaseDialog extends BaseDialog {
	
	/**
	 * Orange text colour for the package message in createContentView.
	 */
	private static final int accentColor = Color.rgb(247, 161, 58);
	
	/**
	 * Base button size before init multiplies both dimensions by the screen density. The int
	 * compound assignment truncates, so a density of 1.5 gives 330 by 135.
	 */
	private int buttonWidth = 220;
	private int buttonHeight = 90;
	
	/**
	 * Width used by createSideButtons when the longer screen side is under 800 pixels; init does
	 * not scale it.
	 */
	private int smallButtonWidth = 120;
	/**
	 * Dialog currently showing a confirmation or result view. startPayment swaps its content
	 * through updateContent instead of opening a second dialog, and result buttons dismiss it.
	 */
	private BaseDialog tipDialog;
	/**
	 * Pay button of the most recently built side or bottom row. Each build overwrites it, and the
	 * click listeners read this field when clicked, not when created.
	 */
	private Button payButton;
	
	/** 父Dialog */
	private BaseDialog parentDialog;
	
	/**
	 * Leaves parentDialog null, so the jumpMessage payment path and the discount button in
	 * createResultView need the other constructor.
	 */
	public PurchaseDialog(Context mContext) {
		super(mContext);
		this.mContext = mContext;
		init();
	}

	public PurchaseDialog(Context mContext, int theme, BaseDialog parentDialog) {
		super(mContext, theme);
		this.mContext = mContext;
		this.parentDialog = parentDialog;
		init();
	}
	
	/**
	 * Scales the base button sizes. Field initialisers run before the constructor body, so it sees
	 * 220 and 90, but a second call would scale them again.
	 */
	protected void init() {
		float scaleRatio = BillingApi.getScreenDensity();
		buttonWidth *= scaleRatio;
		buttonHeight *= scaleRatio;
	}
	
	/**
	 * Stacks the scrollable details above a row of pay and more buttons with a fixed height. The
	 * scroll view's weight of 1 gives it the height left over, so the button row stays visible
	 * below long text.
	 */
	public LinearLayout createPortraitLayout() {
		LinearLayout allLayout = createBaseLayout();
		
		ScrollView scrollView = new ScrollView(mContext);
		
		LayoutParams llParams = new LayoutParams(
				LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		llParams.weight = 1;
		scrollView.setLayoutParams(llParams);
		scrollView.addView(createMemberInfoView());
		allLayout.addView(scrollView);
		allLayout.addView(createBottomButtons());
        
        return allLayout;
	}

	/**
	 * Places the scrollable details and a vertical button column side by side, with padding on the
	 * right and bottom of the row.
	 */
	public LinearLayout createLandscapeLayout() {
		LinearLayout allLayout = createBaseLayout();
        
        // Landscape Layout
        LinearLayout horLayout = new LinearLayout(mContext);
        horLayout.setOrientation(LinearLayout.HORIZONTAL);
        LayoutParams horParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        horLayout.setLayoutParams(horParams);
        horLayout.setPadding(0, 0, paddingMedium * 2, paddingMedium * 2);
        
        ScrollView scrollView = new ScrollView(mContext);
        // Starts at twice the scaled button width, and weight 1 then adds any horizontal space
        // left after the button column has wrapped its content.
        LayoutParams llParams = new LayoutParams(
				buttonWidth * 2,LayoutParams.MATCH_PARENT);
        llParams.weight = 1;
        scrollView.setLayoutParams(llParams);
        scrollView.addView(createMemberInfoView());
        horLayout.addView(scrollView);
        horLayout.addView(createSideButtons());
        
        allLayout.addView(horLayout);
        return allLayout;
	}
	
	/**
	 * Builds the scrollable body shared by both orientations. It reads package info without a null
	 * check, so the session must already hold package info before either layout is built.
	 */
	private LinearLayout createMemberInfoView() {
		LinearLayout infoViewLayout = new LinearLayout(mContext);
		LayoutParams paramInfo = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		infoViewLayout.setLayoutParams(paramInfo);
		infoViewLayout.setOrientation(LinearLayout.VERTICAL);
		infoViewLayout.setGravity(Gravity.TOP);
		// Non-members see the package name, price and partner name filled into resource templates.
		// Members see only the member logo, and both then get the divider and the package
		// description.
		if(!BillingApi.getSession().isMember()){
			infoViewLayout.addView(createMessageText(Utils.format(ResourceUtils.getString("gc_billing_member_name"), 
	        		new String[]{BillingApi.getSession().getPackageInfo().getPackageName()})));
			infoViewLayout.addView(createMessageText(Utils.format(ResourceUtils.getString("gc_billing_member_pay"), 
	        		new String[]{BillingApi.getSession().getPackageInfo().getPrice()})));
			infoViewLayout.addView(createMessageText(Utils.format(ResourceUtils.getString("gc_billing_member_partner"), 
	        		new String[]{BillingApi.getSession().getAppInfo().getPartnerName()})));
		}
		else{
			LinearLayout.LayoutParams vipParams = new LayoutParams(
					LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			vipParams.setMargins(marginLarge, topMargin,marginLarge, 0);
			vipParams.gravity = Gravity.CENTER;
			
			ImageView vipImage = new ImageView(mContext);
			vipImage.setImageResource(ResourceUtils.getDrawableId(
					"gc_member_logo"));
			vipImage.setLayoutParams(vipParams);
			infoViewLayout.addView(vipImage);
		}
		ImageView dividerLine = new ImageView(mContext);
		LayoutParams lineParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lineParams.setMargins(marginLarge, topMargin,marginLarge, paddingMedium);
		dividerLine.setBackgroundResource(ResourceUtils.getDrawableId(
				"gc_billing_divider_line"));
		dividerLine.setLayoutParams(lineParams);
		infoViewLayout.addView(dividerLine);
		// The description comes straight from the package info, unformatted, below the divider.
		View memberAcceptText = createMessageText(
				BillingApi.getSession().getPackageInfo().getDescription());
		infoViewLayout.addView(memberAcceptText);
		return infoViewLayout;
	}
	
	/**
	 * Vertical, centred column of pay and more buttons for the landscape layout. Both buttons
	 * share one width and the scaled height.
	 */
	private LinearLayout createSideButtons() {
	    LinearLayout layout = new LinearLayout(mContext);
	    LayoutParams params = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(params);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        
        // Button Text
        int nButtonText = ResourceUtils.getStringId("gc_billing_package_enter");
        if(BillingApi.getSession().isMember()){
            nButtonText = ResourceUtils.getStringId("gc_billing_member_join");
        }
        
        payButton = createButtonWithSize(ResourceUtils.getDrawableId(
                        "gc_billing_green_selector"), nButtonText, TypedValue.COMPLEX_UNIT_SP, textSizeNormal);
        int buttonW = buttonWidth;
        // Narrow screens get the fixed small width. A 480 by 800 screen keeps the scaled width
        // because 800 is not under 800, while 480 by 640 uses 120.
        if(Math.max(BillingApi.getSession().getScreenHeight(), BillingApi.getSession().getScreenWidth()) < 800){
				buttonW = smallButtonWidth;
			}
		LayoutParams buttonParams = new LayoutParams(buttonW, buttonHeight);
        buttonParams.topMargin = marginLarge;
        payButton.setLayoutParams(buttonParams);
        payButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Passes true, so startCountdown and the reply handlers toggle the parent dialog's
                // cancel button instead of this dialog's.
                startPayment(payButton, true);
            }
        });
        layout.addView(payButton);
        
        // The more button opens a fixed web page instead of starting an order.
        Button moreButton = createButtonWithSize(ResourceUtils.getDrawableId(
                "gc_billing_green_selector"), 
                ResourceUtils.getStringId("gc_billing_member_more"), TypedValue.COMPLEX_UNIT_SP, textSizeNormal);
        LayoutParams moreParams = new LayoutParams(buttonW, buttonHeight);
        moreParams.topMargin = marginLarge;
        moreParams.bottomMargin = paddingMedium * 2;
        moreButton.setLayoutParams(moreParams);
        moreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Utils.openUrl(mContext, "http://games.example/a/?dotype=ad3wj");  
            }
        });
        layout.addView(moreButton);
        
        return layout;
	}
	
	/**
	 * Portrait button row at the scaled button height. Both buttons have weight 1, so they share
	 * the spare width equally, with three medium margins on each side of the gap between them.
	 */
	private LinearLayout createBottomButtons(){
		LayoutParams params =new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, buttonHeight);
		params.setMargins(marginMedium * 3, topMargin,marginMedium * 3, marginLarge);
	    params.weight = 0;
	    LinearLayout bottomLayout = new LinearLayout(mContext);
		bottomLayout.setOrientation(LinearLayout.HORIZONTAL);
		bottomLayout.setLayoutParams(params);
		
		// Same label rule as createSideButtons: member sessions show member-join.
		int nButtonText = ResourceUtils.getStringId("gc_billing_package_enter");
		if(BillingApi.getSession().isMember()){
			nButtonText = ResourceUtils.getStringId("gc_billing_member_join");
		}
		payButton = createButtonWithSize(ResourceUtils.getDrawableId(
				"gc_billing_green_selector"), nButtonText, TypedValue.COMPLEX_UNIT_SP, textSizeNormal);
		LayoutParams buttonParams =new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.MATCH_PARENT);
		buttonParams.weight = 1;
		buttonParams.rightMargin =  marginMedium * 3;
		payButton.setLayoutParams(buttonParams);
		payButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startPayment(payButton, true);
			}
		});
		bottomLayout.addView(payButton);
		Button moreButton = createButtonWithSize(ResourceUtils.getDrawableId(
				"gc_billing_green_selector"), 
				ResourceUtils.getStringId("gc_billing_member_more"), TypedValue.COMPLEX_UNIT_SP, textSizeNormal);
		
		LayoutParams moreParams =new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.MATCH_PARENT);
		moreParams.weight = 1;
		moreParams.leftMargin = marginMedium * 3;
		moreButton.setLayoutParams(moreParams);
		moreButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Utils.openUrl(mContext, "http://games.example/a/?dotype=ad3wj");
			}
		});
		
		bottomLayout.addView(moreButton);
		return bottomLayout;
	}
	
    /**
     * Returns a fresh full-width, unpadded vertical container for either orientation layout to
     * fill.
     */
    private LinearLayout createBaseLayout() {
        LinearLayout layout = new LinearLayout(mContext);
        LayoutParams params = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        
        layout.removeAllViews();
        layout.setLayoutParams(params);
        layout.setPadding(0, 0, 0, 0);
        layout.setOrientation(LinearLayout.VERTICAL);
        
        return layout;
    }
	
	/**
	 * 获取Preview View
	 */
	public LinearLayout createContentView(final boolean jumpMessage) {
		// Message precedence runs package name, then member info, then the discount text, each
		// later check overwriting the earlier one. With no package info, no membership and
		// jumpMessage false, the message stays null.
		String packageMessage = null;
		int nBtnText = ResourceUtils.getStringId("gc_billing_package_join");
		
		LinearLayout mainLayout = new LinearLayout(mContext); 
		LayoutParams paramLl = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT); 
		boolean horizontal = true;
		// Only a landscape screen whose longer side is under 800 pixels stacks text and button
		// vertically. The horizontal flag is passed on to createText.
		if (isLandscape && Math.max(BillingApi.getSession().getScreenHeight(), 
		        BillingApi.getSession().getScreenWidth()) < 800){
			mainLayout.setOrientation(LinearLayout.VERTICAL);
			horizontal = false;
        } else {
            mainLayout.setOrientation(LinearLayout.HORIZONTAL);
           
        }
		
		paramLl.leftMargin = marginLarge;
		paramLl.topMargin = marginMedium;
		mainLayout.setLayoutParams(paramLl);
		
		if (BillingApi.getSession().getPackageInfo() != null) {
			packageMessage = Utils.format(ResourceUtils.getString("gc_billing_package_info"),
			        new String[]{BillingApi.getSession().getPackageInfo().getPackageName()});
		}
		if(BillingApi.getSession().isMember()){
			packageMessage = ResourceUtils.getString("gc_billing_member_info");
			nBtnText = ResourceUtils.getStringId("gc_billing_member_enter");
		}
		if(jumpMessage){
			packageMessage = ResourceUtils.getString("gc_billing_player_discount");
			nBtnText = ResourceUtils.getStringId("gc_billing_member_enter");
		}
		View packageText = createText(packageMessage, textSizeMedium, 0, 0,horizontal,accentColor);
		mainLayout.addView(packageText);
		
		Button button = createButtonWithSize(ResourceUtils.getDrawableId(
				"gc_billing_green_selector"), nBtnText, TypedValue.COMPLEX_UNIT_SP, textSizeMedium);
		mainLayout.addView(button);

		// Button OnClick Listener
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The discount path opens the plain result view, whose button submits its own
				// order. Otherwise the scrollable confirmation view opens, whose button calls
				// startPayment.
				if (jumpMessage) {
					tipDialog = showWithContent(createResultView(0, null));
				}else {
					tipDialog = showWithContent(createScrollResultView(0, null));
				}
			}
		});
		
		return mainLayout;
	}

	/**
	 * Code of the last failure shown by a type 2 view. It stays CODE_OK when the code was null or
	 * unrecognised, and the button then offers another attempt.
	 */
	private String resultCode;
	/**
	 * Handed to the billing callback's onBillingSuccess; it stays null unless setBillingId is
	 * called first.
	 */
	private String billingId;
	/**
	 * Builds the discount tip view. Type 0 asks for confirmation, type 1 reports success, and type
	 * 2 maps the failure code to a message and button. Width is the shorter screen side minus two
	 * medium margins, so a 1080 by 1920 screen with marginMedium of 10 gives 1060.
	 */
	public LinearLayout createResultView(int type,String code) {
	    LinearLayout layout = new LinearLayout(mContext);
        LayoutParams params = new LayoutParams(
                Math.min(BillingApi.getSession().getScreenWidth(), 
                        BillingApi.getSession().getScreenHeight()) - marginMedium * 2, 
                        LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(params);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(paddingMedium, marginLarge, paddingMedium, marginLarge);
        
        String contentMessage = ResourceUtils.getString("gc_discount_player_tip_3");
        int nBtnText = ResourceUtils.getStringId("gc_billing_dialog_sure");
        if(type == 1){
            contentMessage = ResourceUtils.getString("gc_discount_player_success");
            nBtnText = ResourceUtils.getStringId("gc_billing_game_again");
        }else if(type == 2){
        	contentMessage = ResourceUtils.getString("gc_billing_order_fail_tip_1");
        	nBtnText = ResourceUtils.getStringId("gc_billing_order_again");
        	// Unknown or null codes keep CODE_OK with the generic retry message and button.
        	resultCode = Const.ReturnCodes.CODE_OK;
        	if(Const.ReturnCodes.CODE_LIMIT.equals(code)){
        		resultCode = Const.ReturnCodes.CODE_LIMIT;
        		contentMessage = ResourceUtils.getString("gc_billing_order_fail_tip_2");
        		nBtnText = ResourceUtils.getStringId("gc_close");
        	}else if(Const.ReturnCodes.CODE_NO_RIGHT.equals(code)){
        		resultCode = Const.ReturnCodes.CODE_NO_RIGHT;
        		contentMessage = ResourceUtils.getString("gc_billing_order_fail_tip_3");
        	    nBtnText = ResourceUtils.getStringId("gc_close");
        	}else if(Const.ReturnCodes.CODE_ALREADY_ORDERED.equals(code)){
        		resultCode = Const.ReturnCodes.CODE_ALREADY_ORDERED;
        		contentMessage = ResourceUtils.getString("gc_billing_order_fail_tip_4");
        	    nBtnText = ResourceUtils.getStringId("gc_billing_game_again");
        	}else if(Const.ReturnCodes.CODE_REFUSED.equals(code)){
        		resultCode = Const.ReturnCodes.CODE_REFUSED;
        		contentMessage = ResourceUtils.getString("gc_billing_order_fail_tip_5");
        		nBtnText = ResourceUtils.getStringId("gc_close");
        	}else if(Const.ReturnCodes.CODE_ERROR.equals(code)){
        		resultCode = Const.ReturnCodes.CODE_ERROR;
        		contentMessage = ResourceUtils.getString("gc_billing_order_fail_tip_6");
        		nBtnText = ResourceUtils.getStringId("gc_close");
        	}
        }
        View text = createText(contentMessage, textSizeMedium, 
                paddingMedium * 2, marginMedium, false, Color.BLACK);
        layout.addView(text);
        
        Button button = createButtonRes(ResourceUtils.getDrawableId(
                "gc_billing_green_selector"), nBtnText);
        LayoutParams buttonParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, buttonHeight);
        buttonParams.topMargin = marginLarge;
        buttonParams.bottomMargin = paddingMedium;
        buttonParams.gravity = Gravity.CENTER;
        button.setLayoutParams(buttonParams);
        button.setPadding(marginLarge * 2, 0, marginLarge * 2, 0);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch(type){
                // Confirmation and retry both submit an order for Const.SP_CODE instead of the
                // package item code. On either reply the countdown stops, the buttons are
                // re-enabled and a new result view opens in a new tip dialog.
                case 0:
                case 2:
                	startCountdown((Button)v, false);
                	OrderRequest.submit(BillingApi.getSession().getOrderInfo().getUserId(), 
                    		BillingApi.getSession().getOrderInfo().getSessionId(), Const.SP_CODE, "YOUR_CHANNEL_ID", 
                    		"", new ResultCallback(){

						@Override
						public void onSuccess(Object entityObject) {
							cancelCountdown();
							List<String> cpItemNumList = new ArrayList<String>();
			            	cpItemNumList.add(Const.SP_CODE);
			            	// Here the purchase is recorded only for members, whereas startPayment
			            	// records it for every successful order.
			            	if(BillingApi.getSession().isMember()){
			    				BillingApi.getSession().setPurchaseState(1);
			            		BillingApi.savePurchasedItems(BillingApi.getSession().getOrderInfo().getUserId(),cpItemNumList);
			    			}
							v.setEnabled(true);
							v.setBackgroundResource(ResourceUtils.getDrawableId("gc_billing_green_selector"));
							cancelButton.setEnabled(true);
							cancelButton.setImageResource(ResourceUtils.getDrawableId("gc_billing_cancel_selector"));
							tipDialog = showWithContent(createResultView(1,null));
						}

						@Override
						public void onFailure(String code) {
							cancelCountdown();
							// An already-ordered reply counts as owned, so members still get the
							// item recorded before the failure view is shown.
							if(Const.ReturnCodes.CODE_ALREADY_ORDERED.equals(code)){
								List<String> cpItemNumList = new ArrayList<String>();
				            	cpItemNumList.add(Const.SP_CODE);
				            	if(BillingApi.getSession().isMember()){
					    			BillingApi.getSession().setPurchaseState(1);
				            		BillingApi.savePurchasedItems(BillingApi.getSession().getOrderInfo().getUserId(),cpItemNumList);
				    			}
							}
							v.setEnabled(true);
							v.setBackgroundResource(ResourceUtils.getDrawableId("gc_billing_green_selector"));
							cancelButton.setEnabled(true);
							cancelButton.setImageResource(ResourceUtils.getDrawableId("gc_billing_cancel_selector"));
							tipDialog = showWithContent(createResultView(2,code));
						}
                    	
                    });
                	break;
                // The success button closes the tip and asks the parent, which must be a
                // BillingDialog, to apply the discount.
                case 1:
                	if(tipDialog != null){
                		tipDialog.dismiss();
               	    }
                	((BillingDialog)parentDialog).applyDiscount();
                	break;
                }
            }
        });
        
        layout.addView(button);
		return layout;
	}
	
	 
	/**
	 * Builds the purchase tip inside a ScrollView so long text can scroll. Type 0 confirms the
	 * package name and price, type 1 reports success, and type 2 maps the failure code the same
	 * way as createResultView and stores it in resultCode.
	 */
	private ScrollView createScrollResultView(final int type,String code) {
	    ScrollView scrollView = new ScrollView(mContext);
	    LinearLayout layout = new LinearLayout(mContext);
        LayoutParams params = new LayoutParams(
                Math.min(BillingApi.getSession().getScreenWidth(), 
                        BillingApi.getSession().getScreenHeight()) - marginMedium * 2, 
                        LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(params);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(paddingMedium, marginLarge, paddingMedium, marginLarge);
        
        String contentMessage = ResourceUtils.getString("gc_billing_order_tip");
        if(BillingApi.getSession().isMember()){
        	contentMessage = ResourceUtils.getString("gc_billing_order_member_tip");
        }
		// Fills the chosen template's placeholders with the package name and then the price, in
		// that order.
		contentMessage = Utils.format(contentMessage, 
				new String[]{
        		BillingApi.getSession().getPackageInfo().getPackageName(),
        		BillingApi.getSession().getPackageInfo().getPrice()});
        int nBtnText = ResourceUtils.getStringId("gc_billing_purchase");
        if(type == 1){
        	contentMessage = Utils.format(ResourceUtils.getString("gc_billing_order_succ_tip"),
        			new String[]{BillingApi.getSession().getPackageInfo().getPackageName()});
        	if(BillingApi.getSession().isMember()){
        		contentMessage = ResourceUtils.getString("gc_billing_order_succ_member_tip");
            }
            nBtnText = ResourceUtils.getStringId("gc_billing_game_again");
        }else if(type == 2){
        	contentMessage = ResourceUtils.getString("gc_billing_order_fail_tip_1");
        	nBtnText = ResourceUtils.getStringId("gc_billing_order_again");
        	resultCode = Const.ReturnCodes.CODE_OK;
        	if(Const.ReturnCodes.CODE_LIMIT.equals(code)){
        		resultCode = Const.ReturnCodes.CODE_LIMIT;
        		contentMessage = ResourceUtils.getString("gc_billing_order_fail_tip_2");
        		nBtnText = ResourceUtils.getStringId("gc_close");
        	}else if(Const.ReturnCodes.CODE_NO_RIGHT.equals(code)){
        		resultCode = Const.ReturnCodes.CODE_NO_RIGHT;
        		contentMessage = ResourceUtils.getString("gc_billing_order_fail_tip_3");
        	    nBtnText = ResourceUtils.getStringId("gc_close");
        	}else if(Const.ReturnCodes.CODE_ALREADY_ORDERED.equals(code)){
        		resultCode = Const.ReturnCodes.CODE_ALREADY_ORDERED;
        		contentMessage = ResourceUtils.getString("gc_billing_order_fail_tip_4");
        	    nBtnText = ResourceUtils.getStringId("gc_billing_game_again");
        	}else if(Const.ReturnCodes.CODE_REFUSED.equals(code)){
        		resultCode = Const.ReturnCodes.CODE_REFUSED;
        		contentMessage = ResourceUtils.getString("gc_billing_order_fail_tip_5");
        		nBtnText = ResourceUtils.getStringId("gc_close");
        	}else if(Const.ReturnCodes.CODE_ERROR.equals(code)){
        		resultCode = Const.ReturnCodes.CODE_ERROR;
        		contentMessage = ResourceUtils.getString("gc_billing_order_fail_tip_6");
        		nBtnText = ResourceUtils.getStringId("gc_close");
        	}
        }
        View text = createText(contentMessage, textSizeMedium, 
                paddingMedium * 2, marginMedium, false, Color.BLACK);
        layout.addView(text);
        
        final Button button = createButtonRes(ResourceUtils.getDrawableId(
                "gc_billing_green_selector"), nBtnText);
        LayoutParams buttonParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, buttonHeight);
        buttonParams.topMargin = marginLarge;
        buttonParams.bottomMargin = paddingMedium;
        buttonParams.gravity = Gravity.CENTER;
        button.setLayoutParams(buttonParams);
        // Only success and failure buttons get this side padding; the confirmation button keeps
        // its default padding.
        if(type != 0){
        	button.setPadding(marginLarge, 0, marginLarge, 0);
       }
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch(type){
                case 0:
                case 2:
                    // Reads resultCode when clicked. CODE_OK retries the payment, and
                    // already-ordered is treated as success, notifying the callback and closing
                    // every dialog. Any other code closes only this dialog and the tip.
                    if(type == 0 || Const.ReturnCodes.CODE_OK.equals(resultCode)){
						startPayment(button, false);
                    }else if(Const.ReturnCodes.CODE_ALREADY_ORDERED.equals(resultCode)){
                    	if(BillingApi.getBillingCallback() != null){
                 		   BillingApi.getBillingCallback().onBillingSuccess(billingId);
                 	    }
                    	PurchaseDialog.this.dismiss();
                    	if(tipDialog != null){
                    		tipDialog.dismiss();
                    	}
                    	if(parentDialog != null){
                    		parentDialog.dismiss();
                    	}
                    }else{
                    	PurchaseDialog.this.dismiss();
                    	if(tipDialog != null){
                    		tipDialog.dismiss();
                    	}
                    }
                	break;
                // Success notifies the billing callback with billingId, if one is registered, then
                // closes this dialog, the tip and the parent.
                case 1:
                	if(BillingApi.getBillingCallback() != null){
              		   BillingApi.getBillingCallback().onBillingSuccess(billingId);
              	    }
                	PurchaseDialog.this.dismiss();
                	if(tipDialog != null){
                		tipDialog.dismiss();
                	}
                	if(parentDialog != null){
                		parentDialog.dismiss();
                	}
                	break;
                }
            }
        });
        
        layout.addView(button);
        scrollView.addView(layout);
		return scrollView;
	}
	
	/**
	 * Submits an order for the package item code only when the session has order info with a
	 * non-empty user id and session id. Otherwise it shows a not-logged-in toast and disables
	 * nothing.
	 */
	private void startPayment(final Button payButton, final boolean jumpMessage) {
		final OrderInfo billInfo = BillingApi.getSession().getOrderInfo();
		if (billInfo != null
				&& !TextUtils.isEmpty(billInfo.getUserId())
				&& !TextUtils.isEmpty(billInfo.getSessionId())) {
			// Disables the buttons before submitting, so a second tap cannot send another order
			// while this one is pending.
			startCountdown(payButton,jumpMessage);
			OrderRequest.submit(billInfo.getUserId(), billInfo.getSessionId(),
			        BillingApi.getSession().getPackageInfo().getItemCode(), "YOUR_CHANNEL_ID", "",
					new ResultCallback() {

						@Override
						public void onSuccess(Object entityObject) {
							cancelCountdown();
							List<String> cpItemNumList = new ArrayList<String>();
							cpItemNumList.add(BillingApi.getSession().getPackageInfo().getItemCode());
							// Marks the session as purchased and stores the item code for this
							// user before the result view is shown.
							BillingApi.getSession().setPurchaseState(1);
							BillingApi.savePurchasedItems(billInfo.getUserId(),cpItemNumList);
							// Reuses an open tip by replacing its content, and shows a new dialog
							// only when none exists.
							if(tipDialog != null){
						        tipDialog.updateContent(createScrollResultView(1,null));
							}else{
								tipDialog = showWithContent(createScrollResultView(1,null));
							}
							payButton.setEnabled(true);
							payButton.setBackgroundResource(ResourceUtils.getDrawableId("gc_billing_green_selector"));
							// Restores whichever cancel button startCountdown disabled, chosen by
							// the same jumpMessage flag. On this path the pay label is also set to
							// member-join.
							if(jumpMessage){
								payButton.setText(ResourceUtils.getString("gc_billing_member_join"));
								parentDialog.cancelButton.setEnabled(true);
								parentDialog.cancelButton.setImageResource(ResourceUtils.getDrawableId("gc_billing_cancel_selector"));
							}else{
								cancelButton.setEnabled(true);
								cancelButton.setImageResource(ResourceUtils.getDrawableId("gc_billing_cancel_selector"));
							}
						}

						@Override
						public void onFailure(String code) {
							cancelCountdown();
							// An already-ordered failure still records the item as owned, then
							// continues to the failure view for that code.
							if(Const.ReturnCodes.CODE_ALREADY_ORDERED.equals(code)){
								List<String> cpItemNumList = new ArrayList<String>();
				            	cpItemNumList.add(BillingApi.getSession().getPackageInfo().getItemCode());
				            	BillingApi.getSession().setPurchaseState(1);
								BillingApi.savePurchasedItems(billInfo.getUserId(),cpItemNumList);
							}
							if(tipDialog != null){
						        tipDialog.updateContent(createScrollResultView(2, code));
							}else{
								tipDialog = showWithContent(createScrollResultView(2, code));
							}
							payButton.setEnabled(true);
							payButton.setBackgroundResource(ResourceUtils.getDrawableId("gc_billing_green_selector"));
							if(jumpMessage){
								payButton.setText(ResourceUtils.getString("gc_billing_member_join"));
								parentDialog.cancelButton.setEnabled(true);
								parentDialog.cancelButton.setImageResource(ResourceUtils.getDrawableId("gc_billing_cancel_selector"));
							}else{
								cancelButton.setEnabled(true);
								cancelButton.setImageResource(ResourceUtils.getDrawableId("gc_billing_cancel_selector"));
							}
						}
					});
		} else {
			Utils.showToast(mContext, ResourceUtils.getStringId("gc_package_no_login"));
		}
	}
	
	/**
	 * The one timer for the pay animation; startCountdown cancels any earlier timer before
	 * replacing it.
	 */
	private CountDownTimer countDownTimer;
	private final static int TICK_INTERVAL = 1000;
	/**
	 * Disables the pressed button and the cancel button chosen by jumpMessage, then animates dots
	 * on the button label until a reply handler calls cancelCountdown.
	 */
	private void startCountdown(final Button button, final boolean jumpMessage){
		button.setEnabled(false);
		button.setBackgroundResource(ResourceUtils.getDrawableId("gc_billing_unenabled"));
		if(jumpMessage){
			parentDialog.cancelButton.setEnabled(false);
			parentDialog.cancelButton.setImageResource(ResourceUtils.getDrawableId("gc_billing_cancel_unenabled"));
		}else{
			cancelButton.setEnabled(false);
			cancelButton.setImageResource(ResourceUtils.getDrawableId("gc_billing_cancel_unenabled"));
		}
		button.setText(ResourceUtils.getString("gc_billing_dialog_handling"));
		cancelCountdown();
		// Four-second cycle with one-second ticks, restarted by onFinish.
		countDownTimer = new CountDownTimer(4000, TICK_INTERVAL) {
			public void onTick(long millisUntilFinished) {
				String handling = ResourceUtils.getString("gc_billing_dialog_handling");
				String point = ResourceUtils.getString("gc_billing_dialog_point");
				// More than 3000 ms left shows one dot, more than 2000 shows two, and anything
				// lower shows three. Trailing spaces keep the label the same length on every tick.
				if(millisUntilFinished > 3000 && millisUntilFinished <= 4000){
					handling += point+"  ";
				}else if(millisUntilFinished > 2000 && millisUntilFinished <= 3000){
					handling += point+point+" ";
				}else{
					handling += point+point+point;
				}
				button.setText(handling);
			}
			// restart so the dots keep cycling until the timer is cancelled
			public void onFinish() {
				this.start();
			}
		};
		countDownTimer.start();
	}
	
	/**
	 * Does nothing before the first startCountdown. The field keeps the cancelled timer until the
	 * next start replaces it.
	 */
	private void cancelCountdown(){
		if(countDownTimer != null){
			countDownTimer.cancel();
		}
	}

	public String getBillingId() {
		return billingId;
	}

	/**
	 * Must be called before a success or already-ordered button is clicked for the callback to
	 * receive an id.
	 */
	public void setBillingId(String billingId) {
		this.billingId = billingId;
	}

	

}
