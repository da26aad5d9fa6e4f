package com.daldavel.module.hiveiap;

import com.daldavel.module.SnsTestBed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.widget.TextView;

import com.daldavel.module.C2SModuleApi;
import com.daldavel.module.C2SModuleArgument;
import com.daldavel.module.C2SModuleError.Code;
import com.daldavel.module.C2SModuleHiveIAP;
import com.daldavel.module.SnsTestBed.Result;
import com.daldavel.module.hiveiap.google.PlayStore;
import com.daldavel.module.hiveiap.lebi.LebiStore;
import com.daldavel.module.hiveiap.onestore.OneStore;
import com.skplanet.dodo.IapPlugin;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import stubs.HiveIAPServer;
import stubs.LebiServer;
import stubs.PlayBillingService;

/**
 * The jobs of the three markets (2 Google Play, 4 ONE store, 3 Lebi) as the game calls them, with
 * the gateway's market list set to each in turn and the markets' stand-ins answering unpaid unless
 * a test pays; then the rules they rest on: Google's answers as HiveIAP codes and the record of
 * the purchase still to be finished.
 */
@RunWith(RobolectricTestRunner.class)
public class HiveIAPStoresTest {
	/**
	 * Info argument for a shop read: location KR, world w1, English.
	 */
	private static final String SHOP = "{\"type\":\"shopInfo\",\"locationCode\":\"KR\",\"worldName\":\"w1\",\"gameLanguage\":\"en\"}";
	private static final String P1 = "{\"pid\":\"p1\"}";

	private HiveIAPTestBed bed;
	private C2SModuleHiveIAP module;

	@Before
	public void setUp() throws Exception {
		bed = new HiveIAPTestBed();
		SnsTestBed.setPaid(IapPlugin.class, false);
	}

	private Result initialize(int market) {
		// Only the tested market is listed, so initialize has exactly one market to select.
		HiveIAPServer.setMarkets(market);
		C2SModuleArgument argument = new C2SModuleArgument();
		argument.put("showLog", true);
		module = new C2SModuleHiveIAP();
		module.initialize(argument);
		// ONE store's setup runs in a HiveIAPActivity, so that screen is brought up before waiting
		// for the initialize result.
		if (market == HiveIAP.MARKET_ID_LOCAL_ONESTORE) {
			openStarted();
		}
		return bed.awaitResult(C2SModuleApi.HiveIapInitialize);
	}

	/** Initialized in the market, signed in as v1, the shop read; its products as the game got them. */
	private JSONArray shopIn(int market) throws Exception {
		assertEquals(Code.Success, initialize(market).code());
		bed.signIn("v1");
		C2SModuleHiveIAP.Info(SHOP);
		Result shop = bed.awaitResult(C2SModuleApi.HiveIapInfo);
		assertEquals(Code.Success, shop.code());
		// The product list sits in a ShopInfo array inside the ShopInfo object of the result.
		return ((JSONObject) shop.arg.getObject("ShopInfo")).getJSONArray("ShopInfo");
	}

	/** Brings up the HiveIAPActivity the app starts next. */
	private HiveIAPActivity openStarted() {
		bed.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return bed.openStartedActivity();
	}

	private String record(String key) {
		// Reloaded first, so the value read is what the library stored, not what this instance
		// held before.
		HiveIAPProperties.getInstance(bed.activity).loadProperties();
		return HiveIAPProperties.getInstance(bed.activity).getProperty(key);
	}

	private Result purchase() {
		C2SModuleHiveIAP.Purchase(P1);
		return bed.awaitResult(C2SModuleApi.HiveIapPurchase);
	}

	/** A purchase whose market runs its screen (Google Play, ONE store): the screen ends with it. */
	private Result purchaseThroughScreen(String pid) {
		C2SModuleHiveIAP.Purchase(pid);
		HiveIAPActivity screen = openStarted();
		Result result = bed.awaitResult(C2SModuleApi.HiveIapPurchase);
		// The screen must finish itself once the purchase has been answered.
		assertTrue(screen.isFinishing());
		return result;
	}

