package edu.pritadex.sonoview.display2;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;

/** Draws a vertical tick rule next to one particular {@link TraceView trace view}*/
public final class ScaleBar extends JComponent {
	private TraceView trace;

	// actual amplitude of the tick displayed value
	double tickSpacing = 0;
	// current total amplitude of the displayed range
	private double range = 1D;

	private static final Stroke tickStroke = new BasicStroke(2F, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL);

	/** Builds a new scale bar for the specified trace */
	public ScaleBar(final TraceView trace) {
		this.trace = trace;

		setMinimumSize(new Dimension(4, 1));

		// tick spacing: the range rounded down to its leading digit
		range = 2D / trace.scale;
		double x = Math.pow(10, Math.floor(Math.log10(range)));
		tickSpacing = x * Math.floor(range / x);
	}

	@Override
	public final void paintComponent(Graphics g) {
		super.paintComponent(g);

		Graphics2D g2 = (Graphics2D) g.create();
		Rectangle2D.Double bounds = new Rectangle2D.Double(getInsets().left, getInsets().top,
				getWidth() - (getInsets().left + getInsets().right),
				getHeight() - (getInsets().top + getInsets().bottom));

		// This avoids dividing by zero.
		if (range == 0)
			range = 1;

		// derive ALL drawing constants from the core dimensions
		int v = (int) (bounds.height * tickSpacing / range);
		int xMid = (int) (bounds.width / 2D);

		// amplitude axis
		int y1 = (int) ((bounds.height - v) / 2D);
		int y2 = y1 + v;

		{
			g2.setStroke(tickStroke);
			{
				g2.drawLine(xMid, y1, xMid, y2);
				// short horizontal ends mark the tick range
				g2.drawLine(xMid - 2, y1, xMid + 2, y1);
				g2.drawLine(xMid - 2, y2, xMid + 2, y2);
			}
		}

		g2.dispose();
	}
}
