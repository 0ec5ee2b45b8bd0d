// Stand-in for the suite's shared library: one site of an SNS with its vertical and horizontal trace ids.
package edu.pritadex.commons.model;

public class Site {
	/** what a site's sonogram slot shows: its own trace (YES or its own position), another site's, their MEAN, or nothing */
	public enum SiteLabel {
		YES, NORTH, WEST, EAST, CENTER, AUX1, AUX2, AUX3, AUX4, MEAN, EMPTY
	}

	private final String traceZ;
	private final String traceNS;
	private final String traceEW;
	private final SiteLabel traceActive;

	public Site(String traceZ, String traceNS, String traceEW, SiteLabel traceActive) {
		this.traceZ = traceZ;
		this.traceNS = traceNS;
		this.traceEW = traceEW;
		this.traceActive = traceActive;
	}

	public String getTraceZ() {
		return traceZ;
	}

	public String getTraceNS() {
		return traceNS;
	}

	public String getTraceEW() {
		return traceEW;
	}

	public SiteLabel getTraceActive() {
		return traceActive;
	}
}
