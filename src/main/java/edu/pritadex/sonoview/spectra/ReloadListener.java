package edu.pritadex.sonoview.spectra;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * This Listener triggers a Reload of the model.
 */
public final class ReloadListener implements PropertyChangeListener {
  private SpectraModel model;

  public ReloadListener(SpectraModel m) {
    model = m;
  }

  @Override
  public final void propertyChange(PropertyChangeEvent e) {
    // evt does not matter
    model.reload();
  }
}
