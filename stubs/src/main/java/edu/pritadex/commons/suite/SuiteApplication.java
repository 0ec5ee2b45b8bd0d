// Stand-in for the suite: what the host asks of a plug-in application.
package edu.pritadex.commons.suite;

public interface SuiteApplication {
	/** builds and shows the application; called on the event thread */
	void initialize();

	/** false once the application has been closed */
	boolean isRunning();
}
