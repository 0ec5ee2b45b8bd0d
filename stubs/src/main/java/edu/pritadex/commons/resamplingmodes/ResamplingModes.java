// Stand-in for the suite's shared library: the sonogram scale for a resampling mode (a processing rate in Hz).
package edu.pritadex.commons.resamplingmodes;

public final class ResamplingModes {
	private ResamplingModes() {
	}

	public static ResamplingScale forMode(float rateHz) {
		return new ResamplingScale(rateHz);
	}
}
