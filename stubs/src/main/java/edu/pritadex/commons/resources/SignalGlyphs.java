// Stand-in for the suite's shared library: text glyphs for sonogram levels in text dumps.
package edu.pritadex.commons.resources;

public class SignalGlyphs {
	private static final String GLYPHS = " .:-=+*#%@";

	/** the glyph of a level above the row base: blank at or below 0, then one glyph darker per 3 levels */
	public static char forLevel(int level) {
		if (level <= 0) {
			return GLYPHS.charAt(0);
		}
		return GLYPHS.charAt(Math.min(GLYPHS.length() - 1, (level + 2) / 3));
	}
}
