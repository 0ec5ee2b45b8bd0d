// Stand-in for the suite's shared library: the colours of the current look.
package edu.pritadex.commons.themes;

import java.awt.Color;

import javax.swing.UIManager;

public class Theme {
	private final Color text;
	private final Color tableBackground;
	private final Color border;
	private final Color warningBackground;
	private final Color highlight;

	/** Takes the text, table and border colours from the installed look and feel. */
	Theme() {
		text = uiColor("Label.foreground", Color.BLACK);
		tableBackground = uiColor("Table.background", Color.WHITE);
		border = uiColor("Separator.foreground", Color.GRAY);
		boolean dark = luminance(tableBackground) < 0.5;
		warningBackground = dark ? new Color(0x70, 0x50, 0x10) : new Color(0xFF, 0xE0, 0x80);
		highlight = dark ? new Color(0xFF, 0x60, 0x60) : new Color(0xD0, 0x00, 0x00);
	}

	private static Color uiColor(String key, Color fallback) {
		Color c = UIManager.getColor(key);
		return c != null ? new Color(c.getRGB(), true) : fallback;
	}

	private static double luminance(Color c) {
		return (0.299 * c.getRed() + 0.587 * c.getGreen() + 0.114 * c.getBlue()) / 255.0;
	}

	public Color getTextColor() { return text; }
	public Color getTableBackground() { return tableBackground; }
	public Color getBorderColor() { return border; }
	public Color getWarningBackground() { return warningBackground; }
	public Color getHighlightColor() { return highlight; }

	/** Lines drawn over the sonograms: time marker and selection. */
	public Color getLineColor() { return text; }

	/** Event markers, overlap zones and reference lines in plots. */
	public Color getMarkerColor() { return new Color(0x20, 0x60, 0xFF); }

	/** Center site, vertical component. */
	public Color getCenterVerticalColor() { return new Color(0x10, 0x80, 0x10); }

	/** Center site, horizontal components. */
	public Color getCenterHorizontalColor() { return new Color(0x20, 0x40, 0xC0); }

	/** Vertical components of the north, east and west sites. */
	public Color getOuterZColor() { return new Color(0xC0, 0x60, 0x00); }

	/** Auxiliary sites. */
	public Color getAuxiliaryColor() { return new Color(0x90, 0x20, 0x90); }

	/** Anything without its own colour. */
	public Color getDefaultColor() { return text; }
}
