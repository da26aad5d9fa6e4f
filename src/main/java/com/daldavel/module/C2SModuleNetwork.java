package com.daldavel.module;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/**
 * Client of the login center, which gives the game's vid and its session key for a guest or a
 * hub account. Every command blocks, so callers run it on a worker thread: it POSTs the JSON to
 * the command's path and returns the reply as the command's Response class, or null when the
 * request or its reply fails.
 */
public class C2SModuleNetwork {
	private static final String LIVE_SERVER = "https://logincenter.example/";
	private static final String STAGING_SERVER = "https://logincenter-staging.example/";

	public static boolean useStaging;
	public static boolean isShowLog;

	/**
	 * Each command's path is its name after "LoginCenter_", in lower case.
	 */
	public enum RequestNetworkCmd {
		LoginCenter_preLogin(ResponsePreloginData.class),
		LoginCenter_GuestLogin(ResponseGuestloginData.class),
		LoginCenter_Login(ResponseLoginData.class),
		LoginCenter_Update(ResponseUpdateData.class),
		LoginCenter_Logout(ResponseLogoutData.class),
		LoginCenter_GetVid(ResponseGetvidData.class),
		LoginCenter_GetUid(ResponseGetuidData.class);

		private final Class<?> responseClass;

		RequestNetworkCmd(Class<?> responseClass) {
			this.responseClass = responseClass;
		}
	}

	public static class ResponsePreloginData {
		public int errno;
		public String vid;
		public String platform;
		public String uid;
	}

	public static class ResponseGuestloginData {
		public int errno;
		public String vid;
		public String sessionkey;
		public String error;
		public int block_action;
		public String block_title;
		public String block_message;
		public String block_button;
	}

	public static class ResponseLoginData {
		public int errno;
		public String vid;
		public String sessionkey;
		public String url;
		public int block_action;
		public String block_title;
		public String block_message;
		public String block_button;
	}

	public static class ResponseUpdateData {
		public int errno;
		public String vid;
		public String sessionkey;
	}

	public static class ResponseLogoutData {
		public int errno;
		public String error;
	}

	public static class ResponseGetvidData {
		public int errno;
		public JSONArray vid_list;
	}

	public static class ResponseGetuidData {
		public int errno;
		public JSONArray uid_list;
	}

	/**
	 * Sends cmd with sendData and fills the command's Response class from the reply's fields of
	 * the same names; a field the reply lacks keeps its default.
	 */
	public static Object processNetworkTask(Context context, RequestNetworkCmd cmd, JSONObject sendData) {
		String path = cmd.name().substring("LoginCenter_".length()).toLowerCase();
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL((useStaging ? STAGING_SERVER : LIVE_SERVER) + path).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			if (isShowLog) Log.d("C2SModuleNetwork", path + " > " + sendData);
			OutputStream out = connection.getOutputStream();
			out.write(sendData.toString().getBytes(StandardCharsets.UTF_8));
			out.close();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				if (isShowLog) Log.d("C2SModuleNetwork", path + " < HTTP " + connection.getResponseCode());
				return null;
			}
			JSONObject reply = new JSONObject(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next());
			if (isShowLog) Log.d("C2SModuleNetwork", path + " < " + reply);

			Object response = cmd.responseClass.newInstance();
			for (Field field : cmd.responseClass.getFields()) {
				if (!reply.has(field.getName())) {
					continue;
				}
				if (field.getType() == int.class) {
					field.setInt(response, reply.getInt(field.getName()));
				} else if (field.getType() == JSONArray.class) {
					field.set(response, reply.getJSONArray(field.getName()));
				} else {
					field.set(response, reply.isNull(field.getName()) ? null : reply.getString(field.getName()));
				}
			}
			return response;
		} catch (Exception e) {
			if (isShowLog) Log.d("C2SModuleNetwork", path + " failed: " + e);
			return null;
		}
	}
}
