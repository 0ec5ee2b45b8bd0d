// Stand-in for the suite's shared library: the sonogram scale of one processing rate (columns, rows, selection lengths).
package edu.pritadex.commons.resamplingmodes;

public class ResamplingScale {
	/** samples per sonogram column, as Sonogram's default */
	private static final int SAMPLES_PER_COLUMN = 120;
	/** frequency rows of a sonogram, as Sonogram's default */
	private static final int FREQUENCY_ROWS = 13;
	/** the ladder of selection lengths, in sonogram columns; index 0 is the default length */
	private static final int[] LENGTH_COLUMNS = { 10, 20, 50, 100, 200 };

	private final float rateHz;

	ResamplingScale(float rateHz) {
		this.rateHz = rateHz;
	}

	/** the processing rate, in samples per second */
	public float getRateHz() {
		return rateHz;
	}

	public int getResamplingFactor() {
		return SAMPLES_PER_COLUMN;
	}

	public int getFrequencyBins() {
		return FREQUENCY_ROWS;
	}

	/** duration of one sonogram column, one pixel wide */
	public float getSecondsPerPixel() {
		return SAMPLES_PER_COLUMN / rateHz;
	}

	public static int minIndex() {
		return 0;
	}

	public static int maxIndex() {
		return LENGTH_COLUMNS.length - 1;
	}

	/** selection length at a ladder index, in ms */
	public long lengthForIndex(int index) {
		return Math.round(LENGTH_COLUMNS[index] * getSecondsPerPixel() * 1000.0);
	}

	/** ladder index of the length nearest to the given one, in ms */
	public int indexOf(long lengthMs) {
		int best = 0;
		for (int i = 1; i <= maxIndex(); i++)
			if (Math.abs(lengthForIndex(i) - lengthMs) < Math.abs(lengthForIndex(best) - lengthMs))
				best = i;
		return best;
	}

	/** factor turning a duration at the other scale's rate into the duration of as many columns at this rate */
	public double scaleFactorTo(ResamplingScale other) {
		return (double) other.rateHz / rateHz;
	}
}
