/*
 * Show builds a page URL from the server that initialize picked, the type, the app id, the device
 * id and the language. It then posts the page to the main thread, where Mercury opens it in a
 * full-screen dialog and tracks that dialog until it is dismissed. Dismissing the dialog answers
 * the caller's handler. When the activity is destroyed, every open dialog is dismissed.
 */
package com.daldavel.module;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.daldavel.appinfo.AppInfo;
import com.daldavel.module.activeuser.ActiveUser;
import com.daldavel.module.activeuser.ActiveUserData;

import java.util.ArrayList;
import java.util.List;

/**
 * The promotion module: shows the promotion server's pages over the game, a custom web view by its
 * id or the offerwall, and answers Show's handler when the page closes.
 */
public class C2SModulePromotion extends C2SModule {
	/**
	 * Shows promotion pages in dialogs over the game and closes them.
	 */
	public static class Mercury {
		/**
		 * Kept strongly for as long as this Mercury exists, because every dialog and view is built
		 * on it.
		 */
		private final Activity activity;
		private final List<Dialog> dialogs = new ArrayList<Dialog>();

		public Mercury(Activity activity) {
			this.activity = activity;
		}

		/**
		 * On the UI thread: the page above a Close button; closing it answers the handler.
		 */
		void show(String url, final C2SModuleCompletionHandler handler) {
			// This builds views and a dialog, so it has to run on the UI thread; Show posts it
			// there.
			final Dialog dialog = new Dialog(activity);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			LinearLayout root = new LinearLayout(activity);
			root.setOrientation(LinearLayout.VERTICAL);
			root.setBackgroundColor(Color.WHITE);
			WebView page = new WebView(activity);
			page.loadUrl(url);
			// Height 0 with weight 1 lets the page take all the height that the Close button
			// leaves.
			root.addView(page, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
			Button close = new Button(activity);
			close.setText("Close");
			close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();
				}
			});
			root.addView(close, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			dialog.setContentView(root);
			dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			// Any dismissal, whether by Close, by the back key or by closeAllDialog, answers the
			// handler with {"isInterworkStart":false} and Success; a null handler is skipped.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface d) {
					dialogs.remove(dialog);
					C2SModuleArgument result = new C2SModuleArgument();
					result.put("isInterworkStart", false);
					C2SModuleCompletionHandlerList.Run(handler, result, new C2SModuleError());
				}
			});
			dialogs.add(dialog);
			dialog.show();
		}

		public void closeAllDialog() {
			// Iterates over a copy, so the loop does not walk the list that the dismiss listeners
			// remove dialogs from.
			for (Dialog dialog : new ArrayList<Dialog>(dialogs)) {
				dialog.dismiss();
			}
		}
	}

	static final String LIVE_SERVER = "https://promotion.example/";
	static final String STAGING_SERVER = "https://test-promotion.example/";

	public Mercury libMercury;

	private String server = LIVE_SERVER;

	public C2SModulePromotion() {
		// weakActivity must hold a live activity before a module is built, since Mercury takes
		// whatever get() returns.
		libMercury = new Mercury(weakActivity.get());
	}

	/**
	 * Reads the "Promotion" section of Social's Initialize: useStaging picks the staging server.
	 */
	public C2SModuleError initialize(C2SModuleArgument arg) {
		// getBoolean accepts Boolean true or the string "true"; anything else, including a missing
		// key, selects the live server.
		server = arg.getBoolean("useStaging") ? STAGING_SERVER : LIVE_SERVER;
		return new C2SModuleError();
	}

	/**
	 * {"type":"customWebview","viewId":N} or {"type":"offerwall"}; the handler gets
	 * {"isInterworkStart":false} when the page closes.
	 */
	public static C2SModuleError Show(C2SModuleArgument args, final C2SModuleCompletionHandler handler) {
		// The static call works on the instance stored in C2SModule.promotion and refuses to run
		// until that field is set.
		if (promotion == null) {
			return new C2SModuleError("promotion is not initialized", C2SModuleError.Code.NeedInitialize);
		}
		String type = args.getString("type");
		Uri.Builder url = Uri.parse(promotion.server).buildUpon();
		if ("customWebview".equals(type)) {
			// For example, {"type":"customWebview","viewId":7} gives the webview path with
			// view_id=7 before the appid, did and language parameters. A missing or non-numeric
			// viewId gives view_id=0.
			url.appendPath("webview").appendQueryParameter("view_id", String.valueOf(args.getInteger("viewId")));
		} else if ("offerwall".equals(type)) {
			url.appendPath("offerwall");
		} else {
			return new C2SModuleError("type is missing", C2SModuleError.Code.InvalidArg);
		}
		url.appendQueryParameter("appid", AppInfo.getInstance().getAppId());
		url.appendQueryParameter("did", ActiveUser.getDID());
		url.appendQueryParameter("language", ActiveUserData.get(ActiveUserData.DATA_INDEX.LANGUAGE));
		final String page = url.build().toString();
		final Mercury mercury = promotion.libMercury;
		// Show returns Success before the page appears; the handler is answered only later, when
		// the dialog is dismissed.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				mercury.show(page, handler);
			}
		});
		return new C2SModuleError();
	}

	@Override public void onStartInternal() {}
	@Override public void onRestartInternal() {}
	@Override public void onResumeInternal() {}
	@Override public void onPauseInternal() {}
	@Override public void onStopInternal() {}
	/**
	 * Dismisses the open dialogs so none outlives the activity; each dismissal still answers its
	 * handler.
	 */
	@Override public void onDestroyInternal() { libMercury.closeAllDialog(); }
	@Override public void onActivityResultInternal(int requestCode, int resultCode, Intent data) {}
	@Override public void onNewIntentInternal(Intent intent) {}
	@Override public void onWindowFocusChangedInternal(boolean hasFocus) {}
}
