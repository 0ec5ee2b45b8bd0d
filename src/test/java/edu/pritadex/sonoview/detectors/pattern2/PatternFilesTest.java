package edu.pritadex.sonoview.detectors.pattern2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.pritadex.commons.model.Trace;
import edu.pritadex.sonoview.detectors.TraceFiles;
import edu.pritadex.sonoview.detectors.multi.DetectionPatternFile;
import edu.pritadex.sonoview.detectors.multi.SonoDetMultiPatternWriter;
import edu.pritadex.sonoview.detectors.multi.SonoDetMultiPatternWriter.TracePatternInfo;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The pattern file formats: single-trace reader, multi-trace reader, writers; the level-weighted score. */
class PatternFilesTest {

	@TempDir
	Path dir;

	private File write(String name, String... lines) throws IOException {
		Path p = dir.resolve(name);
		Files.writeString(p, String.join("\n", lines) + "\n");
		return p.toFile();
	}

	private static final String[] HEADER = {
		"C ---pattern name---- station -----onset time----",
		"# EV1 AL-C-HHZ 2024-05-14 00:08:00",
		"C",
		" 6.0      time increment",
		"0.40      detection threshold",
		"50.0      percentage of valid pattern",
		"-9.9      magnitude (-9.9 disables)",
		"C" };

	private File single(String... rows) throws IOException {
		String[] lines = Arrays.copyOf(HEADER, HEADER.length + rows.length);
		System.arraycopy(rows, 0, lines, HEADER.length, rows.length);
		return write("single.npsd", lines);
	}

	@Test
	void singleTracePatternIsParsed() throws Exception {
		File f = single(" = ---*---", " c|--abB--", " a|.-bcA-.");
		PatternFile p = new PatternFile(f, 2);
		assertEquals(0, p.parse());
		assertEquals("EV1", p.eventName);
		assertEquals("AL-C-HHZ", p.traceName);
		assertEquals(6.0f, p.timeIncrement);
		assertEquals(0.4f, p.detectionThreshold);
		assertEquals(50.0f, p.validPercent);
		assertEquals(Instant.parse("2024-05-14T00:08:00Z").toEpochMilli(), (long) field(p, "eventTime"));
		assertArrayEquals(new int[] {3, 1}, p.nsigma);
		// letters are raised by the row threshold less one, upper case letters end a hit
		assertArrayEquals(new int[] {-1, -1, 3, 4, 4, -1, -1, 0, -1, 2, 3, 1, -1, 0}, p.patternSigns);
		assertEquals(2, p.hitCount);
		assertEquals(6, p.totalHits);
		assertArrayEquals(new int[] {5, 5}, p.patternEnds);
		assertArrayEquals(new int[] {1, 2}, p.patternStarts);
		assertEquals(1, p.medianSigma);
		// the '*' of the marker line is the onset column, the columns after it the detection window
		assertEquals(3, p.patternOffset);
		assertEquals(3, (int) field(p, "detectionWindow"));
	}

	@Test
	void singleTracePatternRulesAndErrors() throws Exception {
		// no marker line: the onset is the first column with a positive cell, the window a default
		PatternFile p = new PatternFile(single(" c|--abB--", " a|.-bcA-."), 2);
		assertEquals(0, p.parse());
		assertEquals(2, p.patternOffset);
		assertEquals(5, (int) field(p, "detectionWindow"));
		// more rows than frequency rows: the last ones are kept
		p = new PatternFile(single(" c|--abB--", " a|.-bcA-.", " b|..a...."), 2);
		assertEquals(0, p.parse());
		assertArrayEquals(new int[] {1, 2}, p.nsigma);
		assertArrayEquals(new int[] {0, -1, 2, 3, 1, -1, 0, 0, 0, 2, 0, 0, 0, 0}, p.patternSigns);
		assertArrayEquals(new int[] {1, 1}, p.patternStarts);
		// rows of unequal length are refused when the file is opened
		File bad = single(" c|--abB--", " a|.-bcA");
		IOException e = assertThrows(IOException.class, () -> new PatternFile(bad, 2));
		assertEquals("Inconsistent pattern length", e.getMessage());
	}

