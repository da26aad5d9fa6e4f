/*
 * Drives C2SModuleEngagement through SnsTestBed, whose result and awaitResult give the code and
 * argument each API reports, against the coupon server CouponServer registers. Each test resets
 * the engagement's static queues and instance, the module link and the login flag by reflection
 * first, so no scheme carries over from another test. The jobs come first: coupons, events,
 * immediate and deferred schemes, and schemes sent before initialization. The rules follow: which
 * schemes are taken, that hive events wait for login and run one at a time, and how refused
 * actions and unreadable answers come back.
 */
package com.daldavel.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.daldavel.module.manager.ModuleEngagement;
import com.daldavel.module.userengagement.UserEngagement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Queue;

import stubs.CouponServer;
import stubs.StubProxy;

@RunWith(RobolectricTestRunner.class)
public class C2SModuleEngagementTest {
	private static final String PKG = "com.rentevo.darknessreborn2.android.google.global.normal";

	private SnsTestBed game;

	/**
	 * A game whose SDK is not initialized yet: no engagement module, nobody logged in, no events.
	 */
	private static void beforeInitialize() throws Exception {
		// The names must match C2SModuleEngagement's static fields or getDeclaredField throws; the
		// queues are cleared and the instance set to null.
		for (String name : new String[] { "schemesToBeProcessed", "handlersToBeProcessed", "instance" }) {
			Field field = C2SModuleEngagement.class.getDeclaredField(name);
			field.setAccessible(true);
			if (name.equals("instance")) field.set(null, null);
			else ((Queue<?>) field.get(null)).clear();
		}
		C2SModule.engagement = null;
		ModuleEngagement.setIsLoggedIn(false);
		UserEngagement.getInstance(null).getReceivedEvents();
	}

	private void initialize() throws Exception {
		beforeInitialize();
		// Creating the test bed after the reset initializes the game; schemes sent before this are
		// the queued case.
		game = new SnsTestBed();
	}

	private static String scheme(String url, boolean immediately) {
		return "{\"scheme\":\"" + url + "\",\"immediately\":" + immediately + "}";
	}

	private static C2SModuleArgument event(SnsTestBed.Result result, int index) {
		// Events come as an Object[] of arguments, each holding its payload under "event".
		return (C2SModuleArgument) ((C2SModuleArgument) ((Object[]) result.arg.getObject("events"))[index]).getObject("event");
	}

	private SnsTestBed.Result processed(String url, boolean immediately) {
		return game.result(C2SModuleApi.EngagementProcessScheme, C2SModuleEngagement.ProcessScheme(scheme(url, immediately)));
	}

	// The jobs

	@Test
	public void aCouponIsConsumedOnceAndRefusedTheSecondTime() throws Exception {
		initialize();
		// The nanoTime suffix makes the id new on each run, so the first consumption is never
		// refused as already used.
		String coupon = "{\"couponId\":\"once-" + System.nanoTime() + "\",\"language\":\"en\"}";
		SnsTestBed.Result first = game.result(C2SModuleApi.EngagementConsumeCoupon, C2SModuleEngagement.ConsumeCoupon(coupon));
		SnsTestBed.Result second = game.result(C2SModuleApi.EngagementConsumeCoupon, C2SModuleEngagement.ConsumeCoupon(coupon));
		assertEquals(CouponServer.CONSUMED, first.arg.getInteger("code"));
		assertEquals(CouponServer.ALREADY_USED, second.arg.getInteger("code"));
	}

	@Test
	public void aCouponWithoutIdOrLanguageIsInvalidArg() throws Exception {
		initialize();
		// "{}" has neither couponId nor language, and the call itself returns InvalidArg.
		assertEquals(C2SModuleError.Code.InvalidArg, C2SModuleEngagement.ConsumeCoupon("{}").getCode());
	}

	@Test
	public void getEventsGivesTheGameEventsAndHandsHiveEventsToTheEngagement() throws Exception {
		initialize();
		game.guestLogin();
		processed("push://game/mail?id=7", false);
		processed("push://hive/gamebonus?gold=3", false);
		SnsTestBed.Result events = game.result(C2SModuleApi.EngagementGetEvents, C2SModuleEngagement.GetEvents("{}"));
		// Only the game-host scheme comes back from GetEvents; the hive-host one goes to the
		// engagement as an EngagementStart whose engagementArg holds the path as type and the
		// query as params.
		assertEquals(1, ((Object[]) events.arg.getObject("events")).length);
		assertEquals("/mail", event(events, 0).getString("path"));
		assertEquals("{type=/gamebonus, params={gold=3}}", String.valueOf(game.awaitResult(C2SModuleApi.EngagementStart).arg.getObject("engagementArg")));
	}

