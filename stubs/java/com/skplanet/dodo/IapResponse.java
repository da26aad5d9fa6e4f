package com.skplanet.dodo;

/**
 * Stand-in for the T store IAP plugin's response: the JSON text the store app answers with.
 */
public class IapResponse {
	private final String content;

	IapResponse(String content) {
		this.content = content;
	}

	public int getContentLength() {
		return content.length();
	}

	public String getContentToString() {
		return content;
	}
}
