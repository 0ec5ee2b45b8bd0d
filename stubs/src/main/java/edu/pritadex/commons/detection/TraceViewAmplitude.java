// Stand-in for the suite's shared library: the peak-to-peak amplitude of one trace in the event window.
package edu.pritadex.commons.detection;

public class TraceViewAmplitude {
	private final String id;
	private final float value;

	public TraceViewAmplitude(String id, float value) {
		this.id = id;
		this.value = value;
	}

	public String getId() {
		return id;
	}

	public float getValue() {
		return value;
	}
}
