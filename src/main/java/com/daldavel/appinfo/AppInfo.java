/*
 * Loads the properties file that sits next to this class once, on first use, and serves its appId,
 * gameId and gameIndex values plus one socialAppId value per service; a key the file lacks gives
 * null.
 */
package com.daldavel.appinfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The game's ids on the module servers, read from appinfo.properties beside this class.
 */
public class AppInfo {
	private static AppInfo instance;

	private final Properties properties = new Properties();

	private AppInfo() {
		InputStream in = AppInfo.class.getResourceAsStream("appinfo.properties");
		try {
			properties.load(in);
			in.close();
		} catch (IOException e) {
			throw new IllegalStateException("appinfo.properties can't be read", e);
		}
	}

	/**
	 * Synchronized so that concurrent first calls build, and load the file for, only one instance.
	 */
	public static synchronized AppInfo getInstance() {
		if (instance == null) {
			instance = new AppInfo();
		}
		return instance;
	}

	public String getAppId() {
		return properties.getProperty("appId");
	}

	public String getSocialAppId(String service) {
		return properties.getProperty("socialAppId." + service);
	}

	public String getGameId() {
		return properties.getProperty("gameId");
	}

	public String getGameIndex() {
		return properties.getProperty("gameIndex");
	}
}
