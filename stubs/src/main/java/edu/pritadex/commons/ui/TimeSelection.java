// Stand-in for the suite's shared library: time-window selection model.
package edu.pritadex.commons.ui;

/**
 * A time window in milliseconds. The start is kept inside [lower, upper - duration] (at lower when
 * the window is longer than the bounds).
 */
public class TimeSelection extends ChangeModel implements Selection {

	private long start, duration, lower, upper, step;
	private long timeMs = -1;
	private boolean adjusting, pending;

	/** Empty window at 0, unbounded, step 1. */
	public TimeSelection() {
		this(0, 0, Long.MIN_VALUE, Long.MAX_VALUE, 1);
	}

	public TimeSelection(long start, long duration, long lower, long upper, long step) {
		this.lower = lower;
		this.upper = upper;
		this.step = step;
		this.duration = Math.max(0, duration);
		this.start = clamp(start);
	}

	private long clamp(long s) {
		long max = upper - duration;
		return Math.max(lower, Math.min(s, max));
	}

	private void changed() {
		if (adjusting) {
			pending = true;
		} else {
			fireChanged();
		}
	}

	@Override
	public long getStart() {
		return start;
	}

	@Override
	public void setStartMs(long start) {
		long s = clamp(start);
		if (s != this.start) {
			this.start = s;
			changed();
		}
	}

	@Override
	public long getDuration() {
		return duration;
	}

	@Override
	public void setDuration(long duration) {
		long d = Math.max(0, duration);
		if (d != this.duration) {
			this.duration = d;
			this.start = clamp(start);
			changed();
		}
	}

	@Override
	public long getEnd() {
		return start + duration;
	}

	@Override
	public long getLowerMs() {
		return lower;
	}

	@Override
	public long getUpperMs() {
		return upper;
	}

	@Override
	public long getStepMs() {
		return step;
	}

	@Override
	public void setRange(long start, long duration, long lower, long upper, long step, boolean adjusting) {
		this.lower = lower;
		this.upper = upper;
		this.step = step;
		this.duration = Math.max(0, duration);
		this.start = clamp(start);
		this.adjusting = adjusting;
		changed();
	}

	/** Takes over the other window's start, duration, bounds and step. */
	@Override
	public void syncFrom(Selection other) {
		setRange(other.getStart(), other.getDuration(), other.getLowerMs(), other.getUpperMs(), other.getStepMs(),
				adjusting);
	}

	/** Marker time inside the window, -1 for none. */
	@Override
	public void setTimeMs(long time) {
		if (time != timeMs) {
			timeMs = time;
			changed();
		}
	}

	/** Ending an adjustment reports the changes made during it as one event. */
	@Override
	public void setAdjusting(boolean adjusting) {
		this.adjusting = adjusting;
		if (!adjusting && pending) {
			pending = false;
			fireChanged();
		}
	}

	@Override
	public String toString() {
		return "[" + start + " +" + duration + " in " + lower + ".." + upper + " step " + step + "]";
	}
}
