/*
 * Draws one section's center trace over its optional horizontal and auxiliary traces, all sharing
 * one vertical scale, and reports the time and velocity under the mouse to the footer InfoPanel.
 * The constructor builds a plot for each trace spec that has samples, then derives the scale from
 * the peak amplitude and the gain step. Theme colors are reapplied on paint whenever the theme
 * changes.
 */
package edu.pritadex.sonoview.display2;

import edu.pritadex.commons.themes.Theme;
import edu.pritadex.commons.themes.ThemeManager;
import edu.pritadex.commons.ui.plot.TracePlot;
import edu.pritadex.sonoview.SonoViewConfiguration;
import edu.pritadex.sonoview.SonoViewManager;
import edu.pritadex.sonoview.traceview.ScopeDisplay;
import edu.pritadex.sonoview.traceview.Section;
import edu.pritadex.sonoview.traceview.SectionSet;
import edu.pritadex.sonoview.traceview.TraceSpec;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import javax.swing.JComponent;

/**
 * Component to display scope traces for a single section.
 */
public class TraceView extends JComponent
{

	private final ArrayList<TracePlot> auxTraces = new ArrayList<TracePlot>();
	private final ArrayList<TracePlot> horizontalTraces = new ArrayList<TracePlot>();
	Section section;
	float scale;
	private Theme appliedTheme = null;

	private MouseAdapter mouseHandler = new MouseAdapter() {

		@Override
		public final void mouseExited(MouseEvent me)
		{
			section.model.controller.view.footer.clearTime();
		}

		@Override
		public final void mouseMoved(MouseEvent me)
		{
			Point p = me.getPoint();
			
			ScopeDisplay sd = section.model.controller;
			// Maps the x pixel linearly onto the selection: with start 1000, duration 2000 and
			// width 500, x = 250 gives 1000 + 250 * 2000 / 500 = 2000.
			long time = sd.selection.getStart() + (long)(me.getX() * sd.selection.getDuration()/getWidth());
			InfoPanel ip = sd.view.footer;
			ip.timeLabel.setText(ip.getWidth() > 550 ?
					edu.pritadex.commons.util.TimeFormatter.format(time) :
					edu.pritadex.commons.util.TimeFormatter.formatTime(time));
			
			// Maps y so that the top edge gives 1, the middle 0 and the bottom -1, then divides by
			// scale; with height 200 and y = 50 this is (1 - 0.5) / scale = 0.5 / scale.
			float v = (1f - (float) (2.0 * p.getY() / getHeight())) / scale;
			sd.view.footer.showVelocity(v);
		}
	};

	public TraceView(Section section)
	{
		this.section = section;
		
		SonoViewConfiguration config = SonoViewManager.getInstance().getSonoViewConfigStore().configuration;

		SectionSet sectionSet = section.model;

		mainTrace = new TracePlot();
		TraceSpec t = section.center;
		if (t.getSamples() != null)
			mainTrace.setData(t.getSamples());
		for (TraceSpec t2 : section.horizontals)
		{
			if (t2.getSamples() != null)
			{
				TracePlot at = new TracePlot();
				at.setData(t2.getSamples());
				horizontalTraces.add(at);
			}
		}
		for (TraceSpec t2 : section.auxiliaries)
		{
			if (t2.getSamples() != null)
			{
				TracePlot at = new TracePlot();
				at.setData(t2.getSamples());
				auxTraces.add(at);
			}
		}

		// Must run after the plots exist, since it colors them.
		applyTheme();

		if (sectionSet.getState().commonScaling)
		{
			float max = 0;
			for (final Section element : sectionSet.groups)
			{
				final float s = element.getMaxAmplitude();
				if (s > max)
					max = s;
			}
			// With common scaling every section uses the largest peak in the set, so the traces
			// stay comparable; for example, peaks of 2 and 4 give 0.97 / 4 = 0.2425 for both.
			scale = 0.97f / max;
		}
		else
			scale = 0.97f / section.getMaxAmplitude();
		// Flat traces or traces without data have a largest amplitude of 0; they are scaled as if it
		// were 1.
		if (Float.isInfinite(scale))
			scale = 0.97f;

		// Apply Gain
		scale /= (float) Math.pow(2, sectionSet.getState().gainStep);

		// Collects every plot so that each gets the final, gain-adjusted scale; each gain step
		// halved it, so a gainStep of 2 divides it by 4.
		ArrayList<TracePlot> lt = new ArrayList<TracePlot>();
		lt.add(mainTrace);
		for (TracePlot t1 : auxTraces)
			lt.add(t1);
		for (TracePlot t2 : horizontalTraces)
			lt.add(t2);
		for (TracePlot plot : lt)
			plot.scale = scale;

		addMouseMotionListener(mouseHandler);
		addMouseListener(mouseHandler);
	}

	/**
	 * Field initializers run before the constructor body whatever their position, so this null is
	 * replaced when the constructor builds the plot.
	 */
	private TracePlot mainTrace = null;

	private void applyTheme()
	{
		Theme theme = ThemeManager.getInstance().theme;
		// Compares by identity, so colors are reassigned only when ThemeManager holds a different
		// Theme object from the last one applied.
		if (theme == appliedTheme) return;
		appliedTheme = theme;
		
		mainTrace.color = theme.getCenterVerticalColor();
		for (TracePlot t1 : horizontalTraces)
			t1.color = theme.getCenterHorizontalColor();
		for (TracePlot t2 : auxTraces)
			t2.color = theme.getAuxiliaryColor();
	}

	public void paintComponent(Graphics g)
	{
		applyTheme();
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D) g.create();
		Rectangle2D.Double r = new Rectangle2D.Double(getInsets().left,
				getInsets().top, getWidth() - (getInsets().left + getInsets().right),
				getHeight() - (getInsets().top + getInsets().bottom));
		// Auxiliaries are painted first and the center trace last, so the center trace draws over
		// the others.
		if (section.model.getState().showAuxTraces)
		{
			for (TracePlot t1 : auxTraces)
				t1.paint(g2, r);
		}
		if (section.model.getState().showHorizontalTraces)
		{
			for (TracePlot t2 : horizontalTraces)
				t2.paint(g2, r);
		}
		mainTrace.paint(g2, r);
		g2.dispose();

	}

}
