package stubs;

import com.skplanet.dodo.IapPlugin;

import org.json.JSONObject;

/**
 * Stand-in for the game's purchase server that the T store billing posts to (inapp.vendor.example
 * and its test and sandbox hosts). /tstore/verify checks the T store payment it is sent with the
 * stand-in T store: {"result":0} when the store issued that paid transaction, else {"result":1}.
 * /tstore/log takes the purchase log it is sent: {"result":0}.
 */
public class TstoreVerifyServer {
	public static void register() {
		StubProxy.Handler handler = new StubProxy.Handler() {
			public StubProxy.Response handle(StubProxy.Request request) throws Exception {
				JSONObject post = new JSONObject(request.bodyText());
				if (request.path.equals("/tstore/log")) {
					return result(0, "");
				}
				if (!request.path.equals("/tstore/verify")) {
					return new StubProxy.Response(404, "text/plain", "no such page " + request.path);
				}
				JSONObject payment = new JSONObject(post.optString("transaction", "{}")).optJSONObject("result");
				if (payment != null && "0000".equals(payment.optString("code")) && IapPlugin.isIssued(payment.optString("txid"))) {
					return result(0, "");
				}
				return result(1, "The T store issued no such payment.");
			}
		};
		for (String host : new String[] { "inapp.vendor.example", "test-inapp.vendor.example", "sandbox-inapp.vendor.example" }) {
			StubProxy.register(host, handler);
		}
	}

	private static StubProxy.Response result(int result, String errormsg) throws Exception {
		return new StubProxy.Response(200, "application/json", new JSONObject().put("result", result).put("errormsg", errormsg).toString());
	}
}
