/*
 * Runs C2SModuleSocial.Initialize and Show against ActiveUserServer and the other servers started
 * by StubServers, and watches two outputs: results the common delegate stores in results, and
 * dialogs the app shows. Because this state is static, each test resets ActiveUserServer,
 * C2SModule.social and the completion handler list, and sets a fresh activity and delegate. settle
 * runs the main looper until either a result or a new dialog appears, so a test can tell whether
 * Initialize stopped for terms, a notice or an update. Dialogs are answered by clicking a button
 * with a given text, or, for the update dialog, by a touch-down on its button.
 */
package com.daldavel.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.daldavel.module.activeuser.ActiveUser;
import com.daldavel.module.activeuser.ActiveUserNetwork;
import com.daldavel.module.activeuser.ActiveUserUpdateDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import stubs.ActiveUserServer;

@RunWith(RobolectricTestRunner.class)
public class C2SModuleSocialTest {
	/**
	 * Has a section for each part the first test expects Initialize to run, with staging and
	 * logging turned on.
	 */
	private static final String FULL = "{\"useStaging\":true,\"showLog\":true,\"Sns\":{\"useStaging\":true},\"Inapp\":{\"pidList\":[\"p1\"]},\"Push\":{},\"Promotion\":{}}";
	/**
	 * An Inapp section with one pid, added to most Initialize requests because an Inapp section
	 * without pids fails Initialize.
	 */
	private static final String INAPP = "\"Inapp\":{\"pidList\":[\"p1\"]}";

	private Activity activity;
	/**
	 * Each entry is {api, argument, error} in order of arrival; code reads index 2.
	 */
	private final List<Object[]> results = new ArrayList<Object[]>();

	@Before
	public void setUp() throws Exception {
		stubs.StubServers.startAll();
		ActiveUserServer.reset();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		C2SModule.social = null;
		// A new handler list, so that handlers left over from an earlier test cannot answer this
		// one.
		C2SModule.completionHandlerList = new C2SModule.C2SModuleCompletionHandlerList();
		C2SModuleSocial.SetMainActivity(activity);
		C2SModuleSocial.SetCommonResultDelegate(new C2SModuleResultDelegate() {
			public void C2SModuleResult(C2SModuleApi api, C2SModuleArgument arg, C2SModuleError error) {
				results.add(new Object[] { api, arg, error });
			}
		});
	}

	/** Runs the main looper until a result or a new dialog shows; returns that dialog, or null. */
	private Dialog settle(int resultsBefore) throws Exception {
		// Remembers the dialog that is already latest, so an old dialog is never taken for a new
		// one.
		Dialog before = ShadowDialog.getLatestDialog();
		// Up to 1500 rounds of 10 ms each, about 15 s, because work done on other threads posts
		// back to the main looper.
		for (int i = 0; i < 1500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			// The dialog check comes first, so when a dialog and a result both arrive in the same
			// round, the dialog is returned.
			if (dialog != null && dialog != before && dialog.isShowing()) return dialog;
			if (results.size() > resultsBefore) return null;
			Thread.sleep(10);
		}
		throw new AssertionError("neither a result nor a dialog came");
	}

	private Object[] initialize(String json) throws Exception {
		int before = results.size();
		assertEquals(C2SModuleError.Code.Success, C2SModuleSocial.Initialize(json).getCode());
		// Initialize must end in a result, not a dialog. Tests that expect terms or notices call
		// settle themselves instead.
		assertNull(settle(before));
		return results.get(before);
	}

	private static C2SModuleError.Code code(Object[] result) {
		// A null error counts as Success, the same rule SnsTestBed.Result.code uses.
		return result[2] == null ? C2SModuleError.Code.Success : ((C2SModuleError) result[2]).getCode();
	}

