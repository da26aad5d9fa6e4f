package stubs;

/**
 * Stand-in for the third-party web payment (pay.vendor.example and test-pay.vendor.example), which
 * takes no payment here: /payment is a page that says so, /result answers FAIL for every order
 * (not paid) and /restore lists no paid order ([]).
 */
public class ThirdPartyPaymentServer {
	public static void register() {
		StubProxy.Handler handler = new StubProxy.Handler() {
			public StubProxy.Response handle(StubProxy.Request request) {
				if (request.path.equals("/payment")) {
					return new StubProxy.Response(200, "text/html", "<html><body><p>No payment can be made on this stand-in page.</p></body></html>");
				}
				if (request.path.equals("/result")) {
					return new StubProxy.Response(200, "text/plain", "FAIL");
				}
				if (request.path.equals("/restore")) {
					return new StubProxy.Response(200, "application/json", "[]");
				}
				return new StubProxy.Response(404, "text/plain", "no such page " + request.path);
			}
		};
		StubProxy.register("pay.vendor.example", handler);
		StubProxy.register("test-pay.vendor.example", handler);
	}
}
