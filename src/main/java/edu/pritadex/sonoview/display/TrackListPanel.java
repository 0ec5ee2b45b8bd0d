/*
 * Stacks one TimeAxisPanel per slice of a SonogramDataModel in a SpringLayout column, with each
 * row's top tied to the bottom of the row before it. setModel adds or removes rows to match the
 * slice count, and onModelChanged gives each row its slice and hides rows whose slice is null. Row
 * dimension, axis and selection models are passed on to every row. When the selection changes, the
 * panel scrolls to the first row whose trace contains the selection, or else moves the model's
 * time range to the selection start.
 */
package edu.pritadex.sonoview.display;

import edu.pritadex.commons.ui.Selection;
import edu.pritadex.commons.ui.TimeSelection;
import edu.pritadex.commons.ui.sonogram.StationSonogram;
import edu.pritadex.sonoview.SonoViewManager;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.ArrayList;

import javax.swing.JScrollPane;
import javax.swing.SpringLayout;

/**
 * A container component which lays out a column of TimeAxisPanel rows, one
 * per model slice.
 */
public final class TrackListPanel extends SonogramViewBase {
	private static final long serialVersionUID = -2924536574847498524L;

	/**
	 * Row i shows slices[i]; the list order is also the SpringLayout chain order.
	 */
	final ArrayList<TimeAxisPanel> rows = new ArrayList<TimeAxisPanel>();

	/** Uses a SpringLayout to position the rows. */
	private final SpringLayout layout = new SpringLayout();

	public TrackListPanel(SonogramScrollView parentView) {
		setLayout(layout);
	}

	/**
	 * Height is the sum of all rows' minimum heights and width is the widest row; with zero
	 * visible sections only the insets count.
	 */
	private void updatePreferredSize(int visibleSections) {
		Insets insets = getInsets();
		Dimension dims = new Dimension(insets.left + insets.right, insets.top + insets.bottom);
		if (visibleSections > 0) {
			int width = 0;
			for (TimeAxisPanel view : rows) {
				dims.height += view.getMinimumSize().height;
				if (view.getMinimumSize().width > width)
					width = view.getMinimumSize().width;
			}
			dims.width += width;
		}
		setMinimumSize(dims);
		setPreferredSize(dims);
	}

	/** OVERRIDE */
	@Override
	protected void onModelChanged() {
		SonogramDataModel model = getModel();

		int visibleSections = 0;
		// Walks only indices present in both the rows and the slices, so a size mismatch does not
		// index past either.
		for (int i = 0; i < rows.size() && i < model.slices.length; i++) {
			TraceGroup slice = model.slices[i];
			TimeAxisPanel view = rows.get(i);

			if (slice != null) {
				view.setModel(slice);
				view.setVisible(true);
				visibleSections++;
			} else {
				view.setVisible(false);
			}
		}

		updatePreferredSize(visibleSections);
	}

	/**
	 * Updates the row lists for a new spectogram model by adding/remove
	 * TimeAxisPanels as needed.
	 */
	@Override
	public void setModel(SonogramDataModel model) {
		super.setModel(model);

		// A null model removes every row from the list, the container and the layout.
		if (model == null) {
			for (;;) {
				if (rows.size() <= 0)
					break;
				TimeAxisPanel view = rows.remove(rows.size() - 1);
				remove(view);
				layout.removeLayoutComponent(view);
			}
		} else if (rows.size() != model.slices.length) {
			{
				// Drops rows from the end until there are no more than slices.
				SonogramDataModel myModel = super.getModel();
				for (;;) {
					if (rows.size() <= myModel.slices.length)
						break;
					TimeAxisPanel view = rows.remove(rows.size() - 1);
					remove(view);
					layout.removeLayoutComponent(view);
				}
			}
			{
				// New rows are chained below the current last row, or pinned to the panel top when
				// there are none.
				TimeAxisPanel prev = null;
				if (rows.size() > 0)
					prev = rows.get(rows.size() - 1);
				SonogramDataModel myModel = super.getModel();
				for (;;) {
					if (rows.size() >= myModel.slices.length)
						break;
					TimeAxisPanel view = new TimeAxisPanel();
					rows.add(view);

					if (prev == null) {
						// constrain position to top of panel
						layout.putConstraint(SpringLayout.NORTH, view, 0, SpringLayout.NORTH, this);
					} else {
						// constrain position to bottom of previous component
						layout.putConstraint(SpringLayout.NORTH, view, 0, SpringLayout.SOUTH, prev);
					}
					prev = view;

					// Wiring runs only for rows not yet added, which holds for every row just
					// created here.
					if (view.getParent() != this) {
						view.setRowDimensionsModel(rowDimensionsModel);

						long offset = (view.getModel() != null) ? view.getModel().startTime : 0L;
						Selection from = axisModel;
						Selection to = new TimeSelection(from.getStart() + offset, from.getDuration(),
								from.getLowerMs() + offset, from.getUpperMs() + offset,
								from.getStepMs());
						// Each new row shares this panel's axis model itself.
						view.setAxisModel(axisModel);

						view.setSelectionModel(selectionModel);
						add(view);
					}
				}
			}
		} // rows.size() != slices.length

		// Passing 0 sizes the panel to its insets; onModelChanged computes the full size from the
		// visible sections.
		updatePreferredSize(0);
	}

