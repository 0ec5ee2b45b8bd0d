// Stand-in for the suite's shared library: a plot panel that draws one line series.
package edu.pritadex.commons.nplots.swing;

import java.awt.Graphics;
import java.awt.Graphics2D;

import edu.pritadex.commons.nplots.axis.AxisModel;
import edu.pritadex.commons.nplots.series.LineSeries;

public class SeriesPlotPanel extends PlotPanel {
	private static final long serialVersionUID = 1L;

	private final LineSeries series;

	public SeriesPlotPanel(AxisModel xAxis, AxisModel yAxis, LineSeries series) {
		super(xAxis, yAxis);
		this.series = series;
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D) g;
		g2.setColor(getForeground());
		series.paint(g2, xTransform, yTransform, getWidth(), getHeight());
	}
}
