/*
 * Runs a multi-channel detection pattern against every row of the main display and reports
 * per-pattern fit results in the inherited text area. The load action lets the user pick a file,
 * rejects any file that TraceFiles does not classify as multi-trace, and parses it into the shared
 * pattern field. The Go action needs that field to be set. For each non-null row, Go fetches the
 * traces whose ids are the pattern's channel keys over the row's time window, turns each trace
 * into a sonogram, scores all patterns at once with MultiPatternScanner, attaches the matches to
 * the row and prints them. Spinner and checkbox values are read from the detection configuration
 * at construction and written back only after a scan completes.
 */
package edu.pritadex.sonoview.detectors.pattern;

import edu.pritadex.commons.suite.SuiteManager;
import edu.pritadex.commons.util.Log;
import edu.pritadex.commons.util.SampleUtil;
import edu.pritadex.commons.util.UiDefaults;
import edu.pritadex.commons.util.TimeFormatter;
import edu.pritadex.commons.model.Trace;
import edu.pritadex.commons.resamplingmodes.ResamplingModes;
import edu.pritadex.commons.resamplingmodes.ResamplingScale;
import edu.pritadex.sonoview.SonoDetConfiguration;
import edu.pritadex.sonoview.SonoViewManager;
import edu.pritadex.sonoview.SonoViewSettings;
import edu.pritadex.sonoview.Sonogram;
import edu.pritadex.sonoview.display.TraceGroup;
import edu.pritadex.sonoview.detectors.PatternMatch;
import edu.pritadex.sonoview.detectors.TraceFiles;
import edu.pritadex.sonoview.detectors.multi.DetectionPatternFile;
import edu.pritadex.sonoview.detectors.multi.MultiPatternScanner;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * Test SonoDet Pattern on the rows of the SonoView display
 */
public final class MultiTracePatternPanel extends OutputPanel {

  private static final long serialVersionUID = 1L;
  /**
   * Shows the absolute path of the last pattern that loaded successfully; it is not editable, and
   * Go stores it in the configuration only if it names an existing file.
   */
  JTextField lastPatternPathField;
  /**
   * Contour mode from 0 to 4 passed to the scanner; the tooltip set in the constructor lists what
   * each value means.
   */
  JSpinner contourSpinner;
  JCheckBox onsetCheckBox;
  JCheckBox jeexpCheckBox;
  JCheckBox keepTriggerCheckBox;
  /**
   * Currently loaded pattern, null until a file parses with result 0; while it is null, Go only
   * prints a message.
   */
  DetectionPatternFile pattern;

