// Stand-in for the suite's shared library: named text styles for components.
package edu.pritadex.commons.nswing;

import java.awt.Font;

import javax.swing.JComponent;

public final class FlatLafUtil {
	private FlatLafUtil() {
	}

	/**
	 * Sets the component's font to the named style: "h2" (bold, 1.5 times the size), "semibold"
	 * (bold), anything else the plain font of the same size.
	 */
	public static void setStyleClass(JComponent c, String styleClass) {
		Font f = c.getFont();
		if (f == null)
			return;
		switch (styleClass) {
		case "h2":
			c.setFont(f.deriveFont(Font.BOLD, f.getSize2D() * 1.5f));
			break;
		case "semibold":
			c.setFont(f.deriveFont(Font.BOLD));
			break;
		default:
			c.setFont(f.deriveFont(Font.PLAIN));
		}
	}
}
