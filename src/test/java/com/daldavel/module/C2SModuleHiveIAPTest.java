/*
 * Drives the HiveIAP jobs through C2SModuleHiveIAP's static calls and checks what reaches the game
 * through the delegate that HiveIAPTestBed collects. Each test first sets the market ids
 * HiveIAPServer reports and then initializes. Some tests also log in as a guest before calling
 * Info, Show, Purchase or Restore. When a job needs a market choice, it opens HiveIAPActivity, and
 * its result arrives only after choose taps a link in that page's WebView. The last test checks
 * the library-to-module error code mapping directly.
 */
package com.daldavel.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.daldavel.module.hiveiap.HiveIAPActivity;
import com.daldavel.module.hiveiap.HiveIAPTestBed;
import com.daldavel.module.SnsTestBed.Result;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import stubs.HiveIAPServer;

/**
 * The game's HiveIAP jobs, called as the game's scripts do, with the gateway stand-in behind them.
 */
@RunWith(RobolectricTestRunner.class)
public class C2SModuleHiveIAPTest {
	/**
	 * The type field selects the shop listing; the location, world and language fields are passed
	 * along with the request.
	 */
	private static final String SHOP = "{\"type\":\"shopInfo\",\"locationCode\":\"KR\",\"worldName\":\"w1\",\"gameLanguage\":\"en\"}";

	/**
	 * Built again for each test, so each test gets its own activity and result list.
	 */
	private HiveIAPTestBed bed;

	@Before
	public void setUp() throws Exception {
		bed = new HiveIAPTestBed();
	}

	/**
	 * The markets are set before initialize so that job sees them. awaitResult also removes the
	 * HiveIapInitialize result from the bed's list, so later waits only find newer results.
	 */
	private Result initialize(int... markets) {
		HiveIAPServer.setMarkets(markets);
		C2SModuleArgument argument = new C2SModuleArgument();
		argument.put("showLog", true);
		new C2SModuleHiveIAP().initialize(argument);
		return bed.awaitResult(C2SModuleApi.HiveIapInitialize);
	}

	/** Taps a link of the market page the app opened, once the page shows it. */
	private void choose(String link) {
		// The page can start after the job call has returned, so the bed runs the main looper
		// until Robolectric records a started activity.
		bed.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		HiveIAPActivity page = bed.openStartedActivity();
		// The WebView is taken as the first child of the content view; if another view is placed
		// before it, this cast fails.
		WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		// Checks that the HTML passed to loadData offers this link before tapping it, so a link
		// the page never showed fails here.
		assertTrue(shadowOf(webView).getLastLoadData().data.contains(link));
		// The client's override is called directly with the link, as a page navigation would reach
		// it. Handling that link must then finish the page.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link);
		assertTrue(page.isFinishing());
	}

	@Test
	public void initializeAnswersTheMarketsThatCameUp() {
		Result result = initialize(2, 3);
		// The ids are copied into a plain list. Only the size and membership are checked, so 3, 2
		// passes as well as 2, 3.
		List<Object> ids = Arrays.asList(((List<?>) result.arg.getObject("marketIds")).toArray());
		assertTrue(ids + "", ids.size() == 2 && ids.contains(2) && ids.contains(3));
	}

	@Test
	public void shopInfoAsksForAMarketOnThePageThenListsItsProducts() throws Exception {
		initialize(2, 3);
		bed.guestLogin();
		// Success here only means the job started. The product list comes after the market choice
		// below.
		assertEquals(C2SModuleError.Code.Success, C2SModuleHiveIAP.Info(SHOP).getCode());
		choose("c2s://marketSelectResult?result=google");
		Result result = bed.awaitResult(C2SModuleApi.HiveIapInfo);
		// The products sit in a ShopInfo array inside the result's ShopInfo object, and each one
		// pairs a pid with a market-prefixed marketPid, e.g. p1 and google.p1.
		JSONArray products = ((JSONObject) result.arg.getObject("ShopInfo")).getJSONArray("ShopInfo");
		assertEquals(2, products.length());
		assertEquals("p1", products.getJSONObject(0).getString("pid"));
		assertEquals("google.p1", products.getJSONObject(0).getString("marketPid"));
	}

