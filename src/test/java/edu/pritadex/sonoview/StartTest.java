package edu.pritadex.sonoview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.pritadex.commons.suite.SuiteManager;
import edu.pritadex.sonoview.display.TraceGroup;

import org.junit.jupiter.api.Test;

class StartTest {

	@Test
	void startShowsOneStationSonogramPerActiveSnsInEveryRow() throws Exception {
		SonoViewApplication app = Fixture.start(false);
		SonoViewManager manager = SonoViewManager.getInstance();
		assertTrue(app.isRunning());
		assertTrue(manager.mainFrame.isShowing());
		int active = SuiteManager.INSTANCE.getKnowledgebase().snsRegistry.getAllActiveSNS().length;
		for (TraceGroup slice : manager.mainFrame.view.getModel().slices) {
			assertNotNull(slice);
			assertEquals(active, slice.traces.size());
			for (var sonogram : slice.traces) assertTrue(sonogram.isComplete());
		}
		Fixture.onEdt(app::shutdown);
	}
}
