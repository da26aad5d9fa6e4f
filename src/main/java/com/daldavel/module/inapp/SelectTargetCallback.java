package com.daldavel.module.inapp;

/**
 * Receives the market target the user chose, or why none was chosen.
 */
public interface SelectTargetCallback {
	void TARGETING_SUCCESS(int target);

	void TARGETING_FAILED(int code);
}
