/*
 * Tests the trace view window that a menu item opens, after a click on the ALPHA sonogram sets the
 * main selection. Each test starts its own application and shuts it down at its end. The first
 * test checks one row per active station set, the sample count per trace, the time and velocity
 * the info panel shows under the mouse, and when the data store is replaced. The second test
 * rewrites ALPHA's waveform files on disk before the view opens and checks the unit of the scale
 * bar.
 */
package edu.pritadex.sonoview.traceview;

import static edu.pritadex.sonoview.Fixture.menuItem;
import static edu.pritadex.sonoview.Fixture.ms;
import static edu.pritadex.sonoview.SonogramClicks.click;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.pritadex.commons.suite.SuiteManager;
import edu.pritadex.commons.ui.Selection;
import edu.pritadex.commons.ui.time.JTimeAxis;
import edu.pritadex.commons.util.TimeFormatter;
import edu.pritadex.sonoview.Fixture;
import edu.pritadex.sonoview.SonoViewApplication;
import edu.pritadex.sonoview.SonoViewManager;
import edu.pritadex.sonoview.display2.ChannelLabel;
import edu.pritadex.sonoview.display2.InfoPanel;
import edu.pritadex.sonoview.display2.ScaleBar;
import edu.pritadex.sonoview.display2.SnsRowPanel;
import edu.pritadex.sonoview.display2.TraceView;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

class TraceViewTest {

	@Test
	void theTraceViewShowsOneRowPerSnsAndTheValuesUnderTheMouse() throws Exception {
		SonoViewApplication app = Fixture.start(false);
		SonoViewManager manager = SonoViewManager.getInstance();
		ScopeDisplay display = manager.traceViewController;
		Fixture.onEdt(() -> menuItem(manager.mainFrame, "Open Traceview window").doClick());
		click("ALPHA", ms("2024-05-14T00:08:05Z"), false);
		Selection s = manager.mainFrame.view.selectionModel;

		Fixture.onEdt(() -> {
			List<SnsRowPanel> rows = Fixture.findAll(display.view.getContentPane(), SnsRowPanel.class);
			assertEquals(SuiteManager.INSTANCE.getKnowledgebase().snsRegistry.getAllActiveSNS().length, rows.size());
			for (int i = 0; i < rows.size(); i++) {
				// Row i is matched with model group i, so rows must come in the model's group
				// order.
				Section section = display.model.groups.get(i);
				ChannelLabel label = Fixture.find(rows.get(i), ChannelLabel.class);
				assertEquals(section.id, label.getText());
				for (TraceSpec t : section.getAllTraces()) {
					assertTrue(label.getToolTipText().contains(t.name), t.name);
					// the window's samples at the trace view's rate, both ends included
					assertEquals(s.getDuration() / 50 + 1, t.getSamples().length, t.name);
				}
				assertNotNull(Fixture.find(rows.get(i), ScaleBar.class));
				assertNotNull(Fixture.find(rows.get(i), TraceView.class));
				assertNotNull(Fixture.find(rows.get(i), JTimeAxis.class));
				assertTrue(Fixture.findAll(rows.get(i), JLabel.class).stream().anyMatch(l -> l.getText().endsWith("nm/s")));
			}
		});

		// the info panel: filter, then time and velocity under the mouse
		Fixture.onEdt(() -> {
			InfoPanel info = Fixture.find(display.view.getContentPane(), InfoPanel.class);
			List<JLabel> labels = Fixture.findAll(info, JLabel.class);
			assertTrue(labels.get(0).getText().endsWith("None"), labels.get(0).getText());
			TraceView trace = Fixture.find(display.view.getContentPane(), TraceView.class);
			int x = trace.getWidth() / 4;
			trace.dispatchEvent(new MouseEvent(trace, MouseEvent.MOUSE_MOVED, 0, 0, x, trace.getHeight() / 4, 0, false));
			// The time is interpolated linearly across the width, for example width 800, x 200 and
			// a duration of 60000 give start + 15000; the long cast keeps the product from
			// overflowing an int.
			long time = s.getStart() + (long) x * s.getDuration() / trace.getWidth();
			String shown = labels.get(1).getText();
			// Either the full date-time or the time-only format is accepted.
			assertTrue(shown.equals(TimeFormatter.format(time)) || shown.equals(TimeFormatter.formatTime(time)), shown);

			// over the highest point drawn of the centre trace, the velocity is its largest sample
			BufferedImage img = new BufferedImage(trace.getWidth(), trace.getHeight(), BufferedImage.TYPE_INT_RGB);
			trace.paint(img.getGraphics());
			// In each column the scan looks only above the current top, so it ends with the
			// highest strongly green pixel, in the leftmost column at that height; the green
			// counts as the centre trace.
			int top = trace.getHeight(), at = 0;
			for (int px = 0; px < img.getWidth(); px++)
				for (int py = 0; py < top; py++) {
					Color c = new Color(img.getRGB(px, py));
					if (c.getGreen() > c.getRed() + 40 && c.getGreen() > c.getBlue() + 40) {
						top = py;
						at = px;
					}
				}
			trace.dispatchEvent(new MouseEvent(trace, MouseEvent.MOUSE_MOVED, 0, 0, at, top, 0, false));
			float max = Float.NEGATIVE_INFINITY;
			for (float v : display.model.groups.get(0).center.getSamples()) max = Math.max(max, v);
			String velocity = labels.get(2).getText();
			// The number before nm/s must lie within 4 % of the centre trace's largest sample,
			// which allows for pixel rounding.
			assertEquals(max, Double.parseDouble(velocity.substring(0, velocity.indexOf("nm/s")).trim()), 0.04 * max, velocity);
		});

		// the data store keeps its margin around the window and reloads only outside it
		TraceDataStore store = display.dataStore;
		// A 120000 ms shift stays inside the loaded margin and keeps the same store; a 1200000 ms
		// shift leaves it, so a new store is loaded that covers the selection.
		Fixture.onEdt(() -> s.setStartMs(s.getStart() + 120000));
		assertSame(store, display.dataStore);
		Fixture.onEdt(() -> s.setStartMs(s.getStart() + 1200000));
		assertNotSame(store, display.dataStore);
		assertTrue(display.dataStore.covers(s));
		Fixture.onEdt(app::shutdown);
	}

