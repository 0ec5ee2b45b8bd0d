// Stand-in for the suite's shared library: Butterworth low-, high- and band-pass filters on sample arrays.
package obspy;

import uk.me.berndporr.iirj.Butterworth;

/**
 * Each filter works in place on the first n samples of data, sampled at sampleRate Hz, with a
 * Butterworth filter of the given order; with zeroPhase it runs forward and then backward, so
 * the result has no phase shift (and twice the attenuation).
 */
public class FiltUtil {

	public static void spr_lp_fast_bworth(float[] data, int n, double sampleRate, double fmax, int order, boolean zeroPhase) {
		// a corner at the Nyquist frequency stops nothing
		if (fmax >= sampleRate / 2)
			return;
		final Butterworth filter = new Butterworth();
		filter.lowPass(order, sampleRate, fmax);
		apply(filter, data, n, zeroPhase);
	}

	public static void spr_hp_fast_bworth(float[] data, int n, double sampleRate, double fmin, int order, boolean zeroPhase) {
		// a corner at the Nyquist frequency passes nothing
		if (fmin >= sampleRate / 2) {
			java.util.Arrays.fill(data, 0, n, 0f);
			return;
		}
		final Butterworth filter = new Butterworth();
		filter.highPass(order, sampleRate, fmin);
		apply(filter, data, n, zeroPhase);
	}

	/** pass band from fmin to fmax */
	public static void spr_bp_fast_bworth(float[] data, int n, double sampleRate, double fmin, double fmax, int order, boolean zeroPhase) {
		final Butterworth filter = new Butterworth();
		filter.bandPass(order, sampleRate, 0.5 * (fmin + fmax), fmax - fmin);
		apply(filter, data, n, zeroPhase);
	}

	private static void apply(Butterworth filter, float[] data, int n, boolean zeroPhase) {
		for (int i = 0; i < n; i++) {
			data[i] = (float) filter.filter(data[i]);
		}
		if (zeroPhase) {
			filter.reset();
			for (int i = n - 1; i >= 0; i--) {
				data[i] = (float) filter.filter(data[i]);
			}
		}
	}
}
