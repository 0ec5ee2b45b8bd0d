// Stand-in for the suite's shared library: an event on the sonograms (window, pick, comment, source).
package edu.pritadex.commons.detection;

import java.awt.Color;

public abstract class Detection implements Comparable<Detection> {
	protected long startTimeMs;
	protected long durationMs;
	protected SonoViewPick pick;
	protected DetectionComment comment;
	/** Name of the bulletin the event comes from; null for the analyst's own events. */
	protected final String source;

	protected Detection(long startTimeMs, long durationMs, SonoViewPick pick, DetectionComment comment, String source) {
		this.startTimeMs = startTimeMs;
		this.durationMs = durationMs;
		this.pick = pick;
		this.comment = comment;
		this.source = source;
	}

	public long getStartTimeMs() {
		return startTimeMs;
	}

	public long getDurationMs() {
		return durationMs;
	}

	public long getEndTimeMs() {
		return startTimeMs + durationMs;
	}

	/** The onset: the pick time, or the start when there is no pick. */
	public long getIndexTimeMs() {
		return pick != null ? pick.getTimeMs() : startTimeMs;
	}

	public SonoViewPick getPick() {
		return pick;
	}

	public String getComment() {
		return comment == null ? "" : comment.toString();
	}

	public String getSource() {
		return source;
	}

	public boolean isBulletinEntry() {
		return source != null;
	}

	public abstract Color getColor();

	public abstract String getLabel();

	@Override
	public int compareTo(Detection o) {
		return Long.compare(getIndexTimeMs(), o.getIndexTimeMs());
	}
}
