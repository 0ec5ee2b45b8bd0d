// Stand-in for the suite's shared library: model with change and property-change listeners.
package edu.pritadex.commons.ui;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class ObservableModel extends ChangeModel {

	private final PropertyChangeSupport properties = new PropertyChangeSupport(this);

	public void addPropertyChangeListener(PropertyChangeListener l) {
		properties.addPropertyChangeListener(l);
	}

	public void addPropertyChangeListener(String name, PropertyChangeListener l) {
		properties.addPropertyChangeListener(name, l);
	}

	public PropertyChangeListener[] getPropertyChangeListeners() {
		return properties.getPropertyChangeListeners();
	}

	public void firePropertyChange(String name, Object oldValue, Object newValue) {
		properties.firePropertyChange(name, oldValue, newValue);
	}
}
