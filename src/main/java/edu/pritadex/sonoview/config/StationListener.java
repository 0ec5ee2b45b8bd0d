/*
 * Sets the detection's pick to the station chosen in the edit dialog's combo box and re-checks
 * validity with the shared status label.
 */
package edu.pritadex.sonoview.config;

import edu.pritadex.commons.model.SNS;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class StationListener implements ItemListener {

  private StatusLabel status;

  private EventDialog dialog;

  StationListener(EventDialog dialog, StatusLabel status) {
    super();
    this.dialog = dialog;
    this.status = status;
  }

  @Override
  public final void itemStateChanged(ItemEvent e) {
    // A new choice fires DESELECTED for the old item and SELECTED for the new one; handling only
    // SELECTED writes the pick once per change.
    if (e.getStateChange()==ItemEvent.SELECTED) {
      SNS sns = (SNS) e.getItem();
      dialog.detection.getPick()
      .setTraceIDs(sns.getID());
      status.refresh(dialog.detection);
    }
  }

}
