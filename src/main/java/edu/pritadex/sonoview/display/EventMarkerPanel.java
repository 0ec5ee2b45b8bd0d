/*
 * Draws event markers as overlays on a vertical stack of DetectionPanel rows, one row per trace of
 * the current TraceGroup. setModel calls rebuildRows, which resizes the row list, keeps the events
 * whose time span overlaps the first trace in visibleEvents, and gives each row the events that
 * carry a marker for its station. paint then draws range, point, hovered, selection and
 * matched-pattern markers, and turns times into pixels through the first row's getBounds and
 * getClipFlags. Mouse movement over the panel or its rows sets hoveredEvent, and a shared guarded
 * listener keeps viewWindow and axisModel in step.
 */
package edu.pritadex.sonoview.display;

import edu.pritadex.commons.detection.Detection;
import edu.pritadex.commons.detection.marker.MarkedDetection;
import edu.pritadex.commons.detection.types.PointDetection;
import edu.pritadex.commons.detection.types.RangeDetection;
import edu.pritadex.commons.suite.EventFileManager;
import edu.pritadex.commons.suite.SuiteManager;
import edu.pritadex.commons.themes.ThemeManager;
import edu.pritadex.commons.suite.EventWindowModel;
import edu.pritadex.commons.ui.Selection;
import edu.pritadex.commons.ui.TimeSelection;
import edu.pritadex.commons.util.Log;
import edu.pritadex.commons.util.TimeFormatter;
import edu.pritadex.sonoview.SonoViewManager;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Draws event markers over a column of detection rows.
 */
public final class EventMarkerPanel extends ModelPanelBase {
	private static final long serialVersionUID = -363762163563298004L;

	/**
	 * Holds the last value given to setHighlighted, so a repeated call with the same value returns
	 * without touching the rows.
	 */
	private boolean highlighted = false;

	/**
	 * Creates an empty group.
	 */
	public EventMarkerPanel() {
		// Events are always read from the suite-wide event file manager, not from the model.
		eventFiles = SuiteManager.INSTANCE.getEventFileManager();
		
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		// One listener serves both selections; it tells them apart by the event source.
		viewWindow.addChangeListener(windowListener);
		axisModel.addChangeListener(windowListener);
		((EventWindowModel)SuiteManager.INSTANCE.getGlobalEventWindowModel()).addPropertyChangeListener("eventMarkers",
				new PropertyChangeListener() {
					@Override
					public void propertyChange(PropertyChangeEvent evt) {
						// rebuildRows reads getModel() at once, so a marker change before any
						// model is set is ignored.
						if (getModel() != null)
							rebuildRows();
					}
		});
		
		addMouseMotionListener(new MouseMotionListener() {
			@Override
			public void mouseMoved(MouseEvent e) {
				// Hit test: an event counts as hovered when the pointer lies in the first 20
				// pixels to the right of its start on the first row; the first such event in
				// visibleEvents wins.
				Detection hovered = null;
				for (Detection event : visibleEvents) {
					DetectionPanel plot = rows.get(0);
					if (plot == null)
						break;
					long evt_ms = event.getStartTimeMs();
					// A zero or negative duration becomes 1 ms, so getBounds still gets a
					// non-empty span.
					long edt_ms = (int) Math.max(event.getDurationMs(), 1);
					TimeSelection evs = new TimeSelection(evt_ms, edt_ms, evt_ms, evt_ms + edt_ms, 1);
					Rectangle2D bnds = plot.getBounds(evs);
					if (e.getPoint().getX() > bnds.getMinX() && e.getPoint().getX() < bnds.getMinX() + 20) {
						hovered = event;
						break;
					}
				}
				// Repaints only when the hovered event changes, not on every mouse move.
				if (hovered != hoveredEvent) {
					hoveredEvent = hovered;
					repaint();
				}
			}
			@Override
			public void mouseDragged(MouseEvent e) {}
		});
	}

	/**
	 * Labels on every existing row follow the flag; rows created later by rebuildRows are not
	 * updated here.
	 */
	public void setHighlighted(boolean highlighted) {
		if (highlighted == this.highlighted)
			return;

		this.highlighted = highlighted;
		for (DetectionPanel row : rows) {
			row.setShowLabel(this.highlighted);
		}
	}

	// ------------------------------------------------------------------------
	// row/marker creation/deletion

	private EventFileManager eventFiles;

