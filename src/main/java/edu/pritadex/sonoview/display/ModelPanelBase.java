package edu.pritadex.sonoview.display;

import edu.pritadex.sonoview.config.AbstractPlotPanel;

/**
 * Base class that should take care of some of the more annoying parts of model
 * handling.
 */
abstract class ModelPanelBase extends AbstractPlotPanel {
	
	private TraceGroup model;

	public ModelPanelBase() {}

	/** Model providing the sonogram data and associated meta-data */
	public TraceGroup getModel() {
		return model;
	}

	/** Model providing the sonogram data and associated meta-data */
	public void setModel(TraceGroup model) {
		TraceGroup oldModel = this.model;	
		this.model = model;
		firePropertyChange("sonogramModel", oldModel, this.model);
	}
	
}
