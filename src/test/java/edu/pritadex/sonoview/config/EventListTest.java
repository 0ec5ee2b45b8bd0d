/*
 * Opens the event list with L and checks its short and full columns, the marker of the current
 * event, and the highlight of its onset. It also checks that Jump to event makes the selected row
 * current and moves the main selection to it. A second case exports the list to a csv file through
 * the chooser and reads it back, once under the default locale and once under a German one. Both
 * cases share one application and the list frame, and each case leaves it on the short list.
 */
package edu.pritadex.sonoview.config;

import static edu.pritadex.sonoview.Fixture.*;
import static edu.pritadex.sonoview.config.EventUi.*;
import static org.junit.jupiter.api.Assertions.*;

import edu.pritadex.commons.detection.Detection;
import edu.pritadex.commons.themes.ThemeManager;
import edu.pritadex.sonoview.Fixture;
import edu.pritadex.sonoview.SonoViewApplication;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JTable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EventListTest {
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
	 * Clicks every button in the list frame whose text equals the label exactly, on the event
	 * thread.
	 */
	static void button(String text) throws Exception {
		Fixture.onEdt(() -> {
			for (AbstractButton b : Fixture.findAll(manager().eventListFrame.getContentPane(), AbstractButton.class))
				if (text.equals(b.getText())) b.doClick();
		});
	}

	static List<String> column(JTable table, int col) {
		List<String> out = new ArrayList<>();
		// Casts each cell to String, so a cell of any other type fails with ClassCastException.
		for (int r = 0; r < table.getRowCount(); r++) out.add((String) table.getValueAt(r, col));
		return out;
	}

	@Test
	void lShowsTheSortedListWithTheCurrentEventMarkedAndJumpShowsTheSelectedOne() throws Exception {
		key(manager().mainFrame, "L");
		EventListFrame frame = manager().eventListFrame;
		JTable table = frame.table;
		Detection e2 = event(1);
		// Reloading after the current event changes lets the marker column follow it.
		Fixture.onEdt(() -> {
			manager().setCurrentPattern(e2);
			frame.reload();
		});
		assertTrue(frame.isVisible());
		assertEquals(List.of("Onset", "@Station", "Class", "Comment"),
				List.of(table.getColumnName(1), table.getColumnName(2), table.getColumnName(3), table.getColumnName(4)));
		assertEquals(List.of("2024-05-14 00:08:00.000", "2024-05-14 00:21:30.000", "2024-05-14 00:35:20.000", "2024-05-14 00:44:20.000"),
				column(table, 1));
		assertEquals(List.of("", ">", "", ""), column(table, 0));
		// prepareRenderer returns the component set up for that cell, so the colours are read as
		// the table would draw them.
		Fixture.onEdt(() -> {
			var marker = table.prepareRenderer(table.getCellRenderer(1, 0), 1, 0);
			assertEquals(e2.getColor(), marker.getBackground());
			var onset = table.prepareRenderer(table.getCellRenderer(1, 1), 1, 1);
			assertEquals(ThemeManager.getInstance().theme.getHighlightColor(), onset.getForeground());
			var other = table.prepareRenderer(table.getCellRenderer(2, 1), 2, 1);
			assertNotEquals(ThemeManager.getInstance().theme.getHighlightColor(), other.getForeground());
		});

		button("Full list");
		assertEquals(11, table.getColumnCount());
		assertEquals("user", table.getColumnName(3));
		assertEquals("47.812", table.getValueAt(1, 6));

		Detection e3 = event(2);
		// Selecting row 2, which is E3, and then jumping makes it current, starts the main
		// selection at its start and moves the marker there.
		Fixture.onEdt(() -> table.setRowSelectionInterval(2, 2));
		button("Jump to event");
		assertSame(e3, manager().currentPattern);
		assertEquals(e3.getStartTimeMs(), manager().mainFrame.view.selectionModel.getStart());
		assertEquals(List.of("", "", ">", ""), column(table, 0));
		button("Short list");
	}

	/** Exports the list through the button and the file chooser, and reads the file back. */
	static List<String> export(File csv) throws Exception {
		// The callback approves the chosen file directly, so no dialog button is named; the export
		// counts as finished once the messages contain "Exported".
		StringBuilder messages = new StringBuilder();
		answer(d -> {
			JFileChooser fc = Fixture.find(d, JFileChooser.class);
			fc.setSelectedFile(csv);
			fc.approveSelection();
		}, null, messages, () -> {
			button("Export as csv ...");
			Fixture.waitFor(() -> messages.toString().contains("Exported"), 10000);
		});
		return Files.readAllLines(csv.toPath());
	}

	@Test
	void exportWritesTheHeaderAndTheRowsOfTheListWithDecimalPoints() throws Exception {
		File csv = File.createTempFile("events", ".csv");
		button("Short list");
		assertEquals(List.of("#Onset,@Station,Class,Comment",
				"2024-05-14 00:08:00.000,ALPHA,local earthquake,2 Hz onset also at BRAVO",
				"2024-05-14 00:21:30.000,ALPHA,bulletin,felt nearby",
				"2024-05-14 00:35:20.000,BRAVO,regional earthquake,5 Hz signal",
				"2024-05-14 00:44:20.000,BRAVO,bulletin,quarry blast"), export(csv));

		// the full list keeps its decimal points where the locale writes a decimal comma
		Locale locale = Locale.getDefault();
		// Under Locale.GERMANY the default decimal separator is a comma; the finally block
		// restores the locale and the short list even if the check fails.
		Locale.setDefault(Locale.GERMANY);
		try {
			button("Full list");
			assertTrue(export(csv).get(2).endsWith(",47.812,12.344,8.0,2.1,felt nearby"));
		} finally {
			Locale.setDefault(locale);
			button("Short list");
		}
	}
}
