// Stand-in for the suite's shared library: the four component sonograms of one SNS over one time window.
package edu.pritadex.commons.ui.sonogram;

import edu.pritadex.commons.model.SNS;

public interface StationSonogram {

	void setSonograms(SonogramResult west, SonogramResult north, SonogramResult center, SonogramResult east);

	/** true when all four component sonograms are present */
	boolean isComplete();

	void setSource(SNS sns);

	SNS getSns();

	double getStartSec();

	double getEndSec();
}
