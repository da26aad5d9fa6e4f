/*
 * A non-cancelable Dialog that shows a title, a scrolling message and one action button, filled
 * from either a ResponseGuestloginData or a ResponseLoginData. Each constructor sets up the
 * window, then calls processSize, which computes the dialog size and stores it in the width and
 * height fields. createUI then reads those fields to scale every margin, padding and text size.
 * processSize must therefore run before createUI. The button's block_action decides whether
 * clicking closes only the dialog or also finishes the activity. In both cases the optional
 * OnFinishListener registered through setOnFinishListener is notified.
 */
package com.daldavel.module.internal.sns.hub;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils.TruncateAt;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.daldavel.module.C2SModuleNetwork;

public class C2SModuleSnsHubDialog extends Dialog {
	/**
	 * Optional callback; while it is null, the close actions only dismiss the dialog (and finish
	 * the activity for action 1).
	 */
	private OnFinishListener mlistener = null;
	/**
	 * The 690 defaults are overwritten by processSize before createUI reads them, so the layout
	 * always scales from the computed size.
	 */
	private int width = 690;
	private int height = 690;
	
	/**
	 * Step order matters: the window feature, the cancelable flag and the background are set
	 * first; the size is then computed, and only after that is the UI built from it.
	 */
	public C2SModuleSnsHubDialog(final Activity activity, C2SModuleNetwork.ResponseGuestloginData recvBlockData) {
		super(activity);

		// Android requires window features to be requested before content is added, so this must
		// precede setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The back key and outside touches cannot close the dialog; only the button's actions 1
		// and 2 dismiss it.
		setCancelable(false);
		
		// The transparent window background lets the rounded, translucent container drawable show
		// its corners, while FLAG_DIM_BEHIND darkens the activity underneath.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		// Must come before createUI, because createUI reads the width and height fields that
		// processSize assigns.
		WindowManager.LayoutParams params = processSize(activity);
		setContentView(createUI(activity, recvBlockData, params));

		// Writes the sizes computed by processSize into the window's attributes object once more,
		// after the content view has been set.
		getWindow().getAttributes().width = width;
		getWindow().getAttributes().height = height;
	}

	/**
	 * Same as the constructor above, but for ResponseLoginData. The two createUI overloads differ
	 * only in parameter type, so any layout change must be made in both.
	 */
	public C2SModuleSnsHubDialog(final Activity activity, C2SModuleNetwork.ResponseLoginData recvBlockData) {
		super(activity);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(false);
		
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		
		WindowManager.LayoutParams params = processSize(activity);
		setContentView(createUI(activity, recvBlockData, params));

		getWindow().getAttributes().width = width;
		getWindow().getAttributes().height = height;
	}

	/** Make UI **/
	private View createUI(Activity activity, C2SModuleNetwork.ResponseGuestloginData recvBlockData, android.view.WindowManager.LayoutParams params) {
		/** Main Container **/
		final RelativeLayout mainContainer = new RelativeLayout(activity);
		// Children are added in draw order: background container, title, shadow button, button,
		// then the scroll view. Later children draw on top of earlier ones.
		RelativeLayout.LayoutParams mainContainerParams  = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

		// Fills the whole dialog and only carries the rounded, semi-opaque background; it shows no
		// image.
		final ImageView container = new ImageView(activity);
		RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT);

		final TextView title = new TextView(activity);
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

