package com.daldavel.module.activeuser;

/**
 * What ActiveUser knows about the player, read by index: the device's country and language and
 * the game server the player chose.
 */
public class ActiveUserData {
	public static class DATA_INDEX {
		public static final int COUNTRY = 6;
		public static final int LANGUAGE = 11;
		public static final int SERVER_ID = 12;
	}

	private static final String[] data = new String[13];

	public static String get(int index) {
		return data[index];
	}

	static void set(int index, String value) {
		data[index] = value;
	}
}
