package edu.pritadex.sonoview.config;

import static edu.pritadex.sonoview.Fixture.manager;
import static edu.pritadex.sonoview.Fixture.ms;

import edu.pritadex.commons.detection.Detection;
import edu.pritadex.commons.detection.DetectionComment;
import edu.pritadex.commons.detection.SonoViewDetection;
import edu.pritadex.commons.detection.SonoViewPick;
import edu.pritadex.commons.suite.SuiteManager;
import edu.pritadex.commons.ui.TimeSelection;
import edu.pritadex.sonoview.Fixture;
import edu.pritadex.sonoview.SonoViewSelection;
import edu.pritadex.sonoview.display.DetectionPanel;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Test helper for the event jobs: the event file, its events, a pick, the flags on the screen. */
public final class EventUi {

	private EventUi() {
	}

	/** The knowledgebase's event file. */
	public static String eventFile() throws Exception {
		return Files.readString(SuiteManager.INSTANCE.getKnowledgebase().folder.toPath().resolve("events.txt"), StandardCharsets.UTF_8);
	}

	/** The detections of the event file manager in time order: E1, E2 (bulletin), E3, E4 (bulletin). */
	public static Detection event(int index) {
		var all = SuiteManager.INSTANCE.getEventFileManager().getDetections();
		java.util.Collections.sort(all);
		return all.get(index);
	}

	/** An analyst event as an event file line with "-" for its pick gives it, at 00:48 after all others. */
	public static SonoViewDetection withoutPick() {
		return new SonoViewDetection(ms("2024-05-14T00:48:00Z"), ms("2024-05-14T00:49:00Z"), null, "analyst", 0,
				DetectionComment.create("no pick yet"), null, null);
	}

	/** A pick as a click on the SNS's sonogram leaves it: no current event, a 60 s window a fifth before. */
	public static void pick(String utc, String sns) throws Exception {
		Fixture.onEdt(() -> {
			SonoViewSelection sel = (SonoViewSelection) manager().mainFrame.view.selectionModel;
			manager().setCurrentPattern(null);
			sel.setStartMs(ms(utc) - 12000);
			sel.setDuration(60000);
			sel.pick = new SonoViewPick(ms(utc), sns);
		});
	}

	/**
	 * Pixels of the event's colour that the screen shows where a row of the SNS draws a flag whose tip is
	 * at the time; call on the event thread.
	 */
	public static int flagOnScreen(Detection d, String sns, long ms) {
		int n = 0;
		for (DetectionPanel row : Fixture.findAll(manager().mainFrame.getContentPane(), DetectionPanel.class)) {
			Rectangle2D b = row.getBounds(new TimeSelection(ms, 1, ms, ms + 1, 1));
			if (b == null || !row.isShowing() || !row.source.getSns().getID().equals(sns)) continue;
			Point o = row.getLocationOnScreen();
			BufferedImage img;
			try {
				img = new Robot().createScreenCapture(new Rectangle(o.x + (int) (b.getX() - b.getHeight() / 3), o.y + (int) b.getY(),
						(int) (b.getHeight() / 3), (int) b.getHeight()));
			} catch (AWTException e) {
				throw new IllegalStateException(e);
			}
			n += count(img, d.getColor(), 0, img.getWidth(), 0, img.getHeight());
		}
		return n;
	}

	/** Pixels of the colour in the image's columns x0 to x1 and rows y0 to y1 (ends excluded). */
	public static int count(BufferedImage img, Color c, int x0, int x1, int y0, int y1) {
		int n = 0;
		for (int x = Math.max(0, x0); x < Math.min(img.getWidth(), x1); x++)
			for (int y = Math.max(0, y0); y < Math.min(img.getHeight(), y1); y++)
				if (img.getRGB(x, y) == c.getRGB()) n++;
		return n;
	}
}
