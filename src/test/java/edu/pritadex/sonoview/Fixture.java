package edu.pritadex.sonoview;

import edu.pritadex.commons.suite.SuiteManager;
import edu.pritadex.sonoview.display.SonogramDataModel;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;

/**
 * Test helper: starts SonoView the way the suite's launcher does, on a private copy of the sample
 * knowledgebase, and answers the option panes the program opens; keys, menu items and buttons as a user
 * reaches them.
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
		waitFor(() -> slicesFilled() && loaderDone(), 30000);
		onEdt(() -> {
		});
		return app;
	}

	/** True once the sonogram loader, extra rows included, has finished; its last change then follows on the event thread. */
	static boolean loaderDone() {
		try {
			Field f = SonogramDataModel.class.getDeclaredField("loader");
			f.setAccessible(true);
			SwingWorker<?, ?> loader = (SwingWorker<?, ?>) f.get(SonoViewManager.getInstance().mainFrame.view.getModel());
			return loader == null || loader.isDone();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** True once every time row of the main view holds its station sonograms. */
	public static boolean slicesFilled() {
		var model = SonoViewManager.getInstance().mainFrame.view.getModel();
		if (model == null) return false;
		for (var slice : model.slices)
			if (slice == null) return false;
		return true;
	}

	/** The program's logger, held: the log manager keeps loggers only weakly. */
	public static final Logger LOG = Logger.getLogger("edu.pritadex");

	/** Collects the messages logged at the level or above into the builder until the handler is removed from LOG. */
	public static Handler collectLog(Level level, StringBuilder into) {
		Handler h = new Handler() {
			@Override
			public void publish(LogRecord r) {
				if (r.getLevel().intValue() >= level.intValue()) into.append(r.getMessage()).append('\n');
			}
			@Override
			public void flush() {
			}
			@Override
			public void close() {
			}
		};
		LOG.addHandler(h);
		return h;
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

	public static SonoViewManager manager() {
		return SonoViewManager.getInstance();
	}

	public static SonoViewConfiguration config() {
		return SonoViewSettings.getInstance().configuration;
	}

	public static long ms(String isoInstant) {
		return Instant.parse(isoInstant).toEpochMilli();
	}

	/** Runs the action a key stroke ("ctrl DOWN") is bound to in the frame's root pane, as a key press does. */
	public static void key(JFrame frame, String stroke) throws Exception {
		onEdt(() -> {
			var root = frame.getRootPane();
			Object name = root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).get(KeyStroke.getKeyStroke(stroke));
			root.getActionMap().get(name).actionPerformed(new ActionEvent(root, ActionEvent.ACTION_PERFORMED, stroke));
		});
	}

	/** The item with the text in the frame's menus and their submenus. */
	public static AbstractButton menuItem(JFrame frame, String text) {
		for (AbstractButton b : menuButtons(frame.getJMenuBar()))
			if (text.equals(b.getText()) && !(b instanceof JMenu)) return b;
		throw new AssertionError("no menu item " + text);
	}

	/** The frame's menu item with the accelerator, as the key press would find it. */
	public static JMenuItem accelerator(JFrame frame, String stroke) {
		for (AbstractButton b : menuButtons(frame.getJMenuBar()))
			if (b instanceof JMenuItem && KeyStroke.getKeyStroke(stroke).equals(((JMenuItem) b).getAccelerator())) return (JMenuItem) b;
		throw new AssertionError("no accelerator " + stroke);
	}

	private static java.util.List<AbstractButton> menuButtons(Container c) {
		java.util.List<AbstractButton> out = new java.util.ArrayList<>();
		java.awt.Component[] children = c instanceof JMenu ? ((JMenu) c).getMenuComponents() : c.getComponents();
		for (java.awt.Component child : children) {
			if (child instanceof AbstractButton) out.add((AbstractButton) child);
			if (child instanceof Container) out.addAll(menuButtons((Container) child));
		}
		return out;
	}

	public static AbstractButton button(Container c, String text) {
		for (AbstractButton b : findAll(c, AbstractButton.class))
			if (text.equals(b.getText())) return b;
		throw new AssertionError("no button " + text);
	}

	/** What a test does while dialogs are answered. */
	public interface Action {
		void run() throws Exception;
	}

	/**
	 * Runs the action while answering the dialogs that open: the first one is handed to fill (may be
	 * null), then its button with the given text (null: none) is pressed; later ones get "OK". Texts of
	 * option panes are collected in messages (may be null). When fill fails or a button is missing, the
	 * dialog gets "Cancel" or is closed, and the failure is thrown.
	 */
	public static void answer(Consumer<JDialog> fill, String button, StringBuilder messages, Action action) throws Exception {
		Set<Window> done = new HashSet<>();
		Throwable[] failed = new Throwable[1];
		Timer timer = new Timer(100, e -> {
			for (Window w : Window.getWindows()) {
				if (!(w instanceof JDialog) || !w.isShowing() || !done.add(w)) continue;
				JOptionPane pane = find(w, JOptionPane.class);
				if (pane != null && pane.getMessage() instanceof String && messages != null) messages.append(pane.getMessage()).append('\n');
				boolean first = done.size() == 1;
				String text = first ? button : "OK";
				try {
					if (first && fill != null) fill.accept((JDialog) w);
				} catch (Throwable t) {
					failed[0] = t;
					text = "Cancel";
				}
				if (text == null) continue;
				AbstractButton pressed = null;
				for (AbstractButton b : findAll(w, AbstractButton.class))
					if (pressed == null && text.equals(b.getText())) pressed = b;
				if (pressed != null) pressed.doClick();
				else {
					if (failed[0] == null) failed[0] = new AssertionError("no button " + text);
					w.dispose();
				}
			}
		});
		timer.start();
		try {
			action.run();
		} finally {
			timer.stop();
		}
		if (failed[0] instanceof Error) throw (Error) failed[0];
		if (failed[0] != null) throw new AssertionError(failed[0]);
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
