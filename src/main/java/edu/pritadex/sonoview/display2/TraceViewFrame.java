/*
 * Frame holding a vertically scrolling stack of SnsRowPanel rows above an InfoPanel footer. The
 * constructor leaves the stack empty, and refreshContent builds one row per section of the
 * controller's model. ScopeDisplay.refresh calls refreshContent after reloading or invalidating
 * trace data, and then revalidates the frame.
 */
package edu.pritadex.sonoview.display2;

import edu.pritadex.commons.swing.SwingUtil;
import edu.pritadex.commons.ui.WindowSetup;
import edu.pritadex.sonoview.config.ShortcutHandler;
import edu.pritadex.sonoview.traceview.ScopeDisplay;
import edu.pritadex.sonoview.traceview.Section;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

/** This class builds a JFrame containing all waveform visualizers.
 * */
public final class TraceViewFrame extends JFrame implements ShortcutHandler {
	private final ScopeDisplay controller;
	private final JPanel panel = new JPanel();

	final InfoPanel footer;

	public TraceViewFrame(ScopeDisplay c) {
		super("TraceView");
		WindowSetup.apply(this);

		this.controller = c;

		SwingUtil.registerShortcuts(this, ShortcutHandler.class);

		setAutoRequestFocus(false);
		// Closing only hides the frame, so the same instance and its rows stay available to be
		// shown again.
		setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		setMinimumSize(new Dimension(400, 400));
		setLayout(new BorderLayout());

		// With horizontal scrolling off, rows are fitted to the viewport width rather than
		// scrolled sideways.
		JScrollPane scrollPane = new JScrollPane(panel, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
		scrollPane.getVerticalScrollBar().setUnitIncrement(20);
		add(scrollPane, BorderLayout.CENTER);

		footer = new InfoPanel(controller.model);
		add(footer, BorderLayout.SOUTH);
		footer.refreshFilter();

		pack();
	}

	/** Rebuild the panel UI with fresh data after the contained waveforms have changed */
	public final void refreshContent() {
		footer.refreshFilter();
		// Without clearing first, every refresh would append a second copy of each row.
		panel.removeAll();

		for (Section g : controller.model.groups) {
			panel.add(new SnsRowPanel(g));
			// A 2-pixel rigid spacer separates consecutive rows.
			panel.add(Box.createRigidArea(new Dimension(2, 2)));
		}
	}
}
