/*
 * Checks that the RIGHT and LEFT keys in the main window step the current event forward and back,
 * starting from the selection window's start when no event is current. Each step moves the
 * selection window onto the event and sets the selection pick from the event's own pick, or leaves
 * it null. Stepping stops at both ends rather than wrapping.
 */
package edu.pritadex.sonoview.config;

import static edu.pritadex.sonoview.Fixture.*;
import static edu.pritadex.sonoview.config.EventUi.*;
import static org.junit.jupiter.api.Assertions.*;

import edu.pritadex.sonoview.Fixture;
import edu.pritadex.sonoview.SonoViewApplication;
import edu.pritadex.sonoview.SonoViewSelection;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class StepEventsTest {
	static SonoViewApplication app;

	@BeforeAll
	static void start() throws Exception {
		// One application is started for the whole class and is shut down on the event dispatch
		// thread after all tests.
		app = Fixture.start(false);
	}

	@AfterAll
	static void stop() throws Exception {
		Fixture.onEdt(app::shutdown);
	}

	@Test
	void rightAndLeftStepThroughAnalystAndBulletinEventsFromTheWindowStart() throws Exception {
		SonoViewSelection sel = (SonoViewSelection) manager().mainFrame.view.selectionModel;
		Fixture.onEdt(() -> {
			// With no current event, the first RIGHT searches from the window start. Event 0's
			// window begins at 00:07:48, before 00:10, so event 1 comes first.
			manager().setCurrentPattern(null);
			sel.setStartMs(ms("2024-05-14T00:10:00Z"));
		});
		key(manager().mainFrame, "RIGHT");
		assertSame(event(1), manager().currentPattern);
		// a bulletin event: the first selection length, starting a fifth of it before, no pick
		assertEquals(ms("2024-05-14T00:21:18Z"), sel.getStart());
		assertEquals(60000, sel.getDuration());
		assertNull(sel.pick);

		key(manager().mainFrame, "RIGHT");
		assertSame(event(2), manager().currentPattern);
		assertEquals(ms("2024-05-14T00:35:08Z"), sel.getStart());
		assertSame(event(2).getPick(), sel.pick);
		key(manager().mainFrame, "RIGHT");
		key(manager().mainFrame, "RIGHT");
		// Three LEFT presses from here reach event 0, so the second RIGHT found no later event and
		// left event 3 current.
		assertSame(event(3), manager().currentPattern);
		key(manager().mainFrame, "LEFT");
		key(manager().mainFrame, "LEFT");
		key(manager().mainFrame, "LEFT");
		assertSame(event(0), manager().currentPattern);
		assertEquals(ms("2024-05-14T00:07:48Z"), sel.getStart());
		key(manager().mainFrame, "LEFT");
		// LEFT at the first event keeps it current.
		assertSame(event(0), manager().currentPattern);
	}
}
