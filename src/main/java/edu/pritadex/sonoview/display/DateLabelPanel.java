/*
 * Shows the start of one trace group as a time, or as a two-line date and time when a day boundary
 * falls just before the start. The text is rebuilt whenever the model or the axis changes. The
 * panel keeps a fixed height of 20 pixels, and its width is the label width from the row
 * dimensions model, refreshed when row dimensions change.
 */
package edu.pritadex.sonoview.display;

import edu.pritadex.commons.util.TimeBuckets;
import edu.pritadex.commons.util.TimeFormatter;

import java.awt.Dimension;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

final class DateLabelPanel extends ModelPanelBase {

	private static final long serialVersionUID = 6183129560554607122L;
	private JLabel label = null;
	
	public DateLabelPanel() {
		
		setOpaque(true);
		setBorder(BorderFactory.createEtchedBorder());
		// With a single child at default constraints, GridBagLayout centres the label in the
		// panel.
		setLayout(new GridBagLayout());
		add(getLabel());
		
		updateSize();
	}

	@Override
	public final void setModel(TraceGroup model) {
		super.setModel(model);
		updateLabelText();
	}
	
	private JLabel getLabel() {
		if (label == null) {
			label = new JLabel();
		}
		return label;
	}
	
	@Override
	public final void setRowDimensionsModel(LayoutSizes rowDimensionsModel) {
		super.setRowDimensionsModel(rowDimensionsModel);
		updateSize();
	}
	
	private void updateSize() {
		Dimension size = new Dimension(rowDimensionsModel.labelWidth, 20);
		setMinimumSize(size);
		setPreferredSize(size);
	}

	private void updateLabelText() {

		TraceGroup source = getModel();

		if (source != null) {

			long time = source.startTime;
			// Each slice length includes the overlap into the next slice, so subtracting the
			// overlap gives the step between slice starts.
			long interval = source.length - source.overlap;
			
			// bucket size is one day in milliseconds
			long startDay = TimeBuckets.bucketOf(time, 86400000L);
			// Probes a point 90% of a step before the start. For example, a length of 3,600,000
			// with overlap 0 probes 3,240,000 ms earlier. Different day buckets mean a day
			// boundary lies in between.
			long startDay2 = TimeBuckets.bucketOf(time - (long)(interval * 0.9), 86400000L);

			boolean newDate = startDay2 != startDay;
			
			if (newDate) {
				if (source.traces.size() == 1) {
					getLabel().setText("<html>" + "<center>"
							+ "<small>" + TimeFormatter.formatDate(time) + "<br>" + TimeFormatter.formatTime(time) + "</small>"
							+ "</center></html>");
				}
				else {
					getLabel().setText(
						"<html><center>"
							+ TimeFormatter.formatDate(time)
							+ "<br>"
							+ TimeFormatter.formatTime(time) + 
							"</center></html>");
				}
			}
			else {
				getLabel().setText(TimeFormatter.formatTime(time));
			}
		}
		
	}

	@Override
	public final void onAxisChanged() {
		updateLabelText();
	}

	@Override
	public final void onSelectionChanged() {
		// Not implemented
	}

	@Override
	public final void onRowDimensionsChanged() {
		updateSize();
	}
}
