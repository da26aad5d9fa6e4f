package stubs;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the game's active-user server (activeuser.example, staging test-activeuser.example):
 * gives each device its id, answers the app's configuration with a forced-update notice while the
 * app is older than the minimum version set, and each game server's notice (maintenance) with the
 * seconds left. The tests or the start set the update and the notices, as the game's operators
 * would.
 */
public class ActiveUserServer implements StubProxy.Handler {
	private static final Set<String> dids = new HashSet<String>();
	private static final Map<String, JSONObject> notices = new HashMap<String, JSONObject>();
	private static final Map<String, Long> noticeEnds = new HashMap<String, Long>();
	private static String minimumVersion = null;
	private static JSONObject updateNotice = null;
	private static boolean down = false;

	public static void register() {
		ActiveUserServer server = new ActiveUserServer();
		StubProxy.register("activeuser.example", server);
		StubProxy.register("test-activeuser.example", server);
	}

	/**
	 * {"minimum_version":"2.0", notice_title, notice_message, notice_button, notice_url,
	 * notice_action}: apps older than the minimum version get the notice as an update.
	 */
	public static synchronized void setUpdate(String json) throws Exception {
		updateNotice = new JSONObject(json);
		minimumVersion = (String) updateNotice.remove("minimum_version");
		updateNotice.put("remaining_time", -1);
	}

	/**
	 * {"server_id":"s1" (absent: every server), "remaining_time":seconds, notice_title,
	 * notice_message, notice_button, notice_url, notice_action}: the game server's notice; its
	 * remaining_time counts down from now.
	 */
	public static synchronized void setNotice(String json) throws Exception {
		JSONObject notice = new JSONObject(json);
		String serverId = (String) notice.remove("server_id");
		serverId = serverId == null ? "" : serverId;
		notices.put(serverId, notice);
		noticeEnds.put(serverId, System.currentTimeMillis() + notice.optInt("remaining_time") * 1000L);
	}

	/**
	 * While down, every request fails with HTTP 503.
	 */
	public static synchronized void setDown(boolean isDown) {
		down = isDown;
	}

	public static synchronized void reset() {
		notices.clear();
		noticeEnds.clear();
		minimumVersion = null;
		updateNotice = null;
		down = false;
	}

	@Override
	public StubProxy.Response handle(StubProxy.Request request) throws Exception {
		synchronized (ActiveUserServer.class) {
			if (down) {
				return new StubProxy.Response(503, "text/plain", "down");
			}
			JSONObject body = new JSONObject(request.bodyText());
			JSONObject answer = new JSONObject().put("result", 0);
			String did = body.optString("did");
			if ("/did".equals(request.path)) {
				if (!dids.contains(did)) {
					did = String.valueOf(100001 + dids.size());
					dids.add(did);
				}
				answer.put("did", did);
			} else if (!dids.contains(did)) {
				answer.put("result", 1).put("message", "unknown device");
			} else if ("/configuration".equals(request.path)) {
				if (minimumVersion != null && compareVersions(body.optString("appversion"), minimumVersion) < 0) {
					answer.put("notice", updateNotice);
				}
			} else if ("/notice".equals(request.path)) {
				String serverId = notices.containsKey(body.optString("server_id")) ? body.optString("server_id") : "";
				if (notices.containsKey(serverId)) {
					long left = Math.max(0, (noticeEnds.get(serverId) - System.currentTimeMillis() + 999) / 1000);
					answer.put("notice", new JSONObject(notices.get(serverId).toString()).put("remaining_time", left));
				}
			} else {
				return new StubProxy.Response(404, "text/plain", "no " + request.path);
			}
			return new StubProxy.Response(200, "application/json", answer.toString());
		}
	}

	/**
	 * Dotted versions compared number by number; a missing or non-numeric part counts as 0.
	 */
	static int compareVersions(String a, String b) {
		String[] x = a.split("\\.");
		String[] y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.compare(number(x, i), number(y, i));
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	private static int number(String[] parts, int i) {
		try {
			return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
