/*
 * Pages and steps the main view's time range with the frame's key bindings and the navigation
 * bar's buttons, jumps to a date through the J dialog, and checks how a page whose waveform cannot
 * be read is handled. One SonoView runs for all tests, and each test first sets the start back to
 * T0 itself, because the range is shared and test order is not fixed.
 */
package edu.pritadex.sonoview;

import static edu.pritadex.sonoview.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import edu.pritadex.commons.suite.SuiteManager;
import edu.pritadex.commons.ui.Selection;
import edu.pritadex.commons.util.TimeFormatter;
import edu.pritadex.sonoview.config.NavigationBar;

import java.awt.Cursor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.logging.Handler;
import java.util.logging.Level;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JSpinner;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Paging keys, the navigation bar and Jump to date. */
class PagingTest {
	static final long T0 = 1715644800000L; // 2024-05-14 00:00 UTC

	@BeforeAll
	static void start() throws Exception {
		Fixture.start(false);
		// The expectations below rest on rows of 120000 ms and a page of 600000 ms, that is five
		// rows.
		Ui.shortRows(120, 5);
	}

	@AfterAll
	static void stop() throws Exception {
		Fixture.onEdt(() -> manager().close());
	}

	/**
	 * Looked up on each call, because rebuilding the view replaces the view model and the range
	 * with it.
	 */
	static Selection range() {
		return manager().mainFrame.view.getModel().timeRangeModel;
	}

	/**
	 * Searched inside the navigation bar only, so a button with the same text elsewhere in the
	 * frame is not taken.
	 */
	static AbstractButton button(String text) {
		return Fixture.button(Fixture.find(manager().mainFrame.getContentPane(), NavigationBar.class), text);
	}

	@Test
	void keysAndButtonsPageAndStep() throws Exception {
		var frame = manager().mainFrame;
		assertEquals(T0, range().getStart());
		key(frame, "DOWN");
		assertEquals(T0 + 600000, range().getStart());
		// the wait cursor shows from the page change on, until the rows of the page are loaded
		Fixture.onEdt(() -> {
			// Setting the start and reading the cursor in one event-thread task keeps the loader
			// from finishing in between.
			range().setStartMs(T0);
			assertEquals(Cursor.WAIT_CURSOR, frame.getContentPane().getCursor().getType());
		});
		Fixture.waitFor(() -> frame.getContentPane().getCursor().getType() == Cursor.DEFAULT_CURSOR, 30000);
		key(frame, "DOWN");
		key(frame, "UP");
		assertEquals(T0, range().getStart());
		// Ctrl with an arrow steps one row, 120000 ms, where the plain arrow moves a whole page.
		key(frame, "ctrl DOWN");
		assertEquals(T0 + 120000, range().getStart());
		key(frame, "ctrl UP");
		assertEquals(T0, range().getStart());
		Fixture.onEdt(button(">>")::doClick);
		assertEquals(T0 + 600000, range().getStart());
		Fixture.onEdt(button(">")::doClick);
		// A page then a row: 600000 + 120000 = 720000.
		assertEquals(T0 + 720000, range().getStart());
		Fixture.onEdt(button("<")::doClick);
		Fixture.onEdt(button("<<")::doClick);
		// Back one row to 600000, then one page to T0.
		assertEquals(T0, range().getStart());
		Fixture.onEdt(button(">")::doClick);
		// the label follows the model and the data is reloaded for the new rows
		NavigationBar bar = Fixture.find(frame.getContentPane(), NavigationBar.class);
		assertEquals(TimeFormatter.format(T0 + 120000), Fixture.find(bar, JLabel.class).getText());
		Fixture.waitFor(() -> Fixture.slicesFilled() && manager().mainFrame.view.getModel().slices[0].startTime == T0 + 120000, 30000);
	}

	@Test
	void jumpToDateMovesOnOkOnly() throws Exception {
		Selection sel = manager().mainFrame.view.selectionModel;
		Fixture.onEdt(() -> sel.setStartMs(T0));
		Calendar target = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		target.setTimeInMillis(T0 + 1800000);
		answer(d -> Fixture.find(d, JSpinner.class).setValue(target.getTime()), "Cancel", null, () -> Fixture.onEdt(accelerator(manager().mainFrame, "J")::doClick));
		assertEquals(T0, sel.getStart());
		answer(d -> Fixture.find(d, JSpinner.class).setValue(target.getTime()), "OK", null, () -> Fixture.onEdt(accelerator(manager().mainFrame, "J")::doClick));
		assertEquals(T0 + 1800000, sel.getStart());
		// the rows follow: the first shown row starts one row before the date
		assertEquals(T0 + 1800000 - 120000, range().getStart());
	}

	@Test
	void aPageWhoseDataCannotBeReadIsReportedAndShowsNoRowsOfThePageBefore() throws Exception {
		Fixture.onEdt(() -> range().setStartMs(T0));
		// Waiting for the first page to load makes the loader state read later belong to the next
		// page.
		Fixture.waitFor(() -> Fixture.slicesFilled() && Fixture.loaderDone(), 30000);
		Path file = SuiteManager.INSTANCE.getKnowledgebase().folder.toPath().resolve("waveforms/BR-N-HHZ.wf");
		byte[] data = Files.readAllBytes(file);
		StringBuilder errors = new StringBuilder();
		Handler handler = Fixture.collectLog(Level.SEVERE, errors);
		try {
			// Three bytes replace the waveform file; the bytes saved above are written back in the
			// finally block.
			Files.write(file, new byte[] { 1, 2, 3 });
			key(manager().mainFrame, "DOWN");
			Fixture.waitFor(Fixture::loaderDone, 30000);
			// the worker's end is handled on the event thread a moment later: the error is logged, then the rows go
			Fixture.waitFor(() -> errors.toString().contains("computation execution error"), 3000);
			Fixture.onEdt(() -> {
				// The previous page covered T0 to T0 + 600000, so any row still filled must start
				// at or after the new page.
				for (var slice : manager().mainFrame.view.getModel().slices)
					assertTrue(slice == null || slice.startTime >= T0 + 600000);
			});
		} finally {
			Fixture.LOG.removeHandler(handler);
			Files.write(file, data);
			// Back to the first page and a full load, so the other tests start from a loaded view
			// at T0.
			key(manager().mainFrame, "UP");
			Fixture.waitFor(() -> Fixture.slicesFilled() && Fixture.loaderDone(), 30000);
		}
	}
}