	private static void press(Dialog dialog, String word) {
		press((ViewGroup) dialog.getWindow().getDecorView(), word);
		// Idles afterwards so that work the click posts, such as a result or a dismiss, has run
		// before the test checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean press(ViewGroup group, String word) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			// Searches depth-first and clicks the first Button whose text equals the word exactly.
			// It returns performClick's value, which stops the search.
			if (child instanceof Button && word.equals(((Button) child).getText().toString())) return child.performClick();
			if (child instanceof ViewGroup && press((ViewGroup) child, word)) return true;
		}
		return false;
	}

	/** The update dialog's button: a text view over the button image, which acts on touch down. */
	private static void touch(Dialog dialog) {
		// The button is the child at index 1 of the parent of the view with id 10001.
		View button = ((ViewGroup) dialog.findViewById(10001).getParent()).getChildAt(1);
		// Sends only ACTION_DOWN at (1, 1), since the button acts on touch down and needs no up
		// event.
		button.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
	}

	@Test
	public void initializeRunsActiveUserSnsInappPushAndPromotion() throws Exception {
		Object[] result = initialize(FULL);
		assertEquals(C2SModuleApi.SocialInitialize, result[0]);
		assertEquals(C2SModuleError.Code.Success, code(result));
		C2SModuleArgument arg = (C2SModuleArgument) result[1];
		// The did in the result is the same value ActiveUser.getDID returns.
		assertEquals(ActiveUser.getDID(), arg.getString("did"));
		assertNotNull(arg.getString("did"));
		assertTrue(arg.containsKey("isAuthorized") && arg.containsKey("autoLoginType"));
		assertEquals(C2SModuleSocial.C2SModuleSocialInitStatus.Initted, C2SModule.social.initStatus);
	}

	@Test
	public void anInappSectionWithoutPidsFailsTheInitialize() throws Exception {
		Object[] result = initialize("{\"Inapp\":{}}");
		assertEquals(C2SModuleError.Code.InvalidArg, code(result));
		assertEquals("pid list is empty", ((C2SModuleError) result[2]).getMessage());
		// A failed Initialize leaves initStatus at None, so it can be called again.
		assertEquals(C2SModuleSocial.C2SModuleSocialInitStatus.None, C2SModule.social.initStatus);
	}

	@Test
	public void badJsonIsRefusedWithNoResult() throws Exception {
		assertEquals(C2SModuleError.Code.InvalidJsonFormat, C2SModuleSocial.Initialize("{bad json").getCode());
		assertEquals(C2SModuleError.Code.InvalidJsonFormat, C2SModuleSocial.Show("{bad json").getCode());
		// JSON errors come back only from the call, and nothing reaches the delegate.
		assertTrue(results.isEmpty());
	}

	@Test
	public void checkAgreementAsksOnceAndInitializeWaitsForTheAnswer() throws Exception {
		assertEquals(C2SModuleError.Code.Success, C2SModuleSocial.Initialize("{\"checkAgreement\":true," + INAPP + "}").getCode());
		// With checkAgreement set, settle stops at the terms dialog, and no result is sent until
		// the dialog is answered.
		Dialog terms = settle(0);
		assertNotNull(terms);
		assertTrue(results.isEmpty());
		press(terms, "Agree");
		assertNull(settle(0));
		assertEquals(C2SModuleError.Code.Success, code(results.get(0)));

		C2SModule.social = null;
		// After social is cleared, a second Initialize with checkAgreement ends in a result with
		// no terms dialog, because initialize asserts settle returns null. The agreement given
		// above is therefore remembered.
		assertEquals(C2SModuleError.Code.Success, code(initialize("{\"checkAgreement\":true," + INAPP + "}")));
	}

	@Test
	public void decliningTheTermsFailsInitializeAndLetsItStartOver() throws Exception {
		C2SModuleSocial.Initialize("{\"checkAgreement\":true,\"agreementColorType\":1," + INAPP + "}");
		press(settle(0), "Decline");
		assertNull(settle(0));
		assertEquals(C2SModuleError.Code.FailOperation, code(results.get(0)));
		assertEquals(C2SModuleSocial.C2SModuleSocialInitStatus.None, C2SModule.social.initStatus);
		C2SModuleSocial.Initialize("{\"checkAgreement\":true," + INAPP + "}");
		// Declining lets a new Initialize ask again. settle(1) is used because the failure result
		// is already in the list.
		assertNotNull(settle(1));
	}

	@Test
	public void aPendingInitializeKeepsTheTermsColour() throws Exception {
		String json = "{\"checkAgreement\":true,\"agreementColorType\":1," + INAPP + "}";
		C2SModuleSocial.Initialize(json);
		// A second call is refused while the first waits on the terms, and the dialog keeps colour
		// type 1 from the first call.
		assertEquals(C2SModuleError.Code.OperationPending, C2SModuleSocial.Initialize(json).getCode());
		View root = ((ViewGroup) settle(0).findViewById(android.R.id.content)).getChildAt(0);
		// Colour type 1 gives the terms root view a background of rgb(34, 34, 34).
		assertEquals(Color.rgb(34, 34, 34), ((ColorDrawable) root.getBackground()).getColor());
	}

	@Test
	public void showTermsAnswersWhenTheViewCloses() throws Exception {
		initialize("{" + INAPP + "}");
		assertEquals(C2SModuleError.Code.Success, C2SModuleSocial.Show("{\"type\":\"terms\"}").getCode());
		// settle(1) is used because the Initialize result is already stored. The Show result waits
		// until the dialog closes.
		Dialog terms = settle(1);
		assertNotNull(terms);
		assertEquals(1, results.size());
		press(terms, "Close");
		// Close dismisses the dialog, and the Show result is sent during the idle that runs inside
		// press.
		assertFalse(terms.isShowing());
		assertEquals(C2SModuleApi.SocialShow, results.get(1)[0]);
		assertEquals(C2SModuleError.Code.Success, code(results.get(1)));
	}

	@Test
	public void showOfAnotherTypeIsInvalidArg() throws Exception {
		// An unknown type fails in the return value even without Initialize, shows no dialog and
		// sends no result.
		assertEquals(C2SModuleError.Code.InvalidArg, C2SModuleSocial.Show("{\"type\":\"nothing\"}").getCode());
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowDialog.getLatestDialog());
		assertTrue(results.isEmpty());
	}

	@Test
	public void maintenanceNoticeOpensTheDialogAndItsCloseActionGoesOn() throws Exception {
		// The notice's server_id matches the serverId passed in the request below, so Initialize
		// stops at the notice dialog.
		ActiveUserServer.setNotice("{\"server_id\":\"s1\",\"remaining_time\":600,\"notice_action\":3,\"notice_title\":\"Maintenance\",\"notice_message\":\"Back at 10:00\",\"notice_button\":\"OK\"}");
		C2SModuleSocial.Initialize("{\"serverId\":\"s1\"," + INAPP + "}");
		Dialog dialog = settle(0);
		assertTrue(dialog instanceof ActiveUserUpdateDialog);
		assertTrue(results.isEmpty());
		// Touching the button closes the dialog, and Initialize then goes on to a Success result.
		touch(dialog);
		assertNull(settle(0));
		assertEquals(C2SModuleError.Code.Success, code(results.get(0)));
	}

	@Test
	public void eachMaintenanceDialogIsTheSameSize() {
		ActiveUserNetwork.ReceivedGetNoticeData notice = new ActiveUserNetwork.ReceivedGetNoticeData();
		notice.notice_action = 3;
		// Two dialogs built from the same notice must have images (the view with id 10000) of the
		// same intrinsic width.
		int first = ((ImageView) new ActiveUserUpdateDialog(activity, notice, null).findViewById(10000)).getDrawable().getIntrinsicWidth();
		assertEquals(first, ((ImageView) new ActiveUserUpdateDialog(activity, notice, null).findViewById(10000)).getDrawable().getIntrinsicWidth());
	}

	@Test
	public void aForcedUpdateLeavesTheGameThroughTheStore() throws Exception {
		// Touching the button starts an activity with notice_url as its data and finishes the game
		// activity; no Initialize result is sent.
		ActiveUserServer.setUpdate("{\"minimum_version\":\"2.0\",\"notice_action\":1,\"notice_title\":\"Update\",\"notice_button\":\"Store\",\"notice_url\":\"market://details?id=game\"}");
		C2SModuleSocial.Initialize("{" + INAPP + "}");
		Dialog dialog = settle(0);
		assertTrue(dialog instanceof ActiveUserUpdateDialog);
		touch(dialog);
		assertEquals("market://details?id=game", shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(activity.isFinishing());
		assertTrue(results.isEmpty());
	}

	@Test
	public void initializeIsPendingWhileInProgressAndAnsweredAtOnceWhenInitted() throws Exception {
		assertEquals(C2SModuleError.Code.Success, C2SModuleSocial.Initialize("{" + INAPP + "}").getCode());
		// A second call made while the first is running is refused as pending.
		assertEquals(C2SModuleError.Code.OperationPending, C2SModuleSocial.Initialize("{" + INAPP + "}").getCode());
		assertNull(settle(0));
		assertEquals(C2SModuleError.Code.Success, code(results.get(0)));

		final Object[] again = new Object[1];
		// Nothing runs the looper between this call and the check, so the handler must be called
		// during Initialize itself, with the same did as before.
		C2SModuleSocial.Initialize("{" + INAPP + "}", new C2SModuleCompletionHandler() {
			public void onComplete(C2SModuleArgument result, C2SModuleError error) {
				again[0] = result;
			}
		});
		assertEquals(((C2SModuleArgument) results.get(0)[1]).getString("did"), ((C2SModuleArgument) again[0]).getString("did"));
	}

	@Test
	public void anActiveUserServerFailureFailsInitializeAndLetsItStartOver() throws Exception {
		// While the server is down, Initialize fails with the message ACTIVE_USER_GETDID_FAIL and
		// initStatus goes back to None. Once the server is back, a new Initialize succeeds.
		ActiveUserServer.setDown(true);
		Object[] result = initialize("{" + INAPP + "}");
		assertEquals(C2SModuleError.Code.FailOperation, code(result));
		assertEquals("ACTIVE_USER_GETDID_FAIL", ((C2SModuleError) result[2]).getMessage());
		assertEquals(C2SModuleSocial.C2SModuleSocialInitStatus.None, C2SModule.social.initStatus);
		ActiveUserServer.setDown(false);
		assertEquals(C2SModuleError.Code.Success, code(initialize("{" + INAPP + "}")));
	}
}
