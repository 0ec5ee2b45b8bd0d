// Stand-in for the suite's shared library: a trace whose samples can be replaced and which can be copied.
package edu.pritadex.commons.model;

public class Trace extends RawTrace implements Cloneable {
	public Trace() {
	}

	public Trace(SeismicTrace o) {
		super(o);
	}

	/** replaces the samples; the sample count follows */
	public void setData(float[] data) {
		this.data = data;
		sampleCount = data.length;
	}

	/** a copy with its own sample array */
	public Trace copy() throws CloneNotSupportedException {
		Trace t = (Trace) clone();
		if (data != null)
			t.data = data.clone();
		return t;
	}
}
