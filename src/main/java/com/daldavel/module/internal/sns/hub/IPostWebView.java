package com.daldavel.module.internal.sns.hub;

/**
 * Hears the account the user chose on the account-select page: its vid, or "" when the page was
 * closed without a choice.
 */
public interface IPostWebView {
	void onWebViewFinish(String selectResult);
}
