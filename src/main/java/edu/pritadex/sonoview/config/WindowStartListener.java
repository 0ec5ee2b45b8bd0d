/*
 * Copies the edit dialog's window-start spinner into the detection's start time on each change and
 * re-checks validity with the shared status label.
 */
package edu.pritadex.sonoview.config;

import java.util.Date;

import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class WindowStartListener implements ChangeListener {

  private JSpinner spinner;

  private StatusLabel status;

  private EventDialog dialog;

  WindowStartListener(EventDialog dialog, JSpinner spinner, StatusLabel status) {
    super();
    this.dialog = dialog;
    this.spinner = spinner;
    this.status = status;
  }

  @Override
  public final void stateChanged(ChangeEvent e) {
    long ms;
    // The date model holds a Date, whose epoch milliseconds are the unit the dialog read from
    // getStartTimeMs when filling the spinner.
    ms = ((Date) spinner.getValue()).getTime();
    dialog.detection.setStartTimeMs(ms);
    status.refresh(dialog.detection);
  }

}
