package edu.pritadex.sonoview.traceview;

import edu.pritadex.commons.detection.TraceViewAmplitude;
import edu.pritadex.commons.detection.TraceViewAmplitudeList;
import edu.pritadex.commons.detection.TraceViewState;
import edu.pritadex.commons.detection.TraceViewState.FilterType;
import edu.pritadex.commons.util.Log;
import edu.pritadex.sonoview.SonoViewManager;

import java.util.ArrayList;
import java.util.LinkedList;

/** controller's model: a list of trace groups and all parameters required for display.
 * */
public class SectionSet {
	// the trace groups, one per SNS
	public ArrayList<Section> groups = new ArrayList<Section>();

	/** The central controller the trace display is connected to. */
	public ScopeDisplay controller;

	/** the localized state of this display */
	private final TraceViewState defaultState;

	/** Optional state used instead of the default state. */
	public TraceViewState overrideState;

	/** Creates a model without a controller */
	public SectionSet() {
		defaultState = new TraceViewState();
		overrideState = null;
		controller = null;
	}

	/** Initialized a model for the given controller */
	public SectionSet(ScopeDisplay controller) {
		defaultState = new TraceViewState();
		overrideState = null;
		this.controller = controller;
	}

	/** @return all IDs of traces in this display*/
	public final ArrayList<String> getTraceIds() {
		// Ids are listed group by group, each as center, horizontals, then auxiliaries. Null names
		// are logged and still added, and duplicates appear twice.
		ArrayList<String> ids = new ArrayList<String>();

		for (Section g : groups)
			for (TraceSpec s : g.getAllTraces()) {
				if (s.name == null)
					Log.debug(getClass(), "null!");
				ids.add(s.name);
			}

		return ids;
	}

	/**
	 * The override state takes precedence while it is set. The setters below then change only the
	 * override and leave the default state untouched.
	 */
	public final TraceViewState getState() {
		if (overrideState != null)
			return overrideState;
		else
			return defaultState;
	}

	/** sets the filter of the current state */
	public final void setFilter(FilterType filterType) {
		getState().filter = filterType;
	}

	/** Makes each trace re-fetch its part of the trace data on next use */
	public final void invalidateAll() {
		for (Section g : groups)
			g.invalidate();
	}

	/** Turn up or down the gain step of the display. Bounded to [-4, 4]. */
	public final void adjustGain(boolean up) {
		// The gain step is clamped to [-4, 4], and a call at the bound does nothing.
		if (up && getState().gainStep < 4)
			getState().gainStep++;
		else if (!up && getState().gainStep > -4)
			getState().gainStep--;
	}

	public final TraceViewAmplitudeList toAmplitudeList() {
		TraceViewAmplitudeList l = new TraceViewAmplitudeList();

		SonoViewManager m = SonoViewManager.getInstance();
		// Frequency corners come from the filter of the active state.
		float[] corners = m.getSonoViewConfigStore().configuration.getFilterCorners(getState().filter);
		l.setFreqmin(corners[0]);
		l.setFreqmax(corners[1]);

		LinkedList<TraceViewAmplitude> amplitudes = new LinkedList<TraceViewAmplitude>();
		for (Section g : groups)
			for (TraceSpec t : g.getAllTraces()) {
				// The range stays NaN for traces that were never loaded or that failed.
				amplitudes.add(new TraceViewAmplitude(t.name, t.range));
			}
		l.setAmplitudes(amplitudes);
		return l;
	}
}
