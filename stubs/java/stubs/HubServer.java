package stubs;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the hub server behind Peppermint (hub.example, and hub-staging.example for
 * staging), a sign-in service: it signs each device's hub account in (made at the device's first
 * sign-in) and serves its profile, friends, messages, wall, image uploads, cloud save and the hub's
 * web screens, all in memory. Every answer is JSON with error_code (0 = ok) and error_msg. It
 * starts with three users, uids 1 to 3, who are every new account's friends; 1 and 2 play the game.
 */
public class HubServer {
	private static class User {
		final JSONObject profile = new JSONObject();
		boolean player;
		int messages;
		JSONObject savedata;
		final List<JSONObject> wall = new ArrayList<JSONObject>();
	}

	private static final Map<String, User> users = new LinkedHashMap<String, User>();
	private static final Map<String, String> devices = new HashMap<String, String>();
	private static final Map<String, String> sessions = new HashMap<String, String>();
	private static final List<byte[]> images = new ArrayList<byte[]>();
	private static int nextUid = 1001;

	static {
		user("1", "alice", "Alice", "KR", true);
		user("2", "bob", "Bob", "US", true);
		user("3", "carol", "Carol", "JP", false);
	}

	public static void register() {
		StubProxy.Handler handler = new StubProxy.Handler() {
			public StubProxy.Response handle(StubProxy.Request request) throws Exception {
				return answer(request);
			}
		};
		StubProxy.register("hub.example", handler);
		StubProxy.register("hub-staging.example", handler);
	}

	/**
	 * Whether token is a live session of the hub user uid; the login center asks this.
	 */
	public static synchronized boolean isSession(String uid, String token) {
		return uid != null && uid.equals(sessions.get(token));
	}

	private static User user(String uid, String id, String name, String country, boolean player) {
		User user = new User();
		user.player = player;
		put(user.profile, "uid", uid);
		put(user.profile, "id", id);
		put(user.profile, "name", name);
		put(user.profile, "country", country);
		users.put(uid, user);
		return user;
	}

	private static synchronized StubProxy.Response answer(StubProxy.Request request) throws Exception {
		String path = request.path.substring(1);
		if ("GET".equals(request.method)) {
			return page(request, path);
		}
		JSONObject in = new JSONObject(request.bodyText());
		JSONObject out = new JSONObject().put("error_code", 0);
		if ("auth".equals(path)) {
			String uid = devices.get(in.optString("device_key"));
			if (uid == null) {
				uid = String.valueOf(nextUid++);
				user(uid, "user" + uid, "User " + uid, null, true);
				devices.put(in.optString("device_key"), uid);
			}
			String sessionkey = UUID.randomUUID().toString();
			sessions.put(sessionkey, uid);
			return json(out.put("uid", uid).put("sessionkey", sessionkey));
		}
		String uid = sessions.get(in.optString("sessionkey"));
		if (uid == null) {
			return error(401, "not signed in");
		}
		User me = users.get(uid);
		if ("logout".equals(path)) {
			sessions.remove(in.optString("sessionkey"));
		} else if ("user/me/notifications".equals(path)) {
			out.put("new_messages", me.messages).put("new_friend_count", 0).put("new_friend_request", 0);
		} else if ("user/me".equals(path)) {
			copy(me.profile, out);
		} else if (path.startsWith("user/")) {
			User user = users.get(path.substring(5));
			if (user == null) {
				return error(404, "no user " + path.substring(5));
			}
			copy(user.profile, out);
		} else if ("users".equals(path)) {
			JSONArray list = new JSONArray();
			JSONArray uids = in.optJSONArray("uid_list");
			for (int i = 0; uids != null && i < uids.length(); i++) {
				User user = users.get(uids.optString(i));
				if (user != null) {
					list.put(user.profile);
				}
			}
			out.put("user_list", list);
		} else if (path.equals("friends") || path.equals("friends/game") || path.equals("friends/other")) {
			JSONArray list = new JSONArray();
			for (String friend : new String[] { "1", "2", "3" }) {
				User user = users.get(friend);
				if (!friend.equals(uid) && !(path.equals("friends/game") && !user.player) && !(path.equals("friends/other") && user.player)) {
					list.put(copy(user.profile, new JSONObject()).put("game_friend", user.player));
				}
			}
			out.put("friend_list", list);
		} else if ("message/write".equals(path)) {
			StringBuilder sent = new StringBuilder();
			for (String to : in.optString("uid").split(",")) {
				User user = users.get(to.trim());
				if (user != null) {
					user.messages++;
					sent.append(sent.length() == 0 ? "" : ",").append(to.trim());
				}
			}
			if (sent.length() == 0 || !in.has("text")) {
				return error(404, "no such receiver or no text");
			}
			out.put("uid", sent.toString());
		} else if ("wall/write".equals(path)) {
			me.wall.add(in);
		} else if ("upload/image_with_json".equals(path)) {
			byte[] image;
			try {
				image = Base64.getMimeDecoder().decode(in.optString("image"));
			} catch (IllegalArgumentException e) {
				return error(400, "image is not base64");
			}
			if (image.length == 0) {
				return error(400, "no image");
			}
			images.add(image);
			out.put("img_url", "https://" + request.host + "/image/" + images.size() + ".png");
		} else if ("savedata/upload".equals(path)) {
			me.savedata = new JSONObject().put("data", in.optString("data")).put("hash", in.optString("hash"));
		} else if ("savedata/download".equals(path)) {
			copy(me.savedata == null ? new JSONObject() : me.savedata, out);
		} else {
			return error(404, "unknown request " + path);
		}
		return json(out);
	}

	/**
	 * The uploaded images and the hub's web screens (cafe, inquiry) that Peppermint's dialog
	 * shows.
	 */
	private static StubProxy.Response page(StubProxy.Request request, String path) {
		if (path.startsWith("image/")) {
			int index = Integer.parseInt(path.substring(6, path.indexOf('.')));
			StubProxy.Response response = new StubProxy.Response(200, "image/png", "");
			response.body = images.get(index - 1);
			return response;
		}
		if (!path.equals("cafe") && !path.equals("inquiry")) {
			return new StubProxy.Response(404, "text/html", "<html><body>no page " + path + "</body></html>");
		}
		return new StubProxy.Response(200, "text/html", "<html><body><h1>Hub " + path + "</h1></body></html>");
	}

	private static JSONObject copy(JSONObject from, JSONObject to) {
		for (Iterator<String> names = from.keys(); names.hasNext(); ) {
			String name = names.next();
			put(to, name, from.opt(name));
		}
		return to;
	}

	private static void put(JSONObject json, String name, Object value) {
		try {
			json.put(name, value);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static StubProxy.Response error(int code, String message) throws Exception {
		return json(new JSONObject().put("error_code", code).put("error_msg", message));
	}

	private static StubProxy.Response json(JSONObject json) {
		return new StubProxy.Response(200, "application/json", json.toString());
	}
}