	/** Restore as the market answers it to HiveIAP for v1: the result code and the products' market pids. */
	private String restoreProducts() throws Exception {
		final String[] answer = new String[1];
		HiveIAP.getInstance(bed.activity).restore(new HiveIAPUser(null, null, "v1", "session-v1"), (result, products) -> {
			List<String> pids = new ArrayList<String>();
			// A null product list counts as empty, so a restore without products reads as "0 []".
			for (MarketProduct product : products == null ? new ArrayList<MarketProduct>() : products) {
				pids.add(product.getMarketPid());
			}
			// Built as the code and the market pids, e.g. "0 [onestore.p1]" for a restore that
			// returns ONE store's p1.
			answer[0] = result.getResultCode() + " " + pids;
		});
		bed.await(() -> answer[0] != null);
		return answer[0];
	}

	/** Asks for a purchase of p1 from Google Play, paid there, which the gateway refuses. */
	private void googlePurchaseTheGatewayRefuses() throws Exception {
		SnsTestBed.setPaid(PlayBillingService.class, true);
		C2SModuleHiveIAP.Purchase(P1);
		playAnswers(openStarted(), Activity.RESULT_OK);
		assertEquals(Code.ServerResponseFail, bed.awaitResult(C2SModuleApi.HiveIapPurchase).code());
	}

	private void assertMarketPrice(JSONArray products, double price, String currency) throws Exception {
		JSONObject p1 = products.getJSONObject(0);
		assertEquals("p1", p1.getString("pid"));
		// Prices are compared as doubles with a 0.001 tolerance.
		assertEquals(price, p1.getDouble("marketPrice"), 0.001);
		assertEquals(currency, p1.getString("marketCurrency"));
	}

	/** Play's purchase screen answers the PLAYSTORE screen as the user left it. */
	private void playAnswers(HiveIAPActivity screen, int resultCode) {
		// The screen launched Play's purchase through an intent sender. Replying with that
		// request's code lets onActivityResult match the reply, and the next started intent serves
		// as Play's answer data.
		ShadowActivity.IntentSenderRequest request = shadowOf(screen).getLastIntentSenderRequest();
		Intent answer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		screen.onActivityResult(request.requestCode, resultCode, answer);
	}

	@Test
	public void googlePlayInitializesAndShopInfoHasPlayPrices() throws Exception {
		// Shop prices come from the market, here 1100 KRW from Play.
		assertMarketPrice(shopIn(HiveIAP.MARKET_ID_GOOGLE_PLAYSTORE), 1100, "KRW");
		assertEquals(HiveIAP.MARKET_ID_GOOGLE_PLAYSTORE, HiveIAP.selectedMarket);
	}

	@Test
	public void oneStoreInitializesThroughItsScreenAndShopInfoHasItsPrices() throws Exception {
		assertMarketPrice(shopIn(HiveIAP.MARKET_ID_LOCAL_ONESTORE), 1100, "KRW");
		assertEquals(HiveIAP.MARKET_ID_LOCAL_ONESTORE, HiveIAP.selectedMarket);
	}

	@Test
	public void lebiInitializesAndShopInfoHasLebiPrices() throws Exception {
		// Lebi prices its products in LEBI rather than a real currency.
		assertMarketPrice(shopIn(HiveIAP.MARKET_ID_DALDAVEL_LEBI), 1100, "LEBI");
		assertEquals(HiveIAP.MARKET_ID_DALDAVEL_LEBI, HiveIAP.selectedMarket);
	}

	@Test
	public void googlePlayAnswersAPurchaseUnpaid() throws Exception {
		shopIn(HiveIAP.MARKET_ID_GOOGLE_PLAYSTORE);
		Result result = purchaseThroughScreen(P1);
		// With Play unpaid, the purchase fails with a message holding code-1, and Play does not
		// own google.p1, the market pid of p1.
		assertEquals(Code.ServerResponseFail, result.code());
		assertTrue(result.error.getMessage(), result.error.getMessage().contains("code-1"));
		assertFalse(PlayBillingService.current.owns("google.p1"));
	}

	@Test
	public void oneStoreAnswersAPurchaseUnpaid() throws Exception {
		shopIn(HiveIAP.MARKET_ID_LOCAL_ONESTORE);
		Result result = purchaseThroughScreen(P1);
		assertEquals(Code.ServerResponseFail, result.code());
		assertTrue(result.error.getMessage(), result.error.getMessage().contains("unpaid"));
		// An unpaid payment leaves no purchase_transaction record, so nothing waits for restore.
		assertEquals(null, record("purchase_transaction"));
	}

