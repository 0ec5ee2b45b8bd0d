package edu.pritadex.sonoview;

import static edu.pritadex.sonoview.SonogramClicks.click;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.pritadex.commons.detection.SonoViewDetection;
import edu.pritadex.commons.detection.TraceViewState;
import edu.pritadex.commons.detection.TraceViewState.FilterType;
import edu.pritadex.commons.suite.SuiteManager;
import edu.pritadex.sonoview.display2.InfoPanel;
import edu.pritadex.sonoview.display2.SnsRowPanel;

import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.KeyStroke;

import org.junit.jupiter.api.Test;

class TraceViewKeysTest {

	static JFrame frame;

	static void press(int key, int modifiers) throws Exception {
		SonogramClicks.key(frame, KeyStroke.getKeyStroke(key, modifiers));
	}

	static String eventLine(String start) throws Exception {
		File file = new File(SuiteManager.INSTANCE.getKnowledgebase().folder, "events.txt");
		return Files.readAllLines(file.toPath()).stream().filter(l -> l.startsWith(start)).findFirst().orElseThrow();
	}

	@Test
	void keysChangeTheTraceViewAndStoreItsStateInTheCurrentEvent() throws Exception {
		SonoViewApplication app = Fixture.start(false);
		SonoViewManager manager = SonoViewManager.getInstance();
		frame = manager.traceViewController.view;
		Fixture.onEdt(() -> SonogramClicks.menuItem(manager.mainFrame, "Open Traceview window").doClick());
		SonoViewDetection event = SuiteManager.INSTANCE.getEventFileManager().detections.get(0);
		click("ALPHA", event.getStartTimeMs() + 20000, false);
		assertSame(event, manager.currentPattern);
		TraceViewState state = manager.traceViewController.model.getState();
		JLabel filterLabel = Fixture.findAll(Fixture.find(frame.getContentPane(), InfoPanel.class), JLabel.class).get(0);
		SnsRowPanel row = Fixture.find(frame.getContentPane(), SnsRowPanel.class);

		press(KeyEvent.VK_2, 0);
		assertEquals(FilterType.SECOND, state.filter);
		assertTrue(filterLabel.getText().endsWith("1.0Hz - 5.0Hz"), filterLabel.getText());
		assertNotSame(row, Fixture.find(frame.getContentPane(), SnsRowPanel.class), "redrawn");
		assertTrue(eventLine("2024-05-14T00:07:48").contains("\tSECOND,0,false,true,true\t"));
		press(KeyEvent.VK_NUMPAD2, 0);
		assertEquals(FilterType.NONE, state.filter);
		press(KeyEvent.VK_5, 0);
		// the high-pass of the fifth band sits at the sample's Nyquist frequency: traces stay loaded
		assertNotNull(manager.traceViewController.model.groups.get(0).center.getSamples());
		press(KeyEvent.VK_1, 0);
		assertEquals(FilterType.FIRST, state.filter);
		assertTrue(filterLabel.getText().endsWith("LP <1.0Hz"), filterLabel.getText());
		press(KeyEvent.VK_0, 0);
		press(KeyEvent.VK_0, 0);
		assertEquals(FilterType.NONE, state.filter);

		for (int i = 0; i < 6; i++) press(KeyEvent.VK_G, 0);
		assertEquals(4, state.gainStep);
		press(KeyEvent.VK_G, KeyEvent.CTRL_DOWN_MASK);
		assertEquals(0, state.gainStep);
		for (int i = 0; i < 6; i++) press(KeyEvent.VK_G, KeyEvent.SHIFT_DOWN_MASK);
		assertEquals(-4, state.gainStep);
		press(KeyEvent.VK_3, 0);
		press(KeyEvent.VK_C, 0);
		press(KeyEvent.VK_A, 0);
		press(KeyEvent.VK_H, 0);
		assertEquals(-4, event.getTraceViewState().gainStep);
		assertTrue(eventLine("2024-05-14T00:07:48").contains("\tTHIRD,-4,true,false,false\t"));
		Fixture.onEdt(app::shutdown);
	}
}
