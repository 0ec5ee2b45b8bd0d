// Stand-in for the suite's HypoLine launcher: launching only marks HypoLine as running.
package edu.pritadex.commons.ui;

import edu.pritadex.commons.suite.SuiteManager;

public final class HypoLineLauncher {
	private static final HypoLineLauncher INSTANCE = new HypoLineLauncher();

	public final Runnable launchTask = () -> SuiteManager.INSTANCE.setHypoLineRunning(true);

	private HypoLineLauncher() {
	}

	public static HypoLineLauncher getInstance() {
		return INSTANCE;
	}
}
