/*
 * Starts the application on the fixture knowledgebase and checks that every row of the main window
 * holds one complete sonogram for each active SNS. The second case rewrites the knowledgebase so
 * that no SNS is active, then checks that the window still repaints and opens a menu. Both cases
 * go through the SonoViewManager and SuiteManager singletons and shut the application down on the
 * event thread.
 */
package edu.pritadex.sonoview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.pritadex.commons.suite.SuiteManager;
import edu.pritadex.sonoview.display.TraceGroup;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import javax.swing.JMenu;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// by name, so the inactive case runs last: a repaint that hangs holds the event thread of every later test
@TestMethodOrder(MethodOrderer.MethodName.class)
class StartTest {

	@Test
	void startShowsOneStationSonogramPerActiveSnsInEveryRow() throws Exception {
		SonoViewApplication app = Fixture.start(false);
		SonoViewManager manager = SonoViewManager.getInstance();
		assertTrue(app.isRunning());
		assertTrue(manager.mainFrame.isShowing());
		// The expected count comes from the loaded registry, so it follows whatever the
		// knowledgebase marks active.
		int active = SuiteManager.INSTANCE.getKnowledgebase().snsRegistry.getAllActiveSNS().length;
		for (TraceGroup slice : manager.mainFrame.view.getModel().slices) {
			assertNotNull(slice);
			assertEquals(active, slice.traces.size());
			for (var sonogram : slice.traces) assertTrue(sonogram.isComplete());
		}
		Fixture.onEdt(app::shutdown);
	}

	@Test
	void withEverySnsInactiveTheMainWindowShowsNoRowsAndResponds() throws Exception {
		File kb = Fixture.copyKnowledgebase();
		Path stations = kb.toPath().resolve("knowledgebase.txt");
		// String.replace swaps every occurrence of " active" in the copy's knowledgebase.txt, and
		// the edited copy is then loaded.
		Files.writeString(stations, Files.readString(stations).replace(" active", " inactive"));
		SuiteManager.INSTANCE.load(kb, false);
		SonoViewApplication app = new SonoViewApplication();
		// The preemptive timeout runs the body on another thread and abandons it after 30 s, so a
		// hanging event thread fails this case instead of stalling the run.
		assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
			Fixture.onEdt(app::initialize);
			var frame = SonoViewManager.getInstance().mainFrame;
			assertNull(frame.view.getModel());
			// the repaint runs before the next event; the time line once looped there for good
			Fixture.onEdt(frame::repaint);
			// getMenu(1) is the second menu of the bar; its popup can only show if the event
			// thread still handles events after the repaint.
			JMenu view = frame.getJMenuBar().getMenu(1);
			Fixture.onEdt(view::doClick);
			Fixture.onEdt(() -> assertTrue(view.isPopupMenuVisible()));
			Fixture.onEdt(app::shutdown);
		});
	}
}
