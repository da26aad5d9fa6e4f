/*
 * Runs the Inapp jobs through C2SModuleInapp for several market targets after the bed's
 * initialize. Each asynchronous answer is read with await as a line that starts with the API name
 * and ends with the code and message. The synchronous code of each call only tells whether the job
 * was accepted; the outcome comes later, and some jobs answer with a dialog or a toast instead.
 */
package com.daldavel.module.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.daldavel.module.C2SModuleError.Code;
import com.daldavel.module.C2SModuleInapp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The Inapp jobs as the game runs them, after Social Initialize.
 */
@RunWith(RobolectricTestRunner.class)
public class InappJobsTest extends InappTestBed {
	private static final String P1 = "{\"pid\":\"p1\",\"quantity\":1}";

	@Test
	public void tstoreListsItemsRefusesThePurchaseUnpaidThenRestoresAndFinishes() {
		// An initialize line ending in null carries no error.
		assertTrue(initialize("{\"marketTarget\":\"tstore\",\"pidList\":[\"p1\",\"p2\"]}").endsWith(" null"));
		String list = await("InappDescription");
		assertTrue(list, list.contains("\"pid\":\"p1\"") && list.contains("\"formattedString\":\"1100\"") && list.contains("\"localizedTitle\":\"No ads\""));
		// T store has no Prepare, and purchasing needs a login; once guest login is done, the
		// purchase is accepted.
		assertEquals(Code.NotSupported, C2SModuleInapp.Prepare("{}").getCode());
		assertEquals(Code.NeedLogin, C2SModuleInapp.Purchase(P1).getCode());
		guestLogin();
		assertEquals(Code.Success, C2SModuleInapp.Purchase(P1).getCode());
		coverAndUncover();
		String purchase = await("InappPurchase");
		assertTrue(purchase, purchase.contains("\"pid\":\"p1\"")
				&& purchase.endsWith("FailOperation No payment was made: the stand-in T store takes none. (unpaid: tstore)"));
		assertEquals(Code.Success, C2SModuleInapp.Restore("{}").getCode());
		assertEquals("InappRestore null null", await("InappRestore"));
		assertEquals(Code.Success, C2SModuleInapp.Finish("{}").getCode());
		assertEquals("InappFinish null null", await("InappFinish"));
	}

	@Test
	public void thirdPartyPaymentAnswersUnpaidAsBuyFailed() {
		assertTrue(initialize("{\"marketTarget\":\"thirdpartybilling\",\"pidList\":[\"p1\",\"p2\"]}").endsWith(" null"));
		assertEquals(Code.NotSupported, C2SModuleInapp.Prepare("{}").getCode());
		assertEquals(Code.NeedLogin, C2SModuleInapp.Purchase(P1).getCode());
		guestLogin();
		assertEquals(Code.Success, C2SModuleInapp.Purchase(P1).getCode());
		String purchase = await("InappPurchase");
		// Third-party billing answers an unpaid purchase as buy failed, code 7.
		assertTrue(purchase, purchase.contains("\"pid\":\"p1\"") && purchase.endsWith("FailOperation Buy failed. (7: c2s)"));
		assertEquals(Code.Success, C2SModuleInapp.Restore("{}").getCode());
		// Restore answers with a toast rather than an InappRestore line, so the test waits and
		// reads the toast.
		settle(1500);
		assertEquals("Item Restored.", ShadowToast.getTextOfLatestToast());
		assertEquals(Code.Success, C2SModuleInapp.Finish("{}").getCode());
		assertEquals("InappFinish null null", await("InappFinish"));
	}

	@Test
	public void googlePlayLebiPreparesTheMarketTheUserPicks() {
		assertTrue(initialize("{\"marketTarget\":\"googleplay_lebi\",\"pidList\":[\"p1\"]}").endsWith(" null"));
		assertEquals(Code.Success, C2SModuleInapp.Prepare("{}").getCode());
		settle(10);
		// Prepare lists the markets in a dialog. Picking the first item succeeds, while cancelling
		// the next Prepare's dialog fails with targeting failed.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		assertTrue(await("InappPrepare").startsWith("InappPrepare {} Success"));
		assertEquals(Code.Success, C2SModuleInapp.Prepare("{}").getCode());
		settle(10);
		ShadowDialog.getLatestDialog().cancel();
		assertEquals("InappPrepare {} Fail targeting failed : 0", await("InappPrepare"));
	}

	@Test
	public void kddiLicenceIsRefusedOnce() {
		assertEquals("SocialInitialize null FailInitialization AUTHORIZE_LICENSE_FAILED", initialize("{\"marketTarget\":\"kddi\",\"pidList\":[\"p1\"]}"));
		// After the refused licence answer, a second of waiting brings no further SocialInitialize
		// answer.
		settle(1000);
		assertTrue(results.toString(), results.stream().noneMatch(result -> result.startsWith("SocialInitialize")));
	}

	@Test
	public void unknownMarketFailsInitialization() {
		assertEquals("SocialInitialize null FailInitialization inapp target count is 0", initialize("{\"marketTarget\":\"nowhere\",\"pidList\":[\"p1\"]}"));
	}

	@Test
	public void emptyPidIsRefusedByTheStoreAndNoPidByTheModule() {
		initialize("{\"marketTarget\":\"tstore\",\"pidList\":[\"p1\"]}");
		guestLogin();
		// An empty pid passes the module and is refused by the store with code 11; no pid at all
		// is refused at once as InvalidArg.
		assertEquals(Code.Success, C2SModuleInapp.Purchase("{\"pid\":\"\"}").getCode());
		assertTrue(await("InappPurchase").endsWith("FailOperation Wrong request data. (11: c2s)"));
		assertEquals(Code.InvalidArg, C2SModuleInapp.Purchase("{}").getCode());
	}
}