	@Test
	void theScaleBarOfWeakTracesShowsTheLeadingDigitOfTheirRange() throws Exception {
		SonoViewApplication app = Fixture.start(false);
		SonoViewManager manager = SonoViewManager.getInstance();
		// ALPHA's traces a thousand times weaker: a range below 1 nm/s
		for (File f : new File(SuiteManager.INSTANCE.getKnowledgebase().folder, "waveforms").listFiles((d, n) -> n.startsWith("AL-")))
			try (RandomAccessFile w = new RandomAccessFile(f, "rw")) {
				// The big-endian float at byte offset 16 of each ALPHA file is divided by 1000 in
				// place; this happens after start-up but before the trace view opens.
				w.seek(16);
				float scale = w.readFloat();
				w.seek(16);
				w.writeFloat(scale / 1000);
			}
		Fixture.onEdt(() -> menuItem(manager.mainFrame, "Open Traceview window").doClick());
		click("ALPHA", ms("2024-05-14T00:08:05Z"), false);
		Fixture.onEdt(() -> {
			SnsRowPanel row = Fixture.find(manager.traceViewController.view.getContentPane(), SnsRowPanel.class);
			// Takes the first label ending in m/s; the range must be shown in pm/s with a nonzero
			// leading digit, not as 0.x in a larger unit.
			String shown = Fixture.findAll(row, JLabel.class).stream().map(JLabel::getText).filter(t -> t.endsWith("m/s")).findFirst().orElseThrow();
			assertTrue(shown.endsWith("pm/s") && !shown.startsWith("0"), shown);
		});
		Fixture.onEdt(app::shutdown);
	}
}
