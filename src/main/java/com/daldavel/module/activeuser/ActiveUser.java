package com.daldavel.module.activeuser;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.daldavel.appinfo.AppInfo;
import com.daldavel.module.C2SModule;
import com.daldavel.module.C2SModuleApi;
import com.daldavel.module.C2SModuleError;
import com.daldavel.module.activeuser.useragree.UserAgreeNotifier;
import com.daldavel.module.manager.ModuleData;
import com.daldavel.module.util.Logger;
import com.daldavel.module.util.LoggerGroup;

import java.util.Locale;

/**
 * The active-user library. start() gets this device's id (DID) from the game's active-user server,
 * shows the server's forced-update or maintenance notice in an ActiveUserUpdateDialog, asks for the
 * terms agreement when the agreement UI is enabled, then tells its notifier. The terms can also be
 * shown on request; the game's SocialShow handler is answered when that view closes.
 */
public class ActiveUser {
	public enum POPUP_STATE {
		CLOSE,
	}

	/**
	 * Told when the notice dialog closes and the game may go on.
	 */
	public interface NoticeShowPopupCBWithData {
		void noticeShowPopupCBWithData(POPUP_STATE state);
	}

	static final int RESULT_SUCCESS = 0;
	static final int RESULT_NETWORK_FAIL = 1;
	static final int RESULT_DISAGREED = 2;

	private static final String PREFERENCES = "ActiveUser";
	private static final String KEY_DID = "did";
	private static final String KEY_AGREED = "agreed";

	private static Logger logger = LoggerGroup.createLogger("ActiveUser");

	private static volatile String did = null;

	private final Activity activity;
	private final ActiveUserNetwork network = new ActiveUserNetwork();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private ActiveUserNotifier activeUserNotifier = null;
	private UserAgreeNotifier userAgreeNotifier = null;
	private boolean enableUserAgreeUI = false;
	private int agreementColorType = 0;

	public ActiveUser(Activity activity) {
		this.activity = activity;
		did = preferences().getString(KEY_DID, null);
		ActiveUserData.set(ActiveUserData.DATA_INDEX.COUNTRY, Locale.getDefault().getCountry());
		ActiveUserData.set(ActiveUserData.DATA_INDEX.LANGUAGE, Locale.getDefault().getLanguage());
	}

	/**
	 * The id the active-user server gave this device; null until a start has got one.
	 */
	public static String getDID() {
		return did;
	}

	public void setUseTestServer() {
		network.server = ActiveUserNetwork.STAGING_SERVER;
	}

	public void setLogged(boolean logged) {
		logger.setLogged(logged);
	}

	/**
	 * The game server the player plays on; its notices are the ones shown.
	 */
	public void setServerId(String serverId) {
		ActiveUserData.set(ActiveUserData.DATA_INDEX.SERVER_ID, serverId);
	}

	/**
	 * Lets start ask for the terms agreement when this device hasn't agreed yet. Colour type 1
	 * shows the terms dark, any other light.
	 */
	public void setEnableUserAgreeUI(int colorType) {
		enableUserAgreeUI = true;
		agreementColorType = colorType;
	}

	public void setActiveUserNotifier(ActiveUserNotifier notifier) {
		activeUserNotifier = notifier;
	}

	public void setUserAgreeNotifier(UserAgreeNotifier notifier) {
		userAgreeNotifier = notifier;
	}

