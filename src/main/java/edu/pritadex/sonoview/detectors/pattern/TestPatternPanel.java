/*
 * Turns a region of one trace around the global event window into a pattern file through a Swing
 * form. The constructor fills the read-only time fields from the event window, listens for window
 * changes to refresh them, loads the remembered output path and lays out a two-column grid. The
 * Create action fetches traces over the window widened by a margin and computes their sonogram. It
 * then cuts that same margin off in sonogram columns and writes the result with NpsdWriter. The
 * output path is remembered in the detection configuration only after a successful write.
 */
package edu.pritadex.sonoview.detectors.pattern;

import edu.pritadex.commons.model.Trace;
import edu.pritadex.commons.resamplingmodes.ResamplingModes;
import edu.pritadex.commons.resamplingmodes.ResamplingScale;
import edu.pritadex.commons.suite.EventWindowModel;
import edu.pritadex.commons.suite.SuiteManager;
import edu.pritadex.commons.ui.Selection;
import edu.pritadex.commons.util.Log;
import edu.pritadex.commons.util.UiDefaults;
import edu.pritadex.commons.util.TimeFormatter;
import edu.pritadex.sonoview.SonoDetConfiguration;
import edu.pritadex.sonoview.SonoViewManager;
import edu.pritadex.sonoview.SonoViewSelection;
import edu.pritadex.sonoview.SonoViewSettings;
import edu.pritadex.sonoview.Sonogram;
import edu.pritadex.sonoview.detectors.pattern2.NpsdWriter;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

/**
 * Simple pattern generator.
 * <p>
 * Click on "Create" to create a new test pattern from a small
 * region around an event.
 * The event region is defined by the global event window.
 */
public final class TestPatternPanel extends OutputPanel {

  private static final long serialVersionUID = 1L;

  /**
   * Fallback output path, used when the configured last path is blank and offered in the chooser
   * when that path does not exist.
   */
  static final String defaultPatternPath = System.getProperty("user.home") + "/sonodet_test.pat";

  // GUI fields

  final JTextField patternPathField = new JTextField();
  final JTextField eventIdField = new JTextField("TEST_PATTERN");
  final JTextField traceIdField = new JTextField();

  // Pattern parameters from event window

  long startTime = 0, eventLength = 0;

  /**
   * Display-only fields, made non-editable in the constructor and refreshed by updateFromModel.
   */
  private JTextField startTimeLongField = new JTextField(""), startTimeField = new JTextField(""), eventLengthField = new JTextField("");

  /**
   * Action for selecting the output file.
   */
  private AbstractAction targetFileAction = new AbstractAction("Target file ...") {

    private static final long serialVersionUID = 1L;

    @Override
    public final void actionPerformed(final ActionEvent e) {
      final SonoDetConfiguration config = SonoViewSettings.getInstance().detectionConfiguration;
      File file;
      final JFileChooser chooser = new JFileChooser();
      chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
      chooser.setMultiSelectionEnabled(false);
      // Preselects the last written pattern if it still exists, otherwise the default path.
      file = new File(config.getInspectorLastPatternPath());
      if (file.exists()) chooser.setSelectedFile(file);
      else chooser.setSelectedFile(new File(defaultPatternPath));
      // Only the path field changes here; the configuration is updated later, once a pattern has
      // actually been written.
      if (chooser.showOpenDialog(TestPatternPanel.this) == JFileChooser.APPROVE_OPTION) {
        file = chooser.getSelectedFile();
        patternPathField.setText(file.getAbsolutePath());
      }
    }
  };

