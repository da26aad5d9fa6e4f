package com.daldavel.module.hiveiap;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.daldavel.module.hiveiap.Constants.Action.ACTIVITY_ACTION_NAME;
import com.daldavel.module.hiveiap.google.PlayStore;
import com.daldavel.module.hiveiap.google.PlayStore.OnPlayStorePurchaseFinishedListener;
import com.daldavel.module.hiveiap.google.PlayStoreHelper;
import com.daldavel.module.hiveiap.google.PlayStoreResult;
import com.daldavel.module.hiveiap.google.Purchase;
import com.daldavel.module.hiveiap.onestore.OneStore;
import com.daldavel.module.hiveiap.onestore.OneStore.OnOneStoreProductInfoFinishedListener;
import com.daldavel.module.hiveiap.onestore.OneStore.OnOneStorePurchaseFinishedListener;
import com.daldavel.module.util.Logger;
import com.daldavel.module.util.LoggerGroup;
import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapPlugin.RequestCallback;
import com.skplanet.dodo.IapResponse;
import com.skplanet.dodo.ProcessType;
import com.skplanet.dodo.helper.ConverterFactory;
import com.skplanet.dodo.helper.PaymentParams;
import com.skplanet.dodo.pdu.Response;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;

/**
 * Each instance serves one flow. The shared fields below are filled by whichever onCreate branch
 * runs and are read by the key, web-client and lifecycle callbacks.
 */
public class HiveIAPActivity extends Activity {

	/**
	 * Set once in onCreate from the intent action and stays null for an unknown action, which
	 * finishes at once. Back-key handling and every local-page fallback read it.
	 */
	Constants.Action.ACTIVITY_ACTION_NAME ACTION_STATE;

	/**
	 * Created in onCreate before any branch so onPageStarted and onDestroy can use it. It holds
	 * the pending 10-second page check.
	 */
	Handler mHandler = null;
	/**
	 * Set only by the payment and charge-page branches. The store flows leave it null, which
	 * onKeyDown and onDestroy check for.
	 */
	WebView mWebView = null;
	/**
	 * Created only by createBaseView, so it is null outside the charge page. onPageFinished
	 * enables it or greys it out to match the web history.
	 */
	ImageView mBackButton = null;
	ImageView mCloseButton = null;
	/**
	 * Taken from the PlayStore singleton in the Play branch. onActivityResult passes results to
	 * it, and onDestroy drops it.
	 */
	PlayStoreHelper mHelper;
	
	
	private final static Logger logger = LoggerGroup.createLogger("HiveIAP");

	/**
	 * Scales every pixel's alpha by opacity/255 with DST_IN, which keeps the destination colour
	 * and multiplies its alpha by the source alpha. Only the low 8 bits of opacity count: 128
	 * gives colour 0x80000000, so an opaque pixel ends near alpha 128. An immutable bitmap is
	 * copied first, so the caller's image changes only when it was already mutable.
	 */
	private Bitmap adjustOpacity(Bitmap bitmap, int opacity) {
		Bitmap mutableBitmap = bitmap.isMutable() ? bitmap : bitmap
				.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(mutableBitmap);
		int colour = (opacity & 0xFF) << 24;
		canvas.drawColor(colour, PorterDuff.Mode.DST_IN);
		return mutableBitmap;
	}

	/**
	 * Turns each pixel pure black or white by weighted luminance and raises its alpha by 200,
	 * capped at 255. Here y walks columns and x walks rows, matching getPixel(column, row). The
	 * size is read from the source bitmap, which has the same dimensions as the copy.
	 */
	private Bitmap convertBlackNWhite(Bitmap bitmap) {
		Bitmap mutableBitmap = bitmap.isMutable() ? bitmap : bitmap
				.copy(Bitmap.Config.ARGB_8888, true);

		int color;
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int quantGray, alpha;
		for (int y = 0; y < width; y++) {
			for (int x = 0; x < height; x++) {
				color = mutableBitmap.getPixel(y, x);
				alpha = Color.alpha(color);
				// Example: pure red (255,0,0) gives about 76, which is not above 128, so it
				// becomes black. White gives 255 and stays white.
				quantGray = (int) ((Color.red(color) * 0.2999)
						+ (Color.green(color) * 0.587) + (Color.blue(color) * 0.114));
				if (quantGray > 128)
					quantGray = 255;
				else
					quantGray = 0;
				// A pixel with alpha 0 ends at 200, and any pixel at 55 or above ends fully
				// opaque.
				alpha += 200;
				if (alpha > 255)
					alpha = 255;

				// convert image to black & white
				mutableBitmap.setPixel(y, x,
						Color.argb(alpha, quantGray, quantGray, quantGray));
			}
		}
		return mutableBitmap;
	}

