/*
 * Tests the exit path end to end. The first two tests start the application in this JVM through
 * Fixture, exit or close it, and call restart() to rebuild the settings and application so that
 * saved, restored or default values can be checked. The third test runs main in a child JVM,
 * because the only sign that Exit ended the launcher is the process exit code.
 */
package edu.pritadex.sonoview;

import static edu.pritadex.sonoview.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import edu.pritadex.commons.detection.SonoViewPick;
import edu.pritadex.commons.resamplingmodes.ResamplingModes;
import edu.pritadex.commons.suite.SuiteLauncher;
import edu.pritadex.commons.suite.SuiteManager;

import java.awt.Dimension;
import java.awt.Point;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * Exit stores the settings in the knowledgebase folder, the next start restores them; a damaged file gives
 * defaults; Exit ends the launcher's process, also while the Help window is open.
 */
class ExitTest {
	/**
	 * Base time in epoch milliseconds; the selection starts 468000 ms after it and the pick lies
	 * 12000 ms after that start.
	 */
	static final long T0 = 1715644800000L;

	/**
	 * Both configurations are reset to fresh defaults first, so any non-default value seen
	 * afterwards must come from what initialize loads from the knowledgebase; invokeAndWait blocks
	 * until initialization has run on the EDT.
	 */
	static void restart() throws Exception {
		SonoViewSettings.getInstance().configuration = new SonoViewConfiguration();
		SonoViewSettings.getInstance().detectionConfiguration = new SonoDetConfiguration();
		SwingUtilities.invokeAndWait(new SonoViewApplication()::initialize);
	}

	@Test
	void exitStoresAndStartRestores() throws Exception {
		Fixture.start(false);
		File kb = SuiteManager.INSTANCE.getKnowledgebase().folder;
		var m = manager();
		key(m.mainFrame, "PAGE_UP");
		Fixture.onEdt(() -> {
			m.mainFrame.setBounds(30, 40, 1000, 700);
			menuItem(m.mainFrame, "Fixed view").doClick();
			menuItem(m.mainFrame, "Show bulletin events").doClick();
			var sel = (SonoViewSelection) m.mainFrame.view.selectionModel;
			sel.setStartMs(T0 + 468000);
			sel.pick = new SonoViewPick(T0 + 480000, "ALPHA");
			m.inspectorFrame.setLocation(77, 88);
		});
		// Exit through its accelerator must hide the frame and write both XML files before
		// restart() reads them back.
		Fixture.onEdt(accelerator(m.mainFrame, "ctrl X")::doClick);
		assertFalse(m.mainFrame.isVisible());
		assertTrue(new File(kb, "sonoview.xml").isFile());
		assertTrue(new File(kb, "sonodet.xml").isFile());

		restart();
		var c = SonoViewSettings.getInstance().configuration;
		var frame = manager().mainFrame;
		assertEquals(new Dimension(1000, 700), frame.getSize());
		assertEquals(new Point(30, 40), frame.getLocation());
		assertFalse(c.getDynamicSize());
		assertTrue(menuItem(frame, "Fixed view").isSelected());
		// Show bulletin events was clicked once, so the test expects the stored flag to be the
		// opposite of its default.
		assertEquals(!new SonoViewConfiguration().getShowMarkers(), c.getShowMarkers());
		var sel = (SonoViewSelection) frame.view.selectionModel;
		assertEquals(T0 + 480000, sel.pick.getTimeMs());
		assertEquals(T0 + 468000, sel.getStart());
		assertEquals(1, c.getSelectionLengthIndex());
		// The duration is not compared with a stored value; it is looked up from index 1 through
		// the knowledgebase's resampling mode.
		assertEquals(ResamplingModes.forMode(SuiteManager.INSTANCE.getKnowledgebase().settings.getResamplingMode()).lengthForIndex(1), sel.getDuration());
		assertEquals(new Point(77, 88), SonoViewSettings.getInstance().detectionConfiguration.getInspectorFramePosition());
		Fixture.onEdt(() -> manager().close());
	}

	@Test
	void damagedFilesGiveDefaults() throws Exception {
		Fixture.start(false);
		File kb = SuiteManager.INSTANCE.getKnowledgebase().folder;
		// The manager is closed before the files are damaged, so its own save cannot overwrite
		// them.
		Fixture.onEdt(() -> manager().close());
		Files.writeString(new File(kb, "sonoview.xml").toPath(), "<SonoView><displayedRows>x");
		Files.writeString(new File(kb, "sonodet.xml").toPath(), "garbage");
		StringBuilder log = new StringBuilder();
		// The handler is attached only around restart(), so only messages from this reload are
		// checked.
		Handler h = Fixture.collectLog(Level.ALL, log);
		restart();
		Fixture.LOG.removeHandler(h);
		assertTrue(log.toString().contains("Failed to load SonoView config file, using default values"), log.toString());
		assertTrue(log.toString().contains("Failed to load SonoDet config file, using default values"), log.toString());
		var d = new SonoViewConfiguration();
		var c = SonoViewSettings.getInstance().configuration;
		assertEquals(d.getDynamicSize(), c.getDynamicSize());
		assertEquals(d.getMainFrameSize(), c.getMainFrameSize());
		assertEquals(d.getSelectionStart(), c.getSelectionStart());
		Fixture.onEdt(() -> manager().close());
	}

	@Test
	void exitEndsTheLauncherWithHelpOpen() throws Exception {
		File kb = Fixture.copyKnowledgebase();
		// The child JVM uses this JVM's executable and classpath, gets the copied knowledgebase
		// path as its argument, and has its output discarded.
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), ExitTest.class.getName(), kb.getPath())
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		assertTrue(p.waitFor(90, TimeUnit.SECONDS), "the process did not end");
		// Exit codes come from main: 0 when Exit ended the process, 1 when it was still running
		// after the wait, and 2 when Help never showed.
		assertEquals(0, p.exitValue(), "1: still running after Exit, 2: Help did not open");
		assertTrue(new File(kb, "sonoview.xml").isFile());
	}

	/** The launcher's process: F1, then Exit as the user does; exits 1 when the launcher does not end it. */
	public static void main(String[] args) throws Exception {
		SuiteLauncher.main(args);
		Fixture.waitFor(Fixture::slicesFilled, 30000);
		var frame = manager().mainFrame;
		key(frame, "F1");
		if (!manager().helpFrame.isShowing()) System.exit(2);
		Fixture.onEdt(accelerator(frame, "ctrl X")::doClick);
		// If Exit ends the process, as the test expects, the System.exit(1) below is never
		// reached.
		Thread.sleep(20000);
		System.exit(1);
	}
}
