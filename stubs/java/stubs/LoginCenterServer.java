package stubs;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the login center (logincenter.example, and logincenter-staging.example for
 * staging), the sign-in service that gives a game's vids and their session keys, all in memory:
 * guests by device, hub accounts by their hub uid and token, which it checks with HubServer. A hub
 * account already tied to another vid than the device's guest gets the account-select page to
 * choose one. Answers are JSON with errno: 0 ok, 10 session expired, 103 hub token invalid, 2000
 * blocked (with the notice), 1 bad request. block() blocks a vid. Hub users 1 and 2 have played:
 * vids 100001 and 100002.
 */
public class LoginCenterServer {
	private static class Account {
		String vid;
		String sessionkey;
		String uid;
		String did;
	}

	private static final Map<String, Account> accounts = new HashMap<String, Account>();
	private static final Map<String, String> vidOfUid = new HashMap<String, String>();
	private static final Map<String, JSONObject> lastLogin = new HashMap<String, JSONObject>();
	private static final Map<String, JSONObject> blocked = new HashMap<String, JSONObject>();
	private static int nextVid = 200001;

	static {
		for (String uid : new String[] { "1", "2" }) {
			Account account = new Account();
			account.vid = "10000" + uid;
			account.uid = uid;
			accounts.put(account.vid, account);
			vidOfUid.put(uid, account.vid);
		}
	}

	public static void register() {
		StubProxy.Handler handler = new StubProxy.Handler() {
			public StubProxy.Response handle(StubProxy.Request request) throws Exception {
				return answer(request);
			}
		};
		StubProxy.register("logincenter.example", handler);
		StubProxy.register("logincenter-staging.example", handler);
	}

	/**
	 * Blocks the vid in {vid, block_action, block_title, block_message, block_button}: its logins
	 * get errno 2000 with the rest as the notice (block_action 1 closes the game, 2 only notifies).
	 * Without a vid it lifts every block.
	 */
	public static synchronized String block(String json) throws Exception {
		JSONObject notice = new JSONObject(json);
		if (!notice.has("vid")) {
			blocked.clear();
			return "no vid blocked";
		}
		blocked.put(notice.getString("vid"), notice);
		return "vid " + notice.getString("vid") + " blocked";
	}

	private static Account account(String did) {
		Account account = new Account();
		account.vid = String.valueOf(nextVid++);
		account.did = did;
		accounts.put(account.vid, account);
		return account;
	}

	private static synchronized StubProxy.Response answer(StubProxy.Request request) throws Exception {
		String path = request.path.substring(1);
		if (path.equals("select")) {
			return select(request);
		}
		JSONObject in = new JSONObject(request.bodyText());
		String did = in.optString("did");
		if (in.optString("appid").isEmpty() || in.optString("gameid").isEmpty()) {
			return json(new JSONObject().put("errno", 1).put("error", "appid and gameid are needed"));
		}
		if (path.equals("prelogin")) {
			JSONObject out = lastLogin.containsKey(did) ? new JSONObject(lastLogin.get(did).toString()) : new JSONObject();
			return json(out.put("errno", 0));
		}
		Account account = accounts.get(in.optString("vid"));
		boolean sessionSent = in.has("sessionkey") && account != null;
		if (sessionSent && !in.getString("sessionkey").equals(account.sessionkey) || !path.equals("guestlogin") && !path.equals("login") && !sessionSent) {
			return json(new JSONObject().put("errno", 10).put("error", "session expired"));
		}
		if ((path.equals("login") || path.equals("update")) && !HubServer.isSession(in.optString("uid"), in.optString("token"))) {
			return json(new JSONObject().put("errno", 103).put("error", "hub token invalid"));
		}
		JSONObject out = new JSONObject().put("errno", 0);
		String uid = in.optString("uid");
		String linked = vidOfUid.get(uid);
		if (path.equals("guestlogin")) {
			if (account == null || account.uid != null || !did.equals(account.did)) {
				account = account(did);
			}
		} else if (path.equals("login")) {
			Account guest = sessionSent && account.uid == null ? account : null;
			if (linked != null && guest != null) {
				String url = "https://" + request.host + "/select?guest=" + guest.vid + "&vid=" + linked;
				return json(out.put("vid", linked).put("sessionkey", "").put("url", url));
			}
			account = linked != null ? accounts.get(linked) : guest != null ? guest : account(did);
		} else if (path.equals("update")) {
			Account chosen = accounts.get(in.optString("update_vid"));
			if (chosen == null || chosen != account && !chosen.vid.equals(linked)) {
				return json(out.put("errno", 1).put("error", "update_vid is neither account"));
			}
			account = chosen;
		} else if (path.equals("logout")) {
			account.sessionkey = null;
			return json(out);
		} else if (path.equals("getvid") || path.equals("getuid")) {
			boolean getvid = path.equals("getvid");
			JSONArray from = in.optJSONArray(getvid ? "uid_list" : "vid_list");
			JSONArray list = new JSONArray();
			for (int i = 0; from != null && i < from.length(); i++) {
				Account found = accounts.get(getvid ? vidOfUid.get(from.optString(i)) : from.optString(i));
				list.put(found == null ? "" : getvid ? found.vid : found.uid == null ? "" : found.uid);
			}
			return json(out.put(getvid ? "vid_list" : "uid_list", list));
		} else {
			return json(out.put("errno", 1).put("error", "unknown command " + path));
		}
		if (blocked.containsKey(account.vid)) {
			return json(new JSONObject(blocked.get(account.vid).toString()).put("errno", 2000).put("error", "vid " + account.vid + " is blocked"));
		}
		if (!path.equals("guestlogin")) {
			if (linked != null) {
				accounts.get(linked).uid = null;
			}
			account.uid = uid;
			vidOfUid.put(uid, account.vid);
			lastLogin.put(did, new JSONObject().put("vid", account.vid).put("platform", "hub").put("uid", uid));
		}
		account.sessionkey = UUID.randomUUID().toString();
		return json(out.put("vid", account.vid).put("sessionkey", account.sessionkey));
	}

	/**
	 * The account-select page: it shows the two accounts the app posts, and each one's link answers
	 * the choice with c2smodule://select?vid=VID.
	 */
	private static StubProxy.Response select(StubProxy.Request request) throws Exception {
		Map<String, String> query = new HashMap<String, String>();
		for (String pair : String.valueOf(request.query).split("&")) {
			String[] parts = pair.split("=", 2);
			query.put(parts[0], parts.length > 1 ? parts[1] : "");
		}
		JSONObject posted = new JSONObject(request.bodyText());
		String html = "<html><body><h1>Choose the account to keep</h1>"
				+ "<p><a href=\"c2smodule://select?vid=" + query.get("guest") + "\">This device's guest account</a> "
				+ text(posted.optJSONObject("guest_account")) + "</p>"
				+ "<p><a href=\"c2smodule://select?vid=" + query.get("vid") + "\">Your hub account</a> "
				+ text(posted.optJSONObject("official_account")) + "</p></body></html>";
		return new StubProxy.Response(200, "text/html", html);
	}

	private static String text(JSONObject account) {
		return String.valueOf(account).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static StubProxy.Response json(JSONObject json) {
		return new StubProxy.Response(200, "application/json", json.toString());
	}
}