	/**
	 * Asks the server on a worker thread; the dialogs and the notifier run on the UI thread.
	 */
	public void start() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String appId = AppInfo.getInstance().getAppId();
					did = network.requestDID(appId, did);
					preferences().edit().putString(KEY_DID, did).apply();
					final ActiveUserNetwork.ReceivedConfigurationData configuration = network.requestConfiguration(appId,
							ModuleData.getInstance(activity).getAppVersion(), did);
					final ActiveUserNetwork.ReceivedGetNoticeData notice = network.requestNotice(appId, did,
							ActiveUserData.get(ActiveUserData.DATA_INDEX.SERVER_ID));
					logger.i("did " + did + ", update " + (configuration != null) + ", notice " + (notice != null));
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							showNotices(configuration, notice);
						}
					});
				} catch (Exception e) {
					logger.w("start failed: " + e);
					notifyActiveUser(RESULT_NETWORK_FAIL);
				}
			}
		}, "ActiveUser").start();
	}

	/**
	 * The update notice first, then the server's notice; each must be closed by its button's
	 * action 3 for the game to go on, the other actions finish the activity.
	 */
	private void showNotices(ActiveUserNetwork.ReceivedConfigurationData configuration, final ActiveUserNetwork.ReceivedGetNoticeData notice) {
		if (configuration != null) {
			new ActiveUserUpdateDialog(activity, configuration, new NoticeShowPopupCBWithData() {
				@Override
				public void noticeShowPopupCBWithData(POPUP_STATE state) {
					showNotices(null, notice);
				}
			}).show();
		} else if (notice != null) {
			new ActiveUserUpdateDialog(activity, notice, new NoticeShowPopupCBWithData() {
				@Override
				public void noticeShowPopupCBWithData(POPUP_STATE state) {
					checkAgreement();
				}
			}).show();
		} else {
			checkAgreement();
		}
	}

	/**
	 * The terms gate: with the agreement UI enabled, a device that hasn't agreed must agree before
	 * start succeeds.
	 */
	private void checkAgreement() {
		if (!enableUserAgreeUI || preferences().getBoolean(KEY_AGREED, false)) {
			notifyActiveUser(RESULT_SUCCESS);
			return;
		}
		LinearLayout buttons = new LinearLayout(activity);
		final Dialog dialog = termsDialog(termsUrl(), buttons);
		dialog.setCancelable(false);
		addButton(buttons, "Decline", new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				if (userAgreeNotifier != null) userAgreeNotifier.onUserAgreeResult(RESULT_DISAGREED);
				notifyActiveUser(RESULT_DISAGREED);
			}
		});
		addButton(buttons, "Agree", new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				preferences().edit().putBoolean(KEY_AGREED, true).apply();
				dialog.dismiss();
				if (userAgreeNotifier != null) userAgreeNotifier.onUserAgreeResult(RESULT_SUCCESS);
				notifyActiveUser(RESULT_SUCCESS);
			}
		});
		dialog.show();
	}

	public void showUserAgreeTerms() {
		showUserAgreeTerms(termsUrl());
	}

	/**
	 * Shows the terms at the given page; closing the view answers the game's SocialShow.
	 */
	public void showUserAgreeTerms(final String redirectURL) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				LinearLayout buttons = new LinearLayout(activity);
				final Dialog dialog = termsDialog(redirectURL, buttons);
				addButton(buttons, "Close", new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dialog.dismiss();
					}
				});
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface d) {
						C2SModule.completionHandlerList.Pop(C2SModuleApi.SocialShow, null, new C2SModuleError());
					}
				});
				dialog.show();
			}
		});
	}

	private String termsUrl() {
		return network.server + "terms?language=" + ActiveUserData.get(ActiveUserData.DATA_INDEX.LANGUAGE);
	}

	/**
	 * A full-screen dialog: the terms page above a row of buttons, light or dark by the colour type.
	 */
	private Dialog termsDialog(String url, LinearLayout buttons) {
		Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(agreementColorType == 1 ? Color.rgb(34, 34, 34) : Color.WHITE);
		WebView page = new WebView(activity);
		page.loadUrl(url);
		root.addView(page, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
		root.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		dialog.setContentView(root);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		return dialog;
	}

	private void addButton(LinearLayout buttons, String text, View.OnClickListener listener) {
		Button button = new Button(activity);
		button.setText(text);
		button.setOnClickListener(listener);
		buttons.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
	}

	private void notifyActiveUser(final int result) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (activeUserNotifier != null) activeUserNotifier.onActiveUserResult(result);
			}
		});
	}

	private SharedPreferences preferences() {
		return activity.getSharedPreferences(PREFERENCES, Activity.MODE_PRIVATE);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onNewIntent(Intent intent) {
	}

	public void onActivityStarted() {
	}

	public void onActivityRestarted() {
	}

	public void onActivityResumed() {
	}

	public void onActivityPaused() {
	}

	public void onActivityStopped() {
	}

	public void onActivityDestroyed() {
	}

	public void onWindowFocusChanged(boolean hasFocus) {
	}
}
