/*
 * Sends in-app purchase API calls to a gateway server as JSON in an HTTP POST and turns each reply
 * into a typed Response object. Callers use requestNetworkTask (worker thread, result posted to
 * the main looper) or synchronizedRequestNetworkTask (blocking); both build the body with
 * basePostBody, then internalRequestNetwork calls post and picks a Response subclass by command.
 * The gateway address is static state that setStaging switches and that is read at the moment of
 * each post, so it must be set before requests are made. A separate check, checkGoogleService,
 * reports through a listener whether the Play Store billing service can be bound.
 */
package com.daldavel.module.hiveiap;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.daldavel.module.hiveiap.Constants.Network.Gateway.REQUEST_NETWORK_API;
import com.daldavel.module.manager.ModuleData;
import com.daldavel.module.manager.ModuleManager;
import com.daldavel.module.util.Logger;
import com.daldavel.module.util.LoggerGroup;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Random;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HiveIAPNetwork {

	static final Logger logger = LoggerGroup.createLogger("HiveIAP");

	/**
	 * Target of every post; starts at the live gateway and is replaced only by setStaging.
	 */
	protected static String GATEWAY_TARGET_SERVER = "https://hiveiap.vendor.example/api/call";

	/**
	 * Maps the server state to a gateway address; LIVE_SERVER and any state not listed fall
	 * through to the live address.
	 */
	protected static void setStaging(ModuleManager.SERVER_STATE server_state) {
		switch (server_state) {
		case STAGING_SERVER:
			GATEWAY_TARGET_SERVER = "http://test-hiveiap.vendor.example/api/call";
			break;

		case SANDBOX_SERVER:
			//sandbox
			GATEWAY_TARGET_SERVER = "https://sandbox-hiveiap.vendor.example/api/call";
			break;

		case LIVE_SERVER:
		default:
			//Live
			GATEWAY_TARGET_SERVER = "https://hiveiap.vendor.example/api/call";
			break;
		}
	}

	/**
	 * Builds the common request body: the API name, market, app and device data, then the user's
	 * ids and session keys when a user is given, then the world. Every string goes through
	 * checkNull, so empty values still appear as JSON null keys.
	 */
	static JSONObject basePostBody(Context context, REQUEST_NETWORK_API requestCmd, HiveIAPUser user, JSONObject jsonExtend) throws JSONException {
		logger.i("[HiveIAPNetwork] basePostBody");

		// The caller's extension object is filled in place and returned, so its own keys travel
		// with the request; a key it shares with the base set is overwritten by the base value.
		JSONObject postJson = jsonExtend != null ? jsonExtend : new JSONObject();

		postJson.put("api", requestCmd.getValue());
		// A selected market of 0 is sent as JSON null rather than as the number 0.
		postJson.put("market_id", HiveIAP.selectedMarket == 0 ? JSONObject.NULL : HiveIAP.selectedMarket);
		postJson.put("appid", checkNull(ModuleData.getInstance(context).getAppID()));
		postJson.put("appversion", checkNull(ModuleData.getInstance(context).getAppVersion()));
		postJson.put("did", checkNull(ModuleData.getInstance(context).getDID()));
		postJson.put("country", checkNull(ModuleData.getInstance(context).getCountry()));
		postJson.put("language", checkNull(ModuleData.getInstance(context).getLanguage()));
		postJson.put("game_language", checkNull(HiveIAP.gameLanguage));
		postJson.put("mcc", checkNull(ModuleData.getInstance(context).getMobileCountryCode()));
		postJson.put("mnc", checkNull(ModuleData.getInstance(context).getMobileNetworkCode()));

		// Without a user the four id and session-key fields are left out entirely, not sent as
		// null.
		if (user != null) {
			postJson.put("vid", checkNull(user.getVid()));
			postJson.put("uid", checkNull(user.getUid()));
			postJson.put("vid_sessionkey", checkNull(user.getVidSessionkey()));
			postJson.put("uid_sessionkey", checkNull(user.getUidSessionkey()));
		}

		postJson.put("world", checkNull(HiveIAP.gameWorld));

		return postJson;
	}

	/**
	 * Shared by every call of checkGoogleService; each call replaces it, and onServiceConnected
	 * unbinds whatever connection is stored here at that moment.
	 */
	private static ServiceConnection mServiceConn;
	/**
	 * Reports through the listener whether billing is usable: false at once if the Play Store
	 * package is missing, the bind service does not resolve, or the query throws; otherwise the
	 * answer arrives later from the connection callbacks.
	 */
	static void checkGoogleService(final Context context, final OnCheckGoogleServiceFinishedListener listener) {
		logger.i("[HiveIAPNetwork] checkGoogleService");

		PackageManager pm = context.getPackageManager();

		try {
			// Only checks that the package is installed; the thrown NameNotFoundException is the
			// signal that it is not.
			pm.getPackageInfo("com.android.vending", 0);
		} catch(PackageManager.NameNotFoundException e) {
			logger.w("[HiveIAPNetwork] CheckGoogleService, Device does not have package com.android.vending");
			listener.onCheckGoogleServiceFinishedListener(false);
			return;
		}

		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				logger.w("[HiveIAPNetwork] CheckGoogleService, onServiceDisconnected");
				listener.onCheckGoogleServiceFinishedListener(false);
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				logger.i("[HiveIAPNetwork] CheckGoogleService, onServiceConnected");
				listener.onCheckGoogleServiceFinishedListener(true);
				// The binding exists only to prove the service answers, so it is released right
				// after reporting success.
				if (mServiceConn != null) {
					context.unbindService(mServiceConn);
				}
			}
		};

		// The intent is pinned to the Play Store package so only its billing service can match the
		// query and the bind.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		try {
			List<ResolveInfo> intentServices = context.getPackageManager().queryIntentServices(serviceIntent, 0);
			if (!intentServices.isEmpty()) {
				context.bindService(serviceIntent , mServiceConn , Context.BIND_AUTO_CREATE);
			} else {
				logger.w("[HiveIAPNetwork] CheckGoogleService, No matching google services");
				listener.onCheckGoogleServiceFinishedListener(false);
			}
		} catch (Exception e) {
			logger.w("[HiveIAPNetwork] CheckGoogleService, query google services exception");
			listener.onCheckGoogleServiceFinishedListener(false);
		}
	}

	interface OnCheckGoogleServiceFinishedListener {
		void onCheckGoogleServiceFinishedListener(boolean isServiceAvailable);
	}

	/**
	 * Runs one POST and wraps the outcome in the Response subclass for the command. Being static
	 * synchronized, it and post share the class lock, so requests from different threads go out
	 * one at a time.
	 */
	static synchronized Response internalRequestNetwork(int tid, REQUEST_NETWORK_API requestCmd, JSONObject jsonObject) {

		logger.i("[HiveIAPNetwork] [" + tid + "] internalRequestNetwork");

		String result = null;
		HiveIAPResult hiveIAPResult = null;
		// Exactly one of result and hiveIAPResult ends up non-null; the switch below uses that to
		// pick the string or the error constructor.
		try {
			result = post(tid, GATEWAY_TARGET_SERVER, jsonObject);
		}
		catch (JSONException e) {
			logger.w("[HiveIAPNetwork] [" + tid + "] post JSONException: " + e.toString());
			hiveIAPResult = new HiveIAPResult(HiveIAP.HIVEIAP_INVALID_JSON_FORMAT, e.toString());
		}
		catch (IllegalArgumentException e) {
			logger.w("[HiveIAPNetwork] [" + tid + "] post IllegalArgumentException: " + e.toString());
			hiveIAPResult = new HiveIAPResult(HiveIAP.HIVEIAP_INVALID_ARGUMENT, e.toString());
		}
		catch (IOException e) {
			logger.w("[HiveIAPNetwork] [" + tid + "] post IOException: " + e.toString());
			hiveIAPResult = new HiveIAPResult(HiveIAP.HIVEIAP_BAD_RESPONSE, e.toString());
		}
		catch (Exception e) {
			logger.w("[HiveIAPNetwork] [" + tid + "] post Exception: " + e.toString());
			hiveIAPResult = new HiveIAPResult(HiveIAP.HIVEIAP_UNKNOWN_ERROR, e.toString());
		}

		// Any command without its own case, such as a new enum value, gets a plain Response with
		// HIVEIAP_INVALID_ARGUMENT even when the post succeeded.
		Response response;
		switch (requestCmd) {
			case REQUEST_MARKET:
				response = result != null ? new ResponseMarket(result) : new ResponseMarket(hiveIAPResult);
				break;
			case REQUEST_SHOP:
				response = result != null ? new ResponseShop(result) : new ResponseShop(hiveIAPResult);
				break;
			case REQUEST_SHOP_BADGE:
				response = result != null ? new ResponseShopBadge(result) : new ResponseShopBadge(hiveIAPResult);
				break;
			case REQUEST_PURCHASE:
				response = result != null ? new ResponsePurchase(result) : new ResponsePurchase(hiveIAPResult);
				break;
			case REQUEST_PURCHASE_CHECK:
				response = result != null ? new ResponsePurchaseCheck(result) : new ResponsePurchaseCheck(hiveIAPResult);
				break;

			default:
				logger.w("[HiveIAPNetwork] [" + tid + "] internalRequestNetwork invalid requestCmd: " + requestCmd);
				hiveIAPResult = new HiveIAPResult(HiveIAP.HIVEIAP_INVALID_ARGUMENT, "[HiveIAPNetwork] [" + tid + "] invalid requestCmd: " + requestCmd);
				response = new Response(hiveIAPResult);
				break;
		}

		return response;
	}

	/**
	 * The URL and null-body checks throw IllegalArgumentException directly; everything inside the
	 * try, including the non-200 IOException, is rethrown as a plain Exception, which
	 * internalRequestNetwork maps to HIVEIAP_UNKNOWN_ERROR.
	 */
	private static synchronized String post(int tid, String url, JSONObject jsonData) throws IOException, IllegalArgumentException, Exception {
		URL postUrl;
		try {
			postUrl = new URL(url);
		} catch(MalformedURLException e) {
			throw new IllegalArgumentException("[HiveIAPNetwork] [" + tid + "] invalid url: " + url);
		}

		if (jsonData == null) {
			throw new IllegalArgumentException("[HiveIAPNetwork] [" + tid + "] invalid params: " + jsonData);
		}

		String jsonString = jsonData.toString();
		logger.v("[HiveIAPNetwork] [" + tid + "] Posting to " + postUrl);

		// Encoded with the platform default charset; its byte length, not the string length, sets
		// the fixed content length below.
		byte[] postData = jsonString.getBytes();

		OutputStream out;

		InputStream in = null;
		ByteArrayOutputStream response = null;
		HttpURLConnection conn = null;

		try
		{
			conn = (HttpURLConnection) postUrl.openConnection();
			// Only HTTPS connections get the custom hostname check; a plain http gateway skips it.
			if(conn instanceof HttpsURLConnection){
				HttpsURLConnection httpsConn = (HttpsURLConnection) conn;

				httpsConn.setHostnameVerifier(new HostnameVerifier() {
					@Override
					public boolean verify(String hostname, SSLSession session) {
						logger.d("[HiveIAPNetwork] hostname: " + hostname);
						logger.d("[HiveIAPNetwork] session: " + session.isValid());
						// the session must be valid and its certificate must match the host
						return session.isValid() && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
					}
				});

			}

			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);

			// Streams the body with a known Content-Length, so exactly postData.length bytes must
			// be written before the response is read.
			conn.setFixedLengthStreamingMode(postData.length);

			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "text/html");
			conn.setRequestProperty("Accept", "text/html");
			// 15 s to establish the connection, and 15 s for each wait on the reply.
			conn.setConnectTimeout(Constants.Network.TIMEOUT);
			conn.setReadTimeout(Constants.Network.TIMEOUT);

			// Closing the output stream finishes the request body; getResponseCode then sends it
			// and waits for the reply.
			out = conn.getOutputStream();
			out.write(postData);
			out.close();

			int status_code = conn.getResponseCode();
			String strStatusMessage = conn.getResponseMessage();

			logger.i("[HiveIAPNetwork] [" + tid + "] Post Response Message : " + strStatusMessage);
			// Any status other than 200, including other 2xx codes, counts as failure and no body
			// is read.
			if (status_code != HttpURLConnection.HTTP_OK) {
				throw new IOException("[HiveIAPNetwork] [" + tid + "] Post failed with error code " + status_code);
			}
			else {
				in = conn.getInputStream();

				int nLength = 0;
				byte[] buffer = new byte[8096];

				response = new ByteArrayOutputStream();
				// Reads the reply in 8096-byte chunks until read returns -1 at end of stream.
				while ((nLength = in.read(buffer)) > 0) {
					response.write(buffer, 0, nLength);
				}

				String result = response.toString();
				logger.i("[HiveIAPNetwork] [" + tid + "] Post Response data : " + result);
				return result;
			}
		}
		catch(Exception e) {
			throw new Exception("[HiveIAPNetwork] [" + tid + "] Post failed with exception: " + e.toString());
		}
		finally {
			// Cleanup runs on success and failure alike; close and disconnect errors are swallowed
			// so they cannot replace the real result or exception.
			if (in != null) {
				try {
					in.close();
				} catch(IOException ioe) {
				}
			}
			if (response != null) {
				try {
					response.close();
				} catch(IOException ioe) {
				}
			}
			if (conn != null) {
				try {
					conn.disconnect();
				} catch(Exception e) {
				}
			}
		}
	}

	/**
	 * Base reply holder: mResult is set by both constructors and is never null afterwards, mJson
	 * and mOriginalJson are filled only when a reply string was given.
	 */
	public static class Response {
		public HiveIAPResult mResult;
		public JSONObject mJson;
		public String mOriginalJson;

		/**
		 * Used for failures before any reply exists; a null result becomes HIVEIAP_BAD_RESPONSE.
		 */
		public Response(HiveIAPResult result) {
			if (result == null) {
				mResult = new HiveIAPResult(HiveIAP.HIVEIAP_BAD_RESPONSE, "bad response content");
			}
			else {
				mResult = result;
			}
		}

		/**
		 * Parses the reply and converts the server's "result" field to a local code. An empty
		 * string, invalid JSON, or a missing or non-integer "result" all end as -1008.
		 */
		public Response(String jsonString) {
			mOriginalJson = jsonString;
			try {
				if (TextUtils.isEmpty(mOriginalJson)) {
					mResult = new HiveIAPResult(-1008, "request network failed");
				}
				else {
					mJson = new JSONObject(mOriginalJson);

					int result_code = mJson.getInt("result");
					int resultCodeConvred;
					String resultMsg = mJson.optString("result_msg");
					// Example: {"result":0} gives 0 (success), {"result":1000008,"result_msg":"m"}
					// gives -1010 with message "m", and {"result":5} gives -1009 with an empty
					// message.
					switch (result_code) {
						case 0:
							resultCodeConvred = 0;
							break;
						case 1000008:
							resultCodeConvred = -1010;
							break;
						default:
							resultCodeConvred = -1009;
							break;
					}

					mResult = new HiveIAPResult(resultCodeConvred, resultMsg);
				}
			}
			catch (Exception e) {
				logger.w("create Response Exception: " + e.toString() + ", original: " + mOriginalJson);
				mResult = new HiveIAPResult(-1008, e.toString());
			}
		}

		/**
		 * Subclasses may overwrite mResult after the base parse, so callers should test this
		 * rather than the raw "result" field.
		 */
		public boolean isSuccess() {
			return mResult != null ? mResult.isSuccess() : false;
		}

		@Override
		public String toString() {
			return "Response Info: " + mResult + "\nOriginal Message: " + mOriginalJson;
		}
	}

	/**
	 * Market reply; the list is parsed only when the base result is success.
	 */
	public static class ResponseMarket extends Response {

		public String mMarketSelectUrl;
		public Market[] mMarket_list;

		public ResponseMarket(HiveIAPResult result) {
			super(result);
		}

		public ResponseMarket(String jsonString) {
			super(jsonString);

			if (mResult.isSuccess()) {
				try {
					// Each element is read with getString and handed to Market; a missing array
					// marks the reply failed, but market_select_url is still read.
					JSONArray market_list = mJson.optJSONArray("market_list");
					if (market_list != null) {
						mMarket_list = new Market[market_list.length()];
						for (int i = 0; i < market_list.length(); i++) {
							mMarket_list[i] = new Market(market_list.getString(i));
						}
					} else {
						mResult = new HiveIAPResult(HiveIAP.HIVEIAP_RESPONSE_FAIL, "market list is empty");
					}

					// optString yields an empty string when the key is absent.
					mMarketSelectUrl = mJson.optString("market_select_url");
				}
				catch (Exception e) {
					logger.w("create ResponseMarket Exception: " + e.toString() + ", original: " + jsonString);
					mResult = new HiveIAPResult(HiveIAP.HIVEIAP_BAD_RESPONSE, e.toString());
				}
			}
		}
	}

	/**
	 * Shop reply; the "shop" object is passed to Shop as JSON text, and a missing object
	 * downgrades the result to HIVEIAP_RESPONSE_FAIL.
	 */
	public static class ResponseShop extends Response {
		public Shop mShop;
		public ResponseShop(HiveIAPResult result) {
			super(result);
		}

		public ResponseShop(String jsonString) {
			super(jsonString);

			if (mResult.isSuccess()) {
				try {
					JSONObject shop = mJson.optJSONObject("shop");

					if (shop != null) {
						mShop = new Shop(shop.toString());
					} else {
						mResult = new HiveIAPResult(HiveIAP.HIVEIAP_RESPONSE_FAIL, "shop info is empty");
					}
				}
				catch (Exception e) {
					logger.w("create ResponseShop Exception: " + e.toString() + ", original: " + jsonString);
					mResult = new HiveIAPResult(HiveIAP.HIVEIAP_BAD_RESPONSE, e.toString());
				}
			}
		}
	}

	/**
	 * Badge reply; it reads the same "shop" key as ResponseShop but builds a Badge from it.
	 */
	public static class ResponseShopBadge extends Response {
		public Badge mBadge;
		public ResponseShopBadge(HiveIAPResult result) {
			super(result);
		}

		public ResponseShopBadge(String jsonString) {
			super(jsonString);

			if (mResult.isSuccess()) {
				try {
					JSONObject shop = mJson.optJSONObject("shop");

					if (shop != null) {
						mBadge = new Badge(shop.toString());
					} else {
						mResult = new HiveIAPResult(HiveIAP.HIVEIAP_RESPONSE_FAIL, "badge info is empty");
					}
				}
				catch (Exception e) {
					logger.w("create ResponseShopBadge Exception: " + e.toString() + ", original: " + jsonString);
					mResult = new HiveIAPResult(HiveIAP.HIVEIAP_BAD_RESPONSE, e.toString());
				}
			}
		}
	}

	/**
	 * Purchase and purchase-check replies carry only the base result code, message and raw JSON.
	 */
	public static class ResponsePurchase extends Response {
		public ResponsePurchase(HiveIAPResult result) {
			super(result);
		}

		public ResponsePurchase(String jsonString) {
			super(jsonString);
		}
	}

	public static class ResponsePurchaseCheck extends Response {
		public ResponsePurchaseCheck(HiveIAPResult result) {
			super(result);
		}

		public ResponsePurchaseCheck(String jsonString) {
			super(jsonString);
		}
	}

	/**
	 * Turns null or empty strings into JSONObject.NULL, because JSONObject.put with a null value
	 * removes the key instead of sending it.
	 */
	private static Object checkNull(String str) {
		if (TextUtils.isEmpty(str)) {
			return JSONObject.NULL;
		}
		return str;
	}

	/**
	 * Asynchronous entry point. With no listener nothing is sent; with a null context or command
	 * the error is delivered at once on the caller's thread; otherwise the work runs on a new
	 * thread and the listener is called on the main thread.
	 */
	public static void requestNetworkTask(Context context, REQUEST_NETWORK_API requestCmd, HiveIAPUser user, JSONObject reqJson, OnRequestNetworkTaskListener listener) {
		logger.i("[HiveIAPNetwork] requestNetworkTask '" + requestCmd + "' user: " + user + " extends json: " + reqJson);

		final Handler handler = new Handler(Looper.getMainLooper());
		if (listener == null) {
			logger.w("[HiveIAPNetwork] listener is null");
		}
		else if (context == null || requestCmd == null) {
			logger.w("[HiveIAPNetwork] context or requestCmd is null");
			listener.onRequestNetworkTaskListener(requestCmd, new Response(new HiveIAPResult(HiveIAP.HIVEIAP_INVALID_ARGUMENT, "[HiveIAPNetwork] context or requestCmd is null")));
		}
		else {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					// A random id in 0..99998 used only to tie log lines of one request together;
					// two requests can share it.
					final int tid = new Random().nextInt(99999);
					Response response;

					try {
						JSONObject postJson = basePostBody(context, requestCmd, user, reqJson);

						response = internalRequestNetwork(tid, requestCmd, postJson);
					}
					catch (JSONException e) {
						logger.w("[HiveIAPNetwork] [" + tid + "] post JSONException: " + e.toString());
						response = new Response(new HiveIAPResult(HiveIAP.HIVEIAP_INVALID_ARGUMENT, e.toString()));
					}
					// Copied into a final variable so the posted runnable can capture it.
					final Response finalResponse = response;

					// deliver the result on the main thread
					handler.post(new Runnable() {
						@Override
						public void run() {
							logger.d("[HiveIAPNetwork] [" + tid + "] \n" + finalResponse);
							if (listener != null) {
								listener.onRequestNetworkTaskListener(requestCmd, finalResponse);
							}
						}
					});
				}
			});

			thread.start();
		}
	}

	/**
	 * Blocking entry point that runs the request on the calling thread and returns the Response
	 * directly. It accepts shop, badge, purchase and purchase-check commands; REQUEST_MARKET and
	 * any other command get HIVEIAP_INVALID_ARGUMENT without a request being sent.
	 */
	public static Response synchronizedRequestNetworkTask(Context context, REQUEST_NETWORK_API requestCmd, HiveIAPUser user, JSONObject reqJson) {
		logger.i("[HiveIAPNetwork] synchronizedRequestNetworkTask '" + requestCmd + "' user: " + user + " extends json: " + reqJson);

		Response response;
		if (context == null || requestCmd == null) {
			logger.w("[HiveIAPNetwork] context or requestCmd is null");
			response = new Response(new HiveIAPResult(HiveIAP.HIVEIAP_INVALID_ARGUMENT, "[HiveIAPNetwork] context or requestCmd is null"));
		}
		else {
			final int tid = new Random().nextInt(99999);

			try {
				JSONObject postJson = basePostBody(context, requestCmd, user, reqJson);

				switch (requestCmd) {
					case REQUEST_SHOP:
						response = internalRequestNetwork(tid, requestCmd, postJson);
						break;
					case REQUEST_SHOP_BADGE:
						response = internalRequestNetwork(tid, requestCmd, postJson);
						break;
					case REQUEST_PURCHASE:
						response = internalRequestNetwork(tid, requestCmd, postJson);
						break;
					case REQUEST_PURCHASE_CHECK:
						response = internalRequestNetwork(tid, requestCmd, postJson);
						break;

					default:
						logger.w("[HiveIAPNetwork] [" + tid +"] invaild request cmd: " + requestCmd);
						response = new Response(new HiveIAPResult(HiveIAP.HIVEIAP_INVALID_ARGUMENT, "[HiveIAPNetwork] [" + tid + "] invaild request cmd: " + requestCmd));
						break;
				}
			} catch (JSONException e) {
				logger.w("[HiveIAPNetwork] [" + tid +"] JSONException: " + e.toString());
				response = new Response(new HiveIAPResult(HiveIAP.HIVEIAP_INVALID_ARGUMENT, "[HiveIAPNetwork] [" + tid + "] JSONException: " + e.toString()));
			}
		}

		return response;
	}

	public interface OnRequestNetworkTaskListener {
		void onRequestNetworkTaskListener(REQUEST_NETWORK_API requestCmd, Response response);
	}
}
