// Stand-in for the suite's shared library: time line of a time window within its bounds.
package edu.pritadex.commons.ui.timeline;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;

import edu.pritadex.commons.ui.ObservableModel;
import edu.pritadex.commons.ui.Selection;
import edu.pritadex.commons.ui.time.JTimeAxis;

/**
 * Shows the model's bounds [lower, upper] across its width with the window [start, end] shaded;
 * with markers visible also the ticks and labels of the times. Lets go of its model when the
 * owner fires "EXIT".
 */
public class TimeLine extends JTimeAxis {
	private static final long serialVersionUID = 1L;

	private boolean markersVisible = true;

	public TimeLine(ObservableModel owner) {
		super(Alignment.SOUTH);
		if (owner != null) {
			owner.addPropertyChangeListener(e -> {
				if ("EXIT".equals(e.getPropertyName()))
					setModel(null);
			});
		}
	}

	public void setMarkersVisible(boolean visible) {
		markersVisible = visible;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		if (isOpaque()) {
			g.setColor(getBackground());
			g.fillRect(0, 0, getWidth(), getHeight());
		}
		if (model == null || model.getUpperMs() <= model.getLowerMs())
			return;
		Graphics2D g2 = (Graphics2D) g;
		int x0 = (int) Math.round(toPixel(model.getStart()));
		int x1 = (int) Math.round(toPixel(model.getEnd()));
		Color fg = getForeground();
		g2.setColor(new Color(fg.getRed(), fg.getGreen(), fg.getBlue(), 70));
		int top = getInsets().top, h = getHeight() - top - getInsets().bottom;
		g2.fillRect(x0, top, Math.max(2, x1 - x0), h);
		if (markersVisible)
			paintTicks(g2);
	}
}
