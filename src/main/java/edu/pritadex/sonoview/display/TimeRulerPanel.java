/*
 * Header row showing the axis model's start time in a label, with a read-only time axis to its
 * right. SpringLayout stretches both to full height, pins the label panel to the left edge and
 * attaches the axis to the panel's right edge. Their widths come from LayoutSizes and are
 * reapplied whenever it changes. The constructor creates every child through the lazy getters, so
 * later code can use the fields directly.
 */
package edu.pritadex.sonoview.display;

import edu.pritadex.commons.ui.Selection;
import edu.pritadex.commons.ui.time.JTimeAxis;
import edu.pritadex.commons.ui.time.TimeAxis;
import edu.pritadex.commons.util.TimeFormatter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpringLayout;

final class TimeRulerPanel extends SonogramViewBase {
	private static final long serialVersionUID = 13319884084483005L;

	/**
	 * Shown when no model is set, as zero seconds.
	 */
	private static String defaultText = TimeFormatter.formatSeconds(0.0);

	private TimeAxis timeAxis;
	private JLabel label;
	private JPanel labelPanel;

	public TimeRulerPanel() {
		super();

		setBorder(BorderFactory.createEmptyBorder());
		Dimension dimension = new Dimension(400, 25);
		setMinimumSize(dimension);
		setPreferredSize(dimension);

		SpringLayout layout = new SpringLayout();
		setLayout(layout);

		layout.putConstraint(SpringLayout.NORTH, getLabelPanel(), 0,
				SpringLayout.NORTH, this);
		layout.putConstraint(SpringLayout.SOUTH, getLabelPanel(), 0,
				SpringLayout.SOUTH, this);
		layout.putConstraint(SpringLayout.WEST, getLabelPanel(), 0,
				SpringLayout.WEST, this);
		add(getLabelPanel());

		// Time axis
		layout.putConstraint(SpringLayout.NORTH, getTimeAxis(), 0,
				SpringLayout.NORTH, this);
		layout.putConstraint(SpringLayout.SOUTH, getTimeAxis(), 0,
				SpringLayout.SOUTH, this);
		// Attaching to the label panel's east edge means a wider label column pushes the axis
		// right.
		layout.putConstraint(SpringLayout.WEST, getTimeAxis(), 0,
				SpringLayout.EAST, getLabelPanel());
		add(getTimeAxis());
	}

	@Override
	public final void setBackground(Color color) {
		// Only the label gets the new background; foreground goes to both the axis and the label.
		super.setBackground(color);
		getLabel().setBackground(color);
	}

	@Override
	public final void setForeground(Color color) {
		super.setForeground(color);
		getTimeAxis().setForeground(color);
		getLabel().setForeground(color);
	}

	private TimeAxis getTimeAxis() {
		if (timeAxis == null) {
			timeAxis = new TimeAxis(JTimeAxis.Alignment.NORTH);
			timeAxis.editable = false;
			timeAxis.setBorder(BorderFactory.createEtchedBorder());
		}
		return timeAxis;
	}

	private JLabel getLabel() {
		if (label == null) {
			label = new JLabel();
		}
		return label;
	}

	private JPanel getLabelPanel() {
		if (labelPanel == null) {
			labelPanel = new JPanel();
			// GridBagLayout with one default-constrained child centres the label.
			labelPanel.setLayout(new GridBagLayout());
			labelPanel.setBorder(BorderFactory.createEtchedBorder());
			labelPanel.add(getLabel());
		}
		return labelPanel;
	}

	@Override
	public final void setAxisModel(Selection model) {
		super.setAxisModel(model);

		// The axis shares the same Selection, so it and the label follow one model.
		getTimeAxis().setModel(model);

		updateLabelText();
	}

	@Override
	public final void setRowDimensionsModel(LayoutSizes model) {
		super.setRowDimensionsModel(model);

		// Applies the current widths at once instead of waiting for a change event.
		layoutLabelPanel();
		layoutTimeAxis();
	}

	@Override
	protected final void onModelChanged() {
		updateLabelText();
	}

	@Override
	public final void onAxisChanged() {
		updateLabelText();
	}

	@Override
	public final void onSelectionChanged() {
		// No value change
	}

	@Override
	public final void onRowDimensionsChanged() {
		layoutLabelPanel();
		layoutTimeAxis();

		// JComponent
		revalidate();
	}

	private void layoutTimeAxis() {
		// Setting minimum, preferred and maximum to one value keeps the width fixed.
		Dimension dimension = new Dimension(rowDimensionsModel.axisWidth, 20);
		timeAxis.setMinimumSize(dimension);
		timeAxis.setPreferredSize(dimension);
		timeAxis.setMaximumSize(dimension);
	}

	private void layoutLabelPanel() {
		Dimension dimension = new Dimension(rowDimensionsModel.labelWidth, 20);
		labelPanel.setMinimumSize(dimension);
		labelPanel.setPreferredSize(dimension);
		labelPanel.setMaximumSize(dimension);
	}

	private void updateLabelText() {
		if (model != null) {
			// Shows the start of the model's time range.
			label.setText(TimeFormatter.formatTime(model.timeRangeModel.getStart()));
		} else {
			label.setText(defaultText);
		}
	}

}
