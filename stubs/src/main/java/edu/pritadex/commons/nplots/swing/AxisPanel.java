// Stand-in for the suite's shared library: a panel that draws a plot axis with ticks and labels.
package edu.pritadex.commons.nplots.swing;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import edu.pritadex.commons.nplots.axis.AxisModel;

/**
 * An X axis sits above its plot (baseline at the bottom edge, labels above); a Y axis sits left
 * of it (baseline at the right edge, labels left). {@code flipped} puts an X axis's baseline on the
 * other edge, for an axis below the plot.
 */
public abstract class AxisPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	public enum Orientation {
		X, Y
	}

	private static final int TICK = 4;

	private final AxisModel axis;
	private final Orientation orientation;
	public boolean flipped = false;

	public AxisPanel(AxisModel axis, Orientation orientation) {
		this.axis = axis;
		this.orientation = orientation;
		setPreferredSize(orientation == Orientation.X ? new Dimension(100, 22) : new Dimension(56, 50));
		setMinimumSize(getPreferredSize());
		axis.addChangeListener(e -> repaint());
	}

	public AxisModel getAxis() {
		return axis;
	}

	public int getAxisLength() {
		return orientation == Orientation.X ? getWidth() : getHeight();
	}

	/** Pixel position along the panel of a pixel on the axis (Y runs upwards). */
	protected int along(double axisPixel) {
		return (int) Math.round(orientation == Orientation.X ? axisPixel : getHeight() - 1 - axisPixel);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D) g;
		g2.setColor(getForeground());
		FontMetrics fm = g2.getFontMetrics();
		int w = getWidth(), h = getHeight(), len = getAxisLength();
		if (orientation == Orientation.X) {
			int base = flipped ? 0 : h - 1;
			g2.drawLine(0, base, w, base);
			for (double v : ticks()) {
				int x = along(axis.toPixel(v, len));
				int end = flipped ? base + TICK : base - TICK;
				g2.drawLine(x, base, x, end);
				String s = label(v);
				int sx = Math.max(0, Math.min(w - fm.stringWidth(s), x - fm.stringWidth(s) / 2));
				g2.drawString(s, sx, flipped ? end + fm.getAscent() : end - fm.getDescent());
			}
		} else {
			int base = w - 1;
			g2.drawLine(base, 0, base, h);
			for (double v : ticks()) {
				int y = along(axis.toPixel(v, len));
				int end = base - TICK;
				g2.drawLine(base, y, end, y);
				String s = label(v);
				int sy = Math.max(fm.getAscent(), Math.min(h - fm.getDescent(), y + fm.getAscent() / 2));
				g2.drawString(s, end - 2 - fm.stringWidth(s), sy);
			}
		}
	}

	private String label(double v) {
		String s = Math.abs(v) >= 1e4 || (v != 0 && Math.abs(v) < 1e-2)
				? String.format("%.0e", v) : String.format("%.4g", v).replaceAll("\\.?0+$", "");
		String unit = axis.getUnit();
		return unit == null || unit.isEmpty() ? s : s + " " + unit;
	}

	/**
	 * Tick values: about one per 60 pixels (at least two steps) on a linear axis, the powers of ten
	 * on a log axis, every k-th one when they would be closer than 16 pixels.
	 */
	private List<Double> ticks() {
		List<Double> out = new ArrayList<Double>();
		double min = axis.getMin(), max = axis.getMax();
		if (!(max > min) || Double.isInfinite(max - min))
			return out;
		if (axis.getType() == AxisModel.Type.LOG10) {
			if (min <= 0)
				return out;
			int k = (int) Math.max(1, Math.ceil(16 * Math.log10(max / min) / getAxisLength()));
			for (double p = Math.ceil(Math.log10(min)); p <= Math.log10(max); p += k)
				out.add(Math.pow(10, p));
			return out;
		}
		int n = Math.max(2, getAxisLength() / 60);
		double raw = (max - min) / n;
		double mag = Math.pow(10, Math.floor(Math.log10(raw)));
		double step = raw / mag < 2 ? 2 * mag : raw / mag < 5 ? 5 * mag : 10 * mag;
		for (double v = Math.ceil(min / step) * step; v <= max + step * 1e-9; v += step)
			out.add(Math.abs(v) < step * 1e-9 ? 0.0 : v);
		return out;
	}
}
