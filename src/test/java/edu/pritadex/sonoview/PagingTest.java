package edu.pritadex.sonoview;

import static edu.pritadex.sonoview.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import edu.pritadex.commons.ui.Selection;
import edu.pritadex.commons.util.TimeFormatter;
import edu.pritadex.sonoview.config.NavigationBar;

import java.util.Calendar;
import java.util.TimeZone;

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
		Ui.shortRows(120, 5);
	}

	@AfterAll
	static void stop() throws Exception {
		Fixture.onEdt(() -> manager().close());
	}

	static Selection range() {
		return manager().mainFrame.view.getModel().timeRangeModel;
	}

	static AbstractButton button(String text) {
		return Fixture.button(Fixture.find(manager().mainFrame.getContentPane(), NavigationBar.class), text);
	}

	@Test
	void keysAndButtonsPageAndStep() throws Exception {
		var frame = manager().mainFrame;
		assertEquals(T0, range().getStart());
		key(frame, "DOWN");
		assertEquals(T0 + 600000, range().getStart());
		key(frame, "UP");
		assertEquals(T0, range().getStart());
		key(frame, "ctrl DOWN");
		assertEquals(T0 + 120000, range().getStart());
		key(frame, "ctrl UP");
		assertEquals(T0, range().getStart());
		Fixture.onEdt(button(">>")::doClick);
		assertEquals(T0 + 600000, range().getStart());
		Fixture.onEdt(button(">")::doClick);
		assertEquals(T0 + 720000, range().getStart());
		Fixture.onEdt(button("<")::doClick);
		Fixture.onEdt(button("<<")::doClick);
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
}