	@Test
	void signPatternIsParsed() throws Exception {
		String[] lines = HEADER.clone();
		lines[3] = "-6.0      time increment";
		lines = Arrays.copyOf(lines, lines.length + 2);
		lines[lines.length - 2] = " a|-+.+";
		lines[lines.length - 1] = " a|+-+.";
		// two rows for three frequency rows: the row not in the file stays empty
		PatternFile p = new PatternFile(write("signs.npsd", lines), 3);
		assertEquals(0, p.parse());
		assertArrayEquals(new int[] {-1, 1, 0, 1, 1, -1, 1, 0, 0, 0, 0, 0}, p.patternSigns);
		assertEquals(4, p.totalHits);
	}

	@Test
	void multiTracePatternIsLoadedAndRecognised() throws Exception {
		File multi = write("multi.npsd",
				"C MULTI_TRACE_PATTERN",
				"C ---pattern name---- p. station --onset time----",
				"# EV2 AL-C-HHZ 2024-05-14 00:21:30",
				"C",
				" 6.0      time increment",
				"0.40      detection threshold",
				"50.0      percentage of valid pattern",
				"-9.9      magnitude (-9.9 disables)",
				"C",
				"TP AL-C-HHZ",
				" b|.aBc-",
				" a|-bA..",
				"TP AL-N-HHZ",
				" b|.....",
				" a|..Ab-");
		assertTrue(TraceFiles.isMultiTrace(multi));
		assertFalse(TraceFiles.isMultiTrace(single(" c|--abB--")));
		assertFalse(TraceFiles.isMultiTrace(write("empty.npsd")));

		DetectionPatternFile d = new DetectionPatternFile(multi, 3);
		assertEquals(0, d.load());
		assertEquals(2, d.patterns.size());
		TracePatternInfo center = d.patterns.get("AL-C-HHZ");
		assertEquals(TracePatternInfo.State.PRIMARY, center.state);
		// rows fill the reserved rows from the bottom
		assertArrayEquals(new int[] {0, 2, 1}, center.thresholds);
		assertArrayEquals(new int[] {0, 0, 0, 0, 0, 0, 2, 3, 4, -1, -1, 2, 1, 0, 0}, center.samples);
		assertEquals(1, center.start);
		assertArrayEquals(new int[] {3, 3}, center.onsetTimes);
		assertArrayEquals(new int[] {2, 3}, center.onsetChannels);
		assertEquals(3, center.medianOnsetLevel);
		assertEquals(5, d.countSamples());
		TracePatternInfo north = d.patterns.get("AL-N-HHZ");
		assertEquals(TracePatternInfo.State.ON, north.state);
		// the first filled column; the row of dots has none
		assertEquals(2, north.start);

		// a pattern row before the first TP header
		File orphan = write("orphan.npsd", "# EV3 AL-C-HHZ", " 6.0", "0.40", "50.0", "-9.9", " a|..Ab-");
		assertEquals(-5, new DetectionPatternFile(orphan, 3).load());
	}

