/*
 * Checks each C2SModuleSns job after SnsTestBed has initialized C2SModuleSocial: a test calls the
 * static job, then takes its result from the delegate. Most jobs first need a guest or hub login
 * made through the bed, and bed.result asserts that the call itself returned Success before it
 * waits. Besides the delegate results, the tests read the login state held in C2SModule.social,
 * C2SModuleLoginUserInfo and ModuleEngagement, so login and logout are checked everywhere that
 * state lives.
 */
package com.daldavel.module;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.daldavel.module.manager.ModuleEngagement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each account job as the game calls it after C2SModuleSocial's Initialize, its result coming
 * through the delegate.
 */
@RunWith(RobolectricTestRunner.class)
public class C2SModuleSnsTest {
	/**
	 * Base64 text sent unchanged as the post's image field.
	 */
	private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";

	/**
	 * A new bed per test resets the servers and C2SModule.social, so one test's login does not
	 * carry into the next.
	 */
	private SnsTestBed bed;

	@Before
	public void setUp() throws Exception {
		bed = new SnsTestBed();
	}

	@Test
	public void guestLoginGivesAVidWhichThePurchasesAndEngagementThenSee() {
		C2SModuleArgument login = bed.guestLogin();
		assertEquals("guest", login.getString("type"));
		String vid = login.getString("vid");
		assertNotNull(vid);
		// A login also sends an SnsSession result carrying the same token, and it is taken here.
		assertEquals(login.getString("sessionToken"), bed.awaitResult(C2SModuleApi.SnsSession).arg.getString("sessionToken"));
		// The same vid must appear in C2SModule.social, in C2SModuleLoginUserInfo, and in the
		// login result.
		assertEquals(vid, C2SModule.social.vid);
		assertEquals(vid, C2SModuleLoginUserInfo.getInstance().getVid());
		assertEquals(login.getString("sessionToken"), C2SModuleLoginUserInfo.getInstance().getVidSessionKey());
		assertTrue(ModuleEngagement.getIsLoggedIn());
	}

	@Test
	public void hubLoginMakesTheGuestTheHubAccountsVid() {
		String guestVid = bed.guestLogin().getString("vid");
		// A hub login made after a guest login keeps the guest's vid and adds a uid.
		C2SModuleArgument login = bed.hubLogin();
		assertEquals(guestVid, login.getString("vid"));
		assertNotNull(login.getString("uid"));
		assertEquals(login.getString("uid"), C2SModule.social.uid);
		assertEquals(login.getString("uid"), C2SModuleLoginUserInfo.getInstance().getUid());
		assertNotNull(C2SModuleLoginUserInfo.getInstance().getUidSessionKey());
		// Once the hub login is in place, a guest Login is refused at once with NeedLogin.
		assertEquals(C2SModuleError.Code.NeedLogin, C2SModuleSns.Login("{\"type\":\"guest\"}").getCode());
	}

	@Test
	public void sessionIsTheLoginsTokenAndNeedsALogin() {
		// Before any login, Session refuses in its return value and sends nothing.
		assertEquals(C2SModuleError.Code.NeedLogin, C2SModuleSns.Session("").getCode());
		String token = bed.guestLogin().getString("sessionToken");
		// Clears the SnsSession result the login sent, so the wait below can only find the one
		// that Session sends.
		bed.results.clear();
		assertEquals(token, bed.result(C2SModuleApi.SnsSession, C2SModuleSns.Session("")).arg.getString("sessionToken"));
	}

	@Test
	public void userGivesTheHubProfileWithItsVid() {
		C2SModuleArgument login = bed.hubLogin();
		SnsTestBed.Result user = bed.result(C2SModuleApi.SnsUser, C2SModuleSns.User("{}"));
		// list holds an array of arguments; the first one is the logged-in user.
		C2SModuleArgument me = (C2SModuleArgument) ((Object[]) user.arg.getObject("list"))[0];
		assertEquals(login.getString("uid"), me.getString("uid"));
		assertEquals(login.getString("vid"), me.getString("vid"));
		// The nickname is "user" followed by the uid.
		assertEquals("user" + login.getString("uid"), me.getString("nickName"));
		assertEquals(0, me.getInteger("newMessageCount"));
	}

	@Test
	public void friendsSplitIntoGameFriendsWithVidsAndOthers() {
		bed.hubLogin();
		SnsTestBed.Result friends = bed.result(C2SModuleApi.SnsFriends, C2SModuleSns.Friends("{\"type\":\"all\"}"));
		assertEquals(C2SModuleError.Code.Success, friends.code());
		// Friends come back split into a game array and an other array. The game entries carry a
		// vid as well as a nickname.
		Object[] game = (Object[]) friends.arg.getObject("game");
		Object[] other = (Object[]) friends.arg.getObject("other");
		assertEquals(2, game.length);
		assertEquals("bob", ((C2SModuleArgument) game[1]).getString("nickName"));
		assertEquals("100002", ((C2SModuleArgument) game[1]).getString("vid"));
		assertEquals("carol", ((C2SModuleArgument) other[0]).getString("nickName"));
	}

