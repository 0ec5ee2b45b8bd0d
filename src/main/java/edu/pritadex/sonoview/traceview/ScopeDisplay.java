package edu.pritadex.sonoview.traceview;

import edu.pritadex.commons.model.SNS;
import edu.pritadex.commons.suite.SuiteManager;
import edu.pritadex.commons.ui.Selection;
import edu.pritadex.commons.util.TimeFormatter;
import edu.pritadex.sonoview.display2.TraceViewFrame;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** Minimal TraceView-style display:
 *  a vertical stack of {@link edu.pritadex.sonoview.display2.SnsRowPanel waveform rows}, one per SNS. The
 *  controller has access to a {@link TraceDataStore Trace data store}
 *  which contains the preloaded raw traces and a local frame.
 * */
public class ScopeDisplay {
	/** The local frame **/
	public final TraceViewFrame view;
	/** The traces and their properties to display, organized by SNS **/
	public SectionSet model;
	/** The currently loaded raw trace data to display **/
	TraceDataStore dataStore = null;
	/** The currently selected time range of {@link #dataStore traces} to show **/
	public Selection selection = null;

	// refreshes the display when notified of a change
	private ChangeListener changeListener = new ChangeListener() {
		@Override
		public final void stateChanged(ChangeEvent e) {
			refresh();
		}
	};

	/** Builds the model and the frame, with one section per active SNS. */
	public ScopeDisplay() {
		// The model is built before the frame because the TraceViewFrame constructor reads
		// controller.model to create its footer.
		model = new SectionSet(this);
		view = new TraceViewFrame(this);

		// one section for every active SNS of the knowledgebase
		for (SNS s : SuiteManager.INSTANCE.getKnowledgebase().snsRegistry.getAllActiveSNS())
			model.groups.add(new Section(s, model));
	}

	/** Reloads the traces if the data store doesn't cover the selection, and marks existing traces as invalid in any case. */
	public final void refresh() {
		// A new store is built only when the current one does not cover the selection. The
		// selection must be non-null here, since both covers() and the store constructor
		// dereference it.
		if (dataStore == null || !dataStore.covers(selection))
			dataStore = new TraceDataStore(model.getTraceIds(), selection);

		// Traces are invalidated even when the store is kept, so that a changed filter or
		// selection is picked up on the next load.
		model.invalidateAll();

		// rebuild UI with new data
		view.refreshContent();
		// refreshContent() replaces all rows, so the panel must be laid out again before the new
		// rows show.
		view.revalidate();
	}

	@Override
	public String toString() {
		// The duration is divided by 1000 and truncated to whole seconds.
		String s = " TraceView state:\n" +
				"Selection: " + ((selection == null) ? "null\n" : TimeFormatter.format(selection.getStart()) + " Length: " + (int) (selection.getDuration() / 1000) + " sec\n");

		s += dataStore;
		return s;
	}
}
