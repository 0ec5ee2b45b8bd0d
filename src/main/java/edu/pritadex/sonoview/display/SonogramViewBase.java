/*
 * Holds the sonogram data model for a view and routes that model's change notifications to the
 * subclass's onModelChanged hook.
 */
package edu.pritadex.sonoview.display;

import edu.pritadex.commons.ui.ObservableModel;
import edu.pritadex.commons.util.Log;
import edu.pritadex.sonoview.config.AbstractPlotPanel;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Private base class that hides some common code for 
 * the individual views.
 */
abstract class SonogramViewBase extends AbstractPlotPanel {

	SonogramDataModel model;
		
	public SonogramViewBase() {
	}

	public SonogramDataModel getModel() {
		return model;
	}	
	
	public void setModel(SonogramDataModel model) {

		ObservableModel oldModel = this.model;

		// Moving the listener from the old model to the new one means only the current model can
		// trigger onModelChanged.
		if (this.model != null) {
			this.model.removeChangeListener(modelListener);
		}
		
		this.model = model;
		
		if (this.model != null) {
			this.model.addChangeListener(modelListener);
		}
		
		// Listeners are notified with the old and new model only after the swap is complete.
		firePropertyChange("sonogramModel", oldModel, this.model);
	}
	
    protected abstract void onModelChanged();
	
    private final ChangeListener modelListener = new ChangeListener() {

		@Override
		public final void stateChanged(ChangeEvent e) {
			Log.debug(getClass(), "SV_DEBUG modelChangeFired " + SonogramViewBase.this.getClass().getSimpleName() + " " + model.toString());
			onModelChanged();
		}
	};
}
