package edu.pritadex.sonoview;

import edu.pritadex.commons.suite.SuiteManager;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Test helper: starts SonoView the way the suite's launcher does, on a private copy of the sample
 * knowledgebase, and answers the option panes the program opens.
 */
public final class Fixture {

	private Fixture() {
	}

	/** A fresh copy of stubs/knowledgebase, so tests never write into the sample. */
	public static File copyKnowledgebase() {
		try {
			Path source = Path.of("stubs", "knowledgebase").toAbsolutePath();
			Path target = Files.createTempDirectory("sonoview-kb");
			try (Stream<Path> files = Files.walk(source)) {
				for (Path p : (Iterable<Path>) files::iterator) {
					Path dest = target.resolve(source.relativize(p).toString());
					if (Files.isDirectory(p)) Files.createDirectories(dest);
					else Files.copy(p, dest, StandardCopyOption.REPLACE_EXISTING);
				}
			}
			return target.toFile();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Loads a knowledgebase copy into the suite without starting SonoView. */
	public static File loadKnowledgebase(boolean experimental) throws IOException {
		File kb = copyKnowledgebase();
		SuiteManager.INSTANCE.load(kb, experimental);
		return kb;
	}

	/** The launcher's path: knowledgebase first, then the application, initialized on the event thread. */
	public static SonoViewApplication start(boolean experimental) throws Exception {
		loadKnowledgebase(experimental);
		SonoViewApplication app = new SonoViewApplication();
		SwingUtilities.invokeAndWait(app::initialize);
		waitFor(() -> slicesFilled(), 30000);
		return app;
	}

	/** True once every time row of the main view holds its station sonograms. */
	public static boolean slicesFilled() {
		var model = SonoViewManager.getInstance().mainFrame.view.getModel();
		if (model == null) return false;
		for (var slice : model.slices)
			if (slice == null) return false;
		return true;
	}

	public static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	public static void waitFor(BooleanSupplier condition, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			final boolean[] ok = new boolean[1];
			SwingUtilities.invokeAndWait(() -> ok[0] = condition.getAsBoolean());
			if (ok[0]) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(50);
		}
	}

	/**
	 * Presses the button with the given text (null: the first) in every option pane that shows up
	 * while the returned timer runs; stop it when done. The texts of the panes answered are
	 * collected in messages.
	 */
	public static Timer answerDialogs(String button, StringBuilder messages) {
		Timer timer = new Timer(100, e -> {
			for (Window w : Window.getWindows()) {
				if (!(w instanceof JDialog) || !w.isShowing()) continue;
				JOptionPane pane = find(w, JOptionPane.class);
				if (pane == null) continue;
				if (messages != null) messages.append(pane.getMessage()).append('\n');
				for (AbstractButton b : findAll(w, AbstractButton.class)) {
					if (button == null || button.equals(b.getText())) {
						b.doClick();
						break;
					}
				}
			}
		});
		timer.start();
		return timer;
	}

	public static <T> T find(java.awt.Container c, Class<T> type) {
		var all = findAll(c, type);
		return all.isEmpty() ? null : all.get(0);
	}

	public static <T> java.util.List<T> findAll(java.awt.Container c, Class<T> type) {
		java.util.List<T> out = new java.util.ArrayList<>();
		for (java.awt.Component child : c.getComponents()) {
			if (type.isInstance(child)) out.add(type.cast(child));
			if (child instanceof java.awt.Container) out.addAll(findAll((java.awt.Container) child, type));
		}
		return out;
	}
}
