// Stand-in for the suite's shared library: a plot area over an x and a y axis.
package edu.pritadex.commons.nplots.swing;

import javax.swing.JPanel;

import edu.pritadex.commons.nplots.axis.AxisModel;

/** Repaints whenever one of its axes changes. */
public abstract class PlotPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	/** Maps x values to pixels across the width and back. */
	protected final AxisModel xTransform;
	/** Maps y values to pixels up the height and back. */
	protected final AxisModel yTransform;

	public PlotPanel(AxisModel xAxis, AxisModel yAxis) {
		xTransform = xAxis;
		yTransform = yAxis;
		xAxis.addChangeListener(e -> repaint());
		yAxis.addChangeListener(e -> repaint());
	}
}
