package com.daldavel.module.hiveiap;

/**
 * Thrown when a HiveIAP object cannot be built from the values given.
 */
public class HiveIAPException extends Exception {
	public HiveIAPException(String message) {
		super(message);
	}
}
