// Stand-in for the suite's shared library: a time axis with ticks and labels.
package edu.pritadex.commons.ui.time;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.event.ChangeListener;

import edu.pritadex.commons.ui.Selection;
import edu.pritadex.commons.util.TimeFormatter;
import edu.pritadex.commons.util.TimeGrid;

/**
 * Shows the time range [lower, upper] of its model across its width: a baseline on the aligned
 * edge, ticks at round times (at least 80 pixels apart; none when no step is that wide) and their
 * labels (the date for steps of a day and more, the time of day otherwise). Repaints when the
 * model changes.
 */
public abstract class JTimeAxis extends JComponent {
	private static final long serialVersionUID = 1L;

	public enum Alignment {
		/** Baseline at the top edge, labels below it. */
		NORTH,
		/** Baseline at the bottom edge, labels above it. */
		SOUTH
	}

	private static final long[] STEPS = { 1000, 2000, 5000, 10000, 15000, 30000, 60000, 120000, 300000,
			600000, 900000, 1800000, 3600000, 7200000, 10800000, 21600000, 43200000, 86400000,
			2 * 86400000L, 5 * 86400000L, 10 * 86400000L, 30 * 86400000L, 100 * 86400000L, 365 * 86400000L };
	private static final long DAY = 86400000L;
	private static final int TICK = 4;

	private final Alignment alignment;
	protected Selection model;
	private final ChangeListener repainter = e -> repaint();

	public JTimeAxis(Alignment alignment) {
		this.alignment = alignment;
	}

	/** The axis shows the model's bounds [lower, upper]. */
	public void setModel(Selection model) {
		if (this.model != null)
			this.model.removeChangeListener(repainter);
		this.model = model;
		if (model != null)
			model.addChangeListener(repainter);
		repaint();
	}

	/** x pixel of a time, inside the insets. */
	protected double toPixel(long time) {
		int left = getInsets().left, w = getWidth() - left - getInsets().right;
		long lo = model.getLowerMs(), hi = model.getUpperMs();
		return left + (double) (time - lo) / (hi - lo) * w;
	}

	@Override
	protected void paintComponent(Graphics g) {
		if (isOpaque()) {
			g.setColor(getBackground());
			g.fillRect(0, 0, getWidth(), getHeight());
		}
		paintTicks((Graphics2D) g);
	}

	protected void paintTicks(Graphics2D g) {
		if (model == null || model.getUpperMs() <= model.getLowerMs())
			return;
		int top = getInsets().top, bottom = getHeight() - getInsets().bottom - 1;
		int w = getWidth() - getInsets().left - getInsets().right;
		if (w <= 0)
			return;
		long lo = model.getLowerMs(), hi = model.getUpperMs();
		double span = (double) hi - lo;
		long step = 0;
		for (long s : STEPS) {
			if (s / span * w >= 80) {
				step = s;
				break;
			}
		}
		g.setColor(getForeground());
		FontMetrics fm = g.getFontMetrics();
		boolean north = alignment == Alignment.NORTH;
		int base = north ? top : bottom;
		g.drawLine(getInsets().left, base, getInsets().left + w, base);
		if (step == 0)
			return;
		for (long t = TimeGrid.align(lo, step); t <= hi; t += step) {
			if (t < lo)
				continue;
			int x = (int) Math.round(toPixel(t));
			g.drawLine(x, base, x, north ? base + TICK : base - TICK);
			String label = step >= DAY ? TimeFormatter.formatDate(t) : TimeFormatter.formatTime(t);
			int lx = Math.max(getInsets().left, Math.min(getInsets().left + w - fm.stringWidth(label), x - fm.stringWidth(label) / 2));
			g.drawString(label, lx, north ? base + TICK + fm.getAscent() : base - TICK - fm.getDescent());
		}
	}
}
