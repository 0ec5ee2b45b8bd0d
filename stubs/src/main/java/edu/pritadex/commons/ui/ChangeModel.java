// Stand-in for the suite's shared library: model with change listeners.
package edu.pritadex.commons.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

public class ChangeModel implements ChangeNotifier {

	private final EventListenerList listeners = new EventListenerList();

	public void addChangeListener(ChangeListener l) {
		listeners.add(ChangeListener.class, l);
	}

	public void removeChangeListener(ChangeListener l) {
		listeners.remove(ChangeListener.class, l);
	}

	public ChangeListener[] getChangeListeners() {
		return listeners.getListeners(ChangeListener.class);
	}

	/** Tells every change listener, the last added first, with this model as source. */
	@Override
	public void fireChanged() {
		ChangeListener[] all = getChangeListeners();
		ChangeEvent e = new ChangeEvent(this);
		for (int i = all.length - 1; i >= 0; i--) {
			all[i].stateChanged(e);
		}
	}
}
