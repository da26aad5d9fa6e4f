/*
 * Checks the rules under the Inapp jobs: how C2SModuleInappHelper maps marketTarget to a target
 * number, the OperationPending gate an unfinished T store purchase sets, how T store verification
 * answers become results and whether the purchase stays in BillingDatabase, and which receipt
 * slots InAppCallback reports for each target. buy runs a purchase and waits for its InappPurchase
 * answer, finish closes open purchases, and openPurchases counts what BillingDatabase still holds.
 */
package com.daldavel.module.inapp;

import com.daldavel.module.SnsTestBed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.daldavel.module.C2SModuleArgument;
import com.daldavel.module.C2SModuleError;
import com.daldavel.module.C2SModuleError.Code;
import com.daldavel.module.C2SModuleInapp;
import com.daldavel.module.helper.C2SModuleInappHelper;
import com.daldavel.module.inapp.tstore.BillingDatabase;
import com.skplanet.dodo.IapPlugin;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import stubs.StubProxy;

/**
 * The rules the Inapp jobs rest on: market targets, the gate an open purchase puts on the next one,
 * the T store verification outcomes and the receipt each target reports.
 */
@RunWith(RobolectricTestRunner.class)
public class InappRulesTest extends InappTestBed {
	private static final String P1 = "{\"pid\":\"p1\",\"quantity\":1}";

	@Test
	public void marketTargetsMapToNumbersAndATargetWithoutBillingFailsPurchaseAndRestore() throws Exception {
		// mbiz and mm share 13 and googleplay_lebi is 99. An unknown target gives -1 with
		// FailInitialization, and every known target leaves the error at Success.
		String[] expected = { "amazon 10", "googleplay 15", "kddi 11", "lebi 8", "mbiz 13", "mm 13", "ollehmarket 3", "ozstore 4", "samsungapps 9",
				"thirdpartybilling 5", "tstore 2", "googleplay_lebi 99", "nowhere -1" };
		for (String row : expected) {
			C2SModuleArgument arg = new C2SModuleArgument();
			arg.put("marketTarget", row.split(" ")[0]);
			C2SModuleError error = new C2SModuleError();
			assertEquals(row, arg.get("marketTarget") + " " + new C2SModuleInappHelper(arg).getTarget(error));
			assertEquals(row, row.endsWith("-1") ? Code.FailInitialization : Code.Success, error.getCode());
		}
		// With no marketTarget, the helper falls back to 15, the googleplay number.
		assertEquals(15, new C2SModuleInappHelper(new C2SModuleArgument()).getTarget(new C2SModuleError()));

		// Initialize succeeds on that default, yet purchase and restore both fail with setup error
		// 15.
		assertTrue(initialize("{\"pidList\":[\"p1\"]}").endsWith(" null"));
		guestLogin();
		assertEquals(Code.Success, C2SModuleInapp.Purchase(P1).getCode());
		assertTrue(await("InappPurchase").endsWith("FailOperation Initialize setup error. (15: c2s)"));
		assertEquals(Code.Success, C2SModuleInapp.Restore("{}").getCode());
		assertTrue(await("InappRestore").endsWith("FailOperation Initialize setup error. (15: c2s)"));
	}

	@Test
	public void anOpenTstorePurchaseHoldsTheNextUntilRestoreReportsIt() {
		initialize("{\"marketTarget\":\"tstore\",\"pidList\":[\"p1\"]}");
		guestLogin();
		assertEquals(Code.Success, C2SModuleInapp.Purchase(P1).getCode());
		// Without uncovering the screen, the first purchase stays open, so a second one is held as
		// OperationPending.
		settle(300);
		assertEquals(Code.OperationPending, C2SModuleInapp.Purchase(P1).getCode());
		assertEquals(Code.Success, C2SModuleInapp.Restore("{}").getCode());
		// Restore asks through a dialog. Confirming it reports the open purchase as unpaid, after
		// which a new purchase is accepted.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(await("InappRestore").endsWith("(unpaid: tstore)"));
		assertEquals(Code.Success, C2SModuleInapp.Purchase(P1).getCode());
	}

