/*
 * Shows a warning line under the edit dialog's fields, refreshed by each field listener after it
 * changes the detection.
 */
package edu.pritadex.sonoview.config;

import edu.pritadex.commons.detection.SonoViewDetection;
import edu.pritadex.commons.themes.ThemeManager;

import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

final class StatusLabel extends JLabel {

  private EventDialog dialog;

  public StatusLabel(EventDialog dialog) {
    // A single space keeps the label's height when there is no message, so the layout does not
    // jump.
    super(" ",JLabel.CENTER);
    this.dialog = dialog;
    setBackground(ThemeManager.getInstance().theme.getWarningBackground());
    setBorder(new EmptyBorder(5, 5, 5, 5));
  }

  public final void refresh(SonoViewDetection detection) {
    int validity = detection.isValid();
    // Zero from isValid means valid; any other code is looked up in VALIDITY_MESSAGES, and making
    // the label opaque is what shows the warning background, so it appears only with a message.
    if (validity==0) {
      setText(" ");
      setOpaque(false);
    } else {
      setText(SonoViewDetection.VALIDITY_MESSAGES.get(validity));
      setOpaque(true);
    }
  }

}
