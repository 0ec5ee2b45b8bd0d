/*
 * Drives the Multi Pattern Writer and Multi Trace Pattern tabs through their buttons after one
 * pick at signal E3's onset on ALPHA. The tests share the started application, the pick time, a
 * temp directory and the tester panel set up before all tests. One test writes a pattern for two
 * AL traces, loads it and runs it over every displayed row, then checks that a file which fails to
 * load changes nothing. The others check that the window keeps handling events while Prepare
 * works, and that Create and loading refuse incomplete or single-trace input.
 */
package edu.pritadex.sonoview.detectors.pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.pritadex.sonoview.Fixture;
import edu.pritadex.sonoview.SonoViewSettings;
import edu.pritadex.sonoview.detectors.PatternMatch;
import edu.pritadex.sonoview.detectors.multi.SonoDetMultiPatternWriter.TracePatternInfo;
import edu.pritadex.sonoview.display.TraceGroup;

import java.awt.Cursor;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MultiPatternTest {

	static File dir;
	static long pick;
	static MultiTracePatternPanel tester;

	@BeforeAll
	static void start() throws Exception {
		PatternTabs.start(null);
		PatternTabs.openAndPick();
		pick = PatternTabs.pickTime();
		dir = Files.createTempDirectory("multi").toFile();
		// The tester panel is located in the frame once and reused by every test.
		tester = Fixture.find(PatternTabs.frame(), MultiTracePatternPanel.class);
	}

	@Test
	void multiPatternOfThePickedWindowIsFoundAtItsSignalOnly() throws Exception {
		File file = PatternTabs.writeMulti(new File(dir, "e3-multi.pat"), "AL-C-HHZ", "AL-N-HHZ");
		// writeMulti marks the first trace primary and the rest on; the writer's own table must
		// hold that state after Create.
		assertEquals(TracePatternInfo.State.PRIMARY, PatternTabs.frame().multiPatternWriter.patternInfos.get("AL-C-HHZ").state);
		String text = Files.readString(file.toPath());
		assertTrue(text.startsWith("C MULTI_TRACE_PATTERN\n") && text.contains("\nTP AL-C-HHZ\n") && text.contains("\nTP AL-N-HHZ\n"), text);
		// No BR- trace was set to a state, so none of them is written to the file.
		assertFalse(text.contains("TP BR-"), text);

		PatternTabs.press(tester, "Load pattern file", file);
		assertEquals(file.getAbsolutePath(), tester.lastPatternPathField.getText());
		PatternTabs.press(tester, "Go", null);
		String out = Fixture.find(tester, JTextArea.class).getText();
		TraceGroup[] rows = PatternTabs.rows();
		// Go prints one line per displayed row for the primary trace.
		assertEquals(rows.length, out.lines().filter(l -> l.contains("TEST_PATTERN @ AL-C-HHZ: row [")).count(), out);
		TraceGroup hit = PatternTabs.rowAt(pick);
		for (TraceGroup row : rows) {
			PatternMatch fit = row.getDetection("AL-C-HHZ");
			// Only the row holding the pick may reach the threshold, on both the primary trace and
			// the "on" trace.
			assertEquals(row == hit, fit.maxValue >= 0.40f, out); // the threshold the writer puts in the file
			assertEquals(row == hit, row.getDetection("AL-N-HHZ").maxValue >= 0.40f, out); // the "on" trace too
		}
		PatternMatch fit = hit.getDetection("AL-C-HHZ");
		// maxPosition indexes the fit values spread over the row, so it scales to time. For
		// example, in a 600000 ms row with 100 values, position 50 lies 300000 ms after the row
		// start.
		long at = hit.startTime + fit.maxPosition * hit.length / fit.values.length;
		assertTrue(Math.abs(at - pick) <= 6000, out);

		// a file that does not load leaves the loaded pattern, its path and the stored path
		File broken = new File(dir, "broken.pat");
		Files.writeString(broken.toPath(), "C MULTI_TRACE_PATTERN\n i|-----aaaaaAAA\n"); // a row before any TP header
		PatternTabs.press(tester, "Load pattern file", broken);
		// Go runs after the failed load, so it must still use the earlier pattern and leave the
		// stored path unchanged.
		PatternTabs.press(tester, "Go", null);
		assertEquals(file.getAbsolutePath(), tester.lastPatternPathField.getText());
		assertEquals(file.getAbsolutePath(), SonoViewSettings.getInstance().detectionConfiguration.getInspectorLastPatternPath());
	}

	@Test
	void theWindowHandlesEventsWhilePrepareRuns() throws Exception {
		PatternEditorPanel writer = PatternTabs.frame().multiPatternWriter;
		boolean[] busy = new boolean[1];
		// The click is posted with invokeLater, so the check queued next runs only while the event
		// loop keeps turning during Prepare. It sees the action disabled and a wait cursor only if
		// Prepare has not finished yet.
		SwingUtilities.invokeLater(() -> Fixture.button(writer, "Prepare ...").doClick());
		Fixture.onEdt(() -> busy[0] = !writer.prepareAction.isEnabled() && writer.getCursor().getType() == Cursor.WAIT_CURSOR);
		// Prepare re-enables its action when its worker ends; the test waits for that so later
		// tests find the tab idle.
		Fixture.waitFor(writer.prepareAction::isEnabled, 30000);
		assertTrue(busy[0], "an event queued after the click runs while Prepare still waits for its worker");
	}

	@Test
	void createWantsAPrimaryTraceAndTheTesterRefusesASingleTracePattern() throws Exception {
		PatternEditorPanel writer = PatternTabs.frame().multiPatternWriter;
		File none = new File(dir, "none.pat");
		Fixture.onEdt(() -> Fixture.find(PatternTabs.frame(), JTabbedPane.class).setSelectedComponent(writer));
		// No trace is given a state after Prepare, so Create has no primary trace.
		PatternTabs.press(writer, "Target file ...", none);
		PatternTabs.press(writer, "Prepare ...", null);
		// the pattern rows show at once, without a resize
		Fixture.waitFor(() -> {
			var tables = Fixture.findAll(writer, JTable.class);
			return !tables.isEmpty() && tables.stream().allMatch(t -> t.getWidth() > 0 && t.getHeight() > 0);
		}, 3000);
		StringBuilder shown = new StringBuilder();
		// Dialogs are closed by the timer, and their texts are gathered in shown for the checks
		// below.
		Timer answer = Fixture.answerDialogs(null, shown);
		PatternTabs.press(writer, "Create", null);
		File single = PatternTabs.writeSingle(new File(dir, "single.pat"));
		// An earlier test may have loaded a pattern, so the refused load is compared against
		// whatever path was there before.
		String before = tester.lastPatternPathField.getText();
		PatternTabs.press(tester, "Load pattern file", single);
		answer.stop();
		// Create refused without a primary trace, so the target file was never written.
		assertFalse(none.exists());
		assertTrue(shown.toString().contains("Designate one trace as primary"), shown.toString());
		assertTrue(shown.toString().contains("Single Trace pattern"), shown.toString());
		assertEquals(before, tester.lastPatternPathField.getText());
		if (before.isEmpty()) assertNull(tester.pattern);
	}
}
