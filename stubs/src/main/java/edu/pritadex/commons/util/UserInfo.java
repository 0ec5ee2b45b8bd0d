// Stand-in for the suite's shared library: the analyst using the program.
package edu.pritadex.commons.util;

public final class UserInfo {

	private UserInfo() {
	}

	/** The login name of the current user. */
	public static String getUserId() {
		return System.getProperty("user.name");
	}
}
