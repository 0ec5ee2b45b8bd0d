// Stand-in for the suite's shared library: the global event window (start, length, anchor, label) with property-change events.
package edu.pritadex.commons.suite;

import edu.pritadex.commons.ui.ObservableModel;

public class EventWindowModel extends ObservableModel {
	/** Window start in ms (UTC). */
	public long start;
	/** Window length in ms. */
	public long length;
	public Long anchorTime;
	public String label;
}
