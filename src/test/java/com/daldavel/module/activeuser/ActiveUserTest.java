package com.daldavel.module.activeuser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.ActiveUserServer;

@RunWith(RobolectricTestRunner.class)
public class ActiveUserTest {
	private Activity activity;
	private final int[] result = { -1 };

	@Before
	public void setUp() throws Exception {
		stubs.StubServers.startAll();
		ActiveUserServer.reset();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private ActiveUser start() {
		ActiveUser user = new ActiveUser(activity);
		user.setActiveUserNotifier(new ActiveUserNotifier() {
			public void onActiveUserResult(int nResId) {
				result[0] = nResId;
			}
		});
		user.start();
		return user;
	}

	private Dialog waitForResultOrDialog() throws Exception {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (result[0] != -1) return null;
			if (dialog != null && dialog.isShowing()) return dialog;
			Thread.sleep(10);
		}
		throw new AssertionError("nothing came");
	}

	private static void touch(Dialog dialog) {
		View button = ((ViewGroup) dialog.findViewById(10001).getParent()).getChildAt(1);
		button.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void maintenanceNoticeOpensTheDialogAndCloseGoesOn() throws Exception {
		ActiveUserServer.setNotice("{\"server_id\":\"s1\",\"remaining_time\":600,\"notice_action\":3,\"notice_title\":\"Maintenance\",\"notice_message\":\"back soon\",\"notice_button\":\"OK\"}");
		new ActiveUser(activity).setServerId("s1");
		start();
		Dialog dialog = waitForResultOrDialog();
		assertTrue(dialog instanceof ActiveUserUpdateDialog);
		assertEquals(-1, result[0]);
		touch(dialog);
		assertFalse(dialog.isShowing());
		waitForResultOrDialog();
		assertEquals(0, result[0]);
		assertTrue(ActiveUser.getDID() != null);
	}
}
