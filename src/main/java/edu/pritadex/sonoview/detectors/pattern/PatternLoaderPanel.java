/*
 * Lets the user pick a pattern file and reports what was read. Depending on its content, the file
 * is parsed as a single-trace or a multi-trace pattern, and the read result and a description go
 * to the output area. Both parsers get the frequency bins of the current resampling mode. The load
 * button sits on top, the output in the centre and the chosen path at the bottom.
 */
package edu.pritadex.sonoview.detectors.pattern;

import edu.pritadex.commons.resamplingmodes.ResamplingModes;
import edu.pritadex.commons.resamplingmodes.ResamplingScale;
import edu.pritadex.commons.suite.SuiteManager;
import edu.pritadex.commons.util.Log;
import edu.pritadex.sonoview.detectors.TraceFiles;
import edu.pritadex.sonoview.detectors.pattern2.PatternFile;
import edu.pritadex.sonoview.detectors.multi.DetectionPatternFile;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.border.TitledBorder;

public final class PatternLoaderPanel extends OutputPanel {
	private static final long serialVersionUID = 1L;
	/**
	 * Shows the last chosen file path; it starts as a single space.
	 */
	final JLabel pathLabel;
	private final JButton loadButton;
	
	public PatternLoaderPanel() {
		super();
		pathLabel = new JLabel(" ");
		loadButton = new JButton(loadAction);
		
		// The path label scrolls sideways only, with no vertical scroll bar.
		final JScrollPane sp = new JScrollPane(pathLabel);
		final TitledBorder tb = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(getForeground(),1), "Path:");
		sp.setBorder(tb);
		sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		setLayout(new BorderLayout());
		add(getScrollPane(), BorderLayout.CENTER);
		add(sp, BorderLayout.SOUTH);
		add(loadButton, BorderLayout.NORTH);
	}
		
	
	private AbstractAction loadAction = new AbstractAction("Load pattern file") {
		private static final long serialVersionUID = 1L;

		@Override
		public void actionPerformed(ActionEvent e) {
			// This fixed file is preselected only if it exists; otherwise the chooser opens at its
			// default location.
			final File f = new File("/home/user/NanoseismicRepo/JSonoDetCV/ccode_2024-11/docs_examples/Pate_cyp.txt");
			final JFileChooser fc = new JFileChooser();
			fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			fc.setMultiSelectionEnabled(false);
			if (f.exists())
				fc.setSelectedFile(f);			
			int ret = fc.showOpenDialog(PatternLoaderPanel.this);
			if (ret == JFileChooser.APPROVE_OPTION) {
				final File patternFile = fc.getSelectedFile();

				try {
					// Output is cleared only after a file is approved, so cancelling keeps the
					// previous report.
					clear();
					final var resamplingMode = SuiteManager.INSTANCE.getKnowledgebase().settings.getResamplingMode();					
					final ResamplingScale scale = ResamplingModes.forMode(resamplingMode);
					
					final int frequencyBins = scale.getFrequencyBins();
					// The file content decides which parser is used. Both parsers get the
					// frequency bins of the current mode, so a file is read against the present
					// settings.
					if (!TraceFiles.isMultiTrace(patternFile)) {
						
						final PatternFile pf = new PatternFile(patternFile, frequencyBins);
						final int readResult = pf.parse();
						append("Single trace pattern");
						append("Read result = %d for file: %s".formatted(readResult, patternFile.getAbsolutePath()));
						append(pf.describe());
					}
					else {
					
						final DetectionPatternFile pf = new DetectionPatternFile(patternFile, frequencyBins);
						final int readResult = pf.load();
						append("Multi trace pattern");
						append("Read result = %d for file: %s".formatted(readResult, patternFile.getAbsolutePath()));
						append(pf.describe());
					}
				} 
				catch (IOException e1) {
					Log.error(getClass(), e1.getMessage(), true);
				}
				// Set after the try block, so the label shows the chosen file even when reading
				// threw IOException.
				pathLabel.setText(patternFile.getAbsolutePath());
			}			
		}
		
	};
	
	

}
