// Stand-in for the suite's shared library: an event with a marker time on the stations it was picked on.
package edu.pritadex.commons.detection.marker;

import edu.pritadex.commons.detection.Detection;
import edu.pritadex.commons.detection.DetectionComment;
import edu.pritadex.commons.detection.SonoViewPick;

import java.util.Arrays;

public abstract class MarkedDetection extends Detection {

	protected MarkedDetection(long startTimeMs, long durationMs, SonoViewPick pick, DetectionComment comment, String source) {
		super(startTimeMs, durationMs, pick, comment, source);
	}

	/** @return the pick time when the pick lies on the given SNS id, otherwise null */
	public Long getMarker(String id) {
		if (pick == null || pick.getTraceIDs() == null || !Arrays.asList(pick.getTraceIDs()).contains(id))
			return null;
		return pick.getTimeMs();
	}
}
