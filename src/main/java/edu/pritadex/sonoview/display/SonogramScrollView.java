/*
 * Combines a vertically scrolling sonogram track list with a time ruler beneath it, and forwards
 * every model it receives to both children. A non-null data model shows both parts and, if the
 * axis has no duration yet, seeds the axis from the data's time range. A null model hides and
 * detaches them. Each data change notification resizes the ruler to the track list's minimum
 * width, and a viewport listener warns once when fixed-size sonograms overflow the window.
 */
package edu.pritadex.sonoview.display;

import edu.pritadex.commons.ui.Selection;
import edu.pritadex.commons.util.Log;
import edu.pritadex.sonoview.SonoViewSettings;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import info.clearthought.layout.TableLayout;

/**
 * Scrollable sonogram display consisting of the sonogram track list
 * and a time ruler below it.
 */
public class SonogramScrollView extends SonogramViewBase {

	private static final long serialVersionUID = 3859227760528306242L;
	
	public JScrollPane scrollPane;
	TrackListPanel sonogramView;
	private TimeRulerPanel timeRuler;
	/**
	 * Set after the first overflow warning, so the warning is logged only once per view.
	 */
	boolean warned = false;
	
	/**
	 * True while setModel seeds the axis, so a nested setModel call skips the seeding.
	 */
	private boolean updatingRange = false;
	
	@Override
	public void setBackground(Color background) {
		super.setBackground(background);
		// The track list is created lazily, so a colour set before it exists stays on this panel
		// and is copied over when getSonogramView builds it.
		if (sonogramView != null) {
			sonogramView.setBackground(background);
		}
	}

	@Override
	public void setForeground(Color foreground) {
		super.setForeground(foreground);
		if (sonogramView != null) {
			sonogramView.setForeground(foreground);
		}
		getTimeRuler().setForeground(foreground);
	}
	
	private TrackListPanel getSonogramView() {
		if (sonogramView == null) {
			sonogramView = new TrackListPanel(this);
			sonogramView.setBackground(getBackground());
			sonogramView.setForeground(getForeground());
			sonogramView.setBorder(BorderFactory.createEmptyBorder());
		}
		return sonogramView;
	}

	public final JScrollPane getScrollPane() {

		if (scrollPane == null) {
			
			scrollPane = new JScrollPane(getSonogramView(), JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			scrollPane.getHorizontalScrollBar().setUnitIncrement(16);
			scrollPane.getHorizontalScrollBar().setVisible(false);

			scrollPane.getVerticalScrollBar().setUnitIncrement(16);

			scrollPane.setBorder(BorderFactory.createEmptyBorder());
			scrollPane.setViewportBorder(BorderFactory.createEmptyBorder());

			scrollPane.setFocusable(false);
			// Clearing all three input maps removes the scroll pane's key bindings, so the
			// keyboard cannot scroll it.
			scrollPane.getInputMap(JComponent.WHEN_FOCUSED).clear();
			scrollPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).clear();
			scrollPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).clear();

			scrollPane.getViewport().addChangeListener(new ChangeListener() {
				
				@Override
				public final void stateChanged(ChangeEvent e) {
					
					boolean visible = scrollPane.getHorizontalScrollBar().isVisible();
					
					// The overflow check applies only in fixed-size mode; in dynamic mode no
					// warning is given.
					if (!SonoViewSettings.getInstance().configuration.getDynamicSize()) {
						
						// Warn when the view configuration was set incorrectly
						if (sonogramView.rows.size() > 0 && visible) {
							
							if (!warned) {
								warned = true;
								Log.warn(getClass(), "<html>Sonograms are longer than the window size. Use scrolling to view remaining part," + 
										"<br>adjust the fixed view settings in the preferences menu or switch to dynamic view.</html>", true);
							}
						}
					}
				}

			});
		}

		return scrollPane;
	}

	private TimeRulerPanel getTimeRuler() {
		if (timeRuler == null) {
			timeRuler = new TimeRulerPanel();
			timeRuler.setVisible(false);
		}
		return timeRuler;
	}

	@Override
	public final void setModel(SonogramDataModel model) {
		
		super.setModel(model);

		if (model != null) {

			getTimeRuler().setModel(model);
			getSonogramView().setModel(model);
			
			// - init view model if not already done
			if (!updatingRange) {
				updatingRange = true;
				// axisModel is the inherited field; a duration of zero or less is treated as not
				// yet set up.
				Selection firstRange = axisModel;
				SonogramDataModel dataModel = super.getModel();
				
				
				if (firstRange.getDuration() <= 0 && dataModel != null) {
					Selection timeRangeModel = dataModel.timeRangeModel;
					// Moves the axis to the data range start and passes the data start and one
					// data step later, while keeping the axis' own duration and step.
					firstRange.setRange(
							timeRangeModel.getStart(), 
							firstRange.getDuration(),
							timeRangeModel.getStart(), 
							timeRangeModel.getStart() + timeRangeModel.getStepMs(), 
							firstRange.getStepMs(), 
							false);
				}
				updatingRange = false;
			}
			
			
			getTimeRuler().setVisible(true);
			getScrollPane().setVisible(true);
		}
		else {
			getTimeRuler().setVisible(false);
			getScrollPane().setVisible(false);
			getTimeRuler().setModel(null);
			getSonogramView().setModel(null);
		}
		
		revalidate();
		repaint();
	}
	
	@Override
	public final void setAxisModel(Selection axisModel) {		
		super.setAxisModel(axisModel);
		getTimeRuler().setAxisModel(axisModel);
		getSonogramView().setAxisModel(axisModel);
	}
	
	@Override
	public final void setSelectionModel(Selection selectionModel) {
		super.setSelectionModel(selectionModel);
		getTimeRuler().setSelectionModel(selectionModel);
		getSonogramView().setSelectionModel(selectionModel);
	}
	
	@Override
	public final void setRowDimensionsModel(LayoutSizes rowDimensionsModel) {
		super.setRowDimensionsModel(rowDimensionsModel);
		getTimeRuler().setRowDimensionsModel(rowDimensionsModel);
		getSonogramView().setRowDimensionsModel(rowDimensionsModel);
	}

	@Override
	protected final void onModelChanged() {
		Dimension size = getTimeRuler().getMinimumSize();
		// Keeps the ruler's minimum height but takes the track list's minimum width, so the ruler
		// spans the same width as the tracks. This runs from the base class on each data model
		// change event.
		size.width = getSonogramView().getMinimumSize().width;

		getTimeRuler().setMinimumSize(size);
		getTimeRuler().setPreferredSize(size);
	}

	@Override
	public final void onAxisChanged() {
	    
	}

	@Override
	public final void onSelectionChanged() {

	}

	@Override
	public final void onRowDimensionsChanged() {

	}

	public SonogramScrollView() {
		
		// One column fills the width; the first row gives the remaining height to the scroll pane,
		// and the second gives the ruler its minimum height.
		setLayout(new TableLayout(new double[][] { { TableLayout.FILL }, { TableLayout.FILL, TableLayout.MINIMUM } }));

		add(getScrollPane(), "0, 0");
		add(getTimeRuler(), "0, 1");
		
		// Re-applies the inherited model fields through the overriding setters, so the ruler and
		// track list receive the same models as this panel.
		setRowDimensionsModel(rowDimensionsModel);
		setSelectionModel(selectionModel);
		setAxisModel(axisModel);
	}

}
