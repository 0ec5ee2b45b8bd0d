// Stand-in for the suite's shared library: Swing helpers.
package edu.pritadex.commons.swing;

import java.awt.EventQueue;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JRootPane;

public final class SwingUtil {
	private SwingUtil() {
	}

	/**
	 * Registers a frame that implements the given shortcut handler type. Its shortcuts are root-pane
	 * key bindings for the focused window, which fire only while some component of the frame holds
	 * the keyboard focus; so whenever the frame gets the focus and none of its components takes it,
	 * the root pane takes it.
	 */
	public static <T> void registerShortcuts(JFrame frame, Class<T> handlerType) {
		handlerType.cast(frame);
		final JRootPane root = frame.getRootPane();
		root.setFocusable(true);
		frame.addWindowFocusListener(new WindowAdapter() {
			@Override
			public void windowGainedFocus(WindowEvent e) {
				EventQueue.invokeLater(() -> {
					if (frame.isFocused() && frame.getFocusOwner() == null)
						root.requestFocusInWindow();
				});
			}
		});
	}
}
