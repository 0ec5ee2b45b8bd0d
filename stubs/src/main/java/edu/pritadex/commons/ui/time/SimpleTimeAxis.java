// Stand-in for the suite's shared library: a read-only time axis.
package edu.pritadex.commons.ui.time;

public class SimpleTimeAxis extends JTimeAxis {
	private static final long serialVersionUID = 1L;

	public SimpleTimeAxis(Alignment alignment) {
		super(alignment);
	}
}