	@Test
	public void aPidTheShopDoesNotListIsAnInvalidArgument() throws Exception {
		shopIn(HiveIAP.MARKET_ID_GOOGLE_PLAYSTORE);
		// p9 is not in the shop read by shopIn, so the purchase is turned down with InvalidArg.
		C2SModuleHiveIAP.Purchase("{\"pid\":\"p9\"}");
		assertEquals(Code.InvalidArg, bed.awaitResult(C2SModuleApi.HiveIapPurchase).code());
	}

	@Test
	public void lebiWithNoLebiOffersTheChargePageAndBuysNothing() throws Exception {
		shopIn(HiveIAP.MARKET_ID_DALDAVEL_LEBI);
		C2SModuleHiveIAP.Info("{\"type\":\"balance\"}");
		assertEquals(0, bed.awaitResult(C2SModuleApi.HiveIapInfo).arg.getObject("balance"));

		C2SModuleHiveIAP.Purchase(P1);
		// With no Lebi, the purchase shows a HiveDialog on the game's own activity instead of a
		// screen; its right button accepts the offer to charge.
		bed.await(() -> ShadowDialog.getLatestDialog() instanceof HiveDialog && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(bed.activity, ((ContextWrapper) dialog.getContext()).getBaseContext());
		TextView confirm = dialog.findViewById(dialog.getContext().getResources().getIdentifier("hivedialog_3button_3_right", "id", dialog.getContext().getPackageName()));
		confirm.performClick();

		// The charge page is a HiveIAPActivity with the LEBISTORE action and the charge URL as an
		// extra.
		HiveIAPActivity chargePage = openStarted();
		assertEquals(Constants.Action.ACTIVITY_ACTION_NAME.LEBISTORE_ACTION.getValue(), chargePage.getIntent().getAction());
		assertEquals("https://lebi.example/charge", chargePage.getIntent().getStringExtra("show_charge_url"));
		// Pause then resume stand for leaving the charge page and coming back. Only then does the
		// purchase answer, still with NOT_ENOUGH_LEBI, since nothing was charged.
		module.onPauseInternal();
		module.onResumeInternal();
		Result result = bed.awaitResult(C2SModuleApi.HiveIapPurchase);
		assertEquals(Code.ServerResponseFail, result.code());
		assertTrue(result.error.getMessage(), result.error.getMessage().contains(String.valueOf(LebiServer.NOT_ENOUGH_LEBI)));
	}

	@Test
	public void lebiShowChargeOpensTheChargePageAndAnswersTheBalanceOnReturn() throws Exception {
		shopIn(HiveIAP.MARKET_ID_DALDAVEL_LEBI);
		// With 700 Lebi, the charge page's form carries the login signIn left, vid and session
		// key. Returning from the page answers the balance, 700.
		setBalance("v1", 700);
		C2SModuleHiveIAP.Show("{\"type\":\"charge\",\"gameLanguage\":\"en\"}");
		HiveIAPActivity chargePage = openStarted();
		String form = chargePage.getIntent().getStringExtra("show_charge_body_data");
		assertTrue(form, form.contains("vid=v1") && form.contains("sessionKey_lc=session-v1"));
		module.onPauseInternal();
		module.onResumeInternal();
		assertEquals(700, bed.awaitResult(C2SModuleApi.HiveIapShow).arg.getObject("balance"));
	}

	@Test
	public void googlePurchaseTheGatewayRefusedStaysRecordedAndRestoreFinishesIt() throws Exception {
		shopIn(HiveIAP.MARKET_ID_GOOGLE_PLAYSTORE);
		// The refused Google purchase is recorded by market and game pid, and any further purchase
		// gets NeedRestore until restore finishes it.
		googlePurchaseTheGatewayRefuses();
		assertEquals(HiveIAPProperties.PURCHASE_TRANSACTION_VALUE_GOOGLE_PLAYSTORE, record("purchase_transaction"));
		assertEquals("p1", record("purchase_transaction_game_pid"));
		assertEquals(Code.NeedRestore, purchase().code());

		// Once the gateway pays, restore verifies the recorded purchase. Play no longer owns
		// google.p1, and the record is reset to purchase_transaction_none.
		SnsTestBed.setPaid(HiveIAPServer.class, true);
		C2SModuleHiveIAP.Restore("{}");
		assertEquals(Code.Success, bed.awaitResult(C2SModuleApi.HiveIapRestore).code());
		assertFalse(PlayBillingService.current.owns("google.p1"));
		assertEquals("purchase_transaction_none", record("purchase_transaction"));
	}

	@Test
	public void oneStorePaymentTheGatewayRefusedIsReplayedByRestore() throws Exception {
		shopIn(HiveIAP.MARKET_ID_LOCAL_ONESTORE);
		// ONE store charges and issues a txid, but the gateway refuses. The whole ONE store
		// response is kept so restore can replay it.
		SnsTestBed.setPaid(IapPlugin.class, true);
		assertEquals(Code.ServerResponseFail, purchaseThroughScreen(P1).code());
		assertEquals(HiveIAPProperties.PURCHASE_TRANSACTION_VALUE_LOCAL_ONESTORE, record("purchase_transaction"));
		String txid = new JSONObject(record("purchase_transaction_onestore_response")).getJSONObject("result").getString("txid");
		assertTrue(IapPlugin.isIssued(txid));

		// Restore replays the kept response, answers onestore.p1 and clears both records.
		SnsTestBed.setPaid(HiveIAPServer.class, true);
		assertEquals("0 [onestore.p1]", restoreProducts());
		assertEquals("purchase_transaction_none", record("purchase_transaction"));
		assertEquals("", record("purchase_transaction_onestore_response"));
	}

	@Test
	public void lebiOrderTheGatewayRefusedIsVerifiedByItsTradeNumberOnRestore() throws Exception {
		shopIn(HiveIAP.MARKET_ID_DALDAVEL_LEBI);
		// 2000 Lebi covers the 1100 price. The refused order keeps its trade number, which must
		// parse as a long.
		setBalance("v1", 2000);
		assertEquals(Code.ServerResponseFail, purchase().code());
		assertEquals(HiveIAPProperties.PURCHASE_TRANSACTION_VALUE_DALDAVEL_LEBI, record("purchase_transaction"));
		assertEquals("p1", record("purchase_transaction_game_pid"));
		assertNotNull(Long.valueOf(record("purchase_transaction_lebi_tradeno")));

		// Restore verifies by trade number. The balance is then 900, that is 2000 less 1100, so
		// the order was charged once.
		SnsTestBed.setPaid(HiveIAPServer.class, true);
		assertEquals("0 [lebi.p1]", restoreProducts());
		assertEquals("purchase_transaction_none", record("purchase_transaction"));
		assertEquals("", record("purchase_transaction_lebi_tradeno"));
		C2SModuleHiveIAP.Info("{\"type\":\"balance\"}");
		assertEquals(900, bed.awaitResult(C2SModuleApi.HiveIapInfo).arg.getObject("balance"));
	}

	@Test
	public void googleAnswersBecomeHiveIAPCodes() throws Exception {
		shopIn(HiveIAP.MARKET_ID_GOOGLE_PLAYSTORE);
		SnsTestBed.setPaid(PlayBillingService.class, true);
		// Play owns p1 from a purchase the app never finished: answer 7, item already owned.
		PlayBillingService.current.getBuyIntent(3, bed.activity.getPackageName(), "google.p1", "inapp", "{\"pid\":\"p1\"}");
		assertEquals(Code.NeedRestore, purchaseThroughScreen(P1).code());

		// The user leaves Play's purchase screen.
		C2SModuleHiveIAP.Purchase("{\"pid\":\"p2\"}");
		playAnswers(openStarted(), Activity.RESULT_CANCELED);
		// A cancel ends in CancelOperation and leaves nothing recorded for restore.
		assertEquals(Code.CancelOperation, bed.awaitResult(C2SModuleApi.HiveIapPurchase).code());
		assertEquals(null, record("purchase_transaction"));
	}

	/** Drops a market's products, as an initialize whose product query failed leaves them. */
	private static void dropProducts(Object market, String field) throws Exception {
		// Reflection reaches the private product field of the market singleton and sets it to
		// null.
		java.lang.reflect.Field products = market.getClass().getDeclaredField(field);
		products.setAccessible(true);
		products.set(market, null);
	}

	@Test
	public void googleRestoreAnswersWhenTheInventoryQueryOfThisStartFailed() throws Exception {
		shopIn(HiveIAP.MARKET_ID_GOOGLE_PLAYSTORE);
		googlePurchaseTheGatewayRefuses();
		// With Play's products gone, restore still answers success with no products to list, and
		// google.p1 is still consumed.
		dropProducts(PlayStore.getInstance(bed.activity, null), "playStoreProducts");
		SnsTestBed.setPaid(HiveIAPServer.class, true);
		assertEquals("0 []", restoreProducts());
		assertFalse(PlayBillingService.current.owns("google.p1"));
	}

	@Test
	public void oneStoreRestoreAnswersWhenTheProductInfoOfThisStartFailed() throws Exception {
		shopIn(HiveIAP.MARKET_ID_LOCAL_ONESTORE);
		SnsTestBed.setPaid(IapPlugin.class, true);
		assertEquals(Code.ServerResponseFail, purchaseThroughScreen(P1).code());
		// Without ONE store's product info, restore likewise answers "0 []".
		dropProducts(OneStore.getInstance(bed.activity, null), "oneStoreProducts");
		SnsTestBed.setPaid(HiveIAPServer.class, true);
		assertEquals("0 []", restoreProducts());
	}

	@Test
	public void lebiRestoreAnswersWhenTheItemListOfThisStartFailed() throws Exception {
		shopIn(HiveIAP.MARKET_ID_DALDAVEL_LEBI);
		setBalance("v1", 2000);
		assertEquals(Code.ServerResponseFail, purchase().code());
		// The same holds for Lebi without its item list.
		dropProducts(LebiStore.getInstance(bed.activity, null), "lebiStoreProducts");
		SnsTestBed.setPaid(HiveIAPServer.class, true);
		assertEquals("0 []", restoreProducts());
	}

	@Test
	public void aGooglePurchaseAnsweredWhilePausedIsReportedOnce() throws Exception {
		assertAPurchaseAnsweredWhilePausedIsReportedOnce(HiveIAP.MARKET_ID_GOOGLE_PLAYSTORE);
	}

	@Test
	public void aOneStorePaymentAnsweredWhilePausedIsReportedOnce() throws Exception {
		assertAPurchaseAnsweredWhilePausedIsReportedOnce(HiveIAP.MARKET_ID_LOCAL_ONESTORE);
	}

	/**
	 * A purchase whose screen answers while the game is paused is reported at resume; a pause and
	 * resume during the next purchase, before its screen answers, reports nothing more.
	 */
	private void assertAPurchaseAnsweredWhilePausedIsReportedOnce(int market) throws Exception {
		shopIn(market);
		// First purchase: the game is paused before the screen opens, the screen answers while
		// paused, and the answer arrives at resume.
		C2SModuleHiveIAP.Purchase(P1);
		module.onPauseInternal();
		openStarted();
		module.onResumeInternal();
		assertEquals(Code.ServerResponseFail, bed.awaitResult(C2SModuleApi.HiveIapPurchase).code());

		// Second purchase: a pause and resume before its screen opens must not replay the first
		// answer.
		C2SModuleHiveIAP.Purchase(P1);
		bed.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		module.onPauseInternal();
		module.onResumeInternal();
		openStarted();
		assertEquals(Code.ServerResponseFail, bed.awaitResult(C2SModuleApi.HiveIapPurchase).code());
		// Half a second more gives any late answer time to arrive; after that, no HiveIapPurchase
		// result may remain in the bed's results.
		long end = System.currentTimeMillis() + 500;
		bed.await(() -> System.currentTimeMillis() > end);
		synchronized (bed.results) {
			for (Result result : bed.results) {
				assertFalse(result.api + " " + result.error, result.api == C2SModuleApi.HiveIapPurchase);
			}
		}
	}

	@Test
	public void aCountdownDialogClosedByItsButtonStopsCounting() {
		// A 100-second timer reads 00:01:39 after its first tick. Once the button has closed the
		// dialog, 2.5 seconds more must leave that text unchanged.
		HiveDialog dialog = new HiveDialog.Builder(bed.activity).setTimer(100).setButton1("OK", null).create();
		dialog.show();
		TextView timer = dialog.findViewById(bed.activity.getResources().getIdentifier("hivedialog_timer", "id", bed.activity.getPackageName()));
		bed.await(() -> "00:01:39".equals(timer.getText().toString()));
		dialog.findViewById(bed.activity.getResources().getIdentifier("hivedialog_3button_3_right", "id", bed.activity.getPackageName())).performClick();
		bed.await(() -> !dialog.isShowing());
		long end = System.currentTimeMillis() + 2500;
		bed.await(() -> System.currentTimeMillis() > end);
		assertEquals("00:01:39", timer.getText().toString());
	}

	private static void setBalance(String vid, int total) throws Exception {
		java.lang.reflect.Method method = LebiServer.class.getDeclaredMethod("setBalance", String.class, int.class);
		method.setAccessible(true);
		method.invoke(null, vid, total);
	}
}
