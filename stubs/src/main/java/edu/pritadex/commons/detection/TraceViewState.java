// Stand-in for the suite's shared library: the trace view's filter, gain and shown traces of an event.
package edu.pritadex.commons.detection;

public class TraceViewState {
	public enum FilterType { NONE, FIRST, SECOND, THIRD, FOURTH, FIFTH }

	public FilterType filter = FilterType.NONE;
	public int gainStep = 0;
	public boolean commonScaling = false;
	public boolean showAuxTraces = true;
	public boolean showHorizontalTraces = true;

	@Override
	public TraceViewState clone() {
		TraceViewState s = new TraceViewState();
		s.filter = filter;
		s.gainStep = gainStep;
		s.commonScaling = commonScaling;
		s.showAuxTraces = showAuxTraces;
		s.showHorizontalTraces = showHorizontalTraces;
		return s;
	}
}
