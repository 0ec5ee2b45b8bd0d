// Stand-in for the suite's shared library: mouse listener reporting clicks and moves.
package edu.pritadex.commons.nswing;

import java.awt.event.MouseEvent;

public abstract class MouseHandler extends ClickHandler {

	/** Called for each move of the mouse over the component. */
	public void onMove(MouseEvent e) {
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		onMove(e);
	}
}
