package com.daldavel.module.hiveiap;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.daldavel.module.C2SModule;
import com.daldavel.module.C2SModuleLoginUserInfo;
import com.daldavel.module.SnsTestBed;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import stubs.HiveIAPServer;

/**
 * What the HiveIAP tests share, on top of the Sns tests' game (C2SModuleSocial initialized): a
 * fresh HiveIAP (the singletons of HiveIAP, its markets and its store dropped, nobody signed in)
 * and the gateway stand-in at its defaults (Google Play and Lebi, no market page, unpaid).
 */
public class HiveIAPTestBed extends SnsTestBed {
	/** Singletons that hold the previous test's application: class, field. */
	private static final String[][] SINGLETONS = {
		{ "com.daldavel.module.hiveiap.HiveIAP", "mHiveIAP" },
		{ "com.daldavel.module.hiveiap.HiveIAPProperties", "instance" },
		{ "com.daldavel.module.manager.ModuleData", "instance" },
		{ "com.daldavel.module.hiveiap.google.PlayStore", "mPlayStore" },
		{ "com.daldavel.module.hiveiap.onestore.OneStore", "mOneStore" },
		{ "com.daldavel.module.hiveiap.lebi.LebiStore", "mLebiStore" },
	};

	public HiveIAPTestBed() throws Exception {
		for (String[] singleton : SINGLETONS) {
			Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
			field.setAccessible(true);
			field.set(null, null);
		}
		HiveIAP.selectedMarket = 0;
		HiveIAP.gameWorld = null;
		HiveIAP.gameLanguage = null;
		HiveIAPServer.setMarkets(HiveIAP.MARKET_ID_GOOGLE_PLAYSTORE, HiveIAP.MARKET_ID_DALDAVEL_LEBI);
		SnsTestBed.setPaid(HiveIAPServer.class, false);
		C2SModuleLoginUserInfo.getInstance().setUser(null, null, null, null);
	}

	/**
	 * The state a guest Sns login leaves, for a vid of the test's choice: social's vid and the
	 * login user info.
	 */
	public void signIn(String vid) {
		C2SModule.social.vid = vid;
		C2SModuleLoginUserInfo.getInstance().setUser(null, null, vid, "session-" + vid);
	}

	/**
	 * Brings up the HiveIAPActivity the app last started, as Android would.
	 */
	public HiveIAPActivity openStartedActivity() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null || !HiveIAPActivity.class.getName().equals(intent.getComponent().getClassName())) {
			fail("no HiveIAPActivity started: " + intent);
		}
		return Robolectric.buildActivity(HiveIAPActivity.class, intent).setup().get();
	}
}
