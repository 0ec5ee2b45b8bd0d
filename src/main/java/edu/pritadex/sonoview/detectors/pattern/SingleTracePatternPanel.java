/*
 * Runs a single-trace detection pattern over each row of the main display and lists fit maxima and
 * every threshold crossing in the inherited text area. Loading a file parses it into the pattern
 * field, which Go needs; multi-trace files are accepted with a warning. Go takes its trace ids
 * from the override field if it is filled; otherwise from the Z traces of the first row's stations
 * when the pattern's trace name is generic, or else from the pattern's trace name. Then, for each
 * id and each non-null row, it fetches the row's window, computes a sonogram, runs ContourDetector
 * and attaches the match to the row. Control values come from the detection configuration and are
 * written back after a completed scan.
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
import edu.pritadex.commons.ui.sonogram.StationSonogram;
import edu.pritadex.sonoview.SonoDetConfiguration;
import edu.pritadex.sonoview.SonoViewManager;
import edu.pritadex.sonoview.SonoViewSettings;
import edu.pritadex.sonoview.Sonogram;
import edu.pritadex.sonoview.display.TraceGroup;
import edu.pritadex.sonoview.detectors.PatternMatch;
import edu.pritadex.sonoview.detectors.TraceFiles;
import edu.pritadex.sonoview.detectors.pattern2.ContourDetector;
import edu.pritadex.sonoview.detectors.pattern2.PatternFile;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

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
public final class SingleTracePatternPanel extends OutputPanel {

  private static final long serialVersionUID = 1L;
  /**
   * Absolute path of the last successfully loaded pattern; it is read-only and is saved to the
   * configuration after a scan if it names an existing file.
   */
  JTextField lastPatternPathField;
  /**
   * Trace id typed by the user; when it is not blank, it replaces the pattern's own trace name for
   * the scan.
   */
  JTextField traceIdOverrideField;
  /**
   * Contour mode from 0 to 4 passed to ContourDetector; the tooltip lists each mode.
   */
  JSpinner contourSpinner;
  JCheckBox onsetCheckBox;
  JCheckBox jeexpCheckBox;
  JCheckBox keepTriggerCheckBox;
  /**
   * Loaded pattern, null until a file parses with result 0.
   */
  PatternFile pattern;

  /**
   * Construct
   */
  public SingleTracePatternPanel() {
    this.lastPatternPathField = new JTextField("");
    this.traceIdOverrideField = new JTextField("");
    this.contourSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 4, 1));
    this.onsetCheckBox = new JCheckBox("onset");
    this.jeexpCheckBox = new JCheckBox("jeexp");
    this.keepTriggerCheckBox = new JCheckBox("Keep old trigger functions?");
    this.pattern = null;
    SuiteManager.INSTANCE.getGlobalEventWindowModel().addPropertyChangeListener(null);
    // Fills the controls from the configuration before layout; the keep-trigger box is reset
    // further down.
    this.loadConfiguration();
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
    this.lastPatternPathField.setEditable(false);
    this.add(new JLabel("Trace ID Override"), gridBagConstraints1);
    this.add(this.traceIdOverrideField, gridBagConstraints2);
    gridBagConstraints2.gridy = 2;
    gridBagConstraints1.gridy = 2;
    this.add(new JLabel("contour"), gridBagConstraints1);
    this.contourSpinner.setToolTipText("contour = {0,1,2,3,4} The evaluation of fit emphasizes \n" + "(0) the seismogram CONTOUR in case of LOCAL or broadband data\n"
        + "(1) the maximum  AMPLITUDES for more monochromatic REGIONAL signals\n" + "(2) the maximum of either case for any single time shift \n" + "(3) the minimum of either case for any single time shift \n"
        + "(4) the mean of either case for any single time shift");
    this.add(this.contourSpinner, gridBagConstraints2);
    gridBagConstraints2.gridy = 3;
    gridBagConstraints1.gridy = 3;
    gridBagConstraints1.gridwidth = 2;
    gridBagConstraints1.weightx = 1.0D;
    this.onsetCheckBox.setToolTipText("onset = 1: The determination of the overall pattern fit is complemented by dedicated tests of the onset area for further abort criteria.");
    this.add(this.onsetCheckBox, gridBagConstraints1);
    gridBagConstraints2.gridy = 4;
    gridBagConstraints1.gridy = 4;
    this.jeexpCheckBox.setToolTipText("eexpt = 1: The energy expectation interval is tested, and max 2 columns (except in the onset area) are masked.");
    this.add(this.jeexpCheckBox, gridBagConstraints1);
    gridBagConstraints2.gridy = 5;
    gridBagConstraints1.gridy = 5;
    gridBagConstraints1.gridwidth = 1;
    gridBagConstraints1.weightx = 0.0D;
    this.add(new JButton(this.goAction), gridBagConstraints1);
    // Overrides the value loadConfiguration read, so the box always starts unchecked in this
    // panel.
    this.keepTriggerCheckBox.setSelected(false);
    this.add(this.keepTriggerCheckBox, gridBagConstraints2);
    gridBagConstraints2.gridy = 6;
    gridBagConstraints1.gridy = 6;
    gridBagConstraints1.gridwidth = 2;
    gridBagConstraints1.weighty = 1.0D;
    gridBagConstraints1.weightx = 1.0D;
    this.getScrollPane().setBorder(BorderFactory.createLineBorder(this.getForeground(), 1));
    this.add(this.getScrollPane(), gridBagConstraints1);
  }



  /**
   * Load parameters from configuration
   */
  public final void loadConfiguration() {
    final SonoDetConfiguration config = SonoViewSettings.getInstance().detectionConfiguration;
    try {
      this.contourSpinner.setValue(config.getContourParameter());
    } catch (IllegalArgumentException ignored) {
    }
    this.onsetCheckBox.setSelected(config.isOnsetParameter());
    this.jeexpCheckBox.setSelected(config.isJeexpParameter());
    this.keepTriggerCheckBox.setSelected(config.isInspectorKeepTriggerFunction());
  }

  /**
   * Picks a pattern file starting at the last stored pattern path and loads it; unlike the
   * multi-trace panel, it accepts every chosen file.
   */
  private AbstractAction loadPatternAction = new AbstractAction("Load pattern file") {

    private static final long serialVersionUID = 1L;

    @Override
    public final void actionPerformed(ActionEvent actionEvent) {
      // determine last pattern path
      final SonoDetConfiguration config = SonoViewSettings.getInstance().detectionConfiguration;
      File lastPatternFile = new File(config.getInspectorLastPatternPath());
      // A missing stored file falls back to its parent folder, which may be null and is checked
      // before use.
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
      if (patternFileChooser.showOpenDialog(SingleTracePatternPanel.this) == JFileChooser.APPROVE_OPTION) {
        // choose
        final File file = patternFileChooser.getSelectedFile();
        // Multi-trace files only trigger a warning and are still parsed.
        if (TraceFiles.isMultiTrace(file)) {
          Log.warn(this.getClass(), "Single trace detector using Multi Trace pattern. " +
            "Only first station will be used", true);
        }
        // load
        final PatternFile loaded = SingleTracePatternPanel.this.pattern;
        loadSinglePatternFile(file);
        // save in ui, only when the file replaced the pattern
        if (SingleTracePatternPanel.this.pattern != loaded) {
          SingleTracePatternPanel.this.lastPatternPathField.setText(file.getAbsolutePath());
        }
      }
    }
  };

  /**
   * Read Single-Trace Pattern from File
   */
  private void loadSinglePatternFile(final File file) {
    // The output is cleared even if the parse fails. Only result 0 installs the pattern and prints
    // its sizes; a nonzero result prints nothing. An IOException, which here can also come from
    // the PatternFile constructor, is only logged.
    clear();
    PatternFile patternFile;
    int readResult;
    // get pattern size
    ResamplingScale resampling =
      ResamplingModes.forMode(SuiteManager.INSTANCE.getKnowledgebase().settings.getResamplingMode());
    try {
      patternFile = new PatternFile(file, resampling.getFrequencyBins());
      if ((readResult = patternFile.parse()) == 0) {
        this.pattern = patternFile;
        this.append("Read pattern parameters from SonoDetFitLib:");
        this.append("PatternLength IPLEN: %d".formatted(patternFile.maxPatternCount));
        this.append("FrequencyBins IFREQ: %d".formatted(patternFile.frequencyCount));
        this.append("MaxRefSamples IPXYM: %d".formatted(patternFile.hitCount));
        this.append("Read result = %d for file: %s".formatted(readResult, file.getAbsolutePath()));
        this.append(patternFile.describe());
      }
    } catch (IOException ex) {
      Log.error(this.getClass(), ex.getMessage(), true);
    }
  }


  /**
   * Scan visible stations
   */
  private AbstractAction goAction = new AbstractAction("Go") {
    private static final long serialVersionUID = 1L;

    @Override
    public final void actionPerformed(ActionEvent actionEvent) {
      // check loaded pattern
      if (SingleTracePatternPanel.this.pattern == null) {
        SingleTracePatternPanel.this.append("No pattern loaded");
        return;
      }
      // get trace iter
      clear();
      // Start time for the elapsed milliseconds printed at the end.
      final long start = System.currentTimeMillis();
      ResamplingScale resampling =
        ResamplingModes.forMode(SuiteManager.INSTANCE.getKnowledgebase().settings.getResamplingMode());
      // Trace ids to scan; every id runs over all rows.
      final List<String> traceIds = new LinkedList<>();

      // The override field wins; otherwise a generic pattern name expands to station traces, and
      // any other name is used as it is.
      if (SingleTracePatternPanel.this.traceIdOverrideField.getText().isBlank()) {
        final String patternTraceName = SingleTracePatternPanel.this.pattern.traceName;
        // Substring test on the lowercased name: "ALL" and "Generic" qualify, and so does any
        // fragment of the literal such as "gen".
        if ("all,generic".contains(patternTraceName.toLowerCase())) {
          final TraceGroup[] rows = SonoViewManager.getInstance().mainFrame.view.getModel().slices;
          final List<String> rowIds = new LinkedList<>();
          // The station list comes from the first row only, so without a loaded first row the scan
          // ends here like the no-rows case below. Stations with no Z trace are skipped.
          if (rows.length == 0 || rows[0] == null) {
            SingleTracePatternPanel.this.append("No rows.");
            return;
          }
          // Only the first row's stations are used, and the resulting id list applies to every
          // row.
          for (final StationSonogram stationSonogram : rows[0].traces) {
            String z = stationSonogram.getSns().getCenter().getTraceZ();
            if (z != null && !z.isEmpty()) {
              rowIds.add(z);
            }
          }
          traceIds.addAll(rowIds);
        } else {
          traceIds.add(patternTraceName);
        }
      } else {
        // The override is announced in the output and, like every other id, is trimmed later in
        // the loop.
        String sOverrideTraceId = SingleTracePatternPanel.this.traceIdOverrideField.getText();
        String msg = "Trace Override!, Run on trace: %s (not on %s)\nGo!";
        SingleTracePatternPanel.this.append(msg.formatted(sOverrideTraceId, SingleTracePatternPanel.this.pattern.traceName));
        traceIds.add(sOverrideTraceId);
      }
      for (final String id : traceIds) {
        // The row counter restarts for each id and advances only for non-null rows, so it counts
        // processed rows rather than array positions.
        int row = 1;
        final String traceId = id.trim();
        // iterator over rows
        final TraceGroup[] rows = SonoViewManager.getInstance().mainFrame.view.getModel().slices;
        // Rows are read again for each id; an empty display ends the scan without saving settings.
        if (rows.length == 0) {
          SingleTracePatternPanel.this.append("No rows.");
          return;
        } else {
          for (final TraceGroup aTraceRow : rows) {
            int max_position;
            if (aTraceRow != null) {
              // clear
              if (!SingleTracePatternPanel.this.keepTriggerCheckBox.isSelected()) {
                // Clearing happens in every id's pass, so with several ids and the box unchecked,
                // only the last id's detection remains on each row.
                aTraceRow.detectionsByName.clear();
              }
              // get location
              final long t0 = aTraceRow.startTime;
              // The fetch window ends at t0 + millis, and
              // the output shows millis / 1000 as seconds.
              final long millis = aTraceRow.length;
              // resample and channels
              final Trace channel;
              // Milliseconds become seconds for the provider: t0 = 3,600,000 with length 600,000
              // requests 3600.0 to 4200.0 s. Only the first returned trace is used, and an
              // IllegalArgumentException ends the whole scan without saving settings.
              try {
                channel = // fetch
                  SuiteManager.INSTANCE.getTraceProvider().getTraces(t0 / 1000d, (t0 + millis) / 1000d,
                    resampling.getRateHz(), new String[] {traceId}
                  )[0];
              } catch (IllegalArgumentException ex) {
                SingleTracePatternPanel.this.append(ex.getMessage());
                return;
              }
              // The samples are replaced by SampleUtil.transform's result before the sonogram is
              // built from them.
              channel.setData(SampleUtil.transform(channel.getData()));
              // compute sonogram
              final Sonogram sonogram = new Sonogram();
              sonogram.computeSonogram(channel);
              // detect
              int contour = (Integer) SingleTracePatternPanel.this.contourSpinner.getValue();
              boolean onset = SingleTracePatternPanel.this.onsetCheckBox.isSelected();
              boolean enough_energy = SingleTracePatternPanel.this.jeexpCheckBox.isSelected();
              // detect
              PatternFile pattern_file = SingleTracePatternPanel.this.pattern;
              // The detector receives the sonogram's peak index and band arrays, the control
              // values, the pattern and the trace itself.
              final PatternMatch match = ContourDetector.detect(sonogram.peakIndex, sonogram.bandBase, sonogram.bandEnd,
                sonogram.bandStart,
                contour, onset, enough_energy, pattern_file, channel
              );
              // and add
              aTraceRow.addDetection(match);

              // redraw
              aTraceRow.fireChanged();

              // output
              if (match.maxPosition >= 0) {
                max_position = match.maxPosition;
              } else {
                max_position = -1;
              }
              // The row number is post-incremented here, so it advances once per processed row; a
              // negative maxPosition prints -1 as the position and NaN as the maximum.
              String sOut = "%s: row [%d/%d] t0: %s, %d sec,".formatted(traceId, row++, rows.length, TimeFormatter.format(t0), millis / 1000L)
                + "# of values: %d, max:%.5f, max position:%d"
                .formatted(match.values.length, (match.maxPosition >= 0 ? match.maxValue : Float.NaN), max_position);
              SingleTracePatternPanel.this.append(sOut);

              // list the detections above the pattern threshold
              final float threshold = pattern_file.detectionThreshold;
              // Below the threshold, only an empty line is appended, because append adds a newline
              // to text that lacks one.
              if (match.maxValue < threshold) {
                sOut = "";
              } else {
                final float[] fit = match.values;
                // State flag: 0 outside a detection, 1 while the fit values stay at or above the
                // threshold.
                int in_detection = 0;
                final StringBuilder builder =
                  new StringBuilder("Detections for pattern %s, threshold %.2f:\n".formatted(pattern_file.eventName, threshold));
                float max_value = 0.0F;
                max_position = -1;
                // Each run of values at or above the threshold becomes one detection, reported at
                // its maximum. With threshold 0.5 and fit 0.2, 0.6, 0.8, 0.4, 0.7, the first run
                // starts at index 1, peaks at 2 and ends at 3; the second starts and ends at the
                // last index, 4, giving two lines.
                for (int i = 0; i < fit.length; i++) {
                  if (in_detection == 0 && fit[i] >= threshold) {
                    // detection start
                    in_detection = 1;
                    max_value = fit[i];
                    max_position = i;
                  } else if (in_detection == 1 && fit[i] > max_value) {
                    // bigger value in active detection
                    max_value = fit[i];
                    max_position = i;
                  }
                  // A run ends at the first value below the threshold or at the last index, so a
                  // run that reaches the end is still reported.
                  if (in_detection == 1 && (fit[i] < threshold || i == fit.length - 1)) {
                    // detection end, write detection to builder
                    long detectionTime = t0 + max_position * millis / fit.length;
                    // The time above maps the peak index linearly onto the row window: t0 =
                    // 3,600,000, length 600,000, 600 values and index 150 give 3,600,000 + 150 *
                    // 600,000 / 600 = 3,750,000 ms. Multiplying before dividing keeps the fraction
                    // that millis / fit.length alone would lose.
                    builder.append("%s, fit=%.2f\n".formatted(TimeFormatter.format(detectionTime), max_value));
                    in_detection = 0;
                  }
                }
                sOut = builder.toString();
              }
              SingleTracePatternPanel.this.append(sOut);
            }
          }
        }
      }
      // finish scan
      SingleTracePatternPanel.this.append("Scan finished (%d ms)".formatted(System.currentTimeMillis() - start));
      // save parameters to config
      // Settings are saved only after a full scan. The path is stored only when the field names an
      // existing file.
      final SonoDetConfiguration config =
        SonoViewSettings.getInstance().detectionConfiguration;
      // Reached only after all ids and rows were processed; every early return above skips these
      // saves.
      config.setContourParameter((Integer) SingleTracePatternPanel.this.contourSpinner.getValue());
      config.setOnsetParameter(SingleTracePatternPanel.this.onsetCheckBox.isSelected());
      config.setJeexpParameter(SingleTracePatternPanel.this.jeexpCheckBox.isSelected());
      if (new File(SingleTracePatternPanel.this.lastPatternPathField.getText()).isFile()) {
        // save path...
        config.setInspectorLastPatternPath(SingleTracePatternPanel.this.lastPatternPathField.getText());
      }
      // Saved as currently selected, although the constructor always starts the box unchecked.
      config.setInspectorKeepTriggerFunction(SingleTracePatternPanel.this.keepTriggerCheckBox.isSelected());
    }
  };
}
