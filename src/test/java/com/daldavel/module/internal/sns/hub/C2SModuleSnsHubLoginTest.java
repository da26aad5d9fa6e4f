/*
 * Tests how the hub account login answers each reply from the login center and the hub, driven
 * through the public SnsLogin calls. Each test gets a fresh SnsTestBed and builds its account
 * state with guest and hub logins. It then makes the login center or hub answer one call
 * differently, or blocks the account. The checks cover the sync code, the awaited SnsLogin result,
 * and what a later login still sees, so a failure that wrongly drops or keeps the tied account
 * shows up.
 */
package com.daldavel.module.internal.sns.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.daldavel.module.C2SModule;
import com.daldavel.module.C2SModuleApi;
import com.daldavel.module.C2SModuleArgument;
import com.daldavel.module.C2SModuleError;
import com.daldavel.module.C2SModuleSns;
import com.daldavel.module.SnsTestBed;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.HubServer;
import stubs.LoginCenterServer;
import stubs.StubProxy;

/**
 * The branches of the hub account login on the login center's errno: 0 with a session, 0 with the
 * account-select page, 10 (session expired), 103 (hub token invalid) and 2000 (blocked).
 */
@RunWith(RobolectricTestRunner.class)
public class C2SModuleSnsHubLoginTest {
	private SnsTestBed bed;

	@Before
	public void setUp() throws Exception {
		// A new bed per test, so accounts, logins and server state from one test can't leak into
		// the next.
		bed = new SnsTestBed();
	}

	/** The login center answers its next call with reply, then as itself again. */
	private void loginCenterAnswersOnce(final String reply) {
		// The handler calls LoginCenterServer.register() before answering, so only this one
		// request gets the reply and the one after it reaches the regular login center.
		StubProxy.register("logincenter.example", request -> {
			LoginCenterServer.register();
			return new StubProxy.Response(200, "application/json", reply);
		});
	}

	private C2SModuleError.Code login(String json) {
		// Starts the login and waits for its SnsLogin result, returning only the code; it suits
		// tests that look only at the code.
		return bed.result(C2SModuleApi.SnsLogin, C2SModuleSns.Login(json)).code();
	}

	/** The guest of this device is G2 while the hub account is tied to G1: the select result. */
	private C2SModuleArgument selectResult() {
		// The first guest login followed by a hub login ties the hub account to that guest; after
		// logout, the second guest login gives this device a different guest, so the hub login
		// with "{}" must ask which account to keep.
		bed.guestLogin();
		bed.hubLogin();
		bed.result(C2SModuleApi.SnsLogout, C2SModuleSns.Logout(""));
		bed.guestLogin();
		SnsTestBed.Result select = bed.result(C2SModuleApi.SnsLogin, C2SModuleSns.Login("{}"));
		assertEquals(C2SModuleError.Code.Success, select.code());
		assertEquals("select", select.arg.getString("type"));
		return select.arg;
	}

	private static String choice(String page, String which) {
		Matcher link = Pattern.compile("href=\"(c2smodule://select\\?vid=\\d+)\">" + which).matcher(page);
		assertTrue(page, link.find());
		return link.group(1);
	}

