/*
 * Keeps HiveIAP's saved key-value state in one shared in-memory Properties object and moves it to
 * and from a file in the app's files directory. setProperty only changes memory, so values persist
 * only after storeProperties. getProperty sees the file's values only after loadProperties.
 * setStaging picks the file for the server. It affects only later loads and stores, not values
 * already in memory.
 */
package com.daldavel.module.hiveiap;

import android.content.Context;

import com.daldavel.module.manager.ModuleManager;
import com.daldavel.module.util.Logger;
import com.daldavel.module.util.LoggerGroup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * HiveIAP's saved state (the selected market and the purchase still to be finished), a properties
 * file in the app's private files, one for each server.
 */
public class HiveIAPProperties {
	private static final Logger logger = LoggerGroup.createLogger("HiveIAP");

	/**
	 * The purchase_transaction values: the id of the market the unfinished purchase was made in.
	 */
	public static final String PURCHASE_TRANSACTION_VALUE_GOOGLE_PLAYSTORE = String.valueOf(HiveIAP.MARKET_ID_GOOGLE_PLAYSTORE);
	public static final String PURCHASE_TRANSACTION_VALUE_DALDAVEL_LEBI = String.valueOf(HiveIAP.MARKET_ID_DALDAVEL_LEBI);
	public static final String PURCHASE_TRANSACTION_VALUE_LOCAL_ONESTORE = String.valueOf(HiveIAP.MARKET_ID_LOCAL_ONESTORE);

	/**
	 * One instance per process: the context passed first is used, and later ones are ignored.
	 */
	private static HiveIAPProperties instance = null;
	private static String fileName = "hiveiap.properties";

	private final Context context;
	private final Properties properties = new Properties();

	private HiveIAPProperties(Context context) {
		// The application context keeps the shared instance from holding on to an activity.
		this.context = context.getApplicationContext();
	}

	public static synchronized HiveIAPProperties getInstance(Context context) {
		if (instance == null) {
			instance = new HiveIAPProperties(context);
		}
		return instance;
	}

	/**
	 * Only the file name changes. Properties already in memory stay until the next loadProperties
	 * and are written to the new file by the next store.
	 */
	static synchronized void setStaging(ModuleManager.SERVER_STATE serverState) {
		switch (serverState) {
		case STAGING_SERVER:
			fileName = "hiveiap_staging.properties";
			break;
		case SANDBOX_SERVER:
			fileName = "hiveiap_sandbox.properties";
			break;
		default:
			fileName = "hiveiap.properties";
			break;
		}
	}

	private File file() {
		// Locks the class, not the instance, because fileName is static and setStaging locks the
		// class.
		synchronized (HiveIAPProperties.class) {
			return new File(context.getFilesDir(), fileName);
		}
	}

	public synchronized void loadProperties() {
		// Clearing first means a missing file, or keys gone from the file, leave nothing behind
		// from an earlier load.
		properties.clear();
		File file = file();
		if (!file.exists()) {
			return;
		}
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
		} catch (IOException e) {
			// A read error is only logged, and any entries read before it stay loaded.
			logger.w("[HiveIAP] loadProperties error: " + e);
		}
	}

	public synchronized void storeProperties() {
		try (OutputStream out = new FileOutputStream(file())) {
			// Writes every key in memory over the whole file. With a null comment, the file still
			// begins with the timestamp line that Properties.store always writes.
			properties.store(out, null);
		} catch (IOException e) {
			logger.w("[HiveIAP] storeProperties error: " + e);
		}
	}

	public synchronized String getProperty(String key) {
		// Returns null when the key is absent, which includes before any loadProperties.
		return properties.getProperty(key);
	}

	public synchronized void setProperty(String key, String value) {
		properties.setProperty(key, value);
	}
}
