package com.daldavel.module.util;

/**
 * One logger for each group name, shared by every class of that group.
 */
public class LoggerGroup {
	private static final java.util.Map<String, Logger> loggers = new java.util.HashMap<String, Logger>();

	public static synchronized Logger createLogger(String group) {
		Logger logger = loggers.get(group);
		if (logger == null) {
			logger = new Logger(group);
			loggers.put(group, logger);
		}
		return logger;
	}
}
