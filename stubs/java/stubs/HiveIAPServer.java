package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the HIVE IAP gateway, the billing server HiveIAPNetwork posts to
 * (hiveiap.vendor.example, test-hiveiap.vendor.example and sandbox-hiveiap.vendor.example,
 * /api/call). It answers each JSON request by its "api":
 *   market          the markets the game sells in (setMarkets; by default Google Play 2 and Lebi 3)
 *                   and no market-select page, so the app shows its own page
 *   shop            the products p1 and p2 of the location_code, each under its market pid
 *                   ("google.p1", "lebi.p1", "onestore.p1", ...) in the request's market_id
 *   shop_badge      the badge of the location and the user's cash (0)
 *   purchase_check  whether a purchase of a pid of the shop may start
 *   purchase        a market receipt (market_purchase_status 1) or a failed purchase's log (0)
 * Requests for a user need its vid and vid_sessionkey. Like every billing stand-in it answers
 * UNPAID: it refuses every receipt unless a test sets its private paid (by reflection).
 */
public class HiveIAPServer {
	public static final int OK = 0;
	public static final int NEED_LOGIN = 1001;
	public static final int UNKNOWN_MARKET = 1002;
	public static final int UNKNOWN_PID = 1003;
	public static final int NOT_PAID = 1004;
	public static final int UNKNOWN_API = 1005;

	private static final String[] MARKET_NAMES = { null, "apple", "google", "lebi", "onestore" };

	private static int[] markets = { 2, 3 };
	private static boolean paid = false;

	public static void register() {
		StubProxy.Handler handler = new StubProxy.Handler() {
			public StubProxy.Response handle(StubProxy.Request request) throws Exception {
				return new StubProxy.Response(200, "application/json", answer(new JSONObject(request.bodyText())).toString());
			}
		};
		for (String host : new String[] { "hiveiap.vendor.example", "test-hiveiap.vendor.example", "sandbox-hiveiap.vendor.example" }) {
			StubProxy.register(host, handler);
		}
	}

	/**
	 * The ids of the markets the market list names, in its order (1 App Store, 2 Google Play,
	 * 3 Lebi, 4 ONE store).
	 */
	public static synchronized void setMarkets(int... marketIds) {
		markets = marketIds.clone();
	}

	private static synchronized JSONObject answer(JSONObject request) throws Exception {
		String api = request.optString("api");
		if (api.equals("market")) {
			JSONArray list = new JSONArray();
			for (int id : markets) {
				list.put(market(id));
			}
			return result(OK, "ok").put("market_list", list).put("market_select_url", "");
		}
		int marketId = request.optInt("market_id");
		if (!served(marketId)) {
			return result(UNKNOWN_MARKET, "market " + request.opt("market_id") + " is not served");
		}
		if (api.equals("shop")) {
			return result(OK, "ok").put("shop", new JSONObject().put("location_code", request.optString("location_code")).put("product_list", products(marketId)));
		}
		if (request.isNull("vid") || request.isNull("vid_sessionkey")) {
			return result(NEED_LOGIN, "no session for this user");
		}
		if (api.equals("shop_badge")) {
			return result(OK, "ok").put("shop", new JSONObject().put("badge", new JSONObject().put("location_code", request.optString("location_code")).put("new", 0)).put("cash", 0));
		}
		if (api.equals("purchase_check")) {
			return product(marketId, request.optString("pid")) == null ? result(UNKNOWN_PID, "no product " + request.optString("pid")) : result(OK, "ok");
		}
		if (api.equals("purchase")) {
			if (request.optInt("market_purchase_status") == 0) {
				return result(OK, "failure logged: " + request.optString("market_fail_msg"));
			}
			if (!paid || request.isNull("receipt")) {
				return result(NOT_PAID, "the receipt of " + request.optString("pid") + " is not paid");
			}
			return result(OK, "ok");
		}
		return result(UNKNOWN_API, "unknown api " + api);
	}

	private static JSONObject result(int code, String message) throws Exception {
		return new JSONObject().put("result", code).put("result_msg", message);
	}

	private static boolean served(int marketId) {
		for (int id : markets) {
			if (id == marketId) {
				return true;
			}
		}
		return false;
	}

	private static JSONObject market(int marketId) throws Exception {
		JSONArray pids = new JSONArray();
		for (int i = 0; i < products(marketId).length(); i++) {
			pids.put(products(marketId).getJSONObject(i).getString("market_pid"));
		}
		return new JSONObject().put("market_id", marketId).put("market_appid", "OA0000000" + marketId).put("market_pid_list", pids);
	}

	private static JSONArray products(int marketId) throws Exception {
		String prefix = marketId > 0 && marketId < MARKET_NAMES.length ? MARKET_NAMES[marketId] : "market" + marketId;
		return new JSONArray()
				.put(new JSONObject().put("pid", "p1").put("market_pid", prefix + ".p1").put("price", 1100).put("currency", "KRW"))
				.put(new JSONObject().put("pid", "p2").put("market_pid", prefix + ".p2").put("price", 5500).put("currency", "KRW"));
	}

	private static JSONObject product(int marketId, String pid) throws Exception {
		JSONArray products = products(marketId);
		for (int i = 0; i < products.length(); i++) {
			if (products.getJSONObject(i).getString("pid").equals(pid)) {
				return products.getJSONObject(i);
			}
		}
		return null;
	}
}
