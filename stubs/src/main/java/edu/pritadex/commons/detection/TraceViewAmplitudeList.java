// Stand-in for the suite's shared library: the amplitudes of an event with the filter band they were read in.
package edu.pritadex.commons.detection;

import java.util.LinkedList;

public class TraceViewAmplitudeList {
	private float freqmin = Float.NaN;
	private float freqmax = Float.NaN;
	private LinkedList<TraceViewAmplitude> amplitudes = new LinkedList<TraceViewAmplitude>();

	public float getFreqmin() {
		return freqmin;
	}

	public void setFreqmin(float freqmin) {
		this.freqmin = freqmin;
	}

	public float getFreqmax() {
		return freqmax;
	}

	public void setFreqmax(float freqmax) {
		this.freqmax = freqmax;
	}

	public LinkedList<TraceViewAmplitude> getAmplitudes() {
		return amplitudes;
	}

	public void setAmplitudes(LinkedList<TraceViewAmplitude> amplitudes) {
		this.amplitudes = amplitudes;
	}
}
