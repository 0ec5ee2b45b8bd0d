/*
 * Three cases share one application. Each opens the event dialog with E in the main window, acts
 * on the dialog inside EventUi.answer's callback, then closes it with OK or Cancel. OK on a valid
 * edit stores a new detection in place of the old one, stamped with the user and the modification
 * time, then repaints its flag and saves the event file. The second case reads the amplitude
 * table's row count before and after clearing it, and checks the disabled pick fields of an event
 * without a pick. The third makes the event invalid and shows that neither OK nor Cancel changes
 * the stored event or the file.
 */
package edu.pritadex.sonoview.config;

import static edu.pritadex.sonoview.Fixture.*;
import static edu.pritadex.sonoview.config.EventUi.*;
import static org.junit.jupiter.api.Assertions.*;

import edu.pritadex.commons.detection.SonoViewDetection;
import edu.pritadex.commons.suite.SuiteManager;
import edu.pritadex.commons.util.UserInfo;
import edu.pritadex.sonoview.Fixture;
import edu.pritadex.sonoview.SonoViewApplication;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EditEventTest {
	static SonoViewApplication app;

	@BeforeAll
	static void start() throws Exception {
		app = Fixture.start(false);
	}

	@AfterAll
	static void stop() throws Exception {
		Fixture.onEdt(app::shutdown);
	}

	/**
	 * Clicks every button whose text contains the fragment, so a fragment shared by several
	 * buttons clicks them all.
	 */
	static void click(javax.swing.JDialog d, String text) {
		for (AbstractButton b : Fixture.findAll(d, AbstractButton.class))
			if (b.getText() != null && b.getText().contains(text)) b.doClick();
	}

	@Test
	void okReplacesTheStoredEventWithTheEditedCopyStampedAndSaved() throws Exception {
		SonoViewDetection e1 = (SonoViewDetection) event(0);
		Fixture.onEdt(() -> manager().setCurrentPattern(e1));
		long pick = ms("2024-05-14T00:08:00Z");
		waitFor(() -> flagOnScreen(e1, "ALPHA", pick) > 0, 3000);
		// Read before the dialog opens, so the stored copy's modification time can be checked
		// against it.
		long before = System.currentTimeMillis();
		answer(d -> {
			Fixture.find(d, JTextArea.class).setText("edited, by test");
			click(d, "3: teleseism");
			click(d, "Use current filter and station selection");
			Fixture.find(d, JComboBox.class).setSelectedIndex(1);
		}, "OK", null, () -> key(manager().mainFrame, "E"));

		var efm = SuiteManager.INSTANCE.getEventFileManager();
		assertFalse(efm.detections.contains(e1));
		SonoViewDetection stored = (SonoViewDetection) manager().currentPattern;
		assertTrue(efm.detections.contains(stored));
		// The old object keeps its comment, so the dialog edits a copy, and the copy takes its
		// place in the list.
		assertEquals("2 Hz onset, also at BRAVO", e1.getComment());
		assertEquals("edited, by test", stored.getComment());
		assertEquals(3, stored.getEventClass().number);
		assertEquals(UserInfo.getUserId(), stored.getUserID());
		// the flag moves to the BRAVO row in its new class colour at once
		waitFor(() -> flagOnScreen(stored, "BRAVO", pick) > 0 && flagOnScreen(e1, "ALPHA", pick) == 0, 3000);
		assertTrue(stored.getTimeModifiedMs() >= before);
		// The line is found by the event's start, 00:07:48, not by its pick at 00:08:00; field 8
		// holds the pick, where "-" would mark an event without one.
		String line = eventFile().lines().filter(l -> l.startsWith("2024-05-14T00:07:48.000Z")).findFirst().orElseThrow();
		String[] f = line.split("\t");
		assertEquals("BRAVO", f[3]);
		assertEquals("3", f[4]);
		assertEquals(UserInfo.getUserId(), f[5]);
		assertNotEquals("-", f[8]);
		assertEquals("edited, by test", f[9]);
	}

	@Test
	void clearAmplitudesEmptiesTheTableAndAnEventWithoutPickOpensWithItsPickFieldsOff() throws Exception {
		Fixture.onEdt(() -> manager().setCurrentPattern(event(0)));
		int[] rows = new int[2];
		answer(d -> {
			Fixture.find(d, JTabbedPane.class).setSelectedIndex(1);
			JTable table = Fixture.find(d, JTable.class);
			click(d, "Use current filter and station selection");
			d.validate();
			// The row count is the table height divided by the row height, read after validate so
			// the layout reflects the change.
			rows[0] = table.getHeight() / table.getRowHeight();
			click(d, "Clear amplitudes");
			d.validate();
			rows[1] = table.getHeight() / table.getRowHeight();
		}, "Cancel", null, () -> key(manager().mainFrame, "E"));
		assertTrue(rows[0] > 0);
		assertEquals(0, rows[1]);

		SonoViewDetection pickless = withoutPick();
		var efm = SuiteManager.INSTANCE.getEventFileManager();
		Fixture.onEdt(() -> {
			efm.detections.add(pickless);
			manager().setCurrentPattern(pickless);
		});
		// Both values start at true, so the check fails if the callback never ran.
		boolean[] enabled = { true, true };
		answer(d -> {
			enabled[0] = Fixture.find(d, JSpinner.class).isEnabled();
			enabled[1] = Fixture.find(d, JComboBox.class).isEnabled();
		}, "Cancel", null, () -> key(manager().mainFrame, "E"));
		assertArrayEquals(new boolean[] { false, false }, enabled);
		Fixture.onEdt(() -> efm.detections.remove(pickless));
	}

	@Test
	void anInvalidEventIsRefusedWithItsMessageAndCancelKeepsTheStoredOne() throws Exception {
		SonoViewDetection e3 = (SonoViewDetection) event(2);
		Fixture.onEdt(() -> manager().setCurrentPattern(e3));
		String file = eventFile();
		StringBuilder messages = new StringBuilder();
		String[] status = new String[1];
		answer(d -> {
			for (JSpinner s : Fixture.findAll(d, JSpinner.class))
				if (s.getModel() instanceof SpinnerNumberModel) s.setValue(0);
			for (JLabel l : Fixture.findAll(d, StatusLabel.class)) status[0] = l.getText();
		}, "OK", messages, () -> key(manager().mainFrame, "E"));
		String invalid = SonoViewDetection.VALIDITY_MESSAGES.get(2);
		assertEquals(invalid, status[0]);
		assertTrue(messages.toString().contains(invalid + "\nCan't write changes to event."), messages.toString());
		assertSame(e3, manager().currentPattern);
		// The duration is still 60000 ms, so the refused edit left the stored event untouched.
		assertEquals(60000, e3.getDurationMs());
		assertEquals(file, eventFile());

		answer(d -> Fixture.find(d, JTextArea.class).setText("never stored"), "Cancel", messages, () -> key(manager().mainFrame, "E"));
		assertSame(e3, manager().currentPattern);
		assertEquals("5 Hz signal", e3.getComment());
		assertEquals(file, eventFile());
	}
}
