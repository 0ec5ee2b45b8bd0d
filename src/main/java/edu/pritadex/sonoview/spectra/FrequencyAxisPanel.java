/*
 * Draws the frequency axis above the spectra rows and marks the shared model cursor on it, read
 * afresh on every call.
 */
package edu.pritadex.sonoview.spectra;

import edu.pritadex.commons.nplots.axis.SimpleAxisModel;
import edu.pritadex.commons.nplots.swing.AxisPanel;
import edu.pritadex.commons.nplots.swing.MarkerAxisPanel;

final class FrequencyAxisPanel extends MarkerAxisPanel {
  private static final long serialVersionUID = 1L;

  /**
   * Back-reference set once in the constructor, used only to reach the model's cursor.
   */
  private SpectraRowsPanel spectraPanel;


  FrequencyAxisPanel(SpectraRowsPanel sp, SimpleAxisModel axisModel, AxisPanel.Orientation orientation) {
    super(axisModel, orientation);
    this.spectraPanel = sp;
  }


  @Override
  public final int cursorPixel() {
      double cursor = this.spectraPanel.model.cursor;
      return (int) Math.round(this.getAxis().toPixel(cursor, this.getAxisLength()));
  }

}
