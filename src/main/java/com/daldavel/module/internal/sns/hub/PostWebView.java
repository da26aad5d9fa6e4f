package com.daldavel.module.internal.sns.hub;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.nio.charset.StandardCharsets;

/**
 * The login center's account-select page in a dialog over the game. It POSTs the two accounts to
 * the page, which answers the choice by opening c2smodule://select?vid=VID; the listener hears it,
 * or "" when the dialog is closed first, once.
 */
public class PostWebView {
	private final Activity activity;
	private final IPostWebView listener;
	private boolean finished = false;

	public PostWebView(Activity activity, IPostWebView listener) {
		this.activity = activity;
		this.listener = listener;
	}

	public void launchView(final String url, final String postBody) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
				WebView webView = new WebView(activity);
				webView.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String link) {
						Uri uri = Uri.parse(link);
						if (!"c2smodule".equals(uri.getScheme())) {
							return false;
						}
						finish(uri.getQueryParameter("vid"));
						dialog.dismiss();
						return true;
					}
				});
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface d) {
						finish("");
					}
				});
				dialog.setContentView(webView);
				dialog.show();
				webView.postUrl(url, postBody.getBytes(StandardCharsets.UTF_8));
			}
		});
	}

	private void finish(String selectResult) {
		if (!finished) {
			finished = true;
			listener.onWebViewFinish(selectResult == null ? "" : selectResult);
		}
	}
}
