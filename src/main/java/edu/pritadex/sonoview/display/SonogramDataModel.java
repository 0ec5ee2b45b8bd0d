package edu.pritadex.sonoview.display;

import edu.pritadex.commons.model.SNS;
import edu.pritadex.commons.ui.ObservableModel;
import edu.pritadex.commons.ui.Selection;
import edu.pritadex.commons.ui.sonogram.StationSonogram;
import edu.pritadex.commons.util.Log;
import edu.pritadex.commons.util.TimeFormatter;
import edu.pritadex.sonoview.SonoViewManager;

import java.awt.Cursor;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Container that holds the data for all station sonograms that belong to one
 * specific time range, i.e. the main purpose is to coalesce all notifications
 * about data changes into a single state change notification to reduce the
 * number of redraw operations. It is organized into several time slices that
 * are used as a container for all station sonograms that belong to one specific
 * time range. This is used as a storage backend for the sonogram display.
 */
public class SonogramDataModel extends ObservableModel {

	/** Time slices */
	public final TraceGroup[] slices;
	
	/** Range of the data */
	public final Selection timeRangeModel;
	
	/** Station used */
	final SNS[] stations;

	/** Data access for trace generation */
	private final TraceFactory dataSource;

	/** Extra slices to load after the end of the selected range */
	private final int extraSlices;

	/** Number of milliseconds to overlap the period end/start */
	final long overlap;

	/** Loader */
	private LoadWorker loader = null;
	
	/** The loading indicator */
	boolean loading = false;

	/**
	 * Create new sonogram model
	 * 
	 * @param stations
	 *            stations to load
	 * @param timeRangeModel
	 *            time range backend
	 * @param dataSource
	 *            data source
	 * @param extraSlices
	 *            extra slices to load after the selected range
	 * @param overlap
	 *            overlap between neighbouring slices in milliseconds
	 */
	public SonogramDataModel(SNS[] stations, Selection timeRangeModel, TraceFactory dataSource, int extraSlices,
			long overlap) {
		
		long slotCount = timeRangeModel.getDuration() / timeRangeModel.getStepMs();

		if (slotCount > Integer.MAX_VALUE) {
			throw new IllegalArgumentException(
					"extend of time range model contains more sonograms than an array could handle");
		}

		this.stations = stations;
		this.extraSlices = extraSlices > 0 ? extraSlices : 0;
		this.overlap = overlap > 0 ? overlap : 0;
		
		slices = new TraceGroup[Math.max(1, (int) slotCount)];
		this.dataSource = dataSource;
		this.timeRangeModel = timeRangeModel;

		this.timeRangeModel.addChangeListener(new ChangeListener() {

			@Override
			public final void stateChanged(ChangeEvent e) {
				reload();
			}
		});

		reload();
	}

	@Override
	public String toString() {
		return "%s: %s".formatted(getClass().getSimpleName(), TimeFormatter.formatSelection(timeRangeModel));
	}
	
	/**
	 * Empties the entire data set
	 */
	final void reset() {
		Arrays.fill(slices, null);
		fireChanged();
	}

	/**
	 * Cancel the data loading
	 */
	public final void cancelLoading() {
		if (loader != null) {
			loader.cancel(true);
			loader = null;
		}
	}

	/**
	 * Trigger sonogram data reload based on
	 * the current time range model
	 */
	final void reload() {
		
		// Stop any previous work
		if (loader != null) {
			loader.cancel(false);
			loader = null;
		}

		long time = timeRangeModel.getStart();
		long step = timeRangeModel.getDuration() / slices.length;

		// Create a slot list containing
		// a specification of all slots we are interested in
		List<TimeSlot> todo = new LinkedList<TimeSlot>();
		for (int i = 0; i < slices.length + extraSlices; i++) {
			todo.add(new TimeSlot(i, time, step + overlap, overlap));
			time += step;
		}

		loader = new LoadWorker(todo, dataSource);
		
		SonoViewManager.getInstance().mainFrame.getContentPane()
				.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		loading = true;

		Log.debug(getClass(), "updateData(): starting worker (timeRangeModel=" + timeRangeModel.toString() + ")");
		loader.execute();
	}

