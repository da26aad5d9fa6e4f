/*
 * Runs a purchase flow in which a page is loaded into a WebView with form data posted to it, while
 * a background thread repeatedly posts the pending order to a check URL until the reply starts
 * with OK, FAIL, RESTORE or anything other than WAIT. The pending order (pid, quantity, uid,
 * additionalInfo, progressTime) is saved through propertyUtil on every tick, so iapStoreStart can
 * resume a check that was cut off, using the saved tick count. Static fields link the two dialogs,
 * the checker thread and the UI-thread Handler that moves the progress bar. Restoring posts the
 * uid once and reports each order found in the JSON reply.
 */
package com.daldavel.module.inapp.thirdpartybilling;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.daldavel.module.inapp.DefaultBilling;
import com.daldavel.module.inapp.InAppCallback;

import java.net.ProxySelector;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EncodingUtils;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Billing back end built on DefaultBilling, from which it uses activity, propertyUtil, appid,
 * isUseTestServer, useRestoring, resultPostInApp and LogI.
 */
public class ThirdPartyBilling extends DefaultBilling {

	public static final String Ver = "2.9.2";

	/**
	 * These fields are static, so every instance shares one billing dialog, one progress dialog
	 * and one checker thread.
	 */
	private static Dialog billingDialog = null;
	private static ProgressDialog progressDialog = null;
	private static Thread progressThread = null;
	/**
	 * Set by isBilling() and cleared after each finished check; iapBuyItem reads this field
	 * directly rather than calling isBilling().
	 */
	private static boolean isBilling = true;
	/**
	 * Cleared by the progress dialog's cancel listener, which makes the checker loop exit at its
	 * next condition test.
	 */
	private static boolean isProgressThreadAlive = true;

	/**
	 * Seconds between checks once the first 120 ticks have passed.
	 */
	private static int resultCheckDelay = 10;
	/**
	 * Scales both the tick limit (18 * 10 = 180 ticks, about three minutes at one second each) and
	 * the progress bar (10 * tick / 18 reaches 100 at tick 180).
	 */
	private static int resultCheckLimitDelayNum = 18;

	/**
	 * English defaults; setLanguage overwrites these fields when the device country is "kr".
	 */
	private String Toast_BillingViewClose = "Checking buy item...";
	private String Toast_ProgressDialogCanceled = "Item buy canceled.";
	private String Toast_ProgressBuySuccess = "Item buy Success.";
	private String Toast_ProgressStoreStart = "Found previous progress.";
	private String Toast_ProgressClose = "Check progress timeout.";
	private String Toast_RestoreItemSuccess = "Item Restored.";
	private String Progress_Message = "Waiting for check buy item...";
	private String Progress_WebViewLoading = "Loading...";

	/**
	 * Shows a "Loading..." dialog while the first page loads and only then reveals the billing
	 * dialog.
	 */
	class WebViewCallBack extends WebViewClient {
		ProgressDialog webProgressDialog = null;

		public void onLoadResource(WebView view, String url) {
			// The loading dialog is created once per client and never reset to null, so only the
			// first page load shows it.
			if (webProgressDialog == null) {
				webProgressDialog = new ProgressDialog(activity);
				webProgressDialog.setMessage(Progress_WebViewLoading);
				webProgressDialog.setCancelable(false);
				webProgressDialog.show();
			}
			super.onLoadResource(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			LogI("url : " + url);
			// Because the loading dialog is not showing after its first dismissal, billingDialog
			// is shown just once, after the first page finishes.
			if (webProgressDialog != null) {
				if (webProgressDialog.isShowing()) {
					webProgressDialog.dismiss();
					billingDialog.show();
				}
			}
		}
	}

	/**
	 * Receives progressTime messages from the checker thread and updates the progress dialog on
	 * the thread it was created on.
	 */
	Handler progressHandler = null;