  private AbstractAction createAction = new AbstractAction("Create") {

    private static final long serialVersionUID = 1L;

    @Override
    public final void actionPerformed(final ActionEvent e) {
      // Empties the output area so the messages below belong to this run only.
      clear();
      File file = new File(patternPathField.getText());
      // The overwrite question is asked only for an existing file; cancelling returns before any
      // trace data is fetched.
      if (file.exists()) {
        if (JOptionPane.showConfirmDialog(TestPatternPanel.this, file.getAbsolutePath() + " already exists. Overwrite?",
                "Overwrite pattern file", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
          return;
        }
      }
      // get the trace data from the active time window and convert them to a sonogram
      final ResamplingScale scale = ResamplingModes.forMode(SuiteManager.INSTANCE.getKnowledgebase().settings.getResamplingMode());
      // startTime and eventLength are milliseconds. The margin is five times lengthForIndex(0),
      // scaled by 0.001 to seconds. For example, lengthForIndex(0) = 20 gives 0.1 s on each side.
      final double startS = startTime / 1000d, endS = (startTime + eventLength) / 1000d;
      double _startS = startS - 0.001 * scale.lengthForIndex(0) * 5d;
      double _endS = endS + 0.001 * scale.lengthForIndex(0) * 5d;
      Trace[] traces;
      try {
        // Only the trace ID in the text field is requested, and only traces[0] is used. An
        // IllegalArgumentException is shown in the panel and ends the action.
        traces = SuiteManager.INSTANCE.getTraceProvider().getTraces(_startS, _endS, scale.getRateHz(),
                new String[]{traceIdField.getText()});
      } catch (IllegalArgumentException iae) {
        append(iae.getMessage());
        return;
      }
      append("get Sonogram");
      final Sonogram sonogram = new Sonogram();
      sonogram.computeSonogram(traces[0]);
      final int sgCols = sonogram.width, sgRows = sonogram.rows;
      final int sgSize = sgCols * sgRows;
      final int sgOverlap = sonogram.resamplingFactor, sgFramesize = sonogram.fftSize;
      // delta
      int _delta = (int) (0.001 * scale.lengthForIndex(0) * 5d * (traces[0].samplingRate / sgOverlap));
      // Dropping delta columns at each end strips the margin again, so the written range covers
      // about the event window itself.
      final int _sgStartCol = _delta, _sgEndCol = sgCols - _delta;
      final int[] sgOffsetCols = new int[]{_sgStartCol, _sgEndCol};
      try {
        // _startS is the widened start time, which matches column 0 of the sonogram, not the start
        // column.
        NpsdWriter.writeNpsd(traceIdField.getText(), _startS, _sgStartCol, _sgEndCol // startcol, endcol
                , sonogram.peakIndex, sonogram.bandBase, file.getAbsolutePath(), eventIdField.getText(), // pattern name
                scale.getRateHz(), sgSize, sgCols, sgRows, sgOverlap, sgFramesize);
        // Stored only after writeNpsd returns, so loadPatternPath and the chooser point at a file
        // that was written.
        SonoViewSettings.getInstance().detectionConfiguration.setInspectorLastPatternPath(file.getAbsolutePath());
        append("Pattern %s written to:\n%s".formatted(eventIdField.getText(), file.getAbsolutePath()));
      } catch (IOException ex) {
        // A failed write is logged, and the remembered path is left unchanged.
        Log.error(this.getClass(), ex.getMessage(), true);
      }
    }
  };

  public TestPatternPanel() {
    // model
    updateFromModel();
    // Any property change on the event window refreshes the time fields and, if possible, the
    // trace ID.
    SuiteManager.INSTANCE.getGlobalEventWindowModel().addPropertyChangeListener(new PropertyChangeListener() {

      @Override
      public final void propertyChange(final PropertyChangeEvent evt) {
        updateFromModel();
      }
    });
    loadPatternPath();
    // view
    startTimeLongField.setEditable(false);
    startTimeField.setEditable(false);
    eventLengthField.setEditable(false);
    patternPathField.setEditable(false);
    // layout
    this.setLayout(new GridBagLayout());
    // c places labels and buttons in column 0; c2 places editors in column 1, which takes all
    // extra width via weightx.
    GridBagConstraints c = new GridBagConstraints(), c2 = new GridBagConstraints();
    // left column
    c.gridx = 0;
    // right column
    c2.gridx = 1;
    c2.weightx = 1d;
    c.insets = c2.insets = UiDefaults.INSETS;
    c2.fill = c.fill = GridBagConstraints.BOTH;
    // choose path row
    c2.gridy = c.gridy = 0;
    this.add(new JButton(targetFileAction), c);
    this.add(patternPathField, c2);
    // event id row
    c2.gridy = c.gridy = 1;
    this.add(new JLabel("Event Id"), c);
    this.add(eventIdField, c2);
    // trace id row
    c2.gridy = c.gridy = 2;
    this.add(new JLabel("Trace Id"), c);
    this.add(traceIdField, c2);
    // start time row
    c2.gridy = c.gridy = 3;
    this.add(new JLabel("Start Time [long]"), c);
    this.add(startTimeLongField, c2);
    c2.gridy = c.gridy = 4;
    this.add(new JLabel("StartTime"), c);
    this.add(startTimeField, c2);
    // event length row
    c2.gridy = c.gridy = 5;
    this.add(new JLabel("Event length"), c);
    this.add(eventLengthField, c2);
    // action
    c2.gridy = c.gridy = 6;
    this.add(new JButton(createAction), c);
    c2.gridy = c.gridy = 7;
    // The output scroll pane spans both columns of the last row and takes all extra height.
    c.gridwidth = 2;
    c.weighty = 1d;
    c.weightx = 1d;
    this.getScrollPane().setBorder(BorderFactory.createLineBorder(getForeground(), 1));
    this.add(this.getScrollPane(), c);
  }

  /**
   * Updates the fields from the global event window and, if a single trace is selected, the trace ID.
   */
  final void updateFromModel() {
    // update all fields from the global event window
    final EventWindowModel eventWindow = SuiteManager.INSTANCE.getGlobalEventWindowModel();
    // Skips the first fifth of the event window and shortens the length by the same amount, so the
    // end stays fixed. For example, start 10000 and length 5000 give startTime 11000 and
    // eventLength 4000; both end at 15000.
    this.startTime = eventWindow.start + (eventWindow.length / 5L);
    this.eventLength = eventWindow.length - (eventWindow.length / 5L);
    startTimeLongField.setText("%d".formatted(startTime));
    startTimeField.setText(TimeFormatter.format(startTime));
    // Milliseconds shown as seconds with two decimals.
    eventLengthField.setText("%.2f s".formatted((eventLength / 1000f)));
    // update the selected trace if applicable
    String traceId;
    // When no single trace can be determined, the field keeps its current text, so a typed trace
    // ID survives.
    if ((traceId = currentTraceId()) != null) traceIdField.setText(traceId);
  }

  /**
   * Gets the currently selected trace ID.
   *
   * @return the Z trace of the selected station's center, or null if none can be determined
   */
  private static String currentTraceId() {
    try {
      Selection selection = SonoViewManager.getInstance().mainFrame.view.selectionModel;
      // Returns null unless the selection is a SonoViewSelection whose pick holds exactly one
      // trace ID.
      if (!(selection instanceof SonoViewSelection)) return null;
      SonoViewSelection sonoViewSelection = (SonoViewSelection) selection;
      if (sonoViewSelection.pick.getTraceIDs().length != 1) return null;
      // The picked trace ID is mapped through the SNS registry to the Z trace of that station's
      // center.
      String traceId = sonoViewSelection.pick.getTraceIDs()[0];
      // get the SNS
      return SuiteManager.INSTANCE.getKnowledgebase().snsRegistry.getSNSById(traceId).getCenter().getTraceZ();
    } catch (Exception iae) {
      // Any exception along this chain gives null, which updateFromModel treats as no selection.
      return null;
    }
  }

  public final void loadPatternPath() {
    SonoDetConfiguration config = SonoViewSettings.getInstance().detectionConfiguration;
    // A blank configured path falls back to the default file in the user's home directory.
    if (config.getInspectorLastPatternPath().isBlank()) patternPathField.setText(defaultPatternPath);
    else patternPathField.setText(config.getInspectorLastPatternPath());
  }
}
