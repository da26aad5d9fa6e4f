package com.daldavel.module.hiveiap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.HiveIAPServer;

/**
 * The rules the HiveIAP jobs rest on: the order of checkParams, the gateway's result codes, and
 * how a market is selected.
 */
@RunWith(RobolectricTestRunner.class)
public class HiveIAPRulesTest {
	private HiveIAPTestBed bed;
	private HiveIAP lib;

	@Before
	public void setUp() throws Exception {
		bed = new HiveIAPTestBed();
		lib = HiveIAP.getInstance(bed.activity);
	}

	/**
	 * Sets the gateway's market list, runs initialize and returns the market ids it reported,
	 * sorted so assertions don't depend on their order; a failed initialize gives an empty array,
	 * so the wait still ends.
	 */
	private int[] initialize(int... markets) {
		HiveIAPServer.setMarkets(markets);
		final int[][] ids = new int[1][];
		lib.initialize((result, marketIds) -> ids[0] = result.isSuccess() ? marketIds : new int[0]);
		bed.await(() -> ids[0] != null);
		Arrays.sort(ids[0]);
		return ids[0];
	}

	private void saveSelectedMarket(String marketId) {
		// Stored as well as set, so the choice is persisted before initialize looks for it.
		HiveIAPProperties.getInstance(bed.activity).setProperty("selected_market", marketId);
		HiveIAPProperties.getInstance(bed.activity).storeProperties();
	}

	/** Opens the market page with showPayment, taps the link and gives the answer. */
	private HiveIAPResult showPaymentAndChoose(String link) {
		final HiveIAPResult[] answer = new HiveIAPResult[1];
		lib.showPayment("en", (result, marketIds) -> answer[0] = result);
		choose(link);
		bed.await(() -> answer[0] != null);
		return answer[0];
	}

	/** Taps a link of the market page HiveIAP opened. */
	private void choose(String link) {
		// The page's activity may start after showPayment returns, so wait for its intent before
		// building it.
		bed.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		WebView page = bed.openStartedActivity().mWebView;
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link);
	}

	@Test
	public void checkParamsWantsAListenerThenInitializeThenALoginThenAReadyMarket() throws Exception {
		// Six calls record five answers, because the first has no listener. Then: uninitialized
		// gives -1012; initialized with no user gives -1003; a user whose last field is empty
		// gives -1003; MARKET_ID_APPLE_APPSTORE selected gives -1012; no market selected gives
		// -1000.
		final List<Integer> codes = new ArrayList<Integer>();
		HiveIAPInterface.OnBadgeListener listener = (result, data, cash) -> codes.add(result.getResultCode());
		HiveIAPUser user = new HiveIAPUser(null, null, "v1", "s1");
		lib.badge(user, "KR", "w1", "en", null);
		lib.badge(null, "KR", "w1", "en", listener);
		// Set directly, so the initialize check passes without a gateway round trip.
		lib.isInitialized = true;
		lib.badge(null, "KR", "w1", "en", listener);
		lib.badge(new HiveIAPUser(null, null, "v1", ""), "KR", "w1", "en", listener);
		HiveIAP.selectedMarket = HiveIAP.MARKET_ID_APPLE_APPSTORE;
		lib.badge(user, "KR", "w1", "en", listener);
		HiveIAP.selectedMarket = 0;
		lib.badge(user, "KR", "w1", "en", listener);
		assertEquals(Arrays.asList(-1012, -1003, -1003, -1012, -1000), codes);
	}

	@Test
	public void gatewayResultsBecomeLibraryCodes() {
		// Result 0 is success; 1000008 becomes -1010; 1004 becomes -1009 and keeps result_msg; a
		// body that is not JSON becomes -1008; a market response with result 0 and nothing else is
		// still -1009.
		assertTrue(new HiveIAPNetwork.Response("{\"result\":0}").isSuccess());
		assertEquals(-1010, new HiveIAPNetwork.Response("{\"result\":1000008}").mResult.getResultCode());
		HiveIAPResult refused = new HiveIAPNetwork.Response("{\"result\":1004,\"result_msg\":\"not paid\"}").mResult;
		assertEquals(-1009, refused.getResultCode());
		assertEquals("not paid", refused.getResultMsg());
		assertEquals(-1008, new HiveIAPNetwork.Response("<html>").mResult.getResultCode());
		assertEquals(-1009, new HiveIAPNetwork.ResponseMarket("{\"result\":0}").mResult.getResultCode());
	}

	@Test
	public void aSavedMarketIsSelectedOnlyWhileTheGatewayListsIt() {
		// A saved 3 with markets 2 and 3 listed selects 3. After destroy, a saved 4 is not listed,
		// so nothing is selected and selectedMarket stays 0.
		saveSelectedMarket("3");
		assertArrayEquals(new int[] { 2, 3 }, initialize(2, 3));
		assertEquals(3, HiveIAP.selectedMarket);
		lib.destroy();
		saveSelectedMarket("4");
		initialize(2, 3);
		assertEquals(0, HiveIAP.selectedMarket);
	}

	@Test
	public void theOnlyMarketThatComesUpIsSelected() {
		// Market 1 is saved and listed, but initialize reports only 2, so 2, the one market up, is
		// selected over the saved 1.
		saveSelectedMarket("1");
		assertArrayEquals(new int[] { 2 }, initialize(1, 2));
		assertEquals(2, HiveIAP.selectedMarket);
	}

	@Test
	public void anUnknownChoiceOnThePageFailsAndSelectsNoMarket() {
		// With two markets up and none saved, nothing is selected, and an unknown choice on the
		// page changes nothing.
		initialize(2, 3);
		final HiveIAPResult[] answer = new HiveIAPResult[1];
		lib.showPayment("en", (result, marketIds) -> answer[0] = result);
		choose("c2s://marketSelectResult?result=nokia");
		bed.await(() -> answer[0] != null);
		assertEquals(-1000, answer[0].getResultCode());
		assertEquals(0, HiveIAP.selectedMarket);
	}

	@Test
	public void aFailedChoiceOnThePageKeepsTheMarketChosenBefore() {
		initialize(2, 3);
		// a market page the gateway names opens at every showPayment
		lib.marketSelectUrl = "https://pay.example/select";
		// Choosing lebi succeeds and selects 3. The failed nokia choice after it leaves 3 both in
		// memory and in the stored properties, which are reloaded here from storage.
		assertEquals(0, showPaymentAndChoose("c2s://marketSelectResult?result=lebi").getResultCode());
		assertEquals(-1000, showPaymentAndChoose("c2s://marketSelectResult?result=nokia").getResultCode());
		assertEquals(3, HiveIAP.selectedMarket);
		HiveIAPProperties.getInstance(bed.activity).loadProperties();
		assertEquals("3", HiveIAPProperties.getInstance(bed.activity).getProperty("selected_market"));
	}

	@Test
	public void theLocalMarketPageSpeaksVietnameseAndMalayByTheirLanguageCodes() {
		// vi and ms each get their own strings.
		assertTrue(HiveIAPWordCatalog.getShowPaymentLocalHTMLSource(bed.activity, "vi").contains("Cửa Hàng Lebi chỉ khả dụng ở Trung Quốc."));
		assertTrue(HiveIAPWordCatalog.getShowPaymentLocalHTMLSource(bed.activity, "ms").contains("Kedai Lebi hanya digunakan di China."));
		// "my" is Burmese, which the page does not have: the device's English
		assertTrue(HiveIAPWordCatalog.getShowPaymentLocalHTMLSource(bed.activity, "my").contains("Lebi Shop is only available in China."));
	}
}
