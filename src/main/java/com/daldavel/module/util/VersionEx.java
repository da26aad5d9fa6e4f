/*
 * Holds the five parts of a version and puts them together only in toString.
 */
package com.daldavel.module.util;

/**
 * A version written major.minor.build, then -status and .revision where given.
 */
public class VersionEx {
	private final int major;
	private final int minor;
	private final int build;
	private final String status;
	private final int revision;

	public VersionEx(int major, int minor, int build, String status, int revision) {
		this.major = major;
		this.minor = minor;
		this.build = build;
		this.status = status;
		this.revision = revision;
	}

	@Override
	public String toString() {
		String version = major + "." + minor + "." + build;
		// A null status adds nothing; build 3 with status "beta" gives "1.2.3-beta".
		if (status != null) {
			version += "-" + status;
		}
		// Revision 0 is left out, so (1, 2, 3, null, 0) prints "1.2.3" and revision 4 adds ".4".
		if (revision != 0) {
			version += "." + revision;
		}
		return version;
	}
}
