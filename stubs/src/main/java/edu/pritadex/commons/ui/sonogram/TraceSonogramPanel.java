// Stand-in for the suite's shared library: a station sonogram panel driven by the application's mouse handler.
package edu.pritadex.commons.ui.sonogram;

import edu.pritadex.commons.nswing.MouseHandler;
import edu.pritadex.commons.ui.ObservableModel;

public abstract class TraceSonogramPanel extends SonogramPanel {
	private static final long serialVersionUID = 1L;

	/** Installs the handler of createMouseListener on this panel until the owner fires "EXIT". */
	protected TraceSonogramPanel(ObservableModel owner) {
		createMouseListener().install(this, owner);
	}

	/** The handler for clicks and moves on this panel. */
	public abstract MouseHandler createMouseListener();
}
