// Stand-in for the suite's shared library: a panel showing one station sonogram with its selection.
package edu.pritadex.commons.ui.sonogram;

import edu.pritadex.commons.themes.ThemeManager;
import edu.pritadex.commons.ui.Selection;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import javax.swing.JPanel;
import javax.swing.event.ChangeListener;

/**
 * Paints the four component sonograms of a station sonogram (west, north, center, east, top to
 * bottom) and maps pixels to times: pixel i of the content area shows the time
 * scale.start + i * scale.step (ms). The mapped time span is the view window when it has a
 * length, else the span of the station sonogram.
 */
public class SonogramPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	/** Pixel-to-time mapping of the content area. */
	public static final class Scale {
		/** time of pixel 0 in ms */
		public final long start;
		/** ms per pixel */
		public final long step;
		/** number of pixels */
		public final int size;

		Scale(long start, long step, int size) {
			this.start = start;
			this.step = step;
			this.size = size;
		}
	}

	/** Draws the selection as a shaded span with edge lines. */
	public final class SelectionOverlay {
		private int lineWidth = 1;

		public void setLineWidth(int lineWidth) {
			this.lineWidth = lineWidth;
		}

		void paint(Graphics2D g) {
			if (selection == null)
				return;
			Rectangle2D r = getBounds(selection);
			if (r == null)
				return;
			boolean[] clip = getClipFlags(selection);
			Color c = ThemeManager.getInstance().theme.getHighlightColor();
			g.setComposite(AlphaComposite.SrcOver);
			g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 60));
			g.fill(r);
			g.setColor(c);
			int y = (int) r.getY();
			int h = (int) r.getHeight();
			if (!clip[0])
				g.fillRect((int) r.getX(), y, lineWidth, h);
			if (!clip[1])
				g.fillRect((int) r.getMaxX() - lineWidth, y, lineWidth, h);
		}
	}

	/** A vertical line at the pixel of a time, e.g. the time under the mouse. */
	public final class TimeMarker {
		private int index = -1;
		private int width = 1;

		/**
		 * Marks the pixel of timeMs on a scale of size pixels starting at start with step ms per
		 * pixel, width pixels wide; outside the scale nothing is marked. Repaints unless adjusting.
		 */
		public void update(long timeMs, long step, long start, int size, int width, boolean adjusting) {
			long i = step > 0 ? Math.floorDiv(timeMs - start, step) : -1;
			index = (i >= 0 && i < size) ? (int) i : -1;
			this.width = width;
			if (!adjusting)
				repaint();
		}

		void paint(Graphics2D g) {
			if (index < 0)
				return;
			Rectangle area = contentArea();
			g.setComposite(AlphaComposite.SrcOver);
			g.setColor(ThemeManager.getInstance().theme.getMarkerColor());
			g.fillRect(area.x + index, area.y, width, area.height);
		}
	}

	public Selection selection;
	private Selection viewWindow;
	public StationSonogram source;
	protected Scale scale = new Scale(0, 1, 0);
	/** colour of the row's label and pick */
	public Color traceColor = ThemeManager.getInstance().theme.getLineColor();
	/** composite the sonogram cells are painted with */
	public Composite composite = AlphaComposite.SrcOver;
	public int selectionLineWidth = 1;
	public final SelectionOverlay selectionOverlay = new SelectionOverlay();
	protected final TimeMarker timeMarker = new TimeMarker();
	private SonogramPainter painter;

	private final ChangeListener selectionListener = e -> repaint();
	private final ChangeListener windowListener = e -> {
		updateScale();
		repaint();
	};

	public SonogramPanel() {
		setBackground(Color.WHITE);
		// Not opaque, so a repaint of this panel runs through its parent, which draws the event markers on top.
		setOpaque(false);
	}

	public void setPainter(SonogramPainter painter) {
		this.painter = painter;
		repaint();
	}

	/** Shows the station sonogram; its columns and rows set the minimum size (2 px per row). */
	public void setTrace(StationSonogram trace) {
		this.source = trace;
		int columns = 0, rows = 0;
		if (trace instanceof StationSonogramImpl) {
			for (SonogramResult s : ((StationSonogramImpl) trace).sonograms) {
				if (s != null && s.levels != null && s.levels.length > 0) {
					columns = Math.max(columns, s.levels[0].length);
					rows = Math.max(rows, s.levels.length);
				}
			}
		}
		Insets in = getInsets();
		Dimension size = new Dimension(columns + in.left + in.right, 4 * 2 * rows + in.top + in.bottom);
		setMinimumSize(size);
		setPreferredSize(size);
		updateScale();
		repaint();
	}

	public void setSelection(Selection selection) {
		if (this.selection != null)
			this.selection.removeChangeListener(selectionListener);
		this.selection = selection;
		if (selection != null)
			selection.addChangeListener(selectionListener);
		repaint();
	}

	public void setViewWindow(Selection viewWindow) {
		if (this.viewWindow != null)
			this.viewWindow.removeChangeListener(windowListener);
		this.viewWindow = viewWindow;
		if (viewWindow != null)
			viewWindow.addChangeListener(windowListener);
		updateScale();
		repaint();
	}

	@Override
	public void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		updateScale();
	}

	private void updateScale() {
		Rectangle area = contentArea();
		long start = 0, end = 0;
		if (viewWindow != null && viewWindow.getDuration() > 0) {
			start = viewWindow.getStart();
			end = viewWindow.getEnd();
		} else if (source != null) {
			start = Math.round(source.getStartSec() * 1000);
			end = Math.round(source.getEndSec() * 1000);
		}
		int size = Math.max(area.width, 0);
		// Rounded up, so the whole span fits into the pixels.
		long step = size > 0 ? Math.max(1, (end - start + size - 1) / size) : 1;
		scale = new Scale(start, step, size);
	}

	Rectangle contentArea() {
		Insets in = getInsets();
		return new Rectangle(in.left, in.top, getWidth() - in.left - in.right, getHeight() - in.top - in.bottom);
	}

	/** x of a time in ms */
	double xOf(double timeMs) {
		return getInsets().left + (timeMs - scale.start) / scale.step;
	}

	/** Pixel index of the content area under the point, held inside the scale. */
	public int indexAt(Point point) {
		int index = point.x - getInsets().left;
		return Math.max(0, Math.min(index, scale.size - 1));
	}

	/**
	 * Screen rectangle of a time span, cut to the shown time span and as high as the content
	 * area; null when the span lies outside.
	 */
	public Rectangle2D getBounds(Selection span) {
		long viewStart = scale.start;
		long viewEnd = scale.start + scale.size * scale.step;
		long start = span.getStart();
		long end = span.getEnd();
		if (scale.size <= 0 || end < viewStart || start > viewEnd)
			return null;
		double x0 = xOf(Math.max(start, viewStart));
		double x1 = xOf(Math.min(end, viewEnd));
		Rectangle area = contentArea();
		// At least one pixel wide, so a point in time stays visible.
		return new Rectangle2D.Double(x0, area.y, Math.max(1, x1 - x0), area.height);
	}

	/** Whether the span's start (0) and end (1) lie outside the shown time span. */
	public boolean[] getClipFlags(Selection span) {
		long viewEnd = scale.start + scale.size * scale.step;
		return new boolean[] { span.getStart() < scale.start, span.getEnd() > viewEnd };
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setColor(getBackground());
		g2.fillRect(0, 0, getWidth(), getHeight());
		if (painter != null && source != null) {
			if (composite != null)
				g2.setComposite(composite);
			painter.paint(g2, this);
		}
		selectionOverlay.paint(g2);
		timeMarker.paint(g2);
		g2.dispose();
	}
}
