// Stand-in for the suite's shared library: a pick, a time on one or more SNS (also stored in sonoview.xml).
package edu.pritadex.commons.detection;

public class SonoViewPick {
	private long timeMs;
	private String[] traceIDs = new String[0];

	public SonoViewPick() {
	}

	public SonoViewPick(long timeMs, String... traceIDs) {
		this.timeMs = timeMs;
		this.traceIDs = traceIDs;
	}

	public long getTimeMs() {
		return timeMs;
	}

	public void setTimeMs(long timeMs) {
		this.timeMs = timeMs;
	}

	public String[] getTraceIDs() {
		return traceIDs;
	}

	public void setTraceIDs(String... traceIDs) {
		this.traceIDs = traceIDs;
	}

	public SonoViewPick copy() {
		return new SonoViewPick(timeMs, traceIDs.clone());
	}
}
