package com.daldavel.peppermint;

import org.json.JSONObject;

/**
 * Receives a Peppermint reply on the main thread: "type" (the request's path), "error_code"
 * (0 = ok) and the reply's data.
 */
public interface PeppermintCallback {
	void run(JSONObject json);
}
