package edu.pritadex.sonoview.traceview;

import edu.pritadex.commons.model.SNS;
import edu.pritadex.commons.model.Site;

import java.util.ArrayList;

/**
 * Helper class: knows several collections of grouped traces.
 * This is a read-only view onto the knowledgebase.
 */
public class Section {
	/** The displayed SNS name, which will appear in the GUI */
	public final String id;

	/** The central vertical trace */
	public final TraceSpec center;
	/** The central horizontal traces (NS and EW) */
	public final ArrayList<TraceSpec> horizontals = new ArrayList<TraceSpec>();
	/** auxiliary traces: the vertical traces of the satellite sites */
	public final ArrayList<TraceSpec> auxiliaries = new ArrayList<TraceSpec>();

	/** used for getting local state */
	public final SectionSet model;

	/** build a new trace group model for the specified SNS */
	public Section(SNS sns, SectionSet model) {
		id = sns.getID();
		this.model = model;

		// The center is always created, even for a null vertical id. Horizontal and auxiliary
		// traces are added only for non-null ids.
		center = new TraceSpec(sns.getCenter().getTraceZ(), this);
		String t;
		if ((t = sns.getCenter().getTraceNS()) != null)
			horizontals.add(new TraceSpec(t, this));
		if ((t = sns.getCenter().getTraceEW()) != null)
			horizontals.add(new TraceSpec(t, this));

		for (Site s : sns.getAllSatellites())
			if ((t = s.getTraceZ()) != null)
				auxiliaries.add(new TraceSpec(t, this));
	}

	/** Returns all subordinated traces composing this trace group.*/
	public final ArrayList<TraceSpec> getAllTraces() {
		// Each call returns a new list, ordered center, horizontals, auxiliaries. Changing that
		// list does not change the section.
		ArrayList<TraceSpec> traces = new ArrayList<TraceSpec>();
		traces.add(center);

		for (TraceSpec t : horizontals)
			traces.add(t);

		for (TraceSpec t : auxiliaries)
			traces.add(t);

		return traces;
	}

	/** get the maximum raw amplitude of anything in this group */
	public final float getMaxAmplitude() {
		// Starting at 0 keeps the result non-negative. Traces without samples contribute nothing.
		float maxAmplitude = 0;
		for (TraceSpec a : getAllTraces()) {
			// This calls load() directly, so a trace without samples is fetched again even if it
			// is marked failed.
			if (a.samples == null)
				a.load();

			if (a.amplitude > maxAmplitude)
				maxAmplitude = a.amplitude;
		}

		return maxAmplitude;
	}

	/**
	 * Only the samples are cleared. The failed flag, amplitude and range keep their values.
	 */
	public final void invalidate() {
		for (TraceSpec t : getAllTraces())
			t.samples = null;
	}
}
