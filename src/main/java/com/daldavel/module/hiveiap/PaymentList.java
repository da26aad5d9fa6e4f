package com.daldavel.module.hiveiap;

import java.util.Arrays;

/**
 * The market ids a market selection answered; the first is the one chosen.
 */
public class PaymentList {
	private final int[] marketIds;

	public PaymentList(int... marketIds) {
		this.marketIds = marketIds == null ? new int[0] : marketIds.clone();
	}

	public PaymentList(PaymentList other) {
		this(other.marketIds);
	}

	public int[] getMarketIds() {
		return marketIds.clone();
	}

	@Override
	public String toString() {
		return "PaymentList" + Arrays.toString(marketIds);
	}
}
