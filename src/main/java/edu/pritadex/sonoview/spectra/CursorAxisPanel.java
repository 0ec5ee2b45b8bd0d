/*
 * Marks the cursor position on a frequency axis: each call reads the owning rows panel's current
 * model cursor, so repainting after a cursor change moves the marker.
 */
package edu.pritadex.sonoview.spectra;

import edu.pritadex.commons.nplots.axis.SimpleAxisModel;
import edu.pritadex.commons.nplots.swing.AxisPanel;
import edu.pritadex.commons.nplots.swing.MarkerAxisPanel;

final class CursorAxisPanel extends MarkerAxisPanel {
  private static final long serialVersionUID = 1L;

  private SpectraRowsPanel spectraPanel;


  CursorAxisPanel(SpectraRowsPanel sp, SimpleAxisModel axisModel, AxisPanel.Orientation orientation) {
    super(axisModel, orientation);
    this.spectraPanel = sp;
  }


  @Override
  public final int cursorPixel() {
      double cursor = this.spectraPanel.model.cursor;
      // Maps the cursor value to the axis length and rounds the fractional pixel position to the
      // nearest whole pixel.
      return (int) Math.round(this.getAxis().toPixel(cursor, this.getAxisLength()));
  }

}
