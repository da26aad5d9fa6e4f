package com.daldavel.module.inapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import com.daldavel.module.C2SModuleLoginUserInfo;
import com.daldavel.module.manager.ModuleData;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;

/**
 * Base of each market's billing: the calls InApp hands on, and what the billings share (device
 * data, saved state, the network check, posting to the servers and reporting results to InApp's
 * callback).
 */
public abstract class DefaultBilling {
	protected Activity activity;
	protected String VERSION;
	protected String appid;
	protected boolean autoVerify;
	/**
	 * Set by iapInitialize; 0 means no receiver, so results are dropped.
	 */
	protected int CallBackRef;
	protected boolean isUseTestServer = false;
	protected boolean useRestoring = false;
	protected String Toast_NetworkInactive = "Network is not active.";
	protected ModuleData moduleData;
	protected PropertyUtil propertyUtil;

	InAppCallback callback;
	boolean logged;

	public DefaultBilling(Activity activity) {
		this.activity = activity;
		moduleData = ModuleData.getInstance(activity);
		propertyUtil = new PropertyUtil(activity, getClass().getSimpleName() + ".properties");
	}

	protected abstract int iapInitialize(String[] pids, String appid, boolean autoVerify, int callbackRef);

	protected abstract void iapUninitialize();

	protected abstract void iapBuyItem(String pid, int quantity, String uid, String additionalInfo);

	protected abstract void iapBuyFinish();

	protected abstract void iapRestoreItem(String uid);

	protected abstract void iapStoreStart();

	protected abstract void iapStoreEnd();

	protected abstract void pause();

	protected abstract void resume();

	protected void iapUseTestServer() {
		isUseTestServer = true;
	}

	protected void LogI(String message) {
		if (logged) {
			Log.i(getClass().getSimpleName(), message);
		}
	}

	/**
	 * This device's id at the billing servers: a random UUID made on first use and kept.
	 */
	protected String GetUDID() {
		SharedPreferences preferences = activity.getSharedPreferences("InApp", Context.MODE_PRIVATE);
		String udid = preferences.getString("udid", null);
		if (udid == null) {
			udid = UUID.randomUUID().toString();
			preferences.edit().putString("udid", udid).commit();
		}
		return udid;
	}

	protected String getVID() {
		return C2SModuleLoginUserInfo.getInstance().getVid();
	}

	/**
	 * Whether a network is connected; if not, the user is told so.
	 */
	protected boolean checkNetworkState() {
		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
		if (network != null && network.isConnected()) {
			return true;
		}
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(activity, Toast_NetworkInactive, Toast.LENGTH_SHORT).show();
			}
		});
		return false;
	}

	/**
	 * Tells the user that an earlier purchase is still open; confirming runs onConfirm.
	 */
	protected void showPreviousProgressInfoDialog(final Activity activity, final Runnable onConfirm) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(activity).setMessage("Found previous progress.").setCancelable(false)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								onConfirm.run();
							}
						}).show();
			}
		});
	}

	/**
	 * POSTs the JSON text to the url and returns the answer's body, or null when the post fails.
	 */
	protected String sendToServer(String postData, String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(postData.getBytes(StandardCharsets.UTF_8));
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				LogI("sendToServer : HTTP " + connection.getResponseCode());
				return null;
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1; ) {
					body.write(buffer, 0, n);
				}
			}
			return body.toString("UTF-8");
		} catch (Exception e) {
			LogI("sendToServer : " + e);
			return null;
		}
	}

	/**
	 * The MD5 of the text, as 32 hex digits.
	 */
	protected static String makeHash(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Reports a result to InApp's callback. type: 1 item list, 2 bought, 3 failed, 4 canceled,
	 * 5 restored; uid is passed on as the callback's orderID and additionalInfo as its info.
	 */
	protected void resultPostInApp(int type, String pid, int quantity, String uid, String additionalInfo, Object param) {
		if (CallBackRef == 0) {
			LogI("resultPostInApp : no receiver for type " + type);
			return;
		}
		switch (type) {
			case 1:
				callback.GET_ITEM_LIST(pid, quantity, uid, additionalInfo, param);
				break;
			case 2:
				callback.BUY_SUCCESS(pid, quantity, uid, additionalInfo, param);
				break;
			case 3:
				callback.BUY_FAILED(pid, quantity, uid, additionalInfo, param);
				break;
			case 4:
				callback.BUY_CANCELED(pid, quantity, uid, additionalInfo, param);
				break;
			case 5:
				callback.RESTORE_SUCCESS(pid, quantity, uid, additionalInfo, param);
				break;
		}
	}
}
