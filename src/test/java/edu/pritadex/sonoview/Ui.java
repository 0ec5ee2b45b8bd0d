package edu.pritadex.sonoview;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.Timer;

/** Test helper: keys, menu items and option dialogs of the main window. */
final class Ui {

	private Ui() {
	}

	static SonoViewManager manager() {
		return SonoViewManager.getInstance();
	}

	/** Runs the action a key stroke is bound to in the frame's root pane (as a key press would). */
	static void press(javax.swing.JFrame frame, String stroke) throws Exception {
		Fixture.onEdt(() -> {
			var root = frame.getRootPane();
			Object key = root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).get(KeyStroke.getKeyStroke(stroke));
			root.getActionMap().get(key).actionPerformed(new ActionEvent(root, ActionEvent.ACTION_PERFORMED, stroke));
		});
	}

	/** The main frame's menu item with this text (in the menus and their submenus). */
	static AbstractButton menuItem(String text) {
		for (AbstractButton b : all(manager().mainFrame.getJMenuBar()))
			if (text.equals(b.getText()) && !(b instanceof javax.swing.JMenu)) return b;
		throw new AssertionError("no menu item " + text);
	}

	private static java.util.List<AbstractButton> all(java.awt.Container c) {
		java.util.List<AbstractButton> out = new java.util.ArrayList<>();
		java.awt.Component[] children = c instanceof javax.swing.JMenu ? ((javax.swing.JMenu) c).getMenuComponents() : c.getComponents();
		for (java.awt.Component child : children) {
			if (child instanceof AbstractButton) out.add((AbstractButton) child);
			if (child instanceof java.awt.Container) out.addAll(all((java.awt.Container) child));
		}
		return out;
	}

	/** Menu item by accelerator, as the key press would find it. */
	static JMenuItem accelerator(String stroke) {
		for (AbstractButton b : all(manager().mainFrame.getJMenuBar()))
			if (b instanceof JMenuItem && KeyStroke.getKeyStroke(stroke).equals(((JMenuItem) b).getAccelerator())) return (JMenuItem) b;
		throw new AssertionError("no accelerator " + stroke);
	}

	/**
	 * Clicks the button (on the event thread, returning at once); the first option pane that opens
	 * is first given to fill, then its button with the given text is pressed.
	 */
	static void clickAndAnswer(AbstractButton button, Consumer<JDialog> fill, String answer) throws Exception {
		Timer timer = new Timer(100, null);
		Throwable[] failed = new Throwable[1];
		timer.addActionListener(e -> {
			for (Window w : Window.getWindows()) {
				if (!(w instanceof JDialog) || !w.isShowing() || Fixture.find(w, JOptionPane.class) == null) continue;
				timer.stop();
				try {
					if (fill != null) fill.accept((JDialog) w);
				} catch (Throwable t) {
					failed[0] = t;
				}
				for (AbstractButton b : Fixture.findAll(w, AbstractButton.class))
					if ((failed[0] == null ? answer : "Cancel").equals(b.getText())) {
						b.doClick();
						return;
					}
				w.dispose();
			}
		});
		timer.start();
		Fixture.onEdt(button::doClick);
		timer.stop();
		if (failed[0] instanceof Error) throw (Error) failed[0];
		if (failed[0] != null) throw new AssertionError(failed[0]);
	}

	/** Fixed view with short rows, so the 50-minute sample spans several pages. */
	static void shortRows(int rowSeconds, int rows) throws Exception {
		Fixture.onEdt(() -> {
			SonoViewConfiguration c = new SonoViewConfiguration(SonoViewSettings.getInstance().configuration);
			c.setDynamicSize(false);
			c.setMilliSecondsPerRow(rowSeconds * 1000);
			c.setMilliSecondsPerRowSamplingRate(20);
			c.setOverlapMilliSeconds(0);
			c.setDisplayedRows(rows);
			c.setPrefetchedRows(0);
			SonoViewSettings.getInstance().setConfiguration(c, true);
		});
		Fixture.waitFor(Fixture::slicesFilled, 30000);
	}
}
