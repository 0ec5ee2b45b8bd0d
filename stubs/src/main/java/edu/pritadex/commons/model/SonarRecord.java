// Stand-in for the suite's shared library: a record of samples taken at a fixed rate from a start time.
package edu.pritadex.commons.model;

public abstract class SonarRecord {
	/** time of the first sample, in seconds since the epoch */
	public double startTime;
	/** samples per second */
	public float samplingRate;
	public int sampleCount;

	/** the trace id, e.g. "AB-CD-HHZ" */
	public abstract String getTraceId();

	/** seconds between two samples */
	public float getSampleInterval() {
		return 1f / samplingRate;
	}

	/** time of the last sample, in seconds: both ends are samples */
	public double getEndTime() {
		return startTime + (sampleCount - 1) * getSampleInterval();
	}
}
