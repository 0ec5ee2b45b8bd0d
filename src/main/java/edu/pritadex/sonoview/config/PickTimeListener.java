/*
 * Writes the edit dialog's pick-time spinner value into the detection's pick on every change and
 * then re-checks validity with the shared status label. The dialog adds it only after the
 * spinner's initial value is set, so opening the form writes nothing.
 */
package edu.pritadex.sonoview.config;

import java.util.Date;

import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class PickTimeListener implements ChangeListener {

  private JSpinner spinner;

  private StatusLabel status;

  private EventDialog dialog;

  PickTimeListener(EventDialog dialog, JSpinner spinner, StatusLabel status) {
    super();
    this.dialog = dialog;
    this.spinner = spinner;
    this.status = status;
  }

  @Override
  public final void stateChanged(ChangeEvent e) {
    long ms;
    ms = ((Date) spinner.getValue()).getTime();
    // The dialog enables the spinner only when the detection has a pick, so user edits reach this
    // line only when getPick returns one.
    dialog.detection.getPick()
        .setTimeMs(ms);
    status.refresh(dialog.detection);
  }

}