	/**
	 * Propagate the new dimension model to all rows.
	 */
	@Override
	public void setRowDimensionsModel(LayoutSizes model) {
		// Rows created later get the model in setModel.
		super.setRowDimensionsModel(model);
		for (TimeAxisPanel view : rows) {
			view.setRowDimensionsModel(model);
		}
	}

	@Override
	public void setAxisModel(Selection model) {
		super.setAxisModel(model);
		for (TimeAxisPanel view : rows) {
			view.setAxisModel(model);
		}
	}

	@Override
	public void setSelectionModel(Selection model) {
		super.setSelectionModel(model);
		for (TimeAxisPanel view : rows) {
			view.setSelectionModel(model);
		}
	}

	@Override
	protected void onAxisChanged() { }

	@Override
	protected void onRowDimensionsChanged() { }

	@Override
	protected void onSelectionChanged() {
		// The first row whose first trace contains the selection start or end, ignoring the last
		// dynAwareTraceOverlap ms of the trace, is scrolled into view.
		long startMs = selectionModel.getStart();
		int dynAwareTraceOverlap = SonoViewManager.getInstance().getSonoViewConfigStore().configuration.getDynAwareOverlapMilliSeconds();
		
		for (TimeAxisPanel row : rows) {
			if (row.getModel() != null && !row.getModel().traces.isEmpty()) {
				StationSonogram firstSection = row.getModel().getTrace(0);
				
				if (startMs > (firstSection.getStartSec() * 1000) && startMs < (firstSection.getEndSec() * 1000) - dynAwareTraceOverlap ||
						(startMs + selectionModel.getDuration()) > (firstSection.getStartSec() * 1000) && (startMs + selectionModel.getDuration()) < (firstSection.getEndSec() * 1000) - dynAwareTraceOverlap) {
					JScrollPane scrollPane = SonoViewManager.getInstance().mainFrame.view.getScrollPane();
					int pos = row.getX();
					int posY = row.getY();
					// The row's y is shifted by the viewport's current vertical position before
					// scrollRectToVisible.
					Rectangle rect = new Rectangle(pos, posY - (int)scrollPane.getViewport().getViewPosition().getY(), row.getWidth(), row.getHeight());

					SonoViewManager.getInstance().mainFrame.view.getScrollPane().getViewport().scrollRectToVisible(rect);
					return;
				}
			}
		}
		
		Selection range = getModel().timeRangeModel;
		// With no matching row, the range start is rounded down to a step multiple: start 12345 ms
		// with step 1000 gives 12000, or 11000 when there are more than two rows.
		long stepMs = range.getStepMs();
		if (rows.size() > 2)
			range.setStartMs((startMs - startMs % stepMs) - stepMs);
		else
			range.setStartMs(startMs - startMs % stepMs);
		// Then the view scrolls back to the top.
		SonoViewManager.getInstance().mainFrame.view.getScrollPane().getVerticalScrollBar().setValue(0);
	}

	@Override
	public void paint(Graphics g) {
		super.paint(g);
	}
}
