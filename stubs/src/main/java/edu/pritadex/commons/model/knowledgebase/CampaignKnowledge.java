// Stand-in for the suite's shared library: the campaign of a knowledgebase (time span, processing rate).
package edu.pritadex.commons.model.knowledgebase;

public class CampaignKnowledge {
	private final long campaignEpochStart;
	private final long campaignEpochEnd;
	private final float resamplingMode;
	private final float globalSamplerate;

	public CampaignKnowledge(long campaignEpochStart, long campaignEpochEnd, float resamplingMode, float globalSamplerate) {
		this.campaignEpochStart = campaignEpochStart;
		this.campaignEpochEnd = campaignEpochEnd;
		this.resamplingMode = resamplingMode;
		this.globalSamplerate = globalSamplerate;
	}

	/** campaign start, in ms since the epoch */
	public long getCampaignEpochStart() {
		return campaignEpochStart;
	}

	/** campaign end, in ms since the epoch */
	public long getCampaignEpochEnd() {
		return campaignEpochEnd;
	}

	/** the processing rate in Hz that selects the sonogram scale (ResamplingModes.forMode) */
	public float getResamplingMode() {
		return resamplingMode;
	}

	/** the rate in Hz at which traces are fetched for sonograms and the trace view */
	public float getGlobalSamplerate() {
		return globalSamplerate;
	}
}
