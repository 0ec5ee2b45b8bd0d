// Stand-in for the suite's shared library: panel that wraps a window's content for the tutorial.
package edu.pritadex.commons.ui.tutorial;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;

public class TutorialPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	/** Holds the content and hands the model's tutorial text to the window's glass pane. */
	public TutorialPanel(Component content, TutorialModel model, TutorialGlassPane glassPane) {
		super(new BorderLayout());
		add(content, BorderLayout.CENTER);
		glassPane.text.setText(model.html);
		glassPane.text.setCaretPosition(0);
	}
}
