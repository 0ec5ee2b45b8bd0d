// Stand-in for the suite: the host's shared state (knowledgebase, traces, events, global event window, flags).
package edu.pritadex.commons.suite;

import edu.pritadex.commons.model.knowledgebase.Knowledgebase;
import edu.pritadex.commons.resamplingmodes.ResamplingModes;
import edu.pritadex.commons.ui.Selection;
import edu.pritadex.commons.ui.tutorial.TutorialModel;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public final class SuiteManager {
	public static final SuiteManager INSTANCE = new SuiteManager();

	private Knowledgebase knowledgebase;
	private TraceProvider traceProvider;
	private EventFileManager eventFileManager;
	private final EventWindowModel globalEventWindowModel = new EventWindowModel();
	private final List<ChangeListener> dataChangeListeners = new CopyOnWriteArrayList<>();
	/** the time range the sonogram view shows, as last published */
	private Selection sonoViewTimeModel;
	private TutorialModel tutorialModel;
	private boolean hypoLineRunning;
	private boolean experimental;

	private SuiteManager() {
	}

	/**
	 * Loads the knowledgebase of the folder with its traces and events, and puts the global event
	 * window at the campaign start with the first selection length of the campaign's scale.
	 */
	public void load(File folder, boolean experimental) throws IOException {
		knowledgebase = new Knowledgebase(folder);
		traceProvider = new TraceProvider(knowledgebase.folder);
		eventFileManager = new EventFileManager(knowledgebase.folder);
		globalEventWindowModel.start = knowledgebase.settings.getCampaignEpochStart();
		globalEventWindowModel.length = ResamplingModes.forMode(knowledgebase.settings.getResamplingMode()).lengthForIndex(0);
		this.experimental = experimental;
	}

	public Knowledgebase getKnowledgebase() {
		return knowledgebase;
	}

	public TraceProvider getTraceProvider() {
		return traceProvider;
	}

	public EventFileManager getEventFileManager() {
		return eventFileManager;
	}

	public EventWindowModel getGlobalEventWindowModel() {
		return globalEventWindowModel;
	}

	public void addDataChangeListener(ChangeListener l) {
		dataChangeListeners.add(l);
	}

	public void removeDataChangeListener(ChangeListener l) {
		dataChangeListeners.remove(l);
	}

	/** tells every data-change listener that the suite's data changed */
	public void fireDataChanged() {
		ChangeEvent e = new ChangeEvent(this);
		for (ChangeListener l : dataChangeListeners)
			l.stateChanged(e);
	}

	public void setSonoViewTimeModel(Selection timeModel) {
		sonoViewTimeModel = timeModel;
	}

	public void registerTutorialModel(TutorialModel model) {
		tutorialModel = model;
	}

	public boolean isHypoLineRunning() {
		return hypoLineRunning;
	}

	public void setHypoLineRunning(boolean running) {
		hypoLineRunning = running;
	}

	public boolean isExperimental() {
		return experimental;
	}
}
