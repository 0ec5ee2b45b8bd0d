package edu.pritadex.sonoview;

import edu.pritadex.commons.ui.TimeSelection;
import edu.pritadex.sonoview.display.DetectionPanel;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.time.Instant;

import javax.swing.JFrame;

/** Test helper: clicks on the main window's sonograms. */
public final class SonogramClicks {

	private SonogramClicks() {
	}

	/** x of a time on the panel, or -1 when the panel does not show it. */
	public static int xOf(DetectionPanel p, long timeMs) {
		Rectangle2D r = p.getBounds(new TimeSelection(timeMs, 1, timeMs, timeMs + 1, 1));
		if (r == null || r.getWidth() <= 0 || r.getX() < p.getInsets().left
				|| r.getX() >= p.getWidth() - p.getInsets().right) return -1;
		return (int) Math.ceil(r.getX());
	}

	/** The sonogram panel of the SNS whose row shows the time. */
	public static DetectionPanel panelAt(String sns, long timeMs) {
		JFrame main = SonoViewManager.getInstance().mainFrame;
		for (DetectionPanel p : Fixture.findAll(main.getContentPane(), DetectionPanel.class))
			if (p.source != null && sns.equals(p.source.getSns().getID()) && xOf(p, timeMs) >= 0) return p;
		throw new AssertionError("no sonogram of " + sns + " shows " + Instant.ofEpochMilli(timeMs));
	}

	/** A left click (with Ctrl when asked) at the time on the SNS's sonogram, through its mouse handler. */
	public static void click(String sns, long timeMs, boolean ctrl) throws Exception {
		Fixture.onEdt(() -> {
			DetectionPanel p = panelAt(sns, timeMs);
			p.dispatchEvent(new MouseEvent(p, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
					ctrl ? InputEvent.CTRL_DOWN_MASK : 0, xOf(p, timeMs), p.getHeight() / 2, 1, false,
					MouseEvent.BUTTON1));
		});
		Fixture.onEdt(() -> { }); // runs what the click queued
	}
}
