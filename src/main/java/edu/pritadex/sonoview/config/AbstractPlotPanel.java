/*
 * Base Swing panel that ties three models (selection, axis and row dimensions) to abstract
 * callbacks that subclasses implement. Each model notifies the panel through a listener held in a
 * field, which forwards to the matching `on...Changed` method. Each setter detaches that listener
 * from the old model, attaches it to the new one, and then fires a property change carrying both
 * models. The row dimensions model gets its listener only through its setter, not in the
 * constructor.
 */
package edu.pritadex.sonoview.config;

import edu.pritadex.commons.ui.ChangeModel;
import edu.pritadex.commons.ui.TimeSelection;
import edu.pritadex.commons.ui.Selection;
import edu.pritadex.sonoview.display.LayoutSizes;

import javax.swing.JPanel;
import javax.swing.event.ChangeListener;

public abstract class AbstractPlotPanel extends JPanel {
    public Selection selectionModel;
    public Selection axisModel;
    public LayoutSizes rowDimensionsModel;
    /**
     * Kept as fields so the exact same instance can later be removed from a model being replaced.
     */
    private final ChangeListener axisListener;
    private final ChangeListener selectionListener;
    private final ChangeListener rowDimensionsListener;

    /**
     * The listeners are built before any model is created, so the selection and axis models can be
     * registered at once. The initial row dimensions model is not listened to, so
     * `onRowDimensionsChanged` fires only after `setRowDimensionsModel` installs a model.
     */
    public AbstractPlotPanel() {
        this.rowDimensionsModel = new LayoutSizes();
        this.axisListener = (e) -> AbstractPlotPanel.this.onAxisChanged();
        this.selectionListener = (e) -> AbstractPlotPanel.this.onSelectionChanged();
        this.rowDimensionsListener = (e) -> AbstractPlotPanel.this.onRowDimensionsChanged();
        this.selectionModel = new TimeSelection();
        this.selectionModel.addChangeListener(this.selectionListener);
        this.axisModel = new TimeSelection();
        this.axisModel.addChangeListener(this.axisListener);
    }

    /**
     * Called through `axisListener` each time the current axis model fires a change.
     */
    protected abstract void onAxisChanged();

    protected abstract void onSelectionChanged();

    protected abstract void onRowDimensionsChanged();

    /**
     * Null is rejected. Removing the listener first stops the replaced model from triggering
     * `onAxisChanged`, and the property change fires only after the new model is wired.
     */
    public void setAxisModel(final Selection model) {
        if (model == null) {
            throw new IllegalArgumentException("axis model cannot be null");
        }
        final Selection oldAxisModel = this.axisModel;
        oldAxisModel.removeChangeListener(this.axisListener);
        this.axisModel = model;
        this.axisModel.addChangeListener(this.axisListener);
        this.firePropertyChange("axisModel", oldAxisModel, this.axisModel);
    }

    /**
     * Unlike the axis setter, when the old model is a `ChangeModel` every listener on it moves to
     * the new model, so outside listeners follow the selection; otherwise only this panel's own
     * listener moves.
     */
    public void setSelectionModel(final Selection model) {
        if (model == null) {
            throw new IllegalArgumentException("selection model cannot be null");
        }
        final Selection oldModel = this.selectionModel;
        ChangeListener[] clonedListeners;
        if (oldModel instanceof ChangeModel) {
            clonedListeners = ((ChangeModel)oldModel).getChangeListeners();
        }
        else {
            clonedListeners = new ChangeListener[] { this.selectionListener };
        }
        for (final ChangeListener listener : clonedListeners) {
            oldModel.removeChangeListener(listener);
        }
        this.selectionModel = model;
        for (final ChangeListener listener : clonedListeners) {
            this.selectionModel.addChangeListener(listener);
        }
        this.firePropertyChange("selectionModel", oldModel, this.selectionModel);
    }

    /**
     * Unlike the other setters, null is accepted: no listener is attached, and null is reported as
     * the new value.
     */
    public void setRowDimensionsModel(final LayoutSizes model) {
        final LayoutSizes oldModel = this.rowDimensionsModel;
        if (oldModel != null) {
            oldModel.removeChangeListener(this.rowDimensionsListener);
        }
        this.rowDimensionsModel = model;
        if (this.rowDimensionsModel != null) {
            this.rowDimensionsModel.addChangeListener(this.rowDimensionsListener);
        }
        this.firePropertyChange("rowDimensionsModel", oldModel, model);
    }
}
