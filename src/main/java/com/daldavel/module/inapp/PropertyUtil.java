package com.daldavel.module.inapp;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * A billing's saved state: a properties file in the app's files directory, read when made and
 * written by storeProperty.
 */
public class PropertyUtil {
	private final File file;
	private final Properties properties = new Properties();

	public PropertyUtil(Context context, String fileName) {
		file = new File(context.getFilesDir(), fileName);
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public String getProperty(String key) {
		return properties.getProperty(key);
	}

	/**
	 * A null value removes the key.
	 */
	public void setProperty(String key, String value) {
		if (value == null) {
			properties.remove(key);
		} else {
			properties.setProperty(key, value);
		}
	}

	public void storeProperty(String comments) {
		try (OutputStream out = new FileOutputStream(file)) {
			properties.store(out, comments);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
