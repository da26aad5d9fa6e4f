package com.daldavel.module;

import android.content.Intent;

/**
 * The push module, built by C2SModuleSocial's Initialize with its "Push" section's staging flag.
 * Push messages come from the device's push service, which isn't part of this program, so
 * initialize has nothing to set up and always succeeds.
 */
public class C2SModulePush extends C2SModule {
	public C2SModulePush(boolean useStaging) {
	}

	public C2SModuleError initialize(C2SModuleArgument arg) {
		return new C2SModuleError();
	}

	@Override public void onStartInternal() {}
	@Override public void onRestartInternal() {}
	@Override public void onResumeInternal() {}
	@Override public void onPauseInternal() {}
	@Override public void onStopInternal() {}
	@Override public void onDestroyInternal() {}
	@Override public void onActivityResultInternal(int requestCode, int resultCode, Intent data) {}
	@Override public void onNewIntentInternal(Intent intent) {}
	@Override public void onWindowFocusChangedInternal(boolean hasFocus) {}
}
