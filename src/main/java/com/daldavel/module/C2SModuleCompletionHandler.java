/*
 * Callback that receives a call's result argument and its error together.
 */
package com.daldavel.module;

public interface C2SModuleCompletionHandler {
	void onComplete(C2SModuleArgument result, C2SModuleError error);
}
