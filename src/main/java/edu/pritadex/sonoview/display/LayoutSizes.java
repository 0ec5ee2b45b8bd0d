/*
 * Pixel widths for the row label column and the time-axis column.
 */
package edu.pritadex.sonoview.display;

import edu.pritadex.commons.ui.ChangeModel;

public final class LayoutSizes extends ChangeModel {
	public int labelWidth = 80;
	public int axisWidth = 200;
}
