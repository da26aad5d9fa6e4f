package stubs;

/**
 * Starts the proxy and registers every stand-in server on it; each area's server adds its line.
 */
public class StubServers {
	public static synchronized void startAll() throws Exception {
		StubProxy.start();
		LoginCenterServer.register();
		HubServer.register();
		HiveIAPServer.register();
		LebiServer.register();
		PlayBillingService.register();
		ActiveUserServer.register();
		CouponServer.register();
		TstoreVerifyServer.register();
		ThirdPartyPaymentServer.register();
	}
}
