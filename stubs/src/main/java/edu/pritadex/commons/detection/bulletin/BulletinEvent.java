// Stand-in for the suite's shared library: an event of a bulletin file, shown at its arrival on one SNS.
package edu.pritadex.commons.detection.bulletin;

import edu.pritadex.commons.detection.DetectionComment;
import edu.pritadex.commons.detection.SonoViewPick;
import edu.pritadex.commons.detection.marker.MarkedDetection;
import edu.pritadex.commons.detection.types.PointDetection;

import java.awt.Color;

public class BulletinEvent extends MarkedDetection implements PointDetection {
	private static final Color COLOR = new Color(0.2f, 0.4f, 1f);

	private final long sourceTimeMs;
	private final double latitude;
	private final double longitude;
	private final double depth;
	private final double magnitude;

	public BulletinEvent(String source, long sourceTimeMs, double latitude, double longitude, double depth,
			double magnitude, String station, long arrivalMs, String comment) {
		super(arrivalMs, 0, new SonoViewPick(arrivalMs, station), DetectionComment.create(comment), source);
		this.sourceTimeMs = sourceTimeMs;
		this.latitude = latitude;
		this.longitude = longitude;
		this.depth = depth;
		this.magnitude = magnitude;
	}

	public String getStation() {
		return pick.getTraceIDs()[0];
	}

	public long getSourceTimeMs() {
		return sourceTimeMs;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getDepth() {
		return depth;
	}

	public double getMagnitude() {
		return magnitude;
	}

	@Override
	public long getPointMs() {
		return startTimeMs;
	}

	@Override
	public Color getColor() {
		return COLOR;
	}

	@Override
	public String getLabel() {
		return String.format("M%.1f %s", magnitude, getStation());
	}
}
