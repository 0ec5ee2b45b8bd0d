// Stand-in for the suite's shared library: the "About" box.
package edu.pritadex.commons.ui;

import java.awt.Component;
import java.awt.Frame;

import javax.swing.JOptionPane;

public final class AboutDialog {
	private AboutDialog() {
	}

	/** Shows the parent window's title with the Java runtime and system it runs on. */
	public static void showDialog(Component parent) {
		String title = ((Frame) parent).getTitle().trim();
		String text = title + "\n\nJava " + System.getProperty("java.version") + " ("
				+ System.getProperty("java.vendor") + ")\n" + System.getProperty("os.name") + " "
				+ System.getProperty("os.version") + " " + System.getProperty("os.arch");
		JOptionPane.showMessageDialog(parent, text, "About " + title, JOptionPane.INFORMATION_MESSAGE);
	}
}
