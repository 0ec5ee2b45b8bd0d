// Stand-in for the suite's shared library: default insets and default frame geometry.
package edu.pritadex.commons.util;

import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;

import edu.pritadex.commons.ui.AbstractConfiguration;

/**
 * Frames are named by key. Their default places split the usable screen: the main frame takes the
 * left two thirds, the trace frame the upper and the list frame the lower part of the right third.
 */
public final class UiDefaults {

	public static final Insets INSETS = new Insets(2, 2, 2, 2);

	private static final UiDefaults INSTANCE = new UiDefaults();

	public final String mainFrameKey = "main";
	public final String traceFrameKey = "trace";
	public final String listFrameKey = "list";

	/** True on small screens (less than 800 pixels high). */
	public final boolean compactLayout = screen().height < 800;

	private UiDefaults() {
	}

	public static UiDefaults getInstance() {
		return INSTANCE;
	}

	private static Rectangle screen() {
		return GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
	}

	private static Rectangle bounds(String key) {
		Rectangle s = screen();
		int left = s.width * 2 / 3;
		int upper = s.height * 2 / 3;
		switch (key) {
			case "trace":
				return new Rectangle(s.x + left, s.y, s.width - left, upper);
			case "list":
				return new Rectangle(s.x + left, s.y + upper, s.width - left, s.height - upper);
			default:
				return new Rectangle(s.x, s.y, left, s.height);
		}
	}

	public static AbstractConfiguration.FramePosition framePosition(String key) {
		Rectangle r = bounds(key);
		return new AbstractConfiguration.FramePosition(r.x, r.y);
	}

	public static AbstractConfiguration.FrameSize frameSize(String key) {
		Rectangle r = bounds(key);
		return new AbstractConfiguration.FrameSize(r.width, r.height);
	}
}
