package com.daldavel.module.manager;

/**
 * What the engagement module shares with the others: its error texts, the modules a scheme can
 * come from, and whether a user is logged in, which lets queued engagement run.
 */
public class ModuleEngagement {
	public enum ERROR_MESSAGE {
		INVALID_ARGUMENT("invalid argument"),
		FAILED_OPERATION("failed operation"),
		INVALID_JSON_FORMAT("invalid json format");

		private final String text;

		ERROR_MESSAGE(String text) {
			this.text = text;
		}

		@Override
		public String toString() {
			return text;
		}
	}

	public enum MODULE_NAME {
		MERCURY("mercury");

		private final String value;

		MODULE_NAME(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	private static boolean isLoggedIn = false;

	public static boolean getIsLoggedIn() {
		return isLoggedIn;
	}

	public static void setIsLoggedIn(boolean loggedIn) {
		isLoggedIn = loggedIn;
	}
}
