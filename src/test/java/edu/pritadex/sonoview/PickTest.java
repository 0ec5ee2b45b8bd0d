/*
 * Checks what a left click on a sonogram does in a SonoView started once for the class and shut
 * down after it. A plain click picks the SNS and opens a selection window around the pick, and
 * that window is mirrored into the suite's global event window. A click on an analyst event
 * selects that event, and Ctrl+click picks even there. The resampling scale from the knowledgebase
 * gives the window lengths the asserts expect.
 */
package edu.pritadex.sonoview;

import static edu.pritadex.sonoview.Fixture.menuItem;
import static edu.pritadex.sonoview.Fixture.ms;
import static edu.pritadex.sonoview.SonogramClicks.click;
import static edu.pritadex.sonoview.SonogramClicks.panelAt;
import static edu.pritadex.sonoview.SonogramClicks.xOf;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.pritadex.commons.detection.SonoViewDetection;
import edu.pritadex.commons.resamplingmodes.ResamplingModes;
import edu.pritadex.commons.resamplingmodes.ResamplingScale;
import edu.pritadex.commons.suite.EventWindowModel;
import edu.pritadex.commons.suite.SuiteManager;
import edu.pritadex.sonoview.display.DetectionPanel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PickTest {

	static SonoViewApplication app;
	static ResamplingScale scale;

	@BeforeAll
	static void start() throws Exception {
		app = Fixture.start(false);
		scale = ResamplingModes.forMode(SuiteManager.INSTANCE.getKnowledgebase().settings.getResamplingMode());
	}

	@AfterAll
	static void stop() throws Exception {
		Fixture.onEdt(app::shutdown);
	}

	static SonoViewSelection selection() {
		return (SonoViewSelection) SonoViewManager.getInstance().mainFrame.view.selectionModel;
	}

	/**
	 * Read through SonoViewManager's config store, the one the menu toggle below is seen to
	 * change.
	 */
	static SonoViewConfiguration config() {
		return SonoViewManager.getSonoViewConfigStore().configuration;
	}

	@Test
	void clickPicksTheSnsWithAWindowAroundItAndPublishesIt() throws Exception {
		long t = ms("2024-05-14T00:15:00Z");
		click("ALPHA", t, false);
		SonoViewSelection s = selection();
		DetectionPanel panel = panelAt("ALPHA", t);
		// Compared in pixels, not milliseconds: the click carries only an integer x, so the pick
		// may differ from t by less than one pixel's time.
		assertTrue(Math.abs(xOf(panel, s.pick.getTimeMs()) - xOf(panel, t)) <= 1, "pick at the clicked pixel");
		assertArrayEquals(new String[] { "ALPHA" }, s.pick.getTraceIDs());
		assertEquals(scale.lengthForIndex(0), s.getDuration());
		// The pick sits one fifth into the window: with a 100000 ms duration, the window starts
		// 20000 ms before the pick.
		assertEquals(s.pick.getTimeMs() - s.getDuration() / 5, s.getStart());
		assertEquals(0, config().getSelectionLengthIndex());
		assertSame(s, panel.selection, "the sonograms draw this selection");
		EventWindowModel global = SuiteManager.INSTANCE.getGlobalEventWindowModel();
		assertEquals(s.getStart(), global.start);
		assertEquals(s.getDuration(), global.length);

		// "Reset Selection Length on Pick" off: the next pick keeps the window length
		Fixture.onEdt(() -> menuItem(SonoViewManager.getInstance().mainFrame, "Reset Selection Length on Pick").doClick());
		assertTrue(config().isKeepSelectionLength());
		// Index 2, so that a kept length differs from the index-0 length a reset would give.
		Fixture.onEdt(() -> s.setDuration(scale.lengthForIndex(2)));
		long t2 = ms("2024-05-14T00:30:00Z");
		click("BRAVO", t2, false);
		assertArrayEquals(new String[] { "BRAVO" }, s.pick.getTraceIDs());
		assertEquals(scale.lengthForIndex(2), s.getDuration());
		assertEquals(s.pick.getTimeMs() - s.getDuration() / 5, s.getStart());
		assertEquals(s.getDuration(), SuiteManager.INSTANCE.getGlobalEventWindowModel().length);
		// Toggled back, because the configuration is shared with the other test in this class.
		Fixture.onEdt(() -> menuItem(SonoViewManager.getInstance().mainFrame, "Reset Selection Length on Pick").doClick());
	}

	@Test
	void clickOnAnAnalystEventSelectsItAndCtrlClickPicksThere() throws Exception {
		SonoViewDetection first = SuiteManager.INSTANCE.getEventFileManager().detections.get(0);
		// The test takes a point 20 s into the first detection as lying on it.
		long t = first.getStartTimeMs() + 20000;
		click("ALPHA", t, false);
		SonoViewManager manager = SonoViewManager.getInstance();
		SonoViewSelection s = selection();
		assertSame(first, manager.currentPattern);
		assertEquals(first.getStartTimeMs(), s.getStart());
		assertEquals(first.getDurationMs(), s.getDuration());
		assertSame(first.getPick(), s.pick);
		// Selecting the event also hands its stored trace-view state to the trace view as an
		// override.
		assertSame(first.getTraceViewState(), manager.traceViewController.model.overrideState);
		// The length index follows the event's duration through the same scale.
		assertEquals(scale.indexOf(first.getDurationMs()), config().getSelectionLengthIndex());
		assertEquals(first.getStartTimeMs(), SuiteManager.INSTANCE.getGlobalEventWindowModel().start);

		click("ALPHA", t, true);
		// Ctrl+click on the same spot drops the event: neither a current pattern nor an override
		// state is left.
		assertNull(manager.currentPattern);
		assertNull(manager.traceViewController.model.overrideState);
		DetectionPanel panel = panelAt("ALPHA", t);
		assertTrue(Math.abs(xOf(panel, s.pick.getTimeMs()) - xOf(panel, t)) <= 1, "Ctrl+click picks");
		// The new window keeps the one-fifth rule of a plain pick.
		assertEquals(s.pick.getTimeMs() - s.getDuration() / 5, s.getStart());
	}
}
