package com.daldavel.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.ActiveUserServer;
import stubs.LoginCenterServer;
import stubs.StubServers;

/**
 * What the Sns tests share: the stand-in servers, a game activity on which C2SModuleSocial has
 * been initialized as the game does it (a new device each time), the results that reach the game
 * through the delegate, and waiting for the app's threads.
 */
public class SnsTestBed {
	/** Sets a billing stand-in's payments to paid or unpaid, which only the tests may do. */
	public static void setPaid(Class<?> standIn, boolean paid) throws Exception {
		java.lang.reflect.Field field = standIn.getDeclaredField("paid");
		field.setAccessible(true);
		field.set(null, paid);
	}

	/** A result that reached the game through the delegate. */
	public static class Result {
		public final C2SModuleApi api;
		public final C2SModuleArgument arg;
		public final C2SModuleError error;

		Result(C2SModuleApi api, C2SModuleArgument arg, C2SModuleError error) {
			this.api = api;
			this.arg = arg;
			this.error = error;
		}

		public C2SModuleError.Code code() {
			return error == null ? C2SModuleError.Code.Success : error.getCode();
		}
	}

	public final Activity activity;
	public final List<Result> results = Collections.synchronizedList(new ArrayList<Result>());

	public SnsTestBed() throws Exception {
		StubServers.startAll();
		ActiveUserServer.reset();
		LoginCenterServer.block("{}");
		C2SModule.social = null;
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		C2SModuleSocial.SetMainActivity(activity);
		C2SModuleSocial.SetCommonResultDelegate((api, arg, error) -> results.add(new Result(api, arg, error)));
		assertEquals(C2SModuleError.Code.Success, C2SModuleSocial.Initialize("{\"Inapp\":{\"pidList\":[\"item1\"]}}").getCode());
		assertEquals(C2SModuleError.Code.Success, awaitResult(C2SModuleApi.SocialInitialize).code());
	}

	/**
	 * Runs the main looper until done holds (the app's worker threads post there), at most 10 s.
	 */
	public void await(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out; results so far: " + results.size());
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Waits for the next result of the api to reach the game and takes it.
	 */
	public Result awaitResult(final C2SModuleApi api) {
		final Result[] found = new Result[1];
		await(() -> {
			synchronized (results) {
				for (Result result : results) {
					if (result.api == api) {
						results.remove(result);
						found[0] = result;
						return true;
					}
				}
			}
			return false;
		});
		return found[0];
	}

	/**
	 * The result of a job the call started, which must have been Success.
	 */
	public Result result(C2SModuleApi api, C2SModuleError started) {
		assertEquals(started.getMessage(), C2SModuleError.Code.Success, started.getCode());
		return awaitResult(api);
	}

	public C2SModuleArgument guestLogin() {
		Result login = result(C2SModuleApi.SnsLogin, C2SModuleSns.Login("{\"type\":\"guest\"}"));
		assertEquals(C2SModuleError.Code.Success, login.code());
		return login.arg;
	}

	public C2SModuleArgument hubLogin() {
		Result login = result(C2SModuleApi.SnsLogin, C2SModuleSns.Login((String) null));
		assertEquals(C2SModuleError.Code.Success, login.code());
		return login.arg;
	}

	/**
	 * Waits for a dialog of the class to show and gives it.
	 */
	public Dialog awaitDialog(final Class<? extends Dialog> type) {
		await(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}
}
