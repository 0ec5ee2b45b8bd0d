// Stand-in for the suite's shared library: an axis that also marks a cursor position.
package edu.pritadex.commons.nplots.swing;

import java.awt.Graphics;
import java.awt.Graphics2D;

import edu.pritadex.commons.nplots.axis.AxisModel;

public abstract class MarkerAxisPanel extends AxisPanel {
	private static final long serialVersionUID = 1L;

	public MarkerAxisPanel(AxisModel axis, Orientation orientation) {
		super(axis, orientation);
	}

	/**
	 * The cursor's pixel on the axis, read on each paint. Pixel 0, where a NaN position lands after
	 * rounding, and pixels off the axis draw no marker.
	 */
	public abstract int cursorPixel();

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		int p = cursorPixel();
		int len = getAxisLength();
		if (p <= 0 || p >= len)
			return;
		Graphics2D g2 = (Graphics2D) g;
		g2.setColor(getForeground());
		int a = along(p);
		int s = 5;
		int y = flipped ? 0 : getHeight() - 1;
		int d = flipped ? s : -s;
		g2.fillPolygon(new int[] { a, a - s, a + s }, new int[] { y, y + d, y + d }, 3);
	}
}
