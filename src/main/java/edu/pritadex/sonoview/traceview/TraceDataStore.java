package edu.pritadex.sonoview.traceview;

import edu.pritadex.commons.detection.TraceViewState.FilterType;
import edu.pritadex.commons.model.RawTrace;
import edu.pritadex.commons.model.SeismicTrace;
import edu.pritadex.commons.model.TraceData;
import edu.pritadex.commons.suite.SuiteManager;
import edu.pritadex.commons.suite.TraceProvider;
import edu.pritadex.commons.ui.Selection;
import edu.pritadex.commons.util.Log;
import edu.pritadex.commons.util.TimeFormatter;
import edu.pritadex.sonoview.SonoViewManager;
import edu.pritadex.sonoview.config.FilteredTrace;

import java.util.ArrayList;
import java.util.HashMap;

/** Stores the preloaded raw traces, as well as filtered traces on demand. */
public final class TraceDataStore {
	/** start of preloaded time window, in seconds*/
	private final double start;
	/** preloaded time window end, in seconds*/
	private final double end;

	/** all traces in raw form **/
	private final HashMap<String, TraceData> rawTraces;
	/** filter type -> trace **/
	private final HashMap<FilterType, HashMap<String, TraceData>> filteredTraces;

	/** Build a new TraceViewDataStore covering the specified interval and channels, and download and store the contents.*/
	public TraceDataStore(ArrayList<String> traceIds, Selection selection) {
		// The margin is inversely proportional to the global sample rate. At 100 Hz, for example,
		// it is 163840 selection time units on each side.
		float frequency = SuiteManager.INSTANCE.getKnowledgebase().settings.getGlobalSamplerate();
		// margin added on both sides of the selection
		int preload = (int) (1.6384E07F / frequency);

		// The stored window extends past the selection on both sides, so small shifts of the
		// selection stay within covers() and need no reload.
		start = TimeFormatter.toSeconds(selection.getStart() - preload);
		end = TimeFormatter.toSeconds(selection.getStart() + selection.getDuration() + preload);

		rawTraces = new HashMap<String, TraceData>();
		filteredTraces = new HashMap<FilterType, HashMap<String, TraceData>>();

		TraceProvider provider = SuiteManager.INSTANCE.getTraceProvider();

		for (String s : traceIds)
			try {
				// Traces are requested one id at a time, so a failing id drops only its own trace.
				// The first element of the returned array is taken.
				RawTrace t = provider.getTraces(start, end, frequency, new String[] { s })[0];

				// Only an IllegalArgumentException is caught, and the id is then left out of
				// rawTraces. Any other exception aborts the whole constructor.
				rawTraces.put(s, t);
			} catch (IllegalArgumentException e) {
				// a trace that can't be read is skipped
				Log.warn(getClass(), e.getMessage());
			}
	}

	/**
	 * Get a part of the trace, applying the specified filter. Filter it if that wasn't done before.
	 * @param filterType the applied filter, or null for the raw trace
	 * @return the trace of the requested channel as a float array of amplitudes. If the filter is _not_ {@link FilterType#NONE}, this gets filtered.
	 */
	public final float[] getSamples(final String name, final double start, final double end, final FilterType filterType) {
		// Null means the raw samples. NONE still goes through the filtered cache as an unfiltered
		// FilteredTrace.
		if (filterType == null)
			return rawTraces.get(name).getSamples(start, end);
		else if (!filteredTraces.containsKey(filterType)) {
			// The first request for a filter type filters every raw trace at once. Later requests
			// for any trace reuse this cache.
			filteredTraces.put(filterType, new HashMap<String, TraceData>());
			for (String id : rawTraces.keySet()) {
				FilteredTrace t = new FilteredTrace(rawTraces.get(id));

				if (filterType != FilterType.NONE) {
					SonoViewManager m = SonoViewManager.getInstance();
					// The first two corner entries are passed to computeFiltered in order.
					float[] corners = m.getSonoViewConfigStore().configuration.getFilterCorners(filterType);
					t.filtered = t.computeFiltered(corners[0], corners[1]);
				}

				filteredTraces.get(filterType).put(id, t);
			}
		}

		// For an id missing from rawTraces this lookup yields null and the call throws.
		// TraceSpec.load turns that into a failed trace.
		return filteredTraces.get(filterType).get(name).getSamples(start, end);
	}

	/** @return true if the whole requested window is within the interval represented by this data store*/
	public final boolean covers(Selection selection) {
		double x1 = TimeFormatter.toSeconds(selection.getStart());
		double x2 = TimeFormatter.toSeconds(selection.getStart() + selection.getDuration());
		// The bounds are strict, so a selection touching either edge of the window counts as not
		// covered and causes a reload.
		if (x1 > start && x2 < end) {
			return true;
		}
		return false;
	}

	@Override
	public final String toString() {
		String s = "TraceViewDataStore:\n" +
				"from " + TimeFormatter.format(start) + "\n" +
				"to   " + TimeFormatter.format(end) + "\n";

		for (String id : rawTraces.keySet()) {
			// Every stored raw trace must be a SeismicTrace, or this cast throws.
			SeismicTrace t = (SeismicTrace) rawTraces.get(id);
			s += "RAW:" + id + ": " + t.getTraceId() + "-" + t.hashCode() + "-" + TimeFormatter.format(t.startTime) + "-" + t.sampleCount + "nspl-" + t.samplingRate + "Hz\n";
		}

		for (FilterType ft : filteredTraces.keySet())
			for (String id : filteredTraces.get(ft).keySet()) {
				// Filtered entries are listed with the metadata of the underlying raw trace.
				SeismicTrace t = (SeismicTrace) rawTraces.get(id);
				s += ft.toString() + ":" + id + ": " + t.getTraceId() + "-" + t.hashCode() + "-" + TimeFormatter.format(t.startTime) + "-" + t.sampleCount + "nspl-" + t.samplingRate + "Hz\n";
			}

		return s;
	}
}