	/**
	 * Index i matches trace i of the model; paint and the hit test use only rows.get(0) for the
	 * time-to-pixel mapping.
	 */
	final ArrayList<DetectionPanel> rows = new ArrayList<DetectionPanel>();
	
	/**
	 * Replaced, not changed in place, by each rebuild; it is empty when the model has no traces.
	 */
	List<Detection> visibleEvents = new ArrayList<Detection>();
	
	/**
	 * Set by the panel's mouseMoved handler and cleared by rowMouseHandler.mouseExited; non-null
	 * means paint draws its label.
	 */
	Detection hoveredEvent = null;

	/**
	 * Whenever the view window of this panel changes, sync that change to the
	 * axis model.
	 * 
	 * A guard avoids an infinite loop.
	 */
	final Selection viewWindow = new TimeSelection();
	/**
	 * The updating flag stops re-entry while the listener's own changes fire further change
	 * events.
	 */
	private ChangeListener windowListener = new ChangeListener() {
		private boolean updating = false;

		@Override
		public void stateChanged(ChangeEvent e) {
			if (updating)
				return;

			updating = true;
			// A change to viewWindow is copied into axisModel; a change to the axis instead calls
			// setTimeMs(-1) on viewWindow.
			if (e.getSource() == viewWindow)
				axisModel.syncFrom(viewWindow);
			else
				viewWindow.setTimeMs(-1);

			updating = false;
		}
	};

