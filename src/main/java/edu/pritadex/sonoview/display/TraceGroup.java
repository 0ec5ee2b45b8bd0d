/*
 * Change model holding one time window: its station sonograms, its start, length and overlap in
 * ms, and its pattern matches keyed by each match's type. DetectionPanel looks the matches up by
 * trace ID when painting and repaints on every change event.
 */
package edu.pritadex.sonoview.display;

import edu.pritadex.commons.ui.ChangeModel;
import edu.pritadex.commons.ui.sonogram.StationSonogram;
import edu.pritadex.sonoview.detectors.PatternMatch;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One set of SNS trace models.
 */
public final class TraceGroup extends ChangeModel {

	public final ArrayList<StationSonogram> traces;	
	public final long startTime, length;
	final long overlap;
	public final HashMap<String, PatternMatch> detectionsByName;

	public TraceGroup(long startMs, long lengthMs, long overlapMs) {
		traces = new ArrayList<StationSonogram>();
		detectionsByName = new HashMap<String, PatternMatch>();			

		this.startTime = startMs;
		this.length = lengthMs;
		this.overlap = overlapMs;
	}
	
	public final StationSonogram getTrace(int index) {
		return traces.get(index);
	}
	
	/**
	 * A null match is ignored; a second match of the same type replaces the first.
	 */
	public final void addDetection(PatternMatch detection) {
		if (detection == null) {
			return;
		}
		this.detectionsByName.put(detection.type, detection);
	}
	
	public final PatternMatch getDetection(String name) {
		return this.detectionsByName.get(name);
	}

	@Override
	public final void fireChanged() {
		super.fireChanged();
	}

	
}
