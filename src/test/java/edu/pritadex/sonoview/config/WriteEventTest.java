/*
 * Checks that the W key writes an event through a dialog. The test picks a station and time,
 * answers the dialog, and then inspects the event file manager's list, the current event, the
 * stored configuration and the lines of the event file. Its second test covers the cases that
 * write nothing: pressing Cancel, and pressing W while no pick is placed.
 */
package edu.pritadex.sonoview.config;

import static edu.pritadex.sonoview.Fixture.*;
import static edu.pritadex.sonoview.config.EventUi.*;
import static org.junit.jupiter.api.Assertions.*;

import edu.pritadex.commons.detection.SonoViewDetection;
import edu.pritadex.commons.suite.SuiteManager;
import edu.pritadex.sonoview.Fixture;
import edu.pritadex.sonoview.SonoViewApplication;
import edu.pritadex.sonoview.SonoViewSelection;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WriteEventTest {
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
	void wWithAPickSavesTheEventOfTheClassChosenByDigitKeyWithAmplitudes() throws Exception {
		var efm = SuiteManager.INSTANCE.getEventFileManager();
		// New detections are appended, so the one this test adds lands at index before.
		int before = efm.detections.size();
		boolean[] markersFired = new boolean[1];
		// The flag records that the global event window model fired an "eventMarkers" change while
		// the event was saved.
		SuiteManager.INSTANCE.getGlobalEventWindowModel().addPropertyChangeListener("eventMarkers", e -> markersFired[0] = true);
		pick("2024-05-14T00:21:30Z", "BRAVO");
		StringBuilder messages = new StringBuilder();
		// the digit key 3 as the dialog binds it, then the amplitude box
		answer(d -> {
			for (JRadioButton b : Fixture.findAll(d, JRadioButton.class)) {
				// Only a radio button that binds the 3 key in its focused-window input map returns
				// an action name, so the action fires exactly as the key press would.
				Object name = b.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).get(KeyStroke.getKeyStroke(KeyEvent.VK_3, 0));
				if (name != null) b.getActionMap().get(name).actionPerformed(new ActionEvent(b, 0, "3"));
			}
			JCheckBox attach = Fixture.find(d, JCheckBox.class);
			// doClick toggles the box, so it is clicked only when it is still clear.
			if (!attach.isSelected()) attach.doClick();
		}, "OK", messages, () -> key(manager().mainFrame, "W"));

		assertEquals(before + 1, efm.detections.size());
		SonoViewDetection added = efm.detections.get(before);
		assertSame(added, manager().currentPattern);
		assertEquals(3, added.getEventClass().number);
		assertNotNull(added.getAmplitudes());
		assertTrue(manager().getSonoViewConfigStore().configuration.isAttachAmplitudeInfo());
		assertTrue(markersFired[0]);
		// The event's line is found by its pick time and station, separated by a tab.
		String line = eventFile().lines().filter(l -> l.contains("2024-05-14T00:21:30.000Z\tBRAVO")).findFirst().orElseThrow();
		// The line begins with the window start, the pick minus a fifth of 60000 ms (00:21:30
		// minus 12 s), and the 60000 ms length.
		assertTrue(line.startsWith("2024-05-14T00:21:18.000Z\t60000\t"), line);
		assertTrue(line.contains("\t3\t"), line);
		// The ninth tab-separated field is filled in rather than left as "-", because amplitude
		// attachment is on.
		assertFalse(line.split("\t")[8].equals("-"), line);
	}

	@Test
	void cancelAddsNothingAndWithoutAPickAWarningAsksForOne() throws Exception {
		var efm = SuiteManager.INSTANCE.getEventFileManager();
		int before = efm.detections.size();
		// The file text is captured before either W press, so the last assertion covers both the
		// cancelled and the refused write.
		String file = eventFile();
		pick("2024-05-14T00:44:20Z", "ALPHA");
		StringBuilder messages = new StringBuilder();
		answer(null, "Cancel", messages, () -> key(manager().mainFrame, "W"));
		assertEquals(before, efm.detections.size());
		assertNull(manager().currentPattern);

		// With the pick cleared, W shows a warning instead of the class dialog, and the helper
		// collects its text.
		Fixture.onEdt(() -> ((SonoViewSelection) manager().mainFrame.view.selectionModel).pick = null);
		answer(null, "OK", messages, () -> key(manager().mainFrame, "W"));
		assertEquals(before, efm.detections.size());
		assertTrue(messages.toString().contains("Place a pick"), messages.toString());
		assertEquals(file, eventFile());
	}
}
