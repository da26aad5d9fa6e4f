package com.skplanet.dodo;

/**
 * Stand-in for the T store IAP plugin's process type: how a request may bring the store app to
 * the front. The stand-in store has no app to bring up, so the value is only passed along.
 */
public enum ProcessType {
	FOREGROUND_IF_NEEDED,
}
