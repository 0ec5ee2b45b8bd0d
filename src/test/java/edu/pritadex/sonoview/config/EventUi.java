package edu.pritadex.sonoview.config;

import edu.pritadex.commons.detection.Detection;
import edu.pritadex.commons.detection.SonoViewPick;
import edu.pritadex.commons.suite.SuiteManager;
import edu.pritadex.sonoview.Fixture;
import edu.pritadex.sonoview.SonoViewManager;
import edu.pritadex.sonoview.SonoViewSelection;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.Timer;

/** Test helper for the event jobs: keys of the main window, dialogs, the event file. */
public final class EventUi {

	private EventUi() {
	}

	public static SonoViewManager manager() {
		return SonoViewManager.getInstance();
	}

	/** Runs the action the key stroke is bound to in the main frame's root pane, as a key press does. */
	public static void key(String stroke) throws Exception {
		Fixture.onEdt(() -> {
			var root = manager().mainFrame.getRootPane();
			Object name = root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).get(KeyStroke.getKeyStroke(stroke));
			root.getActionMap().get(name).actionPerformed(new ActionEvent(root, ActionEvent.ACTION_PERFORMED, stroke));
		});
	}

	/**
	 * Answers the dialogs that open while the timer runs: the first one is handed to fill (may be
	 * null), then its button with the given text (null: none) is pressed; later ones get "OK".
	 * Texts of option panes are collected in messages.
	 */
	public static Timer answer(Consumer<JDialog> fill, String button, StringBuilder messages) {
		Set<Window> done = new HashSet<>();
		Timer timer = new Timer(100, e -> {
			for (Window w : Window.getWindows()) {
				if (!(w instanceof JDialog) || !w.isShowing() || !done.add(w)) continue;
				JOptionPane pane = Fixture.find(w, JOptionPane.class);
				if (pane != null && pane.getMessage() instanceof String) messages.append(pane.getMessage()).append('\n');
				boolean first = done.size() == 1;
				if (first && fill != null) fill.accept((JDialog) w);
				String text = first ? button : "OK";
				for (AbstractButton b : Fixture.findAll(w, AbstractButton.class))
					if (b.getText() != null && b.getText().equals(text)) {
						b.doClick();
						break;
					}
			}
		});
		timer.start();
		return timer;
	}

	/** The knowledgebase's event file. */
	public static String eventFile() throws Exception {
		return Files.readString(SuiteManager.INSTANCE.getKnowledgebase().folder.toPath().resolve("events.txt"), StandardCharsets.UTF_8);
	}

	/** The detections of the event file manager in time order: E1, E2 (bulletin), E3, E4 (bulletin). */
	public static Detection event(int index) {
		var all = SuiteManager.INSTANCE.getEventFileManager().getDetections();
		java.util.Collections.sort(all);
		return all.get(index);
	}

	public static long ms(String utc) {
		return Instant.parse(utc).toEpochMilli();
	}

	/** A pick as a click on the SNS's sonogram leaves it: no current event, a 60 s window a fifth before. */
	public static void pick(String utc, String sns) throws Exception {
		Fixture.onEdt(() -> {
			SonoViewSelection sel = (SonoViewSelection) manager().mainFrame.view.selectionModel;
			manager().setCurrentPattern(null);
			sel.setStartMs(ms(utc) - 12000);
			sel.setDuration(60000);
			sel.pick = new SonoViewPick(ms(utc), sns);
		});
	}
}
