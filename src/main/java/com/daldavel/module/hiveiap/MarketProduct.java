package com.daldavel.module.hiveiap;

/**
 * A product as one market sells it: its market pid, the market's price, currency and description,
 * and, once bought, the market's receipt. Each market has its own kind.
 */
public class MarketProduct {
	private final int marketId;
	private final String marketName;
	private final String marketPid;
	private final String marketCurrency;
	private final double marketPrice;
	private final String marketDescription;
	private String receipt;
	String hiveId;

	protected MarketProduct(int marketId, String marketName, String marketPid, String marketCurrency, double marketPrice, String marketDescription) {
		this.marketId = marketId;
		this.marketName = marketName;
		this.marketPid = marketPid;
		this.marketCurrency = marketCurrency;
		this.marketPrice = marketPrice;
		this.marketDescription = marketDescription;
	}

	/**
	 * The game's pid this product is sold as, known once shop info has matched it.
	 */
	public String getHiveId() {
		return hiveId;
	}

	public int getMarketId() {
		return marketId;
	}

	public String getMarketName() {
		return marketName;
	}

	public String getMarketPid() {
		return marketPid;
	}

	public String getMarketSku() {
		return marketPid;
	}

	public String getMarketCurrency() {
		return marketCurrency;
	}

	public double getMarketPrice() {
		return marketPrice;
	}

	public String getMarketDescription() {
		return marketDescription;
	}

	public String getReceipt() {
		return receipt;
	}

	public void setReceipt(String receipt) {
		this.receipt = receipt;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "(" + marketPid + ", " + marketPrice + " " + marketCurrency + ")";
	}
}
