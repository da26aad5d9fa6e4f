/*
 * Builds a modal, dimmed popup from server data: either a maintenance notice with a live
 * countdown, or an update notice without one. Each constructor reads the screen size and then
 * calls createUI. createUI asks helper methods for layout sizes, text, asset image paths and font
 * sizes, taking them from whichever data object is non-null, and builds a view tree of asset
 * bitmaps with text laid over them. Layout sizes are fixed phone or tablet base pixel values
 * multiplied by a screen-derived scale. getLayoutDialogSpec stores that scale in a field and
 * getLayoutTextSize reads it. Pressing the button picks an action from the notice's action code:
 * open settings, open a URL, report a close through a callback and listener, or dismiss and finish
 * the host activity.
 */
package com.daldavel.module.activeuser;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.daldavel.module.util.Logger;
import com.daldavel.module.util.LoggerGroup;

import java.io.IOException;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class ActiveUserUpdateDialog extends Dialog 
{
	/**
	 * Invoked only by action code 3, just before the dialog dismisses itself; the host activity is
	 * not finished on that path.
	 */
	public interface OnFinishListener
	{
		public abstract void onFinish();
	}
	/**
	 * Stays null until setOnFinishListener is called; the touch handlers check for null before
	 * calling it.
	 */
	private OnFinishListener mlistener = null;

	/**
	 * processSize overwrites both fields with the computed window size; 690 is the same cap
	 * processSize applies.
	 */
	private int width = 690;
	private int height = 690;

	private ImageView ivArticleMain = null;
	private ImageView ivBottomBtnNormal = null;
	private ImageView ivBottomBtnClicked = null;
	private ImageView ivTimer = null;
	
	private Bitmap articleMainImg = null;
	private Bitmap bottomBtnNormalImg = null;
	private Bitmap bottomBtnClickedImg = null;
	private Bitmap timerImg = null;
	/**
	 * Holds 1.0 until getLayoutDialogSpec replaces it with usable screen length divided by the
	 * base dialog width; getLayoutTextSize multiplies its base font sizes by it.
	 */
	private float scale = 1.0f;

	/**
	 * Pixel size of the default display at construction time, in the current orientation;
	 * getLayoutDialogSpec reads both to pick the width tweak and the scale.
	 */
	public int deviceWidth = 0;
	public int deviceHeight = 0;
	/**
	 * Fraction of the screen length left as margin on each side. For a 1080 px portrait phone,
	 * 1080 - 1080*0.078125*2 = 911.25 px is left for the dialog.
	 */
	private float marginRatioWidthPortrait = 0.078125f;
	private float marginRatioWidthLandscape = 0.21875f;
	/**
	 * With 0.265625 on each side, a tablet keeps 1 - 0.53125 = 46.875% of its length for the
	 * dialog; for example 750 px of 1600.
	 */
	private float marginRatioWidthPortrait_Tablet = 0.265625f;
	private float marginRatioWidthLandscape_Tablet = 0.32421875f;


	/**
	 * Base dialog widths in unscaled pixels; getLayoutDialogSpec divides the usable screen length
	 * by the phone or tablet width to get the scale. The phone width fields are not final, so
	 * outside code can change them before a dialog is built.
	 */
	public static int originMaintenanceDlgWidthForPhone = 560;
	public final static int originMaintenanceDlgHeightForPhone = 440;
	public static int originUpdateDlgWidthForPhone = 560;
	public final static int originUpdateDlgHeightForPhone = 370;
	
	public final static int originMaintenanceDlgWidthForTablet = 716;
	public final static int originMaintenanceDlgHeightForTablet = 566;
	public final static int originUpdateDlgWidthForTablet = 716;
	public final static int originUpdateDlgHeightForTablet = 476;
	
	public final static int originBlockDialogWidthForPhone = 560;
	public final static int originBlockDialogHeightForPhone = 440;
	public final static int originBlockDialogWidthForTablet = 716;
	public final static int originBlockDialogHeightForTablet = 566;

	private static Context context = null;

	/**
	 * Receives the createUI fallback messages.
	 */
	private static Logger logger = LoggerGroup.createLogger("ActiveUser");

	/**
	 * Builds the dialog from configuration data and passes null as the notice data, so every
	 * helper takes its rec_data branch.
	 */
	public ActiveUserUpdateDialog(Activity activity,
			ActiveUserNetwork.ReceivedConfigurationData rec_data, ActiveUser.NoticeShowPopupCBWithData nspCallBack) {
		super(activity);

		// Must run before setContentView, because Android rejects window feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Not cancelable, so the back key and touches outside do not close it; only the button
		// handlers or an outside dismiss() call do.
		setCancelable( false );

		// The default dialog frame is replaced with a transparent one, so only the scaled bitmaps
		// and text show.
		getWindow().setBackgroundDrawable( new ColorDrawable( Color.TRANSPARENT ) );

		// Background Dim 투명도설정
		getWindow().addFlags( WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		// FLAG_DIM_BEHIND makes this apply: content behind the dialog is darkened at 80%.
		params.dimAmount = 0.8f;
		getWindow().setAttributes(params);

		DisplayMetrics dis = new DisplayMetrics(); 
		activity.getWindowManager().getDefaultDisplay().getMetrics(dis);
		// Must be set before createUI runs, since getLayoutDialogSpec computes the scale from
		// these values.
		deviceWidth = dis.widthPixels;
		deviceHeight = dis.heightPixels;

		// processSize is evaluated as an argument, so it sets the window size attributes and the
		// width and height fields before the view tree is built.
		setContentView(createUI(activity, rec_data, null, processSize(activity), nspCallBack));
	}

	/**
	 * Same window setup as the configuration constructor, but passes null for the configuration
	 * data, so the helpers take their noticeData branch.
	 */
	public ActiveUserUpdateDialog(Activity activity,
			ActiveUserNetwork.ReceivedGetNoticeData rec_data, ActiveUser.NoticeShowPopupCBWithData nspCallBack) {
		super(activity);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setCancelable( false );

		getWindow().setBackgroundDrawable( new ColorDrawable( Color.TRANSPARENT ) );

		// Background Dim 투명도설정
		getWindow().addFlags( WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.dimAmount = 0.8f;
		getWindow().setAttributes(params);

		DisplayMetrics dis = new DisplayMetrics(); 
		activity.getWindowManager().getDefaultDisplay().getMetrics(dis);
		deviceWidth = dis.widthPixels;
		deviceHeight = dis.heightPixels;

		setContentView(createUI(activity, null, rec_data, processSize(activity), nspCallBack));
	}
	/**
	 * Countdown state shared by the timer task and the action-1 button handler; the task changes
	 * it only inside runOnUiThread, so both touch it on the UI thread.
	 */
	private int remain_second = 0;
	/**
	 * Splits seconds into zero-padded HH:MM:SS. For example, 3725 gives hours 1, minutes
	 * (3725-3600)/60 = 2 and seconds 5, so "01:02:05". Hours are not capped, so 360000 gives
	 * "100:00:00".
	 */
	private String calTime(int inputSec)
	{
		int hours = 0;
		int minutes = 0;
		int seconds = 0;
		String timer = "";
		hours = inputSec / 60 / 60;
		minutes = (inputSec - hours * 60 * 60) / 60;
		seconds = inputSec - hours * 60 * 60 - minutes * 60;
		
		if(hours < 10) {
			timer += "0" + String.valueOf(hours) + ":";
		} else {
			timer += String.valueOf(hours) + ":";
		}
		
		if(minutes < 10) {
			timer += "0" + String.valueOf(minutes) + ":";
		} else {
			timer += String.valueOf(minutes) + ":";
		}

		if(seconds < 10) {
			timer += "0" + String.valueOf(seconds);
		} else {
			timer += String.valueOf(seconds);
		}
		
		return timer;
	}
	/**
	 * Builds the whole view tree. The root is a full-window vertical LinearLayout that centers two
	 * wrap-content columns: one holds the article RelativeLayout (image, title, message, timer)
	 * and the one below holds the button RelativeLayout. It returns a bare LinearLayout when an
	 * asset cannot be opened or dialogType is neither 0 nor 1.
	 */
	private View createUI(final Activity activity, ActiveUserNetwork.ReceivedConfigurationData rec_data,
			ActiveUserNetwork.ReceivedGetNoticeData noticeData, WindowManager.LayoutParams params, final ActiveUser.NoticeShowPopupCBWithData nspCallBack)
	{
		LinearLayout rootLayoutMain = null;

		// Only IOException from opening assets is caught here; other runtime exceptions propagate
		// to the constructor.
		try
		{
			// Order matters: getLayoutDialogSpec sets scale, which getLayoutTextSize reads below.
			// Exactly one of rec_data and noticeData must be non-null. If both are set, every
			// helper returns an empty map and unboxing dialogType throws. If both are null,
			// reading rec_data.remaining_time throws.
			HashMap<String, Integer> layoutDialogSpec = getLayoutDialogSpec(activity, rec_data, noticeData);
			final HashMap<String, Integer> layoutNumData = getLayoutNumData(rec_data, noticeData);
			final HashMap<String, String> layoutText = getLayoutText(rec_data, noticeData);
			HashMap<String, String> layoutImgPath = getLayoutImgPath(activity, rec_data, noticeData);
			HashMap<String, Integer> layoutTextSize = getLayoutTextSize(activity, rec_data, noticeData);


			// dialogType 0: maintenance popup with countdown timer
			if(layoutNumData.get("dialogType") == 0)
			{
				// dialogType 0 is chosen only when remaining_time >= 0, so the countdown starts at
				// a non-negative value.
				remain_second = layoutNumData.get("remainingTime");
				rootLayoutMain = new LinearLayout(activity);
		        rootLayoutMain.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
				rootLayoutMain.setGravity(Gravity.CENTER);
				rootLayoutMain.setBackgroundColor(Color.TRANSPARENT);
				rootLayoutMain.setOrientation(LinearLayout.VERTICAL);

				LinearLayout rootLayout0 = new LinearLayout(activity);
				rootLayout0.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				rootLayout0.setOrientation(LinearLayout.VERTICAL);
				rootLayoutMain.addView(rootLayout0);
				LinearLayout rootLayout1 = new LinearLayout(activity);
				rootLayout1.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				rootLayout1.setOrientation(LinearLayout.VERTICAL);
				rootLayoutMain.addView(rootLayout1);

				RelativeLayout article = new RelativeLayout(activity);
				article.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				rootLayout0.addView(article);

				RelativeLayout bottomBtn = new RelativeLayout(activity);
				bottomBtn.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				rootLayout1.addView(bottomBtn);

				ivArticleMain = new ImageView(activity);
				ivArticleMain.setTag("ivArticleMain");
				// The ids let the RelativeLayout rules below anchor the text views to the image
				// beside them in the same parent.
				ivArticleMain.setId(10000);
				String articleMainImgPath = (layoutImgPath.get("articleMain"));
				// Each asset is decoded at its own size and then replaced by a copy scaled to the
				// spec size. A missing asset makes open() throw IOException, which drops to the
				// empty fallback layout.
				articleMainImg = BitmapFactory.decodeStream(activity.getAssets().open(articleMainImgPath));
				// AW and AH are the base size times scale. At scale about 1.494, the phone
				// maintenance image of 560x358 becomes 836x534.
				articleMainImg = Bitmap.createScaledBitmap(articleMainImg, layoutDialogSpec.get("AW"), layoutDialogSpec.get("AH"), true);
				ivArticleMain.setImageBitmap(articleMainImg);
				article.addView(ivArticleMain);

				ivBottomBtnNormal = new ImageView(activity);
				ivBottomBtnNormal.setTag("ivBottomBtn");
				ivBottomBtnNormal.setId(10001);
				String ivBottomBtnImgPath = (layoutImgPath.get("btn"));
				bottomBtnNormalImg = BitmapFactory.decodeStream(activity.getAssets().open(ivBottomBtnImgPath));
				bottomBtnNormalImg = Bitmap.createScaledBitmap(bottomBtnNormalImg, layoutDialogSpec.get("BBW"), layoutDialogSpec.get("BBH"), true);
				ivBottomBtnNormal.setImageBitmap(bottomBtnNormalImg);
				bottomBtn.addView(ivBottomBtnNormal);

				ivTimer = new ImageView(activity);
				ivTimer.setTag("ivTimer");
				ivTimer.setId(10002);
				String ivTimerImgPath = (layoutImgPath.get("timer"));
				timerImg = BitmapFactory.decodeStream(activity.getAssets().open(ivTimerImgPath));
				timerImg = Bitmap.createScaledBitmap(timerImg, layoutDialogSpec.get("TW"), layoutDialogSpec.get("TH"), true);
				ivTimer.setImageBitmap(timerImg);
				RelativeLayout.LayoutParams timerLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				// The timer box is pinned to the top of the article and pushed down by TTM; TLM
				// equals TRM, so it stays horizontally centered.
				timerLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				timerLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
				timerLayout.setMargins(layoutDialogSpec.get("TLM"), layoutDialogSpec.get("TTM"), layoutDialogSpec.get("TRM"),  0);
				ivTimer.setLayoutParams(timerLayout);
				article.addView(ivTimer);

				RelativeLayout.LayoutParams bottomBtnTextLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
																								   ViewGroup.LayoutParams.WRAP_CONTENT);
				// The four ALIGN rules stretch the label over the button image, so Gravity.CENTER
				// centers the text on the button.
				bottomBtnTextLayout.addRule(RelativeLayout.ALIGN_TOP, ivBottomBtnNormal.getId());
				bottomBtnTextLayout.addRule(RelativeLayout.ALIGN_BOTTOM, ivBottomBtnNormal.getId());
				bottomBtnTextLayout.addRule(RelativeLayout.ALIGN_LEFT, ivBottomBtnNormal.getId());
				bottomBtnTextLayout.addRule(RelativeLayout.ALIGN_RIGHT, ivBottomBtnNormal.getId());

				RelativeLayout.LayoutParams timerTextLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
																							 ViewGroup.LayoutParams.WRAP_CONTENT);
				timerTextLayout.addRule(RelativeLayout.ALIGN_TOP, ivTimer.getId());
				timerTextLayout.addRule(RelativeLayout.ALIGN_BOTTOM, ivTimer.getId());
				timerTextLayout.addRule(RelativeLayout.ALIGN_LEFT, ivTimer.getId());
				timerTextLayout.addRule(RelativeLayout.ALIGN_RIGHT, ivTimer.getId());


				TextView titleText = new TextView(activity);
				TextView messageText = new TextView(activity);
				RelativeLayout.LayoutParams titleTextlayout = new RelativeLayout.LayoutParams(layoutDialogSpec.get("TTW"),
																							   ViewGroup.LayoutParams.WRAP_CONTENT);

				titleTextlayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				titleTextlayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
				titleTextlayout.setMargins(layoutDialogSpec.get("TTLM"), layoutDialogSpec.get("TTTM"), layoutDialogSpec.get("TTRM"), 0);
				titleText.setLayoutParams(titleTextlayout);
				titleText.setText(layoutText.get("title"));
				titleText.setTextColor(Color.rgb(68, 68, 68));
				// The size is given in pixels because the spec values are already scaled screen
				// pixels, not sp.
				titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, layoutTextSize.get("title"));
				// FAKE_BOLD_TEXT_FLAG draws synthetic bold, so no bold typeface is needed.
				titleText.setPaintFlags(titleText.getPaintFlags()|Paint.FAKE_BOLD_TEXT_FLAG);
				titleText.setGravity(Gravity.CENTER);
				article.addView(titleText);
				
				

				// A fixed MTW x MTH box makes a long message scroll inside the article image
				// instead of growing the dialog.
				RelativeLayout.LayoutParams messageTextlayout = new RelativeLayout.LayoutParams(layoutDialogSpec.get("MTW"), layoutDialogSpec.get("MTH"));

				messageTextlayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				messageTextlayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
				messageTextlayout.setMargins(layoutDialogSpec.get("MTLM"), layoutDialogSpec.get("MTTM"), layoutDialogSpec.get("MTRM"), 0);

				ScrollView messageTextScrollView = new ScrollView(activity);

				messageTextScrollView.setSmoothScrollingEnabled(true);
				messageTextScrollView.setLayoutParams(messageTextlayout);

				messageText.setText(layoutText.get("message"));
				messageText.setTextColor(Color.rgb(68, 68, 68));
				messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, layoutTextSize.get("message"));
				// Adds the scaled spacing in pixels between lines, with a multiplier of 1.0.
				messageText.setLineSpacing(layoutTextSize.get("spacing"), 1.0f);

				messageTextScrollView.addView(messageText);

				article.addView(messageTextScrollView);

				final TextView timerTextView = new TextView(activity);
				// java.util.Timer runs its task on its own background thread, which is why the
				// text update is posted with runOnUiThread. The first run happens at once and
				// already decrements, so a remainingTime of 10 first shows "00:00:09".
				final Timer timer = new Timer();
				// Counts the remaining seconds down once a second
				timer.schedule(new TimerTask() {          
					@Override          
					public void run() {             
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Once it reaches zero, the display stays at 00:00:00 and the
								// timer stops; action code 1 checks for this zero state. A
								// starting value of 0 reaches here on the first tick.
								if(remain_second <= 0) {
									remain_second = 0;
									String timer_str = calTime(remain_second);
									timerTextView.setText(timer_str);
									timer.cancel();
								} else {
									remain_second -= 1;
									String timer_str = calTime(remain_second);
									timerTextView.setText(timer_str);
								}
							}
						});         
					}     
				}, 0,  1000);
				// Closing the dialog before zero stops the countdown.
				setOnDismissListener(new OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						timer.cancel();
					}
				});
				
				timerTextView.setId(1007);
				timerTextView.setGravity(Gravity.CENTER);
				timerTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, layoutTextSize.get("timer"));
				timerTextView.setLayoutParams(timerTextLayout);
				timerTextView.setTextColor(Color.rgb(255, 255, 255));
				article.addView(timerTextView);
				
				TextView bottomBtnTextView = new TextView(activity);
				bottomBtnTextView.setText(layoutText.get("btn"));
				bottomBtnTextView.setTextColor(Color.rgb(42, 132, 216));
				bottomBtnTextView.setGravity(Gravity.CENTER);
				bottomBtnTextView.setLayoutParams(bottomBtnTextLayout);
				bottomBtn.addView(bottomBtnTextView);

				// Added after the label, so when visible this pressed-state image is drawn above
				// both the normal image and the label.
				ivBottomBtnClicked = new ImageView(activity);
				ivBottomBtnClicked.setTag("ivBottomBtnClicked");
				ivBottomBtnClicked.setId(10010);
				String ivBottomBtnClickedImgPath = (layoutImgPath.get("btnClicked"));
				bottomBtnClickedImg = BitmapFactory.decodeStream(activity.getAssets().open(ivBottomBtnClickedImgPath));
				bottomBtnClickedImg = Bitmap.createScaledBitmap(bottomBtnClickedImg, layoutDialogSpec.get("BBW"), layoutDialogSpec.get("BBH"), true);
				ivBottomBtnClicked.setImageBitmap(bottomBtnClickedImg);
				ivBottomBtnClicked.setVisibility(View.INVISIBLE);
				bottomBtn.addView(ivBottomBtnClicked);

				// A touch listener rather than a click listener: the action fires on ACTION_DOWN,
				// as soon as the finger lands, and ACTION_UP only hides the pressed image.
				// Returning true consumes the stream, so the UP event still arrives here.
				bottomBtnTextView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_UP:
							ivBottomBtnClicked.setVisibility(View.INVISIBLE);
							break;
							
						case MotionEvent.ACTION_DOWN:
							ivBottomBtnClicked.setVisibility(View.VISIBLE);
							// Action codes: 11 opens settings, 1 opens the URL or closes, 3 closes
							// and notifies, and any other value dismisses and finishes the
							// activity.
							switch(layoutNumData.get("action"))
							{
							case 11:
								Intent intent;
								// With no url text, the general settings screen opens; otherwise
								// the url text is parsed as the data Uri of the app-details
								// settings screen.
								if (TextUtils.isEmpty(layoutText.get("url")))
									intent = new Intent(Settings.ACTION_SETTINGS);
								else
									intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
			                        	  Uri.parse(layoutText.get("url")));
                                // NEW_TASK starts the target in its own task. A launch failure is
                                // only printed, and the dialog still closes.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                try{
                                	activity.startActivity(intent);
                                }catch(Exception e){
                                	e.printStackTrace();
                                }
                                // The host activity finishes whether or not the launch succeeded.
                                dismiss();
                                activity.finish();
								break;
							case 1:
								// Inside this branch dialogType is always 0, so remain_second
								// alone decides. Once the countdown reaches zero the press only
								// closes; before that it opens the URL.
								if(layoutNumData.get("dialogType") == 0
										&& remain_second == 0)
								{
									dismiss();
									activity.finish(); 
								}
								else
								{
									intent = new Intent(Intent.ACTION_VIEW,
				                        	  Uri.parse(layoutText.get("url")));
	                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                                try{
	                                	activity.startActivity(intent);
	                                }catch(Exception e){
	                                	e.printStackTrace();
	                                }
	                                dismiss();
	                                activity.finish();
								}
								break;
								
							case 3:
								// The callback is queued on the UI thread, so it runs after this
								// handler returns, that is, after onFinish and dismiss have
								// already run.
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (nspCallBack != null)
											nspCallBack.noticeShowPopupCBWithData(ActiveUser.POPUP_STATE.CLOSE);
									}
								});
								if(mlistener != null) {
									mlistener.onFinish();
								}
								dismiss();
								break;
								
							default:
								dismiss();
								activity.finish();
								break;

							}
							break;
						default:
							break;
						}
						return true;
					}
				});
			} else if(layoutNumData.get("dialogType") == 1) {
				rootLayoutMain = new LinearLayout(activity);
		        rootLayoutMain.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
				rootLayoutMain.setGravity(Gravity.CENTER);
				rootLayoutMain.setBackgroundColor(Color.TRANSPARENT);
				rootLayoutMain.setOrientation(LinearLayout.VERTICAL);

				LinearLayout rootLayout0 = new LinearLayout(activity);
				rootLayout0.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				rootLayout0.setOrientation(LinearLayout.VERTICAL);
				rootLayoutMain.addView(rootLayout0);
				LinearLayout rootLayout1 = new LinearLayout(activity);
				rootLayout1.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				rootLayout1.setOrientation(LinearLayout.VERTICAL);
				rootLayoutMain.addView(rootLayout1);

				RelativeLayout article = new RelativeLayout(activity);
				article.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				rootLayout0.addView(article);

				RelativeLayout bottomBtn = new RelativeLayout(activity);
				bottomBtn.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				rootLayout1.addView(bottomBtn);

				ivArticleMain = new ImageView(activity);
				ivArticleMain.setTag("ivArticleMain");
				ivArticleMain.setId(10000);
				String articleMainImgPath = (layoutImgPath.get("articleMain"));
				articleMainImg = BitmapFactory.decodeStream(activity.getAssets().open(articleMainImgPath));
				articleMainImg = Bitmap.createScaledBitmap(articleMainImg, layoutDialogSpec.get("AW"), layoutDialogSpec.get("AH"), true);
				ivArticleMain.setImageBitmap(articleMainImg);
				article.addView(ivArticleMain);

				ivBottomBtnNormal = new ImageView(activity);
				ivBottomBtnNormal.setTag("ivBottomBtn");
				ivBottomBtnNormal.setId(10001);
				String ivBottomBtnImgPath = (layoutImgPath.get("btn"));
				bottomBtnNormalImg = BitmapFactory.decodeStream(activity.getAssets().open(ivBottomBtnImgPath));
				bottomBtnNormalImg = Bitmap.createScaledBitmap(bottomBtnNormalImg, layoutDialogSpec.get("BBW"), layoutDialogSpec.get("BBH"), true);
				ivBottomBtnNormal.setImageBitmap(bottomBtnNormalImg);
				bottomBtn.addView(ivBottomBtnNormal);

				RelativeLayout.LayoutParams bottomBtnTextLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
																								   ViewGroup.LayoutParams.WRAP_CONTENT);
				bottomBtnTextLayout.addRule(RelativeLayout.ALIGN_TOP, ivBottomBtnNormal.getId());
				bottomBtnTextLayout.addRule(RelativeLayout.ALIGN_BOTTOM, ivBottomBtnNormal.getId());
				bottomBtnTextLayout.addRule(RelativeLayout.ALIGN_LEFT, ivBottomBtnNormal.getId());
				bottomBtnTextLayout.addRule(RelativeLayout.ALIGN_RIGHT, ivBottomBtnNormal.getId());

				TextView titleText = new TextView(activity);
				TextView messageText = new TextView(activity);
				RelativeLayout.LayoutParams textlayout = new RelativeLayout.LayoutParams(layoutDialogSpec.get("TTW"),
																							   ViewGroup.LayoutParams.WRAP_CONTENT);

				textlayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				textlayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
				textlayout.setMargins(layoutDialogSpec.get("TTLM"), layoutDialogSpec.get("TTTM"), layoutDialogSpec.get("TTRM"), 0);
				titleText.setLayoutParams(textlayout);
				titleText.setText(layoutText.get("title"));
				titleText.setTextColor(Color.rgb(68, 68, 68));
				titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, layoutTextSize.get("title"));
				titleText.setPaintFlags(titleText.getPaintFlags()|Paint.FAKE_BOLD_TEXT_FLAG);
				titleText.setGravity(Gravity.CENTER);
				article.addView(titleText);
				
				

				RelativeLayout.LayoutParams messageTextlayout = new RelativeLayout.LayoutParams(layoutDialogSpec.get("MTW"), layoutDialogSpec.get("MTH"));

				messageTextlayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				messageTextlayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
				messageTextlayout.setMargins(layoutDialogSpec.get("MTLM"), layoutDialogSpec.get("MTTM"), layoutDialogSpec.get("MTRM"), 0);

				ScrollView messageTextScrollView = new ScrollView(activity);

				messageTextScrollView.setSmoothScrollingEnabled(true);
				messageTextScrollView.setLayoutParams(messageTextlayout);


				messageText.setText(layoutText.get("message"));
				messageText.setTextColor(Color.rgb(68, 68, 68));
				messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, layoutTextSize.get("message"));
				messageText.setLineSpacing(layoutTextSize.get("spacing"), 1.0f);

				messageTextScrollView.addView(messageText);

				article.addView(messageTextScrollView);
				
				TextView bottomBtnTextView = new TextView(activity);
				bottomBtnTextView.setText(layoutText.get("btn"));
				bottomBtnTextView.setTextColor(Color.rgb(42, 132, 216));
				bottomBtnTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, layoutTextSize.get("btn"));
				bottomBtnTextView.setGravity(Gravity.CENTER);
				bottomBtnTextView.setLayoutParams(bottomBtnTextLayout);
				bottomBtn.addView(bottomBtnTextView);

				ivBottomBtnClicked = new ImageView(activity);
				ivBottomBtnClicked.setTag("ivBottomBtnClicked");
				ivBottomBtnClicked.setId(10010);
				String ivBottomBtnClickedImgPath = (layoutImgPath.get("btnClicked"));
				bottomBtnClickedImg = BitmapFactory.decodeStream(activity.getAssets().open(ivBottomBtnClickedImgPath));
				bottomBtnClickedImg = Bitmap.createScaledBitmap(bottomBtnClickedImg, layoutDialogSpec.get("BBW"), layoutDialogSpec.get("BBH"), true);
				ivBottomBtnClicked.setImageBitmap(bottomBtnClickedImg);
				ivBottomBtnClicked.setVisibility(View.INVISIBLE);
				bottomBtn.addView(ivBottomBtnClicked);

				bottomBtnTextView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_UP:
							ivBottomBtnClicked.setVisibility(View.INVISIBLE);
							break;
							
						case MotionEvent.ACTION_DOWN:
							ivBottomBtnClicked.setVisibility(View.VISIBLE);
							switch(layoutNumData.get("action"))
							{
							case 11:
								Intent intent;
								if (TextUtils.isEmpty(layoutText.get("url")))
									intent = new Intent(Settings.ACTION_SETTINGS);
								else
									intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
			                        	  Uri.parse(layoutText.get("url")));
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                try{
                                	activity.startActivity(intent);
                                }catch(Exception e){
                                	e.printStackTrace();
                                }
                                dismiss();
                                activity.finish();
								// Each action case returns directly; with no countdown here,
								// action 1 always opens the URL.
								return true;
								
							case 1:
								intent = new Intent(Intent.ACTION_VIEW,
			                        	  Uri.parse(layoutText.get("url")));
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                try{
                                	activity.startActivity(intent);
                                }catch(Exception e){
                                	e.printStackTrace();
                                }
                                dismiss();
                                activity.finish();
								return true;
								
							case 3:
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (nspCallBack != null)
											nspCallBack.noticeShowPopupCBWithData(ActiveUser.POPUP_STATE.CLOSE);
									}
								});
								if(mlistener != null) {
									mlistener.onFinish();
								}
								dismiss();
								return true;
								
							default:
								dismiss();
								activity.finish();
								return true;

							}
						default:
							break;
						}
						return true;
					}
				});
			} else {
				// An empty layout still gives setContentView a view.
				logger.d("createUI : Invalid dialogType");
				rootLayoutMain = new LinearLayout(activity);
			}
		}
		catch (IOException e)
		{
			// With an asset missing, the dialog shows only an empty layout over the dimmed
			// background.
			e.printStackTrace();
			logger.d("createUI : fall in exception");
			rootLayoutMain = new LinearLayout(activity);
			
		}
        return rootLayoutMain;
	}

	/**
	 * Picks a table row (maintenance or update) and a column (phone or tablet), derives the base
	 * dialog width and the scale, and returns every layout size multiplied by that scale.
	 */
	private HashMap<String, Integer> getLayoutDialogSpec(Activity activity,
			ActiveUserNetwork.ReceivedConfigurationData rec_data, ActiveUserNetwork.ReceivedGetNoticeData noticeData) {
		boolean isTablet = false;
		int images = 0;
		int platform = 0;
		int dialogWidth = 0;

		// Indexed as [images][platform]: images 0 = maintenance, 1 = update; platform 0 = phone, 1 = tablet
		int[][] articleW = { { 560, 716 },
				{ 560, 716 } };
		int[][] articleH = { { 358, 460 },
				{ 288, 370 } };
		int[][] bottomBtnW = { { 560, 716 },
				{ 560, 716 } };
		int[][] bottomBtnH = { { 82, 106 },
				{ 82, 106 } };

		int[][] titleTextW = { { 480, 616 },	
				{ 480, 616 } };
		int[][] titleTextH = { { 28, 34 },
				{ 28, 34 } };
		int[][] titleTextMarginSide = { { 40, 50 },
				{ 40, 50 } };
		int[][] titleTextTM = { { 50, 64 },
				{ 50, 64 } };
		
		int[][] messageTextW = { { 480, 616 },
				{ 480, 616 } };
		int[][] messageTextH = { { 126, 162 },
				{ 142, 188 } };
		int[][] messageTextMarginSide = { { 40, 50 },
				{ 40, 50 } };
		int[][] messageTextTM = { { 108, 140 },
				{ 108, 140 } };
		
		
		// The update row is all zeros; the timer keys are still filled in, but the update branch
		// of createUI never reads them.
		int[][] timerW = { { 200, 260 }, { 0, 0 } };
		int[][] timerH = { { 64, 84 }, { 0, 0 } };
		int[][] timerMarginSide = { { 180, 228 }, { 0, 0 } };
		int[][] timerTM = { { 263, 340 }, { 0, 0 } };
		
		// noticeData == null means configuration data drives the dialog. remaining_time >= 0
		// selects the maintenance row of the tables, a negative value the update row.
		if (noticeData == null)
		{
			if (isTablet(activity))
			{
				platform = 1;
				isTablet = true;
				if (rec_data.remaining_time >= 0)
				{
					images = 0;
					dialogWidth = originMaintenanceDlgWidthForTablet;
				}
				else
				{
					images = 1;
					dialogWidth = originUpdateDlgWidthForTablet;
				}
			}
			else
			{
				platform = 0;
				isTablet = false;
				if (rec_data.remaining_time >= 0)
				{
					images = 0;	
					
					// On phones the base width grows before the scale is computed, and a larger
					// width gives a smaller scale. At 1080x1920 both thresholds pass, so 50 + 560
					// = 610. At 720x1280, 1280*1024/720 = 1820 > 760, giving 575. In landscape at
					// 1920x1080, 1080*1024/1920 = 576, so the width stays 560.
					if ((this.deviceHeight >= 1794) && (this.deviceWidth >= 1080))
						dialogWidth += 50;
					else if (this.deviceHeight * 1024 / this.deviceWidth > 760)
						dialogWidth += 15;
					dialogWidth += originMaintenanceDlgWidthForPhone;

				}
				else
				{
					images = 1;	
					
					if ((this.deviceHeight >= 1794) && (this.deviceWidth >= 1080))
						dialogWidth += 50;
					else if (this.deviceHeight * 1024 / this.deviceWidth > 760)
						dialogWidth += 15;
					dialogWidth += originUpdateDlgWidthForPhone;
					
				}	
			}
		}
		else if (rec_data == null)
		{
			if (isTablet(activity))
			{
				platform = 1;
				isTablet = true;
				if (noticeData.remaining_time >= 0)
				{
					images = 0;
					dialogWidth = originMaintenanceDlgWidthForTablet;
				}
				else
				{
					images = 1;
					dialogWidth = originUpdateDlgWidthForTablet;
				}
			}
			else
			{
				platform = 0;
				isTablet = false;
				if (noticeData.remaining_time >= 0)
				{
					images = 0;	

					if ((this.deviceHeight >= 1794) && (this.deviceWidth >= 1080))
						dialogWidth += 50;
					else if (this.deviceHeight * 1024 / this.deviceWidth > 760)
						dialogWidth += 15;
					dialogWidth += originMaintenanceDlgWidthForPhone;
				}
				else
				{
					images = 1;	

					if ((this.deviceHeight >= 1794) && (this.deviceWidth >= 1080))
						dialogWidth += 50;
					else if (this.deviceHeight * 1024 / this.deviceWidth > 760)
						dialogWidth += 15;
					dialogWidth += originUpdateDlgWidthForPhone;
				}	
			}	
		}

		float newScale;
		// Scale is the usable length divided by dialogWidth: screen width in portrait, screen
		// height in landscape, with the portrait margin ratio in both cases. For a 1080x1920
		// portrait phone, (1080 - 168.75)/610 is about 1.494.
		if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			if (isTablet)
			{
				newScale = (this.deviceWidth - this.deviceWidth*marginRatioWidthPortrait_Tablet*2.0f)/dialogWidth;
			}
			else
				newScale = (this.deviceWidth - this.deviceWidth*marginRatioWidthPortrait*2.0f)/dialogWidth;
		}
		else
		{
			if (isTablet)
			{
				newScale = (this.deviceHeight - this.deviceHeight*marginRatioWidthPortrait_Tablet*2.0f)/dialogWidth;
			}
			else
				newScale = (this.deviceHeight - this.deviceHeight*marginRatioWidthPortrait*2.0f)/dialogWidth;	
		}
		// Stored for getLayoutTextSize, which must run after this method.
		this.scale = newScale;

		HashMap<String, Integer> spec = new HashMap<String, Integer>();

		// Each value is truncated by the int cast. The left and right margins come from the same
		// table entry, so each element sits symmetrically.
		spec.put("AW", (int)(articleW[images][platform]*newScale));
		spec.put("AH", (int)(articleH[images][platform]*newScale));

		spec.put("BBW", (int)(bottomBtnW[images][platform]*newScale));
		spec.put("BBH", (int)(bottomBtnH[images][platform]*newScale));

		spec.put("TTW", (int)(titleTextW[images][platform]*newScale));
		spec.put("TTLM", (int)(titleTextMarginSide[images][platform]*newScale));
		spec.put("TTTM", (int)(titleTextTM[images][platform]*newScale));
		spec.put("TTRM", (int)(titleTextMarginSide[images][platform]*newScale));

		spec.put("MTW", (int)(messageTextW[images][platform]*newScale));
		spec.put("MTH", (int)(messageTextH[images][platform]*newScale));
		spec.put("MTLM", (int)(messageTextMarginSide[images][platform]*newScale));
		spec.put("MTRM", (int)(messageTextMarginSide[images][platform]*newScale));
		spec.put("MTTM", (int)(messageTextTM[images][platform]*newScale));
		
		spec.put("TW", (int)(timerW[images][platform]*newScale));
		spec.put("TH", (int)(timerH[images][platform]*newScale));
		spec.put("TLM", (int)(timerMarginSide[images][platform]*newScale));
		spec.put("TRM", (int)(timerMarginSide[images][platform]*newScale));
		spec.put("TTM", (int)(timerTM[images][platform]*newScale));
		return spec;
	}


	/**
	 * Returns asset paths relative to the assets root. Only the maintenance branches add "timer",
	 * and the pressed-button image is shared by both popup kinds on each platform. The map is
	 * empty if neither data branch applies.
	 */
	private HashMap<String, String> getLayoutImgPath(Activity activity,
			ActiveUserNetwork.ReceivedConfigurationData rec_data, ActiveUserNetwork.ReceivedGetNoticeData noticeData) {

		HashMap<String, String> imgPath = new HashMap<String, String>();
		if(noticeData == null) {
			// 강제 업데이트 팝업
			if (rec_data.remaining_time < 0) {
				if (isTablet(activity)) {
					imgPath.put("articleMain", "common/ActiveUserDialog/popup_box_update_pad_0_article.png");
					imgPath.put("btn", "common/ActiveUserDialog/popup_box_update_pad_1_btn.png");
					imgPath.put("btnClicked", "common/ActiveUserDialog/popup_box_pad_1_touch.png");
				} else {
					imgPath.put("articleMain", "common/ActiveUserDialog/popup_box_update_phone_0_article.png");
					imgPath.put("btn", "common/ActiveUserDialog/popup_box_update_phone_1_btn.png");
					imgPath.put("btnClicked", "common/ActiveUserDialog/popup_box_phone_1_touch.png");
				}
			}
			// 점검팝업
			else {
				if (isTablet(activity)) {
					imgPath.put("articleMain", "common/ActiveUserDialog/popup_box_maintenance_pad_0_article.png");
					imgPath.put("timer", "common/ActiveUserDialog/timer_box_pad.png");
					imgPath.put("btn", "common/ActiveUserDialog/popup_box_maintenance_pad_1_btn.png");
					imgPath.put("btnClicked", "common/ActiveUserDialog/popup_box_pad_1_touch.png");
				} else {
					imgPath.put("articleMain", "common/ActiveUserDialog/popup_box_maintenance_phone_0_article.png");
					imgPath.put("timer", "common/ActiveUserDialog/timer_box_phone.png");
					imgPath.put("btn", "common/ActiveUserDialog/popup_box_maintenance_phone_1_btn.png");
					imgPath.put("btnClicked", "common/ActiveUserDialog/popup_box_phone_1_touch.png");
				}
			}
		}
		else if(rec_data == null) {
			// 강제 업데이트 팝업
			if(noticeData.remaining_time < 0) {
				if(isTablet(activity)) {
					imgPath.put("articleMain", "common/ActiveUserDialog/popup_box_update_pad_0_article.png");
					imgPath.put("btn", "common/ActiveUserDialog/popup_box_update_pad_1_btn.png");
					imgPath.put("btnClicked", "common/ActiveUserDialog/popup_box_pad_1_touch.png");
				} else {
					imgPath.put("articleMain", "common/ActiveUserDialog/popup_box_update_phone_0_article.png");
					imgPath.put("btn", "common/ActiveUserDialog/popup_box_update_phone_1_btn.png");
					imgPath.put("btnClicked", "common/ActiveUserDialog/popup_box_phone_1_touch.png");
				}
			}
			// 점검팝업
			else {
				if (isTablet(activity)) {
					imgPath.put("articleMain", "common/ActiveUserDialog/popup_box_maintenance_pad_0_article.png");
					imgPath.put("timer", "common/ActiveUserDialog/timer_box_pad.png");
					imgPath.put("btn", "common/ActiveUserDialog/popup_box_maintenance_pad_1_btn.png");
					imgPath.put("btnClicked", "common/ActiveUserDialog/popup_box_pad_1_touch.png");
				} else {
					imgPath.put("articleMain", "common/ActiveUserDialog/popup_box_maintenance_phone_0_article.png");
					imgPath.put("timer", "common/ActiveUserDialog/timer_box_phone.png");
					imgPath.put("btn", "common/ActiveUserDialog/popup_box_maintenance_phone_1_btn.png");
					imgPath.put("btnClicked", "common/ActiveUserDialog/popup_box_phone_1_touch.png");
				}
			}
		}

		return imgPath;
	}

	/**
	 * A negative remaining_time selects dialogType 1 (update) and any other value selects 0
	 * (maintenance). For example, -1 gives an update popup and 0 gives a countdown that is already
	 * at zero.
	 */
	private HashMap<String, Integer> getLayoutNumData(ActiveUserNetwork.ReceivedConfigurationData rec_data,
			ActiveUserNetwork.ReceivedGetNoticeData noticeData) {

		HashMap<String, Integer> data = new HashMap<String, Integer>();
		if(noticeData == null) {
			data.put("remainingTime", rec_data.remaining_time);
			data.put("action", rec_data.notice_action);

			if(rec_data.remaining_time < 0)
				data.put("dialogType", 1);
			else
				data.put("dialogType", 0);
		}
		else if(rec_data == null) {
			data.put("remainingTime", noticeData.remaining_time);
			data.put("action", noticeData.notice_action);

			if(noticeData.remaining_time < 0)
				data.put("dialogType", 1);
			else
				data.put("dialogType", 0);
		}

		return data;
	}

	/**
	 * Copies the four notice strings. A null url counts as empty for action 11, because
	 * TextUtils.isEmpty treats null as empty.
	 */
	private HashMap<String, String> getLayoutText(ActiveUserNetwork.ReceivedConfigurationData rec_data,
			ActiveUserNetwork.ReceivedGetNoticeData noticeData) {

		HashMap<String, String> text = new HashMap<String, String>();
		if(noticeData == null) {
			text.put("title", rec_data.notice_title);
			text.put("message", rec_data.notice_message);
			text.put("btn", rec_data.notice_button);
			text.put("url", rec_data.notice_url);
		}
		else if(rec_data == null) {
			text.put("title", noticeData.notice_title);
			text.put("message", noticeData.notice_message);
			text.put("btn", noticeData.notice_button);
			text.put("url", noticeData.notice_url);
		}

		return text;
	}

	/**
	 * Base pixel font sizes times scale, truncated. At phone scale about 1.494: title 30 becomes
	 * 44, message 22 becomes 32, spacing 8 becomes 11. Only the maintenance branches add "timer",
	 * and isTablet is evaluated again on each call.
	 */
	private HashMap<String, Integer> getLayoutTextSize(Activity activity,
			ActiveUserNetwork.ReceivedConfigurationData rec_data,
			ActiveUserNetwork.ReceivedGetNoticeData noticeData) {

		HashMap<String, Integer> size = new HashMap<String, Integer>();
		if(noticeData == null) {
			if (rec_data.remaining_time < 0) {
				if(isTablet(activity)) {
					size.put("title", (int)(36.0f*scale));
					size.put("message", (int)(28.0f*scale));
					size.put("btn", (int)(34.0f*scale));
					size.put("spacing", (int)(10.0f*scale));
				} else {
					size.put("title", (int)(30.0f*scale));
					size.put("message", (int)(22.0f*scale));
					size.put("btn", (int)(28.0f*scale));
					size.put("spacing", (int)(8.0f*scale));
				}
			} else {
				if (isTablet(activity)) {
					size.put("title", (int)(36.0f*scale));
					size.put("message", (int)(28.0f*scale));
					size.put("timer", (int)(36.0f*scale));
					size.put("btn", (int)(34.0f*scale));
					size.put("spacing", (int)(10.0f*scale));
				} else {
					size.put("title", (int)(30.0f*scale));
					size.put("message", (int)(22.0f*scale));
					size.put("timer", (int)(30.0f*scale));
					size.put("btn", (int)(28.0f*scale));
					size.put("spacing", (int)(8.0f*scale));
				}
			}
		}
		else if(rec_data == null) {
			if(noticeData.remaining_time < 0) {
				if(isTablet(activity)) {
					size.put("title", (int)(36.0f*scale));
					size.put("message", (int)(28.0f*scale));
					size.put("btn", (int)(34.0f*scale));
					size.put("spacing", (int)(10.0f*scale));
				} else {
					size.put("title", (int)(30.0f*scale));
					size.put("message", (int)(22.0f*scale));
					size.put("btn", (int)(28.0f*scale));
					size.put("spacing", (int)(8.0f*scale));
				}
			} else {
				if(isTablet(activity)) {
					size.put("title", (int)(36.0f*scale));
					size.put("message", (int)(28.0f*scale));
					size.put("timer", (int)(36.0f*scale));
					size.put("btn", (int)(34.0f*scale));
					size.put("spacing", (int)(10.0f*scale));
				} else {
					size.put("title", (int)(30.0f*scale));
					size.put("message", (int)(22.0f*scale));
					size.put("timer", (int)(30.0f*scale));
					size.put("btn", (int)(28.0f*scale));
					size.put("spacing", (int)(8.0f*scale));
				}
			}
		}

		return size;
	}

	/**
	 * Takes 90% of each screen side, caps each at 690, makes the window square on the smaller
	 * side, then keeps 78% of that for the height. At 1080x1920 both sides cap to 690 and the
	 * height becomes 538. At 480x800 the square is 432 and the height becomes 336.
	 */
	private WindowManager.LayoutParams processSize(Activity activity)
	{
		WindowManager.LayoutParams params = getWindow().getAttributes();

		DisplayMetrics dis = new DisplayMetrics(); 
		activity.getWindowManager().getDefaultDisplay().getMetrics(dis);

		int newWidth = (int)(dis.widthPixels*0.9);
		int newHeight = (int)(dis.heightPixels*0.9);
		if(newWidth > 690) newWidth = 690;
		if(newHeight > 690) newHeight = 690;

		if(newWidth > newHeight) newWidth = newHeight;
		else newHeight = newWidth;

		newHeight = (int)(newHeight*0.78);

		params.width = newWidth;
		params.height = newHeight;

		width = newWidth;
		height = newHeight;

		return params;
	}

	/**
	 * On API 11 and 12 this returns the decor view's laid-out size, which is 0 before layout. On
	 * other versions it returns the display metrics in pixels.
	 */
	public Point getScreenSize(Activity activity) {
		Point size = new Point(0,0);
		View view = activity.getWindow().getDecorView();

		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB || Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB_MR1) {
			int width = activity.getResources().getDisplayMetrics().widthPixels;
			int height = activity.getResources().getDisplayMetrics().heightPixels;
			width = view.getWidth();
			height = view.getHeight();

			size.x = width;
			size.y = height;
		} else {
			int width = view.getWidth();
			int height = view.getHeight();

			width = activity.getResources().getDisplayMetrics().widthPixels;
			height = activity.getResources().getDisplayMetrics().heightPixels;

			size.x = width;
			size.y = height;
		}

		return size;
	}

	// Tablet when the shorter screen side, in whole inches, is greater than 2
	public boolean isTablet(Activity activity) {
		// Integer division truncates the inch count. For example, 1080 px at 420 dpi gives 2, a
		// phone, and 1600 px at 320 dpi gives 5, a tablet.
		Point screenSize = getScreenSize(activity);
		int mainSize = Math.min(screenSize.x,screenSize.y);
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		int inches = mainSize/metrics.densityDpi;
		if (inches > 2)
			return true;
		else
			return false;
	}

	/**
	 * Replaces any earlier listener. Because the touch handlers read mlistener at press time,
	 * setting it after construction still works.
	 */
	public void setOnFinishListener(OnFinishListener listener) {
		mlistener = listener;
	}
}
