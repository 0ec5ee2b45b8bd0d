/*
 * Tests the spectra frame, which F7 toggles, against the main view's selection and the manager's
 * chosen station set. One application with the static manager and frame is shared by all tests. A
 * test calls windowAt to move the window and shown() to open the frame, and it ends by pressing F7
 * so the frame is closed again. The helpers read the peak frequency of a row's spectrum from the
 * model and the row label texts from the component tree.
 */
package edu.pritadex.sonoview.spectra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.pritadex.commons.fft.FftUtil;
import edu.pritadex.commons.model.SNS;
import edu.pritadex.commons.model.Site;
import edu.pritadex.commons.nplots.axis.AxisModel;
import edu.pritadex.commons.nplots.swing.ScaleAxisPanel;
import edu.pritadex.commons.suite.SuiteManager;
import edu.pritadex.sonoview.Fixture;
import edu.pritadex.sonoview.SonoViewApplication;
import edu.pritadex.sonoview.SonoViewManager;
import edu.pritadex.sonoview.spectra.SpectraModel.SpecRowType;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JLabel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SpectraTest {

	static SonoViewApplication app;
	static SonoViewManager manager;
	static SpectraFrame frame;

	@BeforeAll
	static void start() throws Exception {
		app = Fixture.start(true);
		manager = SonoViewManager.getInstance();
		frame = manager.spectraFrame;
	}

	@AfterAll
	static void stop() throws Exception {
		Fixture.onEdt(app::shutdown);
	}

	static void shown() throws Exception {
		// F7 toggles the frame, so it is pressed only when the frame is hidden, never on an open
		// one.
		if (!frame.isVisible()) Fixture.key(manager.mainFrame, "F7");
	}

	/** Moves the main view's selection, which the program pushes into the global event window. */
	static void windowAt(String utc) throws Exception {
		// Fixture.ms turns the UTC text into epoch milliseconds; the setter runs on the event
		// thread.
		Fixture.onEdt(() -> manager.mainFrame.view.selectionModel.setStartMs(Fixture.ms(utc)));
	}

	static double peakHz(SpecRowType type) {
		// Returns the frequency of the strongest bin, and the lowest one on a tie: for example,
		// bin 50 with df 0.1 gives 5.0 Hz. A row without a spectrum gives null here and would
		// throw, so callers pass only types that have one.
		FftUtil.Spectrum s = frame.model.getSpectrum(type);
		int k = 0;
		for (int i = 1; i < s.power.length; i++) if (s.power[i] > s.power[k]) k = i;
		return k * s.df;
	}

	static List<String> shownLabels() {
		SpectraRowsPanel panel = Fixture.find(frame.getContentPane(), SpectraRowsPanel.class);
		// Labels come in component-tree order, which the tests compare with the expected row
		// order.
		return Fixture.findAll(panel, JLabel.class).stream().map(JLabel::getText).collect(Collectors.toList());
	}

	@Test
	void f7TogglesTheSpectraOfTheFirstActiveSns() throws Exception {
		// The frame is hidden first, so the F7 below opens it and picks the station set anew.
		if (frame.isVisible()) Fixture.key(manager.mainFrame, "F7");
		windowAt("2024-05-14T00:08:20Z");
		// With no station set chosen, the frame takes the first active one.
		manager.sns = null;
		Fixture.key(manager.mainFrame, "F7");
		assertTrue(frame.isVisible());
		assertSame(SuiteManager.INSTANCE.getKnowledgebase().snsRegistry.getAllActiveSNS()[0], frame.model.sns);
		// Six rows: the three centre components, then the vertical component of the north, west
		// and east sites.
		assertEquals(List.of("AL-C-HHZ", "AL-C-HHE", "AL-C-HHN", "AL-N-HHZ", "AL-W-HHZ", "AL-E-HHZ"), shownLabels());
		Fixture.key(manager.mainFrame, "F7");
		assertFalse(frame.isVisible());
	}

	@Test
	void rowsShowThePowerSpectrumOfEachAvailableTraceOrNoData() throws Exception {
		shown();
		// BRAVO has no west trace: five rows, each peaking at the 5 Hz signal E3
		SNS bravo = SuiteManager.INSTANCE.getKnowledgebase().snsRegistry.getAllActiveSNS()[1];
		manager.sns = bravo;
		windowAt("2024-05-14T00:35:10Z");
		assertSame(bravo, frame.model.sns);
		assertEquals(List.of("BR-C-HHZ", "BR-C-HHE", "BR-C-HHN", "BR-N-HHZ", "BR-E-HHZ"), shownLabels());
		// The missing west trace gives a null spectrum and no row.
		assertNull(frame.model.getSpectrum(SpecRowType.WZ));
		for (SpecRowType t : List.of(SpecRowType.CZ, SpecRowType.CE, SpecRowType.CN, SpecRowType.NZ, SpecRowType.EZ))
			assertEquals(5.0, peakHz(t), 0.1, t.name());
		// a station set without traces
		manager.sns = new SNS("EMPTY", null, null, null, null, new Site[4]);
		windowAt("2024-05-14T00:35:20Z");
		assertEquals(List.of("NO DATA"), shownLabels());
		manager.sns = bravo;
		// a window before the waveform data
		windowAt("2024-05-13T23:00:00Z");
		assertEquals(List.of("NO DATA"), shownLabels());
		// Waits until the NO DATA label has been laid out before closing the frame.
		Fixture.waitFor(() -> Fixture.find(frame.getContentPane(), JLabel.class).getWidth() > 0, 3000);
		Fixture.key(manager.mainFrame, "F7");
	}

	@Test
	void axisModesCommonScalingAndCursorRedrawEveryRow() throws Exception {
		windowAt("2024-05-14T00:08:20Z");
		shown();
		SpectraModel m = frame.model;
		SpectraRowsPanel panel = Fixture.find(frame.getContentPane(), SpectraRowsPanel.class);
		List<ScaleAxisPanel> rowAxes = Fixture.findAll(panel, ScaleAxisPanel.class);
		assertEquals(6, rowAxes.size());
		// Each entry holds the button text, the expected frequency axis type and the expected
		// power axis type of every row.
		Object[][] modes = { { "log P", AxisModel.Type.LIN, AxisModel.Type.LOG10 }, { "log f", AxisModel.Type.LOG10, AxisModel.Type.LIN },
				{ "log fP", AxisModel.Type.LOG10, AxisModel.Type.LOG10 }, { "lin.", AxisModel.Type.LIN, AxisModel.Type.LIN } };
		for (Object[] mode : modes) {
			int[] fired = new int[1];
			// A new counter is added on each pass; earlier ones stay attached but only raise their
			// own arrays.
			rowAxes.get(0).getAxis().addChangeListener(e -> fired[0]++);
			Fixture.onEdt(() -> Fixture.button(frame.getContentPane(), (String) mode[0]).doClick());
			assertEquals(mode[1], m.frequencyAxis.getType(), (String) mode[0]);
			// A log frequency axis starts at the first nonzero bin, df of the CZ spectrum, because
			// a log axis cannot show 0; a linear axis starts at 0.
			assertEquals(mode[1] == AxisModel.Type.LOG10 ? m.getSpectrum(SpecRowType.CZ).df : 0.0, m.frequencyAxis.getMin(), 1e-6);
			for (ScaleAxisPanel a : rowAxes) assertEquals(mode[2], a.getAxis().getType(), (String) mode[0]);
			assertTrue(fired[0] > 0, "row axes announce the change");
		}
		// Common Scaling: every row takes the power axis of all rows
		Fixture.onEdt(() -> Fixture.button(frame.getContentPane(), "Common Scaling").doClick());
		for (ScaleAxisPanel a : rowAxes) assertEquals(m.powerAxis.getMax(), a.getAxis().getMax());
		Fixture.onEdt(() -> Fixture.button(frame.getContentPane(), "Common Scaling").doClick());
		// without it each row has its own scale (the E row is weaker than the Z row above it)
		assertEquals(m.getSpectrum(SpecRowType.CE).max, rowAxes.get(1).getAxis().getMax());
		assertTrue(rowAxes.get(1).getAxis().getMax() < m.powerAxis.getMax());

		// the mouse over one row moves the cursor on every row and on both frequency axes
		List<SpectraPanel> rows = Fixture.findAll(panel, SpectraPanel.class);
		SpectraPanel row = rows.get(2);
		// The last mode left both axes linear, and the test expects 30 % of the width to map to 3
		// Hz within 0.1.
		int x = row.getWidth() * 3 / 10;
		Fixture.onEdt(() -> row.dispatchEvent(new MouseEvent(row, MouseEvent.MOUSE_MOVED, 0, 0, x, 5, 0, false)));
		assertEquals(3.0, m.cursor, 0.1);
		assertEquals(x, panel.frequencyAxis.cursorPixel(), 1);
		assertEquals(x, panel.cursorAxis.cursorPixel(), 1);
		for (SpectraPanel r : rows) assertTrue(drawnAt(r, x), "cursor line on every row");
		Fixture.onEdt(() -> row.dispatchEvent(new MouseEvent(row, MouseEvent.MOUSE_EXITED, 0, 0, x, 5, 0, false)));
		// Leaving the row sets the cursor to NaN, and no line is drawn at that column any more.
		assertTrue(Double.isNaN(m.cursor));
		assertFalse(drawnAt(rows.get(0), x));
		Fixture.key(manager.mainFrame, "F7");
	}

	/** Whether the row paints a vertical line at column x near its top. */
	static boolean drawnAt(SpectraPanel r, int x) throws Exception {
		BufferedImage img = new BufferedImage(r.getWidth(), r.getHeight(), BufferedImage.TYPE_INT_RGB);
		Fixture.onEdt(() -> r.paint(img.getGraphics()));
		// The column counts as drawn when the pixel 2 px from the top is neither the row
		// background nor white.
		return img.getRGB(x, 2) != r.getBackground().getRGB() && img.getRGB(x, 2) != Color.WHITE.getRGB();
	}
}
