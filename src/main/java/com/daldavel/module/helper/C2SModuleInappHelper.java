/*
 * Maps a market name from the module argument to a numeric in-app target when the object is built,
 * and records any failure in a private error object that getTarget copies out to the caller.
 * isExistRestoreData uses that target to pick one entry of the table and checks it for leftover
 * purchase data. Entries ending in ".BillingDatabase" are loaded by reflection and queried;
 * entries ending in ".properties" are read from the activity's files directory. setInappTarget can
 * replace the target later, which changes what the check looks at.
 */
package com.daldavel.module.helper;

import android.content.Context;
import android.text.TextUtils;

import com.daldavel.module.C2SModule;
import com.daldavel.module.C2SModuleArgument;
import com.daldavel.module.C2SModuleError;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class C2SModuleInappHelper {

	// indexed by inapp target - 1
	private final String[] inappTargetFiles = {
            null,
            "com.daldavel.module.inapp.tstore.BillingDatabase",
            "com.daldavel.module.inapp.ollehmarket.BillingDatabase",
            "com.daldavel.module.inapp.ozstore.BillingDatabase",
            "ThirdPartyBilling.properties",
            "com.daldavel.module.inapp.qiip.BillingDatabase",
            "HamiBilling.properties",
            "LebiBilling.properties",
            "com.daldavel.module.inapp.plasma.BillingDatabase",
            "com.daldavel.module.inapp.amazon.BillingDatabase",
            "com.daldavel.module.inapp.kddi.BillingDatabase",
            "com.daldavel.module.inapp.mm.BillingDatabase",
            "com.daldavel.module.inapp.mbiz.BillingDatabase",
            null,
            "com.daldavel.module.inapp.googleplay.BillingDatabase",
	};

	/**
	 * Filled only by initializeTarget, and only when the market name is not recognised; otherwise
	 * it stays empty.
	 */
	private final C2SModuleError error;
	/**
	 * -1 marks a failed initialization; other values are 1-based positions into the table, so 15
	 * selects its last entry.
	 */
	private int inappTarget;
	
	public C2SModuleInappHelper(final C2SModuleArgument arg) {
		this.error = new C2SModuleError();
		this.inappTarget = initializeTarget(arg, this.error);
	}

	/**
	 * Copies the stored message and code into the caller's object, so a failure that happened in
	 * the constructor still reaches the caller here.
	 */
	public int getTarget(C2SModuleError e) { e.setError(this.error.getMessage(), this.error.getCode()); return inappTarget; }

	/**
	 * Reads C2SModule.weakActivity, so an activity must already be held there when this runs; a
	 * target of -1 returns false before the table is touched.
	 */
	public boolean isExistRestoreData() {
		if (this.inappTarget == -1) return false;
		String inappTargetFile = this.inappTargetFiles[this.inappTarget - 1];
		if (inappTargetFile == null) return false;
		if (inappTargetFile.endsWith(".BillingDatabase")) {
			try {
				Class<?> clazz = Class.forName(inappTargetFile);
				// The named class must have a constructor taking a Context and must have
				// getPurchaseData and close methods; any reflection or call failure is caught
				// below, logged, and ends in false.
				Object billingDatabase = clazz.getConstructor(Context.class).newInstance(C2SModule.weakActivity.get());
				Object result = clazz.getMethod("getPurchaseData").invoke(billingDatabase);
				clazz.getMethod("close").invoke(billingDatabase);

				// The result is treated as a two-dimensional String array, and it counts as
				// restore data when it has at least one row.
				if (result != null && ((String[][]) result).length > 0) return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (inappTargetFile.endsWith(".properties")) {
			File file = new File(C2SModule.weakActivity.get().getFilesDir().getPath() + "/" + inappTargetFile);
			if (!file.exists()) return false;
			else {
				Properties tempProperties = new Properties();
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(file);
					tempProperties.load(fis);
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				} finally {
					if (fis != null) {
						try { fis.close(); } catch (IOException e) {}
					}
				}
				// A properties file counts as restore data only when its billingNum entry is
				// present and non-empty.
				return !TextUtils.isEmpty(tempProperties.getProperty("billingNum", null));
			}
		}
		return false;
		
	}
	
	public void setInappTarget(int target) { this.inappTarget = target; }

	private int initializeTarget(C2SModuleArgument arg, C2SModuleError e) {
		// With no marketTarget key the target stays 15, which is table index 14. For example,
		// "kddi" gives 11 and table index 10, the kddi database class. An unrecognised name such
		// as "foo" sets the error and returns -1.
		int result = 15;
		if (arg.containsKey("marketTarget")) {
			String target = arg.getString("marketTarget");
			if (TextUtils.equals(target, "amazon")) result = 10;
			else if (TextUtils.equals(target, "googleplay")) result = 15;
			else if (TextUtils.equals(target, "kddi")) result = 11;
			else if (TextUtils.equals(target, "lebi")) result = 8;
			else if (TextUtils.equals(target, "mbiz")) result = 13;
			else if (TextUtils.equals(target, "mm")) result = 13;
			else if (TextUtils.equals(target, "ollehmarket")) result = 3;
			else if (TextUtils.equals(target, "ozstore")) result = 4;
			else if (TextUtils.equals(target, "samsungapps")) result = 9;
			else if (TextUtils.equals(target, "thirdpartybilling")) result = 5;
			else if (TextUtils.equals(target, "tstore")) result = 2;
			else if (TextUtils.equals(target, "googleplay_lebi")) result = 99;
			else { e.setError("inapp target count is 0", C2SModuleError.Code.FailInitialization); result = -1; }
		}
		return result;
	}
		
}
