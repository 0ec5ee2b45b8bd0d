/*
 * Builds a Swing form that turns the current global event window into a multi-trace detection
 * pattern file. Prepare fetches the traces of every active site over the window, padded on both
 * sides. It computes a sonogram for each trace into one shared Sonogram and stores a
 * TracePatternInfo per trace id in patternInfos. It then rebuilds one row per trace with a state
 * selector, a threshold column and a clickable spectrum grid. Those controls edit the stored infos
 * directly, and Create writes them out once exactly one trace is primary; Create stays disabled
 * until the first Prepare has run.
 */
package edu.pritadex.sonoview.detectors.pattern;

import edu.pritadex.commons.model.SNS;
import edu.pritadex.commons.model.Site;
import edu.pritadex.commons.model.Trace;
import edu.pritadex.commons.resamplingmodes.ResamplingModes;
import edu.pritadex.commons.resamplingmodes.ResamplingScale;
import edu.pritadex.commons.suite.EventWindowModel;
import edu.pritadex.commons.suite.SuiteManager;
import edu.pritadex.commons.themes.Theme;
import edu.pritadex.commons.themes.ThemeManager;
import edu.pritadex.commons.util.Log;
import edu.pritadex.commons.util.TimeFormatter;
import edu.pritadex.commons.util.UiDefaults;
import edu.pritadex.sonoview.SonoDetConfiguration;
import edu.pritadex.sonoview.SonoViewSettings;
import edu.pritadex.sonoview.Sonogram;
import edu.pritadex.sonoview.detectors.multi.SonoDetMultiPatternWriter;
import edu.pritadex.sonoview.detectors.multi.SonoDetMultiPatternWriter.TracePatternInfo;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingWorker;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

public class PatternEditorPanel extends OutputPanel {
	private static final long serialVersionUID = 1L;
/**
 * Fallback target path under the user's home directory. It is used when no previous pattern path
 * is stored, or when the stored file no longer exists.
 */
final static String defaultPatternPath = System.getProperty("user.home")+"/sonodet_test.pat";
	final JTextField pathField = new JTextField();
	final JTextField eventIdField = new JTextField("TEST_PATTERN");
	/**
	 * Start and length of the analysed window in milliseconds, since Prepare divides them by 1000.
	 * They are derived from the global event window by updateWindowBounds.
	 */
	long windowStart = 0;
	long windowLength = 0;
	/**
	 * Passed as the pattern length of every TracePatternInfo in Prepare: 20 by default, limited to
	 * 5 through 100 in steps of 1.
	 */
	JSpinner patternLengthSpinner = new JSpinner(new SpinnerNumberModel(20,5,100,1));
	
	/**
	 * Holds one row per prepared trace; refreshPatternRows empties and refills it.
	 */
	private JPanel patternsPanel = new JPanel();
	
	/**
	 * Padding added before and after the window, in seconds and in resampled sonogram columns.
	 * Both stay -1 until a Prepare run sets them.
	 */
	double padSeconds = -1.;
	int padSamples = -1;
	/**
	 * One Sonogram is reused for every trace, so after Prepare it holds the last trace computed.
	 * The table models and Create read its rows, width and resampling factor, so every trace is
	 * shown and written with those dimensions.
	 */
	Sonogram sonogram = new Sonogram();
	/**
	 * Pattern data per trace id, filled by Prepare and edited in place by the state buttons and
	 * spectrum clicks before Create writes it.
	 */
	final HashMap<String,TracePatternInfo> patternInfos = new HashMap<String,TracePatternInfo>();	
	