		final TextView content = new TextView(activity);
		RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT);

		final ScrollView scrollView = new ScrollView(activity);
		RelativeLayout.LayoutParams scrollViewParams = new RelativeLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

		final TextView button = new TextView(activity);
		RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

		final TextView shadowButton = new TextView(activity);
		RelativeLayout.LayoutParams shadowButtonParams = new RelativeLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

		
		/** Container params **/
		containerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		// Ids 1001 to 1005 let RelativeLayout rules refer to siblings; the scroll view is
		// positioned with the title's and button's ids.
		container.setId(1001);
		container.setLayoutParams(containerParams);

		final GradientDrawable container_gd = new GradientDrawable();
		container_gd.setColor(Color.BLACK);
		container_gd.setCornerRadius(20);
		// 178 of 255 is about 70 percent opaque black.
		container_gd.setAlpha(178);
		
		// setBackground only exists from API 16 (Jelly Bean), so older devices fall back to
		// setBackgroundDrawable; the same check repeats for every background below.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) 
			container.setBackgroundDrawable(container_gd);
		else
			container.setBackground(container_gd);
		
		mainContainer.addView(container);
		
		/** Title params **/
		titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		titleParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// Example with height 538: top margin (int)26.9 = 26, bottom margin (int)16.14 = 16, and
		// text size below (int)43.04 = 43 px; the side padding with width 690 is 69.
		titleParams.setMargins(0, (int)(height*0.05), 0, (int) (height*0.03));
		title.setId(1002);
		title.setText(recvBlockData.block_title);
		title.setLayoutParams(titleParams);
		title.setPadding((int)(width*0.1), 0, (int)(width*0.1), 0);
		title.setTextColor(Color.rgb(232, 196, 0));
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (height*0.08));
		title.setGravity(Gravity.CENTER);
		// Long titles stay on one line and are cut off with marquee ellipsizing instead of
		// wrapping.
		title.setMaxLines(1);
		title.setSingleLine(true);
		title.setEllipsize(TruncateAt.MARQUEE);
		
		mainContainer.addView(title);
		
		/** button params **/
		buttonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		buttonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// With height 538, the bottom margin is (int)32.28 = 32 px. The shadow button uses 0.04
		// instead, 21 px, so it sits lower than the button.
		buttonParams.setMargins((int) (width*0.04), (int)(height*0.06), (int) (width*0.04), (int) (height*0.06));
		button.setId(1003);
		button.setText(recvBlockData.block_button);
		button.setTextColor(Color.BLACK);
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (height*0.08));
		button.setGravity(Gravity.CENTER);
		button.setMaxLines(1);
		button.setSingleLine(true);
		button.setEllipsize(TruncateAt.MARQUEE);
		button.setLayoutParams(buttonParams);
		button.setPadding((int)(width*0.1), (int)(height*0.03), (int)(width*0.1), (int) (height*0.03));
		
		// Kept final so the touch listener can recolor this same drawable instance on press and
		// release.
		final GradientDrawable button_gd = new GradientDrawable();
		button_gd.setColor(Color.rgb(232, 196, 0));
		button_gd.setCornerRadius(10);
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) 
			button.setBackgroundDrawable(button_gd);
		else
			button.setBackground(button_gd);
		
		// Gives press feedback: on ACTION_DOWN the text turns white, the fill turns a brighter
		// yellow and the shadow is hidden; ACTION_UP restores all three. Returning false leaves
		// the event unconsumed, so the click listener still fires.
		button.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Touch callbacks already arrive on the UI thread, so runOnUiThread runs the
					// Runnable immediately.
					activity.runOnUiThread(new Runnable() {
						public void run() {
							button.setTextColor(Color.WHITE);
							button_gd.setColor(Color.rgb(255, 217, 0));
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
								button.setBackgroundDrawable(button_gd);
							} else {
								button.setBackground(button_gd);
							}
							
							// Hiding the darker shadow underneath makes the button look pressed
							// down.
							shadowButton.setVisibility(View.INVISIBLE);
						}
					});
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							button.setTextColor(Color.BLACK);
							button_gd.setColor(Color.rgb(232, 196, 0));
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
								button.setBackgroundDrawable(button_gd);
							} else {
								button.setBackground(button_gd);
							}
							
							shadowButton.setVisibility(View.VISIBLE);
						}
					});
				}
				return false;
			}
		});
		
		// block_action 1 dismisses, notifies the listener, then finishes the activity. Action 2
		// only dismisses and notifies. Any other value matches no case, so the click does nothing
		// and the non-cancelable dialog stays open.
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				switch (recvBlockData.block_action) {
					/** Call exit activity **/
					case 1:
						// The dialog is dismissed first, then the listener runs, and the activity
						// is finished last.
						dismiss();
						if (mlistener != null) mlistener.onFinish();
						activity.finish();
						
						break;
		
					/** Call dialog close **/
					case 2:
						dismiss();
						if (mlistener != null) mlistener.onFinish();
						
						break;
				}
			}
		});

		/** For design **/
		shadowButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (height*0.08));
		shadowButton.setClickable(false);
		shadowButton.setTextColor(Color.TRANSPARENT);
		
		shadowButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		shadowButtonParams.setMargins((int) (width*0.04), (int)(height*0.06), (int) (width*0.04), (int) (height*0.04));
		shadowButton.setLayoutParams(shadowButtonParams);
		shadowButton.setPadding((int)(width*0.15), (int)(height*0.03), (int)(width*0.15), (int) (height*0.03));
		
		final GradientDrawable shadowButton_gd = new GradientDrawable();
		shadowButton_gd.setColor(Color.rgb(157, 133, 5));
		shadowButton_gd.setCornerRadius(10);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) 
			shadowButton.setBackgroundDrawable(shadowButton_gd);
		else
			shadowButton.setBackground(shadowButton_gd);
		
		// The shadow is added before the button so that the button draws over it.
		mainContainer.addView(shadowButton);
		mainContainer.addView(button);
		
		/** Content params **/
		scrollViewParams.addRule(RelativeLayout.BELOW, title.getId());
		scrollViewParams.addRule(RelativeLayout.ABOVE, button.getId());
		scrollViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		scrollViewParams.setMargins((int)(width*0.1), 0, (int) (width*0.1), 0);
		scrollView.setId(1004);
		scrollView.setLayoutParams(scrollViewParams);
		scrollView.setSmoothScrollingEnabled(true);

		content.setId(1005);
		content.setText(recvBlockData.block_message);
		// With height 538, the message text is (int)32.28 = 32 px, smaller than the 43 px title
		// and button.
		content.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (height*0.06));
		content.setLayoutParams(contentParams);
		content.setGravity(Gravity.FILL_HORIZONTAL);
		content.setTextColor(Color.WHITE);
		content.setBackgroundColor(Color.TRANSPARENT);

		// A ScrollView may hold only one direct child, so the message is its sole child.
		scrollView.addView(content);
		mainContainer.addView(scrollView);
		
		mainContainerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		mainContainer.setLayoutParams(mainContainerParams);
		
		return mainContainer;
	}

	/** Make UI **/
	private View createUI(Activity activity, C2SModuleNetwork.ResponseLoginData recvBlockData, android.view.WindowManager.LayoutParams params) {
		/** Main Container **/
		final RelativeLayout mainContainer = new RelativeLayout(activity);
		// Identical layout to the ResponseGuestloginData overload; see the notes there.
		RelativeLayout.LayoutParams mainContainerParams  = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

		final ImageView container = new ImageView(activity);
		RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT);

		final TextView title = new TextView(activity);
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

		final TextView content = new TextView(activity);
		RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT);

		final ScrollView scrollView = new ScrollView(activity);
		RelativeLayout.LayoutParams scrollViewParams = new RelativeLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

		final TextView button = new TextView(activity);
		RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

		final TextView shadowButton = new TextView(activity);
		RelativeLayout.LayoutParams shadowButtonParams = new RelativeLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

		
		/** Container params **/
		containerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		container.setId(1001);
		container.setLayoutParams(containerParams);

		final GradientDrawable container_gd = new GradientDrawable();
		container_gd.setColor(Color.BLACK);
		container_gd.setCornerRadius(20);
		container_gd.setAlpha(178);
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) 
			container.setBackgroundDrawable(container_gd);
		else
			container.setBackground(container_gd);
		
		mainContainer.addView(container);
		
		/** Title params **/
		titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		titleParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		titleParams.setMargins(0, (int)(height*0.05), 0, (int) (height*0.03));
		title.setId(1002);
		title.setText(recvBlockData.block_title);
		title.setLayoutParams(titleParams);
		title.setPadding((int)(width*0.1), 0, (int)(width*0.1), 0);
		title.setTextColor(Color.rgb(232, 196, 0));
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (height*0.08));
		title.setGravity(Gravity.CENTER);
		title.setMaxLines(1);
		title.setSingleLine(true);
		title.setEllipsize(TruncateAt.MARQUEE);
		
		mainContainer.addView(title);
		
		/** button params **/
		buttonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		buttonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		buttonParams.setMargins((int) (width*0.04), (int)(height*0.06), (int) (width*0.04), (int) (height*0.06));
		button.setId(1003);
		button.setText(recvBlockData.block_button);
		button.setTextColor(Color.BLACK);
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (height*0.08));
		button.setGravity(Gravity.CENTER);
		button.setMaxLines(1);
		button.setSingleLine(true);
		button.setEllipsize(TruncateAt.MARQUEE);
		button.setLayoutParams(buttonParams);
		button.setPadding((int)(width*0.1), (int)(height*0.03), (int)(width*0.1), (int) (height*0.03));
		
		final GradientDrawable button_gd = new GradientDrawable();
		button_gd.setColor(Color.rgb(232, 196, 0));
		button_gd.setCornerRadius(10);
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) 
			button.setBackgroundDrawable(button_gd);
		else
			button.setBackground(button_gd);
		
		button.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							button.setTextColor(Color.WHITE);
							button_gd.setColor(Color.rgb(255, 217, 0));
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
								button.setBackgroundDrawable(button_gd);
							} else {
								button.setBackground(button_gd);
							}
							
							shadowButton.setVisibility(View.INVISIBLE);
						}
					});
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							button.setTextColor(Color.BLACK);
							button_gd.setColor(Color.rgb(232, 196, 0));
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
								button.setBackgroundDrawable(button_gd);
							} else {
								button.setBackground(button_gd);
							}
							
							shadowButton.setVisibility(View.VISIBLE);
						}
					});
				}
				return false;
			}
		});
		
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Same block_action handling as the other overload: 1 also finishes the activity,
				// 2 only closes, and other values do nothing.
				switch (recvBlockData.block_action) {
					/** Call exit activity **/
					case 1:
						dismiss();
						if (mlistener != null) mlistener.onFinish();
						activity.finish();
						
						break;
		
					/** Call dialog close **/
					case 2:
						dismiss();
						if (mlistener != null) mlistener.onFinish();
						
						break;
				}
			}
		});

		/** For design **/
		shadowButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (height*0.08));
		shadowButton.setClickable(false);
		shadowButton.setTextColor(Color.TRANSPARENT);
		
		shadowButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		shadowButtonParams.setMargins((int) (width*0.04), (int)(height*0.06), (int) (width*0.04), (int) (height*0.04));
		shadowButton.setLayoutParams(shadowButtonParams);
		shadowButton.setPadding((int)(width*0.15), (int)(height*0.03), (int)(width*0.15), (int) (height*0.03));
		
		final GradientDrawable shadowButton_gd = new GradientDrawable();
		shadowButton_gd.setColor(Color.rgb(157, 133, 5));
		shadowButton_gd.setCornerRadius(10);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) 
			shadowButton.setBackgroundDrawable(shadowButton_gd);
		else
			shadowButton.setBackground(shadowButton_gd);
		
		mainContainer.addView(shadowButton);
		mainContainer.addView(button);
		
		/** Content params **/
		scrollViewParams.addRule(RelativeLayout.BELOW, title.getId());
		scrollViewParams.addRule(RelativeLayout.ABOVE, button.getId());
		scrollViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		scrollViewParams.setMargins((int)(width*0.1), 0, (int) (width*0.1), 0);
		scrollView.setId(1004);
		scrollView.setLayoutParams(scrollViewParams);
		scrollView.setSmoothScrollingEnabled(true);

		content.setId(1005);
		content.setText(recvBlockData.block_message);
		content.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (height*0.06));
		content.setLayoutParams(contentParams);
		content.setGravity(Gravity.FILL_HORIZONTAL);
		content.setTextColor(Color.WHITE);
		content.setBackgroundColor(Color.TRANSPARENT);

		scrollView.addView(content);
		mainContainer.addView(scrollView);
		
		mainContainerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		mainContainer.setLayoutParams(mainContainerParams);
		
		return mainContainer;
	}
	
	/**
	 * Takes 90 percent of each screen side, caps each at 690, and uses the smaller value as the
	 * width. The height is 78 percent of that width. Example: 1080x1920 gives 972 and 1728, both
	 * capped to 690, so width 690 and height (int)538.2 = 538. Example: 1280x720 gives 690 and
	 * 648, so width 648 and height (int)505.44 = 505. The result is stored in the fields for
	 * createUI to use.
	 */
	private WindowManager.LayoutParams processSize(Activity activity) {
		WindowManager.LayoutParams params = getWindow().getAttributes();

		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

		// These locals shadow the fields of the same name; the fields are only updated at the end.
		int shortSide = 0;
		int width = (int) (dm.widthPixels * 0.9);
		int height = (int) (dm.heightPixels * 0.9);

		if (width > 690) width = 690;
		if (height > 690) height = 690;
		// Sets shortSide, and both sides, to the smaller capped dimension.
		if (width > height) shortSide = width = height; 
		else shortSide = height = width;

		// params is the window's own attributes object, so these assignments change it directly.
		params.width = width;
		params.height = (int) (shortSide * 0.78);
		
		// createUI scales everything from these fields, so they must hold the computed size before
		// it runs.
		this.width = params.width;
		this.height = params.height;
		
		return params;
	}

	/**
	 * Accepts null, which turns the callback off; it only affects clicks made after the call.
	 */
	public void setOnFinishListener(OnFinishListener listener) {
		this.mlistener = listener;
	}

	/**
	 * Called right after dismiss, for block_action 1 and 2.
	 */
	public interface OnFinishListener {
		public void onFinish();
	}

}
