/*
 * Hands every activity callback on to each module in C2SModule.getLiveModules, in the order that
 * call returns them, asking for the list again on each callback. The Activity superclass always
 * handles the event first. Modules therefore start after the activity has started and tear down
 * after its own teardown has run.
 */
package com.daldavel.module.activity;

import android.app.Activity;
import android.content.Intent;

import com.daldavel.module.C2SModule;

/**
 * The game activity's base: hands every activity callback on to each live module.
 */
public class C2SModuleNativeActivity extends Activity {

	@Override
	protected void onStart() {
		super.onStart();
		for (C2SModule module : C2SModule.getLiveModules()) module.onStartInternal();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		for (C2SModule module : C2SModule.getLiveModules()) module.onRestartInternal();
	}

	@Override
	protected void onResume() {
		super.onResume();
		for (C2SModule module : C2SModule.getLiveModules()) module.onResumeInternal();
	}

	@Override
	protected void onPause() {
		super.onPause();
		for (C2SModule module : C2SModule.getLiveModules()) module.onPauseInternal();
	}

	@Override
	protected void onStop() {
		super.onStop();
		for (C2SModule module : C2SModule.getLiveModules()) module.onStopInternal();
	}

	@Override
	protected void onDestroy() {
		// Each module's onDestroyInternal runs after the Activity's own onDestroy has finished.
		super.onDestroy();
		for (C2SModule module : C2SModule.getLiveModules()) module.onDestroyInternal();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// No module is singled out: each one receives every new intent and must decide for itself
		// whether it applies.
		for (C2SModule module : C2SModule.getLiveModules()) module.onNewIntentInternal(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results are not filtered by requestCode here, so every module sees every result and must
		// check the code itself.
		for (C2SModule module : C2SModule.getLiveModules()) module.onActivityResultInternal(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Permission results go to the module's public onRequestPermissionsResult, unlike the
		// other callbacks, which go to an ...Internal method.
		for (C2SModule module : C2SModule.getLiveModules()) module.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		for (C2SModule module : C2SModule.getLiveModules()) module.onWindowFocusChangedInternal(hasFocus);
	}
}
