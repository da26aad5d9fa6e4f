package com.daldavel.module.inapp;

import com.daldavel.module.SnsTestBed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.daldavel.module.C2SModule;
import com.daldavel.module.C2SModuleError;
import com.daldavel.module.C2SModuleSns;
import com.daldavel.module.C2SModuleSocial;
import com.daldavel.module.activity.C2SModuleNativeActivity;
import com.skplanet.dodo.IapPlugin;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.ActiveUserServer;
import stubs.StubServers;

/**
 * What the Inapp tests share: the stand-in servers and store (unpaid), a new device with a game
 * activity that forwards its lifecycle to the modules, the results that reach the game through the
 * delegate as "Api argument code message" lines, and waiting for the app's threads.
 */
public abstract class InappTestBed {
	protected ActivityController<C2SModuleNativeActivity> controller;
	protected final List<String> results = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void newDevice() throws Exception {
		StubServers.startAll();
		ActiveUserServer.reset();
		SnsTestBed.setPaid(IapPlugin.class, false);
		C2SModule.social = null;
		controller = Robolectric.buildActivity(C2SModuleNativeActivity.class).setup();
		C2SModuleSocial.SetMainActivity(controller.get());
		C2SModuleSocial.SetCommonResultDelegate((api, arg, error) -> results.add(api + " " + (arg == null ? null : new JSONObject(arg)) + " "
				+ (error == null ? null : error.getCode() + " " + error.getMessage())));
	}

	/**
	 * Social Initialize with this Inapp section, and the SocialInitialize result.
	 */
	protected String initialize(String inapp) {
		assertEquals(C2SModuleError.Code.Success, C2SModuleSocial.Initialize("{\"Inapp\":" + inapp + "}").getCode());
		return await("SocialInitialize");
	}

	protected void guestLogin() {
		assertEquals(C2SModuleError.Code.Success, C2SModuleSns.Login("{\"type\":\"guest\"}").getCode());
		await("SnsLogin");
	}

	/**
	 * The game goes to the background and comes back, as when a store's payment screen covers it.
	 */
	protected void coverAndUncover() {
		settle(300);
		controller.pause().resume();
	}

	/**
	 * Waits up to 20 s for the next result of the api and takes it.
	 */
	protected String await(String api) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			synchronized (results) {
				for (String result : results) {
					if (result.startsWith(api + " ")) {
						results.remove(result);
						return result;
					}
				}
			}
			settle(10);
		}
		fail("no " + api + " result; results so far: " + results);
		return null;
	}

	/**
	 * Lets the app's threads and main looper work for about this long.
	 */
	protected void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		} while (System.currentTimeMillis() < end);
	}
}
