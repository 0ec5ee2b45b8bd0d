package edu.pritadex.sonoview;

import static org.junit.jupiter.api.Assertions.*;

import edu.pritadex.commons.suite.SuiteManager;

import org.junit.jupiter.api.Test;

/** From the host: the global event window moves the selection; a data change rebuilds the view. */
class HostTest {
	static final long T0 = 1715644800000L;

	@Test
	void globalWindowMovesSelectionAndDataChangeRebuilds() throws Exception {
		Fixture.start(false);
		var m = Fixture.manager();
		var global = SuiteManager.INSTANCE.getGlobalEventWindowModel();
		Fixture.onEdt(() -> {
			global.start = T0 + 1290000;
			global.firePropertyChange("start", null, global.start);
		});
		assertEquals(T0 + 1290000, m.mainFrame.view.selectionModel.getStart());
		assertSame(m.mainFrame.view.selectionModel, m.traceViewController.selection);

		var before = m.mainFrame.view.getModel();
		Fixture.onEdt(() -> SuiteManager.INSTANCE.fireDataChanged());
		assertNotSame(before, m.mainFrame.view.getModel());
		Fixture.waitFor(Fixture::slicesFilled, 30000);
		// after Exit the suite's data changes no longer reach SonoView
		Fixture.onEdt(m::close);
		var after = m.mainFrame.view.getModel();
		Fixture.onEdt(() -> SuiteManager.INSTANCE.fireDataChanged());
		assertSame(after, m.mainFrame.view.getModel());
	}
}
