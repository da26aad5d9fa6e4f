/*
 * Each call builds a Request thread from an api name, an optional user and its parameters. run
 * posts them as JSON to the server that setStaging picked, turns the answer's result code into a
 * HiveIAPResult and hands result and answer to that call's answered. answered parses the answer
 * only on success and calls the listener on that worker thread. Only purchase writes to
 * HiveIAPProperties: after a successful answer it stores the game pid and the trade number under
 * the purchase_transaction keys.
 */
package com.daldavel.module.hiveiap.lebi;

import android.content.Context;

import com.daldavel.module.hiveiap.Constants;
import com.daldavel.module.hiveiap.HiveIAP;
import com.daldavel.module.hiveiap.HiveIAPProperties;
import com.daldavel.module.hiveiap.HiveIAPResult;
import com.daldavel.module.hiveiap.HiveIAPUser;
import com.daldavel.module.manager.ModuleData;
import com.daldavel.module.manager.ModuleManager;
import com.daldavel.module.util.Logger;
import com.daldavel.module.util.LoggerGroup;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * LebiStore's client of Lebi's billing server: the items the app sells, the user's Lebi balance,
 * buying an item with Lebi, looking an order up by its trade number, and the charge page's
 * address. An item bought here stays recorded as the purchase still to be finished until the
 * gateway takes it; restore finishes it by its trade number. Each request runs on its own thread,
 * which calls the listener.
 */
class LebiStoreHelper {
	private static final Logger logger = LoggerGroup.createLogger("HiveIAP");

	private final Context context;
	/**
	 * Production until setStaging changes it; each Request reads it when it posts, and
	 * getChargeUrl reads it when called, so setStaging must come first to take effect.
	 */
	private String server = "https://lebi.example";

	interface OnLebiStoreInitializeListener {
		void onLebiStoreInitializeListener(HiveIAPResult result, ItemList itemList);
	}

	interface OnLebiStoreBalanceListener {
		void onLebiStoreBalanceListener(HiveIAPResult result, LebiBalance lebiBalance);
	}

	interface OnLebiStorePurchaseListener {
		void onLebiStorePurchaseListener(HiveIAPResult result, String pid, String marketPid, PurchaseInfo info);
	}

	interface OnLebiStoreVerifyOrderListener {
		void onLebiStoreVerifyOrderListener(HiveIAPResult result, PurchaseInfo info);
	}

	LebiStoreHelper(Context context) {
		this.context = context.getApplicationContext();
	}

	/**
	 * Any state other than staging or sandbox selects production.
	 */
	void setStaging(ModuleManager.SERVER_STATE serverState) {
		switch (serverState) {
		case STAGING_SERVER:
			server = "https://test-lebi.example";
			break;
		case SANDBOX_SERVER:
			server = "https://sandbox-lebi.example";
			break;
		default:
			server = "https://lebi.example";
			break;
		}
	}

	String getChargeUrl() {
		return server + "/charge";
	}

	void initialize(final OnLebiStoreInitializeListener listener) {
		// Sent without a user, so no uid or session fields are added.
		new Request("item_list", null, new JSONObject()) {
			@Override
			void answered(HiveIAPResult result, JSONObject answer) {
				// The answer is parsed only on success; on failure the list is null.
				listener.onLebiStoreInitializeListener(result, result.isSuccess() ? new ItemList(answer) : null);
			}
		}.start();
	}

	void balance(HiveIAPUser user, final OnLebiStoreBalanceListener listener) {
		new Request("balance", user, new JSONObject()) {
			@Override
			void answered(HiveIAPResult result, JSONObject answer) {
				listener.onLebiStoreBalanceListener(result, result.isSuccess() ? new LebiBalance(answer) : null);
			}
		}.start();
	}

