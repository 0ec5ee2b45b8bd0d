/*
 * Shows a section's id as the label text, padded by 4 pixels, and builds an HTML tooltip listing
 * the center vertical trace, the center horizontal traces and the auxiliary traces, each block
 * colored from the current theme. A horizontal or auxiliary heading gets an asterisk when the
 * display state hides those traces, and a footnote is added if either was hidden. The tooltip is
 * built once in the constructor, so later state changes do not alter it.
 */
package edu.pritadex.sonoview.display2;

import edu.pritadex.commons.themes.Theme;
import edu.pritadex.commons.themes.ThemeManager;
import edu.pritadex.sonoview.traceview.Section;
import edu.pritadex.sonoview.traceview.SectionSet;
import edu.pritadex.sonoview.traceview.TraceSpec;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.JToolTip;
import javax.swing.border.EmptyBorder;

/** label showing an SNS id, with a tooltip listing its channels */
public final class ChannelLabel extends JLabel {
	private Section group;

	/** builds a toolip label for the specified SNS */
	public ChannelLabel(final Section group) {
		super(group.id);
		setBorder(new EmptyBorder(4, 4, 4, 4));
		this.group = group;

		Theme theme = ThemeManager.getInstance().theme;
		SectionSet model = group.model;

		// set when a group of traces is hidden in the current state
		boolean hidden = false;
		// The assignment hidden = true runs only when the left side of && is true, and it yields
		// true, so the heading gets "*". For example, showHorizontalTraces false gives "Center
		// horizontal*" and sets hidden.
		String s = "<html>" +
				"<b>Center vertical</b>:<br>" +
				"<font color=" + toHex(theme.getCenterVerticalColor()) + ">" + this.group.center.name + "</font><br>" +
				"<b>Center horizontal" + ((!model.getState().showHorizontalTraces) && (hidden = true) ? "*" : "") + "</b>:<br>" +
				"<font color=" + toHex(theme.getCenterHorizontalColor()) + ">";

		if (this.group.horizontals.size() == 0)
			s += "<em>none</em><br>";

		for (TraceSpec t : this.group.horizontals)
			s += t.name + "<br>";

		s += "</font>";
		s += "<b>Auxiliary vertical" + ((!model.getState().showAuxTraces) && (hidden = true) ? "*" : "") + "</b>:<br>" +
				"<font color=" + toHex(theme.getAuxiliaryColor()) + ">";

		if (this.group.auxiliaries.size() == 0)
			s += "<em>none</em><br>";

		for (TraceSpec t : this.group.auxiliaries)
			s += t.name + "<br>";

		s += "</font>";
		if (hidden)
			s += "<br>* <em>[traces hidden]</em>";

		setToolTipText(s + "</html>");
	}

	private static String toHex(Color c) {
		// getRGB packs alpha into the top byte, and substring(2) drops it. For example, opaque red
		// 0xFFFF0000 gives "ffff0000", then "FF0000", then "#FF0000".
		return "#" + Integer.toHexString(c.getRGB()).substring(2).toUpperCase();
	}

	@Override
	public final JToolTip createToolTip() {
		return super.createToolTip();
	}
}
