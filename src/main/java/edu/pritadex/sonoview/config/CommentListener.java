/*
 * Copies the whole text of the edit dialog's comment area into the detection after each insertion
 * or removal, then re-checks validity with the shared status label.
 */
package edu.pritadex.sonoview.config;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

final class CommentListener implements DocumentListener {

  private StatusLabel status;

  private EventDialog dialog;

  CommentListener(EventDialog dialog, StatusLabel status) {
    super();
    this.dialog = dialog;
    this.status = status;
  }

  private void updateComment(DocumentEvent e) {
    Document d = e.getDocument();
    try {
      String comment = d.getText(0, d.getLength());
      dialog.detection.setComment(comment);
      status.refresh(dialog.detection);
    } catch (BadLocationException e1) {
      // ignore ...
    }
  }

  @Override
  public final void insertUpdate(DocumentEvent e) {
    updateComment(e);
  }

  @Override
  public final void removeUpdate(DocumentEvent e) {
    updateComment(e);
  }

  /**
   * Plain text documents fire this only for attribute changes, which leave the comment text
   * unchanged.
   */
  @Override
  public final void changedUpdate(DocumentEvent e) {
  }

}
