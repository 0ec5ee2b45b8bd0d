// Stand-in for the suite's shared library: a seismic trace's metadata (id, label, channel, gain, rates).
package edu.pritadex.commons.model;

public class SeismicTrace extends SonarRecord {
	/** the part of the id in front of the channel, e.g. "AB-CD-", or "MEAN" for a computed trace */
	public String label;
	/** the channel, e.g. "HHZ" */
	public String channel;
	public float gain = 1f;
	/** rate of the stored data before resampling */
	public float nativeSampleRate;
	/** number of stored samples the trace was cut from */
	public int rawSampleCount;

	public SeismicTrace() {
	}

	/** copies the metadata of the given trace */
	public SeismicTrace(SeismicTrace o) {
		label = o.label;
		channel = o.channel;
		gain = o.gain;
		nativeSampleRate = o.nativeSampleRate;
		rawSampleCount = o.rawSampleCount;
		startTime = o.startTime;
		samplingRate = o.samplingRate;
		sampleCount = o.sampleCount;
	}

	/** label followed by channel */
	@Override
	public String getTraceId() {
		return (label == null ? "" : label) + (channel == null ? "" : channel);
	}
}
