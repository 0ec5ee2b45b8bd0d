/*
 * Checks what a sonogram click opens: HypoLine by default, the trace view only after its menu item
 * is chosen, and a new row panel in that view for each later click. The application is started and
 * shut down inside the test.
 */
package edu.pritadex.sonoview;

import static edu.pritadex.sonoview.Fixture.menuItem;
import static edu.pritadex.sonoview.Fixture.ms;
import static edu.pritadex.sonoview.SonogramClicks.click;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.pritadex.commons.suite.SuiteManager;
import edu.pritadex.sonoview.display2.SnsRowPanel;

import org.junit.jupiter.api.Test;

class SeismogramDisplayTest {

	@Test
	void aClickStartsHypoLineByDefaultAndOpensTheTraceViewWhenChosen() throws Exception {
		SonoViewApplication app = Fixture.start(false);
		SonoViewManager manager = SonoViewManager.getInstance();
		// HypoLine is not running before the first click, so the next assert shows that the click
		// started it.
		assertFalse(SuiteManager.INSTANCE.isHypoLineRunning());
		click("ALPHA", ms("2024-05-14T00:15:00Z"), false);
		assertTrue(SuiteManager.INSTANCE.isHypoLineRunning());
		assertFalse(manager.isTraceViewVisible());
		click("ALPHA", ms("2024-05-14T00:16:00Z"), false);
		assertFalse(manager.isTraceViewVisible());

		Fixture.onEdt(() -> menuItem(manager.mainFrame, "Open Traceview window").doClick());
		click("ALPHA", ms("2024-05-14T00:20:00Z"), false);
		assertTrue(manager.isTraceViewVisible());
		// a click with the trace view open shows the new window in it again
		var rows = Fixture.find(manager.traceViewController.view.getContentPane(), SnsRowPanel.class);
		click("BRAVO", ms("2024-05-14T00:36:00Z"), false);
		assertTrue(manager.isTraceViewVisible());
		// The trace view shares the main view's selection, and the global event window follows its
		// start.
		assertSame(manager.mainFrame.view.selectionModel, manager.traceViewController.selection);
		assertNotSame(rows, Fixture.find(manager.traceViewController.view.getContentPane(), SnsRowPanel.class));
		assertEquals(manager.mainFrame.view.selectionModel.getStart(), SuiteManager.INSTANCE.getGlobalEventWindowModel().start);
		Fixture.onEdt(app::shutdown);
	}
}
