// Stand-in for the suite's shared library: preparation of trace samples.
package edu.pritadex.commons.util;

public final class SampleUtil {

	private SampleUtil() {
	}

	/** A copy of the samples with their mean removed. */
	public static float[] transform(float[] data) {
		double sum = 0;
		for (float v : data) {
			sum += v;
		}
		float mean = data.length == 0 ? 0f : (float) (sum / data.length);
		float[] out = new float[data.length];
		for (int i = 0; i < data.length; i++) {
			out[i] = data[i] - mean;
		}
		return out;
	}
}
