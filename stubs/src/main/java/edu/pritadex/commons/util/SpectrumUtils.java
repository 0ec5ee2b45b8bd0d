// Stand-in for the suite's shared library: sonogram math (spectrogram, bounds, quantized levels, display levels).
package edu.pritadex.commons.util;

import edu.pritadex.commons.fft.FftUtil;

import java.util.Arrays;

import org.jtransforms.fft.FloatFFT_1D;

/**
 * Matrices are stored row by row, row 0 the lowest frequency: cell (row, column) at
 * row * width + column. Rows are spaced logarithmically, logBase rows per octave, the top row
 * ending at Nyquist. One quantized level is a factor sqrt(2) in power (about 1.5 dB).
 */
public class SpectrumUtils {
	/** dB per quantized level: a factor sqrt(2) in power */
	private static final float LEVEL_DB = (float) (5 * Math.log10(2));

	/**
	 * Spectrogram in dB: column j is the Hann-windowed FFT of fftSize samples centred on the middle
	 * of samples [j * resamplingFactor, (j + 1) * resamplingFactor) (zero outside the signal, window
	 * mean removed); per row the power density averaged over the row's band, times gain squared,
	 * plus floor, in dB (10 log10), clipped at dynamicRange dB below the largest cell. times gets each
	 * column's centre time in seconds from the first sample; df is the FFT's frequency step.
	 */
	public static void computeSpectrogram(float[] signal, int signalLength, float[] matrix, int width, int rows, float[] times,
			int resamplingFactor, int fftSize, int logBase, float gain, float dynamicRange, float floor, float df) {
		final FloatFFT_1D fft = new FloatFFT_1D(fftSize);
		final float[] window = FftUtil.createWindow(fftSize);
		double windowPower = 0;
		for (float w : window) {
			windowPower += w * w;
		}
		final float sampleRate = df * fftSize;
		// power density: 2 |X|^2 / (fs * sum w^2), calibrated by the gain
		final double norm = 2.0 * gain * gain / (sampleRate * windowPower);
		final double[] edges = rowEdges(rows, fftSize, logBase);
		final float[] buf = new float[fftSize];
		final float[] power = new float[fftSize / 2 + 1];
		float top = Float.NEGATIVE_INFINITY;
		for (int j = 0; j < width; j++) {
			final int first = j * resamplingFactor + resamplingFactor / 2 - fftSize / 2;
			times[j] = (j * resamplingFactor + resamplingFactor / 2f) / sampleRate;
			double mean = 0;
			int n = 0;
			for (int i = 0; i < fftSize; i++) {
				final int k = first + i;
				if (k >= 0 && k < signalLength) {
					mean += signal[k];
					n++;
				}
			}
			mean = n > 0 ? mean / n : 0;
			for (int i = 0; i < fftSize; i++) {
				final int k = first + i;
				buf[i] = (k >= 0 && k < signalLength) ? (float) ((signal[k] - mean) * window[i]) : 0f;
			}
			fft.realForward(buf);
			// realForward packs Re[0], Re[n/2], then Re/Im pairs
			power[0] = buf[0] * buf[0];
			power[fftSize / 2] = buf[1] * buf[1];
			for (int k = 1; k < fftSize / 2; k++) {
				power[k] = buf[2 * k] * buf[2 * k] + buf[2 * k + 1] * buf[2 * k + 1];
			}
			for (int r = 0; r < rows; r++) {
				// bin k covers [k - 0.5, k + 0.5); a row takes the overlap-weighted mean of its bins
				final double lo = edges[r], hi = edges[r + 1];
				double sum = 0;
				for (int k = (int) Math.floor(lo + 0.5); k <= fftSize / 2 && k - 0.5 < hi; k++) {
					sum += power[k] * (Math.min(hi, k + 0.5) - Math.max(lo, k - 0.5));
				}
				final double p = sum / (hi - lo) * norm + floor;
				final float db = (float) (10 * Math.log10(Math.max(p, 1e-30)));
				matrix[r * width + j] = db;
				top = Math.max(top, db);
			}
		}
		final float bottom = top - dynamicRange;
		for (int i = 0; i < width * rows; i++) {
			matrix[i] = Math.max(matrix[i], bottom);
		}
	}

