// Stand-in for the suite's shared library: an evenly spaced data series drawn as a line.
package edu.pritadex.commons.nplots.series;

import java.awt.Color;
import java.awt.Graphics2D;

import edu.pritadex.commons.nplots.axis.AxisModel;

public abstract class LineSeries {
	/** Line colour; null draws in the graphics' current colour. */
	public Color color;

	protected float[] values = new float[0];
	protected double x0 = 0.0;
	protected double dx = 1.0;

	/** Value i lies at x = x0 + i * dx. */
	public void setData(float[] values, double x0, double dx) {
		this.values = values;
		this.x0 = x0;
		this.dx = dx;
	}

	/** Draws the series into a w x h area, y growing upwards. */
	public abstract void paint(Graphics2D g, AxisModel xAxis, AxisModel yAxis, int w, int h);
}