	/**
	 * Must run only with a non-null model. Order: strip listeners, fit the row count, filter
	 * events, then set up each row.
	 */
	final void rebuildRows() {
		// Removes every change listener on the model, including the repaint listeners of earlier
		// rebuilds, so after a rebuild each row has exactly one.
		for (ChangeListener listener : getModel().getChangeListeners()) {
			getModel().removeChangeListener(listener);
		}
		
		TraceGroup model = super.getModel();
		
		// initialize or resize to the proper number of rows
		for (int i = rows.size() - 1; i >= model.traces.size(); i--) {
			// Surplus rows are taken off the end of the list and out of the panel's children
			// together.
			remove(rows.remove(i));
		}
		for (int i = rows.size(); i < model.traces.size(); i++) {
			DetectionPanel row = new DetectionPanel(this);

			row.addMouseListener(rowMouseHandler);
			row.addMouseMotionListener(rowMouseHandler);
			// Hands mouse moves over a row back to this panel, so the hover test also works over
			// the rows.
			row.addMouseMotionListener(new MouseMotionListener() {
				@Override
				public void mouseMoved(MouseEvent e) {
					EventMarkerPanel.this.dispatchEvent(e);
				}
				@Override
				public void mouseDragged(MouseEvent e) {}
			});

			row.setBorder(BorderFactory.createEmptyBorder(1, 0, 0, 0));
			rows.add(row);
		}
		
		// Adds only rows not yet children, which relies on the child count matching the row list's
		// prefix.
		for (int i = getComponentCount(); i < model.traces.size(); i++) {
			add(rows.get(i));
		}

		// A model without traces has no time span, so no event is visible.
		if (model.traces.isEmpty()) {
			visibleEvents = new ArrayList<Detection>();
			return;
		}

		// The first trace's span serves as the visible range for every row.
		double sttSec = model.getTrace(0).getStartSec();
		double endSec = model.getTrace(0).getEndSec();
		
		// keep the events that overlap the time span of the first trace
		List<Detection> list = new ArrayList<Detection>();
		for (Detection event : eventFiles.getDetections()) {
			boolean include = true;
			double indexMs = event.getIndexTimeMs();
			double endMs = event.getEndTimeMs();
			
			// Keeps an event when its index time is at most the span end and its end time is at
			// least the span start; for a 10–20 s trace, index 19500 ms with end 25000 ms is kept,
			// index 21000 ms is not.
			if (indexMs > endSec * 1000)
				include = false;
			else if (endMs < sttSec * 1000) 
				include = false;
			
			if (include)
				list.add(event);
		}
		
		visibleEvents = list;
		
		for (int i = 0; i < model.traces.size(); i++) {
			DetectionPanel row = rows.get(i);
			row.setTrace(model.getTrace(i));
			// the listeners were stripped above: each row repaints again when its model changes
			model.addChangeListener(e -> row.repaint());

			// only events carrying a marker for this row's station
			row.detections = new ArrayList<Detection>();
			// A row shows only MarkedDetection events that have a marker under this row's station
			// ID.
			String id = row.source.getSns().getID();
			for (Detection event : visibleEvents) {
				if (event instanceof MarkedDetection && ((MarkedDetection) event).getMarker(id) != null)
					row.detections.add(event);
			}

			row.setSelection(selectionModel);
			row.setViewWindow(viewWindow);
			row.traceColor = ThemeManager.getInstance().theme.getLineColor();

			row.composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f);
			row.repaint();

			// Fires the property change with the old and new width, so listeners of that property
			// hear the change to 2.
			int oldLineWidth = row.selectionLineWidth;
			row.selectionLineWidth = 2;
			row.selectionOverlay.setLineWidth(row.selectionLineWidth);
			row.repaint();
			row.firePropertyChange("selectionLineWidth", oldLineWidth, row.selectionLineWidth);
		}
	}
	
	/**
	 * Clears the hovered event when the mouse leaves a row.
	 */
	private final MouseAdapter rowMouseHandler = new MouseAdapter() {
		@Override
		public void mouseEntered(MouseEvent e) {
		}

		@Override
		public void mouseExited(MouseEvent e) {
			// Leaving a row clears the hover even when the pointer moves straight into another
			// row.
			hoveredEvent = null;
			repaint();
		}
	};

	// ------------------------------------------------------------------------
	// rendering

	/** OVERRIDE */
	@Override
	public void paint(Graphics g) {
		// Children paint first, so the markers below are drawn on top of the rows.
		super.paint(g);
		// Without rows (no model, or one without traces) there is no time scale to draw on.
		if (rows.isEmpty())
			return;

		Graphics2D g2d = (Graphics2D) g.create();

		// When this setting is false, events with a non-null source are skipped, and only
		// sourceless events are drawn.
		boolean showOnlySonoMarkers = SonoViewManager.getInstance().getSonoViewConfigStore().configuration.getShowMarkers();
		for (Detection event : visibleEvents) {
			if (event.getSource() != null && !showOnlySonoMarkers)
				continue;
			
			if (event instanceof RangeDetection) {
				Color color = (event.getColor());
				long evt_ms = (event.getStartTimeMs());
				long edt_ms = (event.getDurationMs());
				drawMarker(g2d, color, evt_ms, edt_ms, true);
			}
			
			if (event instanceof PointDetection) {
				Color color = (event.getColor());
				long evt_ms = ((PointDetection) event).getPointMs();
				// A point event becomes a 3 ms wide column over the whole panel height, measured
				// on the first row.
				Rectangle2D bnds = rows.get(0).getBounds(new TimeSelection(evt_ms, 3, evt_ms, evt_ms + 3, 1));
				if (bnds == null)
					continue;
				else {
					int x = (int) bnds.getMinX();
					int width = (int) bnds.getWidth();
					int height = getHeight();

					g2d.setColor(color);
					g2d.fillRect(x, 0, width, height);
				}
			}
		}

		// The hovered event's label sits at its index time near the bottom edge.
		if (hoveredEvent != null) {
			Detection event = hoveredEvent;
			Color color = hoveredEvent.getColor();
			DetectionPanel plot = rows.get(0);
			if (plot != null) {
				if (event != null) {
					long evi_ms = event.getIndexTimeMs();

					TimeSelection evs = new TimeSelection(evi_ms, 1, evi_ms, evi_ms + 1, 1);

					Rectangle2D bnds = plot.getBounds(evs);

					Font font = g2d.getFont();
					g2d.setFont(font.deriveFont(Font.BOLD, 14f));
					g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
					g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
					g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
					if (event != null && bnds != null) {
						String text = (event.getLabel());
						g2d.setColor(Color.LIGHT_GRAY);
						// A light gray copy one pixel right and down, then the colored text, gives
						// the label a shadow.
						g2d.drawString(text, (int) bnds.getX() + 5, getHeight() - 9);

						g2d.setColor(color);
						g2d.drawString(text, (int) bnds.getX() + 4, getHeight() - 10);
					}
				}
			}
		}
		
		Selection sel = selectionModel;

		// The red selection range and the pattern and time labels below are drawn only while the
		// trace view is visible or the hypo line is running.
		if (SonoViewManager.getInstance().isTraceViewVisible() || SuiteManager.INSTANCE.isHypoLineRunning()) {
			drawMarker(g2d, Color.RED, sel.getStart(), (int) sel.getDuration(), false);
			
			// matched pattern marker
			
			Detection event = SonoViewManager.getInstance().currentPattern;
			// The matched pattern gets corner brackets: a 9×3 and a 3×6 block at the top and
			// bottom of each edge that is not clipped.
			if (event instanceof RangeDetection) {
				Color color = event.getColor();
				long evt_ms = event.getStartTimeMs();
				long edt_ms = event.getDurationMs();
				
				int x, width, height;

				int edi = (int) Math.max(edt_ms, 1);
				DetectionPanel plot = rows.get(0);
				TimeSelection evs = new TimeSelection(evt_ms, edi, evt_ms, evt_ms + edi, 1);
				Rectangle2D bnds = plot.getBounds(evs);
				if (bnds != null) {
					// A true flag at index 0 or 1 suppresses the start or end edge decoration.
					boolean[] boundsTest = plot.getClipFlags(evs);
					x = (int) bnds.getMinX();
					width = (int) bnds.getWidth();
					height = getHeight();

					g2d.setColor(color);
					if (!boundsTest[0]) {
						g2d.fillRect(x, 0, 9, 3);
						g2d.fillRect(x, 0, 3, 6);
						g2d.fillRect(x, height - 3, 9, 3);
						g2d.fillRect(x, height - 6, 3, 6);
					}
					if (!boundsTest[1]) {
						g2d.fillRect(x + width - 9, 0, 9, 3);
						g2d.fillRect(x + width - 3, 0, 3, 6);
						g2d.fillRect(x + width - 9, height - 3, 9, 3);
						g2d.fillRect(x + width - 3, height - 6, 3, 6);
					}
				}
			}

			// current hypo manager selection range label

			if (Log.isEnabled()) {
				// Only with logging enabled, the selection start is printed at the top left of the
				// range and its end at the bottom right.
				Font font = g2d.getFont();
				g2d.setFont(font.deriveFont(Font.BOLD));
				g2d.setColor(Color.RED.darker());

				long evi_ms = sel.getStart();
				long edi_ms = sel.getDuration();

				int x, width, height;

				// An empty selection is drawn as 1000 ms wide, so its labels still get a position.
				int edi = (edi_ms < 1) ? 1000 : (int) Math.min(edi_ms, Integer.MAX_VALUE);
				DetectionPanel plot = rows.get(0);
				TimeSelection evs = new TimeSelection(evi_ms, edi, evi_ms, evi_ms + edi, 1);
				Rectangle2D bnds = plot.getBounds(evs);
				if (bnds != null) {
					boolean[] boundsTest = plot.getClipFlags(evs);
					x = (int) bnds.getMinX();
					width = (int) bnds.getWidth();
					height = getHeight();

					FontMetrics fontMetrics = g2d.getFontMetrics();

					if (!boundsTest[0])
						g2d.drawString("<" + TimeFormatter.format(evi_ms), x + 3,
								3 + fontMetrics.getAscent());
					if (!boundsTest[1]) {
						String text = TimeFormatter.format(evi_ms + edi_ms) + ">";
						g2d.drawString(text, x + width - fontMetrics.stringWidth(text) - 3,
								height - 3 - fontMetrics.getDescent());
					}
				}

				// Restores the font, since the hovered-label branch may also have changed it on
				// this shared context.
				g2d.setFont(font);
			}
		}
		// g2d was made with create(), so disposing it leaves the caller's Graphics unchanged.
		g2d.dispose();
	}

	/**
	 * Draw the event marker in the current graphics context at the event
	 * rectangle.
	 * 
	 * Draws bars along the top and bottom edges and edge ticks, either at each
	 * row boundary or over the full height.
	 * 
	 * @param g2d
	 *            Current graphics context. Caller is responsible for the graphics
	 *            settings.
	 * 
	 * @param color
	 *            Color of the marker.
	 * 
	 * @param evt_ms
	 *            The start time of the marker in milliseconds.
	 * 
	 * @param edt_ms
	 *            The duration of the marker in milliseconds.
	 */
	private void drawMarker(Graphics2D g2d, Color color, long evt_ms, long edt_ms, boolean onTop) {
		// Thin delegate; all drawing happens in drawEventRange.
		drawEventRange(g2d, color, evt_ms, edt_ms, onTop);
	}

	private void drawEventRange(Graphics2D g2d, Color color, long evi_ms, long edt_ms, boolean onTop) {
		int x, width, height;

		// Durations under 1 ms are shown as 1000 ms, and longer ones are capped at
		// Integer.MAX_VALUE for the int-width TimeSelection.
		int edi = (edt_ms < 1) ? 1000 : (int) Math.min(edt_ms, Integer.MAX_VALUE);
		DetectionPanel plot = rows.get(0);
		TimeSelection evs = new TimeSelection(evi_ms, edi, evi_ms, evi_ms + edi, 1);
		Rectangle2D bnds = plot.getBounds(evs);
		if (bnds == null)
			return;

		// Index 0 is tested for the start edge and index 1 for the end edge; a true value skips
		// that edge's marks.
		boolean[] boundsTest = plot.getClipFlags(evs);
		x = (int) bnds.getMinX();
		width = (int) bnds.getWidth();
		height = getHeight();

		g2d.setColor(color);
		// Three-pixel bars along the top and bottom are drawn even when both edges are clipped.
		g2d.fillRect(x, 0, width, 3);
		g2d.fillRect(x, height - 3, width, 3);
		
		// onTop draws short ticks at the panel ends and at each row boundary; otherwise an
		// unclipped edge is one full-height 3 px line.
		if (onTop) {
			int sectionCount = rows.size();
			// Assumes rows share the height equally; paint returns early when rows is empty, so
			// sectionCount is never zero here.
			int lineh = height / sectionCount;
			
			if (!boundsTest[0]) {
				g2d.fillRect(x, 0, 3, 8);
				g2d.fillRect(x, height - 8, 3, 8);
	
				for (int i = 1; i < sectionCount; i++) {
					// Each tick is 10 px tall and centered on the boundary: with height 300 and 3
					// rows, lineh is 100 and ticks span y 95–105 and 195–205.
					g2d.fillRect(x, i * lineh - 4 - 1, 3, 10);
				}
			}
	
			if (!boundsTest[1]) {
				g2d.fillRect(x + width - 3, 0, 3, 8);
				g2d.fillRect(x + width - 3, height - 8, 3, 8);
				
				for (int i = 1; i < sectionCount; i++) {
					g2d.fillRect(x + width - 3, i * lineh - 4 - 1, 3, 10);
				}
			}
		}
		else {
			if (!boundsTest[0])
				g2d.fillRect(x, 0, 3, height);
	
			if (!boundsTest[1])
				g2d.fillRect(x + width - 3, 0, 3, height);

		}
	}

	// ------------------------------------------------------------------------
	// model and selection handling

	/** OVERRIDE */
	@Override
	public void setModel(TraceGroup model) {
		// A null model clears rows, children and visible events; any other model is rebuilt before
		// sizing.
		super.setModel(model);

		if (model == null) {
			this.removeAll();
			rows.clear();
			visibleEvents.clear();
		} else {
			rebuildRows();
		}

		// Minimum and preferred size are the insets plus the first row's minimum width and the sum
		// of all rows' minimum heights.
		Insets insets = getInsets();
		Dimension dims = new Dimension(insets.left + insets.right, insets.top + insets.bottom);

		if (model != null && super.getModel().traces.size() > 0) {
			Dimension temp = rows.get(0).getMinimumSize();
			dims.width += temp.width;
			// add row heights
			for (int i = 0; i < super.getModel().traces.size(); i++) {
				temp = rows.get(i).getMinimumSize();
				dims.height += temp.height;
			}
		}

		setMinimumSize(dims);
		setPreferredSize(dims);

		LayoutSizes rowDims = rowDimensionsModel;
		// Publishes the width to the shared row dimensions model, and fires only when the value
		// changes, which avoids needless relayouts.
		if (rowDims.axisWidth != dims.width) {
			rowDims.axisWidth = dims.width;
			rowDims.fireChanged();
		}

	}

	/** OVERRIDE */
	@Override
	public void setSelectionModel(Selection model) {
		// Rows made later get the selection in rebuildRows; existing rows are updated here.
		super.setSelectionModel(model);

		for (Iterator<DetectionPanel> itsec = rows.iterator(); itsec.hasNext();) {
			DetectionPanel view = itsec.next();
			view.setSelection(model);
		}
	}

	/** OVERRIDE */
	@Override
	public void setAxisModel(Selection model) {

		// disconnect existing axis listeners
		axisModel.removeChangeListener(windowListener);

		// update the axis model
		super.setAxisModel(model);

		// connect listeners to the new axis model
		axisModel.addChangeListener(windowListener);
	}

	/**
	 * Axis changes reach this panel through windowListener, not this hook.
	 */
	@Override
	protected void onAxisChanged() { }

	@Override
	protected void onRowDimensionsChanged() { }

	@Override
	protected void onSelectionChanged() {
		repaint();
	}
}
