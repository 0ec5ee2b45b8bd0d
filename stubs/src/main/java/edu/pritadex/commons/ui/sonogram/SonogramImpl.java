// Stand-in for the suite's shared library: a sonogram built from a computed level matrix.
package edu.pritadex.commons.ui.sonogram;

public class SonogramImpl extends SonogramResult {

	/**
	 * The matrix holds display levels already relative to each row's base, so the band arrays
	 * are not needed for painting.
	 */
	public SonogramImpl(String traceId, double startSec, double endSec, int[][] matrix, int[] peakIndex,
			int[] bandBase, int[] bandEnd, int[] bandStart) {
		super(startSec, endSec, matrix);
	}
}
