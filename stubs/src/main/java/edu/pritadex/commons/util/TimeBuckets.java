// Stand-in for the suite's shared library: numbering of fixed-size time buckets.
package edu.pritadex.commons.util;

public final class TimeBuckets {

	private TimeBuckets() {
	}

	/** Index of the bucket of the given size (ms) that holds time (ms), counted from the epoch. */
	public static long bucketOf(long time, long size) {
		return Math.floorDiv(time, size);
	}
}
