/*
 * Base panel holding a read-only monospaced text area inside a scroll pane, with clear and
 * line-wise append methods for subclasses. The constructor does not add the scroll pane, so each
 * subclass places it through getScrollPane.
 */
package edu.pritadex.sonoview.detectors.pattern;

import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.DefaultCaret;

/**
 * Simple Panel with Output Text Window
 */
public class OutputPanel extends JPanel {

  private static final long serialVersionUID = 1L;
  private final JTextArea textArea;
  private final JScrollPane scrollPane;

  /**
   * Construct
   */
  public OutputPanel() {
    this.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
    this.textArea = new JTextArea();
    this.textArea.setEditable(false);
    this.scrollPane = new JScrollPane(textArea);
    this.textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
    ((DefaultCaret) textArea.getCaret()).setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
    this.setMinimumSize(new Dimension(800, 600));
  }

  /**
   * Clear Text
   */
  public final void clear() {
    this.textArea.setText("");
  }

  /**
   * Append Text
   */
  public final void append(String line) {
    this.textArea.append(line);
    // Makes each call end a line: append("a") and append("a\n") both add exactly one line.
    if (!line.endsWith("\n")) {
      this.textArea.append("\n");
    }
  }


  /**
   * @return text scroll pane
   */
  protected final JScrollPane getScrollPane() {
    return this.scrollPane;
  }
}
