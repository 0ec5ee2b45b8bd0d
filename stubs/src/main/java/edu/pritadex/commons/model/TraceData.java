// Stand-in for the suite's shared library: a seismic trace together with its samples.
package edu.pritadex.commons.model;

import java.util.Arrays;

public class TraceData extends SeismicTrace {
	protected float[] data;

	public TraceData() {
	}

	/** copies the metadata of the given trace, and shares its samples when it has any */
	public TraceData(SeismicTrace o) {
		super(o);
		if (o instanceof TraceData)
			data = ((TraceData) o).data;
	}

	public float[] getData() {
		return data;
	}

	public float getSample(int i) {
		return data[i];
	}

	/** a copy of samples i to i + n - 1 */
	public float[] getSamples(int i, int n) {
		return Arrays.copyOfRange(data, i, i + n);
	}

	/** a copy of the samples between two times in seconds, cut to the samples there are */
	public float[] getSamples(double start, double end) {
		int i0 = (int) Math.max(0, Math.round((start - startTime) * samplingRate));
		int i1 = (int) Math.min(sampleCount, Math.round((end - startTime) * samplingRate) + 1);
		return getSamples(i0, Math.max(0, i1 - i0));
	}
}
