// Stand-in for the suite's shared library: an analyst's event (window, pick, class, comment, user, trace-view state, amplitudes).
package edu.pritadex.commons.detection;

import edu.pritadex.commons.detection.marker.MarkedDetection;
import edu.pritadex.commons.detection.types.RangeDetection;

import java.awt.Color;
import java.util.LinkedList;
import java.util.List;

public class SonoViewDetection extends MarkedDetection implements RangeDetection {
	/** Message for each code of isValid(); code 0 is a valid event. */
	public static final List<String> VALIDITY_MESSAGES = List.of(
			"Event is valid.",
			"No event class chosen.",
			"Event window length must be positive.",
			"Event has no pick station.",
			"Pick time lies outside the event window.");

	private EventClass eventClass;
	private String userID;
	private long timeModifiedMs;
	private TraceViewState traceViewState;
	private TraceViewAmplitudeList amplitudes;

	public SonoViewDetection(long startTimeMs, long endTimeMs, SonoViewPick pick, String userID, long timeModifiedMs,
			DetectionComment comment, TraceViewState traceViewState, TraceViewAmplitudeList amplitudes) {
		super(startTimeMs, endTimeMs - startTimeMs, pick, comment, null);
		this.userID = userID;
		this.timeModifiedMs = timeModifiedMs;
		this.traceViewState = traceViewState;
		this.amplitudes = amplitudes;
		List<EventClass> classes = EventClass.getAll();
		this.eventClass = classes.isEmpty() ? null : classes.get(0);
	}

	/** @return 0 when valid, otherwise the index of the reason in VALIDITY_MESSAGES */
	public int isValid() {
		if (eventClass == null)
			return 1;
		if (durationMs <= 0)
			return 2;
		if (pick == null || pick.getTraceIDs() == null || pick.getTraceIDs().length == 0)
			return 3;
		if (pick.getTimeMs() < startTimeMs || pick.getTimeMs() > getEndTimeMs())
			return 4;
		return 0;
	}

	/** A copy whose pick, state and amplitude list can change without touching this event. */
	public SonoViewDetection deepclone() {
		TraceViewAmplitudeList amps = null;
		if (amplitudes != null) {
			amps = new TraceViewAmplitudeList();
			amps.setFreqmin(amplitudes.getFreqmin());
			amps.setFreqmax(amplitudes.getFreqmax());
			amps.setAmplitudes(new LinkedList<TraceViewAmplitude>(amplitudes.getAmplitudes()));
		}
		SonoViewDetection d = new SonoViewDetection(startTimeMs, getEndTimeMs(), pick == null ? null : pick.copy(), userID,
				timeModifiedMs, comment, traceViewState == null ? null : traceViewState.clone(), amps);
		d.eventClass = eventClass;
		return d;
	}

	public void setStartTimeMs(long startTimeMs) {
		this.startTimeMs = startTimeMs;
	}

	public void setDurationMs(long durationMs) {
		this.durationMs = durationMs;
	}

	public void setComment(String comment) {
		this.comment = DetectionComment.create(comment);
	}

	public EventClass getEventClass() {
		return eventClass;
	}

	public void setEventClass(EventClass eventClass) {
		this.eventClass = eventClass;
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public long getTimeModifiedMs() {
		return timeModifiedMs;
	}

	public void setTimeModifiedMs(long timeModifiedMs) {
		this.timeModifiedMs = timeModifiedMs;
	}

	public TraceViewState getTraceViewState() {
		return traceViewState;
	}

	public void setTraceViewState(TraceViewState traceViewState) {
		this.traceViewState = traceViewState;
	}

	public TraceViewAmplitudeList getAmplitudes() {
		return amplitudes;
	}

	public void setAmplitudes(TraceViewAmplitudeList amplitudes) {
		this.amplitudes = amplitudes;
	}

	/** One hue per event class number. */
	@Override
	public Color getColor() {
		int n = eventClass == null ? 0 : eventClass.number;
		return Color.getHSBColor((n * 0.17f) % 1f, 0.85f, 0.95f);
	}

	@Override
	public String getLabel() {
		return eventClass == null ? "event" : eventClass.name;
	}
}
