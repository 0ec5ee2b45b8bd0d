// Stand-in for the suite's start: loads a knowledgebase, runs SonoView in it and ends the process after its Exit.
package edu.pritadex.commons.suite;

import edu.pritadex.sonoview.SonoViewApplication;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.SwingUtilities;

public final class SuiteLauncher {
	private SuiteLauncher() {
	}

	/** Usage: SuiteLauncher KNOWLEDGEBASE_FOLDER [--experimental] */
	public static void main(String[] args) throws Exception {
		String folder = null;
		boolean experimental = false;
		for (String a : args) {
			if (a.equals("--experimental"))
				experimental = true;
			else
				folder = a;
		}
		if (folder == null) {
			System.err.println("Usage: SuiteLauncher KNOWLEDGEBASE_FOLDER [--experimental]");
			System.exit(2);
		}
		// before anything reads SonoViewSettings, whose configurations read the knowledgebase
		SuiteManager.INSTANCE.load(new File(folder), experimental);
		SuiteApplication app = new SonoViewApplication();
		SwingUtilities.invokeAndWait(app::initialize);
		// Exit stores the settings and disposes the frames: once a window has closed and the application
		// has stopped, the process ends, whatever window (Help) still shows.
		Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
			if (e.getID() == WindowEvent.WINDOW_CLOSED && !app.isRunning())
				System.exit(0);
		}, AWTEvent.WINDOW_EVENT_MASK);
	}
}
