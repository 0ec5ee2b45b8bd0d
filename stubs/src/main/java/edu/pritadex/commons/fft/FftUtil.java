// Stand-in for the suite's shared library: windows and power spectra of traces.
package edu.pritadex.commons.fft;

import edu.pritadex.commons.model.Trace;

public class FftUtil {

	/** Hann window of n points */
	public static float[] createWindow(int n) {
		final float[] w = new float[n];
		for (int i = 0; i < n; i++) {
			w[i] = (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * i / n));
		}
		return w;
	}

	/**
	 * One-sided power spectral density of a trace's samples (mean removed, windowed): power[k] at
	 * k * df Hz, k = 0 .. n/2; min is the smallest positive value, max the largest. Samples without
	 * data (NaN) count as the mean; power is null when no sample has data (then min and max leave
	 * any running minimum and maximum alone).
	 */
	public static class Spectrum {
		public final Trace trace;
		public final float[] power;
		public final float df;
		public final float min;
		public final float max;

		public Spectrum(FftPlan plan, Trace trace, float[] window) {
			this.trace = trace;
			final float[] samples = trace.getData();
			final int n = plan.size;
			double mean = 0;
			int valid = 0;
			for (int i = 0; i < n; i++) {
				if (!Float.isNaN(samples[i])) {
					mean += samples[i];
					valid++;
				}
			}
			mean /= valid;
			df = trace.samplingRate / n;
			if (valid == 0) {
				power = null;
				min = Float.MAX_VALUE;
				max = 0;
				return;
			}
			double windowPower = 0;
			final float[] buf = new float[2 * n];
			for (int i = 0; i < n; i++) {
				buf[i] = Float.isNaN(samples[i]) ? 0 : (float) ((samples[i] - mean) * window[i]);
				windowPower += window[i] * window[i];
			}
			// full complex output: Re and Im of bin k at 2k and 2k + 1
			plan.fft.realForwardFull(buf);
			final double norm = 2.0 / (trace.samplingRate * windowPower);
			power = new float[n / 2 + 1];
			for (int k = 0; k <= n / 2; k++) {
				// DC and (for even n) Nyquist have no mirror bin
				final double f = (k == 0 || 2 * k == n) ? 0.5 : 1.0;
				power[k] = (float) ((buf[2 * k] * buf[2 * k] + buf[2 * k + 1] * buf[2 * k + 1]) * norm * f);
			}
			float lo = Float.MAX_VALUE, hi = 0;
			for (float p : power) {
				if (p > 0) {
					lo = Math.min(lo, p);
				}
				hi = Math.max(hi, p);
			}
			min = hi > 0 ? lo : 0;
			max = hi;
		}
	}
}
