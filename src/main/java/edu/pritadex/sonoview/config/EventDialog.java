/*
 * Builds the modal JOptionPane dialogs that save, edit or delete a single detection, all reading
 * and writing the one detection passed to the constructor. The save and edit dialogs share
 * createClassPanel, whose radio buttons set the event class on the detection as soon as one is
 * chosen. The edit dialog wires each field to a listener in this package that writes the new value
 * straight into the detection and then calls refresh on one shared StatusLabel, which shows a
 * validity message. Each show method blocks until the dialog closes and returns the JOptionPane
 * result for the caller to act on.
 */
package edu.pritadex.sonoview.config;

import edu.pritadex.commons.detection.EventClass;
import edu.pritadex.commons.detection.SonoViewDetection;
import edu.pritadex.commons.model.SNS;
import edu.pritadex.commons.suite.SuiteManager;
import edu.pritadex.commons.util.TimeFormatter;
import edu.pritadex.sonoview.SonoViewManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Calendar;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpinnerDateModel;
import javax.swing.SpinnerNumberModel;

/**
 * Modal dialogs to create, modify and delete SonoView events.
 */
public class EventDialog {

  /**
   * Package-visible so the field listeners can reach and change it; every dialog opened from this
   * instance edits this same object.
   */
  final SonoViewDetection detection;

  public EventDialog(SonoViewDetection detection) {
    super();
    this.detection = detection;
  }

  /**
   * Returns OK_OPTION, CANCEL_OPTION or CLOSED_OPTION. The amplitude checkbox starts from the
   * stored configuration and is written back only when the user presses OK, so cancelling leaves
   * the preference unchanged; a class chosen with the radio buttons or digit keys is already set
   * on the detection either way.
   */
  public final int showSaveDialog(MainFrame parent) {
    String title =
        "Save event: "
            + TimeFormatter.formatTime(detection.getPick()
                .getTimeMs()) + " on station " + detection.getPick().getTraceIDs()[0];
    JPanel content = new JPanel();
    content.setLayout(new BorderLayout());
    content.add(createClassPanel(true), BorderLayout.CENTER);
    JCheckBox attach = new JCheckBox("Attach amplitude information");
    content.add(attach, BorderLayout.SOUTH);
    attach.setSelected(SonoViewManager.getSonoViewConfigStore().configuration
        .isAttachAmplitudeInfo());
    int result =
        JOptionPane.showOptionDialog(parent, content, title, JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.PLAIN_MESSAGE, null, null, null);
    if (result==JOptionPane.OK_OPTION) {
      SonoViewManager.getSonoViewConfigStore().configuration
          .setAttachAmplitudeInfo(attach.isSelected());
    }
    return result;
  }

