/*
 * Runs a single-trace pattern, written before all tests from the pick at E3's onset, through the
 * Single Trace Pattern tab. The go helper presses Go and returns the printed output. Each test
 * checks part of it: per-row output lines, the detection times read from it, and the fit curves
 * left on the display rows. Further tests cover loading a multi-trace header with a warning and
 * rejecting an unparsable file. Others cover running on another station or on every station,
 * running while rows reload, and whether earlier fit curves are kept. Tests change only controls
 * they restore or reset, since the tester panel is shared.
 */
package edu.pritadex.sonoview.detectors.pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.pritadex.commons.suite.SuiteManager;
import edu.pritadex.sonoview.Fixture;
import edu.pritadex.sonoview.SonoDetConfiguration;
import edu.pritadex.sonoview.SonoViewSettings;
import edu.pritadex.sonoview.SonogramClicks;
import edu.pritadex.sonoview.detectors.PatternMatch;
import edu.pritadex.sonoview.display.DetectionPanel;
import edu.pritadex.sonoview.display.TraceGroup;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.RepaintManager;
import javax.swing.Timer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PatternTesterTest {

	static File pattern;
	static long pick;
	static SingleTracePatternPanel tester;

	@BeforeAll
	static void writePattern() throws Exception {
		PatternTabs.start(null);
		PatternTabs.openAndPick();
		pick = PatternTabs.pickTime();
		pattern = PatternTabs.writeSingle(Files.createTempDirectory("pattern").resolve("e3.pat").toFile());
		// The tester is the frame's own tab, so all tests share its loaded pattern and its
		// controls.
		tester = PatternTabs.frame().patternTester;
	}

	static String go() throws Exception {
		PatternTabs.press(tester, "Go", null);
		return Fixture.find(tester, JTextArea.class).getText();
	}

	@Test
	void goFindsThePatternAtItsSignalOnlyAndRedrawsThatRow() throws Exception {
		PatternTabs.press(tester, "Load pattern file", pattern);
		assertEquals(pattern.getAbsolutePath(), tester.lastPatternPathField.getText());
		Set<JComponent> repainted = new HashSet<>();
		// The replaced repaint manager records every component given a dirty region while still
		// passing the region on to be painted.
		Fixture.onEdt(() -> RepaintManager.setCurrentManager(new RepaintManager() {
			@Override
			public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
				repainted.add(c);
				super.addDirtyRegion(c, x, y, w, h);
			}
		}));
		String out = go();

		TraceGroup[] rows = PatternTabs.rows();
		// One "AL-C-HHZ: row [" line with a value count is printed for each displayed row.
		assertEquals(rows.length, out.lines().filter(l -> l.startsWith("AL-C-HHZ: row [") && l.contains("# of values: ")).count(), out);
		List<Long> found = PatternTabs.detectionTimes(out);
		// Exactly one detection line in the output means the pattern matched only at E3.
		assertEquals(1, found.size(), out);
		assertTrue(Math.abs(found.get(0) - pick) <= 6000, out);
		TraceGroup hit = PatternTabs.rowAt(pick);
		for (TraceGroup row : rows) {
			PatternMatch fit = row.getDetection("AL-C-HHZ");
			assertNotNull(fit);
			// The fit reaches the loaded pattern's own threshold only in the row that holds the
			// pick.
			assertEquals(row == hit, fit.maxValue >= tester.pattern.detectionThreshold, out);
		}
		DetectionPanel alpha = SonogramClicks.panelAt("ALPHA", pick);
		// The panel at the pick on ALPHA must be among the repainted components, so its fit curve
		// shows without further action.
		assertTrue(repainted.contains(alpha), "the row with the fit curve is repainted");
	}

	@Test
	void multiTracePatternLoadsWithAWarning() throws Exception {
		File multi = File.createTempFile("multi", ".pat");
		// A valid single-trace body behind a multi-trace header is read as a single-trace pattern
		// after a warning.
		Files.writeString(multi.toPath(), "C MULTI_TRACE_PATTERN\n" + Files.readString(pattern.toPath()));
		StringBuilder shown = new StringBuilder();
		Timer answer = Fixture.answerDialogs(null, shown);
		PatternTabs.press(tester, "Load pattern file", multi);
		answer.stop();
		assertTrue(shown.toString().contains("Multi Trace pattern"), shown.toString());
		assertEquals(multi.getAbsolutePath(), tester.lastPatternPathField.getText());
		assertEquals("AL-C-HHZ", tester.pattern.traceName);
	}

	@Test
	void aFileThatDoesNotParseLeavesThePathOfTheLoadedPattern() throws Exception {
		PatternTabs.press(tester, "Load pattern file", pattern);
		File tooLong = File.createTempFile("long", ".pat");
		// 131 columns is one more than a pattern row may have.
		Files.writeString(tooLong.toPath(), " i|" + ".".repeat(131) + "\n"); // longer than the 130 columns a pattern may have
		PatternTabs.press(tester, "Load pattern file", tooLong);
		// The path field still shows the earlier pattern, which the rejected file did not replace.
		assertEquals(pattern.getAbsolutePath(), tester.lastPatternPathField.getText());
	}

	@Test
	void overrideAndAllRunOnOtherStations() throws Exception {
		PatternTabs.press(tester, "Load pattern file", pattern);
		// The override replaces the pattern's trace for the run, and it is cleared straight after
		// so later runs use the file's trace again.
		Fixture.onEdt(() -> tester.traceIdOverrideField.setText("BR-C-HHZ"));
		String out = go();
		Fixture.onEdt(() -> tester.traceIdOverrideField.setText(""));
		assertTrue(out.contains("Run on trace: BR-C-HHZ (not on AL-C-HHZ)"), out);
		// "row [1/" shows that the rows were scanned on BRAVO's trace.
		assertTrue(out.contains("BR-C-HHZ: row [1/"), out);
		List<Long> found = PatternTabs.detectionTimes(out);
		assertEquals(1, found.size(), out);
		long bravo = pick + 20000; // E3 reaches BRAVO 20 s later and lasts 90 s
		assertTrue(found.get(0) >= bravo - 6000 && found.get(0) < bravo + 90000, out);

		File all = File.createTempFile("all", ".pat");
		// With the trace name replaced by "all", the pattern runs on both stations, giving one
		// detection at each.
		Files.writeString(all.toPath(), Files.readString(pattern.toPath()).replace(" AL-C-HHZ ", " all "));
		PatternTabs.press(tester, "Load pattern file", all);
		out = go();
		assertTrue(out.contains("AL-C-HHZ: row [1/") && out.contains("BR-C-HHZ: row [1/"), out);
		assertEquals(2, PatternTabs.detectionTimes(out).size(), out);

		// while the rows of a rebuilt display are not loaded yet
		try {
			// Go runs in the same event-thread task as the data change, before any rebuilt row is
			// loaded.
			Fixture.onEdt(() -> {
				SuiteManager.INSTANCE.fireDataChanged();
				Fixture.button(tester, "Go").doClick();
			});
		} finally {
			// The wait sits in finally, so later tests still find filled rows if the click fails.
			Fixture.waitFor(Fixture::slicesFilled, 30000);
		}
		assertEquals("No rows.\n", Fixture.find(tester, JTextArea.class).getText());
	}

	@Test
	void keepOldTriggerFunctionsKeepsEarlierCurvesAndAScanStoresTheParameters() throws Exception {
		PatternTabs.press(tester, "Load pattern file", pattern);
		TraceGroup row = PatternTabs.rowAt(pick);
		Fixture.onEdt(() -> {
			// A fit curve under another name stands in for a curve left by an earlier run on the
			// same row.
			row.addDetection(new PatternMatch(0.5f, 1, new float[] { 0f, 0.5f }, "earlier", "EARLIER"));
			tester.keepTriggerCheckBox.setSelected(true);
			tester.contourSpinner.setValue(1);
			tester.onsetCheckBox.setSelected(false);
		});
		go();
		assertNotNull(row.getDetection("EARLIER"));
		SonoDetConfiguration config = SonoViewSettings.getInstance().detectionConfiguration;
		assertEquals(1, config.getContourParameter());
		assertFalse(config.isOnsetParameter());
		// Go writes the tab's current settings and the loaded path into the detection
		// configuration.
		assertTrue(config.isInspectorKeepTriggerFunction());
		assertEquals(pattern.getAbsolutePath(), config.getInspectorLastPatternPath());

		Fixture.onEdt(() -> tester.keepTriggerCheckBox.setSelected(false));
		go();
		// With the checkbox cleared, Go drops curves from earlier runs, and the setting is stored
		// as false.
		assertNull(row.getDetection("EARLIER"));
		assertFalse(config.isInspectorKeepTriggerFunction());
	}
}