  /**
   * Construct
   */
  public MultiTracePatternPanel() {
    this.lastPatternPathField = new JTextField("");
    this.contourSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 4, 1));
    this.onsetCheckBox = new JCheckBox("onset");
    this.jeexpCheckBox = new JCheckBox("jeexp");
    this.keepTriggerCheckBox = new JCheckBox("Keep old trigger functions?");
    this.pattern = null;
    SuiteManager.INSTANCE.getGlobalEventWindowModel().addPropertyChangeListener(null);
    final SonoDetConfiguration config = SonoViewSettings.getInstance().detectionConfiguration;
    // A stored value that the spinner model rejects is ignored, and the spinner keeps its initial
    // 0.
    try {
      this.contourSpinner.setValue(config.getContourParameter());
    } catch (IllegalArgumentException ignored) {
    }
    this.onsetCheckBox.setSelected(config.isOnsetParameter());
    this.jeexpCheckBox.setSelected(config.isJeexpParameter());
    this.keepTriggerCheckBox.setSelected(config.isInspectorKeepTriggerFunction());
    // Two-column grid: constraints 1 place buttons and labels in column 0, and constraints 2 place
    // fields in column 1, which takes all extra width. Both objects are reused, and only gridy,
    // gridwidth and the weights change from row to row.
    this.setLayout(new GridBagLayout());
    GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
    GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
    gridBagConstraints1.gridx = 0;
    gridBagConstraints2.gridx = 1;
    gridBagConstraints2.weightx = 1.0D;
    gridBagConstraints1.insets = gridBagConstraints2.insets = UiDefaults.INSETS;
    gridBagConstraints2.fill = GridBagConstraints.BOTH;
    gridBagConstraints1.fill = GridBagConstraints.BOTH;
    gridBagConstraints2.gridy = 0;
    gridBagConstraints1.gridy = 0;
    this.lastPatternPathField.setEditable(false);
    this.add(new JButton(this.loadPatternAction), gridBagConstraints1);
    this.add(this.lastPatternPathField, gridBagConstraints2);
    gridBagConstraints2.gridy = 1;
    gridBagConstraints1.gridy = 1;
    this.add(new JLabel("contour"), gridBagConstraints1);
    this.contourSpinner.setToolTipText("contour = {0,1,2,3,4} The evaluation of fit emphasizes \n" + "(0) the seismogram CONTOUR in case of LOCAL or broadband data\n"
        + "(1) the maximum  AMPLITUDES for more monochromatic REGIONAL signals\n" + "(2) the maximum of either case for any single time shift \n" + "(3) the minimum of either case for any single time shift \n"
        + "(4) the mean of either case for any single time shift");
    this.add(this.contourSpinner, gridBagConstraints2);
    gridBagConstraints2.gridy = 2;
    gridBagConstraints1.gridy = 2;
    // The checkbox rows span both columns; gridwidth and weightx are set back to 1 and 0 before
    // the Go row.
    gridBagConstraints1.gridwidth = 2;
    gridBagConstraints1.weightx = 1.0D;
    this.onsetCheckBox.setToolTipText("onset = 1: The determination of the overall pattern fit is complemented by dedicated tests of the onset area for further abort criteria.");
    this.add(this.onsetCheckBox, gridBagConstraints1);
    gridBagConstraints2.gridy = 3;
    gridBagConstraints1.gridy = 3;
    this.jeexpCheckBox.setToolTipText("eexpt = 1: The energy expectation interval is tested, and max 2 columns (except in the onset area) are masked.");
    this.add(this.jeexpCheckBox, gridBagConstraints1);
    gridBagConstraints2.gridy = 4;
    gridBagConstraints1.gridy = 4;
    gridBagConstraints1.gridwidth = 1;
    gridBagConstraints1.weightx = 0.0D;
    this.add(new JButton(this.goAction), gridBagConstraints1);
    this.keepTriggerCheckBox.setSelected(config.isInspectorKeepTriggerFunction());
    this.add(this.keepTriggerCheckBox, gridBagConstraints2);
    gridBagConstraints2.gridy = 5;
    gridBagConstraints1.gridy = 5;
    gridBagConstraints1.gridwidth = 2;
    // The output area fills the last row across both columns and takes all extra vertical space
    // through weighty 1.
    gridBagConstraints1.weighty = 1.0D;
    gridBagConstraints1.weightx = 1.0D;
    this.getScrollPane().setBorder(BorderFactory.createLineBorder(this.getForeground(), 1));
    this.add(this.getScrollPane(), gridBagConstraints1);
  }

  /**
   * Lets the user pick a pattern file, starting at the last stored pattern path, and loads it only
   * if it is a multi-trace file.
   */
  private AbstractAction loadPatternAction = new AbstractAction("Load pattern file") {
    private static final long serialVersionUID = 1L;

    @Override
    public final void actionPerformed(ActionEvent actionEvent) {
      // determine last pattern path
      final SonoDetConfiguration config = SonoViewSettings.getInstance().detectionConfiguration;
      File lastPatternFile =
        new File(config.getInspectorLastPatternPath());
      // If the stored file no longer exists, the chooser starts at its parent instead;
      // getParentFile can return null, which the check below handles.
      if (!lastPatternFile.exists()) {
        lastPatternFile = lastPatternFile.getParentFile();
      }
      // prompt for file
      final JFileChooser patternFileChooser = new JFileChooser();
      patternFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
      patternFileChooser.setMultiSelectionEnabled(false);
      if (lastPatternFile != null && lastPatternFile.exists()) {
        patternFileChooser.setSelectedFile(lastPatternFile);
      }
      if (patternFileChooser.showOpenDialog(MultiTracePatternPanel.this) == JFileChooser.APPROVE_OPTION) {

        // choose
        final File file = patternFileChooser.getSelectedFile();
        // Single-trace patterns are refused here, while the single-trace panel only warns in the
        // reverse case.
        if (!TraceFiles.isMultiTrace(file)) {
          Log.error(this.getClass(), "Multi trace detector can't us Single Trace pattern", true);
          return;
        }
        // load
        final DetectionPatternFile loaded = MultiTracePatternPanel.this.pattern;
        loadMultiPatternFile(file);
        // save in ui, only when the file replaced the pattern
        if (MultiTracePatternPanel.this.pattern != loaded) {
          MultiTracePatternPanel.this.lastPatternPathField.setText(file.getAbsolutePath());
        }
      }
    }
  };

  /**
   * Clears the output, then parses the file using the frequency bin count of the current
   * resampling mode. Only a read result of 0 installs the pattern and prints its description; a
   * nonzero result keeps the old pattern and prints nothing, and an IOException is only logged.
   */
  private void loadMultiPatternFile(final File file) {
    clear();
    DetectionPatternFile patternFile;
    int readResult;
    // get pattern size
    final int frequencyBins = ResamplingModes.forMode(SuiteManager.INSTANCE.getKnowledgebase().settings.getResamplingMode()).getFrequencyBins();
    patternFile = new DetectionPatternFile(file, frequencyBins);
    try {
      if ((readResult = patternFile.load()) == 0) {
        this.pattern = patternFile;
        this.append("Read pattern parameters from SonoDetFitLib:");
        this.append("FrequencyBins IFREQ: %d".formatted(frequencyBins));
        this.append("Read result = %d for file: %s".formatted(readResult, file.getAbsolutePath()));
        this.append(patternFile.describe());
      }
    } catch (IOException ex) {
      Log.error(this.getClass(), ex.getMessage(), true);
    }
  }


  /**
   * Scans all display rows with the loaded pattern, then saves the control values.
   */
  private AbstractAction goAction = new AbstractAction("Go") {
    private static final long serialVersionUID = 1L;

    @Override
    public final void actionPerformed(ActionEvent actionEvent) {
      // check loaded pattern
      if (MultiTracePatternPanel.this.pattern == null) {
        MultiTracePatternPanel.this.append("No pattern loaded");
        return;
      }
      // get trace iter
      clear();
      // Start time for the elapsed milliseconds printed when the scan finishes.
      final long start = System.currentTimeMillis();
      // Resolved once per scan; its sample rate is used for every trace fetch.
      ResamplingScale resampling =
        ResamplingModes.forMode(SuiteManager.INSTANCE.getKnowledgebase().settings.getResamplingMode());
      // iterator over rows
      final TraceGroup[] rows = SonoViewManager.getInstance().mainFrame.view.getModel().slices;
      if (rows.length == 0) {
        MultiTracePatternPanel.this.append("No rows.");
        return;
      }
      // channel ids of the pattern
      String[] ids = MultiTracePatternPanel.this.pattern.patterns.keySet().toArray(new String[0]);
      // One-based row number for the output; it also advances for null rows, so each number
      // matches the row's position in the array.
      int row = 0;
      for (final TraceGroup aTraceRow : rows) {
        int max_position;
        row++;
        if (aTraceRow != null) {
          Log.info(MultiTracePatternPanel.this.getClass(), "Process row %d: %s".formatted(row, TimeFormatter.format(aTraceRow.startTime)));
          MultiTracePatternPanel.this.append("Process row %d: %s \n".formatted(row, TimeFormatter.format(aTraceRow.startTime)));
          // clear
          if (!MultiTracePatternPanel.this.keepTriggerCheckBox.isSelected()) {
            // Unless the user keeps old results, every detection on the row is removed before the
            // new matches are added.
            aTraceRow.detectionsByName.clear();
          }
          // get location
          final long t0 = aTraceRow.startTime;
          // The fetch window ends at t0 + millis, and the
          // output shows millis / 1000 as seconds.
          final long millis = aTraceRow.length;
          // resample and channels
          final Trace[] channels;
          // Times are in milliseconds, but the provider takes seconds: t0 = 3,600,000 with length
          // 600,000 fetches 3600.0 to 4200.0 s. An IllegalArgumentException ends the whole scan,
          // so later rows are skipped and no settings are saved.
          try {
            channels = // fetch
              SuiteManager.INSTANCE.getTraceProvider().getTraces(
                t0 / 1000d, (t0 + millis) / 1000d,
                resampling.getRateHz(), ids
              );
          } catch (IllegalArgumentException ex) {
            MultiTracePatternPanel.this.append(ex.getMessage());
            return;
          }
          // Sonograms are keyed by each returned trace's own id, and this map is what the scanner
          // receives; if two traces share an id, only the last one is kept.
          final HashMap<String, Sonogram> sonogramMap = new HashMap<>();
          for (final Trace channel : channels) {
            // The samples are replaced by SampleUtil.transform's result before the sonogram is
            // computed from them.
            channel.setData(SampleUtil.transform(channel.getData()));
            String channelId = channel.getTraceId();
            // compute sonogram
            final Sonogram sonogram = new Sonogram();
            sonogram.computeSonogram(channel);
            // store sonogram
            sonogramMap.put(channelId, sonogram);
          }
          // detect
          int contour = (Integer) MultiTracePatternPanel.this.contourSpinner.getValue();
          boolean onset = MultiTracePatternPanel.this.onsetCheckBox.isSelected();
          boolean enough_energy = MultiTracePatternPanel.this.jeexpCheckBox.isSelected();
          // detect
          DetectionPatternFile pattern_file = MultiTracePatternPanel.this.pattern;
          // Scores all patterns against the row's sonograms in one call, returning one match per
          // map entry.
          final Map<String, PatternMatch> matches =
            MultiPatternScanner.scorePatterns(
              sonogramMap, contour, onset, enough_energy, pattern_file
            );
          // and add
          for (final PatternMatch match : matches.values()) {
            // Each match is added to the row, and the row is notified of the change once per
            // match.
            aTraceRow.addDetection(match);
            // redraw
            aTraceRow.fireChanged();
            // output
            if (match.maxPosition >= 0) {
              max_position = match.maxPosition;
            } else {
              max_position = -1;
            }
            // Produces one line per match, for example the name and type, row 2 of 5, the start
            // time, 600 sec, then the number of values, the maximum and its index.
            String sOut = "%-12s @ %8s: row [%d/%d] t0: %s, %d sec,".formatted(match.name, match.type, row, rows.length, TimeFormatter.format(t0), millis / 1000L)
              + "# of values: %d, max:%.5f, max position:%d"
              .formatted(match.values.length, (match.maxPosition >= 0 ? match.maxValue : Float.NaN), max_position);

            // Each match ends up as one line of output, because append adds the trailing newline.
            MultiTracePatternPanel.this.append(sOut);
          }
        }
      }
      // finish scan
      MultiTracePatternPanel.this.append("Scan finished (%d ms)".formatted(System.currentTimeMillis() - start));
      // save parameters to config
      // Settings are saved only after a full scan. The path is stored only when the field names an
      // existing file.
      final SonoDetConfiguration config =
        SonoViewSettings.getInstance().detectionConfiguration;
      // Reached only after every row was processed; any early return above skips all of these
      // saves.
      config.setContourParameter((Integer) MultiTracePatternPanel.this.contourSpinner.getValue());
      config.setOnsetParameter(MultiTracePatternPanel.this.onsetCheckBox.isSelected());
      config.setJeexpParameter(MultiTracePatternPanel.this.jeexpCheckBox.isSelected());
      // save pattern file
      if (new File(MultiTracePatternPanel.this.lastPatternPathField.getText()).isFile()) {
        // save path...
        config.setInspectorLastPatternPath(MultiTracePatternPanel.this.lastPatternPathField.getText());
      }
      // save trigger selection
      config.setInspectorKeepTriggerFunction(MultiTracePatternPanel.this.keepTriggerCheckBox.isSelected());
    }
  };
}
