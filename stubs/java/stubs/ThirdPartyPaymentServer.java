package stubs;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the third-party web payment (pay.vendor.example and test-pay.vendor.example), which
 * takes no payment here. /payment is the payment page; /result answers an order's state: OK for an
 * order paid and not yet delivered (it is then delivered), else FAIL; /restore lists a buyer's paid
 * orders not yet delivered as [{itemcode, quantity, orderkey}] and delivers them. Only code among
 * the tests pays an order.
 */
public class ThirdPartyPaymentServer {
	private static final List<Map<String, String>> paid = new ArrayList<Map<String, String>>();

	public static void register() {
		StubProxy.Handler handler = new StubProxy.Handler() {
			public StubProxy.Response handle(StubProxy.Request request) throws Exception {
				Map<String, String> form = new HashMap<String, String>();
				for (NameValuePair pair : URLEncodedUtils.parse(request.bodyText(), StandardCharsets.UTF_8)) {
					form.put(pair.getName(), pair.getValue());
				}
				if (request.path.equals("/payment")) {
					return new StubProxy.Response(200, "text/html", "<html><body><p>Order " + form.get("orderkey")
							+ ": no payment can be made on this stand-in page.</p></body></html>");
				}
				if (request.path.equals("/result")) {
					return new StubProxy.Response(200, "text/plain", deliver(form.get("uid"), form.get("orderkey")).length() > 0 ? "OK" : "FAIL");
				}
				if (request.path.equals("/restore")) {
					return new StubProxy.Response(200, "application/json", deliver(form.get("uid"), null).toString());
				}
				return new StubProxy.Response(404, "text/plain", "no such page " + request.path);
			}
		};
		StubProxy.register("pay.vendor.example", handler);
		StubProxy.register("test-pay.vendor.example", handler);
	}

	/**
	 * Records a paid order; only code among the tests calls it.
	 */
	public static synchronized void pay(String uid, String itemcode, int quantity, String orderkey) {
		Map<String, String> order = new HashMap<String, String>();
		order.put("uid", uid);
		order.put("itemcode", itemcode);
		order.put("quantity", String.valueOf(quantity));
		order.put("orderkey", orderkey);
		paid.add(order);
	}

	/**
	 * Delivers the buyer's paid orders (only the one with orderkey, when given) and lists them.
	 */
	private static synchronized JSONArray deliver(String uid, String orderkey) throws Exception {
		JSONArray delivered = new JSONArray();
		for (Map<String, String> order : new ArrayList<Map<String, String>>(paid)) {
			if (String.valueOf(uid).equals(String.valueOf(order.get("uid"))) && (orderkey == null || orderkey.equals(order.get("orderkey")))) {
				paid.remove(order);
				delivered.put(new JSONObject().put("itemcode", order.get("itemcode")).put("quantity", Integer.parseInt(order.get("quantity")))
						.put("orderkey", order.get("orderkey")));
			}
		}
		return delivered;
	}
}
