// Stand-in for the suite's shared library: mouse listener reporting clicks, moves and leaving.
package edu.pritadex.commons.nswing;

import java.awt.event.MouseEvent;

public abstract class MouseTrackerAdapter extends MouseHandler {

	/** Called when the mouse leaves the component. */
	public void onMouseLeft() {
	}

	@Override
	public void mouseExited(MouseEvent e) {
		onMouseLeft();
	}
}
