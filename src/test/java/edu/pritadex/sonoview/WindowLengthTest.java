/*
 * Clicks the ALPHA sonogram at 00:15 to set a pick, then steps the selection length up past the
 * top of the resampling scale and down past the bottom. After every key the duration must match
 * the scale and the start must sit a fifth of the duration before the pick. The index must also be
 * stored in the configuration.
 */
package edu.pritadex.sonoview;

import static edu.pritadex.sonoview.Fixture.key;
import static org.junit.jupiter.api.Assertions.assertEquals;

import edu.pritadex.commons.resamplingmodes.ResamplingModes;
import edu.pritadex.commons.resamplingmodes.ResamplingScale;
import edu.pritadex.commons.suite.SuiteManager;

import org.junit.jupiter.api.Test;

class WindowLengthTest {

	@Test
	void pageUpAndDownStepTheLengthAlongTheScaleKeepingThePickInPlace() throws Exception {
		SonoViewApplication app = Fixture.start(false);
		SonoViewManager manager = SonoViewManager.getInstance();
		ResamplingScale scale = ResamplingModes.forMode(SuiteManager.INSTANCE.getKnowledgebase().settings.getResamplingMode());
		SonogramClicks.click("ALPHA", Fixture.ms("2024-05-14T00:15:00Z"), false);
		SonoViewSelection s = (SonoViewSelection) manager.mainFrame.view.selectionModel;
		long pick = s.pick.getTimeMs();

		// Makes one press more than the steps to maxIndex, so the last press checks the clamp:
		// with maxIndex 3 the presses expect 1, 2, 3, 3.
		for (int i = 1; i <= ResamplingScale.maxIndex() + 1; i++) {
			key(manager.mainFrame, "PAGE_UP");
			int index = Math.min(i, ResamplingScale.maxIndex());
			assertEquals(scale.lengthForIndex(index), s.getDuration());
			// The 1 ms delta absorbs rounding of the fifth; a 60000 ms length puts the start 12000
			// ms before the pick.
			assertEquals(pick - s.getDuration() / 5, s.getStart(), 1);
			assertEquals(index, manager.getSonoViewConfigStore().configuration.getSelectionLengthIndex());
			assertEquals(s.getStart(), SuiteManager.INSTANCE.getGlobalEventWindowModel().start);
		}
		for (int i = ResamplingScale.maxIndex() - 1; i >= -1; i--) {
			key(manager.mainFrame, "PAGE_DOWN");
			int index = Math.max(i, 0);
			assertEquals(scale.lengthForIndex(index), s.getDuration());
			assertEquals(pick - s.getDuration() / 5, s.getStart(), 1);
			assertEquals(index, manager.getSonoViewConfigStore().configuration.getSelectionLengthIndex());
		}
		assertEquals(pick, s.pick.getTimeMs());
		Fixture.onEdt(app::shutdown);
	}
}
