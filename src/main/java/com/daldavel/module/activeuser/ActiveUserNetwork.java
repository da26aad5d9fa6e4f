package com.daldavel.module.activeuser;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Talks to the game's active-user server: the device id, the app's configuration (a forced update
 * when this version is too old) and the game server's notice (maintenance). Every request blocks,
 * so ActiveUser sends them off the UI thread.
 */
public class ActiveUserNetwork {
	/**
	 * The configuration's notice. A negative remaining_time asks for an update.
	 */
	public static class ReceivedConfigurationData {
		public int remaining_time;
		public int notice_action;
		public String notice_title;
		public String notice_message;
		public String notice_button;
		public String notice_url;
	}

	/**
	 * The game server's notice; remaining_time counts the seconds of maintenance left.
	 */
	public static class ReceivedGetNoticeData {
		public int remaining_time;
		public int notice_action;
		public String notice_title;
		public String notice_message;
		public String notice_button;
		public String notice_url;
	}

	static final String LIVE_SERVER = "https://activeuser.example/";
	static final String STAGING_SERVER = "https://test-activeuser.example/";

	String server = LIVE_SERVER;

	/**
	 * Sends the stored device id (null the first time) and returns the one the server keeps for
	 * this device.
	 */
	String requestDID(String appId, String did) throws IOException, JSONException {
		JSONObject body = new JSONObject();
		body.put("appid", appId);
		body.put("did", did == null ? "" : did);
		return post("did", body).getString("did");
	}

	/**
	 * Null when the server has no notice for this version of the app.
	 */
	ReceivedConfigurationData requestConfiguration(String appId, String appVersion, String did) throws IOException, JSONException {
		JSONObject body = new JSONObject();
		body.put("appid", appId);
		body.put("appversion", appVersion == null ? "" : appVersion);
		body.put("did", did);
		JSONObject notice = post("configuration", body).optJSONObject("notice");
		return notice == null ? null : new Gson().fromJson(notice.toString(), ReceivedConfigurationData.class);
	}

	/**
	 * Null when the server has no notice for this game server.
	 */
	ReceivedGetNoticeData requestNotice(String appId, String did, String serverId) throws IOException, JSONException {
		JSONObject body = new JSONObject();
		body.put("appid", appId);
		body.put("did", did);
		body.put("server_id", serverId == null ? "" : serverId);
		JSONObject notice = post("notice", body).optJSONObject("notice");
		return notice == null ? null : new Gson().fromJson(notice.toString(), ReceivedGetNoticeData.class);
	}

	/**
	 * Posts the body as JSON; anything but HTTP 200 with result 0 is an error.
	 */
	private JSONObject post(String path, JSONObject body) throws IOException, JSONException {
		HttpURLConnection conn = (HttpURLConnection) new URL(server + path).openConnection();
		try {
			conn.setConnectTimeout(1000 * 15);
			conn.setReadTimeout(1000 * 15);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("active user server: HTTP " + conn.getResponseCode());
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; ) {
				answer.write(buffer, 0, n);
			}
			in.close();
			JSONObject json = new JSONObject(answer.toString("UTF-8"));
			if (json.optInt("result", -1) != 0) {
				throw new IOException("active user server: result " + json.optInt("result", -1));
			}
			return json;
		} finally {
			conn.disconnect();
		}
	}
}
