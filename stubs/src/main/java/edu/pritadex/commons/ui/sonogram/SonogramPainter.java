// Stand-in for the suite's shared library: paints the level cells of a station sonogram.
package edu.pritadex.commons.ui.sonogram;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * Paints the four component sonograms one above the other, each row of levels as a band of
 * cells at the panel's times. Levels of 0 and below stay background; higher levels run from
 * blue to red, relative to the highest level of the station sonogram.
 */
public class SonogramPainter {

	void paint(Graphics2D g, SonogramPanel panel) {
		SonogramResult[] sonograms = ((StationSonogramImpl) panel.source).sonograms;
		int max = 1;
		for (SonogramResult s : sonograms) {
			if (s != null && s.levels != null)
				for (int[] line : s.levels)
					for (int level : line)
						max = Math.max(max, level);
		}
		Color[] colors = new Color[max + 1];
		for (int level = 1; level <= max; level++)
			colors[level] = Color.getHSBColor(0.66f * (1f - (float) level / max), 0.9f, 1f);

		Rectangle area = panel.contentArea();
		double bandHeight = area.height / (double) sonograms.length;
		for (int k = 0; k < sonograms.length; k++) {
			SonogramResult s = sonograms[k];
			if (s == null || s.levels == null || s.levels.length == 0 || s.levels[0].length == 0)
				continue;
			int rows = s.levels.length;
			int columns = s.levels[0].length;
			double t0 = s.startSec * 1000;
			double columnMs = (s.endSec - s.startSec) * 1000 / columns;
			for (int r = 0; r < rows; r++) {
				int y0 = (int) Math.round(area.y + k * bandHeight + r * bandHeight / rows);
				int y1 = (int) Math.round(area.y + k * bandHeight + (r + 1) * bandHeight / rows);
				int[] line = s.levels[r];
				// Runs of equal level are filled at once.
				for (int c = 0; c < line.length;) {
					int level = line[c];
					int e = c + 1;
					while (e < line.length && line[e] == level)
						e++;
					if (level > 0) {
						int x0 = (int) Math.round(panel.xOf(t0 + c * columnMs));
						int x1 = (int) Math.round(panel.xOf(t0 + e * columnMs));
						g.setColor(colors[level]);
						g.fillRect(x0, y0, Math.max(1, x1 - x0), Math.max(1, y1 - y0));
					}
					c = e;
				}
			}
		}
	}
}
