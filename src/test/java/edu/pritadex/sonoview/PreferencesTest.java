/*
 * Fills the preferences dialog opened by Ctrl+P through its spinners and radio buttons. Cancel
 * must leave the configuration and the view untouched, while OK must store every field in the
 * configuration and rebuild the view. A second test resizes the frame in dynamic view. One
 * SonoView serves both tests.
 */
package edu.pritadex.sonoview;

import static edu.pritadex.sonoview.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Ctrl+P: every field applies on OK and rebuilds the view, Cancel changes nothing; dynamic resize. */
class PreferencesTest {

	@BeforeAll
	static void start() throws Exception {
		Fixture.start(false);
	}

	@AfterAll
	static void stop() throws Exception {
		Fixture.onEdt(() -> manager().close());
	}

	/** Spinners in layout order: row length, overlap, rows, preloaded, dynamic overlap %, rounding, screens, 10 filter corners, gray level. */
	static void fill(JDialog d) {
		List<JSpinner> s = Fixture.findAll(d, JSpinner.class);
		// The indices below depend on this count and on the layout order, so a new spinner in the
		// dialog shifts them.
		assertEquals(18, s.size());
		s.get(0).setValue(120);
		s.get(1).setValue(10);
		s.get(2).setValue(4);
		s.get(3).setValue(2);
		// A percent in the dialog, stored as a factor: 10.0 becomes 0.1.
		s.get(4).setValue(10.0);
		s.get(5).setValue(60);
		s.get(6).setValue(2.0f);
		s.get(7 + 3).setValue(2.0); // high-pass corner of the fourth band
		s.get(17).setValue(0.3);
		Fixture.findAll(d, JRadioButton.class).get(2).doClick(); // quantization step 8
	}

	@Test
	void okAppliesEveryFieldCancelNothing() throws Exception {
		// Fixed view first, since the check box clicked at the end toggles the dynamic view and so
		// must start off.
		Fixture.onEdt(menuItem(manager().mainFrame, "Fixed view")::doClick);
		var before = manager().mainFrame.view.getModel();
		answer(PreferencesTest::fill, "Cancel", null, () -> Fixture.onEdt(accelerator(manager().mainFrame, "ctrl P")::doClick));
		assertSame(before, manager().mainFrame.view.getModel());
		// Values as they were before the dialog, among them the 300000 ms row length that the fill
		// would have changed.
		assertEquals(300000, config().getMilliSecondsPerRow());
		assertEquals(5.0f, config().getFilterBands()[0][3]);
		assertEquals(0, config().getJbases());

		answer(PreferencesTest::fill, "OK", null, () -> Fixture.onEdt(accelerator(manager().mainFrame, "ctrl P")::doClick));
		SonoViewConfiguration c = config();
		// The dialog takes seconds where the configuration keeps milliseconds: 120 becomes 120000,
		// and 10 becomes 10000.
		assertEquals(120000, c.getMilliSecondsPerRow());
		assertEquals(10000, c.getOverlapMilliSeconds());
		assertEquals(20f, c.getMilliSecondsPerRowSamplingRate());
		assertEquals(4, c.getDisplayedRows());
		assertEquals(2, c.getPrefetchedRows());
		assertEquals(0.1, c.getOverlapMinFactorDynamic(), 1e-6);
		assertEquals(60, c.getRoundSecondsPerRowDynamic());
		assertEquals(2f, c.getScreensRenderedDynamic());
		// The spinner at index 10 lands in filterBands[0][3].
		assertEquals(2f, c.getFilterBands()[0][3]);
		assertEquals(0.3f, c.getOverlapComposite(), 1e-6);
		// The third radio button stores 2.
		assertEquals(2, c.getJbases());
		// the view is rebuilt with the new rows
		var model = manager().mainFrame.view.getModel();
		assertNotSame(before, model);
		assertEquals(4, model.slices.length);
		// One step of the rebuilt range is one 120000 ms row.
		assertEquals(120000, model.timeRangeModel.getStepMs());
		// the dialog switches the dynamic view on, and the View menu follows
		answer(d -> Fixture.find(d, JCheckBox.class).doClick(), "OK", null, () -> Fixture.onEdt(accelerator(manager().mainFrame, "ctrl P")::doClick));
		assertTrue(config().getDynamicSize());
		assertTrue(menuItem(manager().mainFrame, "Dynamic view").isSelected());
	}

	@Test
	void resizeInDynamicViewRecomputesRows() throws Exception {
		var frame = manager().mainFrame;
		Fixture.onEdt(() -> {
			config().setDynamicSize(true);
			// The size is set and laid out before the listener is called directly, so it reads the
			// new size without waiting for a resize event.
			frame.setSize(900, 500);
			frame.validate();
			frame.resizeListener.componentResized(null);
		});
		int rows = config().getDisplayedRowsDynamic(), ms = config().getMilliSecondsPerRowDynamic();
		Fixture.onEdt(() -> {
			frame.setSize(1400, 950);
			frame.validate();
			frame.resizeListener.componentResized(null);
		});
		assertTrue(config().getDisplayedRowsDynamic() > rows);
		// A larger frame gives both more rows and longer rows.
		assertTrue(config().getMilliSecondsPerRowDynamic() > ms);
		assertEquals(config().getDisplayedRowsDynamic(), manager().mainFrame.view.getModel().slices.length);
	}
}
