/*
 * Converts the edit dialog's length spinner, counted in whole seconds, to milliseconds for the
 * detection's duration and re-checks validity with the shared status label.
 */
package edu.pritadex.sonoview.config;

import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class WindowLengthListener implements ChangeListener {

  private SpinnerNumberModel model;

  private StatusLabel status;

  private EventDialog dialog;

  WindowLengthListener(EventDialog dialog, SpinnerNumberModel model, StatusLabel status) {
    super();
    this.dialog = dialog;
    this.model = model;
    this.status = status;
  }

  @Override
  public final void stateChanged(ChangeEvent e) {
    // Reads the model rather than the spinner, e.g. 15 becomes 15000 ms; fractions of a second the
    // detection held before are lost on the first change.
    dialog.detection.setDurationMs(1000 * model.getNumber()
        .intValue());
    status.refresh(dialog.detection);
  }

}
