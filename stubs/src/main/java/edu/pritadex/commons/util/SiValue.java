// Stand-in for the suite's shared library: a value scaled to an SI prefix.
package edu.pritadex.commons.util;

/** value times the factor of prefix gives the original; value lies in [1, 1000) unless zero or out of range. */
public final class SiValue {

	private static final String[] PREFIXES = { "f", "p", "n", "\u00b5", "m", "", "k", "M", "G", "T" };

	public final double value;
	public final String prefix;

	public SiValue(double v) {
		int i = 5;
		double x = v;
		if (x != 0 && !Double.isNaN(x) && !Double.isInfinite(x)) {
			while (Math.abs(x) < 1 && i > 0) {
				x *= 1000;
				i--;
			}
			while (Math.abs(x) >= 1000 && i < PREFIXES.length - 1) {
				x /= 1000;
				i++;
			}
		}
		value = x;
		prefix = PREFIXES[i];
	}
}
