package com.daldavel.module.inapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.daldavel.module.inapp.thirdpartybilling.ThirdPartyBilling;
import com.daldavel.module.inapp.tstore.TstoreBilling;
import com.daldavel.module.manager.ModuleManager;

/**
 * The in-app billing library: it builds the billing of the market target (2 T store, 5 third-party
 * web payment; the project has no other), hands it the calls and the activity's pause and resume,
 * and sends its results to the callback. Without a billing, a purchase or restore fails with
 * "Initialize setup error." and the other calls do nothing.
 */
public class InApp {
	private static boolean useTestServer = false;

	private final Activity activity;
	final InAppCallback callback;
	private boolean logged = false;
	private DefaultBilling billing = null;

	public InApp(Activity activity, InAppCallback callback) {
		this.activity = activity;
		this.callback = callback;
	}

	/**
	 * Staging once a test server was asked for, else the module servers' state.
	 */
	public static ModuleManager.SERVER_STATE getServerState() {
		return useTestServer ? ModuleManager.SERVER_STATE.STAGING_SERVER : ModuleManager.getInstance().getServerState();
	}

	public void setLogged(boolean logged) {
		this.logged = logged;
	}

	public void iapUseTestServer() {
		useTestServer = true;
	}

	public int iapInitialize(int target, String[] pids, String appId, boolean autoVerify) {
		if (target == 2) {
			billing = new TstoreBilling(activity);
		} else if (target == 5) {
			billing = new ThirdPartyBilling(activity);
		} else {
			billing = null;
			return 0;
		}
		billing.callback = callback;
		billing.logged = logged;
		if (useTestServer) {
			billing.iapUseTestServer();
		}
		return billing.iapInitialize(pids, appId, autoVerify, 1);
	}

	public void iapUninitialize() {
		if (billing != null) {
			billing.iapUninitialize();
		}
	}

	public void iapBuyItem(String pid, int quantity, String uid, String additionalInfo) {
		if (billing != null) {
			billing.iapBuyItem(pid, quantity, uid, additionalInfo);
		} else {
			callback.BUY_FAILED(pid, quantity, uid, additionalInfo, new InAppCallback.ErrorStateValue("c2s", "15", "Initialize setup error."));
		}
	}

	public void iapRestoreItem(String uid) {
		if (billing != null) {
			billing.iapRestoreItem(uid);
		} else {
			callback.BUY_FAILED("", 0, uid, "", new InAppCallback.ErrorStateValue("c2s", "15", "Initialize setup error."));
		}
	}

	public void iapBuyFinish() {
		if (billing != null) {
			billing.iapBuyFinish();
		}
	}

	public void iapStoreStart() {
		if (billing != null) {
			billing.iapStoreStart();
		}
	}

	public void iapStoreEnd() {
		if (billing != null) {
			billing.iapStoreEnd();
		}
	}

	/**
	 * The market's licence check. No licence service can be reached from here, so it is refused,
	 * once, after the caller has returned.
	 */
	public void iapAuthorizeLicense(final LicenseCallback licenseCallback) {
		final boolean authorized = stubs.LicenseService.authorize(activity);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (authorized) {
					licenseCallback.AUTHORIZE_LICENSE_SUCCESS(null);
				} else {
					licenseCallback.AUTHORIZE_LICENSE_FAILED(null);
				}
			}
		});
	}

	/**
	 * Lets the user choose Google Play (15) or Lebi (8); backing out fails with code 0.
	 */
	public void iapSelectTarget(final SelectTargetCallback selectTargetCallback) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(activity).setItems(new String[] { "Google Play", "Lebi" }, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						selectTargetCallback.TARGETING_SUCCESS(which == 0 ? 15 : 8);
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						selectTargetCallback.TARGETING_FAILED(0);
					}
				}).show();
			}
		});
	}

	public void onActivityPaused() {
		if (billing != null) {
			billing.pause();
		}
	}

	public void onActivityResumed() {
		if (billing != null) {
			billing.resume();
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onActivityDestroyed() {
	}

	public void onActivityRestarted() {
	}

	public void onActivityStarted() {
	}

	public void onActivityStopped() {
	}

	public void onWindowFocusChanged(boolean hasFocus) {
	}

	public void onNewIntent(Intent intent) {
	}
}
