// Stand-in for the suite's shared library: common set-up of the suite's frames.
package edu.pritadex.commons.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;

public final class WindowSetup {
	private WindowSetup() {
	}

	/** Gives the frame the suite's icon, drawn for the usual icon sizes. */
	public static void apply(JFrame frame) {
		List<Image> icons = new ArrayList<Image>();
		for (int size : new int[] { 16, 32, 64 }) {
			BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = img.createGraphics();
			g.setColor(new Color(0x20, 0x30, 0x60));
			g.fillRect(0, 0, size, size);
			// a few bars of rising height, like sonogram rows
			int n = 4, w = size / (n + 1);
			for (int i = 0; i < n; i++) {
				int h = size * (i + 1) / (n + 1);
				g.setColor(new Color(0xFF, 0x80 + 0x20 * i, 0x20));
				g.fillRect(w / 2 + i * w, size - h, w - 1, h);
			}
			g.dispose();
			icons.add(img);
		}
		frame.setIconImages(icons);
	}
}
