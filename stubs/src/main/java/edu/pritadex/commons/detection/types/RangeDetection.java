// Stand-in for the suite's shared library: an event drawn as its time window.
package edu.pritadex.commons.detection.types;

public interface RangeDetection {
}