	@Test
	public void anImmediateHiveSchemeRunsItsEngagementAction() throws Exception {
		initialize();
		game.guestLogin();
		// Success from ProcessScheme, then Start and End follow, End carrying the query value as
		// the string "3".
		assertEquals(C2SModuleError.Code.Success, processed("push://hive/gamebonus?gold=3", true).code());
		assertEquals(C2SModuleError.Code.Success, game.awaitResult(C2SModuleApi.EngagementStart).code());
		assertEquals("3", game.awaitResult(C2SModuleApi.EngagementEnd).arg.getString("gold"));
	}

	@Test
	public void aPromotionCouponSchemeConsumesItsCouponHalfASecondLater() throws Exception {
		initialize();
		game.guestLogin();
		processed("push://hive/promotioncoupon?couponid=P" + System.nanoTime(), true);
		// idleFor advances the main looper by 500 ms, which lets the delayed consumption run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(CouponServer.CONSUMED, game.awaitResult(C2SModuleApi.EngagementConsumeCoupon).arg.getInteger("code"));
	}

	@Test
	public void anImmediateGameSchemeGivesTheGameItsEvent() throws Exception {
		initialize();
		SnsTestBed.Result result = processed(PKG + "://game/reward?item=5", true);
		// The result echoes the scheme and gives one event with its path and its query, values as
		// strings.
		assertEquals(PKG + "://game/reward?item=5", result.arg.getString("scheme"));
		assertEquals("/reward", event(result, 0).getString("path"));
		assertEquals("5", ((C2SModuleArgument) event(result, 0).getObject("query")).getString("item"));
	}

	@Test
	public void aDeferredSchemeIsAcceptedAndWaitsForGetEvents() throws Exception {
		initialize();
		SnsTestBed.Result result = processed(PKG + "://game/mail?id=7", false);
		// A deferred scheme gives no events in its own result; they come from GetEvents.
		assertNull(result.arg.getObject("events"));
		SnsTestBed.Result events = game.result(C2SModuleApi.EngagementGetEvents, C2SModuleEngagement.GetEvents("{}"));
		assertEquals("7", ((C2SModuleArgument) event(events, 0).getObject("query")).getString("id"));
	}

	@Test
	public void schemesMadeBeforeInitializeAreReplayedInOrderOnce() throws Exception {
		beforeInitialize();
		// Accepted with Success although nothing is initialized yet.
		assertEquals(C2SModuleError.Code.Success, C2SModuleEngagement.ProcessScheme(scheme("push://game/first", true)).getCode());
		assertEquals(C2SModuleError.Code.Success, C2SModuleEngagement.ProcessScheme(scheme("push://game/second", true)).getCode());
		game = new SnsTestBed();
		// Replayed in the order sent once the test bed exists.
		assertEquals("/first", event(game.awaitResult(C2SModuleApi.EngagementProcessScheme), 0).getString("path"));
		assertEquals("/second", event(game.awaitResult(C2SModuleApi.EngagementProcessScheme), 0).getString("path"));
		C2SModuleSocial.Initialize("{\"Inapp\":{\"pidList\":[\"item1\"]}}");
		game.awaitResult(C2SModuleApi.SocialInitialize);
		// After social initialization no further EngagementProcessScheme result may appear, so the
		// queued schemes ran only once.
		game.await(() -> true);
		for (SnsTestBed.Result result : game.results) {
			assertFalse(result.api == C2SModuleApi.EngagementProcessScheme);
		}
	}

	@Test
	public void aSchemeWithoutSchemeIsInvalidArg() throws Exception {
		initialize();
		// No "scheme" key, so the call returns InvalidArg.
		assertEquals(C2SModuleError.Code.InvalidArg, C2SModuleEngagement.ProcessScheme("{}").getCode());
	}

	// The rules they rest on

