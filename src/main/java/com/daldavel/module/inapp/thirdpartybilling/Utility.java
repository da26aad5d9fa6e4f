package com.daldavel.module.inapp.thirdpartybilling;

/**
 * The third-party web payment's addresses, live and test: the payment page (0, 1), the purchase
 * result (2, 3) and the restore list (4, 5).
 */
public class Utility {
	public static String getString(int index) {
		switch (index) {
			case 0:
				return "https://pay.vendor.example/payment";
			case 1:
				return "https://test-pay.vendor.example/payment";
			case 2:
				return "https://pay.vendor.example/result";
			case 3:
				return "https://test-pay.vendor.example/result";
			case 4:
				return "https://pay.vendor.example/restore";
			case 5:
				return "https://test-pay.vendor.example/restore";
			default:
				return null;
		}
	}
}
