// Stand-in for the suite's shared library: mouse listener reporting clicks.
package edu.pritadex.commons.nswing;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

import edu.pritadex.commons.ui.ObservableModel;

public abstract class ClickHandler extends MouseAdapter implements MouseTracker {

	/** Called for each click on the component. */
	public void onClick(MouseEvent e) {
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		onClick(e);
	}

	@Override
	public void install(final JComponent component, ObservableModel owner) {
		component.addMouseListener(this);
		component.addMouseMotionListener(this);
		if (owner != null) {
			owner.addPropertyChangeListener(e -> {
				if ("EXIT".equals(e.getPropertyName())) {
					component.removeMouseListener(this);
					component.removeMouseMotionListener(this);
				}
			});
		}
	}
}
