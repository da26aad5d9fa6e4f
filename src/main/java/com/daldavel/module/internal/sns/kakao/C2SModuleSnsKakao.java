/*
 * Answers every Sns call with an error and does no work. Initialize reports FailInitialization
 * through its handler. Each Internal job returns a NotSupported error at once and leaves its
 * completion handler uncalled. The lifecycle hooks are empty. No state is kept, so the calls need
 * no order and may be repeated.
 */
package com.daldavel.module.internal.sns.kakao;

import android.content.Intent;

import com.daldavel.module.C2SModuleArgument;
import com.daldavel.module.C2SModuleCompletionHandler;
import com.daldavel.module.C2SModuleError;
import com.daldavel.module.C2SModuleSns;

/**
 * The Sns over Kakao, which C2SModuleSnsFactory picks only when com.daldavel.kakao.api.Kakao is
 * present. This program holds no such SDK, so it supports none of the jobs.
 */
public class C2SModuleSnsKakao extends C2SModuleSns {
	/**
	 * Builds a fresh error object on each call, with the same message and code for all eleven
	 * jobs.
	 */
	private static C2SModuleError notSupported() {
		return new C2SModuleError("kakao is not supported", C2SModuleError.Code.NotSupported);
	}

	@Override
	public void Initialize(C2SModuleArgument arg, C2SModuleSnsInitCompletionHandler completionHandler) {
		// Initialize is the only call here that reports through a handler. It uses
		// FailInitialization rather than NotSupported, so a caller waiting on setup hears a
		// failure instead of waiting.
		completionHandler.onComplete(new C2SModuleError("kakao is not supported", C2SModuleError.Code.FailInitialization));
	}

	/**
	 * Each job returns its error without reading arg or touching the handler. Nothing is sent and
	 * nothing is stored.
	 */
	@Override protected C2SModuleError FriendsInternal(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler) { return notSupported(); }
	@Override protected C2SModuleError LoadDataInternal(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler) { return notSupported(); }
	@Override protected C2SModuleError LoginInternal(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler) { return notSupported(); }
	@Override protected C2SModuleError LogoutInternal(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler) { return notSupported(); }
	@Override protected C2SModuleError MessageInternal(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler) { return notSupported(); }
	@Override protected C2SModuleError PostInternal(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler) { return notSupported(); }
	@Override protected C2SModuleError SaveDataInternal(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler) { return notSupported(); }
	@Override protected C2SModuleError SessionInternal(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler) { return notSupported(); }
	@Override protected C2SModuleError ShowInternal(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler) { return notSupported(); }
	@Override protected C2SModuleError UnregisterInternal(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler) { return notSupported(); }
	@Override protected C2SModuleError UserInternal(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler) { return notSupported(); }

	/**
	 * With no session or view to start, save or release, every lifecycle and activity hook is left
	 * empty.
	 */
	@Override public void onStartInternal() { }
	@Override public void onRestartInternal() { }
	@Override public void onResumeInternal() { }
	@Override public void onPauseInternal() { }
	@Override public void onStopInternal() { }
	@Override public void onDestroyInternal() { }
	@Override public void onActivityResultInternal(int requestCode, int resultCode, Intent data) { }
	@Override public void onNewIntentInternal(Intent intent) { }
	@Override public void onWindowFocusChangedInternal(boolean hasFocus) { }
}
