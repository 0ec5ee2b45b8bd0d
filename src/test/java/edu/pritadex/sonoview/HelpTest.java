/*
 * Drives the help and About windows of a SonoView started once for the class, through the main
 * frame's key bindings and menu items; the manager is closed after all tests.
 */
package edu.pritadex.sonoview;

import static edu.pritadex.sonoview.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;

import javax.swing.JDialog;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** F1 and Help menu open the help window, a second F1 flashes it, Escape closes it; About. */
class HelpTest {

	@BeforeAll
	static void start() throws Exception {
		Fixture.start(false);
	}

	@AfterAll
	static void stop() throws Exception {
		Fixture.onEdt(() -> manager().close());
	}

	@Test
	void helpOpensFlashesAndCloses() throws Exception {
		var help = manager().helpFrame;
		key(manager().mainFrame, "F1");
		assertTrue(help.isVisible());
		Color normal = help.sonoViewPanel.getBackground();
		// A one-slot array, since the event-thread lambda cannot assign a local.
		final Color[] during = new Color[1];
		Fixture.onEdt(() -> {
			menuItem(manager().mainFrame, "Help").doClick();
			// Read in the same event-thread task as the click, before any later task can restore
			// the colour, so the flash is still showing.
			during[0] = help.sonoViewPanel.getBackground();
		});
		assertNotEquals(normal, during[0], "flash");
		Fixture.waitFor(() -> help.sonoViewPanel.getBackground().equals(normal), 2000);
		key(help, "ESCAPE");
		assertFalse(help.isVisible());
		Fixture.onEdt(menuItem(manager().mainFrame, "Help")::doClick);
		assertTrue(help.isVisible());
	}

	@Test
	void aboutOpensAndCloses() throws Exception {
		StringBuilder seen = new StringBuilder();
		var timer = new javax.swing.Timer(100, e -> {
			for (var w : java.awt.Window.getWindows())
				if (w instanceof JDialog && w.isShowing()) {
					seen.append(((JDialog) w).getTitle());
					w.dispose();
				}
		});
		// Started before the click: should the About dialog hold doClick, only this timer's
		// dispose lets onEdt return.
		timer.start();
		Fixture.onEdt(menuItem(manager().mainFrame, "About")::doClick);
		timer.stop();
		assertFalse(seen.isEmpty());
	}
}
