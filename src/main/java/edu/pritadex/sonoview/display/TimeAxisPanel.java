/*
 * Lays out a strip with a date label on the left and an event marker ruler filling the rest, and
 * hands the same trace group to both. Hovering over the date label highlights the ruler. The ruler
 * also receives the axis and selection models, while the date label takes only row dimensions. The
 * panel's own size is recomputed from its children each time a model is set.
 */
package edu.pritadex.sonoview.display;

import edu.pritadex.commons.ui.Selection;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.SpringLayout;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

public final class TimeAxisPanel extends ModelPanelBase {

	private static final long serialVersionUID = 8439747044175636995L;

	private EventMarkerPanel ruler;
	private DateLabelPanel dateLabelPanel;
	
	
	public TimeAxisPanel() {

		setBorder(BorderFactory.createEmptyBorder(3, 0, 3, 0));
		
		SpringLayout layout = new SpringLayout();
		setLayout(layout);

		layout.putConstraint(SpringLayout.NORTH, getDateLabelPanel(), 0, SpringLayout.NORTH, this);
		layout.putConstraint(SpringLayout.SOUTH, getDateLabelPanel(), 0, SpringLayout.SOUTH, this);
		// The date label is pinned to the top, bottom and left edges; its width comes from its own
		// size, which follows the label width in the row dimensions model.
		layout.putConstraint(SpringLayout.WEST, getDateLabelPanel(), 0, SpringLayout.WEST, this);

	    add(getDateLabelPanel());

	    layout.putConstraint(SpringLayout.NORTH, getRuler(), 0, SpringLayout.NORTH, this);
		layout.putConstraint(SpringLayout.EAST, getRuler(), 0, SpringLayout.EAST, this);
		layout.putConstraint(SpringLayout.SOUTH, getRuler(), 0, SpringLayout.SOUTH, this);
		// Tying the ruler's west edge to the date label's east edge and its east edge to the panel
		// makes it fill the remaining width.
		layout.putConstraint(SpringLayout.WEST, getRuler(), 0, SpringLayout.EAST, getDateLabelPanel());
	    
	    add(getRuler());

	}

	
	@Override
	public final void setBackground(Color background) {
		super.setBackground(background);
		getRuler().setBackground(background);
	}

	@Override
	public final void setForeground(Color foreground) {
		super.setForeground(foreground);
		getRuler().setForeground(foreground);
		getDateLabelPanel().setForeground(foreground);
	}

	public final EventMarkerPanel getRuler() {
		if (ruler == null) {
			ruler = new EventMarkerPanel();
			ruler.setBorder(new CompoundBorder(new EmptyBorder(0, 0, 0, 0), BorderFactory.createEtchedBorder()));
		}

		return ruler;
	}
	
	private DateLabelPanel getDateLabelPanel() {
		if (dateLabelPanel == null) {
			dateLabelPanel = new DateLabelPanel();
		}
		return dateLabelPanel;
	}

	@Override
	public final void setModel(TraceGroup model) {
		super.setModel(model);

		DateLabelPanel dateLabel = getDateLabelPanel();
		
		// remove previously attached listeners
		for (MouseListener l : dateLabel.getMouseListeners()) { 
			// All mouse listeners are removed before the hover listener is added again, so
			// repeated setModel calls attach it only once.
			dateLabel.removeMouseListener(l); 
		}
		
		dateLabel.setModel(model);
		getRuler().setModel(model);
		
		dateLabel.addMouseListener(hoverListener); 

		// size is the sum of the children plus insets
		Insets insets = getInsets();
		Dimension size = new Dimension(insets.left + insets.right, insets.top + insets.bottom);

		
		if (getModel() != null) {
			Dimension dateDimension = getDateLabelPanel().getMinimumSize();
			Dimension rulerDimension = getRuler().getMinimumSize();
			
			size.width += dateDimension.width + rulerDimension.width;
			// Height comes from the ruler alone. For example, the 3-pixel top and bottom empty
			// border plus a ruler minimum height of 30 gives 36. With a null model, only the
			// insets count.
			size.height += rulerDimension.height;
		}

		setMinimumSize(size);
		setPreferredSize(size);
	}

	@Override
	public final void setAxisModel(Selection newSelection) {
		super.setAxisModel(newSelection);
		getRuler().setAxisModel(newSelection);
	}

	@Override
	public final void setSelectionModel(Selection newSelection) {
		super.setSelectionModel(newSelection);
		// Passes on the field the superclass has just stored.
		getRuler().setSelectionModel(selectionModel);
	}
	
	@Override
	public final void setRowDimensionsModel(LayoutSizes rowDimensionsModel) {
		super.setRowDimensionsModel(rowDimensionsModel);
		getDateLabelPanel().setRowDimensionsModel(rowDimensionsModel);
		getRuler().setRowDimensionsModel(rowDimensionsModel);
	}
	
	@Override
	public final void onAxisChanged() {
		repaint();
	}

	@Override
	public final void onSelectionChanged() {
		// Not implemented
	}

	@Override
	public final void onRowDimensionsChanged() {
		// Not implemented
	}
	
    /** Hover mouse event listener */
	private final MouseAdapter hoverListener = new MouseAdapter() {
		@Override
		public final void mouseEntered(MouseEvent e) {
			getRuler().setHighlighted(true);
		}
		@Override
		public final void mouseExited(MouseEvent e) {
			getRuler().setHighlighted(false);
		}
	};
	
	
}
