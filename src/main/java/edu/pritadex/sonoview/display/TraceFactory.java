package edu.pritadex.sonoview.display;

import edu.pritadex.commons.model.SNS;
import edu.pritadex.commons.ui.sonogram.SonogramResult;
import edu.pritadex.commons.ui.sonogram.StationSonogram;

/**
 * Builds the station sonograms and the single-trace sonograms for the display.
 */
public interface TraceFactory {

	/**
	 * Creates the station sonogram of an SNS for the given time window.
	 * 
	 * @param startTime
	 * @param durationMs
	 * @param sns
	 */
	StationSonogram createStationSonogram(long startTime, long durationMs, SNS sns);

	SonogramResult createTraceSonogram(double start, double length,
			String traceId);
	
}