	@Test
	public void selectPageChoosesTheAccountToKeep() throws Exception {
		C2SModuleArgument select = selectResult();
		String selectJson = "{\"type\":\"select\",\"currentVidData\":{\"level\":1},\"usedVidData\":{\"level\":9}}";
		assertEquals(C2SModuleError.Code.Success, C2SModuleSns.Login(selectJson).getCode());
		Dialog page = bed.awaitDialog(Dialog.class);
		// The test fetches the select page itself, POSTing the guest account data to selectUrl, to
		// get the HTML and its links; the WebView in the dialog does not hand it over.
		HttpURLConnection connection = (HttpURLConnection) new URL(C2SModule.sns.selectUrl).openConnection();
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write("{\"guest_account\":{\"level\":1}}".getBytes(StandardCharsets.UTF_8));
		}
		String html = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
		WebView view = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		// Feeding the chosen link to the dialog's WebViewClient stands for the user tapping it;
		// the module is to catch the c2smodule scheme and finish the login from it.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, choice(html, "This device's guest"));
		SnsTestBed.Result kept = bed.awaitResult(C2SModuleApi.SnsLogin);
		assertEquals(C2SModuleError.Code.Success, kept.code());
		assertEquals(select.getString("currentVid"), kept.arg.getString("vid"));
		// A later hub login gives the kept vid again, so the choice was stored and not only
		// returned once.
		assertEquals(select.getString("currentVid"), bed.hubLogin().getString("vid"));
	}

	@Test
	public void closingTheSelectPageFailsAndTheNextLoginAsksAgain() {
		selectResult();
		assertEquals(C2SModuleError.Code.Success, C2SModuleSns.Login("{\"type\":\"select\",\"currentVidData\":{},\"usedVidData\":{}}").getCode());
		bed.awaitDialog(Dialog.class).cancel();
		// Cancelling the page yields InvalidArg. Nothing is chosen, so the next "{}" login must
		// again report type select.
		assertEquals(C2SModuleError.Code.InvalidArg, bed.awaitResult(C2SModuleApi.SnsLogin).code());
		assertEquals("select", bed.result(C2SModuleApi.SnsLogin, C2SModuleSns.Login("{}")).arg.getString("type"));
	}

	@Test
	public void aFailedHubUserLookupFailsTheSelectAndTheNextLoginAsksAgain() {
		selectResult();
		StubProxy.register("hub.example", request -> {
			HubServer.register();
			return new StubProxy.Response(200, "application/json", "{\"error_code\":404}");
		});
		// The hub answers the user lookup with error_code 404 just once. The select login fails
		// with FailOperation, and the choice is still open afterwards.
		assertEquals(C2SModuleError.Code.FailOperation, login("{\"type\":\"select\",\"currentVidData\":{},\"usedVidData\":{}}"));
		assertEquals("select", bed.result(C2SModuleApi.SnsLogin, C2SModuleSns.Login("{}")).arg.getString("type"));
	}

	@Test
	public void expiredSessionFailsButKeepsTheAccount() {
		String vid = bed.hubLogin().getString("vid");
		loginCenterAnswersOnce("{\"errno\":10}");
		// errno 10 fails the login, but the account stays. A guest login is then refused with
		// NeedLogin, both at once and in its awaited result. A hub login still gives the same vid.
		assertEquals(C2SModuleError.Code.FailOperation, login("{}"));
		assertEquals(C2SModuleError.Code.NeedLogin, C2SModuleSns.Login("{\"type\":\"guest\"}").getCode());
		assertEquals(C2SModuleError.Code.NeedLogin, bed.awaitResult(C2SModuleApi.SnsLogin).code());
		assertEquals(vid, bed.hubLogin().getString("vid"));
	}

	@Test
	public void invalidHubTokenFailsAndForgetsTheAccount() {
		bed.hubLogin();
		loginCenterAnswersOnce("{\"errno\":103}");
		assertEquals(C2SModuleError.Code.FailOperation, login("{}"));
		// After errno 103 the guest login succeeds, which shows the hub account is no longer tied
		// to this device.
		assertEquals(C2SModuleError.Code.Success, login("{\"type\":\"guest\"}"));
	}

	@Test
	public void blockedAccountGetsTheNoticeAndEachLaterLoginIsAnswered() throws Exception {
		String vid = bed.guestLogin().getString("vid");
		String block = "{\"vid\":\"" + vid + "\",\"block_action\":2,\"block_title\":\"Blocked\",\"block_message\":\"m\",\"block_button\":\"OK\"}";
		LoginCenterServer.block(block);
		// Success here only means the request was taken; the answer waits for the block notice,
		// and a second Login while it shows gets OperationPending.
		assertEquals(C2SModuleError.Code.Success, C2SModuleSns.Login("{\"type\":\"guest\"}").getCode());
		Dialog notice = bed.awaitDialog(C2SModuleSnsHubDialog.class);
		assertEquals(C2SModuleError.Code.OperationPending, C2SModuleSns.Login("{\"type\":\"guest\"}").getCode());
		notice.findViewById(1003).performClick();
		assertFalse(notice.isShowing());
		assertEquals(C2SModuleError.Code.FailOperation, bed.awaitResult(C2SModuleApi.SnsLogin).code());
		// Clearing the block with "{}" lets a hub login through with the same vid, so the blocked
		// login did not drop the account; it is then blocked again to check the hub ("{}") login
		// path too.
		LoginCenterServer.block("{}");
		assertEquals(vid, bed.hubLogin().getString("vid"));
		LoginCenterServer.block(block);
		assertEquals(C2SModuleError.Code.Success, C2SModuleSns.Login("{}").getCode());
		bed.awaitDialog(C2SModuleSnsHubDialog.class).findViewById(1003).performClick();
		assertEquals(C2SModuleError.Code.FailOperation, bed.awaitResult(C2SModuleApi.SnsLogin).code());
		LoginCenterServer.block("{}");
		assertEquals(vid, bed.hubLogin().getString("vid"));
	}

	@Test
	public void aBlockThatEndsTheGameAnswersEachLoginAtItsButton() throws Exception {
		String vid = bed.guestLogin().getString("vid");
		LoginCenterServer.block("{\"vid\":\"" + vid + "\",\"block_action\":1,\"block_title\":\"Blocked\",\"block_message\":\"m\",\"block_button\":\"Exit\"}");
		// With block_action 1 both the guest and the hub login show the notice and fail at its
		// button, and only after that does the activity finish.
		for (String json : new String[] { "{\"type\":\"guest\"}", "{}" }) {
			assertEquals(C2SModuleError.Code.Success, C2SModuleSns.Login(json).getCode());
			bed.awaitDialog(C2SModuleSnsHubDialog.class).findViewById(1003).performClick();
			assertEquals(C2SModuleError.Code.FailOperation, bed.awaitResult(C2SModuleApi.SnsLogin).code());
		}
		assertTrue(bed.activity.isFinishing());
	}
}
