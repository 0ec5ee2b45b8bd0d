// Stand-in for the suite's shared library: window placement helpers.
package edu.pritadex.commons.ui;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;

public final class WindowUtils {
	private WindowUtils() {
	}

	/**
	 * Shrinks and moves the window so that it lies inside the usable area of the screen it
	 * overlaps most (or the default screen when it overlaps none).
	 */
	public static void fitToScreen(Window window) {
		Rectangle bounds = window.getBounds();
		GraphicsConfiguration best = null;
		long bestArea = -1;
		for (GraphicsDevice device : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
			GraphicsConfiguration gc = device.getDefaultConfiguration();
			Rectangle r = gc.getBounds().intersection(bounds);
			long area = r.isEmpty() ? 0 : (long) r.width * r.height;
			if (area > bestArea) {
				bestArea = area;
				best = gc;
			}
		}
		if (best == null)
			return;
		if (bestArea == 0)
			best = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
		Rectangle screen = best.getBounds();
		Insets in = Toolkit.getDefaultToolkit().getScreenInsets(best);
		Rectangle usable = new Rectangle(screen.x + in.left, screen.y + in.top,
				screen.width - in.left - in.right, screen.height - in.top - in.bottom);
		int w = Math.min(bounds.width, usable.width);
		int h = Math.min(bounds.height, usable.height);
		int x = Math.max(usable.x, Math.min(bounds.x, usable.x + usable.width - w));
		int y = Math.max(usable.y, Math.min(bounds.y, usable.y + usable.height - h));
		window.setBounds(x, y, w, h);
	}
}