	@Test
	public void tstoreVerificationDecidesTheResultAndWhetherThePurchaseStaysOpen() throws Exception {
		initialize("{\"marketTarget\":\"tstore\",\"autoVerify\":true,\"pidList\":[\"p1\"]}");
		guestLogin();
		SnsTestBed.setPaid(IapPlugin.class, true);
		String bought = buy();
		// The answer reads InappPurchase, a space, the JSON argument, then " null". Cutting 14
		// characters off the front and 5 off the back leaves the JSON, whose T store receipt
		// carries code 0000.
		assertTrue(bought, bought.endsWith(" null") && new JSONObject(bought.substring(14, bought.length() - 5)).getJSONObject("receipt")
				.getString("TSTORE_TRANSACTION").contains("\"code\":\"0000\""));
		// A verified purchase stays in BillingDatabase until finish.
		assertEquals(1, openPurchases());
		finish();
		// Each row gives the verifier body, the expected end of the purchase message and the
		// purchases left open. Result 1 fails with code 1 and closes the purchase; 2 fails with 2
		// and 7 fails with 3, both left open; a non-JSON body fails with 8 and is left open.
		String[][] answers = { { "{\"result\":1}", "(1: c2s)", "0" }, { "{\"result\":2}", "(2: c2s)", "1" }, { "{\"result\":7}", "(3: c2s)", "1" },
				{ "busy", "Wrong receive data. Please try again. (8: c2s)", "1" } };
		for (final String[] answer : answers) {
			// Every verifier host gets the same answer, so the outcome does not depend on which
			// host the code calls.
			for (String host : new String[] { "inapp.vendor.example", "test-inapp.vendor.example", "sandbox-inapp.vendor.example" }) {
				StubProxy.register(host, request -> new StubProxy.Response(200, "application/json", answer[0]));
			}
			String failed = buy();
			assertTrue(failed, failed.endsWith(answer[1]));
			assertEquals(answer[0], Integer.parseInt(answer[2]), openPurchases());
			finish();
		}
	}

	@Test
	public void eachTargetReportsItsOwnReceiptSlotsOnPurchaseAndRestore() throws Exception {
		// Target 2 reports TSTORE_TRANSACTION from state[4]; target 5 reports
		// THIRDPARTY_ADDITIONALINFO from state[9].
		String[] table = { "2 TSTORE_TRANSACTION=4", "5 THIRDPARTY_ADDITIONALINFO=9" };
		InAppCallback callback = new C2SModuleInapp().libInApp.callback;
		C2SModuleInapp.completionHandler = null;
		for (String row : table) {
			String[] parts = row.split(" ");
			// state[0] holds the target and state[i] holds "s" plus i, so each reported value
			// names the index it came from, e.g. s4.
			String[] state = new String[41];
			state[0] = parts[0];
			for (int i = 1; i < state.length; i++) {
				state[i] = "s" + i;
			}
			Map<String, String> expected = new TreeMap<String, String>();
			for (int i = 1; i < parts.length; i++) {
				expected.put(parts[i].split("=")[0], "s" + parts[i].split("=")[1]);
			}
			callback.BUY_SUCCESS("p", 1, "u", "info", state);
			callback.RESTORE_SUCCESS("p", 1, "u", "info", state);
			for (String api : new String[] { "InappPurchase", "InappRestore" }) {
				String result = await(api);
				// Strips the API name, its space and the trailing " null". The receipt must equal
				// the expected map, so no other slot may appear.
				JSONObject receipt = new JSONObject(result.substring(api.length() + 1, result.length() - 5)).getJSONObject("receipt");
				Map<String, String> actual = new TreeMap<String, String>();
				for (Iterator<String> keys = receipt.keys(); keys.hasNext(); ) {
					String key = keys.next();
					actual.put(key, receipt.getString(key));
				}
				assertEquals(api + " " + row, expected, actual);
			}
		}
	}

	private String buy() {
		assertEquals(Code.Success, C2SModuleInapp.Purchase(P1).getCode());
		coverAndUncover();
		return await("InappPurchase");
	}

	private void finish() {
		assertEquals(Code.Success, C2SModuleInapp.Finish("{}").getCode());
		await("InappFinish");
	}

	private int openPurchases() {
		BillingDatabase db = new BillingDatabase(controller.get());
		// The database is closed even when the read throws.
		try {
			return db.getPurchaseData().length;
		} finally {
			db.close();
		}
	}
}
