package edu.pritadex.sonoview.detectors.pattern;

import edu.pritadex.commons.util.TimeFormatter;
import edu.pritadex.sonoview.Fixture;
import edu.pritadex.sonoview.SonoViewApplication;
import edu.pritadex.sonoview.SonoViewManager;
import edu.pritadex.sonoview.SonoViewSelection;
import edu.pritadex.sonoview.SonogramClicks;
import edu.pritadex.sonoview.display.TraceGroup;

import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

/** Test helper: the pattern generator's tabs, driven through their buttons as a user would. */
final class PatternTabs {

	/** Onset of the sample signal E3 (5 Hz, 90 s) at ALPHA. */
	static final long E3_ALPHA = Fixture.ms("2024-05-14T00:35:00Z");

	private PatternTabs() {
	}

	/**
	 * The launcher's start in experimental mode, on a knowledgebase copy whose sonoview.xml sets
	 * fixed 10 min rows (a pattern fits rows about as long as the window it was cut from), plus an
	 * optional sonodet.xml.
	 */
	static File start(String sonodetXml) throws Exception {
		File kb = Fixture.loadKnowledgebase(true);
		Files.writeString(new File(kb, "sonoview.xml").toPath(), """
				<?xml version="1.0" encoding="UTF-8" standalone="yes"?>
				<SonoView>
				    <displayedRows>5</displayedRows>
				    <dynamicSize>false</dynamicSize>
				    <milliSecondsPerRow>600000</milliSecondsPerRow>
				    <milliSecondsPerRowSamplingRate>20.0</milliSecondsPerRowSamplingRate>
				    <prefetchedRows>1</prefetchedRows>
				</SonoView>
				""");
		if (sonodetXml != null) Files.writeString(new File(kb, "sonodet.xml").toPath(), sonodetXml);
		SonoViewApplication app = new SonoViewApplication();
		Fixture.onEdt(app::initialize);
		Fixture.waitFor(Fixture::slicesFilled, 30000);
		return kb;
	}

	static PatternGeneratorFrame frame() {
		return SonoViewManager.getInstance().inspectorFrame;
	}

	/** F8 through the main window's key bindings, then a click on ALPHA's sonogram at E3's onset. */
	static PatternGeneratorFrame openAndPick() throws Exception {
		Fixture.key(SonoViewManager.getInstance().mainFrame, "F8");
		SonogramClicks.click("ALPHA", E3_ALPHA, false);
		return frame();
	}

	/** Time of the pick the click placed. */
	static long pickTime() {
		return ((SonoViewSelection) SonoViewManager.getInstance().mainFrame.view.selectionModel).pick.getTimeMs();
	}

	/** Presses the button; a file chooser it opens is given the file and approved. */
	static void press(Container c, String text, File choose) throws Exception {
		Timer timer = new Timer(100, e -> {
			for (Window w : Window.getWindows()) {
				JFileChooser fc = w instanceof JDialog && w.isShowing() ? Fixture.find(w, JFileChooser.class) : null;
				if (fc != null) {
					fc.setSelectedFile(choose);
					fc.approveSelection();
				}
			}
		});
		if (choose != null) timer.start();
		try {
			Fixture.onEdt(() -> Fixture.button(c, text).doClick());
		} finally {
			timer.stop();
		}
	}

	/** Pattern Writer: target file, then Create. */
	static File writeSingle(File file) throws Exception {
		press(frame().patternWriter, "Target file ...", file);
		press(frame().patternWriter, "Create", null);
		return file;
	}

	/** Multi Pattern Writer: target file, Prepare, the first trace primary and the others on, Create. */
	static File writeMulti(File file, String primary, String... on) throws Exception {
		PatternEditorPanel writer = frame().multiPatternWriter;
		press(writer, "Target file ...", file);
		press(writer, "Prepare ...", null);
		state(writer, primary, "primary");
		for (String id : on) state(writer, id, "on");
		press(writer, "Create", null);
		return file;
	}

	/** Selects a state in the pattern row of a trace (once the rows show the last Prepare's patterns). */
	static void state(PatternEditorPanel writer, String traceId, String state) throws Exception {
		Fixture.waitFor(() -> {
			for (JPanel p : Fixture.findAll(writer, JPanel.class)) {
				JLabel label = Fixture.find(p, JLabel.class);
				if (label != null && traceId.equals(label.getText()) && p.getComponentCount() == 4)
					Fixture.button(p, state).doClick();
			}
			return writer.patternInfos.get(traceId).state.name().equalsIgnoreCase(state);
		}, 10000);
	}

	static TraceGroup[] rows() {
		return SonoViewManager.getInstance().mainFrame.view.getModel().slices;
	}

	/** The row whose window holds the time (the first one, rows overlap). */
	static TraceGroup rowAt(long timeMs) {
		for (TraceGroup row : rows())
			if (timeMs >= row.startTime && timeMs < row.startTime + row.length) return row;
		throw new AssertionError("no row at " + TimeFormatter.format(timeMs));
	}

	/** The times of the detection lines ("time, fit=value") in a tester's output, in ms. */
	static java.util.List<Long> detectionTimes(String output) throws Exception {
		java.util.List<Long> out = new java.util.ArrayList<>();
		Matcher m = Pattern.compile("(?m)^(\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}), fit=").matcher(output);
		while (m.find()) out.add(TimeFormatter.parseTime(m.group(1)).getTimeInMillis());
		return out;
	}
}
