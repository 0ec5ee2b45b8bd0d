// Stand-in for the suite's shared library: the sonogram of one trace (level cells over a time window).
package edu.pritadex.commons.ui.sonogram;

/**
 * Level cells of one trace, levels[row][column]; row 0 is the highest frequency row. The columns
 * cover startSec to endSec evenly.
 */
public abstract class SonogramResult {
	final double startSec, endSec;
	final int[][] levels;

	SonogramResult(double startSec, double endSec, int[][] levels) {
		this.startSec = startSec;
		this.endSec = endSec;
		this.levels = levels;
	}
}
