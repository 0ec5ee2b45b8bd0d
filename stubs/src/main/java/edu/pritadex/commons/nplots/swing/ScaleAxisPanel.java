// Stand-in for the suite's shared library: a plain axis with ticks and labels.
package edu.pritadex.commons.nplots.swing;

import edu.pritadex.commons.nplots.axis.AxisModel;

public class ScaleAxisPanel extends AxisPanel {
	private static final long serialVersionUID = 1L;

	public ScaleAxisPanel(AxisModel axis, Orientation orientation) {
		super(axis, orientation);
	}
}
