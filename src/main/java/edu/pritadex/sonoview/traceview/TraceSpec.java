package edu.pritadex.sonoview.traceview;

import edu.pritadex.commons.util.TimeFormatter;
import edu.pritadex.sonoview.config.FilteredTrace;

public final class TraceSpec {
	/** the trace group this trace belongs to */
	private final Section group;

	/** the name of this trace as it will appear in the legend of its box */
	public final String name;
	/** peak absolute amplitude of the loaded samples */
	float amplitude = 0F;

	/** currently loaded samples, with zero mean if unfiltered. Requires {@link #load()} if null.*/
	float[] samples;

	/**
	 * Once set, this is never cleared here, and getSamples() then always returns null.
	 */
	private boolean failed = false;

	float range = Float.NaN;

	public TraceSpec(final String name, final Section group) {
		this.name = name;
		this.group = group;
	}

	/** reload the current trace, e.g. after invalidation. */
	final void load() {
		ScopeDisplay c = group.model.controller;

		// fetch the selected time range from the data store
		double start = TimeFormatter.toSeconds(c.selection.getStart());
		double end = TimeFormatter.toSeconds(c.selection.getStart() + c.selection.getDuration());

		// on any failure, keep no samples and mark this trace as failed
		try {
			// Any exception, including an id missing from the store or a null store or selection,
			// marks the trace as failed.
			samples = c.dataStore.getSamples(name, start, end, c.model.getState().filter);
		} catch (Exception n) {
			samples = null;
			failed = true;
			return;
		}

		// Mean removal applies only to unfiltered data. For example, samples 2, 4, 6 have mean 4
		// and become -2, 0, 2.
		boolean unfiltered = !FilteredTrace.isFilterEnabled(c.model.getState().filter);

		float mean = 0;
		if (unfiltered) {
			// substract the mean from all samples so that the zero line is in the middle of the trace
			for (int i = 0; i < samples.length; i++)
				mean += samples[i];
			mean /= samples.length;
		}

		amplitude = 0;
		float mini = Float.POSITIVE_INFINITY, maxi = Float.NEGATIVE_INFINITY;
		for (int i = 0; i < samples.length; i++) {
			if (unfiltered)
				samples[i] = samples[i] - mean;

			if (samples[i] < mini)
				mini = samples[i];
			if (samples[i] > maxi)
				maxi = samples[i];
		}
		// For an empty array, mini and maxi stay infinite, so the amplitude stays 0. Otherwise it
		// is the peak magnitude, e.g. 3 for min -3 and max 2.
		if (Float.isFinite(mini) && Float.isFinite(maxi))
			amplitude = Math.max(Math.abs(mini), Math.abs(maxi));

		if (amplitude < 0)
			amplitude = 0.5f;

		// This is the peak-to-peak span, e.g. 5 for min -3 and max 2. An empty array gives
		// negative infinity.
		range = maxi-mini;
	}

	/** The data source of this waveform **/
	public final float[] getSamples() {
		if (failed)
			return null;
		if (samples == null)
			load();

		return samples;
	}
}
