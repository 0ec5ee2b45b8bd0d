/*
 * Starts the application on a knowledgebase whose sonodet.xml presets the pattern tabs, including
 * a stored pattern path in the temp directory. It then checks that the tabs show those settings.
 * The writer test picks E3's onset, checks the window the writer takes from the pick, and writes
 * the pattern file. It then checks the file's header and rows, the stored path, and the overwrite
 * prompt. Finally F8 closes the frame.
 */
package edu.pritadex.sonoview.detectors.pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.pritadex.commons.suite.SuiteManager;
import edu.pritadex.commons.util.TimeFormatter;
import edu.pritadex.sonoview.Fixture;
import edu.pritadex.sonoview.SonoViewManager;
import edu.pritadex.sonoview.SonoViewSettings;

import java.io.File;
import java.nio.file.Files;

import javax.swing.Timer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PatternWriterTest {

	static File kb;

	/** The start, on a knowledgebase whose sonodet.xml holds pattern settings. */
	@BeforeAll
	static void start() throws Exception {
		// The stored path is built from java.io.tmpdir in both places, so the setting and the
		// expected text match on any system.
		kb = PatternTabs.start("""
				<?xml version="1.0" encoding="UTF-8" standalone="yes"?>
				<SonoDet>
				    <contourParameter>2</contourParameter>
				    <inspectorKeepTriggerFunction>true</inspectorKeepTriggerFunction>
				    <inspectorLastPatternPath>%s</inspectorLastPatternPath>
				    <jeexpParameter>false</jeexpParameter>
				    <onsetParameter>false</onsetParameter>
				</SonoDet>
				""".formatted(new File(System.getProperty("java.io.tmpdir"), "stored.pat")));
	}

	@Test
	void tabsTakeTheSettingsStoredInSonodetXml() {
		PatternGeneratorFrame f = PatternTabs.frame();
		String stored = new File(System.getProperty("java.io.tmpdir"), "stored.pat").getPath();
		// The spinner and checkboxes take their values from sonodet.xml, not from defaults.
		assertEquals(2, f.patternTester.contourSpinner.getValue());
		assertFalse(f.patternTester.onsetCheckBox.isSelected());
		assertFalse(f.patternTester.jeexpCheckBox.isSelected());
		assertTrue(f.patternTester.keepTriggerCheckBox.isSelected());
		assertEquals(stored, f.patternWriter.patternPathField.getText());
		// Both writer tabs show the stored pattern path as their target file.
		assertEquals(stored, f.multiPatternWriter.pathField.getText());
	}

	@Test
	void createWritesThePatternOfThePickedWindowAndAsksBeforeOverwriting() throws Exception {
		PatternGeneratorFrame f = PatternTabs.openAndPick();
		assertTrue(f.isVisible());
		TestPatternPanel writer = f.patternWriter;
		long pick = PatternTabs.pickTime();
		// the event window starts a fifth of its length before the pick; the pattern starts at the pick
		long windowLength = SuiteManager.INSTANCE.getGlobalEventWindowModel().length;
		assertEquals(pick, writer.startTime);
		// The event window starts a fifth of its length before the pick, so a 60000 ms window
		// leaves 60000 minus 12000, or 48000 ms, from the pick on.
		assertEquals(windowLength - windowLength / 5, writer.eventLength);
		assertEquals("AL-C-HHZ", writer.traceIdField.getText());

		File file = PatternTabs.writeSingle(new File(kb, "e3.pat"));
		assertEquals(file.getAbsolutePath(), writer.patternPathField.getText());
		String text = Files.readString(file.toPath());
		// The header line carries the event name, the trace and the pick time in seconds,
		// separated by spaces.
		assertTrue(text.matches("(?s).*\n#\\s+TEST_PATTERN\\s+AL-C-HHZ\\s+" + TimeFormatter.formatSeconds(pick / 1000d) + "\n.*"), text);
		// Each of the 13 rows starts with a letter, a bar and five dashes.
		assertEquals(13, text.lines().filter(l -> l.matches(" [a-z]\\|-----.*")).count(), text);
		assertEquals(file.getAbsolutePath(), SonoViewSettings.getInstance().detectionConfiguration.getInspectorLastPatternPath());

		// The new event name makes an overwrite visible in the file text.
		Fixture.onEdt(() -> writer.eventIdField.setText("OTHER"));
		StringBuilder asked = new StringBuilder();
		Timer cancel = Fixture.answerDialogs("Cancel", asked);
		PatternTabs.press(writer, "Create", null);
		cancel.stop();
		assertTrue(asked.toString().contains("already exists"), asked.toString());
		// Cancel at the "already exists" question leaves the file byte for byte as before.
		assertEquals(text, Files.readString(file.toPath()));
		Timer ok = Fixture.answerDialogs("OK", null);
		PatternTabs.press(writer, "Create", null);
		ok.stop();
		assertTrue(Files.readString(file.toPath()).contains(" OTHER "));

		// F8 again hides the frame it opened.
		Fixture.key(SonoViewManager.getInstance().mainFrame, "F8");
		assertFalse(f.isVisible());
	}
}
