/*
 * Loads a single-trace and a multi-trace pattern file into the pattern reader tab and checks the
 * description it prints. The patterns are written once, from the pick at E3's onset, before the
 * tests run. A second test checks that a file that cannot be read still shows its path.
 */
package edu.pritadex.sonoview.detectors.pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.pritadex.sonoview.Fixture;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JTextArea;
import javax.swing.Timer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PatternReaderTest {

	static File single, multi, dir;
	static PatternLoaderPanel reader;

	@BeforeAll
	static void writePatterns() throws Exception {
		PatternTabs.start(null);
		PatternTabs.openAndPick();
		dir = Files.createTempDirectory("reader").toFile();
		single = PatternTabs.writeSingle(new File(dir, "e3.pat"));
		multi = PatternTabs.writeMulti(new File(dir, "e3-multi.pat"), "AL-C-HHZ", "AL-N-HHZ");
		reader = Fixture.find(PatternTabs.frame(), PatternLoaderPanel.class);
	}

	static String read(File file) throws Exception {
		PatternTabs.press(reader, "Load pattern file", file);
		// The path label is asserted before the text is read, so every call checks that the label
		// follows the chosen file. The missing-file test relies on this.
		assertEquals(file.getAbsolutePath(), reader.pathLabel.getText());
		return Fixture.find(reader, JTextArea.class).getText();
	}

	/** Rows of pattern values in a description ("  nsigma  | values"). */
	static long valueRows(String description) {
		// A value row is leading spaces, digits, spaces and "| ", as in "  3  | ...".
		return description.lines().filter(l -> l.matches("\\s+\\d+\\s+\\| .*")).count();
	}

	@Test
	void readsBothKindsOfPatternAndDescribesThem() throws Exception {
		String out = read(single);
		assertTrue(out.startsWith("Single trace pattern\nRead result = 0 for file: " + single.getAbsolutePath()), out);
		assertTrue(out.contains("Event [spatn]:'TEST_PATTERN'   Trace [spats]:'AL-C-HHZ'"), out);
		// Thirteen value rows for one trace; the multi pattern's two traces give twice as many.
		assertEquals(13, valueRows(out), out); // one row per frequency band of the sonogram

		out = read(multi);
		assertTrue(out.startsWith("Multi trace pattern\nRead result = 0 for file: " + multi.getAbsolutePath()), out);
		assertTrue(out.contains("AL-C-HHZ, state=PRIMARY") && out.contains("AL-N-HHZ, state="), out);
		assertEquals(2 * 13, valueRows(out), out);
	}

	@Test
	void thePathShowsEvenWhenReadingFails() throws Exception {
		StringBuilder shown = new StringBuilder();
		Timer answer = Fixture.answerDialogs(null, shown);
		read(new File(dir, "missing.pat"));
		answer.stop();
		// The dialog raised by the failed read names the file.
		assertTrue(shown.toString().contains("missing.pat"), shown.toString());
	}
}
