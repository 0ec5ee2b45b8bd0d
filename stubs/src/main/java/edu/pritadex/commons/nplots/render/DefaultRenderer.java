// Stand-in for the suite's shared library: the plain renderer of a line series.
package edu.pritadex.commons.nplots.render;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;

import edu.pritadex.commons.nplots.axis.AxisModel;
import edu.pritadex.commons.nplots.series.LineSeries;

/** Connects the points with straight lines, leaving out points outside a logarithmic axis. */
public class DefaultRenderer extends LineSeries {

	@Override
	public void paint(Graphics2D g, AxisModel xAxis, AxisModel yAxis, int w, int h) {
		Path2D.Double path = new Path2D.Double();
		boolean open = false;
		for (int i = 0; i < values.length; i++) {
			double x = xAxis.toPixel(x0 + i * dx, w);
			double y = h - yAxis.toPixel(values[i], h);
			if (Double.isNaN(x) || Double.isNaN(y) || Double.isInfinite(x) || Double.isInfinite(y)) {
				open = false;
				continue;
			}
			if (open)
				path.lineTo(x, y);
			else
				path.moveTo(x, y);
			open = true;
		}
		Graphics2D g2 = (Graphics2D) g.create();
		if (color != null)
			g2.setColor(color);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.clipRect(0, 0, w, h);
		g2.draw(path);
		g2.dispose();
	}
}
