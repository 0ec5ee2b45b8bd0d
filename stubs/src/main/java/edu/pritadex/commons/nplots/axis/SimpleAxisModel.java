// Stand-in for the suite's shared library: an axis that holds its own type and unit.
package edu.pritadex.commons.nplots.axis;

public abstract class SimpleAxisModel extends AxisModel {
	private Type type = Type.LIN;
	private String unit = "";

	@Override
	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	@Override
	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}
}