	@Test
	public void badgeAnswersTheBadgeAndCash() throws Exception {
		initialize(2);
		bed.guestLogin();
		// choose is never called here, so the badge answer must arrive without any market page
		// being tapped.
		C2SModuleHiveIAP.Info("{\"type\":\"badge\",\"locationCode\":\"KR\",\"worldName\":\"w1\",\"gameLanguage\":\"en\"}");
		Result result = bed.awaitResult(C2SModuleApi.HiveIapInfo);
		assertEquals("KR", ((JSONObject) result.arg.getObject("badge")).getString("location_code"));
		// getObject's value is compared with the Integer 0, so a Long or String zero would fail.
		assertEquals(0, result.arg.getObject("cash"));
	}

	@Test
	public void anUnknownInfoTypeIsAnInvalidArgument() {
		// With no initialize or login, the bad type is reported through the delegate rather than
		// only in the returned error.
		C2SModuleHiveIAP.Info("{\"type\":\"x\"}");
		assertEquals(C2SModuleError.Code.InvalidArg, bed.awaitResult(C2SModuleApi.HiveIapInfo).code());
	}

	@Test
	public void showPaymentOpensTheLocalMarketPageAndAnswersTheChoice() {
		initialize(2, 3);
		C2SModuleHiveIAP.Show("{\"type\":\"payment\",\"gameLanguage\":\"en\"}");
		choose("c2s://marketSelectResult?result=lebi");
		// With markets 2 and 3 up, tapping the lebi link comes back as marketId 3.
		assertEquals(3, bed.awaitResult(C2SModuleApi.HiveIapShow).arg.getObject("marketId"));
	}

	@Test
	public void purchaseNeedsALogin() {
		initialize(2);
		// With no login, Purchase refuses right away in its return value.
		assertEquals(C2SModuleError.Code.NeedLogin, C2SModuleHiveIAP.Purchase("{\"pid\":\"p1\"}").getCode());
	}

	@Test
	public void restoreWithNothingOwnedSaysSo() {
		initialize(3);
		bed.guestLogin();
		C2SModuleHiveIAP.Restore("{}");
		// With only market 3 up and nothing owned, the restore result carries RestoreNotOwnedItem.
		assertEquals(C2SModuleError.Code.RestoreNotOwnedItem, bed.awaitResult(C2SModuleApi.HiveIapRestore).code());
	}

	@Test
	public void aRestoreThatFailsReachesTheGameAsAnError() {
		initialize(2, 3);
		bed.guestLogin();
		C2SModuleHiveIAP.Restore("{}");
		Result result = bed.awaitResult(C2SModuleApi.HiveIapRestore);
		assertEquals(C2SModuleError.Code.FailOperation, result.code());
		// With both markets up, the restore fails. The library code -1000 closes the message, and
		// it maps to FailOperation as the table below also shows.
		assertTrue(result.error.getMessage(), result.error.getMessage().endsWith("(-1000)"));
	}

	@Test
	public void libraryCodesMapToModuleCodes() {
		// Each code is paired by index with an expected code, so both arrays must keep the same
		// length and order. For example, -1007 and -1008 both give NetworkError, and an unlisted
		// code such as 5 gives FailOperation.
		int[] codes = { 10, -1000, -1001, -1002, -1003, -1004, -1005, -1006, -1007, -1008, -1009, -1010, -1011, -1012, -2000, 5 };
		C2SModuleError.Code[] expected = { C2SModuleError.Code.RestoreNotOwnedItem, C2SModuleError.Code.FailOperation,
			C2SModuleError.Code.InvalidArg, C2SModuleError.Code.InvalidJsonFormat, C2SModuleError.Code.NeedLogin, C2SModuleError.Code.NeedRestore,
			C2SModuleError.Code.NotSupported, C2SModuleError.Code.CancelOperation, C2SModuleError.Code.NetworkError, C2SModuleError.Code.NetworkError,
			C2SModuleError.Code.ServerResponseFail, C2SModuleError.Code.PurchaseStateUnavilable, C2SModuleError.Code.PurchaseTransactionError,
			C2SModuleError.Code.NeedInitialize, C2SModuleError.Code.Unknown, C2SModuleError.Code.FailOperation };
		for (int i = 0; i < codes.length; i++) {
			// The message names the code, because a failure would otherwise show only two enum
			// values.
			assertEquals("code " + codes[i], expected[i], C2SModuleHiveIAP.getHiveIAPErrorCode(codes[i]));
		}
	}
}
