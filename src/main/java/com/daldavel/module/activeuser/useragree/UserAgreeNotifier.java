package com.daldavel.module.activeuser.useragree;

/**
 * Told the user's answer to the terms agreement: 0 when agreed, any other value when declined.
 */
public interface UserAgreeNotifier {
	void onUserAgreeResult(int nResId);
}
