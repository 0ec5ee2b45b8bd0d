// Stand-in for the suite's shared library: an axis that shows one of several axes, chosen by a flag.
package edu.pritadex.commons.nplots.axis;

public abstract class CompositeAxisModel extends AxisModel {
	private final AxisModel[] components;

	/** Passes every change of a component on to this axis's listeners. */
	public CompositeAxisModel(AxisModel... components) {
		this.components = components;
		for (AxisModel c : components)
			c.addChangeListener(e -> fireChanged());
	}

	/** Index of the component axis in use, read on each call. */
	public abstract int flagValue();

	private AxisModel current() {
		return components[flagValue()];
	}

	@Override
	public double getMin() {
		return current().getMin();
	}

	@Override
	public double getMax() {
		return current().getMax();
	}

	@Override
	public Type getType() {
		return current().getType();
	}

	@Override
	public String getUnit() {
		return current().getUnit();
	}
}
