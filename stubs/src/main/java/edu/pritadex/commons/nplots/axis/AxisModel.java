// Stand-in for the suite's shared library: a plot axis mapping values to pixels.
package edu.pritadex.commons.nplots.axis;

import edu.pritadex.commons.ui.ChangeModel;

/**
 * An axis from getMin() to getMax(), linear or logarithmic. Pixel 0 is the minimum, pixel
 * {@code length} the maximum. Change listeners hear about changes of range or type.
 */
public abstract class AxisModel extends ChangeModel {

	public enum Type {
		LIN, LOG10
	}

	public abstract double getMin();

	public abstract double getMax();

	public abstract Type getType();

	public abstract String getUnit();

	private double lift(double v) {
		return getType() == Type.LOG10 ? Math.log10(v) : v;
	}

	public double toPixel(double value, int length) {
		double lo = lift(getMin()), hi = lift(getMax());
		return (lift(value) - lo) / (hi - lo) * length;
	}

	public double toValue(double pixel, int length) {
		double lo = lift(getMin()), hi = lift(getMax());
		double v = lo + pixel / length * (hi - lo);
		return getType() == Type.LOG10 ? Math.pow(10, v) : v;
	}
}
