package edu.pritadex.sonoview;

import static org.junit.jupiter.api.Assertions.*;

import javax.swing.AbstractButton;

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
		Fixture.onEdt(() -> Ui.manager().close());
	}

	static SonoViewConfiguration config() {
		return SonoViewSettings.getInstance().configuration;
	}

	@Test
	void itemsWriteTheSettings() throws Exception {
		var before = Ui.manager().mainFrame.view.getModel();
		Fixture.onEdt(Ui.menuItem("Fixed view")::doClick);
		assertFalse(config().getDynamicSize());
		assertNotSame(before, Ui.manager().mainFrame.view.getModel(), "view rebuilt");
		Fixture.onEdt(Ui.menuItem("Dynamic view")::doClick);
		assertTrue(config().getDynamicSize());

		boolean shown = config().getShowMarkers();
		Fixture.onEdt(Ui.menuItem("Show bulletin events")::doClick);
		assertEquals(!shown, config().getShowMarkers());
		Ui.press(Ui.manager().mainFrame, "M");
		assertEquals(shown, config().getShowMarkers());

		Fixture.onEdt(Ui.menuItem("Open Traceview window")::doClick);
		assertFalse(config().isDisableTraceView());
		assertFalse(config().isAutoOpenHypoline());
		Fixture.onEdt(Ui.menuItem("Dont open new windows")::doClick);
		assertTrue(config().isDisableTraceView());
		assertFalse(config().isAutoOpenHypoline());
		Fixture.onEdt(Ui.menuItem("Open Hypoline window")::doClick);
		assertTrue(config().isDisableTraceView());
		assertTrue(config().isAutoOpenHypoline());

		boolean keep = config().isKeepSelectionLength();
		Fixture.onEdt(Ui.menuItem("Reset Selection Length on Pick")::doClick);
		assertEquals(!keep, config().isKeepSelectionLength());
	}

	@Test
	void menuShowsStoredSettings() throws Exception {
		Fixture.onEdt(() -> {
			config().setDynamicSize(false);
			config().setShowMarkers(false);
			config().setKeepSelectionLength(true);
			config().setDisableTraceView(false);
			config().setAutoOpenHypoline(true);
			Ui.manager().mainFrame.updateMenuState();
		});
		assertTrue(Ui.menuItem("Fixed view").isSelected());
		assertFalse(Ui.menuItem("Dynamic view").isSelected());
		assertFalse(Ui.menuItem("Show bulletin events").isSelected());
		assertFalse(Ui.menuItem("Reset Selection Length on Pick").isSelected());
		// any other pair of flags shows as "no windows"
		assertTrue(Ui.menuItem("Dont open new windows").isSelected());
		assertFalse(Ui.menuItem("Open Hypoline window").isSelected());
	}
}
