package edu.pritadex.sonoview.display;

import edu.pritadex.commons.model.SNS;
import edu.pritadex.commons.ui.sonogram.SonogramResult;
import edu.pritadex.commons.ui.sonogram.StationSonogram;

/**
 * Builds sonogram traces and annotations for the display.
 */
public interface TraceFactory {

	/**
	 * Creates a trace for the given time window.
	 * 
	 * @param startTime
	 * @param durationMs
	 * @param sns
	 */
	StationSonogram createTrace(long startTime, long durationMs, SNS sns);

	SonogramResult createAnnotation(double start, double length,
			String traceId);
	
}
