package edu.pritadex.sonoview.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.pritadex.commons.model.Trace;

import org.junit.jupiter.api.Test;

class FilterTest {

	static final float RATE = 20;

	/** A 20 Hz trace of unit sine waves of the given frequencies. */
	static FilteredTrace tones(double... hz) {
		float[] data = new float[4000];
		for (int i = 0; i < data.length; i++)
			for (double f : hz) data[i] += (float) Math.sin(2 * Math.PI * f * i / RATE);
		Trace t = new Trace();
		t.samplingRate = RATE;
		t.setData(data);
		return new FilteredTrace(t);
	}

	/** Power of the frequency in the middle of the samples (away from the ends), 0.5 for a unit sine. */
	static double power(float[] x, double hz) {
		double re = 0, im = 0;
		int from = 1000, to = x.length - 1000;
		for (int i = from; i < to; i++) {
			re += x[i] * Math.cos(2 * Math.PI * hz * i / RATE);
			im += x[i] * Math.sin(2 * Math.PI * hz * i / RATE);
		}
		return 2 * (re * re + im * im) / ((double) (to - from) * (to - from));
	}

	@Test
	void lowHighAndBandPassKeepTheirBandAndLoseTheStopband() {
		float[] low = tones(0.3, 4).computeFiltered(Float.NaN, 1);
		assertEquals(0.5, power(low, 0.3), 0.05);
		assertTrue(power(low, 4) < 1e-5, "4 Hz through a 1 Hz low-pass: " + power(low, 4));

		float[] high = tones(0.3, 4).computeFiltered(2, Float.NaN);
		assertEquals(0.5, power(high, 4), 0.05);
		assertTrue(power(high, 0.3) < 1e-5);

		float[] band = tones(0.2, 3, 8.5).computeFiltered(1, 5);
		assertEquals(0.5, power(band, 3), 0.05);
		assertTrue(power(band, 0.2) < 1e-4 && power(band, 8.5) < 1e-4);
	}

	@Test
	void cornersAboveNyquistAsTheCodeSays() {
		FilteredTrace raw = tones(0.3, 4);
		// a lower corner above Nyquist (10 Hz) leaves the data as it is
		assertSame(raw.getData(), raw.computeFiltered(12, Float.NaN));
		// an upper corner above Nyquist makes the band a high-pass
		float[] high = tones(0.3, 4).computeFiltered(1, 20);
		assertEquals(0.5, power(high, 4), 0.05);
		assertTrue(power(high, 0.3) < 1e-4);
	}
}
