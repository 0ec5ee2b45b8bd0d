/*
 * Both cases share one application and press D in the main window on the current event, answering
 * the dialog it opens through EventUi.answer. One case deletes an analyst event and checks its
 * flag, the detection list, the current event and the saved file. The other checks three things:
 * Cancel keeps the event, a bulletin event is refused with a message, and an event without a pick
 * can still be deleted.
 */
package edu.pritadex.sonoview.config;

import static edu.pritadex.sonoview.Fixture.*;
import static edu.pritadex.sonoview.config.EventUi.*;
import static org.junit.jupiter.api.Assertions.*;

import edu.pritadex.commons.detection.Detection;
import edu.pritadex.commons.detection.SonoViewDetection;
import edu.pritadex.commons.suite.SuiteManager;
import edu.pritadex.sonoview.Fixture;
import edu.pritadex.sonoview.SonoViewApplication;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DeleteEventTest {
	static SonoViewApplication app;

	@BeforeAll
	static void start() throws Exception {
		app = Fixture.start(false);
	}

	@AfterAll
	static void stop() throws Exception {
		Fixture.onEdt(app::shutdown);
	}

	@Test
	void dDeletesTheCurrentAnalystEventAfterConfirmingAndSaves() throws Exception {
		Detection e3 = event(2);
		Fixture.onEdt(() -> manager().setCurrentPattern(e3));
		long pick = ms("2024-05-14T00:35:20Z");
		// Waiting for the flag first means the later count of zero shows it was removed, not that
		// it was never painted.
		waitFor(() -> flagOnScreen(e3, "BRAVO", pick) > 0, 3000);
		answer(null, "Delete", null, () -> key(manager().mainFrame, "D"));
		waitFor(() -> flagOnScreen(e3, "BRAVO", pick) == 0, 3000);
		assertFalse(SuiteManager.INSTANCE.getEventFileManager().getDetections().contains(e3));
		assertNull(manager().currentPattern);
		assertFalse(eventFile().contains("00:35:20"));
		// E1's pick time is still in the file, so the save rewrote the file rather than emptying
		// it.
		assertTrue(eventFile().contains("00:08:00"));
	}

	@Test
	void cancelKeepsTheEventABulletinEventIsRefusedAndOneWithoutPickIsDeleted() throws Exception {
		Detection e1 = event(0);
		Fixture.onEdt(() -> manager().setCurrentPattern(e1));
		// The file is captured before the key presses, so it can be shown unchanged after both the
		// Cancel and the refused delete.
		String file = eventFile();
		answer(null, "Cancel", null, () -> key(manager().mainFrame, "D"));
		assertSame(e1, manager().currentPattern);

		Detection bulletin = event(1);
		assertTrue(bulletin.isBulletinEntry());
		Fixture.onEdt(() -> manager().setCurrentPattern(bulletin));
		StringBuilder messages = new StringBuilder();
		answer(null, "OK", messages, () -> key(manager().mainFrame, "D"));
		assertEquals("Can't delete events from bulletin files\n", messages.toString());
		assertTrue(SuiteManager.INSTANCE.getEventFileManager().getDetections().containsAll(java.util.List.of(e1, bulletin)));
		assertEquals(file, eventFile());

		SonoViewDetection pickless = withoutPick();
		// The detection is added to the shared list and made current in one event-thread task,
		// before D is pressed.
		Fixture.onEdt(() -> {
			SuiteManager.INSTANCE.getEventFileManager().detections.add(pickless);
			manager().setCurrentPattern(pickless);
		});
		answer(null, "Delete", null, () -> key(manager().mainFrame, "D"));
		assertFalse(SuiteManager.INSTANCE.getEventFileManager().getDetections().contains(pickless));
	}
}
