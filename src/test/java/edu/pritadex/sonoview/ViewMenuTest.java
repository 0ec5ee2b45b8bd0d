/*
 * Starts the application once for the class and closes the manager after both tests. One case
 * clicks menu items and reads the configuration they write. The other writes the configuration
 * directly, calls updateMenuState, and reads which items are selected.
 */
package edu.pritadex.sonoview;

import static edu.pritadex.sonoview.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** View menu items write the view settings; updateMenuState shows the stored ones. */
class ViewMenuTest {

	@BeforeAll
	static void start() throws Exception {
		Fixture.start(false);
	}

	@AfterAll
	static void stop() throws Exception {
		Fixture.onEdt(() -> manager().close());
	}

	@Test
	void itemsWriteTheSettings() throws Exception {
		// The model is kept so the next check can show that switching to a fixed view builds a new
		// one.
		var before = manager().mainFrame.view.getModel();
		Fixture.onEdt(menuItem(manager().mainFrame, "Fixed view")::doClick);
		assertFalse(config().getDynamicSize());
		assertNotSame(before, manager().mainFrame.view.getModel(), "view rebuilt");
		Fixture.onEdt(menuItem(manager().mainFrame, "Dynamic view")::doClick);
		assertTrue(config().getDynamicSize());

		// The three window items share two flags, disable trace view and auto-open Hypoline:
		// Traceview writes false,false, no windows writes true,false, and Hypoline writes
		// true,true.
		Fixture.onEdt(menuItem(manager().mainFrame, "Open Traceview window")::doClick);
		assertFalse(config().isDisableTraceView());
		assertFalse(config().isAutoOpenHypoline());
		Fixture.onEdt(menuItem(manager().mainFrame, "Dont open new windows")::doClick);
		assertTrue(config().isDisableTraceView());
		assertFalse(config().isAutoOpenHypoline());
		Fixture.onEdt(menuItem(manager().mainFrame, "Open Hypoline window")::doClick);
		assertTrue(config().isDisableTraceView());
		assertTrue(config().isAutoOpenHypoline());
	}

	@Test
	void menuShowsStoredSettings() throws Exception {
		// The setters and updateMenuState run in one event-thread task, so the menu reads the
		// whole set at once.
		Fixture.onEdt(() -> {
			config().setDynamicSize(false);
			config().setShowMarkers(false);
			config().setKeepSelectionLength(true);
			// Trace view enabled together with Hypoline auto-open is a pair that no item writes.
			config().setDisableTraceView(false);
			config().setAutoOpenHypoline(true);
			manager().mainFrame.updateMenuState();
		});
		assertTrue(menuItem(manager().mainFrame, "Fixed view").isSelected());
		assertFalse(menuItem(manager().mainFrame, "Dynamic view").isSelected());
		assertFalse(menuItem(manager().mainFrame, "Show bulletin events").isSelected());
		// This item shows the inverse of keepSelectionLength, which is true here.
		assertFalse(menuItem(manager().mainFrame, "Reset Selection Length on Pick").isSelected());
		// any other pair of flags shows as "no windows"
		assertTrue(menuItem(manager().mainFrame, "Dont open new windows").isSelected());
		assertFalse(menuItem(manager().mainFrame, "Open Hypoline window").isSelected());
	}
}
