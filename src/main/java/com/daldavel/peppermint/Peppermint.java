package com.daldavel.peppermint;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.daldavel.peppermint.util.PeppermintLanguageResource;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.UUID;

/**
 * Client of the hub: it signs in the device's hub account, sends hub and social-service requests
 * and shows the hub's web screens. Every reply reaches its callback on the main thread as
 * {type: the request's path, error_code: 0 when ok, error_msg, ...the reply's data}. A method that
 * returns less than 0 started nothing, and no callback follows.
 */
public class Peppermint {
	private static final String LIVE_SERVER = "https://hub.example/";
	private static final String STAGING_SERVER = "https://hub-staging.example/";
	private static final String DEVICE_KEY = "device_key";
	private static final String SESSION_KEY = "sessionkey";

	private final Activity activity;
	private final SharedPreferences preferences;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private String server;
	private String appId;
	private String gameIndex;

	public Peppermint(Activity activity) {
		this.activity = activity;
		this.preferences = activity.getSharedPreferences("peppermint", Context.MODE_PRIVATE);
	}

	/**
	 * Chooses the live or staging hub for this app; 0 when done, -1 without an app id or index.
	 */
	public int initialize(String appId, String gameIndex, boolean useStaging) {
		if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(gameIndex)) {
			return -1;
		}
		this.appId = appId;
		this.gameIndex = gameIndex;
		this.server = useStaging ? STAGING_SERVER : LIVE_SERVER;
		return 0;
	}

	public int asyncRequest(String path, JSONObject data, PeppermintCallback callback) {
		return send(path, null, data, callback);
	}

	/**
	 * A request the hub passes on to the user's account on service (facebook, googleplus,
	 * sinaweibo); the reply also carries "service".
	 */
	public int socialRequest(String service, String path, JSONObject param, PeppermintCallback callback) {
		if (TextUtils.isEmpty(service)) {
			return -1;
		}
		return send(path, service, param, callback);
	}

	/**
	 * Signs in the hub account of this device, made at its first sign-in, and keeps the session
	 * the reply gives {uid, sessionkey} for the requests that follow.
	 */
	public int auth(final PeppermintCallback callback) {
		String deviceKey = preferences.getString(DEVICE_KEY, null);
		if (deviceKey == null) {
			deviceKey = UUID.randomUUID().toString();
			preferences.edit().putString(DEVICE_KEY, deviceKey).commit();
		}
		return send("auth", null, put(new JSONObject(), DEVICE_KEY, deviceKey), new PeppermintCallback() {
			@Override
			public void run(JSONObject json) {
				if (json.optInt("error_code") == 0) {
					preferences.edit().putString(SESSION_KEY, json.optString("sessionkey")).commit();
				}
				callback.run(json);
			}
		});
	}

	/**
	 * Ends the hub session; -1 when none is signed in.
	 */
	public int logout(final PeppermintCallback callback) {
		if (preferences.getString(SESSION_KEY, null) == null) {
			return -1;
		}
		return send("logout", null, null, new PeppermintCallback() {
			@Override
			public void run(JSONObject json) {
				preferences.edit().remove(SESSION_KEY).commit();
				callback.run(json);
			}
		});
	}

	public int guestBind(String guestUid, String uid, PeppermintCallback callback) {
		return send("guest/bind", null, put(put(new JSONObject(), "guest_uid", guestUid), "uid", uid), callback);
	}

	/**
	 * Shows the hub's web screen of type (e.g. "cafe", "inquiry") over the game, with a button
	 * back to the game; the callback runs when the screen closes.
	 */
	public int showDialog(final String type, final PeppermintCallback callback) {
		if (server == null || TextUtils.isEmpty(type)) {
			return -1;
		}
		final String url = server + type + "?appid=" + Uri.encode(appId) + "&game_index=" + Uri.encode(gameIndex)
				+ "&sessionkey=" + Uri.encode(preferences.getString(SESSION_KEY, ""));
		mainHandler.post(new Runnable() {
			public void run() {
				final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
				LinearLayout layout = new LinearLayout(activity);
				layout.setOrientation(LinearLayout.VERTICAL);
				Button back = new Button(activity);
				back.setText(PeppermintLanguageResource.getBacktoGameText());
				back.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				layout.addView(back, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				WebView webView = new WebView(activity);
				webView.setWebViewClient(new WebViewClient());
				webView.loadUrl(url);
				layout.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
				dialog.setContentView(layout);
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface d) {
						callback.run(put(put(new JSONObject(), "type", type), "error_code", 0));
					}
				});
				dialog.show();
			}
		});
		return 0;
	}

	/**
	 * Peppermint starts no activity for a result, so there is nothing here to finish.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * POSTs data with the app's ids and the session to path on a worker thread; a failed request
	 * is answered with error_code -1 (or its HTTP status) and error_msg.
	 */
	private int send(final String path, final String service, JSONObject data, final PeppermintCallback callback) {
		if (server == null) {
			return -1;
		}
		final JSONObject body;
		try {
			body = data == null ? new JSONObject() : new JSONObject(data.toString());
			body.put("appid", appId);
			body.put("game_index", gameIndex);
			body.put(SESSION_KEY, preferences.getString(SESSION_KEY, null));
			body.put("service", service);
		} catch (JSONException e) {
			return -1;
		}
		new Thread(new Runnable() {
			public void run() {
				JSONObject reply;
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(server + path).openConnection();
					connection.setConnectTimeout(15000);
					connection.setReadTimeout(15000);
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
					OutputStream out = connection.getOutputStream();
					out.write(body.toString().getBytes(StandardCharsets.UTF_8));
					out.close();
					if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
						reply = new JSONObject(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next());
					} else {
						reply = put(put(new JSONObject(), "error_code", connection.getResponseCode()), "error_msg", connection.getResponseMessage());
					}
				} catch (Exception e) {
					reply = put(put(new JSONObject(), "error_code", -1), "error_msg", String.valueOf(e));
				}
				final JSONObject result = put(put(reply, "type", path), "service", service);
				mainHandler.post(new Runnable() {
					public void run() {
						callback.run(result);
					}
				});
			}
		}).start();
		return 0;
	}

	private static JSONObject put(JSONObject json, String name, Object value) {
		try {
			return json.put(name, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
