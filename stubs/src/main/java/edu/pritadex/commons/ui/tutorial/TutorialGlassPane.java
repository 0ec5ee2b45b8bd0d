// Stand-in for the suite's shared library: glass pane that shows the tutorial over a window.
package edu.pritadex.commons.ui.tutorial;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class TutorialGlassPane extends JPanel {
	private static final long serialVersionUID = 1L;

	final JEditorPane text = new JEditorPane("text/html", "");

	/** Transparent; the tutorial text sits at the right edge, shown when the pane is visible. */
	public TutorialGlassPane() {
		super(new BorderLayout());
		setOpaque(false);
		text.setEditable(false);
		JScrollPane scroll = new JScrollPane(text);
		scroll.setPreferredSize(new Dimension(320, 200));
		scroll.setBorder(BorderFactory.createEtchedBorder());
		add(scroll, BorderLayout.EAST);
	}
}
