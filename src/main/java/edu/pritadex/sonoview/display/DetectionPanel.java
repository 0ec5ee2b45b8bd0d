/*
 * Draws one SNS's sonogram row with overlays on top, and turns left clicks into selections. The
 * overlays are pattern-match curves, the current pick, event markers and the overlap band. A click
 * becomes a time that is checked against the event file's detections. It then either selects a
 * matching SonoView detection or sets a time pick, after which viewers are launched, the event
 * list reloads and the marker panel rebuilds its rows. The marker panel's TraceGroup is shared:
 * its change events repaint this panel, and its pattern matches supply the curves.
 */
package edu.pritadex.sonoview.display;

import edu.pritadex.commons.detection.Detection;
import edu.pritadex.commons.detection.SonoViewDetection;
import edu.pritadex.commons.detection.SonoViewPick;
import edu.pritadex.commons.detection.TraceViewState;
import edu.pritadex.commons.detection.marker.MarkedDetection;
import edu.pritadex.commons.model.SNS;
import edu.pritadex.commons.model.knowledgebase.CampaignKnowledge;
import edu.pritadex.commons.nswing.MouseHandler;
import edu.pritadex.commons.resamplingmodes.ResamplingModes;
import edu.pritadex.commons.suite.EventFileManager;
import edu.pritadex.commons.suite.SuiteManager;
import edu.pritadex.commons.themes.Theme;
import edu.pritadex.commons.themes.ThemeManager;
import edu.pritadex.commons.ui.HypoLineLauncher;
import edu.pritadex.commons.ui.Selection;
import edu.pritadex.commons.ui.TimeSelection;
import edu.pritadex.commons.ui.plot.LinePlot;
import edu.pritadex.commons.ui.sonogram.SonogramPainter;
import edu.pritadex.commons.ui.sonogram.SonogramPanel;
import edu.pritadex.commons.ui.sonogram.TraceSonogramPanel;
import edu.pritadex.commons.util.Log;
import edu.pritadex.commons.util.TimeFormatter;
import edu.pritadex.sonoview.SonoViewConfiguration;
import edu.pritadex.sonoview.SonoViewManager;
import edu.pritadex.sonoview.SonoViewSelection;
import edu.pritadex.sonoview.detectors.PatternMatch;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public final class DetectionPanel extends TraceSonogramPanel {
	private static final long serialVersionUID = -530639078556448082L;

	/**
	 * Two-pixel line width used for the pattern-match curves.
	 */
	private static final Stroke selectionStroke = new BasicStroke(2);
	/**
	 * Translucent red (alpha .75) that the curve renderer starts with; a match carrying its own
	 * colour replaces it.
	 */
	private static final Color highlightColor = new Color(.9f, 0f, 0f, .75f);

	/**
	 * When true, paintComponent writes the SNS ID across the row.
	 */
	private boolean showLabel = false;
	
	/**
	 * Scanned by drawMarkers for MarkedDetection items; while null, no markers are drawn.
	 */
	List<Detection> detections = null;
	/**
	 * Its model supplies the curves and the repaint trigger, and its rows are rebuilt after each
	 * left click.
	 */
	final EventMarkerPanel markerPanel;

	/**
	 * Created on the first paint that has matches, then reused; its bounds and scale are reset on
	 * every such paint.
	 */
	private LinePlot renderer = null;

	public DetectionPanel(final EventMarkerPanel markerPanel) {
		super(SonoViewManager.getInstance());
		this.setPainter(new SonogramPainter());
		this.markerPanel = markerPanel;
		
		// Any change to the shared group, such as new matches, repaints this row.
		markerPanel.getModel().addChangeListener(new ChangeListener() {			
			@Override
			public void stateChanged(ChangeEvent e) {
				repaint();
			}
		});
	}

	public final void setShowLabel(boolean showLabel) {
		this.showLabel = showLabel;
		repaint();
	}

	
	/**
	 * The click's x becomes a sample index, and the time is start + index*step; for example, start
	 * 10000, step 50 and index 20 give 11000 ms. Both ends of a detection are inclusive, so a
	 * click exactly on its end time still matches.
	 */
	final void handleClick(MouseEvent event, SonoViewConfiguration config) {
		EventFileManager eventFileManager = SuiteManager.INSTANCE.getEventFileManager();

		Point point = event.getPoint();
		int index = indexAt(point);
		long timeMs = scale.start + index*scale.step;
		List<Detection> matching = eventFileManager.getDetections();
		Detection selected = null;
		// The last event containing the clicked time wins
		for (Detection item : matching) {
			long start = item.getStartTimeMs();
			long end = item.getEndTimeMs();
			if (timeMs >= start && timeMs <= end) {
				selected = item;
			}
		}

		Log.debug(this.getClass(), "EW_DEBUG: clicked " + TimeFormatter.format(timeMs));

		// Only a SonoViewDetection with Ctrl not held is selected; Ctrl-click, a click on another
		// detection type, or a click on empty time sets a pick instead.
		boolean commitIt = 
				selected != null && 
				selected instanceof SonoViewDetection && 
				(event.getModifiers() & MouseEvent.CTRL_MASK) != MouseEvent.CTRL_MASK;

		if (commitIt) {
			selectDetection(this, config, selected);
		} else {
			// Set pick
			setTimePick(this, config, timeMs);
		}

		Log.debug(this.getClass(), "EW_DEBUG: selection set " + TimeFormatter.formatSelection(selection));

	}

	/**
	 * Copies the detection's start, duration and pick into the selection and finds the matching
	 * selection-length index among the resampling lengths. Requires the panel's selection to be a
	 * SonoViewSelection, otherwise the cast throws ClassCastException. Its only caller passes
	 * SonoViewDetections, so the trace-view override is always set from there.
	 */
	private static void selectDetection(SonogramPanel panel, SonoViewConfiguration config, Detection detection) {
		CampaignKnowledge knowledge = SuiteManager.INSTANCE.getKnowledgebase().settings;
		Selection selection = panel.selection;

		selection.setAdjusting(true);
		selection.setStartMs(detection.getStartTimeMs());
		selection.setDuration(detection.getDurationMs());
		config.setSelectionLengthIndex(ResamplingModes.forMode(knowledge.getResamplingMode())
				.indexOf(detection.getDurationMs()));
		if (detection.getPick() != null) {
			((SonoViewSelection) selection).pick = detection.getPick();
		} else {
			((SonoViewSelection) selection).pick = null;
		}
		SonoViewManager.getInstance().setCurrentPattern(detection);
		if (detection instanceof SonoViewDetection) {
			TraceViewState traceViewState = ((SonoViewDetection) detection).getTraceViewState();
			SonoViewManager.getInstance().traceViewController.model.overrideState = traceViewState;
		}
		selection.setAdjusting(false);
	}

	/**
	 * Clears the current pattern and places the selection so the click sits one fifth of the way
	 * in. For example, a 10000 ms length and a click at 50000 give a start of 48000. The pick
	 * stores the click time with this panel's SNS ID.
	 */
	private static void setTimePick(DetectionPanel panel, SonoViewConfiguration config, long clickTime) {
		// Set pick
		CampaignKnowledge knowledge = SuiteManager.INSTANCE.getKnowledgebase().settings;
		Selection selection = panel.selection;
		SonoViewManager.getInstance().setCurrentPattern(null);

		// Work out the selection length
		long selectionLength;
		// Keeping the length reuses the current duration; otherwise the first resampling length is
		// used and the config index is reset to 0 to match it.
		if (config.isKeepSelectionLength()) {
			selectionLength = selection.getDuration();
		} else {
			selectionLength = ResamplingModes.forMode(knowledge.getResamplingMode()).lengthForIndex(0);
			config.setSelectionLengthIndex((0));
		}

		selection.setAdjusting(true);
		selection.setStartMs(clickTime - selectionLength/5);
		selection.setDuration(selectionLength);
		if (selection instanceof SonoViewSelection) {
			SonoViewSelection sonoSelection = (SonoViewSelection) selection;
			sonoSelection.pick =  new SonoViewPick(clickTime, panel.source.getSns().getID());
		}

		selection.setAdjusting(false);
		// Undoes any trace-view state that selectDetection installed for an earlier detection.
		SonoViewManager.getInstance().traceViewController.model.overrideState = null;

	}

	/**
	 * Launching HypoLine takes priority: when auto-open is on and HypoLine is not running, its
	 * launch task is queued and the trace view is not shown on this click. In every other case the
	 * trace view opens unless it is disabled in the config.
	 */
	static void launchViewers(SonoViewConfiguration config) {

		final boolean toTrace = !config.isDisableTraceView();		
		final boolean autoHypoline = config.isAutoOpenHypoline();

		if (autoHypoline && !SuiteManager.INSTANCE.isHypoLineRunning()) {
			HypoLineLauncher hypolineLauncher = HypoLineLauncher.getInstance();
			if (hypolineLauncher.launchTask != null) {
				SwingUtilities.invokeLater(hypolineLauncher.launchTask);
			} else {
				// Without a launch task nothing is opened, not even the trace view.
				Log.error(hypolineLauncher.getClass(), "HypoLine Launcher not initialized", true);
			}
		} else if (toTrace) {
			SonoViewManager.getInstance().showTraceView();
		}
	}

	/**
	 * Creates the mouse handler that selects on left click and tracks the hovered time.
	 * @return the mouse handler
	 */
	public final MouseHandler createMouseListener() {

		return new MouseHandler() {

			@Override
			public void onClick(MouseEvent e) {
				// Only the left button acts, in a fixed order: update the selection, open viewers,
				// reload the event list, rebuild the marker rows.
				if (e.getButton() == MouseEvent.BUTTON1) {
					SonoViewConfiguration config = SonoViewManager.getInstance().getSonoViewConfigStore().configuration;
					handleClick(e, config);
					launchViewers(config);

					SonoViewManager.getInstance().eventListFrame.reload();
					markerPanel.rebuildRows();
				}
			}

			@Override
			public void onMove(MouseEvent e) {			

				// Uses the same index-to-time mapping as handleClick, so the hover marker and a
				// click at the same spot agree.
				int index = indexAt(e.getPoint());
				long timeMs = scale.start + index*scale.step;

				timeMarker.update(timeMs, scale.step, scale.start, scale.size, 1, false);
			}

		};
	}

	@Override
	public final void paintComponent(Graphics g) {
		super.paintComponent(g);

		// Works on a copy so the fonts, hints and composites set by the overlays do not leak into
		// the caller's Graphics; the copy is disposed at the end.
		Graphics2D g2 = (Graphics2D) g.create();

		if (showLabel) {
			g2.setColor(traceColor);
			// The font size equals the panel height, and the baseline sits 2 px above the bottom,
			// so the ID fills the row.
			g2.setFont(g2.getFont().deriveFont(Font.BOLD, getHeight()));
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);

			String label = source.getSns().getID();
			g2.drawString(label, 2, getHeight() - 2);
		}

		drawDetections(g2);
		drawSelection(g2);
		drawMarkers(g2);
		drawOverlap(g2);

		g2.dispose();
	}

	/**
	 * Draws the group's matches for the registered SNS's satellite vertical traces, then its
	 * center horizontal traces, then the center Z trace. The SNS is looked up in the registry by
	 * the source's ID.
	 */
	private void drawDetections(Graphics2D g) {
		TraceGroup model = this.markerPanel.getModel();

		if (!model.detectionsByName.isEmpty()) {
			Theme theme = ThemeManager.getInstance().theme;

			SNS sns = source.getSns();
			SNS registeredSns = SuiteManager.INSTANCE.getKnowledgebase().snsRegistry.getSNSById(sns.getID());

			if (renderer == null) {
				renderer = new LinePlot();
				renderer.fill = null;
				renderer.antialiased = true;
				renderer.stroke = selectionStroke;
				renderer.color = highlightColor;
			}

			// Find maximum value

			float maxValue = 1f;
			// The maximum starts at 1, so the scale 1/max is never above 1 and never divides by
			// zero. For example, peaks of 0.4 and 2.5 give a scale of 0.4, while peaks all under 1
			// leave it at 1. All curves in one paint share this scale.
			for(PatternMatch value : model.detectionsByName.values()) {
				maxValue = Math.max(maxValue, value.maxValue);
			}

			// Draw on bounds

			Rectangle2D.Double bounds = new Rectangle2D.Double(this.getInsets().left, this.getInsets().top,
					getWidth() - (this.getInsets().left + this.getInsets().right),
					getHeight() - (this.getInsets().top + this.getInsets().bottom));
			renderer.setBounds(bounds);
			renderer.scale = 1/maxValue;

			// A trace with no match yields null, which drawTrace skips.
			for (String traceId : registeredSns.getTraceIdsSatelliteVertical()) {
				drawTrace(g, model.getDetection(traceId));
			}
			for (String traceId : registeredSns.getTraceIdsCenterHorizontal()) {
				drawTrace(g, model.getDetection(traceId));
			}
			drawTrace(g, model.getDetection(registeredSns.getCenter().getTraceZ()));			

		}
	}
	private void drawTrace(Graphics2D g, PatternMatch detection) {
		if (detection == null) {
			return;
		}
		
		if (detection.color != null) {
			this.renderer.color = detection.color; 
		}
		renderer.setValues(detection.values);
		renderer.paint(g);
	}
	 
	private void drawSelection(Graphics2D g2) {
		Selection selection;
		if ((selection = this.selection) != null & selection instanceof SonoViewSelection) {

			SonoViewSelection selection2 = (SonoViewSelection) selection; 

			// These hints stay on the shared copy and so also apply to the markers and the overlap
			// band.
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

			SonoViewPick pick;
			// The pick is drawn only while the trace view is visible or HypoLine is running, and
			// only in rows whose SNS ID is among the pick's trace IDs.
			if ((pick = selection2.pick) != null &&
					(SonoViewManager.getInstance().isTraceViewVisible() ||  SuiteManager.INSTANCE.isHypoLineRunning()) &&
					Arrays.asList(pick.getTraceIDs()).contains(source.getSns().getID())) {
				drawMarker(g2, pick.getTimeMs(), traceColor);	
			}
		}

	}

	private void drawMarkers(Graphics2D g2) {

		boolean showMarkers = SonoViewManager.getInstance().getSonoViewConfigStore().configuration.getShowMarkers();

		if (detections != null) {
			String traceId = source.getSns().getID();

			for (Detection item : detections) {

				if (!(item instanceof MarkedDetection)) {
					continue;
				}
				// Markers with a source are only drawn when enabled
				if (item.getSource() != null &&
						!showMarkers
						) {
					continue;
				}
				MarkedDetection item2 = (MarkedDetection) item;

				// A null marker means the detection has no time for this SNS, so it is skipped.
				Long markerTime = item2.getMarker(traceId);

				if (markerTime != null) {
					drawMarker(g2, markerTime, item2.getColor());
				}

			}
		}
	}

	/**
	 * Draws a filled arrowhead whose tip is at the time's x at mid height. Its back corners sit a
	 * third of the row height to the left, and its notch sits a sixth to the left. For example,
	 * height 60 and x 100 give a tip at (100, y+30), corners at x 80 and a notch at x 90. Nothing
	 * is drawn when getBounds returns null.
	 */
	private void drawMarker(Graphics2D g2, long value, Color color) {

		Rectangle2D rect = getBounds(new TimeSelection(value, 1, value, value + 1, 1));

		if (rect == null) {
			return;
		}

		Stroke stroke = g2.getStroke();
		if (color != null) {
			g2.setColor(color);
		} else {
			// A marker with no colour of its own uses the theme's marker colour.
			g2.setColor(ThemeManager.getInstance().theme.getMarkerColor());
		}

		double size = rect.getHeight();
		double x = rect.getX();
		double y = rect.getY();
		int px = (int)x;
		int py = (int)(y + size/2);

		// Flag
		int px1 = (int) (x - size/6);
		int px2 = (int) (x - size/3);
		int py1 = (int) y;
		double py2 = size/3;
		int py3 = (int) (y + size);

		Path2D.Double dashPath = new Path2D.Double();
		dashPath.moveTo(px2, py1);
		dashPath.lineTo(px, py);
		dashPath.lineTo(px2, py3);
		dashPath.lineTo(px1, py);
		dashPath.closePath();

		// Fill
		g2.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
		g2.fill(dashPath);

		// Restore
		g2.setStroke(stroke);
	}

	/**
	 * Shades the last overlap milliseconds before the source's end. For example, an end at 120 s
	 * with an overlap of 5000 covers 115000 to 120000 ms. The fill uses the configured alpha,
	 * after which full opacity is restored.
	 */
	private void drawOverlap(Graphics2D g2) {
		long overlap = SonoViewManager.getInstance().mainFrame.view.getModel().overlap;

		if (overlap > 0) {
			Rectangle2D rect = getBounds(new TimeSelection(
					(long) (source.getEndSec() * 1e3- overlap),
					overlap,
					(long) (source.getEndSec() * 1e3- overlap),
					(long) (source.getEndSec() * 1e3),
					1
					));

			if (rect != null) {
				g2.setColor(ThemeManager.getInstance().theme.getMarkerColor());

				SonoViewConfiguration config = SonoViewManager.getInstance().getSonoViewConfigStore().configuration;

				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, config.getOverlapComposite()));
				g2.fillRect((int) rect.getX(), (int) rect.getY(), (int) rect.getWidth(), (int) rect.getHeight());
				g2.setComposite(AlphaComposite.SrcOver);
			}
		}
	}

}