	/**
	 * Buys the bill item marketPid with the user's Lebi. Once Lebi's server has taken the Lebi,
	 * the order is recorded as the purchase still to be finished.
	 */
	void purchase(HiveIAPUser user, final String pid, final String marketPid, final OnLebiStorePurchaseListener listener) {
		// Only the market pid goes to the server; the game pid is kept for the record and echoed
		// to the listener.
		new Request("purchase", user, params("billitemid", marketPid)) {
			@Override
			void answered(HiveIAPResult result, JSONObject answer) {
				PurchaseInfo info = null;
				if (result.isSuccess()) {
					info = new PurchaseInfo(answer);
					// Loaded before writing so that other stored keys survive storeProperties.
					HiveIAPProperties properties = HiveIAPProperties.getInstance(context);
					properties.loadProperties();
					properties.setProperty("purchase_transaction", HiveIAPProperties.PURCHASE_TRANSACTION_VALUE_DALDAVEL_LEBI);
					properties.setProperty("purchase_transaction_game_pid", pid);
					// The trade number is stored as a decimal string.
					properties.setProperty("purchase_transaction_lebi_tradeno", String.valueOf(info.getTradeNo()));
					// Stored before the listener runs, so the record exists whatever the listener
					// does next.
					properties.storeProperties();
				}
				// Called on the request thread; info is null unless the purchase succeeded.
				listener.onLebiStorePurchaseListener(result, pid, marketPid, info);
			}
		}.start();
	}

	void verifyOrder(HiveIAPUser user, long tradeNo, final OnLebiStoreVerifyOrderListener listener) {
		new Request("verify_order", user, params("tradeno", tradeNo)) {
			@Override
			void answered(HiveIAPResult result, JSONObject answer) {
				listener.onLebiStoreVerifyOrderListener(result, result.isSuccess() ? new PurchaseInfo(answer) : null);
			}
		}.start();
	}

	/**
	 * Turns the checked JSONException into an unchecked one so the parameters can be built inline
	 * in a constructor call.
	 */
	private static JSONObject params(String name, Object value) {
		try {
			return new JSONObject().put(name, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * One JSON request to Lebi's server on its own thread. The answer's "result" is 0 on success;
	 * anything else is the server's refusal, with its "result_msg".
	 */
	private abstract class Request extends Thread {
		private final String api;
		private final HiveIAPUser user;
		/**
		 * Each request gets its own object, which post extends with the api name, app id and user
		 * fields.
		 */
		private final JSONObject params;

		Request(String api, HiveIAPUser user, JSONObject params) {
			this.api = api;
			this.user = user;
			this.params = params;
		}

		/**
		 * answer is null when posting or parsing failed; the subclasses read it only when the
		 * result is a success.
		 */
		abstract void answered(HiveIAPResult result, JSONObject answer);

		@Override
		public void run() {
			HiveIAPResult result;
			JSONObject answer = null;
			try {
				answer = post();
				// A missing or non-integer "result" throws JSONException, so it counts as a bad
				// response.
				int code = answer.getInt("result");
				result = code == 0 ? new HiveIAPResult(HiveIAP.HIVEIAP_RESULT_OK, "[HiveIAP] Lebi " + api + " success")
						: new HiveIAPResult(HiveIAP.HIVEIAP_RESPONSE_FAIL, "[HiveIAP] Lebi " + api + " refused: " + answer.optString("result_msg") + " (" + code + ")");
			} catch (IOException | JSONException e) {
				logger.w("[HiveIAP] Lebi " + api + " error: " + e);
				result = new HiveIAPResult(HiveIAP.HIVEIAP_BAD_RESPONSE, "[HiveIAP] Lebi " + api + " error: " + e);
			}
			logger.i("[HiveIAP] Lebi " + api + ": " + result);
			// Reached on both paths, so each request answers its listener exactly once, on this
			// thread.
			answered(result, answer);
		}

		private JSONObject post() throws IOException, JSONException {
			params.put("api", api);
			params.put("appid", ModuleData.getInstance(context).getAppID());
			// Without a user, such as for the item list, no user fields are sent.
			if (user != null) {
				params.put("uid", user.getUid());
				params.put("uid_sessionkey", user.getUidSessionkey());
				params.put("vid", user.getVid());
				params.put("vid_sessionkey", user.getVidSessionkey());
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(server + "/api").openConnection();
			try {
				conn.setDoOutput(true);
				conn.setConnectTimeout(Constants.Network.TIMEOUT);
				conn.setReadTimeout(Constants.Network.TIMEOUT);
				conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(params.toString().getBytes("UTF-8"));
				out.close();
				// A non-200 status becomes an IOException and so a bad response.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + conn.getResponseCode());
				}
				InputStream in = conn.getInputStream();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				// Reads until the end of the stream.
				for (int n; (n = in.read(buffer)) > 0; ) {
					body.write(buffer, 0, n);
				}
				in.close();
				// The body is decoded as UTF-8; anything but a JSON object throws JSONException.
				return new JSONObject(body.toString("UTF-8"));
			} finally {
				// Runs on every path, including failures.
				conn.disconnect();
			}
		}
	}
}