	public PatternEditorPanel() {
		super();
		// Computes the bounds once now, since the listener only fires on later changes of the
		// event window.
		updateWindowBounds();
		// keep the window bounds in sync with the global event window
		SuiteManager.INSTANCE.getGlobalEventWindowModel().addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				updateWindowBounds();				
			}
		});
		
		restorePathField();
		// The path changes only through the file chooser or the stored configuration.
		pathField.setEditable(false);
		
		
		// Two-column grid with labels or buttons in column 0 and stretched fields in column 1;
		// rowCnt moves each pair down one row.
		setLayout(new GridBagLayout());
		
		
		GridBagConstraints cLabel = new GridBagConstraints();
		GridBagConstraints cField = new GridBagConstraints();
		
		cLabel.gridx = 0;
		cField.gridx = 1;		
		cField.weightx = 1;
		cLabel.insets = UiDefaults.INSETS;
		cField.insets = UiDefaults.INSETS;
		cField.fill = GridBagConstraints.BOTH;
		cLabel.fill = GridBagConstraints.BOTH;
		
		int rowCnt = 0;
		cField.gridy = rowCnt;
		cLabel.gridy = rowCnt;
		add(new JButton(chooseFileAction), cLabel);
		add(pathField, cField);
		rowCnt++;
		
		
		cField.gridy = rowCnt;
		cLabel.gridy = rowCnt;
		add(new JLabel("Event Id"), cLabel);
		add(eventIdField, cField);
		rowCnt++;
		
		cField.gridy = rowCnt;
		cLabel.gridy = rowCnt;
		add(new JLabel("Individual Pattern length"), cLabel);
		add(this.patternLengthSpinner, cField);
		rowCnt++;
		
		cField.gridy = rowCnt;
		cLabel.gridy = rowCnt;
		add(new JButton(prepareAction), cLabel);
		add(new JLabel("Wait until the patterns show up after clicking this. May take a while."), cField);
		rowCnt++;
		
		cField.gridy = rowCnt;
		cLabel.gridy = rowCnt;
		add(new JButton(createAction), cLabel);
		createAction.setEnabled(false);
		rowCnt++;
		
		cField.gridy = rowCnt;
		cLabel.gridy = rowCnt;
		// The last two rows span both columns and share spare height equally: the pattern rows
		// above, the text output inherited from OutputPanel below.
		cLabel.gridwidth = 2;
		cLabel.weighty = 1;
		cLabel.weightx = 1;
		JScrollPane sp = new JScrollPane(patternsPanel);
		sp.setHorizontalScrollBarPolicy (JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		add(sp, cLabel);
		rowCnt++;
		
		cField.gridy = rowCnt;
		cLabel.gridy = rowCnt;
		cLabel.gridwidth = 2;
		cLabel.weighty = 1;
		cLabel.weightx = 1;
		this.getScrollPane().setBorder(BorderFactory.createLineBorder(getForeground(),1));
		add(this.getScrollPane(), cLabel);
		rowCnt++;
		
	}
	
	
	private AbstractAction chooseFileAction = new AbstractAction("Target file ...") {
		private static final long serialVersionUID = 1L;
		@Override
		public void actionPerformed(ActionEvent e) {			
			final SonoDetConfiguration conf = SonoViewSettings.getInstance().detectionConfiguration;			
			// Opens the chooser on the last written pattern file if it still exists, else on the
			// default path. A cancelled dialog leaves the path field unchanged, and the chosen
			// path is saved to the configuration only after a successful Create.
			File f = new File(conf.getInspectorLastPatternPath());
			JFileChooser fc = new JFileChooser();
			fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			fc.setMultiSelectionEnabled(false);
			if (f.exists())
				fc.setSelectedFile(f);
			else				
				fc.setSelectedFile(new File(defaultPatternPath));
			int ret = fc.showOpenDialog(PatternEditorPanel.this);
			if (ret == JFileChooser.APPROVE_OPTION) {
				f = fc.getSelectedFile();
				pathField.setText(f.getAbsolutePath());
			}
		}
	};
	
	
	AbstractAction prepareAction = new AbstractAction("Prepare ...") {

		private static final long serialVersionUID = 1L;
		@Override
		public void actionPerformed(ActionEvent e) {
			
			clear();
			
			// Both actions are disabled so no second run or Create can start while the worker
			// refills patternInfos.
			createAction.setEnabled(false);
			prepareAction.setEnabled(false);
			PatternEditorPanel.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			
			final SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
			SwingWorker<Void, Void> sw = new SwingWorker<Void, Void>() {
				@Override
				protected Void doInBackground() throws Exception { 
					final var resamplingMode = SuiteManager.INSTANCE.getKnowledgebase().settings.getResamplingMode();
					final ResamplingScale scale = ResamplingModes.forMode(resamplingMode);
					
					// Window bounds in seconds; windowStart 11000 and windowLength 4000 give t0 =
					// 11.0 and t1 = 15.0.
					double t0 = windowStart / 1000.0;
					double t1 = (windowStart + windowLength) / 1000.0;
					// The pad is five times the first scale length, scaled by 0.001. A first
					// length of 200 gives 1.0 s on each side.
					padSeconds = 0.001d*scale.lengthForIndex(0) * 5.;
					Log.debug(PatternEditorPanel.this.getClass(), "t0       :" + TimeFormatter.format(t0));	
					Log.debug(PatternEditorPanel.this.getClass(), "t0 - pad.:" + TimeFormatter.format(t0-padSeconds));					
						
					// Cleared before fetching, so a failed fetch leaves no infos from an earlier
					// run.
					patternInfos.clear();
					
					
					final var provider = SuiteManager.INSTANCE.getTraceProvider();
					final LinkedList<String> traceIds = collectTraceIds();
					
					Trace[] traces;
					// If the provider rejects the request with IllegalArgumentException, the run
					// ends with its message in the output and patternInfos empty. done() still
					// runs and builds an empty list.
					try {
						traces = provider.getTraces(t0-padSeconds, t1+padSeconds, scale.getRateHz(), traceIds.toArray(new String[0]));
					}
					catch (IllegalArgumentException e) {
						append(e.getMessage());
						return null;
					}
										
					append("Get selected Sonograms");
					
					int patternLength = (int)patternLengthSpinner.getValue(); 
					
					// Converts the pad to sonogram columns: the samples at the scale rate, divided
					// by the resampling factor and rounded down. For example, 1.0 s at 100 Hz with
					// factor 4 gives 25.
					padSamples = (int)Math.floor(padSeconds * scale.getRateHz() / sonogram.resamplingFactor);
					
					// Each trace overwrites the shared sonogram, so its peak index and band base
					// are handed to the info right after computing, before the next trace replaces
					// them.
					for (Trace t : traces) {
						append("get Sonogram " + t.getTraceId());
						sonogram.computeSonogram(t);
						// For traces whose channel name contains Z, the sonogram text is also
						// printed to standard output.
						if (t.channel.contains("Z"))
							System.out.println(sonogram.toText());
						
						
						TracePatternInfo info = new TracePatternInfo(
								t.getTraceId(), padSamples, 
								patternLength, 
								sonogram.peakIndex,
								sonogram.bandBase);
						// Every trace starts as OFF, so the user must pick a primary before Create
						// succeeds.
						info.state = TracePatternInfo.State.OFF;
						patternInfos.put(t.getTraceId(), info);
					}
					return null;
				}
				@Override
				protected void done() {
					// Exiting the secondary loop lets actionPerformed continue past enter(); the
					// rows are rebuilt here on the event thread.
					loop.exit();
					refreshPatternRows();
					PatternEditorPanel.this.repaint();
				}
			};
			sw.execute();
			// Waits for the worker while the event thread goes on dispatching events, so the window
			// shows the cursor and the output; done() ends the wait.
			loop.enter();
			// get() rethrows a failure from doInBackground as ExecutionException, which is logged.
			// Either way, both actions are re-enabled and the cursor reset afterwards.
			try {
				sw.get();
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			} catch (ExecutionException ex) {
				ex.printStackTrace();
				Log.error(getClass(), ex.getMessage(), true);
			} 
			
			createAction.setEnabled(true);
			prepareAction.setEnabled(true);
			
			setCursor(Cursor.getDefaultCursor());
			
		}
	};
	
	
	
	AbstractAction createAction = new AbstractAction("Create") {
		private static final long serialVersionUID = 1L;

		@Override
		public void actionPerformed(ActionEvent e) {
			String primaryTraceId = null;
			final var resamplingMode = SuiteManager.INSTANCE.getKnowledgebase().settings.getResamplingMode();
			final ResamplingScale scale = ResamplingModes.forMode(resamplingMode);
			// A second PRIMARY, or none at all, stops Create with an error before the file is
			// touched.
			for (TracePatternInfo ti : patternInfos.values()) {
				if (ti.state == TracePatternInfo.State.PRIMARY)
					if (primaryTraceId == null) {
						primaryTraceId = ti.traceId;
					}
					else {
						Log.error(getClass(), "Only one primary pattern allowed", true);
						return;
					}
			}
			if (primaryTraceId == null) {
				Log.error(getClass(), "Designate one trace as primary", true);				
				return;
			}
			
			File patternFile = new File(pathField.getText());
			// Asks before replacing an existing file; any answer but OK cancels the write.
			if (patternFile.exists()) {
				int n = JOptionPane.showConfirmDialog(PatternEditorPanel.this,
						patternFile.getAbsolutePath() + " already exists. Overwrite?", "Overwrite pattern file",
						JOptionPane.OK_CANCEL_OPTION);
				if (n != JOptionPane.OK_OPTION)
					return;
			}
			
			// These dimensions come from the shared sonogram, that is, from the last trace
			// computed in Prepare.
			int sonogramWidth = sonogram.width;
			int sonogramHeight = sonogram.rows;			
			int sonogramResamplingFactor = sonogram.resamplingFactor;
			int sonogramFftSize = sonogram.fftSize;
			try {
				// Event zero is windowStart in seconds minus the pad, the start of the fetched
				// traces; 11000 ms with a 1.0 s pad gives 10.0.
				SonoDetMultiPatternWriter.writeMultiPattern(
						patternInfos, 
						primaryTraceId,
						(0.001d * windowStart - padSeconds), // Event Zero time
						patternFile.getAbsolutePath(),
						eventIdField.getText(),
						scale.getRateHz(),
						sonogramWidth,
						sonogramHeight,
						sonogramResamplingFactor
						);
				
				// The path is stored only after a successful write, so the chooser and
				// restorePathField offer it next time.
				final SonoDetConfiguration conf = SonoViewSettings.getInstance().detectionConfiguration;
				conf.setInspectorLastPatternPath(patternFile.getAbsolutePath());
				append("Pattern %s written to:\n%s".formatted(eventIdField.getText(),patternFile.getAbsolutePath()));
			} catch (IOException ex) {
				Log.error(getClass(), ex.getMessage(), true);				
			}
		}
	};
	
	
	// start one fifth into the event window and shorten the length accordingly
	final void updateWindowBounds() {
		// Drops the first fifth of the event window by integer division while its end stays put.
		// Start 10000 and length 5000 give start 11000 and length 4000; a length of 4 or less
		// leaves both unchanged.
		final EventWindowModel ewModel =
				SuiteManager.INSTANCE.getGlobalEventWindowModel();
		windowStart = ewModel.start + (ewModel.length/5);
		windowLength = ewModel.length - (ewModel.length/5);
		
	}
	
	
	
	/**
	 * Gathers the trace ids of every site of every active SNS, in Z, EW, NS order per site. Null
	 * sites and null or blank ids are skipped, and duplicates are kept. Prepare uses the list for
	 * the fetch and refreshPatternRows for the row order, and each call queries the registry anew.
	 */
	static LinkedList<String> collectTraceIds()  {
		final SuiteManager sm = SuiteManager.INSTANCE;
		final var kb = sm.getKnowledgebase();

		final SNS[] sites = kb.snsRegistry.getAllActiveSNS();
		final LinkedList<String> traceIds = new LinkedList<String>();
		for (SNS s : sites) {
			for (Site site : s.getAllSites()) {
				if (site!=null) {
					String id;
					id = site.getTraceZ();
					if (id != null && !id.isBlank())
						traceIds.add(id);
					id = site.getTraceEW();
					if (id != null && !id.isBlank())
						traceIds.add(id);
					id = site.getTraceNS();
					if (id != null && !id.isBlank())
						traceIds.add(id);
				}
			}
		}
		
		return traceIds;
	}
	

	/**
	 * Falls back to the default path when the stored last pattern path is blank.
	 */
	public final void restorePathField() {
		SonoDetConfiguration sdc = SonoViewSettings.getInstance().detectionConfiguration;
		if (sdc.getInspectorLastPatternPath().isBlank())
			pathField.setText(defaultPatternPath);
		else
			pathField.setText(sdc.getInspectorLastPatternPath());
		
	}
	
	
	
	/**
	 * Single-column table of one trace's per-row thresholds, flipped so table row 0 shows the last
	 * sonogram row; with 64 rows, table row 0 reads thresholds[63].
	 */
	final class ValueColumnModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;
		private final TracePatternInfo pattern;
		public ValueColumnModel(TracePatternInfo pattern) {
			super();
			this.pattern = pattern;
		}			
		@Override
		public int getRowCount() {				
			return sonogram.rows;
		}
		@Override
		public int getColumnCount() {
			return 1;
		}
		@Override
		public Object getValueAt(int row, int col) {
			int r = sonogram.rows - row - 1;
			return pattern.thresholds[r];
		}
	}
	
	
	

	/**
	 * Grid of one trace's sonogram samples measured against their row threshold. columnOffset
	 * columns are trimmed from each side, and rows are flipped as in ValueColumnModel. Samples are
	 * stored row by row, sonogram.width values per row.
	 */
	final class SpectrumTableModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;
		final TracePatternInfo pattern;
		final int columnOffset;
		public SpectrumTableModel(TracePatternInfo pattern, int columnOffset) {
			super();
			this.pattern = pattern;
			this.columnOffset = columnOffset;
		}			
		@Override
		public int getRowCount() {				
			return sonogram.rows;
		}
		@Override
		public int getColumnCount() {
			// Width 100 and offset 5 leave 90 columns, and model column 0 is sonogram column 5.
			return sonogram.width - 2*columnOffset;
		}
		// -2 marks a missing sample, -1 a sample below the row threshold
		@Override
		public Object getValueAt(int row, int col) {
			int r = sonogram.rows - row - 1;
			int c = col + columnOffset;
			int v = pattern.samples[r*sonogram.width+c];
			if (v < 0)
				return -2;
			// Shifted so a sample equal to the threshold shows 1: with threshold 10, sample 12
			// gives 3, sample 9 gives 0 and sample 8 gives -1.
			v = v - pattern.thresholds[r] + 1;
			return v >= 0 ? v : -1; 
		}
	}
	
	
	
	final void refreshPatternRows() {
		// Rebuilt from scratch each time so the rows match the current patternInfos; the old
		// tables and their listeners go with the removed components.
		patternsPanel.removeAll();
		patternsPanel.setLayout(new GridBagLayout());
		
		
		int rowCnt = 0;
		GridBagConstraints cLabel = new GridBagConstraints();
		GridBagConstraints cStates = new GridBagConstraints();
		GridBagConstraints cField = new GridBagConstraints();
		
		cLabel.gridx = 0;
		cStates.gridx = 1;
		cField.gridx = 2;		
		cField.weightx = 1;
		Insets insets = UiDefaults.INSETS;
		cField.insets = insets;
		cStates.insets = insets;
		cLabel.insets = insets;				
		cField.fill = GridBagConstraints.BOTH;
		cStates.fill = GridBagConstraints.BOTH;
		cLabel.fill = GridBagConstraints.BOTH;
		

		
		// Rows follow collectTraceIds order, and ids without an entry in patternInfos get no row.
		for (String traceId : collectTraceIds()) {
			
			final TracePatternInfo tI = patternInfos.get(traceId);
			if (tI != null) {
				
				cField.gridy = rowCnt;
				cLabel.gridy = rowCnt;
				
				
				
				final JPanel statePanel = new JPanel();
				statePanel.setBorder(BorderFactory.createEtchedBorder());
				statePanel.setLayout(new BoxLayout(statePanel, BoxLayout.PAGE_AXIS));
				
				statePanel.add(new JLabel(tI.traceId));
				// The group keeps one state selected per trace, but several traces can each be
				// PRIMARY, which Create rejects.
				final ButtonGroup bg = new ButtonGroup();
				JRadioButton rb;
				rb = new JRadioButton(stateAction(tI, TracePatternInfo.State.PRIMARY));
				System.out.println(tI.traceId + " " + tI.state.name());
				if (tI.state == TracePatternInfo.State.PRIMARY)
					rb.setSelected(true);
				statePanel.add(rb);
				bg.add(rb);
				
				rb = new JRadioButton(stateAction(tI, TracePatternInfo.State.ON));
				if (tI.state == TracePatternInfo.State.ON)
					rb.setSelected(true);
				statePanel.add(rb);
				bg.add(rb);
				
				rb = new JRadioButton(stateAction(tI, TracePatternInfo.State.OFF));
				if (tI.state == TracePatternInfo.State.OFF)
					rb.setSelected(true);
				statePanel.add(rb);
				bg.add(rb);				
				
				
				
				patternsPanel.add(statePanel, cLabel);
				
				final ValueColumnModel valueModel = new ValueColumnModel(tI);
				final JTable valueTable = new JTable(valueModel);
				valueTable.setColumnSelectionAllowed(false);
				valueTable.setRowSelectionAllowed(false);
				valueTable.getColumnModel().getColumn(0).setPreferredWidth(35);
				
				valueTable.setBorder(BorderFactory.createEtchedBorder());
				patternsPanel.add(valueTable, cStates);
				
				
				// The offset trims the same number of columns from both ends of the sonogram, so
				// model column 0 is sonogram column padSamples - 20, or 0 for a pad of fewer than 20
				// columns.
				final SpectrumTableModel stm = new SpectrumTableModel(tI, Math.max(0, padSamples - 20));
				final JTable specTable = new JTable(stm) {
					private static final long serialVersionUID = 1L;
					@Override
					public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
						final Theme theme = ThemeManager.getInstance().theme;
						final JComponent component = (JComponent)super.prepareRenderer(renderer, row, column);
						final SpectrumTableModel model = (SpectrumTableModel)this.getModel();
						// Maps the view column back to a sonogram column so it can be compared
						// with tI.start, which is kept in sonogram columns.
						int c = column + model.columnOffset;
						
						component.setBackground(theme.getTableBackground());
						
						// highlight the columns inside the selected pattern
						if (c >= tI.start && c < tI.start + tI.length)
							component.setForeground(theme.getHighlightColor());							
						else 
							component.setForeground(theme.getTextColor());
						
						return component;
					}
					
				};
				specTable.setColumnSelectionAllowed(false);
				specTable.setRowSelectionAllowed(false);				
				specTable.setBorder(BorderFactory.createEtchedBorder());
				specTable.addMouseListener(new MouseAdapter() {
					@Override
					public void mouseClicked(MouseEvent e) {
						int c = specTable.columnAtPoint(e.getPoint());
						// Clicking a column moves this trace's pattern start there, stored in
						// sonogram columns by adding the offset. The pattern length is unchanged,
						// and only this table is repainted.
						tI.start = c + stm.columnOffset;
						
						specTable.repaint();
					}
				});
				for (int col = 0; col < specTable.getColumnCount(); col++)
					specTable.getColumnModel().getColumn(col).setPreferredWidth(30);
				patternsPanel.add(specTable, cField);
				
				
				rowCnt++;
			}
		}
		
		patternsPanel.revalidate();
		repaint();
	}	
	
	/**
	 * Each radio button writes its state straight into the shared info. Nothing is redrawn, since
	 * the button group already shows the choice.
	 */
	private AbstractAction stateAction(final TracePatternInfo tI, final TracePatternInfo.State state) {
		
		return new AbstractAction(state.name().toLowerCase()) {
			private static final long serialVersionUID = 1L;			
			@Override
			public void actionPerformed(ActionEvent e) {
				if (tI.state == state)
					return;
				tI.state = state;
			}
		};
	}
	
}
