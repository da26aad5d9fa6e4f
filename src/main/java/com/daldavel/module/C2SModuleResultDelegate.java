package com.daldavel.module;

/**
 * Set by the game through C2SModuleSocial.SetCommonResultDelegate; gets every result that was
 * called without a handler, and the events the modules send on their own.
 */
public interface C2SModuleResultDelegate {
	void C2SModuleResult(C2SModuleApi api, C2SModuleArgument arg, C2SModuleError error);
}
