/*
 * Creates the sonogram main window and its companion frames, binds keyboard shortcuts to three of
 * them, and keeps the sonogram's time selection in step with the suite's global event window.
 * rebuildSonogram builds a new SonogramDataModel and SonoViewSelection from the knowledge base and
 * the stored configuration. Changes to that selection are copied into the global EventWindowModel
 * by pushSelectionToSuite, while eventWindowListener carries the window's start back into the view
 * and the trace display. close records frame geometry and the selection in the settings, stores
 * them and disposes every frame.
 */
package edu.pritadex.sonoview;

import edu.pritadex.commons.detection.Detection;
import edu.pritadex.commons.detection.SonoViewDetection;
import edu.pritadex.commons.detection.SonoViewPick;
import edu.pritadex.commons.model.SNS;
import edu.pritadex.commons.model.knowledgebase.CampaignKnowledge;
import edu.pritadex.commons.model.knowledgebase.StationsKnowledge;
import edu.pritadex.commons.resamplingmodes.ResamplingModes;
import edu.pritadex.commons.resamplingmodes.ResamplingScale;
import edu.pritadex.commons.suite.EventWindowModel;
import edu.pritadex.commons.suite.SuiteManager;
import edu.pritadex.commons.ui.ObservableModel;
import edu.pritadex.commons.ui.Selection;
import edu.pritadex.commons.ui.TimeSelection;
import edu.pritadex.commons.util.Log;
import edu.pritadex.commons.util.TimeFormatter;
import edu.pritadex.commons.util.TimeGrid;
import edu.pritadex.sonoview.config.EventListFrame;
import edu.pritadex.sonoview.config.HelpFrame;
import edu.pritadex.sonoview.config.MainFrame;
import edu.pritadex.sonoview.config.ShortcutBinder;
import edu.pritadex.sonoview.display.SonogramDataModel;
import edu.pritadex.sonoview.detectors.pattern.PatternGeneratorFrame;
import edu.pritadex.sonoview.spectra.SpectraFrame;
import edu.pritadex.sonoview.traceview.ScopeDisplay;
import edu.pritadex.sonoview.display2.TraceViewFrame;

