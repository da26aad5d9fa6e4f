package com.daldavel.module.manager;

/**
 * Where a module that opens an interwork URL hands it on to the interwork manager.
 */
public class ModuleInterwork {
	public enum MODULE_NAME {
		MERCURY,
	}

	public interface OnProcessHiveInterwork {
		void onProcessHiveInterwork(MODULE_NAME from, String urlScheme);
	}

	public static void setHiveInterworkListener(OnProcessHiveInterwork listener) {
	}
}
