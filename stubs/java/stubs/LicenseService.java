package stubs;

import android.content.Context;

/**
 * Stand-in for the market's licence service that InApp's licence check (market target "kddi")
 * asks: no licence service can be had here, so it refuses every app.
 */
public class LicenseService {
	public static boolean authorize(Context context) {
		return false;
	}
}
