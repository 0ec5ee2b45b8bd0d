// Stand-in for the suite's shared library: time-window selection model.
package edu.pritadex.commons.ui;

import javax.swing.event.ChangeListener;

/**
 * A time window in milliseconds: start and duration inside the bounds [lower, upper], a step (for
 * paging) and a marker time. Changes are reported to change listeners; between setAdjusting(true)
 * and setAdjusting(false) they are collected into one event.
 */
public interface Selection {

	long getStart();

	void setStartMs(long start);

	long getDuration();

	void setDuration(long duration);

	long getEnd();

	long getLowerMs();

	long getUpperMs();

	long getStepMs();

	void setRange(long start, long duration, long lower, long upper, long step, boolean adjusting);

	void syncFrom(Selection other);

	void setTimeMs(long time);

	void setAdjusting(boolean adjusting);

	void addChangeListener(ChangeListener l);

	void removeChangeListener(ChangeListener l);
}