	/**
	 * Per row the lowest (lower) and highest (upper) value of the matrix over all columns (times,
	 * the column times, takes no part).
	 */
	public static void computeBounds(float[] matrix, int width, int rows, float[] times, float[] lower, float[] upper) {
		for (int r = 0; r < rows; r++) {
			float lo = Float.POSITIVE_INFINITY, hi = Float.NEGATIVE_INFINITY;
			for (int j = 0; j < width; j++) {
				lo = Math.min(lo, matrix[r * width + j]);
				hi = Math.max(hi, matrix[r * width + j]);
			}
			lower[r] = lo;
			upper[r] = hi;
		}
	}

	/**
	 * Integer levels (1 and up) per cell on one scale for all rows: level 1 at the lowest lower
	 * bound, one more per LEVEL_DB, capped at the row's upper bound. With smooth, each row is first
	 * averaged over 2 * order + 1 columns. base gets each row's noise level: the median level of
	 * the row; cells more than one level below it count as no signal, level 0.
	 */
	public static void quantize(float[] matrix, float[] lower, float[] upper, int width, int rows, int[] levels, int[] base,
			int order, boolean smooth) {
		float ref = Float.POSITIVE_INFINITY;
		for (int r = 0; r < rows; r++) {
			ref = Math.min(ref, lower[r]);
		}
		final int[] sorted = new int[width];
		for (int r = 0; r < rows; r++) {
			final int top = level(upper[r], ref);
			for (int j = 0; j < width; j++) {
				float v = matrix[r * width + j];
				if (smooth && order > 0) {
					final int a = Math.max(0, j - order), b = Math.min(width - 1, j + order);
					v = 0;
					for (int k = a; k <= b; k++) {
						v += matrix[r * width + k];
					}
					v /= b - a + 1;
				}
				levels[r * width + j] = Math.min(level(v, ref), top);
				sorted[j] = levels[r * width + j];
			}
			Arrays.sort(sorted);
			base[r] = width > 0 ? sorted[width / 2] : 1;
			for (int j = 0; j < width; j++) {
				if (levels[r * width + j] < base[r] - 1) {
					levels[r * width + j] = 0;
				}
			}
		}
	}

	private static int level(float value, float ref) {
		return 1 + (int) Math.floor((value - ref) / LEVEL_DB);
	}

	/**
	 * Per row the extent of its levels: bandStart the level reached by the loudest 5 percent of the
	 * columns, bandEnd the highest level. Row r starts at levels[r * stride].
	 */
	public static void findBandExtents(int[] levels, int width, int rows, int stride, int[] bandStart, int[] bandEnd) {
		final int[] sorted = new int[width];
		for (int r = 0; r < rows; r++) {
			System.arraycopy(levels, r * stride, sorted, 0, width);
			Arrays.sort(sorted);
			bandStart[r] = width > 0 ? sorted[(int) (0.95 * (width - 1))] : 0;
			bandEnd[r] = width > 0 ? sorted[width - 1] : 0;
		}
	}

	/**
	 * Display levels: (level - base) in steps of 2, 4 or 8 levels for jBases 0, 1 or 2, plus
	 * offset, never below 0. Row r is read from levels[r * width] and written to
	 * pixels[r * stride]; rowMax gets each row's highest display level.
	 */
	public static void renderPigment(int[] levels, int width, int rows, int[] base, int jBases, int offset, int[] pixels, int stride,
			int[] rowMax) {
		final int step = 2 << jBases;
		for (int r = 0; r < rows; r++) {
			rowMax[r] = 0;
			for (int j = 0; j < width; j++) {
				final int d = levels[r * width + j] - base[r];
				final int p = Math.max(0, Math.floorDiv(d, step) + offset);
				pixels[r * stride + j] = p;
				rowMax[r] = Math.max(rowMax[r], p);
			}
		}
	}

	/**
	 * Centre frequency in Hz of each row (row 0 the lowest), for an FFT of fftSize samples whose
	 * top bin is at nyquist.
	 */
	public static float[] rowFrequencies(int rows, int fftSize, int logBase, float nyquist) {
		final double[] edges = rowEdges(rows, fftSize, logBase);
		final double df = 2.0 * nyquist / fftSize;
		final float[] f = new float[rows];
		for (int r = 0; r < rows; r++) {
			f[r] = (float) (Math.sqrt(edges[r] * edges[r + 1]) * df);
		}
		return f;
	}

	/** row edges in FFT bins: logBase rows per octave, the last edge at the Nyquist bin */
	private static double[] rowEdges(int rows, int fftSize, int logBase) {
		final double[] edges = new double[rows + 1];
		for (int r = 0; r <= rows; r++) {
			edges[r] = fftSize / 2.0 * Math.pow(2, -(double) (rows - r) / logBase);
		}
		return edges;
	}
}