import java.awt.EventQueue;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public final class SonoViewManager extends ObservableModel
{
    /**
     * Set by the constructor, so getInstance returns the most recently constructed manager and
     * null before any exists; Sonogram tests it for null to decide whether to read settings.
     */
    private static SonoViewManager instance;
    public final MainFrame mainFrame;
    public final ScopeDisplay traceViewController;
    public final HelpFrame helpFrame;
    public final EventListFrame eventListFrame;
    public final PatternGeneratorFrame inspectorFrame;
    public final SpectraFrame spectraFrame;
    /**
     * Cleared by close once shutdown has begun.
     */
    boolean active = true;
    /**
     * Set through setCurrentPattern; saveTraceState writes into it only when it is a
     * SonoViewDetection.
     */
    public Detection currentPattern = null;

    public SonoViewManager() {
        // Assigned before any frame is built, so code run by the frame constructors that calls
        // getInstance already gets this object, though its final fields are still null at that
        // point.
        SonoViewManager.instance = this;
        this.mainFrame = new MainFrame();
        this.traceViewController = new ScopeDisplay();
        this.helpFrame = new HelpFrame();
        this.eventListFrame = new EventListFrame();
        this.inspectorFrame = new PatternGeneratorFrame();
        this.spectraFrame = new SpectraFrame();
        // The binder gets the main, trace and list frames, and the same three are bound below; the
        // help, inspector and spectra frames get no shortcuts here.
        final ShortcutBinder shortcutBinder = new ShortcutBinder(this.mainFrame, this.traceViewController, this.eventListFrame);
        shortcutBinder.bindShortcuts(this.mainFrame);
        shortcutBinder.bindShortcuts(this.traceViewController.view);
        shortcutBinder.bindShortcuts(this.eventListFrame);
    }

    public static SonoViewManager getInstance() {
        return SonoViewManager.instance;
    }

    public static SonoViewSettings getSonoViewConfigStore() {
        return SonoViewSettings.getInstance();
    }

    public static SonogramFactory getSonogramFactory() {
        return SonogramFactory.getInstance();
    }

    /**
     * Returns at once while the main frame is hidden, and the main frame is hidden as the last
     * step, so a second call does nothing. EXIT is fired before any frame is disposed, and
     * geometry is read before the disposes that follow it.
     */
    public final void close() {
        if (!this.mainFrame.isVisible()) {
            return;
        }
        this.firePropertyChange("EXIT", null, null);
        this.active = false;
        SuiteManager.INSTANCE.removeDataChangeListener(this.dataChangeListener);
        final SonoViewConfiguration config = SonoViewSettings.getInstance().configuration;
        config.setMainFrameSize(this.mainFrame.getSize());
        config.setMainFramePosition(this.mainFrame.getLocation());
        final TraceViewFrame traceFrame = this.traceViewController.view;
        config.setTraceFrameSize(traceFrame.getSize());
        config.setTraceFramePosition(traceFrame.getLocation());
        config.setTraceViewOpen(traceFrame.isVisible());
        config.setListFramePosition(this.eventListFrame.getLocation());
        config.setListFrameSize(this.eventListFrame.getSize());
        config.setEventListOpen(this.eventListFrame.isVisible());
        config.setSpectraFramePosition(this.spectraFrame.getLocation());
        config.setSpectraFrameSize(this.spectraFrame.getSize());
        final Selection sel = this.mainFrame.view.selectionModel;
        config.setSelectionStart(sel.getStart());
        config.setSelectionLength(sel.getDuration());
        // Only a SonoViewSelection carries a pick; for other selection types the configuration
        // keeps whatever pick it already held.
        if (sel instanceof SonoViewSelection) {
            config.setSelectionPick(((SonoViewSelection)sel).pick);
        }
        final SonoDetConfiguration detConfig = SonoViewSettings.getInstance().detectionConfiguration;
        detConfig.setInspectorFramePosition(this.inspectorFrame.getLocation());
        detConfig.setInspectorFrameSize(this.inspectorFrame.getSize());
        traceFrame.setVisible(false);
        traceFrame.dispose();
        this.eventListFrame.setVisible(false);
        this.eventListFrame.dispose();
        this.inspectorFrame.setVisible(false);
        this.inspectorFrame.dispose();
        this.spectraFrame.setVisible(false);
        this.spectraFrame.dispose();
        // The detection configuration is stored before the main configuration, and both are stored
        // before the main frame is hidden.
        SonoViewSettings.getInstance().detectionConfiguration = detConfig;
        SonoViewSettings.getInstance().detectionConfiguration.store();
        SonoViewSettings.getInstance().setConfiguration(config, true);
        SonoViewSettings.getInstance().configuration.store();
        this.mainFrame.setVisible(false);
        this.mainFrame.dispose();
    }

    /**
     * Rebuilds from live state rather than from the saved configuration, then refreshes the menus
     * for the new data; dataChangeListener calls it.
     */
    final void onDataChanged() {
        this.rebuildSonogram(false);
        this.mainFrame.updateMenuState();
    }

    /**
     * Copies the main view's selection start and duration into the global event window and clears
     * its anchor time and label, because the selection carries neither. The debug block runs only
     * with logging enabled and does not change state.
     */
    public final void pushSelectionToSuite() {
        if (Log.isEnabled()) {
            Log.debug(this.getClass(), "EW_DEBUG pushSelectionToSuite: %s length = %.2f s".formatted(TimeFormatter.format(this.mainFrame.view.selectionModel.getStart()), 0.001 * this.mainFrame.view.selectionModel.getDuration()));
            final StringBuilder sb = new StringBuilder("Stack trace:\n");
            // Stack element 0 is skipped; elements 1 to 6 are appended and the text is logged once
            // num reaches 7, so a stack shorter than seven elements logs nothing here.
            int num = 0;
            for (final StackTraceElement el : Thread.currentThread().getStackTrace()) {
                if (num > 0) {
                    sb.append("\tEW_DEBUG " + num + ":" + Log.format(el) + "\n");
                }
                ++num;
                if (num == 7) {
                    sb.append(" [...]");
                    Log.debug(this.getClass(), sb.toString());
                }
            }
            Log.debug(this.getClass(), "EW_DEBUGH: Number of listeners:" + SuiteManager.INSTANCE.getGlobalEventWindowModel().getPropertyChangeListeners().length);
        }
        final EventWindowModel windowModel = SuiteManager.INSTANCE.getGlobalEventWindowModel();
        final long start = this.mainFrame.view.selectionModel.getStart();
        final long length = this.mainFrame.view.selectionModel.getDuration();
        // Replace the whole event window at once and announce it with a single "all" event
        final Object[] oldValues = {windowModel.start, windowModel.anchorTime, windowModel.length, windowModel.label};
        windowModel.start = start;
        windowModel.anchorTime = null;
        windowModel.length = length;
        windowModel.label = null;
        windowModel.firePropertyChange("all", oldValues, new Object[]{windowModel.start, windowModel.anchorTime, windowModel.length, windowModel.label});
    }

    /**
     * With true, the selection start, length and pick come from the saved configuration; with
     * false, they come from the global event window and the current selection, and the old model's
     * scroll position is kept.
     */
    final void rebuildSonogram(final boolean useSelectionFromConfig) {
        final SonoViewConfiguration sonoConfig = SonoViewSettings.getInstance().configuration;
        final CampaignKnowledge campaign = SuiteManager.INSTANCE.getKnowledgebase().settings;
        final StationsKnowledge stationsKnowledge = SuiteManager.INSTANCE.getKnowledgebase().snsRegistry;
        final SonogramDataModel oldModel = this.mainFrame.view.getModel();
        if (oldModel != null) {
            // Stops the replaced model from continuing to load, even if the rebuild ends early
            // below.
            oldModel.cancelLoading();
        }
        // With no active stations the main frame gets no model, and no selection is built or
        // pushed.
        if (stationsKnowledge.getAllActiveSNS().length <= 0) {
            Log.debug(this.getClass(), "No SNS stations found. Either no or a corrupt config file was provided.");
            this.mainFrame.setCampaign((SonogramDataModel) null);
            return;
        }
        final var resamplingMode = SuiteManager.INSTANCE.getKnowledgebase().settings.getResamplingMode();
        final ResamplingScale resamplingScale = ResamplingModes.forMode(resamplingMode);
        long milliSecondsPerRow;
        long milliSecondsOverlap;
        // Dynamic values are used as stored. Fixed values were stored for the resampling mode of
        // the saved rate and are scaled to the current mode; a factor of 2 turns 60000 ms per row
        // into 120000 ms. The cast truncates.
        if (sonoConfig.getDynamicSize()) {
            milliSecondsPerRow = sonoConfig.getMilliSecondsPerRowDynamic();
            milliSecondsOverlap = sonoConfig.getOverlapMilliSecondsDynamic();
        }
        else {
            final float oldSamplingRate = sonoConfig.getMilliSecondsPerRowSamplingRate();
            final double scaleFactor = resamplingScale.scaleFactorTo(ResamplingModes.forMode(oldSamplingRate));
            milliSecondsPerRow = (long)(scaleFactor * sonoConfig.getMilliSecondsPerRow());
            milliSecondsOverlap = (long)(scaleFactor * sonoConfig.getOverlapMilliSeconds());
        }
        // The range starts on the row grid and covers at least one screen. For example, 60000 ms
        // per row and 10 displayed rows give 600000 ms, so a shorter campaign still ends 600000 ms
        // after the aligned start.
        final long timeRangeStart = TimeGrid.align(campaign.getCampaignEpochStart(), milliSecondsPerRow);
        final long durationDisplayed = milliSecondsPerRow * sonoConfig.getDynAwareDisplayedRows();
        final long timeRangeEnd = Math.max(timeRangeStart + durationDisplayed, campaign.getCampaignEpochEnd());
        long visibleStart = timeRangeStart;
        long selectionStart;
        if (useSelectionFromConfig) {
            selectionStart = SonoViewSettings.getInstance().configuration.getSelectionStart();
        }
        else {
            selectionStart = SuiteManager.INSTANCE.getGlobalEventWindowModel().start;
        }
        // The selection moves the visible start only when it lies strictly inside the range; a
        // start equal to either end, or outside it, keeps the range start.
        if (selectionStart > timeRangeStart && selectionStart < timeRangeEnd) {
            visibleStart = selectionStart;
        }
        final long alignedStart = TimeGrid.align(visibleStart, milliSecondsPerRow);
        final TimeSelection etm = new TimeSelection(alignedStart, durationDisplayed, timeRangeStart, timeRangeEnd, milliSecondsPerRow);
        final SonogramDataModel model = new SonogramDataModel(stationsKnowledge.getAllActiveSNS(), etm, SonogramFactory.createProvider(), sonoConfig.getDynAwarePrefetchedRows(), milliSecondsOverlap);
        // Overrides the aligned start computed above so a live rebuild does not scroll the view.
        if (oldModel != null && !useSelectionFromConfig) {
            model.timeRangeModel.setStartMs(oldModel.timeRangeModel.getStart());
        }
        // Every change to the model republishes its time range model to the suite.
        model.addChangeListener(new ChangeListener() {
            @Override
            public final void stateChanged(final ChangeEvent evt) {
                SuiteManager.INSTANCE.setSonoViewTimeModel(model.timeRangeModel);
            }
        });
        this.mainFrame.setCampaign(model);
        // The start and length given here are replaced below, before any listener is attached.
        final SonoViewSelection selectionModel = new SonoViewSelection(visibleStart, SuiteManager.INSTANCE.getGlobalEventWindowModel().length, 0L, Long.MAX_VALUE, 1L);
        // A rebuild from live data keeps the global event window and the current pick.
        final Selection oldSelection = this.mainFrame.view.selectionModel;
        // From the configuration on a startup rebuild; otherwise the pick of the current
        // selection, or null when that selection is not a SonoViewSelection.
        final SonoViewPick selectedPick = useSelectionFromConfig ? sonoConfig.getSelectionPick() : (oldSelection instanceof SonoViewSelection) ? ((SonoViewSelection) oldSelection).pick : null;
        final long selectionLength = useSelectionFromConfig ? sonoConfig.getSelectionLength() : SuiteManager.INSTANCE.getGlobalEventWindowModel().length;
        // In both branches the new duration comes from this index through lengthForIndex;
        // selectionLength only fixes the pick's relative position.
        final int selectedIdx = sonoConfig.getSelectionLengthIndex();
        // Without a pick, or with a length of zero, the start is kept and only the length
        // changes. Otherwise the length is nonzero, so the division below is defined.
        if (selectedPick == null || selectionLength == 0L) {
            selectionModel.setStartMs(selectionStart);
            selectionModel.pick = selectedPick;
            selectionModel.setDuration(resamplingScale.lengthForIndex(selectedIdx));
        }
        else {
            // Keep the pick at the same relative position within the rescaled selection
            final double selectionPos = (double)(selectedPick.getTimeMs() - selectionStart) / selectionLength;
            selectionModel.setStartMs(selectedPick.getTimeMs() - (long)(selectionPos * resamplingScale.lengthForIndex(selectedIdx)));
            selectionModel.pick = selectedPick;
            selectionModel.setDuration(resamplingScale.lengthForIndex(selectedIdx));
        }
        // The selection is installed before its change listener is attached, so the setup calls
        // above push nothing, and the single explicit push below publishes the final state.
        this.mainFrame.setTimeline(selectionModel);
        selectionModel.addChangeListener(new ChangeListener() {
            @Override
            public final void stateChanged(final ChangeEvent evt) {
                Log.debug(SonoViewManager.class, "SV_DEBUG SonoViewManager.selectionModel changed");
                SonoViewManager.this.pushSelectionToSuite();
            }
        });
        this.pushSelectionToSuite();
        // Calls the resize handler directly with a null event, so that handler has to accept null.
        this.mainFrame.resizeListener.componentResized(null);
    }

    /**
     * Hands the trace display the same Selection object, not a copy, then redraws it.
     */
    public final void syncSelectionToView() {
        final Selection sel = this.mainFrame.view.selectionModel;
        this.traceViewController.selection = sel;
        this.traceViewController.refresh();
    }

    public final boolean isTraceViewVisible() {
        return this.traceViewController.view.isVisible();
    }

    public final void setCurrentPattern(Detection pattern) {
        if (Log.isEnabled()) {
            if (pattern != null) {
                Log.debug(this.getClass(), "SonoView setCurrentPattern ts:%s, len=%.2f s".formatted(TimeFormatter.format(pattern.getStartTimeMs()), pattern.getDurationMs() / 1000.0));
            }
            else {
                Log.debug(this.getClass(), "SonoView setCurrentPattern 'null'");
            }
        }
        this.currentPattern = pattern;
    }

    /**
     * Stores a clone of the trace view's state in the current pattern and saves the event file.
     * For a null pattern, or one of another type, nothing is stored or saved.
     */
    public final void saveTraceState() {
        if (this.currentPattern instanceof SonoViewDetection) {
            ((SonoViewDetection)this.currentPattern).setTraceViewState(this.traceViewController.model.getState().clone());
            SuiteManager.INSTANCE.getEventFileManager().save();
        }
    }

    /**
     * A hidden trace view is shown; one that is already visible only gets the current selection.
     * In both cases the frame is raised in a later event-queue task, after the current event has
     * been handled.
     */
    public final void showTraceView() {
        if (!this.isTraceViewVisible()) {
            this.traceViewController.view.setVisible(true);
            this.mainFrame.repaint();
        }
        else {
            this.syncSelectionToView();
        }
        EventQueue.invokeLater(new Runnable() {
            @Override
            public final void run() {
                final TraceViewFrame frame = SonoViewManager.this.traceViewController.view;
                if (frame != null) {
                    frame.toFront();
                    frame.repaint();
                }
            }
        });
    }

    /**
     * Shows the list if it is hidden and raises it in a later event-queue task, as in
     * showTraceView.
     */
    public final void showEventList() {
        if (!this.eventListFrame.isVisible()) {
            this.eventListFrame.setVisible(true);
        }
        EventQueue.invokeLater(new Runnable() {
            @Override
            public final void run() {
                final EventListFrame frame = SonoViewManager.this.eventListFrame;
                if (frame != null) {
                    frame.toFront();
                    frame.repaint();
                }
            }
        });
    }

    /**
     * The busy flag drops a notification that arrives on the same thread while onDataChanged is
     * still running, so a rebuild cannot start another rebuild. close removes this listener from
     * the suite.
     */
    final ChangeListener dataChangeListener = new ChangeListener() {
        private boolean busy = false;

        @Override
        public final void stateChanged(final ChangeEvent evt) {
            if (!this.busy) {
                this.busy = true;
                SonoViewManager.this.onDataChanged();
                this.busy = false;
            }
        }
    };
    /**
     * Moves the main view's selection to the global window's start and resyncs the trace view.
     * Moving the selection can push back into the suite through pushSelectionToSuite; the busy
     * flag makes any event fired during that call return without acting.
     */
    final PropertyChangeListener eventWindowListener = new PropertyChangeListener() {
        private boolean busy = false;

        @Override
        public final void propertyChange(final PropertyChangeEvent evt) {
            if (!this.busy) {
                this.busy = true;
                SonoViewManager.this.mainFrame.view.selectionModel.setStartMs(SuiteManager.INSTANCE.getGlobalEventWindowModel().start);
                SonoViewManager.this.syncSelectionToView();
                this.busy = false;
            }
        }
    };
    public SNS sns;
}
