// Stand-in for the suite's shared library: a real FFT of a fixed length.
package edu.pritadex.commons.fft;

import org.jtransforms.fft.FloatFFT_1D;

public class FftPlan {
	public final int size;
	final FloatFFT_1D fft;

	public FftPlan(int size) {
		this.size = size;
		this.fft = new FloatFFT_1D(size);
	}
}
