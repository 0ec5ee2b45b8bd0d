// Stand-in for the suite's shared library: an event drawn as a line at one time.
package edu.pritadex.commons.detection.types;

public interface PointDetection {
	long getPointMs();
}
