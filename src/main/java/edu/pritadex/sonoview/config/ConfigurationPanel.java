/*
 * Builds a modal settings dialog whose spinners, check box and radio buttons edit a
 * SonoViewConfiguration in place. showDialog wraps a new panel in a JOptionPane with OK and Cancel
 * buttons. The constructor builds four tabs: fixed, dynamic, trace and advanced view. It seeds
 * each control from the configuration and adds a listener that writes the new value back as soon
 * as it changes. Fixed-view row length and overlap are shown converted to the current resampling
 * mode and saved with that mode's rate. The option returned only tells which button closed the
 * dialog, since edits are already stored by then.
 */
package edu.pritadex.sonoview.config;

import edu.pritadex.commons.resamplingmodes.ResamplingModes;
import edu.pritadex.commons.resamplingmodes.ResamplingScale;
import edu.pritadex.commons.suite.SuiteManager;
import edu.pritadex.commons.util.Log;
import edu.pritadex.sonoview.SonoViewConfiguration;
import edu.pritadex.sonoview.SonoViewManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import info.clearthought.layout.TableLayout;

public final class ConfigurationPanel extends javax.swing.JPanel {

	private static final long serialVersionUID = -1800372772804023390L;

	/**
	 * Every listener below calls this object's setters directly. The constructor parameter of the
	 * same name refers to the same object.
	 */
	final SonoViewConfiguration configuration;

	/**
	 * Returns the option JOptionPane reports, such as OK_OPTION or CANCEL_OPTION. If building the
	 * panel throws, for example when a SpinnerNumberModel rejects a stored value outside its
	 * bounds, the error is logged with a hint that sonoview.xml holds illegal values. The method
	 * then returns CLOSED_OPTION, so callers see it as a dismissed dialog.
	 */
	public static final int showDialog(MainFrame parentFrame,
			SonoViewConfiguration configuration) {
		
		try {
			return JOptionPane
					.showOptionDialog(
							parentFrame,
							new ConfigurationPanel(configuration),
							"Configuration",
							JOptionPane.OK_CANCEL_OPTION, // option type
							JOptionPane.PLAIN_MESSAGE, // message type
							null, // optional icon, use null to use the default
									// icon
							null, // options string array, will be made into
									// buttons
							null // default option string
							);
		} catch (Exception e) {
			Log
					.error(
							parentFrame.getClass(),
							"Illegal values in sonoview.xml. Delete to switch to default value.",
							true);
			return JOptionPane.CLOSED_OPTION;
		}
	}

