package stubs;

import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for Lebi's billing server (lebi.example, test-lebi.example and sandbox-lebi.example),
 * which LebiStoreHelper posts JSON to at /api and whose charge page HiveIAPActivity opens at
 * /charge. It answers by "api":
 *   item_list     the items the app sells for Lebi (stubs/lebi-items.json, per app id)
 *   balance       the user's Lebi ("total")
 *   purchase      buys the bill item with the user's Lebi: a new order with its trade number
 *   verify_order  the user's order of that trade number
 * Requests for a user need its vid and vid_sessionkey. Like every billing stand-in it is UNPAID:
 * every balance is 0 and the charge page adds nothing; only code among the tests sets a balance.
 */
public class LebiServer {
	public static final int OK = 0;
	public static final int NEED_LOGIN = 2001;
	public static final int UNKNOWN_ITEM = 2002;
	public static final int NOT_ENOUGH_LEBI = 2003;
	public static final int NO_ORDER = 2004;
	public static final int UNKNOWN_API = 2005;

	private static final String ITEMS = "stubs/lebi-items.json";

	private static final Map<String, Integer> balances = new HashMap<String, Integer>();
	private static final Map<Long, JSONObject> orders = new HashMap<Long, JSONObject>();
	private static long lastTradeNo = 1000;

	public static void register() {
		StubProxy.Handler handler = new StubProxy.Handler() {
			public StubProxy.Response handle(StubProxy.Request request) throws Exception {
				if (request.path.equals("/charge")) {
					return new StubProxy.Response(200, "text/html; charset=UTF-8", chargePage(request.bodyText()));
				}
				return new StubProxy.Response(200, "application/json", answer(new JSONObject(request.bodyText())).toString());
			}
		};
		synchronized (LebiServer.class) {
			balances.clear();
			orders.clear();
		}
		for (String host : new String[] { "lebi.example", "test-lebi.example", "sandbox-lebi.example" }) {
			StubProxy.register(host, handler);
		}
	}

	/**
	 * Only tests may call this, by reflection: the Lebi the user of vid has.
	 */
	private static synchronized void setBalance(String vid, int total) {
		balances.put(vid, total);
	}

	private static synchronized JSONObject answer(JSONObject request) throws Exception {
		String api = request.optString("api");
		if (api.equals("item_list")) {
			return result(OK, "ok").put("items", items(request.optString("appid")));
		}
		String vid = request.optString("vid");
		if (vid.isEmpty() || request.optString("vid_sessionkey").isEmpty()) {
			return result(NEED_LOGIN, "no session for this user");
		}
		if (api.equals("balance")) {
			return result(OK, "ok").put("total", balance(vid));
		}
		if (api.equals("purchase")) {
			JSONObject item = item(request.optString("appid"), request.optString("billitemid"));
			if (item == null) {
				return result(UNKNOWN_ITEM, "no item " + request.optString("billitemid"));
			}
			if (balance(vid) < item.getInt("price")) {
				return result(NOT_ENOUGH_LEBI, "not enough Lebi: " + balance(vid) + " of " + item.getInt("price"));
			}
			balances.put(vid, balance(vid) - item.getInt("price"));
			JSONObject order = new JSONObject().put("tradeno", ++lastTradeNo).put("billitemid", item.getString("billitemid"))
					.put("uid", request.optString("uid")).put("vid", vid);
			orders.put(lastTradeNo, order);
			return copy(order);
		}
		if (api.equals("verify_order")) {
			JSONObject order = orders.get(request.optLong("tradeno"));
			if (order == null || !order.getString("vid").equals(vid)) {
				return result(NO_ORDER, "no order " + request.optLong("tradeno") + " of this user");
			}
			return copy(order);
		}
		return result(UNKNOWN_API, "unknown api " + api);
	}

	private static JSONObject result(int code, String message) throws Exception {
		return new JSONObject().put("result", code).put("result_msg", message);
	}

	private static JSONObject copy(JSONObject order) throws Exception {
		return new JSONObject(order.toString()).put("result", OK).put("result_msg", "ok");
	}

	private static int balance(String vid) {
		Integer total = balances.get(vid);
		return total == null ? 0 : total;
	}

	private static JSONArray items(String appId) throws Exception {
		JSONArray items = new JSONObject(new String(Files.readAllBytes(Paths.get(ITEMS)), "UTF-8")).optJSONArray(appId);
		return items == null ? new JSONArray() : items;
	}

	private static JSONObject item(String appId, String billItemId) throws Exception {
		JSONArray items = items(appId);
		for (int i = 0; i < items.length(); i++) {
			if (items.getJSONObject(i).getString("billitemid").equals(billItemId)) {
				return items.getJSONObject(i);
			}
		}
		return null;
	}

	/**
	 * The page for the form HiveIAPActivity posts (uid, vid, session keys, appid, did).
	 */
	private static synchronized String chargePage(String form) throws Exception {
		String vid = "";
		for (String field : form.split("&")) {
			if (field.startsWith("vid=")) {
				vid = URLDecoder.decode(field.substring(4), "UTF-8");
			}
		}
		return "<html><body><h3>Lebi</h3><p>Your Lebi: " + balance(vid) + "</p>"
				+ "<p>Charging takes a payment, which this stand-in server does not take.</p></body></html>";
	}
}
