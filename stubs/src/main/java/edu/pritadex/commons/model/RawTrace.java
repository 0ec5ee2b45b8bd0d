// Stand-in for the suite's shared library: a trace as read from the waveform store.
package edu.pritadex.commons.model;

public class RawTrace extends TraceData {
	public RawTrace() {
	}

	public RawTrace(SeismicTrace o) {
		super(o);
	}
}