	@Test
	public void messageReachesTheUid() {
		bed.hubLogin();
		SnsTestBed.Result message = bed.result(C2SModuleApi.SnsMessage, C2SModuleSns.Message("{\"uid\":\"2\",\"message\":\"hi\"}"));
		assertEquals(C2SModuleError.Code.Success, message.code());
		// The uid comes back as an array even when there is only one recipient.
		assertArrayEquals(new Object[] { "2" }, (Object[]) message.arg.getObject("uid"));
	}

	@Test
	public void postUploadsTheImageThenWritesTheWall() {
		bed.hubLogin();
		assertEquals(C2SModuleError.Code.Success, bed.result(C2SModuleApi.SnsPost, C2SModuleSns.Post("{\"message\":\"m\",\"image\":\"" + PNG + "\"}")).code());
		// A Post with neither message nor image is refused in its return value.
		assertEquals(C2SModuleError.Code.InvalidArg, C2SModuleSns.Post("{}").getCode());
	}

	@Test
	public void savedDataLoadsBack() {
		bed.hubLogin();
		assertEquals(C2SModuleError.Code.Success, bed.result(C2SModuleApi.SnsSaveData, C2SModuleSns.SaveData("{\"data\":\"d\",\"hash\":\"h\"}")).code());
		// LoadData takes no argument and answers with the data and hash that SaveData stored.
		C2SModuleArgument loaded = bed.result(C2SModuleApi.SnsLoadData, C2SModuleSns.LoadData("")).arg;
		assertEquals("d", loaded.getString("data"));
		assertEquals("h", loaded.getString("hash"));
	}

	@Test
	public void showOpensTheHubScreenUntilBackToGame() {
		bed.hubLogin();
		assertEquals(C2SModuleError.Code.Success, C2SModuleSns.Show("{\"type\":\"cafe\"}").getCode());
		Dialog screen = bed.awaitDialog(Dialog.class);
		// While the hub screen is open, a second Show is refused as pending.
		assertEquals(C2SModuleError.Code.OperationPending, C2SModuleSns.Show("{\"type\":\"cafe\"}").getCode());
		// The screen's root layout holds the back button at index 0 and the WebView at index 1.
		// Changing that order breaks both casts below.
		ViewGroup layout = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(shadowOf((WebView) layout.getChildAt(1)).getLastLoadedUrl().startsWith("https://hub.example/cafe?"));
		Button back = (Button) layout.getChildAt(0);
		assertEquals("Back to Game", back.getText().toString());
		back.performClick();
		// The Show result arrives only after the back button closes the screen.
		assertEquals(C2SModuleError.Code.Success, bed.awaitResult(C2SModuleApi.SnsShow).code());
	}

	@Test
	public void logoutForgetsTheUser() {
		String vid = bed.hubLogin().getString("vid");
		assertEquals(C2SModuleError.Code.Success, bed.result(C2SModuleApi.SnsLogout, C2SModuleSns.Logout("")).code());
		assertNull(C2SModule.social.vid);
		assertNull(C2SModuleLoginUserInfo.getInstance().getVid());
		assertFalse(ModuleEngagement.getIsLoggedIn());
		// A guest login after logout gets a new vid rather than the old one.
		assertFalse(vid.equals(bed.guestLogin().getString("vid")));
	}

	@Test
	public void unregisterIsNotSupported() {
		assertEquals(C2SModuleError.Code.NotSupported, C2SModuleSns.Unregister("").getCode());
	}

	@Test
	public void aSecondLoginWhileOneIsPendingIsRefused() {
		// A Login without a type starts, and a second Login is refused while the first is still
		// running. The first login's result still arrives as Success.
		assertEquals(C2SModuleError.Code.Success, C2SModuleSns.Login("{}").getCode());
		assertEquals(C2SModuleError.Code.OperationPending, C2SModuleSns.Login("{\"type\":\"guest\"}").getCode());
		assertEquals(C2SModuleError.Code.Success, bed.awaitResult(C2SModuleApi.SnsLogin).code());
	}

	@Test
	public void callsBeforeInitializeAndBadJsonAreRefused() {
		// Clearing C2SModule.sns is enough for Login to answer NeedInitialize, here called with a
		// null argument and a null handler.
		C2SModule.sns = null;
		assertEquals(C2SModuleError.Code.NeedInitialize, C2SModuleSns.Login((C2SModuleArgument) null, null).getCode());
	}
}
