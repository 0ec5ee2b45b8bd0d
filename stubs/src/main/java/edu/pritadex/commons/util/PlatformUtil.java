// Stand-in for the suite's shared library: platform separators.
package edu.pritadex.commons.util;

import java.io.File;

public final class PlatformUtil {

	private PlatformUtil() {
	}

	public static String fileSeparator() {
		return File.separator;
	}

	public static String lineSeparator() {
		return System.lineSeparator();
	}
}
