package com.daldavel.module;

import com.daldavel.module.tracking.C2STrackingManager;

/**
 * Revenue tracking for the purchases: the tracking manager the revenue events go to, and the
 * market the purchases are made in (HiveIAP's market id). C2SModule.tracking holds it once the
 * game has one; until then no revenue is sent.
 */
public class C2SModuleTracking {
	public C2STrackingManager libTracking = new C2STrackingManager();
	private int currentMarket = 0;

	public int getCurrentMarket() {
		return currentMarket;
	}

	public void setCurrentMarket(int currentMarket) {
		this.currentMarket = currentMarket;
	}
}
