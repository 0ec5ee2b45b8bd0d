package edu.pritadex.sonoview;

import static org.junit.jupiter.api.Assertions.*;

import edu.pritadex.commons.suite.SuiteManager;

import java.io.File;

import org.junit.jupiter.api.Test;

/**
 * From the host: the global event window moves the selection; a data change rebuilds the view there; shutdown
 * stores the settings and closes the frames, after which data changes no longer reach SonoView.
 */
class HostTest {
	static final long T0 = 1715644800000L;

	@Test
	void globalWindowMovesSelectionAndDataChangeRebuilds() throws Exception {
		SonoViewApplication app = Fixture.start(false);
		var m = Fixture.manager();
		var global = SuiteManager.INSTANCE.getGlobalEventWindowModel();
		SonogramClicks.click("ALPHA", T0 + 900000, false);
		var pick = ((SonoViewSelection) m.mainFrame.view.selectionModel).pick;
		Fixture.onEdt(() -> {
			global.start = T0 + 1290000;
			global.firePropertyChange("start", null, global.start);
		});
		assertEquals(T0 + 1290000, m.mainFrame.view.selectionModel.getStart());
		assertSame(m.mainFrame.view.selectionModel, m.traceViewController.selection);

		var before = m.mainFrame.view.getModel();
		Fixture.onEdt(() -> SuiteManager.INSTANCE.fireDataChanged());
		assertNotSame(before, m.mainFrame.view.getModel());
		// the rebuilt view keeps the global event window and the pick
		assertEquals(T0 + 1290000, m.mainFrame.view.selectionModel.getStart());
		assertEquals(T0 + 1290000, global.start);
		assertSame(pick, ((SonoViewSelection) m.mainFrame.view.selectionModel).pick);
		Fixture.waitFor(Fixture::slicesFilled, 30000);
		File stored = new File(SuiteManager.INSTANCE.getKnowledgebase().folder, "sonoview.xml");
		stored.delete();
		Fixture.onEdt(app::shutdown);
		assertFalse(m.mainFrame.isDisplayable());
		assertFalse(m.traceViewController.view.isDisplayable());
		assertTrue(stored.isFile());
		var after = m.mainFrame.view.getModel();
		Fixture.onEdt(() -> SuiteManager.INSTANCE.fireDataChanged());
		assertSame(after, m.mainFrame.view.getModel());
	}
}
