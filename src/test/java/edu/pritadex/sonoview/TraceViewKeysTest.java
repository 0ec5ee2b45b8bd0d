/*
 * Opens the trace view window and makes the first detection current by clicking the ALPHA sonogram
 * 20 s after its start. It then sends keys to the trace view frame. After each key it checks the
 * filter and gain step in the controller's TraceViewState, the info panel's first label, and the
 * event's line in events.txt, which records that state.
 */
package edu.pritadex.sonoview;

import static edu.pritadex.sonoview.Fixture.key;
import static edu.pritadex.sonoview.Fixture.menuItem;
import static edu.pritadex.sonoview.SonogramClicks.click;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.pritadex.commons.detection.SonoViewDetection;
import edu.pritadex.commons.detection.TraceViewState;
import edu.pritadex.commons.detection.TraceViewState.FilterType;
import edu.pritadex.commons.suite.SuiteManager;
import edu.pritadex.sonoview.display2.InfoPanel;
import edu.pritadex.sonoview.display2.SnsRowPanel;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JFrame;
import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

class TraceViewKeysTest {

	static JFrame frame;

	/**
	 * Returns the first line of the loaded knowledgebase's events.txt that starts with the prefix;
	 * orElseThrow fails the caller if no line does.
	 */
	static String eventLine(String start) throws Exception {
		File file = new File(SuiteManager.INSTANCE.getKnowledgebase().folder, "events.txt");
		return Files.readAllLines(file.toPath()).stream().filter(l -> l.startsWith(start)).findFirst().orElseThrow();
	}

	@Test
	void keysChangeTheTraceViewAndStoreItsStateInTheCurrentEvent() throws Exception {
		SonoViewApplication app = Fixture.start(false);
		SonoViewManager manager = SonoViewManager.getInstance();
		frame = manager.traceViewController.view;
		Fixture.onEdt(() -> menuItem(manager.mainFrame, "Open Traceview window").doClick());
		SonoViewDetection event = SuiteManager.INSTANCE.getEventFileManager().detections.get(0);
		click("ALPHA", event.getStartTimeMs() + 20000, false);
		assertSame(event, manager.currentPattern);
		// The state is read only once, so the later checks pass only if the keys change this
		// object in place.
		TraceViewState state = manager.traceViewController.model.getState();
		JLabel filterLabel = Fixture.findAll(Fixture.find(frame.getContentPane(), InfoPanel.class), JLabel.class).get(0);
		SnsRowPanel row = Fixture.find(frame.getContentPane(), SnsRowPanel.class);

		key(frame, "2");
		assertEquals(FilterType.SECOND, state.filter);
		assertTrue(filterLabel.getText().endsWith("1.0Hz - 5.0Hz"), filterLabel.getText());
		assertNotSame(row, Fixture.find(frame.getContentPane(), SnsRowPanel.class), "redrawn");
		assertTrue(eventLine("2024-05-14T00:07:48").contains("\tSECOND,0,false,true,true\t"));
		// Pressing the key of the active filter again, here from the number pad, returns SECOND to
		// NONE.
		key(frame, "NUMPAD2");
		assertEquals(FilterType.NONE, state.filter);
		key(frame, "1");
		assertEquals(FilterType.FIRST, state.filter);
		assertTrue(filterLabel.getText().endsWith("LP <1.0Hz"), filterLabel.getText());
		key(frame, "0");
		key(frame, "0");
		assertEquals(FilterType.NONE, state.filter);

		// Six presses stop at 4, so the gain step is capped there; ctrl G resets it to 0, and six
		// shift G presses stop at -4.
		for (int i = 0; i < 6; i++) key(frame, "G");
		assertEquals(4, state.gainStep);
		key(frame, "ctrl G");
		assertEquals(0, state.gainStep);
		for (int i = 0; i < 6; i++) key(frame, "shift G");
		assertEquals(-4, state.gainStep);
		key(frame, "3");
		// Each of C, A and H flips one of the three flags stored after the gain: false,true,true
		// becomes true,false,false.
		key(frame, "C");
		key(frame, "A");
		key(frame, "H");
		assertEquals(-4, event.getTraceViewState().gainStep);
		assertTrue(eventLine("2024-05-14T00:07:48").contains("\tTHIRD,-4,true,false,false\t"));
		Fixture.onEdt(app::shutdown);
	}
}
