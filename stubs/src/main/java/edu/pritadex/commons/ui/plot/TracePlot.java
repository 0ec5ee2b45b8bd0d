// Stand-in for the suite's shared library: a waveform drawn into a rectangle.
package edu.pritadex.commons.ui.plot;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;

/**
 * The samples span the rectangle's width; a sample value v lies at v * scale half-heights above
 * the middle, so |v * scale| = 1 touches the edge.
 */
public class TracePlot {
	public Color color = Color.BLACK;
	public float scale = 1f;
	private float[] data = new float[0];

	public void setData(float[] data) {
		this.data = data;
	}

	public void paint(Graphics2D g, Rectangle2D.Double r) {
		int n = data.length;
		if (n == 0 || r.width <= 0)
			return;
		Graphics2D g2 = (Graphics2D) g.create();
		g2.clip(r);
		g2.setColor(color);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		double mid = r.getCenterY(), half = r.height / 2;
		if (n > 2 * r.width) {
			// more samples than pixels: one vertical line from minimum to maximum per pixel column
			int cols = (int) Math.ceil(r.width);
			for (int c = 0; c < cols; c++) {
				int i0 = (int) ((long) c * n / cols), i1 = (int) Math.max(i0 + 1, (long) (c + 1) * n / cols);
				float lo = data[i0], hi = data[i0];
				for (int i = i0 + 1; i < i1; i++) {
					lo = Math.min(lo, data[i]);
					hi = Math.max(hi, data[i]);
				}
				double x = r.x + c + 0.5;
				g2.draw(new Line2D.Double(x, mid - hi * scale * half, x, mid - lo * scale * half));
			}
		} else {
			Path2D.Double path = new Path2D.Double();
			double dx = n > 1 ? r.width / (n - 1) : 0;
			path.moveTo(r.x, mid - data[0] * scale * half);
			for (int i = 1; i < n; i++)
				path.lineTo(r.x + i * dx, mid - data[i] * scale * half);
			g2.draw(path);
		}
		g2.dispose();
	}
}
