package com.daldavel.module.activeuser;

/**
 * Told once ActiveUser.start has finished: 0 when the device id, the server's notices and the terms
 * gate all passed, any other value when one failed.
 */
public interface ActiveUserNotifier {
	void onActiveUserResult(int nResId);
}
