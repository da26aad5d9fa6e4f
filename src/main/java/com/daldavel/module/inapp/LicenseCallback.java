package com.daldavel.module.inapp;

/**
 * Receives the answer of the market's licence check, once.
 */
public interface LicenseCallback {
	void AUTHORIZE_LICENSE_SUCCESS(Object param);

	void AUTHORIZE_LICENSE_FAILED(Object param);
}
