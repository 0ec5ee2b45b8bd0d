// Stand-in for the suite's shared library: logging with an optional message dialog for the user.
package edu.pritadex.commons.util;

import java.awt.GraphicsEnvironment;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Writes through java.util.logging under the caller's class name (debug is FINE, so hidden unless
 * the logging configuration enables it). With show set, the message also opens a dialog unless
 * the environment is headless.
 */
public final class Log {

	private Log() {
	}

	/** True when debug messages are written. */
	public static boolean isEnabled() {
		return Logger.getLogger("edu.pritadex").isLoggable(Level.FINE);
	}

	public static void debug(Class<?> source, String message) {
		write(source, Level.FINE, message, null);
	}

	public static void info(Class<?> source, String message) {
		write(source, Level.INFO, message, null);
	}

	public static void info(Class<?> source, String message, boolean show) {
		write(source, Level.INFO, message, null);
		show(message, "Information", JOptionPane.INFORMATION_MESSAGE, show);
	}

	public static void warn(Class<?> source, String message) {
		write(source, Level.WARNING, message, null);
	}

	public static void warn(Class<?> source, String message, boolean show) {
		write(source, Level.WARNING, message, null);
		show(message, "Warning", JOptionPane.WARNING_MESSAGE, show);
	}

	public static void warn(Class<?> source, String message, Throwable cause) {
		write(source, Level.WARNING, message, cause);
	}

	public static void error(Class<?> source, String message, boolean show) {
		write(source, Level.SEVERE, message, null);
		show(message, "Error", JOptionPane.ERROR_MESSAGE, show);
	}

	public static void error(Class<?> source, String message, Throwable cause) {
		write(source, Level.SEVERE, message, cause);
	}

	/** One stack frame as "class.method(file:line)". */
	public static String format(StackTraceElement e) {
		return e.getClassName() + "." + e.getMethodName() + "(" + e.getFileName() + ":" + e.getLineNumber() + ")";
	}

	private static void write(Class<?> source, Level level, String message, Throwable cause) {
		Logger.getLogger(source.getName()).log(level, message, cause);
	}

	private static void show(String message, String title, int type, boolean show) {
		if (!show || GraphicsEnvironment.isHeadless()) {
			return;
		}
		Runnable r = () -> JOptionPane.showMessageDialog(null, message, title, type);
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}
	}
}
