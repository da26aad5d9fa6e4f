package com.daldavel.module.inapp.tstore;

/**
 * The T store billing's server addresses: verification (3 live, 4 staging, 23 sandbox) and
 * purchase logs (5 live, 6 staging, 24 sandbox).
 */
public class Utility {
	public static String getString(int index) {
		switch (index) {
			case 3:
				return "https://inapp.vendor.example/tstore/verify";
			case 4:
				return "https://test-inapp.vendor.example/tstore/verify";
			case 23:
				return "https://sandbox-inapp.vendor.example/tstore/verify";
			case 5:
				return "https://inapp.vendor.example/tstore/log";
			case 6:
				return "https://test-inapp.vendor.example/tstore/log";
			case 24:
				return "https://sandbox-inapp.vendor.example/tstore/log";
			default:
				return null;
		}
	}
}
