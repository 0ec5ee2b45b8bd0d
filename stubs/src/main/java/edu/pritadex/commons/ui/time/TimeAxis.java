// Stand-in for the suite's shared library: a time axis on which the user can drag a time window.
package edu.pritadex.commons.ui.time;

/** SonoView turns editing off, so only the read-only axis is stood in for. */
public class TimeAxis extends JTimeAxis {
	private static final long serialVersionUID = 1L;

	public boolean editable = true;

	public TimeAxis(Alignment alignment) {
		super(alignment);
	}
}