	/**
	 * Utility class that provides the source configuration to generate the
	 * sonogram image for a station
	 */
	final class TimeSlot {

		public final int index;
		public final long startTime;
		public final long length;
		private long overlap;
		public final TraceGroup data;

		/**
		 * Create a slot configuration to be passed to the sonogram
		 * background processing worker
		 * 
		 * @param index
		 *            index of the slice
		 * @param startTime
		 *            start time
		 * @param length
		 *            length of the slice, including the overlap
		 * @param overlap
		 *            overlap with the following slice
		 */
		public TimeSlot(int index, long startTime, long length, long overlap) {
			this.index = index;
			this.startTime = startTime;
			this.length = length;
			this.overlap = overlap;
			data = new TraceGroup(startTime, length, overlap);
		}
	}

	/**
	 * Background worker that loads the traces of each slot and publishes
	 * every slot as soon as it is complete.
	 */
	final class LoadWorker extends SwingWorker<List<TimeSlot>, TimeSlot> {

		private final List<TimeSlot> slots;
		private final TraceFactory source;

		/**
		 * Create new worker object and feed it with data computation requests
		 * 
		 * @param slots
		 *            slot specification the worker will complete
		 * @param source
		 *            data access
		 */
		LoadWorker(List<TimeSlot> slots, TraceFactory source) {
			this.slots = slots;
			this.source = source;
		}

		@Override
		protected final void process(List<TimeSlot> chunks) {

			// Check whether the request has been cancelled
			// Avoids calling fire change multiple times
			if (isCancelled() || isDone() || chunks.size() == 0) {
				return;
			}

			// Note: since there might be more chunks, we just
			// update all of them
			for (TimeSlot slot : chunks) {
				if (slot.index < slices.length) {
					slices[slot.index] = slot.data;
				}
				else if (loading) {
					SonoViewManager.getInstance().mainFrame.getContentPane()
							.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					loading = false;
				}
			}

			Log.debug(getClass(), "worker.process(): processed partial results");
			fireChanged();
		}

		@Override
		protected final void done() {

			SonoViewManager.getInstance().mainFrame.getContentPane()
					.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			loading = false;

			// Do not finalize when cancelled
			if (isCancelled()) {
				return;
			}

			try {

				// Update all data slots and call it a day

				List<TimeSlot> result = null;
				try {
					result = get();
				} catch (Exception e) {
					throw e;
				}

				if (result != null) {
					for (TimeSlot slot : get()) {
						if (slot.index < slices.length) {
							slices[slot.index] = slot.data;
						}
					}
				}

				Log.debug(getClass(), "worker.done(): updated results");
				fireChanged();
			} catch (InterruptedException e) {
				Log.warn(SonogramDataModel.this.getClass(),
						"Data loading interupted: computation was interrupted", e);
				reset();
			} catch (ExecutionException e) {
				Log.error(SonogramDataModel.this.getClass(),
						"Data loading interupted: computation execution error", e);
				reset();
			}
		}

		@Override
		protected final List<TimeSlot> doInBackground() throws Exception {

			Log.debug(getClass(), "worker.doInBackground(): worker running");

			for (TimeSlot slot : slots) {

				if (isCancelled()) {
					break;
				}

				for (SNS station : stations) {

					StationSonogram sonogram = source.createStationSonogram(slot.startTime, slot.length, station);

					if (sonogram != null) {
						sonogram.setSource(station);
						slot.data.traces.add(sonogram);
					}
				}

				publish(slot);
			}

			Log.debug(getClass(), "worker.doInBackground(): worker finished");

			return slots;
		}
	}
}
