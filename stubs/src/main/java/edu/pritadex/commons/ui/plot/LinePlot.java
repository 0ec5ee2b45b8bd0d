// Stand-in for the suite's shared library: a curve of values drawn into a rectangle.
package edu.pritadex.commons.ui.plot;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;

/**
 * The values span the bounds' width; a value v lies v * scale heights above the bottom edge.
 */
public class LinePlot {
	public Color color = Color.BLACK;
	public Color fill = null;
	public Stroke stroke = new BasicStroke(1);
	public boolean antialiased = false;
	public float scale = 1f;
	private Rectangle2D.Double bounds = new Rectangle2D.Double();
	private float[] values = new float[0];

	public void setBounds(Rectangle2D.Double bounds) {
		this.bounds = bounds;
	}

	public void setValues(float[] values) {
		this.values = values;
	}

	public void paint(Graphics2D g) {
		int n = values.length;
		if (n == 0 || bounds.width <= 0)
			return;
		Graphics2D g2 = (Graphics2D) g.create();
		g2.clip(bounds);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				antialiased ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
		double bottom = bounds.getMaxY();
		double dx = n > 1 ? bounds.width / (n - 1) : bounds.width;
		Path2D.Double curve = new Path2D.Double();
		curve.moveTo(bounds.x, bottom - values[0] * scale * bounds.height);
		for (int i = 1; i < n; i++)
			curve.lineTo(bounds.x + i * dx, bottom - values[i] * scale * bounds.height);
		g2.setColor(color);
		g2.setStroke(stroke);
		g2.draw(curve);
		g2.dispose();
	}
}
