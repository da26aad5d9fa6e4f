/*
 * Tests the game's Unity host activity under Robolectric: that the activity embeds the UnityPlayer
 * and forwards lifecycle, configuration and input to it, that startup cleans the SDK folder, and
 * the helper methods the game calls. Those cover encryption, toasts, the META-INF hash, locale and
 * carrier data, and MAT tracking. Results that come from the shell's own threads are polled with
 * await, which keeps the main looper running in between.
 */
package com.rentevo.darknessreborn2.android.google.global.normal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {

	private static ActivityController<UnityPlayerActivity> launch() {
		// setup() runs the activity through create, start and resume, so each test starts from a
		// shown, running activity.
		return Robolectric.buildActivity(UnityPlayerActivity.class).setup();
	}

	/** Runs the main looper until the condition holds, for work the shell does on its own threads. */
	private static void await(Callable<Boolean> condition) throws Exception {
		// Sleeping 10 ms a turn while idling the main looper lets both background threads and
		// anything they post to the main thread progress; after 10 s it fails.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
		}
		fail("timed out");
	}

	@Test
	public void launchShowsTheUnityPlayerAndPassesLifecycleAndInputToIt() {
		ActivityController<UnityPlayerActivity> controller = launch();
		UnityPlayerActivity activity = controller.get();
		UnityPlayer player = activity.mUnityPlayer;
		// The player must be the only content view's first child, i.e. the view the activity set
		// as its content.
		assertSame(player, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));

		controller.pause();
		assertTrue(player.paused);
		controller.resume().windowFocusChanged(true);
		assertFalse(player.paused);
		assertTrue(player.windowFocused);
		Configuration landscape = new Configuration(activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(landscape);
		assertEquals(Configuration.ORIENTATION_LANDSCAPE, player.configuration.orientation);

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		assertTrue(activity.dispatchKeyEvent(back));
		MotionEvent touch = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 160, 300, 0);
		assertTrue(activity.dispatchTouchEvent(touch));
		// Both events must reach the player in order: the back key first, then the touch as the
		// same object, not a copy.
		assertEquals(2, player.events.size());
		assertSame(touch, player.events.get(1));
		assertFalse(activity.isFinishing());

		activity.GameExit();
		assertTrue(activity.isFinishing());
		// Only after destroy must the player have quit; GameExit alone just finishes the activity.
		controller.pause().stop().destroy();
		assertTrue(player.quit);
	}

	@Test
	public void startupSkipsAnSdkZipWhoseVersionIsNoNumberAndStillCleansAnOutdatedSdk() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File sdk = new File(Environment.getExternalStorageDirectory(), "xiaoy/sdk");
		File res = new File(sdk, "res");
		assertTrue(res.mkdirs());
		// The beta zip carries no number for a version, so startup has to skip it without failing.
		// The numbered zip must still lead onCreate to remove the whole sdk directory, res
		// included.
		assertTrue(new File(res, "xiaoy_beta.zip").createNewFile());
		assertTrue(new File(res, "xiaoy_250.zip").createNewFile());
		RuntimeEnvironment.getApplication().onCreate();
		assertFalse(sdk.exists());
	}

	@Test
	public void vmpEncryptGivesTheKnownAnswersForShortAndLongInput() throws Exception {
		UnityPlayerActivity activity = launch().get();
		// Fixed expected outputs, trailing newline included, for a short and a longer input: any
		// change in how VMPEncrypt turns text into these strings fails here.
		assertEquals("WALbbXb+czjJTqIv9EzK1g==\n", activity.VMPEncrypt("abc"));
		assertEquals("VTes10JL+PUz25xegbyF+QlrWPX/izTXOGykZo/gSV4=\n", activity.VMPEncrypt("user@example.com"));
	}

	@Test
	public void setToastTextShowsAToastAndGetMetaInfHashDigestsOnlyMetaInf() throws Exception {
		File apk = File.createTempFile("app", ".apk");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			// classes.dex sits between the two META-INF entries to show it is skipped while the
			// META-INF contents are digested in entry order.
			for (String[] entry : new String[][] { { "META-INF/MANIFEST.MF", "a" }, { "classes.dex", "x" }, { "META-INF/CERT.SF", "b" } }) {
				zip.putNextEntry(new ZipEntry(entry[0]));
				zip.write(entry[1].getBytes("UTF-8"));
			}
		}
		Context app = RuntimeEnvironment.getApplication();
		// Points the app's sourceDir at the temporary zip, so the activity reads this file as its
		// own APK.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.sourceDir = apk.getPath();
		final UnityPlayerActivity activity = launch().get();

		activity.setToastText("hello");
		await(() -> "hello".equals(ShadowToast.getTextOfLatestToast()));
		// The hash is computed off the main thread and stays empty until it is done, so the test
		// waits for a non-empty value before comparing.
		await(() -> !activity.getMetaInfHash().isEmpty());
		assertEquals("187ef4436122d1cc2f40dc2b92f0eba0", activity.getMetaInfHash()); // MD5 of "ab"
	}

	@Test
	public void languageAndCarrierCountryAnswerAndAreEmptyWithoutACarrier() {
		UnityPlayerActivity activity = launch().get();
		Locale before = Locale.getDefault();
		Locale.setDefault(Locale.TAIWAN);
		try {
			assertEquals("zh_TW", activity.getLanguage());
			assertEquals("zh", activity.getLanguageISO_639_1());
		} finally {
			// The default locale is global to the JVM, so it is put back even when an assert
			// fails, to keep other tests unaffected.
			Locale.setDefault(before);
		}
		assertEquals("", activity.getMcc());
		assertEquals("", activity.getMccName());
		TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		// With the network operator "45005" the MCC is its first three digits, "450"; getMccName
		// gives the network country ISO, not a name. Both are empty while no operator is set.
		shadowOf(telephony).setNetworkOperator("45005");
		shadowOf(telephony).setNetworkCountryIso("kr");
		assertEquals("450", activity.getMcc());
		assertEquals("kr", activity.getMccName());
	}

	@Test
	public void matIdentifiesTheDeviceAndMeasuresPurchasesOnlyWhileApplied() throws Exception {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "android-1");
		ActivityController<UnityPlayerActivity> controller = launch();
		final UnityPlayerActivity activity = controller.get();
		activity.MATPurchaseCompleted("USD", "US dollar", 1.5f, "sku1", "Sword");
		// A purchase before MATInitSDK is dropped: there is no tracker yet.
		assertEquals(null, activity.mobileAppTracker);

		activity.MATInitSDK(true);
		await(() -> "android-1".equals(activity.mobileAppTracker.androidId));
		activity.MATPurchaseCompleted("USD", "US dollar", 1.5f, "sku1", "Sword");
		controller.pause().resume();
		activity.MATInitSDK(false);
		activity.MATPurchaseCompleted("KRW", "won", 1100f, "sku2", "Shield");
		controller.pause().resume();
		// Only the purchase made while applied was measured, in the format measureEvent builds,
		// plus one session from the first resume; after MATInitSDK(false) neither the KRW purchase
		// nor the second resume was recorded.
		assertEquals("[purchase 1.5 USD sku1 Sword, session]", activity.mobileAppTracker.measured.toString());
	}
}
