// Stand-in for the suite's shared library: holder of the current theme.
package edu.pritadex.commons.themes;

import javax.swing.UIManager;

public final class ThemeManager {
	private static final ThemeManager INSTANCE = new ThemeManager();

	/** The current theme; a new object after each look-and-feel change. */
	public volatile Theme theme = new Theme();

	private ThemeManager() {
		UIManager.addPropertyChangeListener(e -> {
			if ("lookAndFeel".equals(e.getPropertyName()))
				theme = new Theme();
		});
	}

	public static ThemeManager getInstance() {
		return INSTANCE;
	}
}
