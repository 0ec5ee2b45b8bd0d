// Stand-in for the suite's shared library: alignment of times to a grid.
package edu.pritadex.commons.util;

public final class TimeGrid {

	private TimeGrid() {
	}

	/** The largest multiple of step not after time (both in ms). */
	public static long align(long time, long step) {
		return Math.floorDiv(time, step) * step;
	}
}
