// Stand-in for the suite's shared library: preparation of trace samples.
package edu.pritadex.commons.util;

public final class SampleUtil {

	private SampleUtil() {
	}

	/** A copy of the samples with the mean of the numbers removed; gaps (NaN) become 0. */
	public static float[] transform(float[] data) {
		double sum = 0;
		int n = 0;
		for (float v : data) {
			if (!Float.isNaN(v)) {
				sum += v;
				n++;
			}
		}
		float mean = n == 0 ? 0f : (float) (sum / n);
		float[] out = new float[data.length];
		for (int i = 0; i < data.length; i++) {
			out[i] = Float.isNaN(data[i]) ? 0f : data[i] - mean;
		}
		return out;
	}
}
