/*
 * Starts and stops the SonoView module inside the suite. initialize creates the SonoViewManager,
 * points both stored configurations at the current knowledgebase and loads them, rebuilds the
 * sonogram, then restores each window's saved size and position before showing the main frame.
 * Only after the windows are set up does it register the manager's listeners for suite data
 * changes and global event window changes. shutdown closes the manager and clears it, and
 * isRunning reports false whenever no manager exists.
 */
package edu.pritadex.sonoview;

import edu.pritadex.commons.suite.SuiteManager;
import edu.pritadex.commons.suite.SuiteApplication;
import edu.pritadex.commons.suite.EventWindowModel;
import edu.pritadex.commons.ui.WindowUtils;

/**
 * SonoViewApplication is the main app for the Sonogram viewer module.
 */
public final class SonoViewApplication implements SuiteApplication {

	private SonoViewManager app = null;
	
	public final String getName() {
		return "SonoView";
	}

	public final void initialize() {
		
		app = new SonoViewManager();

		// launch the application at the
		// state where it was last left.
		
		final SonoViewConfiguration configuration = 
			SonoViewManager.getSonoViewConfigStore().configuration;
		// The folder is refreshed before load so the file is read from the current knowledgebase,
		// not the one current when the configuration object was created.
		configuration.updateKnowbaseFolder();
		configuration.load();
		
		final SonoDetConfiguration detConfiguration = 
			SonoViewManager.getSonoViewConfigStore().detectionConfiguration;
		detConfiguration.updateKnowbaseFolder();
		detConfiguration.load();
		
		app.rebuildSonogram(true);
		
		// set last state for all the windows
		
		app.mainFrame.setPreferredSize(configuration.getMainFrameSize());
		app.mainFrame.setSize(configuration.getMainFrameSize());
		app.mainFrame.setLocation(configuration.getMainFramePosition());
		// Called after the stored size and location are applied, so it acts on the restored
		// bounds.
		WindowUtils.fitToScreen(app.mainFrame);
		
		app.traceViewController.view.setPreferredSize(configuration.getTraceFrameSize());
		app.traceViewController.view.setSize(configuration.getTraceFrameSize());
		app.traceViewController.view.setLocation(configuration.getTraceFramePosition());
		WindowUtils.fitToScreen(app.traceViewController.view);
		
		app.eventListFrame.setPreferredSize(configuration.getListFrameSize());
		app.eventListFrame.setSize(configuration.getListFrameSize());
		app.eventListFrame.setLocation(configuration.getListFramePosition());
		WindowUtils.fitToScreen(app.eventListFrame);
		
		// show the main frame
		
		app.mainFrame.setVisible(true);
		// Menu state is updated only after the frame is shown and the configurations are loaded.
		app.mainFrame.updateMenuState();
		
		// Only the event list follows a stored open flag; the spectra and inspector frames below
		// get their bounds but are not made visible here.
		app.eventListFrame.setVisible(configuration.isEventListOpen());
		
		app.spectraFrame.setSize(configuration.getSpectraFrameSize());
		app.spectraFrame.setLocation(configuration.getSpectraFramePosition());
		
		app.inspectorFrame.setSize(detConfiguration.getInspectorFrameSize());
		app.inspectorFrame.setLocation(detConfiguration.getInspectorFramePosition());
		app.inspectorFrame.patternTester.loadConfiguration();
		app.inspectorFrame.patternWriter.loadPatternPath();
		app.inspectorFrame.multiPatternWriter.restorePathField();
		
		// listen to the global
		// events from the framework.
		
		SuiteManager.INSTANCE.addDataChangeListener(app.dataChangeListener);
		final EventWindowModel
		globalEventModel = SuiteManager.INSTANCE.getGlobalEventWindowModel();
		
		globalEventModel.addPropertyChangeListener(app.spectraFrame.model.listener);
		globalEventModel.addPropertyChangeListener(app.eventWindowListener);
	}
	
	public final void shutdown() {
		// A second call finds app null and only reassigns null.
		if (app != null)
			app.close();
		app = null;
	}

	public final boolean isRunning() {
		// With no manager, from before initialize or after shutdown, the module reports not
		// running.
		if (app == null) return false;
		return app.active;
	}

}
