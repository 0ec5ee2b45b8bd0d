/*
 * Drives the running application through its event marker panels, the time rows above the traces.
 * One application is started for all tests and shut down on the event thread at the end, so a test
 * that changes shared state, such as the bulletin toggle, restores it before it ends. The helpers
 * find the panel that shows a detection, turn a time into an x range through that panel's first
 * row, and paint a panel into an offscreen image. The tests check those images, real screen
 * captures taken with Robot, and the panels' fields.
 */
package edu.pritadex.sonoview.display;

import static edu.pritadex.sonoview.Fixture.*;
import static edu.pritadex.sonoview.config.EventUi.*;
import static org.junit.jupiter.api.Assertions.*;

import edu.pritadex.commons.detection.Detection;
import edu.pritadex.commons.detection.bulletin.BulletinEvent;
import edu.pritadex.commons.ui.TimeSelection;
import edu.pritadex.sonoview.Fixture;
import edu.pritadex.sonoview.SonoViewApplication;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MarkersTest {
	static SonoViewApplication app;

	@BeforeAll
	static void start() throws Exception {
		app = Fixture.start(false);
	}

	@AfterAll
	static void stop() throws Exception {
		Fixture.onEdt(app::shutdown);
	}

	/** The marker panel (time row) showing the detection. */
	static EventMarkerPanel panelOf(Detection d) {
		// Returns the first marker panel in the content pane whose visible events hold the
		// detection and whose first row gives bounds for its start time, so a panel that lists the
		// event but does not reach that time is skipped.
		for (EventMarkerPanel p : Fixture.findAll(manager().mainFrame.getContentPane(), EventMarkerPanel.class))
			if (p.visibleEvents.contains(d) && xOf(p, d.getStartTimeMs(), 1) != null) return p;
		throw new AssertionError("no time row shows " + d.getLabel());
	}

	static Rectangle2D xOf(EventMarkerPanel p, long ms, long length) {
		// Only the first row is asked for the x position, so a panel without rows throws here; the
		// selection spans [ms, ms + length] and a null result means the row does not show that
		// time.
		return p.rows.get(0).getBounds(new TimeSelection(ms, length, ms, ms + length, 1));
	}

	static BufferedImage paint(EventMarkerPanel p) {
		// A zero-width or zero-height panel makes BufferedImage throw, so the panel must be laid
		// out before this is called.
		BufferedImage img = new BufferedImage(p.getWidth(), p.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		p.paint(g);
		g.dispose();
		return img;
	}

	@Test
	void eachStationRowCarriesItsEventsAndMSwitchesTheBulletinMarkers() throws Exception {
		Detection e1 = event(0), e2 = event(1);
		Fixture.onEdt(() -> {
			// Each row holds a detection exactly when the row's station set is ALPHA, whichever of
			// the two events is checked.
			for (Detection d : List.of(e1, e2))
				for (DetectionPanel row : panelOf(d).rows)
					assertEquals(row.source.getSns().getID().equals("ALPHA"), row.detections.contains(d));
			EventMarkerPanel p = panelOf(e2);
			// event(1) must be a bulletin event or the cast throws; its arrival pick is asked for
			// a 3 ms span, and the flag is looked for in the two columns from there, pixel rows 0
			// to 3.
			int x = (int) xOf(p, ((BulletinEvent) e2).getPointMs(), 3).getMinX();
			assertTrue(count(paint(p), e2.getColor(), x, x + 1, 0, 3) > 0);
		});
		// M and the menu item hide and show the bulletin flags on the screen at once, and the tick follows M
		long arrival = ((BulletinEvent) e2).getPointMs();
		// Polls the real screen until the flag shows, then the M key must clear the menu tick and
		// the flag.
		waitFor(() -> flagOnScreen(e2, "ALPHA", arrival) > 0, 3000);
		key(manager().mainFrame, "M");
		assertFalse(menuItem(manager().mainFrame, "Show bulletin events").isSelected());
		waitFor(() -> flagOnScreen(e2, "ALPHA", arrival) == 0, 3000);
		// Clicking the menu item switches the flags back on, so later tests start with bulletin
		// markers shown.
		Fixture.onEdt(menuItem(manager().mainFrame, "Show bulletin events")::doClick);
		waitFor(() -> flagOnScreen(e2, "ALPHA", arrival) > 0, 3000);
	}

	@Test
	void hoveringAnEventShowsItsLabelAndTheCurrentEventGetsCornerBrackets() throws Exception {
		Detection e1 = event(0);
		Fixture.onEdt(() -> {
			EventMarkerPanel p = panelOf(e1);
			int x = (int) xOf(p, e1.getStartTimeMs(), 1).getMinX();
			int h = p.getHeight();
			// The band from h - 25 to h - 10 and 200 px to the right of the event start is where
			// the label appears, and it must be empty before any hover.
			assertEquals(0, count(paint(p), e1.getColor(), x, x + 200, h - 25, h - 10));
			// A synthetic move 5 px inside the event at half height is enough to set hoveredEvent
			// without a real pointer.
			p.dispatchEvent(new MouseEvent(p, MouseEvent.MOUSE_MOVED, 0, 0, x + 5, h / 2, 0, false));
			assertSame(e1, p.hoveredEvent);
			assertTrue(count(paint(p), e1.getColor(), x, x + 200, h - 25, h - 10) > 0);
			p.dispatchEvent(new MouseEvent(p.rows.get(0), MouseEvent.MOUSE_EXITED, 0, 0, 0, 0, 0, false));

			// brackets of the current event inside the red selection frame, while the trace view is shown
			manager().showTraceView();
			manager().mainFrame.view.selectionModel.setStartMs(e1.getStartTimeMs());
			manager().mainFrame.view.selectionModel.setDuration(e1.getDurationMs());
			manager().setCurrentPattern(null);
			// With no current pattern, pixel (x + 5, 1) lies on the red selection frame; once e1
			// is current the same pixel takes the event colour, so the brackets are drawn over the
			// frame.
			assertEquals(Color.RED.getRGB(), paint(p).getRGB(x + 5, 1));
			manager().setCurrentPattern(e1);
			assertEquals(e1.getColor().getRGB(), paint(p).getRGB(x + 5, 1));
		});
	}

	/** Pixels of the event's colour where the screen shows its hover label; call on the event thread. */
	static int labelOnScreen(Detection d) {
		// Works like the offscreen check above, but captures the real screen, so the window must
		// be shown and not covered; Robot's AWTException is rethrown unchecked.
		EventMarkerPanel p = panelOf(d);
		int x = (int) xOf(p, d.getStartTimeMs(), 1).getMinX();
		Point o = p.getLocationOnScreen();
		try {
			return count(new Robot().createScreenCapture(new Rectangle(o.x + x, o.y + p.getHeight() - 25, 200, 15)), d.getColor(), 0, 200, 0, 15);
		} catch (java.awt.AWTException e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	void theHoverLabelComesAndGoesOnTheScreenAndAfterRebuildsEachMoveIsHandledOnce() throws Exception {
		Detection e1 = event(0);
		// M twice: the rows are rebuilt twice
		key(manager().mainFrame, "M");
		key(manager().mainFrame, "M");
		// An array holds the two points because the lambda cannot assign locals: at[0] is 5 px
		// inside the event, and at[1] is halfway between the row's left edge and the event start.
		Point[] at = new Point[2];
		Fixture.onEdt(() -> {
			// The frame is brought to the front because labelOnScreen reads the screen pixels.
			manager().mainFrame.toFront();
			DetectionPanel row = panelOf(e1).rows.get(0);
			int x = (int) xOf(panelOf(e1), e1.getStartTimeMs(), 1).getMinX();
			Point o = row.getLocationOnScreen();
			at[0] = new Point(o.x + x + 5, o.y + row.getHeight() / 2);
			at[1] = new Point(o.x + x / 2, o.y + row.getHeight() / 2);
		});
		Robot robot = new Robot();
		// The pointer goes off, on and off the event, and each step waits up to 3000 for the label
		// to appear or vanish.
		robot.mouseMove(at[1].x, at[1].y);
		waitFor(() -> labelOnScreen(e1) == 0, 3000);
		robot.mouseMove(at[0].x, at[0].y);
		waitFor(() -> labelOnScreen(e1) > 0, 3000);
		robot.mouseMove(at[1].x, at[1].y);
		waitFor(() -> labelOnScreen(e1) == 0, 3000);

		Fixture.onEdt(() -> {
			EventMarkerPanel p = panelOf(e1);
			int[] moves = new int[1];
			MouseAdapter counter = new MouseAdapter() {
				@Override
				public void mouseMoved(MouseEvent e) {
					moves[0]++;
				}
			};
			p.addMouseMotionListener(counter);
			DetectionPanel row = p.rows.get(0);
			// One move on a row must reach the panel's listener exactly once; a forwarding
			// listener left over from each rebuild would raise the count.
			row.dispatchEvent(new MouseEvent(row, MouseEvent.MOUSE_MOVED, 0, 0, 5, 5, 0, false));
			// The counter is removed before the assertion, so it stays removed even when the
			// assertion fails.
			p.removeMouseMotionListener(counter);
			assertEquals(1, moves[0]);
		});
	}

	@Test
	void aTimeRowKeepsOneRowPerTraceAndBearsBeingClearedOrLeftWithoutTraces() throws Exception {
		Fixture.onEdt(() -> {
			TimeAxisPanel row = find(manager().mainFrame.getContentPane(), TrackListPanel.class).rows.get(0);
			TraceGroup slice = row.getModel();
			EventMarkerPanel p = row.getRuler();
			// A copy of the slice with only its first trace must leave the ruler with one row and
			// one child component.
			TraceGroup one = new TraceGroup(slice.startTime, slice.length, slice.overlap);
			one.traces.add(slice.getTrace(0));
			row.setModel(one);
			assertEquals(1, p.rows.size());
			assertEquals(1, p.getComponentCount());
			// cleared, then without traces: pointer moves and paints with the trace view shown pass, and so does a
			// selection change that looks for the row holding the selection
			manager().showTraceView();
			// Arrays.asList accepts the null entry, which List.of would reject; for both the
			// cleared model and the empty group, a move and a paint must not throw.
			for (TraceGroup model : Arrays.asList(null, new TraceGroup(slice.startTime, slice.length, slice.overlap))) {
				row.setModel(model);
				p.dispatchEvent(new MouseEvent(p, MouseEvent.MOUSE_MOVED, 0, 0, 10, 10, 0, false));
				paint(p);
			}
			// The selection changes while the row has no traces; restoring the slice then brings
			// back two rows, one per trace.
			manager().mainFrame.view.selectionModel.setStartMs(event(2).getStartTimeMs());
			row.setModel(slice);
			assertEquals(2, p.getComponentCount());
		});
	}
}
