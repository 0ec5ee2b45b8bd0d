// Stand-in for the suite's shared library: a mouse listener that installs itself on a component.
package edu.pritadex.commons.nswing;

import javax.swing.JComponent;

import edu.pritadex.commons.ui.ObservableModel;

public interface MouseTracker {

	/**
	 * Listens to the component's mouse events until the owner fires "EXIT".
	 */
	void install(JComponent component, ObservableModel owner);
}
