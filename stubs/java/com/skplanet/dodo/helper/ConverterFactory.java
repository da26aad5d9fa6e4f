package com.skplanet.dodo.helper;

import com.google.gson.Gson;
import com.skplanet.dodo.pdu.Response;

/**
 * Stand-in for the T store IAP plugin's converter: it reads the store's JSON answers into
 * Response objects, with Gson.
 */
public class ConverterFactory {
	private static final Converter converter = new Converter();

	public static Converter getConverter() {
		return converter;
	}

	public static class Converter {
		private final Gson gson = new Gson();

		/**
		 * The answer as a Response, or null when the text is no JSON object with a result.
		 */
		public Response fromJson(String json) {
			try {
				Response response = gson.fromJson(json, Response.class);
				return response == null || response.result == null ? null : response;
			} catch (RuntimeException e) {
				return null;
			}
		}
	}
}
