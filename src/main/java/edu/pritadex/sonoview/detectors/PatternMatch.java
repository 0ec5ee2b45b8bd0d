/*
 * Holds one pattern-match result: the peak score and its index, the full score array, a name and
 * type, three optional extra numbers and a display color. toString summarises only the peak, name
 * and type.
 */
package edu.pritadex.sonoview.detectors;

import java.awt.Color;

public final class PatternMatch
{

	public float maxValue;
	public int maxPosition;
	public float[] values;
	public String name;
	public String type;

	private double extraValue1, extraValue2, extraValue3;

	private boolean flagged = false;

	public Color color = null;
	
	/**
	 * Chains to the five-argument constructor first; when that shorter constructor is used
	 * directly, the extra values stay 0.0.
	 */
	public PatternMatch(float maxValue, int maxPosition, float[] values,
			String name, String type, double extraValue1, double extraValue2,
			double extraValue3)
	{
		this(maxValue, maxPosition, values, name, type);
		this.extraValue1 = extraValue1;
		this.extraValue2 = extraValue2;
		this.extraValue3 = extraValue3;
	}

	public PatternMatch(float maxValue, int maxPosition, float[] values,
			String name, String type)
	{
		this.maxValue = maxValue;
		this.maxPosition = maxPosition;
		this.values = values;
		this.name =  name;
		this.type = type;
	}

	public final String toString()
	{
		return "Pattern max: " + maxValue + " maxPos: " + maxPosition
				+ " Name: " + name + " Type: " + type;
	}




}
