// Stand-in for the suite's shared library: the four component sonograms of one SNS over one time window.
package edu.pritadex.commons.ui.sonogram;

import edu.pritadex.commons.model.SNS;

public class StationSonogramImpl implements StationSonogram {
	/** west, north, center, east */
	final SonogramResult[] sonograms = new SonogramResult[4];
	private SNS sns;

	@Override
	public void setSonograms(SonogramResult west, SonogramResult north, SonogramResult center, SonogramResult east) {
		sonograms[0] = west;
		sonograms[1] = north;
		sonograms[2] = center;
		sonograms[3] = east;
	}

	@Override
	public boolean isComplete() {
		for (SonogramResult s : sonograms) {
			if (s == null || s.levels == null)
				return false;
		}
		return true;
	}

	@Override
	public void setSource(SNS sns) {
		this.sns = sns;
	}

	@Override
	public SNS getSns() {
		return sns;
	}

	/** earliest start of the component sonograms */
	@Override
	public double getStartSec() {
		double start = Double.NaN;
		for (SonogramResult s : sonograms) {
			if (s != null && (Double.isNaN(start) || s.startSec < start))
				start = s.startSec;
		}
		return start;
	}

	/** latest end of the component sonograms */
	@Override
	public double getEndSec() {
		double end = Double.NaN;
		for (SonogramResult s : sonograms) {
			if (s != null && (Double.isNaN(end) || s.endSec > end))
				end = s.endSec;
		}
		return end;
	}
}