	/**
	 * Stacks a row holding the back and close buttons above the given web view, filling the
	 * screen. Back only steps through the web history, and close finishes the activity. The
	 * buttons are also kept in mBackButton and mCloseButton so that onPageFinished can update
	 * back.
	 */
	private View createBaseView(Context ctx, final WebView webView, Bitmap back,
			Bitmap close) {
		LinearLayout mainLayout = new LinearLayout(ctx);
		mainLayout.setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setGravity(Gravity.TOP);

		LinearLayout buttonLayout = new LinearLayout(ctx);
		buttonLayout.setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
		buttonLayout.setGravity(Gravity.CENTER_HORIZONTAL
				| Gravity.CENTER_VERTICAL);

		mBackButton = new ImageView(ctx);
		// Both buttons use weight 1 with MATCH_PARENT width, so they split the row evenly.
		LayoutParams backButtonParam = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
		mBackButton.setLayoutParams(backButtonParam);
		mBackButton.setImageBitmap(back);
		mBackButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (webView.canGoBack()) {
					webView.goBack();
				}
			}
		});

		mCloseButton = new ImageView(ctx);
		LayoutParams closeButtonParam = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
		mCloseButton.setLayoutParams(closeButtonParam);
		mCloseButton.setImageBitmap(close);
		mCloseButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		buttonLayout.addView(mBackButton);
		buttonLayout.addView(mCloseButton);

		mainLayout.addView(buttonLayout);
		// Added after the button row, so the vertical layout places the page below the buttons.
		mainLayout.addView(webView);

		return mainLayout;
	}

	/**
	 * Builds the web view with JavaScript on, this class's client, and a chrome client that shows
	 * JavaScript alerts as native dialogs, then chooses what to load. For the payment action with
	 * no URL it loads the local payment HTML. Otherwise a non-empty postData sends a POST of its
	 * UTF-8 bytes, and an empty one does a plain load of the URL. ACTION_STATE must be set before
	 * this call, since the local-page choice reads it.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private WebView createWebView(String url, String postData) {
		WebView webView = new WebView(this);
		webView.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		// Scale 0 leaves the initial zoom to the WebView default.
		webView.setInitialScale(0);
		webView.setPadding(0, 0, 0, 0);
		WebSettings webSettings = webView.getSettings();

		webSettings.setBuiltInZoomControls(true);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewCallBack());

		// The cache is bypassed only above API 18; lower versions keep the default cache mode.
		if (18 < Build.VERSION.SDK_INT) {
			webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		}

		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					final JsResult result) {
				// The dialog cannot be cancelled, so the page waits on the alert until OK confirms
				// the result. Returning true tells WebView that the alert is handled here.
				new AlertDialog.Builder(HiveIAPActivity.this)
						.setTitle("AlertDialog")
						.setMessage(message)
						.setPositiveButton(android.R.string.ok,
								new AlertDialog.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										result.confirm();
									}
								}).setCancelable(false).create().show();
				return true;
			}
		});

		if(TextUtils.isEmpty(url) && ACTION_STATE == Constants.Action.ACTIVITY_ACTION_NAME.PAYMENT_ACTION) {
			logger.d("[HiveIAP] HiveIAPActivity webview local loadData");
			
			String localHtmlSource = HiveIAPWordCatalog.getShowPaymentLocalHTMLSource(getApplicationContext(), HiveIAP.gameLanguage);
			// Before Jelly Bean, a raw % in data passed to loadData can be read as an escape. Each
			// % is therefore replaced by the entity &#37;, which the page renders as %. From Jelly
			// Bean on, the charset is named in the MIME type instead.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				localHtmlSource = localHtmlSource.replaceAll("%", "&#37;");
			} 
			
			webView.loadData(localHtmlSource, Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? "text/html;charset=UTF-8" : "text/html", "UTF-8");
			
		} else if (!TextUtils.isEmpty(postData)) {
			byte[] postBytes = null;
			try {
				// UTF-8 is a charset every Java platform must support, so the catch below is not
				// expected to run.
				postBytes = postData.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				logger.w("[HiveIAP] HiveIAPActivity createWebView error: " + e.toString());
			}

			logger.d("[HiveIAP] HiveIAPActivity webview postUrl: " + url + ", postData: " + postData);
			webView.postUrl(url, postBytes);
		} else {
			logger.d("[HiveIAP] HiveIAPActivity webview loadUrl: " + url);
			webView.loadUrl(url);
		}
		return webView;
	}

    /**
     * Offers the result to the Play helper first so the flow started in
     * playStoreLaunchPurchaseFlow can complete. The default handling runs only when there is no
     * helper or the helper does not claim the request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	logger.v("[HiveIAP] HiveIAPActivity onActivityResult: requestCode " + requestCode + ", resultCode " + resultCode + ", data " + data);
            if (mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, data)) {
                logger.i("[HiveIAP] PlayStoreActivity onActivityResult handled by IABUtil.");
        	} else {
        		super.onActivityResult(requestCode, resultCode, data);
        	}
    }
	
	@Override
	public void onConfigurationChanged(Configuration config) {
		logger.v("[HiveIAP] HiveIAPActivity onConfigurationChanged");

		super.onConfigurationChanged(config);
	}

	/**
	 * Chooses one of five flows by comparing the intent action with each ACTIVITY_ACTION_NAME
	 * value, and finishes at once if none matches. Each branch reads its inputs from the intent
	 * extras. The web branches set a content view; the store branches set none and finish from
	 * their callbacks.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.v("[HiveIAP] HiveIAPActivity onCreate: " + getIntent().getAction());

		// Created before the branches because onPageStarted posts to it as soon as a page begins
		// loading.
		mHandler = new Handler();
		
		if (TextUtils.equals(getIntent().getAction(), ACTIVITY_ACTION_NAME.PAYMENT_ACTION.getValue())) {
			// Set before createWebView, which reads it to decide whether to load the local page.
			ACTION_STATE = ACTIVITY_ACTION_NAME.PAYMENT_ACTION;
			
			String marketSelectUrl = getIntent().getExtras().getString("market_select_url");
			String postData = getIntent().getExtras().getString("market_select_body_data");
			logger.v("[HiveIAP] HiveIAPActivity marketSelectUrl: " + marketSelectUrl + ", market_select_body_data: " + postData);

			// An empty market_select_url makes createWebView load the local payment page instead.
			mWebView = createWebView(marketSelectUrl, postData);

			setContentView(mWebView);
		} else if(TextUtils.equals(getIntent().getAction(), 
				ACTIVITY_ACTION_NAME.PLAYSTORE_ACTION.getValue())) {
			ACTION_STATE = ACTIVITY_ACTION_NAME.PLAYSTORE_ACTION;
			
			PlayStore playStore = PlayStore.getInstance(this, null);
			// With no PlayStore instance the activity ends without calling any listener.
			if(playStore != null) {
				mHelper = playStore.getGooglePlayHelper();
				final OnPlayStorePurchaseFinishedListener purchaseListener = playStore.getOnPurchaseFinishedListener();
				
				final String pid = getIntent().getExtras().getString("hiveiap_pid");
				final String marketPid = getIntent().getExtras().getString("hiveiap_marketPid");
				final String developerPayload = getIntent().getExtras().getString("hiveiap_developer_payload");
				
				// mHelper is assigned just above, and this call starts the flow through it.
				playStoreLaunchPurchaseFlow(pid, marketPid, developerPayload, purchaseListener);
			} else {
				logger.e("[HiveIAP] PlayStoreActivity onCreate failed");
				finish();
			}
		} else if (TextUtils.equals(getIntent().getAction(), ACTIVITY_ACTION_NAME.LEBISTORE_ACTION.getValue())) {
			ACTION_STATE = ACTIVITY_ACTION_NAME.LEBISTORE_ACTION;
			
			String chargeUrl = getIntent().getExtras().getString("show_charge_url");
			String bodyData = getIntent().getExtras().getString("show_charge_body_data");
			logger.i("[HiveIAP] LebiStoreActivity mChargeUrl: " + chargeUrl);
			logger.i("[HiveIAP] LebiStoreActivity mBodyData: " + bodyData);
			
			Bitmap back = BitmapFactory.decodeResource(getResources(),
					android.R.drawable.ic_media_rew);
			Bitmap close = BitmapFactory.decodeResource(getResources(),
					android.R.drawable.ic_menu_close_clear_cancel);
			// Only the close icon is thresholded. The back icon is drawn as decoded and later
			// tinted grey while there is no history.
			close = convertBlackNWhite(close);

			mWebView = createWebView(chargeUrl, bodyData);

			View baseView = createBaseView(this, mWebView, back, close);

			setContentView(baseView);
		} else if(TextUtils.equals(getIntent().getAction(), ACTIVITY_ACTION_NAME.ONESTORE_PRODUCTINFO_ACTION.getValue())) {
			ACTION_STATE = ACTIVITY_ACTION_NAME.ONESTORE_PRODUCTINFO_ACTION;
			
			OneStore oneStore = OneStore.getInstance(this, null);
			// The listener comes from the OneStore singleton and receives the product info when
			// the request ends.
			OnOneStoreProductInfoFinishedListener onProductInfoFinishedListener = oneStore.getOnProductInfoFinishedListener();
			
			final String marketAppId = getIntent().getExtras().getString("hiveiap_onestore_marketappid");
			final boolean isDevelop = getIntent().getExtras().getBoolean("hiveiap_onestore_isdevelop");
			
			oneStoreSendProductInfoRequest(marketAppId, isDevelop, onProductInfoFinishedListener);
		} else if(TextUtils.equals(getIntent().getAction(), ACTIVITY_ACTION_NAME.ONESTORE_PURCHASE_ACTION.getValue())) {
			ACTION_STATE = ACTIVITY_ACTION_NAME.ONESTORE_PURCHASE_ACTION;

			OneStore oneStore = OneStore.getInstance(this, null);
			OnOneStorePurchaseFinishedListener oneStorePurchaseFinishedListener = oneStore.getOnPurchaseFinishedListener();
			
			final String oneStoreMarketAppId = getIntent().getExtras().getString("hiveiap_onestore_marketappid");
			final String oneStorePid = getIntent().getExtras().getString("hiveiap_onestore_pid");
			final String oneStoreMarketPid = getIntent().getExtras().getString("hiveiap_onestore_market_pid");
			final boolean oneStoreIsDevelop = getIntent().getExtras()
					.getBoolean("hiveiap_onestore_isdevelop");
			
			// The payment result is delivered to the singleton's purchase listener from the
			// callbacks in oneStoreSendPaymentRequest.
			oneStoreSendPaymentRequest(oneStoreMarketAppId, oneStorePid, oneStoreMarketPid, oneStoreIsDevelop, oneStorePurchaseFinishedListener);
		} else {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		logger.v("[HiveIAP] HiveIAPActivity onDestroy");

		mHelper = null;
		// The pending page checks and the web view go with the activity.
		mHandler.removeCallbacksAndMessages(null);
		// The null check covers the store flows, which never create a web view.
		if (mWebView != null) {
			mWebView.destroy();
		}
		super.onDestroy();
	}

	/**
	 * Back steps through the web history when there is any. With no history it closes the activity
	 * in every flow except the payment page, where the key is consumed and nothing happens. Other
	 * keys fall through to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			logger.v("[HiveIAP] HiveIAPActivity onKeyDown: ACTION_DOWN");
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (mWebView != null && mWebView.canGoBack()) {
					mWebView.goBack();
				} else if (ACTION_STATE != ACTIVITY_ACTION_NAME.PAYMENT_ACTION) {
					finish();
				}

				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	class WebViewCallBack extends WebViewClient {
		/**
		 * Created on the first resource load and never reset. onPageFinished only dismisses it, so
		 * later loads do not show it again.
		 */
		ProgressDialog webProgressDialog = null;
		/**
		 * True from onPageStarted until onPageFinished; the delayed check reads it when it runs.
		 */
		boolean webViewTimeoutFlag = false;

		@Override
		public void onLoadResource(WebView view, String url) {
			if (webProgressDialog == null) {
				webProgressDialog = new ProgressDialog(HiveIAPActivity.this);
				webProgressDialog.setMessage("loading...");
				webProgressDialog.setCancelable(true);
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						webProgressDialog.show();
					}
				});
			}
			super.onLoadResource(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			logger.d("[HiveIAP] HiveIAPActivity WebViewCallBack onPageFinished url: " + url);

			// Clearing the flag here is what stops the pending 10-second check from loading the
			// fallback.
			webViewTimeoutFlag = false;
			if (webProgressDialog != null && webProgressDialog.isShowing()) {
				webProgressDialog.dismiss();
			}
			// Uses mWebView rather than view; in both web flows they are the same instance.
			if (mWebView.canGoBack()) {
				if (mBackButton != null) {
					mBackButton.setEnabled(true);
					mBackButton.getDrawable().clearColorFilter();
				}
			} else {
				if (mBackButton != null) {
					mBackButton.setEnabled(false);
					// DKGRAY with SRC_ATOP tints only the icon's visible pixels, keeping its shape
					// while marking back as unavailable.
					mBackButton.getDrawable().setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_ATOP);
				}
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			logger.d("[HiveIAP] HiveIAPActivity onPageStarted url : " + url);

			webViewTimeoutFlag = true;

			// falls back to the local payment page if loading takes too long
			Runnable r = new Runnable() {

				@Override
				public void run() {
					// Loading the local page starts a new page, whose own onPageStarted posts a
					// fresh check.
					if(webViewTimeoutFlag && ACTION_STATE == ACTIVITY_ACTION_NAME.PAYMENT_ACTION) {
						final String localHtmlSource = HiveIAPWordCatalog.getShowPaymentLocalHTMLSource(getApplicationContext(), HiveIAP.gameLanguage);
						
						mWebView.loadData(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? localHtmlSource.replaceAll("%", "&#37;") : localHtmlSource, 
								Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? "text/html;charset=UTF-8" : "text/html", "UTF-8");
					}
				}
			};

			// Every page start replaces the earlier page's check with its own for 10000 ms (10 s)
			// later. The check reads the flag only when it runs, so a page that has started but not
			// finished at that moment triggers the fallback. Only the payment action falls back.
			mHandler.removeCallbacksAndMessages(null);
			mHandler.postDelayed(r, 10000);

			super.onPageStarted(view, url, favicon);
		}

		/**
		 * Called by older WebView versions for load errors. For the payment action it replaces the
		 * failed page with the local payment HTML, prepared the same way as in createWebView.
		 */
		@Deprecated
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			logger.w("[HiveIAP] HiveIAPActivity (Deprecated) onReceivedError errorCode: " + errorCode + ", " + description + ", failingUrl: " + failingUrl);
			if (ACTION_STATE == ACTIVITY_ACTION_NAME.PAYMENT_ACTION) {
				String localHtmlSource = HiveIAPWordCatalog.getShowPaymentLocalHTMLSource(getApplicationContext(), HiveIAP.gameLanguage);
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					localHtmlSource = localHtmlSource.replaceAll("%", "&#37;");
				} 
				
				view.loadData(localHtmlSource, Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? "text/html;charset=UTF-8" : "text/html", "UTF-8");

			} else {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		}

		/**
		 * This API 23 form also reports failures of subresources, so only main-frame errors
		 * trigger the fallback. A failed image or script leaves the page in place.
		 */
		@TargetApi(23)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			if(request.isForMainFrame()) {
				logger.w("[HiveIAP] HiveIAPActivity onReceivedError errorCode: " + error.getErrorCode() + ", " + error.getDescription() + ", failingUrl: " + request.getUrl());
				if (ACTION_STATE == ACTIVITY_ACTION_NAME.PAYMENT_ACTION) {
					String localHtmlSource = HiveIAPWordCatalog.getShowPaymentLocalHTMLSource(getApplicationContext(), HiveIAP.gameLanguage);
					if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						localHtmlSource = localHtmlSource.replaceAll("%", "&#37;");
					} 
					
					view.loadData(localHtmlSource, Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? "text/html;charset=UTF-8" : "text/html", "UTF-8");
				} else {
					super.onReceivedError(view, request, error);
				}
			} else {
				super.onReceivedError(view, request, error);
			}
		}
		
		/**
		 * Only logs HTTP error statuses; such responses still render and do not trigger the
		 * fallback.
		 */
		@TargetApi(23)
		@Override
		public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
			logger.d("[HiveIAP] HiveIAPActivity onReceivedHttpError statusCode: " + errorResponse.getStatusCode() + ", failingUrl: " + request.getUrl());
			super.onReceivedHttpError(view, request, errorResponse);
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			logger.d("[HiveIAP] HiveIAPActivity shouldOverrideUrlLoading url : " + url);
			
			boolean returnValue = true;
			
			if (url == null) {
				return super.shouldOverrideUrlLoading(view, url);
			}
			
			try {
				Uri uri = Uri.parse(url);
				if(TextUtils.equals("c2s", uri.getScheme()) && TextUtils.equals("marketSelectResult", uri.getHost())) {
					String marketName = uri.getQueryParameter("result");
					logger.d("[HiveIAP] HiveIAPActivity queryParameterName : " + marketName);
					
					HiveIAPResult hiveIAPResult = null;
					int marketNumber = 0;
					if(TextUtils.equals("apple", marketName)) {
						hiveIAPResult = new HiveIAPResult(HiveIAP.HIVEIAP_RESULT_OK, "[HiveIAP] showPayment scheme success: apple");
						marketNumber = HiveIAP.MARKET_ID_APPLE_APPSTORE;
					} else if(TextUtils.equals("google", marketName)) {
						hiveIAPResult = new HiveIAPResult(HiveIAP.HIVEIAP_RESULT_OK, "[HiveIAP] showPayment scheme success: google");
						marketNumber = HiveIAP.MARKET_ID_GOOGLE_PLAYSTORE;
					} else if(TextUtils.equals("lebi", marketName)) {
						hiveIAPResult = new HiveIAPResult(HiveIAP.HIVEIAP_RESULT_OK, "[HiveIAP] showPayment scheme success: lebi");
						marketNumber = HiveIAP.MARKET_ID_DALDAVEL_LEBI;
					} else if(TextUtils.equals("onestore", marketName)) {
						hiveIAPResult = new HiveIAPResult(HiveIAP.HIVEIAP_RESULT_OK, "[HiveIAP] showPayment scheme success: onestore");
						marketNumber = HiveIAP.MARKET_ID_LOCAL_ONESTORE;
					} else {
						hiveIAPResult = new HiveIAPResult(HiveIAP.HIVEIAP_RESULT_FAIL, "[HiveIAP] showPayment scheme fail: " + marketName);
						marketNumber = 0;
					}
					
					HiveIAP.getInstance(getApplicationContext()).internalOnShowPaymentListener.onMarketListener(hiveIAPResult, marketNumber);
					
					HiveIAPActivity.this.finish();
				} else {
					// Any other URL gets the default decision and loads normally.
					returnValue = super.shouldOverrideUrlLoading(view, url);
				}
			} catch (Exception e) {
				// The listener call is inside the try, so an exception it throws also ends here,
				// and the default decision is returned.
				logger.w("[HiveIAP] HiveIAPActivity url scheme error: " + e.toString());
				returnValue = super.shouldOverrideUrlLoading(view, url);
			}

			return returnValue;
		}
	}
	
	/**
	 * Starts a OneStore payment for marketPid and reports the outcome to purchaseListener from
	 * onResponse, from onError, or when no request id comes back, then exits the plugin and
	 * finishes. isDevelop selects the plugin's development or release mode. Codes reported: 0 for
	 * success; -1008 for a missing or unparseable body or an empty request id; -1006 for cancel;
	 * -1009 for other failures.
	 */
	void oneStoreSendPaymentRequest(final String marketAppId, final String pid, final String marketPid, boolean isDevelop, final OnOneStorePurchaseFinishedListener purchaseListener) {
		logger.i("[HiveIAP] OneStoreActivity oneStoreSendPaymentRequest - marketAppId: " + marketAppId + ", pid: " + pid + ", marketPid: " + marketPid + ", isStaging: " + isDevelop);
		
		PaymentParams params = new PaymentParams.Builder(marketAppId, marketPid).build();
		
		final IapPlugin oneStoreIapPlugin = IapPlugin.getPlugin(HiveIAPActivity.this, isDevelop ? "development" : "release");
		String reqId = oneStoreIapPlugin.sendPaymentRequest(new RequestCallback() {
			
			@Override
			public void onResponse(IapResponse response) {
				logger.i("[HiveIAP] OneStore requestPurchaseItem : onResponse");

				HiveIAPResult purchaseResult = null;
				String purchaseData = null;
				
				// A null or empty body skips parsing and is reported as -1008.
				if (response != null && response.getContentLength() > 0) {
					
					Response responsePaymentData = ConverterFactory.getConverter().fromJson(response.getContentToString());

					if (responsePaymentData == null) {
						logger.w("[HiveIAP] OneStore onResponse() invalid response data");
						purchaseResult = new HiveIAPResult(-1008,
								"[HiveIAP] OneStore onResponse() invalid response data");
					} else {
						StringBuffer message = new StringBuffer("requestPurchaseItem - onResponse() From: \n----------\n");						
						message.append(response.getContentToString())
								.append("\n----------\n")
								.append("To:" + responsePaymentData.toString())
								.append("\n----------");
						logger.i("[HiveIAP] OneStore " + message.toString());
						
						// Only code "0000" counts as success. Properties are loaded before being
						// set and stored, so the write starts from the saved values. The write
						// records the market, game pid and raw response as the purchase
						// transaction before the listener hears of it.
						if (TextUtils.equals("0000", responsePaymentData.result.code)) {
							logger.i("[HiveIAP] OneStore onResponse() response code success");

							HiveIAPProperties.getInstance(getApplicationContext()).loadProperties();
							HiveIAPProperties.getInstance(getApplicationContext()).setProperty("purchase_transaction", 
									HiveIAPProperties.PURCHASE_TRANSACTION_VALUE_LOCAL_ONESTORE);
							HiveIAPProperties.getInstance(getApplicationContext()).setProperty("purchase_transaction_game_pid", pid);
							HiveIAPProperties.getInstance(getApplicationContext()).setProperty("purchase_transaction_onestore_response", response.getContentToString());
							HiveIAPProperties.getInstance(getApplicationContext()).storeProperties();
							
							purchaseData = response.getContentToString();
							purchaseResult = new HiveIAPResult(0, "[HiveIAP] OneStore purchase success");
						} else if (TextUtils.equals("9100", responsePaymentData.result.code)
								|| TextUtils.equals("9200", responsePaymentData.result.code)
								|| TextUtils.equals("9300", responsePaymentData.result.code)) {
							// Codes 9100, 9200 and 9300 are all reported as cancel (-1006). Any
							// other code becomes -1009, carrying the code and message.
							logger.d("[HiveIAP] OneStore Failed to request to purchase a item - user cancel");
							purchaseResult = new HiveIAPResult(-1006, "[HiveIAP] OneStore Failed to request to purchase a item - user cancel");
						} else {
							logger.w("[HiveIAP] OneStore Failed to request to purchase a item");
							purchaseResult = new HiveIAPResult(-1009, "[HiveIAP] OneStore Failed to request to purchase a item: " + responsePaymentData.result.code + ", " + responsePaymentData.result.message);
						}
					}
				} else {
					logger.w("[HiveIAP] OneStore onResponse() response data is null.");
					purchaseResult = new HiveIAPResult(-1008, "[HiveIAP] OneStore onResponse() response data is null.");
				}
				
				// The listener is called before the plugin exits and the activity finishes;
				// purchaseData is non-null only on success.
				purchaseListener.onOneStorePurchaseFinishedListener(purchaseResult, pid, marketPid, purchaseData);
				oneStoreIapPlugin.exit();
				
				finish();
			}
			
			@Override
			public void onError(String identifier, String errCode, String errMsg) {
				logger.w("[HiveIAP] OneStore requestPurchaseItem : onError() identifier: " + identifier + " code: " + errCode + " msg: " + errMsg);
				
				HiveIAPResult internalPurchaseFinishedResult = null;
				// Error code "-101" is mapped to cancel (-1006); every other onError code becomes
				// -1009.
				if(TextUtils.equals("-101", errCode)) {
					internalPurchaseFinishedResult = new HiveIAPResult(-1006, "[HiveIAP] OneStore requestPurchaseItem - user cancel");
				} else {
					internalPurchaseFinishedResult = new HiveIAPResult(-1009, "[HiveIAP] OneStore requestPurchaseItem : onError() identifier: " + identifier + " code: " + errCode + " msg: " + errMsg);
				}
				
				purchaseListener.onOneStorePurchaseFinishedListener(internalPurchaseFinishedResult, pid, marketPid, null);
				oneStoreIapPlugin.exit();
				
				finish();
			}
		}, params);
		// An empty request id is treated as failure and reported as -1008 at once.
		if (TextUtils.isEmpty(reqId)) {
			logger.w("[HiveIAP] OneStore requestPurchaseItem : request failure : RequestId is invalid");
			
			purchaseListener.onOneStorePurchaseFinishedListener(new HiveIAPResult(-1008, "[HiveIAP] OneStore requestPurchaseItem : request failure : RequestId is invalid"), pid, marketPid, null);
			oneStoreIapPlugin.exit();
			
			finish();
		} else {
			logger.i("[HiveIAP] OneStore requestPurchaseItem - requestId : " + reqId);			
		}
	}

	
	/**
	 * Asks OneStore for the product info of marketAppId, with ProcessType FOREGROUND_IF_NEEDED.
	 * The parsed Response is passed on only when its code is "0000" and result.product is
	 * non-null. An empty or unparseable body, or an empty request id, gives HIVEIAP_BAD_RESPONSE.
	 * An error code, a missing product or onError gives HIVEIAP_RESPONSE_FAIL. Every failure
	 * passes a null response, and every path exits the plugin and finishes.
	 */
	void oneStoreSendProductInfoRequest(final String marketAppId, boolean isDevelop, final OnOneStoreProductInfoFinishedListener listener) {
		logger.i("[HiveIAP] OneStoreActivity oneStoreSendProductInfoRequest - marketAppId: " + marketAppId + ", isStaging: " + isDevelop);
		
		final IapPlugin oneStoreIapPlugin = IapPlugin.getPlugin(HiveIAPActivity.this, isDevelop ? "development" : "release");		
		String reqId = oneStoreIapPlugin.sendCommandProductInfo(
				new RequestCallback() {
					
					@Override
					public void onResponse(IapResponse response) {
						logger.i("[HiveIAP] OneStore requestCommand - request_product_info : onResponse()");
						
						Response responseProductInfo = null;
						if (response == null || response.getContentLength() == 0) {
							logger.w("[HiveIAP] OneStore onResponse() response data is null.");
							listener.onOneStoreProductInfoFinishedListener(new HiveIAPResult(HiveIAP.HIVEIAP_BAD_RESPONSE,
									"[HiveIAP] OneStore onResponse() response data is null."), null);
							oneStoreIapPlugin.exit();
							finish();
							return;
						} 
						
						// Parsing happens only after the empty-body check has returned early, so
						// the converter always receives content.
						responseProductInfo = ConverterFactory.getConverter().fromJson(response.getContentToString());
						if (responseProductInfo == null) {
							logger.w("[HiveIAP] OneStore response is null.");
							listener.onOneStoreProductInfoFinishedListener(new HiveIAPResult(HiveIAP.HIVEIAP_BAD_RESPONSE, "[HiveIAP] OneStore response is null."), null);
							oneStoreIapPlugin.exit();
							finish();
							return;
						} else {
							StringBuffer message = new StringBuffer("requestProductInfo - onResponse() From: \n----------\n");
							message.append(response.getContentToString())
									.append("\n----------\n")
									.append("To:" + responseProductInfo.toString())
									.append("\n----------");							
							logger.i("[HiveIAP] OneStore " + message.toString());
						}
						
						if (TextUtils.equals("0000", responseProductInfo.result.code)) {
							if(responseProductInfo.result.product != null) {
								logger.d("[HiveIAP] OneStore initialize success");
								
								listener.onOneStoreProductInfoFinishedListener(new HiveIAPResult(HiveIAP.HIVEIAP_RESULT_OK, "[HiveIAP] OneStore initialize success"), responseProductInfo);
								oneStoreIapPlugin.exit();
								
								finish();
							} else {
								logger.w("[HiveIAP] OneStore productList is null");
								listener.onOneStoreProductInfoFinishedListener(new HiveIAPResult(HiveIAP.HIVEIAP_RESPONSE_FAIL, "[HiveIAP] OneStore productList is null"), null);
								oneStoreIapPlugin.exit();
								
								finish();
							}
						} else {
							logger.w("[HiveIAP] OneStore requestProductInfo error: " + responseProductInfo.result.code + ", msg: " + responseProductInfo.result.message);
							listener.onOneStoreProductInfoFinishedListener(new HiveIAPResult(HiveIAP.HIVEIAP_RESPONSE_FAIL, "[HiveIAP] OneStore requestProductInfo error: " + responseProductInfo.result.code + ", msg: " + responseProductInfo.result.message), null);
							oneStoreIapPlugin.exit();
							
							finish();
						}
					}

					
					@Override
					public void onError(String identifier, String code, String msg) {
						logger.w("[HiveIAP] OneStore requestProductInfo : onError() identifier: "+identifier+" code: "+code+" msg: "+msg);
						
						listener.onOneStoreProductInfoFinishedListener(new HiveIAPResult(HiveIAP.HIVEIAP_RESPONSE_FAIL, "[HiveIAP] OneStore requestProductInfo : onError() identifier: "+identifier+" code: "+code+" msg: "+msg), null);
						oneStoreIapPlugin.exit();
						
						finish();
					}
				},
				ProcessType.FOREGROUND_IF_NEEDED, marketAppId);
		// An empty request id is reported as HIVEIAP_BAD_RESPONSE right away.
		if (TextUtils.isEmpty(reqId)) {
			logger.w("[HiveIAP] OneStore requestProductInfo : request failure : RequestId is invalid");
			listener.onOneStoreProductInfoFinishedListener(new HiveIAPResult(HiveIAP.HIVEIAP_BAD_RESPONSE, "[HiveIAP] OneStore requestProductInfo : request failure : RequestId is invalid"), null);
			oneStoreIapPlugin.exit();
			
			finish();
		} else {
			logger.i("[HiveIAP] OneStore requestProductInfo - requestId : " + reqId);
		}
	}
	
	/**
	 * Starts a Play purchase of marketPid through mHelper with a random request code, which
	 * onActivityResult later hands back to the helper. The callback maps response 7 (logged as
	 * item already owned) to -1004, -1005 (logged as user cancel) to -1006, and any other failure
	 * to -1009. On success it records the transaction before reporting 0 with the Purchase. An
	 * exception while starting is reported as -1000, and the activity finishes.
	 */
	@SuppressLint("TrulyRandom")
	void playStoreLaunchPurchaseFlow(final String pid, final String marketPid, String developerPayload, final OnPlayStorePurchaseFinishedListener purchaseListener) {
		try {
			logger.i("[HiveIAP] PlayStoreActivity developer payload "+developerPayload);
			
			SecureRandom generator = new SecureRandom();
			int randomNumber = generator.nextInt();
			
			if(randomNumber < 0) randomNumber = -randomNumber; // for avoiding invalid request code
			
			logger.i("[HiveIAP] PlayStoreActivity launchPurchaseFlow: " + marketPid);
			mHelper.launchPurchaseFlow(HiveIAPActivity.this, marketPid, randomNumber, new PlayStoreHelper.OnIabPurchaseFinishedListener() {
				
				@Override
				public void onIabPurchaseFinished(PlayStoreResult result, Purchase purchase) {
					logger.i("[HiveIAP] PlayStoreActivity onIabPurchaseFinished: " + result + ", purchase: " + purchase);
					
					HiveIAPResult internalPurchaseFinishedResult = null;
					
					if(result.isFailure()) {
						if(result.getResponse() == 7) {
							logger.d("[HiveIAP] PlayStoreActivity purchase BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED");
							
							internalPurchaseFinishedResult = new HiveIAPResult(-1004, "[HiveIAP] PlayStore need restore");
							purchaseListener.onPurchaseFinishedListener(internalPurchaseFinishedResult, pid, marketPid, null);
						} else if(result.getResponse() == -1005) {
							logger.d("[HiveIAP] PlayStoreActivity purchase user canceled");
							
							internalPurchaseFinishedResult = new HiveIAPResult(-1006, "[HiveIAP] PlayStore user canceled");
							purchaseListener.onPurchaseFinishedListener(internalPurchaseFinishedResult, pid, marketPid, null);
						} else {
							logger.d("[HiveIAP] PlayStoreActivity purchase failed: "+result.getResponse());
							
							internalPurchaseFinishedResult = new HiveIAPResult(-1009, "[HiveIAP] PlayStore purchase failed: code-"+result.getResponse() + ", " + result.toString());
							purchaseListener.onPurchaseFinishedListener(internalPurchaseFinishedResult, pid, marketPid, null);
						}
					} else {
						logger.d("[HiveIAP] PlayStoreActivity purchase successful");
						
						HiveIAPProperties.getInstance(getApplicationContext()).loadProperties();
						HiveIAPProperties.getInstance(getApplicationContext()).setProperty("purchase_transaction", 
								HiveIAPProperties.PURCHASE_TRANSACTION_VALUE_GOOGLE_PLAYSTORE);
						// The stored pid comes from the Purchase, while the listener receives the
						// pid passed in.
						HiveIAPProperties.getInstance(getApplicationContext()).setProperty("purchase_transaction_game_pid", purchase.getPid());
						HiveIAPProperties.getInstance(getApplicationContext()).storeProperties();
						
						purchaseListener.onPurchaseFinishedListener(new HiveIAPResult(0, "[HiveIAP] PlayStoreActivity purchase successful"), pid, marketPid, purchase);
					}

					// Runs after every outcome of the callback, so the activity closes once the
					// result is reported.
					finish();
				}
			}, developerPayload);
		} catch(Exception e) {
			logger.w("[HiveIAP] PlayStoreActivity launchPurchaseFlow exception: " + e.toString());
			purchaseListener.onPurchaseFinishedListener(new HiveIAPResult(-1000, "[HiveIAP] PlayStore launchPurchaseFlow exception: " + e.toString()), pid, marketPid, null);
			finish();
		}
	}
}
