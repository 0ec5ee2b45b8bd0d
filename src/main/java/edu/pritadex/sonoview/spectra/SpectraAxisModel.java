/*
 * Combines a row's axis model with the shared power axis, as the rows panel builds it, and reports
 * the model's scaling mode as a flag.
 */
package edu.pritadex.sonoview.spectra;

import edu.pritadex.commons.nplots.axis.AxisModel;
import edu.pritadex.commons.nplots.axis.CompositeAxisModel;

final class SpectraAxisModel extends CompositeAxisModel {
  private SpectraRowsPanel spectraPanel;


  SpectraAxisModel(SpectraRowsPanel sp, AxisModel... components) {
    super(components);
    this.spectraPanel = sp;
  }


  @Override
  public final int flagValue() {
    // Read on every call, not cached.
    return (this.spectraPanel.model.commonScaling) ? 1 : 0;
  }

}