  /**
   * Every field writes into the detection while the dialog is open, so the returned option only
   * tells the caller which button closed it; this method itself restores nothing on cancel.
   * Station and pick time can be edited only when a pick exists.
   */
  public final int showEditDialog(MainFrame parent) {
    String title = "Edit event ";
    if (detection.getPick()!=null) {
      title +=
          TimeFormatter.formatTime(detection.getPick()
              .getTimeMs()) + " on station " + detection.getPick().getTraceIDs()[0];
    }
    JTabbedPane tabbedPane = new JTabbedPane();

    final StatusLabel status = new StatusLabel(this);

    // Without a pick the spinner shows the event's onset and stays disabled.
    Calendar pickTime =
        TimeFormatter.toCalendar(detection.getIndexTimeMs());
    SpinnerDateModel spinnerPickModel = new SpinnerDateModel();
    // Arrow keys and the spinner buttons step the time by one second; the editor pattern below
    // still shows and accepts milliseconds.
    spinnerPickModel.setCalendarField(Calendar.SECOND);
    JSpinner pickSpinner = new JSpinner(spinnerPickModel);
    JSpinner.DateEditor pickEditor = (JSpinner.DateEditor) pickSpinner.getEditor();
    pickEditor.getFormat()
        .applyPattern("yyyy-MM-dd HH:mm:ss.SSS");
    // The listener is added after the initial value is set, so filling in the form writes nothing
    // back to the detection. The other fields below follow the same order.
    spinnerPickModel.setValue(pickTime.getTime());
    pickSpinner.addChangeListener(new PickTimeListener(this, pickSpinner, status));
    pickSpinner.setEnabled(detection.getPick()!=null);

    SNS[] allSNS =
        SuiteManager.INSTANCE.getKnowledgebase().snsRegistry.getAllSNS();
    JComboBox stationsCombo = new JComboBox(allSNS);
    // Selects the station whose ID equals the pick's first trace ID; if none matches, the combo
    // keeps its default selection of the first entry, and since the listener is added afterwards
    // that default is not written to the pick.
    for (SNS sns : allSNS) {
      if (detection.getPick()!=null && sns.getID()
          .equals(detection.getPick()
              .getTraceIDs()[0])) {
        stationsCombo.setSelectedItem(sns);
      }
    }
    stationsCombo.addItemListener(new StationListener(this, status));
    stationsCombo.setEnabled(detection.getPick()!=null);
    // The cast relies on the combo's default renderer being a JLabel; it right-aligns the station
    // names.
    JLabel label = (JLabel) stationsCombo.getRenderer();
    label.setHorizontalAlignment(JLabel.RIGHT);

    Calendar windowStart = TimeFormatter.toCalendar(detection.getStartTimeMs());
    SpinnerDateModel spinnerWindowStartModel = new SpinnerDateModel();
    spinnerWindowStartModel.setCalendarField(Calendar.SECOND);
    JSpinner windowStartSpinner = new JSpinner(spinnerWindowStartModel);
    JSpinner.DateEditor windowStartEditor = (JSpinner.DateEditor) windowStartSpinner.getEditor();
    windowStartEditor.getFormat()
        .applyPattern("yyyy-MM-dd HH:mm:ss.SSS");
    spinnerWindowStartModel.setValue(windowStart.getTime());
    windowStartSpinner.addChangeListener(new WindowStartListener(this, windowStartSpinner,
        status));

    SpinnerNumberModel spinnerLengthModel = new SpinnerNumberModel();
    // The detection's duration in milliseconds is truncated to whole seconds, e.g. 12500 ms shows
    // as 12; the detection keeps 12500 until the user changes the spinner, which then writes
    // 12000.
    spinnerLengthModel.setValue((int) (detection.getDurationMs() / 1000L));
    // No maximum is set, so only negative lengths are blocked.
    spinnerLengthModel.setMinimum(0);
    JSpinner spinnerLength = new JSpinner(spinnerLengthModel);
    spinnerLength.addChangeListener(new WindowLengthListener(this, spinnerLengthModel, status));

    JTextArea commentField = new JTextArea(detection.getComment());
    commentField.getDocument()
        .addDocumentListener(new CommentListener(this, status));

    JPanel panel = new JPanel();
    panel.setLayout(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    // Rows are laid out by bumping gridy; column 0 holds labels and column 1 the editors, with
    // column 2 used only for the seconds unit.
    c.fill = GridBagConstraints.HORIZONTAL;
    c.gridy = 0;
    c.weighty = 0.0;
    c.insets = new Insets(5, 5, 5, 5);

    c.gridx = 0;
    panel.add(new JLabel("Pick time:"), c);
    c.gridx = 1;
    panel.add(pickSpinner, c);

    c.gridy++;
    c.gridx = 0;
    panel.add(new JLabel("Pick station:"), c);
    c.gridx = 1;
    panel.add(stationsCombo, c);

    c.gridy++;
    // The class panel spans both columns; gridwidth is reset right after so later rows use single
    // cells again.
    c.gridwidth = 2;
    c.gridx = 0;
    panel.add(createClassPanel(false), c);
    c.gridwidth = 1;

    c.gridy++;
    c.gridx = 0;
    panel.add(new JLabel("Event window start:"), c);
    c.gridx = 1;
    panel.add(windowStartSpinner, c);

    c.gridy++;
    c.gridx = 0;
    panel.add(new JLabel("Event window length:"), c);
    c.gridx = 1;
    panel.add(spinnerLength, c);
    c.gridx = 2;
    panel.add(new JLabel("[s]"), c);

    c.gridy++;
    c.gridx = 0;
    panel.add(new JLabel("Last modified on:"), c);
    c.gridx = 1;
    JTextField time_modified =
        new JTextField(TimeFormatter.format(detection.getTimeModifiedMs()) + " UTC");
    time_modified.setEditable(false);
    panel.add(time_modified, c);

    c.gridy++;
    c.gridx = 0;
    panel.add(new JLabel("By user:"), c);
    c.gridx = 1;
    JTextField user_modified = new JTextField(detection.getUserID());
    user_modified.setEditable(false);
    panel.add(user_modified, c);

    c.gridy++;
    c.gridx = 0;
    panel.add(new JLabel("Comments:"), c);
    c.gridx = 1;
    JScrollPane commentPane = new JScrollPane(commentField);
    // weighty gives this row the extra vertical space when the dialog grows, and is not reset, so
    // the status row below gets the same weight.
    c.weighty = 1;
    // Fixed preferred and minimum sizes keep the comment area at 100 pixels high even when the
    // grid is squeezed.
    commentPane.setPreferredSize(new Dimension(40, 100));
    commentPane.setMinimumSize(new Dimension(40, 100));
    panel.add(commentPane, c);

    c.gridy++;
    c.gridx = 1;
    panel.add(status, c);

    tabbedPane.add(panel, "Metadata");
    tabbedPane.add(new AmplitudeTablePanel(detection), "Amplitudes");

    int result =
        JOptionPane.showOptionDialog(parent, tabbedPane, title, JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.PLAIN_MESSAGE, null, null, null);

    return result;
  }

  /**
   * With the custom options, choosing Delete returns 0 (equal to YES_OPTION), Cancel returns 1 and
   * closing the window returns CLOSED_OPTION. The text names the class, the event's index time
   * and, when there is a pick, its first station.
   */
  public final int showDeleteDialog(MainFrame parent) {
    JLabel info =
        new JLabel(detection.getEventClass().name
            + " event at "
            + TimeFormatter.formatTime(detection.getIndexTimeMs())
            + (detection.getPick()!=null ? " on station "
            + detection.getPick()
                .getTraceIDs()[0] : ""));
    int result =
        JOptionPane.showOptionDialog(parent, info, "Delete event?", JOptionPane.YES_NO_OPTION,
            JOptionPane.PLAIN_MESSAGE, null, new Object[] { "Delete", "Cancel"
            }, null);
    return result;
  }

  /**
   * A panel with the radio buttons to choose the class of an event.
   * 
   * @param showShortCuts Whether to show keyboard shortcuts.
   */
  private JPanel createClassPanel(boolean showShortCuts) {
    JPanel panel = new JPanel();
    // Zero rows means as many rows as needed for three columns, e.g. 7 classes give 3 rows.
    panel.setLayout(new GridLayout(0, 3));
    panel.setBorder(BorderFactory.createTitledBorder("Event class"));
    ButtonGroup group = new ButtonGroup();
    List<EventClass> classes = EventClass.getAll();
    for (final EventClass event_class : classes) {
      JRadioButton b = createClassButton(event_class, showShortCuts);
      // Identity comparison preselects the detection's current class; the button group then keeps
      // at most one class selected.
      if (event_class==detection.getEventClass()) {
        b.setSelected(true);
      }
      group.add(b);
      panel.add(b);
    }
    return panel;
  }

  /**
   * Creates a JRadioButton for an event class. Selecting it sets the event class on the
   * detection.
   * 
   * @param eventClass The event class.
   * @param showShortCuts Whether to register keyboard shortcuts.
   * @return A JRadioButton ready for adding to a panel.
   */
  private JRadioButton createClassButton(final EventClass eventClass, boolean showShortCuts) {
    JRadioButton button;
    if (showShortCuts) {
      // The underlined number hints at the digit key bound below.
      button = new JRadioButton("<HTML><U>" + eventClass.number + "</U>: " + eventClass.name + "</HTML>");
    } else {
      button = new JRadioButton("<HTML>" + eventClass.number + ": " + eventClass.name + "</HTML>");
    }
    final AbstractAction buttonAction = new AbstractAction() {

      private static final long serialVersionUID = 1L;

      @Override
      public final void actionPerformed(ActionEvent e) {
        detection.setEventClass(eventClass);
        // Selecting the button here matters for the key bindings, which run the action without a
        // click, so the radio button would otherwise not show the change.
        button.setSelected(true);

      }
    };
    // Only classes numbered 0 to 9 get keys, because VK_0 plus the number maps to a digit key,
    // e.g. class 3 binds both 3 and numpad 3. WHEN_IN_FOCUSED_WINDOW makes the key work from
    // anywhere in the dialog.
    if (showShortCuts && eventClass.number >= 0 && eventClass.number <= 9) {
      button.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
          KeyStroke.getKeyStroke(KeyEvent.VK_0 + eventClass.number, 0), "button" + eventClass.number);
      button.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
          KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD0 + eventClass.number, 0), "button" + eventClass.number);
      button.getActionMap().put("button" + eventClass.number, buttonAction);
    }
    // Mouse clicks reach the same action through the action listener, so both paths set the class.
    button.addActionListener(buttonAction);
    return button;
  }

}
