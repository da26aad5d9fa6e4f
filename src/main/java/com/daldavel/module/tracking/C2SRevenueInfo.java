package com.daldavel.module.tracking;

/**
 * One revenue event: what was bought, for how much and how many.
 */
public class C2SRevenueInfo {
	public String currency;
	public String description;
	public String price;
	public int itemCount;
}
