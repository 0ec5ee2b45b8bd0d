// Stand-in for the suite's shared library: a time axis on which the user can drag a time window.
package edu.pritadex.commons.ui.time;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * While {@code editable}, pressing and dragging on the axis sets the model's start and duration
 * to the dragged span (one change event at release).
 */
public class TimeAxis extends JTimeAxis {
	private static final long serialVersionUID = 1L;

	public boolean editable = true;

	public TimeAxis(Alignment alignment) {
		super(alignment);
		MouseAdapter drag = new MouseAdapter() {
			private long anchor;

			@Override
			public void mousePressed(MouseEvent e) {
				if (!editable || model == null)
					return;
				anchor = toTime(e.getX());
				model.setAdjusting(true);
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				if (!editable || model == null)
					return;
				long t = toTime(e.getX());
				model.setRange(Math.min(anchor, t), Math.abs(t - anchor), model.getLowerMs(), model.getUpperMs(),
						model.getStepMs(), true);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				if (!editable || model == null)
					return;
				model.setAdjusting(false);
			}
		};
		addMouseListener(drag);
		addMouseMotionListener(drag);
	}
}
