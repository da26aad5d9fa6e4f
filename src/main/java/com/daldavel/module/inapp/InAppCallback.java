package com.daldavel.module.inapp;

/**
 * Receives the results of the in-app billing. Each result carries the product, its quantity, the
 * buyer the billing was called with, the additional info of the order and a result-specific
 * param.
 */
public interface InAppCallback {
	/**
	 * Why a purchase or restore failed: the source of the error ("c2s" or the store's name), its
	 * code and its message.
	 */
	public static class ErrorStateValue {
		public String errorValue;
		public String errorCode;
		public String errorMsg;

		public ErrorStateValue(String errorValue, String errorCode, String errorMsg) {
			this.errorValue = errorValue;
			this.errorCode = errorCode;
			this.errorMsg = errorMsg;
		}
	}

	/**
	 * One product of the store's item list.
	 */
	public static class ItemList {
		public String productID;
		public String formattedString;
		public String localizedDescription;
		public String localizedTitle;
		public String currencyCode;
		public long amountMicros;
	}

	void GET_ITEM_LIST(String productID, int quantity, String orderID, String info, Object param);

	void BUY_SUCCESS(String productID, int quantity, String orderID, String info, Object param);

	void BUY_FAILED(String productID, int quantity, String orderID, String info, Object param);

	void BUY_CANCELED(String productID, int quantity, String orderID, String info, Object param);

	void RESTORE_SUCCESS(String productID, int quantity, String orderID, String info, Object param);

	void PURCHASE_UPDATED(String productID, int quantity, String orderID, String info, Object param);
}