	/**
	 * Each control reads its start value from the configuration and writes back on every change.
	 * Nothing here reverts those writes if the dialog is cancelled.
	 */
	public ConfigurationPanel(SonoViewConfiguration configuration) {
		this.configuration = configuration;

		JTabbedPane tabbedPane = new JTabbedPane();

		JPanel fixedViewPanel = new JPanel();

		final JSpinner rowLengthSpinner = new JSpinner();

		final JSpinner overlapSpinner = new JSpinner();

		final JSpinner displayedRowsSpinner = new JSpinner();

		final JSpinner prefetchedRowsSpinner = new JSpinner();

		final ResamplingScale rowRateScale = ResamplingModes
				.forMode(configuration.getMilliSecondsPerRowSamplingRate());

		final ResamplingScale currentModeScale = ResamplingModes
				.forMode(SuiteManager.INSTANCE.getKnowledgebase().settings
						.getResamplingMode());

		// Converts second counts saved at the row's recorded rate into the current mode. For
		// example, a stored 10 s row with a factor of 2.0 opens the spinner at 20, after the cast
		// to int truncates.
		double factor = currentModeScale.scaleFactorTo(rowRateScale);

		long screenWidthSeconds = SonoViewManager.getInstance().mainFrame
				.getVisibleDurationMs() / 1000;

		// Integer division drops sub-second parts, so 2500 ms becomes 2 s. The labels below show
		// these truncated values.
		final int rowSeconds = configuration.getMilliSecondsPerRow() / 1000;

		final int overlapSeconds = configuration.getOverlapMilliSeconds() / 1000;

		final JLabel rowTimeLabel = new JLabel(rowSeconds + "s in "
				+ rowRateScale.getRateHz() + "Hz Mode");

		final JLabel overlapTimeLabel = new JLabel(overlapSeconds + "s in "
				+ rowRateScale.getRateHz() + "Hz Mode");

		// The minimum is 1, so a converted value below 1 (0.4 truncated to 0) makes the model
		// constructor throw IllegalArgumentException, which showDialog catches. The null maximum
		// selects the Number constructor, so values stay Integer as the listener's cast needs.
		rowLengthSpinner.setModel(new SpinnerNumberModel(
				(int) (rowSeconds * factor), 1, null, 1));
		// Writes both row length and overlap, not just the changed one, and stamps them with the
		// current mode's rate. Both were converted with the same factor, so they must be read back
		// at the same rate.
		rowLengthSpinner.addChangeListener(new ChangeListener() {
			public final void stateChanged(ChangeEvent e) {
				Integer seconds = (Integer) rowLengthSpinner.getValue();
				configuration.setMilliSecondsPerRow(seconds * 1000);

				seconds = (Integer) overlapSpinner.getValue();
				configuration.setOverlapMilliSeconds(seconds * 1000);
				configuration.setMilliSecondsPerRowSamplingRate(currentModeScale
						.getRateHz());
			}
		});

		// Unlike row length, overlap may be 0.
		overlapSpinner.setModel(new SpinnerNumberModel(
				(int) (overlapSeconds * factor), 0, null, 1));
		// Mirrors the row-length listener, so a change to either spinner saves the pair and the
		// rate together.
		overlapSpinner.addChangeListener(new ChangeListener() {
			public final void stateChanged(ChangeEvent e) {
				Integer seconds = (Integer) rowLengthSpinner.getValue();
				configuration.setMilliSecondsPerRow(seconds * 1000);

				seconds = (Integer) overlapSpinner.getValue();
				configuration.setOverlapMilliSeconds(seconds * 1000);
				configuration.setMilliSecondsPerRowSamplingRate(currentModeScale
						.getRateHz());
			}
		});

		displayedRowsSpinner.setModel(new SpinnerNumberModel(configuration
				.getDisplayedRows(), 1, null, 1));
		displayedRowsSpinner.addChangeListener(new ChangeListener() {
			public final void stateChanged(ChangeEvent e) {
				Integer value = (Integer) displayedRowsSpinner.getValue();
				configuration.setDisplayedRows(value);
			}
		});

		prefetchedRowsSpinner.setModel(new SpinnerNumberModel(configuration
				.getPrefetchedRows(), 0, null, 1));
		prefetchedRowsSpinner.addChangeListener(new ChangeListener() {
			public final void stateChanged(ChangeEvent e) {
				Integer value = (Integer) prefetchedRowsSpinner.getValue();
				configuration.setPrefetchedRows(value);
			}
		});

		// TableLayout takes column sizes, then row sizes. Content sits at odd indices and
		// constraints read "column, row". The 30-pixel rows separate the row-length pair, the
		// overlap pair, the screen width and the row counts.
		fixedViewPanel
				.setLayout(new TableLayout(new double[][] {
						{ 5, TableLayout.FILL, 5, TableLayout.FILL, 5,
								TableLayout.MINIMUM, 5 },
						{ 5, TableLayout.MINIMUM, 5, TableLayout.MINIMUM,
								30, TableLayout.MINIMUM, 5,
								TableLayout.MINIMUM, 30, TableLayout.MINIMUM,
								30, TableLayout.MINIMUM, 5,
								TableLayout.MINIMUM, 5, TableLayout.MINIMUM,
								5 } }));
		fixedViewPanel.add(new JLabel("Sonogram row length at current sampling rate"), "1, 1");
		fixedViewPanel.add(rowLengthSpinner, "3, 1");
		fixedViewPanel.add(new JLabel("s in " + currentModeScale.getRateHz() + "Hz Mode"),
				"5, 1");

		// Shows the stored value at the rate it was saved with, next to the converted spinner
		// above it.
		fixedViewPanel.add(rowTimeLabel, "3, 3");
		fixedViewPanel.add(new JLabel("Previously set sonogram row length"), "1, 3");
		
		fixedViewPanel.add(new JLabel("Overlap to nextrow at current sampling rate"), "1, 5");
		fixedViewPanel.add(overlapSpinner, "3, 5");
		fixedViewPanel.add(new JLabel("s in " + currentModeScale.getRateHz() + "Hz Mode"),
				"5, 5");
		
		fixedViewPanel.add(new JLabel("Previously set overlap"), "1, 7");
		fixedViewPanel.add(overlapTimeLabel, "3, 7");

		fixedViewPanel.add(new JLabel("Screen width at current sampling rate"), "1, 9");
		fixedViewPanel
				.add(new JLabel(screenWidthSeconds + "s in "
						+ currentModeScale.getRateHz() + "Hz Mode"), "3, 9");

		fixedViewPanel.add(new JLabel("Number of rows rendered"), "1, 11");
		fixedViewPanel.add(displayedRowsSpinner, "3, 11");
		
		fixedViewPanel.add(new JLabel("Preloaded rows"), "1, 13");
		fixedViewPanel.add(prefetchedRowsSpinner, "3, 13");
		tabbedPane
				.addTab("Fixed View", null, fixedViewPanel,
						"Set parameters for fixed view");

		JPanel dynamicViewPanel = new JPanel();

		final JSpinner overlapMinSpinner = new JSpinner();
		// Stored as a fraction but edited as a percentage from 0 to 50: a factor of 0.25 opens at
		// 25, and entering 30 stores 0.3. A stored factor above 0.5 falls outside the bounds and
		// makes the constructor throw.
		overlapMinSpinner.setModel(new SpinnerNumberModel(configuration
				.getOverlapMinFactorDynamic() * 100.0, 0.0, 50.0, 1.0));
		overlapMinSpinner.addChangeListener(new ChangeListener() {
			public final void stateChanged(ChangeEvent e) {
				Double d = (Double) overlapMinSpinner.getValue();
				configuration.setOverlapMinFactorDynamic(d.floatValue() / 100.0);
			}
		});

		final JSpinner screensSpinner = new JSpinner();
		// The listener casts to Float, so the start value must box to Float. SpinnerNumberModel
		// keeps each stepped value in the type of its start value.
		screensSpinner
				.setModel(new SpinnerNumberModel(configuration
						.getScreensRenderedDynamic(), 1.0f, null, 1));
		screensSpinner.addChangeListener(new ChangeListener() {
			public final void stateChanged(ChangeEvent e) {
				Float value = (Float) screensSpinner.getValue();
				configuration.setScreensRenderedDynamic(value);
			}
		});

		final JSpinner roundSpinner = new JSpinner();
		roundSpinner.setModel(new SpinnerNumberModel(configuration
				.getRoundSecondsPerRowDynamic(), 0, null, 1));
		roundSpinner.addChangeListener(new ChangeListener() {
			public final void stateChanged(ChangeEvent e) {
				Integer value = (Integer) roundSpinner.getValue();
				configuration.setRoundSecondsPerRowDynamic(value);
			}
		});

		final JCheckBox dynamicSizeBox = new JCheckBox();
		dynamicSizeBox.setSelected(configuration.getDynamicSize());
		dynamicSizeBox.setText("Use dynamic view");
		// An ActionListener fires only on user clicks, so the setSelected call above does not
		// write back.
		dynamicSizeBox.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				configuration.setDynamicSize(dynamicSizeBox.isSelected());
			}
		});

		dynamicViewPanel.setLayout(new TableLayout(new double[][] {
				{ 5, TableLayout.FILL, 5, TableLayout.FILL, 5,
						TableLayout.MINIMUM, 5 },
				{ 5, TableLayout.MINIMUM, 5, TableLayout.MINIMUM, 5,
						TableLayout.MINIMUM, 5, TableLayout.MINIMUM, 5 } }));
		dynamicViewPanel.add(new JLabel(
				"Relative length of next row overlap"), "1, 1");
		dynamicViewPanel.add(overlapMinSpinner, "3, 1");
		dynamicViewPanel.add(new JLabel("%"), "5, 1");

		dynamicViewPanel.add(new JLabel("Round row length to multiples of"), "1, 3");
		dynamicViewPanel.add(roundSpinner, "3, 3");
		dynamicViewPanel.add(new JLabel("s"), "5, 3");

		dynamicViewPanel.add(new JLabel("Number of rendered screens per page"), "1,5");
		dynamicViewPanel.add(screensSpinner, "3, 5");

		dynamicViewPanel.add(dynamicSizeBox, "1, 7");

		tabbedPane.addTab("Dynamic View", null, dynamicViewPanel,
				"Set parameters for dynamic view");

		JPanel traceViewPanel = new JPanel();

		// filter band configuration for trace view
		JLabel filterLabel = new JLabel();
		filterLabel
				.setText("<html><large>Filter bands:</large><br><small>first value 0 -> lowpass<br>second value 0 -> highpass</small></html>");

		JPanel filterBandsPanel = new JPanel(new TableLayout(new double[][] {
				{ 5, TableLayout.FILL, 5, TableLayout.FILL, 5 },
				{ 5, TableLayout.MINIMUM, 5, TableLayout.MINIMUM, 5,
						TableLayout.MINIMUM, 5, TableLayout.MINIMUM, 5,
						TableLayout.MINIMUM, 5 } }));
		// Works on a deep copy, with each band array cloned. Edits change only this copy, which
		// setFilterBands receives on every change.
		final float[][] filterBands = java.util.Arrays.stream(configuration.getFilterBands()).map(float[]::clone).toArray(float[][]::new);
		// The slot for band i, value j is i*5+j; band 1, value 2 uses slot 7.
		final JSpinner[] spinners = new JSpinner[5 * 2];
		for (int i = 0; i < filterBands.length; ++i)
			for (int j = 0; j < filterBands[i].length; ++j) {
				// The loop counters keep changing, so the anonymous listener needs these final
				// copies to know which band and value it edits.
				final int ii = i;
				final int jj = j;
				spinners[i * 5 + j] = new JSpinner();
				spinners[i * 5 + j].setModel(new SpinnerNumberModel(
						(double) filterBands[i][j], 0.0, null, 1.0));
				spinners[i * 5 + j].addChangeListener(new ChangeListener() {
					public final void stateChanged(ChangeEvent e) {
						Double d = (Double) spinners[ii * 5 + jj].getValue();
						filterBands[ii][jj] = d.floatValue();
						// Passes the whole copied table each time, so one spinner change resends
						// every band.
						configuration.setFilterBands(filterBands);
					}
				});
				// Band i goes to column 1+2i and value j to row 1+2j, so band 1, value 0 lands at
				// "3, 1".
				filterBandsPanel.add(spinners[i * 5 + j], (1 + (i << 1)) + ", "
						+ (1 + (j << 1)));
			}

		// add filter band panel to trace view panel
		traceViewPanel
				.setLayout(new TableLayout(
						new double[][] {
								{ 5, TableLayout.FILL, 5, TableLayout.FILL, 5 },
								{ 5, TableLayout.MINIMUM, 5,
										TableLayout.MINIMUM, 5,
										TableLayout.MINIMUM, 5,
										TableLayout.MINIMUM, 5,
										TableLayout.MINIMUM, 5 } }));
		traceViewPanel.add(filterLabel, "1, 1");
		traceViewPanel.add(filterBandsPanel, "3, 1");

		tabbedPane.addTab("Trace View", null, traceViewPanel,
				"Set parameters for TraceView");

		// advanced configuration panel

		JPanel advancedPanel = new JPanel();

		final JSpinner overlapCompositeSpinner = new JSpinner();
		// All-double arguments select the double constructor, so values are Double from 0.0 to 1.0
		// in steps of 0.1 and are stored as float.
		overlapCompositeSpinner.setModel(new SpinnerNumberModel(configuration
				.getOverlapComposite(), 0.0, 1.0, 0.1));
		overlapCompositeSpinner.addChangeListener(new ChangeListener() {
			public final void stateChanged(ChangeEvent e) {
				Double d = (Double) overlapCompositeSpinner.getValue();
				configuration.setOverlapComposite(d.floatValue());
			}
		});

		// Jbases
		JPanel jbasesPanel = new JPanel();
		jbasesPanel.setLayout(new BoxLayout(jbasesPanel, BoxLayout.Y_AXIS));
		ButtonGroup jbasesGroup = new ButtonGroup();
		// Order matters: getJbases and setJbases use a button's position in this array, not the 2,
		// 4 or 8 it shows.
		JRadioButton[] jbasesButtons = new JRadioButton[] {
				new JRadioButton("<html>2 <small>(default)</small></html> "),
				new JRadioButton("4"), new JRadioButton("8") };
		for (JRadioButton button : jbasesButtons) {
			jbasesPanel.add(button);
			// The ButtonGroup keeps only one of the three selected at a time.
			jbasesGroup.add(button);
		}
		final int jbases = configuration.getJbases();
		for (int i = 0; i < jbasesButtons.length; ++i) {
			final int index = i;
			// If the stored index is not 0, 1 or 2, no button starts selected.
			if (i == jbases)
				jbasesButtons[i].setSelected(true);
			// The final index copy lets each listener store its own position when that button is
			// chosen.
			jbasesButtons[i].addActionListener(new ActionListener() {
				public final void actionPerformed(ActionEvent e) {
					configuration.setJbases(index);
				}
			});
		}

		// add components to the panel
		advancedPanel.setLayout(new TableLayout(new double[][] {
				{ 5, TableLayout.FILL, 5, TableLayout.FILL, 5 },
				{ 5, TableLayout.MINIMUM, 5, TableLayout.MINIMUM, 5,
						TableLayout.MINIMUM, 5 } }));
		advancedPanel.add(new JLabel("Overlap gray level:"), "1, 1");
		advancedPanel.add(overlapCompositeSpinner, "3, 1");
		advancedPanel.add(new JLabel("Quantization step of log (PSD energy)"), "1, 3");
		advancedPanel.add(jbasesPanel, "3, 3");

		// finish
		tabbedPane.addTab("Advanced configuration", null, advancedPanel,
				"Set advanced configuration parameters");

		// The tabbed pane is this panel's only child, and showOptionDialog shows the panel as its
		// message.
		this.add(tabbedPane);
	}
}
