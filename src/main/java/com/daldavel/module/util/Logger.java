/*
 * Wraps android.util.Log behind a per-instance switch: each level method checks logged first, so a
 * logger writes nothing until setLogged(true) is called on it.
 */
package com.daldavel.module.util;

import android.util.Log;

/**
 * Logs under its group's tag while logging is on.
 */
public class Logger {
	private final String tag;
	private boolean logged = false;

	/**
	 * Package-private, so loggers come from LoggerGroup.createLogger, which hands out one instance
	 * per group name.
	 */
	Logger(String tag) {
		this.tag = tag;
	}

	public void setLogged(boolean logged) {
		this.logged = logged;
	}

	public boolean isLogged() {
		return logged;
	}

	public void v(String message) {
		if (logged) Log.v(tag, message);
	}

	public void d(String message) {
		if (logged) Log.d(tag, message);
	}

	public void i(String message) {
		if (logged) Log.i(tag, message);
	}

	public void w(String message) {
		if (logged) Log.w(tag, message);
	}

	public void e(String message) {
		if (logged) Log.e(tag, message);
	}
}
