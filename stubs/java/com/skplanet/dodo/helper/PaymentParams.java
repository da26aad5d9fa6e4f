package com.skplanet.dodo.helper;

/**
 * Stand-in for the T store IAP plugin's payment request: the app id and the product to pay for.
 */
public class PaymentParams {
	public final String appId;
	public final String productId;

	private PaymentParams(String appId, String productId) {
		this.appId = appId;
		this.productId = productId;
	}

	public static class Builder {
		private final String appId;
		private final String productId;

		public Builder(String appId, String productId) {
			this.appId = appId;
			this.productId = productId;
		}

		public PaymentParams build() {
			return new PaymentParams(appId, productId);
		}
	}
}