	@Test
	public void onlyPushInterworkAndTheAppsSchemeWithHostHiveOrGameAreTaken() throws Exception {
		initialize();
		for (String url : new String[] { "other://game/x", "push://shop/x", "mailto:a@b" }) {
			// Another scheme, another host and a URL with no host all fail, immediate or deferred.
			assertEquals(url, C2SModuleError.Code.FailOperation, processed(url, true).code());
			assertEquals(url, C2SModuleError.Code.FailOperation, C2SModuleEngagement.ProcessScheme(scheme(url, false)).getCode());
			// The deferred call also reports its failure as a result, awaited here so it is not
			// taken for the next url's.
			game.awaitResult(C2SModuleApi.EngagementProcessScheme);
		}
		SnsTestBed.Result events = game.result(C2SModuleApi.EngagementGetEvents, C2SModuleEngagement.GetEvents("{}"));
		assertEquals(0, ((Object[]) events.arg.getObject("events")).length);
		// interwork with host game is accepted.
		assertEquals(C2SModuleError.Code.Success, processed("interwork://game/x", true).code());
	}

	@Test
	public void hiveEventsWaitForTheLoginAndRunOneAtATime() throws Exception {
		initialize();
		processed("push://hive/gamefirst", true);
		processed("push://hive/gamesecond", true);
		// Before the login no EngagementStart is reported for either hive scheme.
		game.await(() -> true);
		for (SnsTestBed.Result result : game.results) {
			assertFalse(result.api == C2SModuleApi.EngagementStart);
		}
		game.guestLogin();
		// After guestLogin both run, ending in the order they were sent.
		assertEquals("/gamefirst", ((C2SModuleArgument) game.awaitResult(C2SModuleApi.EngagementEnd).arg.getObject("engagementArg")).getString("type"));
		assertEquals("/gamesecond", ((C2SModuleArgument) game.awaitResult(C2SModuleApi.EngagementEnd).arg.getObject("engagementArg")).getString("type"));
	}

	@Test
	public void aHiveEventThatCannotRunEndsWithItsFailureAndTheNextOneRuns() throws Exception {
		initialize();
		game.guestLogin();
		for (String path : new String[] { "promotionlist", "offerwalllist" }) {
			processed("push://hive/" + path, true);
			// Each of these ends with FailOperation.
			assertEquals(path, C2SModuleError.Code.FailOperation, game.awaitResult(C2SModuleApi.EngagementEnd).code());
		}
		processed("push://hive/socialmessage", true);
		// socialmessage reports its failure as an SnsMessage result.
		assertEquals(C2SModuleError.Code.FailOperation, game.awaitResult(C2SModuleApi.SnsMessage).code());
		// The query key here is couponId, where couponid works, and the consumption is refused as
		// InvalidArg.
		processed("push://hive/promotioncoupon?couponId=C8", true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(C2SModuleError.Code.InvalidArg, game.awaitResult(C2SModuleApi.EngagementConsumeCoupon).code());
		processed("push://hive/gamebonus?gold=3", true);
		// The earlier failures don't stop the queue: gamebonus still runs and ends.
		assertEquals("3", game.awaitResult(C2SModuleApi.EngagementEnd).arg.getString("gold"));
	}

	@Test
	public void anAnswerThatIsMissingOrUnreadableIsANetworkError() throws Exception {
		initialize();
		try {
			StubProxy.register("coupon.vendor.example", request -> new StubProxy.Response(200, "application/json", "no json"));
			SnsTestBed.Result result = game.result(C2SModuleApi.EngagementConsumeCoupon, C2SModuleEngagement.ConsumeCoupon("{\"couponId\":\"C9\",\"language\":\"en\"}"));
			assertEquals(-1, result.arg.getInteger("code"));
			// A 200 answer that is not JSON gives code -1 and this message.
			assertEquals("Coupon result error.", result.arg.getString("message"));
			StubProxy.register("coupon.vendor.example", request -> new StubProxy.Response(500, "text/plain", "down"));
			// A 500 answer gives code -1 as well.
			assertEquals(-1, game.result(C2SModuleApi.EngagementConsumeCoupon, C2SModuleEngagement.ConsumeCoupon("{\"couponId\":\"C9\",\"language\":\"en\"}")).arg.getInteger("code"));
		} finally {
			// Registers the usual coupon server again so later tests get real answers.
			CouponServer.register();
		}
	}
}
