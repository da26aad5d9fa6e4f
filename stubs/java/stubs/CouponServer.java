package stubs;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Stand-in for the engagement coupon server (coupon.vendor.example and its test and sandbox
 * hosts): it reads the consumption form the app posts and consumes each coupon id once. Its
 * answer is {"code":N,"msg":"..."}: 0 consumed, 1 already used, 2 no coupon id.
 */
public class CouponServer {
	public static final int CONSUMED = 0;
	public static final int ALREADY_USED = 1;
	public static final int NO_COUPON = 2;

	private static final Set<String> used = new HashSet<String>();

	public static void register() {
		StubProxy.Handler handler = new StubProxy.Handler() {
			public StubProxy.Response handle(StubProxy.Request request) throws Exception {
				return consume(form(request.bodyText()));
			}
		};
		for (String host : new String[] { "coupon.vendor.example", "test-coupon.vendor.example", "sandbox-coupon.vendor.example" }) {
			StubProxy.register(host, handler);
		}
	}

	private static Map<String, String> form(String body) throws Exception {
		Map<String, String> fields = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				fields.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
			}
		}
		return fields;
	}

	private static StubProxy.Response consume(Map<String, String> fields) throws Exception {
		String couponId = fields.get("couponId");
		int code;
		String msg;
		if (couponId == null || couponId.isEmpty()) {
			code = NO_COUPON;
			msg = "coupon id is missing";
		} else {
			synchronized (used) {
				code = used.add(couponId) ? CONSUMED : ALREADY_USED;
			}
			msg = code == CONSUMED ? "coupon " + couponId + " consumed" : "coupon " + couponId + " was already used";
		}
		return new StubProxy.Response(200, "application/json", new JSONObject().put("code", code).put("msg", msg).toString());
	}
}
