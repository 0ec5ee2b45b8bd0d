// Stand-in for the suite's shared library: an axis over a data range, clipped by bounds.
package edu.pritadex.commons.nplots.axis;

/**
 * Shows the data range [rangeMin, rangeMax] cut to the bounds [lowerBound, upperBound] (open
 * while a bound is infinite). The fields are set directly; fireChanged() tells the views.
 */
public class RangeAxisModel extends SimpleAxisModel {
	public double rangeMin = 0.0;
	public double rangeMax = 1.0;
	public double lowerBound = Double.NEGATIVE_INFINITY;
	public double upperBound = Double.POSITIVE_INFINITY;

	@Override
	public double getMin() {
		return Math.max(rangeMin, lowerBound);
	}

	@Override
	public double getMax() {
		return Math.min(rangeMax, upperBound);
	}
}
