/*
 * Names the result reported for one scheme: OK, or which check refused it: its parameter, scheme,
 * host or JSON format.
 */
package com.daldavel.module.userengagement;

/**
 * Outcome of parsing one engagement scheme.
 */
public enum UserEngagementProcessResult {
	UserEngagementProcessResultOK,
	UserEngagementProcessResultInvalidParameter,
	UserEngagementProcessResultInvalidScheme,
	UserEngagementProcessResultInvalidHost,
	UserEngagementProcessResultInvalidJsonFormat
}