	public ThirdPartyBilling(Activity _activity) {
		super(_activity);

		VERSION = Ver;

		// Creating the Handler inside runOnUiThread ties it to the main thread's looper, so
		// progress updates from the worker can touch the dialogs.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				progressHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						int loopCnt = msg.getData().getInt("progressTime");
						LogI("progressTime : " + loopCnt);

						if (progressDialog != null) {
							progressDialog.setProgress(loopCnt);
							// At the maximum of 100 (tick 180), the billing page is cancelled,
							// which also runs its cancel listener, and a timeout toast is shown.
							if (loopCnt >= progressDialog.getMax()) {
								if (billingDialog != null) {
									if (billingDialog.isShowing())
										billingDialog.cancel();
								}
								Toast.makeText(activity, Toast_ProgressClose, Toast.LENGTH_SHORT).show();
							}
						}
					}
				};
			}
		});
	}

	/**
	 * Treats a pending order as present only when the saved additionalInfo is non-null and
	 * non-empty, and mirrors that answer into the static isBilling flag.
	 */
	private boolean isBilling() {
		boolean result = false;
		String additionalInfo = propertyUtil.getProperty("additionalInfo");
		if (additionalInfo == null) {
			LogI("isBilling : false");
			isBilling = false;
		} else if (additionalInfo.equals("")) {
			LogI("isBilling : false");
			isBilling = false;
		} else {
			LogI("isBilling : true");
			isBilling = true;
			result = true;
		}
		return result;
	}

	private Dialog onCreateBillingDialog(View view) {// creates the dialog holding
														// the purchase page

		Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Closing the purchase page (back key or timeout) brings back the progress dialog that
		// iapBuyItem hid, so the user sees the check continue.
		dialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Toast.makeText(activity, Toast_BillingViewClose, Toast.LENGTH_SHORT).show();
				progressDialog.show();
			}
		});

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		// With a null view the dialog is returned with no content.
		if (view != null)
			dialog.setContentView(view, params);

		return dialog;
	}

	/**
	 * Builds the horizontal 0..100 progress dialog; the order arguments are accepted but not read
	 * in this body.
	 */
	private ProgressDialog onCreateProgressDialog(final String pid, final int quantity, final String uid,
			final String additionalInfo) {// shown while the purchase result is checked

		ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setMessage(Progress_Message);
		dialog.setCancelable(true);
		dialog.setMax(100);
		// Cancelling only stops the checker loop; the thread then falls into its WAIT branch and
		// reports BUY_CANCELED.
		dialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				LogI("ProgressDialog Canceled");
				isProgressThreadAlive = false;
				Toast.makeText(activity, Toast_ProgressDialogCanceled, Toast.LENGTH_SHORT).show();
			}
		});

		return dialog;
	}

	/**
	 * Must run on the UI thread, since it creates and shows progressDialog before starting the
	 * checker thread.
	 */
	private void progressThread() {

		isProgressThreadAlive = true;
		final String pid = propertyUtil.getProperty("pid");
		final String quantityStr = propertyUtil.getProperty("quantity");
		int quantityTmp = 0;
		// A missing or empty saved quantity becomes 0; a non-numeric value throws
		// NumberFormatException here.
		if (quantityStr == null)
			quantityTmp = 0;
		else if (quantityStr.equals(""))
			quantityTmp = 0;
		else
			quantityTmp = Integer.valueOf(quantityStr);
		final int quantity = quantityTmp;
		final String uid = propertyUtil.getProperty("uid");
		final String additionalInfo = propertyUtil.getProperty("additionalInfo");

		LogI("progressThread pid : " + pid);
		LogI("progressThread quantity : " + quantityStr);
		LogI("progressThread uid : " + uid);
		LogI("progressThread additionalInfo : " + additionalInfo);

		progressDialog = onCreateProgressDialog(pid, quantity, uid, additionalInfo);

		progressDialog.show();

		// Interrupting the older thread only breaks its current sleep; that thread keeps looping,
		// since its loop does not test for interruption.
		if (progressThread != null) {
			if (progressThread.isAlive())
				progressThread.interrupt();
		}

		progressThread = new Thread(new Runnable() {
			@Override
			public void run() {
				int loopCnt = 0;
				String state = "WAIT";
				Bundle data = new Bundle();
				// Resuming starts from the saved tick count, so the three-minute limit covers the
				// whole purchase and not just this run.
				String progressTimeTmp = propertyUtil.getProperty("progressTime");
				if (progressTimeTmp != null) {
					if (!progressTimeTmp.equals("")) {
						loopCnt = Integer.valueOf(progressTimeTmp);
					}
				}
				// Quantity is passed as -1, but listPostDataBuilder does not put quantity into the
				// list.
				List<NameValuePair> listPostData = listPostDataBuilder(pid, -1, uid, additionalInfo, appid);
				// Stops on a non-WAIT reply, after 180 ticks, or when the dialog is cancelled.
				while (state.startsWith("WAIT") && loopCnt < (resultCheckLimitDelayNum * 10)
						&& isProgressThreadAlive == true) {
					loopCnt++;
					LogI("loopCnt : " + loopCnt);
					// Saving every tick lets a restarted app resume from iapStoreStart at the same
					// point.
					propertyUtil.setProperty("progressTime", String.valueOf(loopCnt));
					propertyUtil.storeProperty(null);

					// poll every 5 seconds for the first 120 seconds, then every resultCheckDelay seconds
					if (loopCnt < 120 && loopCnt % 5 == 0) {
						state = sendToPostList(listPostData,
								(isUseTestServer) ? Utility.getString(3) : Utility.getString(2));
						LogI("progressThread responeTmp : " + state);
					} else if (loopCnt % resultCheckDelay == 0) {
						state = sendToPostList(listPostData,
								(isUseTestServer) ? Utility.getString(3) : Utility.getString(2));
						LogI("progressThread responeTmp : " + state);
					}

					try {
						Thread.sleep(1000);
						// Integer scaling to the 0..100 bar: tick 90 gives 10 * 90 / 18 = 50.
						data.putInt("progressTime", (10 * loopCnt / resultCheckLimitDelayNum));
						Message msg = progressHandler.obtainMessage();
						msg.setData(data);
						progressHandler.sendMessage(msg);
					} catch (InterruptedException e) {
						e.printStackTrace();
						LogI("Thread Sleep Failed");
					}
				}
				// Each of the four recognised outcomes clears the saved order and resets isBilling
				// before reporting.
				progressDialog.dismiss();
				// Still WAIT here means the loop ended by timeout or cancellation.
				if (state.startsWith("WAIT")) {
					LogI("BUY_CANCELED");
					propertyUtil.setProperty("pid", "");
					propertyUtil.setProperty("quantity", "0");
					propertyUtil.setProperty("uid", "");
					propertyUtil.setProperty("additionalInfo", "");
					propertyUtil.setProperty("progressTime", "0");
					propertyUtil.storeProperty(null);
					isBilling = false;
					resultPostInApp(4, pid, quantity, uid, additionalInfo, "BUY_CANCELED");
				} else if (state.startsWith("OK")) {
					LogI("BUY_SUCCESS");
					propertyUtil.setProperty("pid", "");
					propertyUtil.setProperty("quantity", "0");
					propertyUtil.setProperty("uid", "");
					propertyUtil.setProperty("additionalInfo", "");
					propertyUtil.setProperty("progressTime", "0");
					propertyUtil.storeProperty(null);
					isBilling = false;
					resultPostInApp(2, pid, quantity, uid, additionalInfo, makeSuccessStateValue(additionalInfo));
					activity.runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(activity, Toast_ProgressBuySuccess, Toast.LENGTH_SHORT).show();
						}
					});
				} else if (state.startsWith("FAIL")) {
					LogI("BUY_FAILED");
					propertyUtil.setProperty("pid", "");
					propertyUtil.setProperty("quantity", "0");
					propertyUtil.setProperty("uid", "");
					propertyUtil.setProperty("additionalInfo", "");
					propertyUtil.setProperty("progressTime", "0");
					propertyUtil.storeProperty(null);
					isBilling = false;
					// A FAIL reply is reported as code 3 with a fixed error value.
					InAppCallback.ErrorStateValue errmsg = new InAppCallback.ErrorStateValue("c2s", "7", "Buy failed.");
					resultPostInApp(3, pid, quantity, uid, additionalInfo, errmsg);
				} else if (state.startsWith("RESTORE")) {
					// A RESTORE reply is reported with code 5, the same code iapRestoreItem uses.
					LogI("RESTORE_SUCCESS");
					propertyUtil.setProperty("pid", "");
					propertyUtil.setProperty("quantity", "0");
					propertyUtil.setProperty("uid", "");
					propertyUtil.setProperty("additionalInfo", "");
					propertyUtil.setProperty("progressTime", "0");
					propertyUtil.storeProperty(null);
					isBilling = false;
					resultPostInApp(5, pid, quantity, uid, additionalInfo, makeSuccessStateValue(additionalInfo));
				} else {
					// Any other reply, including the "100" and "500" codes from the senders, is
					// only logged and leaves the saved order and isBilling as they were, so a
					// later iapStoreStart resumes it.
					LogI("Wrong Return Value : " + state);
				}
			}

		});
		progressThread.start();
	}

	/**
	 * Returns a 41-slot array; callers pass the order key as tid, which lands in slot 9.
	 */
	private String[] makeSuccessStateValue(String tid) {

		int cpCode = 5;
		String storeCode = "ThirdParty";

		// market code, store code and order id; the other slots stay null
		String[] state = new String[41];

		state[0] = String.valueOf(cpCode);
		state[1] = storeCode;
		state[9] = tid;

		return state;
	}

	/**
	 * Form-encodes the pairs as UTF-8 and posts them through the default ProxySelector with 10 s
	 * connect and read timeouts.
	 */
	private String sendToPostList(List<NameValuePair> listPostData, String strUrl) {

		String responseTxt = "";
		try {
			HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 10000); // connection
																			// wait
																			// for
																			// 10s.
			HttpConnectionParams.setSoTimeout(httpParams, 10000); // Socket open
																	// wait for
																	// 10s.

			HttpClient httpClient = new DefaultHttpClient(httpParams);
			((DefaultHttpClient) httpClient).setRoutePlanner(new ProxySelectorRoutePlanner(httpClient.getConnectionManager().getSchemeRegistry(), ProxySelector.getDefault()));
			HttpPost httpPost = new HttpPost(strUrl);
			httpPost.setEntity(new UrlEncodedFormEntity(listPostData, HTTP.UTF_8));

			HttpResponse response = httpClient.execute(httpPost);
			HttpEntity resEntity = response.getEntity();

			// A reply with no body yields "100" and any exception yields "500"; neither starts
			// with WAIT, so either one ends the checker loop.
			if (resEntity != null) {
				responseTxt = EntityUtils.toString(resEntity);
				LogI("sendToPost RESPONSE : " + responseTxt);
			} else {
				responseTxt = "100";
			}
		} catch (Exception e) {
			e.printStackTrace();

			responseTxt = "500";
		}
		return responseTxt;
	}

	/**
	 * Same transport as sendToPostList, but posts an already built string as the raw body.
	 */
	private String sendToPostStr(String postData, String strUrl) {
		String responseTxt = "";
		try {
			HttpParams httpParameters = new BasicHttpParams();
			int timeoutConnection = 10000; // in ms
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection); // connection
																							// wait
																							// for
																							// 10s.
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutConnection); // Socket
																					// open
																					// wait
																					// for
																					// 10s.

			HttpClient httpClient = new DefaultHttpClient(httpParameters);
			((DefaultHttpClient) httpClient).setRoutePlanner(new ProxySelectorRoutePlanner(httpClient.getConnectionManager().getSchemeRegistry(), ProxySelector.getDefault()));
			HttpPost httpPost = new HttpPost(strUrl);

			StringEntity entity = new StringEntity(postData, HTTP.UTF_8);
			// The body is query-string text, yet it is labelled text/html.
			httpPost.setHeader("Content-type", "text/html");

			httpPost.setEntity(entity);

			HttpResponse response = httpClient.execute(httpPost);
			HttpEntity resEntity = response.getEntity();

			if (resEntity != null) {
				responseTxt = EntityUtils.toString(resEntity);
				LogI("sendToPost RESPONSE : " + responseTxt);
			} else {
				responseTxt = "100";
			}
		} catch (Exception e) {
			e.printStackTrace();

			responseTxt = "500";
		}
		return responseTxt;
	}

	/**
	 * Stores the app id, auto-verify flag and callback reference, applies the locale texts, and
	 * always returns 1.
	 */
	@Override
	protected int iapInitialize(String[] pids, String appid, boolean bAutoVerify, int refCB) {

		this.appid = appid;
		this.autoVerify = bAutoVerify;
		CallBackRef = refCB;
		setLanguage();
		return 1;
	}

	/**
	 * Clears the callback reference and app id.
	 */
	@Override
	protected void iapUninitialize() {

		CallBackRef = 0;
		appid = "";
	}

	/**
	 * Does nothing when checkNetworkState() fails.
	 */
	@Override
	protected void iapBuyItem(String pid, int quantity, String uid, String additionalInfo) {
		LogI("BuyItem");
		if (checkNetworkState()) {
			// With a pending check already flagged, this resumes it through iapStoreStart rather
			// than starting a new purchase.
			if (isBilling) {
				LogI("Found previous progress.");
				activity.runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(activity, Toast_ProgressStoreStart, Toast.LENGTH_SHORT).show();
					}
				});
				iapStoreStart();
			} else {
				// The order is saved before the page opens, so it can be recovered if the app
				// stops mid-purchase.
				propertyUtil.setProperty("pid", pid);
				propertyUtil.setProperty("quantity", String.valueOf(quantity));
				propertyUtil.setProperty("uid", uid);
				propertyUtil.setProperty("additionalInfo", additionalInfo);
				propertyUtil.setProperty("progressTime", "0");
				propertyUtil.storeProperty(null);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						String postData = strPostDataBuilder(pid, quantity, uid, additionalInfo, appid);
						View view = createBillingView(postData);

						billingDialog = onCreateBillingDialog(view);

						// The checker starts together with the page and its dialog is hidden
						// straight away; cancelling the billing dialog shows it again.
						progressThread();
						progressDialog.hide();
					}
				});
			}
		}
	}

	/**
	 * Finishing needs no work here, since outcomes are reported by the checker thread.
	 */
	@Override
	protected void iapBuyFinish() {
	}

	@Override
	protected void iapStoreEnd() {
		LogI("StoreEnd");
	}

	/**
	 * Resumes a saved check only when isBilling() finds a saved order key.
	 */
	@Override
	protected void iapStoreStart() {
		if (checkNetworkState()) {
			if (isBilling()) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(activity, Toast_ProgressStoreStart, Toast.LENGTH_SHORT).show();
						progressThread();
					}
				});
			}
		}
	}

	/**
	 * Posts the uid to the restore URL on a worker thread and reports every returned order with
	 * code 5.
	 */
	@Override
	protected void iapRestoreItem(final String uid) {

		LogI("RestoreItem");

		if (checkNetworkState()) {
			// useRestoring blocks a second request until the current one ends.
			if (useRestoring) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(activity, "Now being restored...", Toast.LENGTH_SHORT).show();
					}
				});
			} else {
				useRestoring = true;
				new Thread(new Runnable() {
					@Override
					public void run() {
						String strUrl = "";
						// With only uid given, the body is "&udid=<device id>&uid=<uid>".
						String postData = strPostDataBuilder(null, -1, uid, null, null);

						strUrl = (isUseTestServer) ? Utility.getString(5) : Utility.getString(4);
						String responseStr = sendToPostStr(postData, strUrl);
						LogI("iapRestoreItem, responseStr : " + responseStr);
						try {
							// Expects a JSON array of objects with itemcode, quantity and
							// orderkey; a reply such as "500" throws JSONException and is only
							// logged.
							JSONArray jArray = new JSONArray(responseStr);
							int loopCnt = jArray.length();
							for (int i = 0; i < loopCnt; i++) {
								resultPostInApp(5, jArray.getJSONObject(i).getString("itemcode"),
										jArray.getJSONObject(i).getInt("quantity"), uid,
										jArray.getJSONObject(i).getString("orderkey"),
										makeSuccessStateValue(jArray.getJSONObject(i).getString("orderkey")));
							}
							activity.runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(activity, Toast_RestoreItemSuccess, Toast.LENGTH_SHORT).show();
								}
							});
							useRestoring = false;
						} catch (JSONException e) {
							e.printStackTrace();
							LogI("RestoreItem Failed" + responseStr);
							// Cleared on both paths so a later restore is not blocked.
							useRestoring = false;
						}
					}
				}).start();
			}
		}
	}

	@Override
	protected void resume() {
	}

	@Override
	protected void pause() {
	}

	/**
	 * Joins the non-null fields as query text, appending values as given; for pid "gem", quantity
	 * 2, uid "u1", info "k" and appid "a" it gives
	 * "itemcode=gem&quantity=2&udid=<id>&uid=u1&orderkey=k&appid=a". Without a pid the text starts
	 * with "&".
	 */
	private String strPostDataBuilder(String pid, int quantity, String uid, String additionalInfo, String appid) {

		StringBuffer postData = new StringBuffer();

		if (pid != null)
			postData.append("itemcode=").append(pid);

		if (quantity > 0)
			postData.append("&quantity=").append(Integer.toString(quantity));

		if (uid != null) {
			postData.append("&udid=").append(GetUDID().toString());
			postData.append("&uid=").append(uid);
		}

		if (additionalInfo != null)
			postData.append("&orderkey=").append(additionalInfo);

		if (appid != null)
			postData.append("&appid=").append(appid);

		LogI("postDataBuilder : " + postData.toString());
		return postData.toString();
	}

	/**
	 * Always adds all five pairs, even null values; quantity is not included.
	 */
	private List<NameValuePair> listPostDataBuilder(String itemCode, int quantity, String uid, String orderKey,
			String appId) {
		List<NameValuePair> listPostData = new ArrayList<NameValuePair>();

		listPostData.add(new BasicNameValuePair("itemcode", itemCode));
		listPostData.add(new BasicNameValuePair("udid", GetUDID().toString()));

		listPostData.add(new BasicNameValuePair("uid", uid));
		listPostData.add(new BasicNameValuePair("orderkey", orderKey));
		listPostData.add(new BasicNameValuePair("appid", appId));

		return listPostData;
	}

	/**
	 * Creates a JavaScript-enabled WebView and POSTs the UTF-8 bytes of postData to the purchase
	 * page.
	 */
	private View createBillingView(String postData) {
		WebView browser = new WebView(activity);
		browser.getSettings().setBuiltInZoomControls(true);
		browser.getSettings().setUseWideViewPort(true);
		browser.setInitialScale(0);
		browser.setPadding(0, 0, 0, 0);
		browser.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		byte[] encodePostData = EncodingUtils.getBytes(postData, "UTF-8");
		// The client is attached before postUrl so the first load already shows the loading
		// dialog.
		browser.setWebViewClient(new WebViewCallBack());

		browser.getSettings().setJavaScriptEnabled(true);

		// Utility.getString picks the page URL by index: 1 for the test server, otherwise 0.
		String url = "";
		if (isUseTestServer)
			url = Utility.getString(1);
		else
			url = Utility.getString(0);

		browser.postUrl(url, encodePostData);
		return browser;
	}

	/**
	 * Compares the lower-cased country code, not the language, with "kr" and swaps in replacement
	 * texts, including the inherited Toast_NetworkInactive.
	 */
	private void setLanguage() {
		String locale = activity.getResources().getConfiguration().locale.getCountry().toLowerCase();
		if ("kr".equals(locale)) {
			Toast_BillingViewClose = "\uad6c\ub9e4 \uc544\uc774\ud15c \ud655\uc778\uc911...";
			Toast_ProgressDialogCanceled = "\uad6c\ub9e4\uac00 \ucde8\uc18c\ub418\uc5c8\uc2b5\ub2c8\ub2e4.";
			Toast_ProgressBuySuccess = "\uad6c\ub9e4\uc5d0 \uc131\uacf5\ud558\uc600\uc2b5\ub2c8\ub2e4.";
			Toast_ProgressStoreStart = "\uc774\uc804\uc5d0 \uc644\ub8cc\ud558\uc9c0 \ubabb\ud55c \uad6c\ub9e4\uacb0\uacfc\ub97c \uc870\ud68c\ud569\ub2c8\ub2e4.";
			Toast_ProgressClose = "\uad6c\ub9e4 \uc2dc\uac04\uc774 \uc885\ub8cc\ub418\uc5c8\uc2b5\ub2c8\ub2e4.";
			Toast_RestoreItemSuccess = "\uc544\uc774\ud15c\uc774 \ubcf5\uad6c\ub418\uc5c8\uc2b5\ub2c8\ub2e4.";
			Toast_NetworkInactive = "\ub124\ud2b8\uc6cc\ud06c\uac00 \ud65c\uc131\ud654\ub418\uc5b4\uc788\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4.";

			Progress_Message = "\uad6c\ub9e4\ud55c \uc544\uc774\ud15c \ud655\uc778\uc911...";
			Progress_WebViewLoading = "\ub85c\ub529 \uc911...";
		}
	}

}