	@Test
	void writtenPatternReadsBack() throws Exception {
		int rows = 4, columns = 30;
		int[] npsd = new int[rows * columns];
		// a blob of level 8 in rows 1..3, columns 13..15, over an empty background
		for (int r = 1; r <= 3; r++)
			for (int c = 13; c <= 15; c++)
				npsd[r * columns + c] = 8;
		int[] thresholds = {2, 2, 2, 2};
		double t0 = Instant.parse("2024-05-14T00:35:00Z").getEpochSecond();
		File out = dir.resolve("written.npsd").toFile();
		NpsdWriter.writeNpsd("AL-C-HHZ", t0, 10, 20, npsd, thresholds, out.getPath(), "E3", 20f, 9, 20, rows, 120, 1);

		PatternFile p = new PatternFile(out, rows);
		assertEquals(0, p.parse());
		assertEquals("E3", p.eventName);
		assertEquals("AL-C-HHZ", p.traceName);
		assertEquals(6.0f, p.timeIncrement);
		// onset: ten windows of 120 samples at 20 Hz after the trace start
		assertEquals((long) (t0 + 60) * 1000, (long) field(p, "eventTime"));
		assertArrayEquals(new int[] {2, 2, 2, 2}, p.nsigma);
		// the whole 3x3 blob is the best block, so all nine cells are hits
		assertEquals(9, p.hitCount);
		int width = 15;
		for (int fileRow = 0; fileRow < rows; fileRow++) {
			int freq = rows - 1 - fileRow;
			for (int c = 0; c < 10; c++)
				assertEquals(npsd[freq * columns + 10 + c], p.patternSigns[fileRow * width + 5 + c], "row " + freq + " col " + c);
		}

		// a detection of two windows ending two windows before the trace ends: five windows are
		// written, those past the end empty
		Arrays.fill(npsd, 8);
		NpsdWriter.writeNpsd("AL-C-HHZ", t0, 27, 29, npsd, thresholds, out.getPath(), "E4", 20f, 9, 20, rows, 120, 1);
		p = new PatternFile(out, rows);
		assertEquals(0, p.parse());
		for (int fileRow = 0; fileRow < rows; fileRow++)
			assertArrayEquals(new int[] {8, 8, 8, 0, 0}, Arrays.copyOfRange(p.patternSigns, fileRow * 10 + 5, fileRow * 10 + 10));
	}

	@Test
	void multiPatternWriterKeepsTheOnsetRows() throws Exception {
		int rows = 4, columns = 12;
		int[] samples = new int[rows * columns];
		// a blob of level 8 in rows 1..2, columns 5..7; the pattern covers columns 3..8
		for (int r = 1; r <= 2; r++)
			for (int c = 5; c <= 7; c++)
				samples[r * columns + c] = 8;
		TracePatternInfo info = new TracePatternInfo("AL-C-HHZ", 3, 6, samples, new int[] {2, 2, 2, 2});
		info.state = TracePatternInfo.State.PRIMARY;
		HashMap<String, TracePatternInfo> infos = new HashMap<>();
		infos.put("AL-C-HHZ", info);
		SonoDetMultiPatternWriter.writeMultiPattern(infos, "AL-C-HHZ", 0, dir.resolve("multi.pat").toString(), "E3", 20f, columns, rows, 120);
		// the 3x3 onset box around pattern column 4, row 2 (both 1-based)
		assertArrayEquals(new int[] {3, 4, 5, 3, 4, 5, 3, 4, 5}, Arrays.copyOf(info.onsetTimes, 9));
		assertArrayEquals(new int[] {1, 1, 1, 2, 2, 2, 3, 3, 3}, Arrays.copyOf(info.onsetChannels, 9));
		// a pattern that runs past the last column fails and leaves no file behind
		info.start = 9;
		Path cut = dir.resolve("cut.pat");
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> SonoDetMultiPatternWriter.writeMultiPattern(infos, "AL-C-HHZ", 0, cut.toString(), "E3", 20f, columns, rows, 120));
		assertFalse(Files.exists(cut));
	}

	@Test
	void levelWeightedScoreOfSwappedNeighbourLevelsIsAlikeLowAndHigh() throws Exception {
		// a pattern's cells 10 and 11 levels above the row base, and 44 and 45, each met by the
		// same cells swapped
		assertEquals(weightedScore(" a|..JK..", 11, 10), weightedScore(" t|..YZ..", 45, 44), 0.01f);
	}

	private float weightedScore(String row, int first, int second) throws Exception {
		PatternFile p = new PatternFile(single(row), 1);
		assertEquals(0, p.parse());
		int[] spectrum = new int[20];
		spectrum[10] = first;
		spectrum[11] = second;
		int[] base = {1};
		return ContourDetector.detect(spectrum, base, base, base, 1, false, false, p, new Trace()).maxValue;
	}

	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
