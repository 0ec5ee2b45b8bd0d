/*
 * Serves a trace's samples from a Butterworth-filtered copy once setFilter has stored one, and
 * from the unfiltered source trace until then. computeFiltered chooses lowpass, highpass or
 * bandpass depending on which corner frequencies are set, padding the front with a ramp before
 * filtering and cutting it off afterwards. isFilterEnabled reports whether a configured filter
 * slot is active.
 */
package edu.pritadex.sonoview.config;

import edu.pritadex.commons.detection.TraceViewState;
import edu.pritadex.commons.model.TraceData;
import edu.pritadex.commons.util.Log;
import edu.pritadex.sonoview.SonoViewManager;

import java.util.Arrays;

import obspy.FiltUtil;

/** The data of a filtered trace.
 * */
public final class FilteredTrace extends TraceData {

	private static final long serialVersionUID = 8_078_536_111_607_166_803L;
	
	private TraceData source;     // the unfiltered trace
	public float[] filtered = null; // the filtered trace data
	
	public FilteredTrace(TraceData original) {
		super(original);
		this.source = original;
	}
	
	public final float getSample(int i) {
		if (this.filtered != null) {
			return this.filtered[i];
		}
		return this.source.getSample(i);
	}
	
	/**
	 * When filtered, a fresh range copy is returned; copyOfRange pads with zeros past the end.
	 */
	public final float[] getSamples(int i, int n) {
		if (this.filtered != null) {
			return Arrays.copyOfRange(this.filtered, i, i + n);
		}
		return this.source.getSamples(i, n);
	}
	
	/**
	 * A filter slot counts as enabled when its entry in the first row of the configured bands is
	 * positive.
	 */
	public static boolean isFilterEnabled(TraceViewState.FilterType filtyp_) {
		SonoViewManager current = SonoViewManager.getInstance();
		float[][] filts_ = current.getSonoViewConfigStore().configuration.getFilterBands();
		switch (filtyp_) {
			case FIRST: 
				return filts_[0][0] > 0;
			case SECOND: 
				return filts_[0][1] > 0;
			case THIRD: 
				return filts_[0][2] > 0;
			case FOURTH: 
				return filts_[0][3] > 0;
			case FIFTH: 
				return filts_[0][4] > 0;
			default:
				return false;
		}
	}
	
	/** Reevaluate filtered data for given fmin and fmax.
	 * */
	public final void setFilter(float fmin, float fmax) {
		this.filtered = computeFiltered(fmin, fmax);
	}
	
	public final float[] computeFiltered(float fmin, float fmax) {
		// Nyquist is half the source rate, e.g. 25 Hz at 50 Hz sampling.
		if (fmin > this.source.samplingRate / 2) {
			Log.warn(getClass(), "Lower filter frequency is above Nyquist of original trace, therefore no filtering is applied.");
			return this.source.getData();
		}
		if (fmax > this.source.samplingRate / 2) {
			Log.warn(getClass(), "Upper filter frequency is above Nyquist of original trace, therefore highpass is applied.");
			fmax = 0;
		}
		if (Float.isNaN(fmin)) {
			fmin = 0;
		}
		if (Float.isNaN(fmax)) {
			fmax = 0;
		}
		// Corners at or below 0.001 count as off; NaN corners were set to 0 above, and with both
		// off the source data is returned unfiltered.
		if (fmin <= 0.001 && fmax <= 0.001) {
			return this.source.getData();
		}
		
		// The 1024-sample lead-in ramps linearly from 0 up to the first sample, e.g. tf_[512] is
		// half of it, to soften the filter's start-up; NaN samples are zeroed.
		int nsmooth = 1024;
		float[] tf_ = new float[this.sampleCount + nsmooth];
		for (int i = 0; i < this.source.sampleCount; i++) {
			if (Float.isNaN(this.source.getSample(i))) {
				tf_[i + nsmooth] = 0;
			} else {
				tf_[i + nsmooth] = this.source.getSample(i);
			}
		}
		
		// make first data points gradually increase
		for (int i = 0; i < nsmooth; i++) {
			tf_[i] = i * tf_[nsmooth] / nsmooth;
		}
		int norder = 4;
		
		if (fmin <= 0.001) {
			// Lowpass
			FiltUtil.spr_lp_fast_bworth(tf_, tf_.length, 1/this.getSampleInterval(), fmax, norder, true);
		} else if (fmax <= 0.001) {
			// Highpass
			FiltUtil.spr_hp_fast_bworth(tf_, tf_.length, 1/this.getSampleInterval(), fmin, norder, true);
		} else {
			FiltUtil.spr_bp_fast_bworth(tf_, tf_.length, 1/this.getSampleInterval(), fmin, fmax, norder, true); // bandpass
		}
		// Drops the lead-in so the result lines up with the source samples.
		return Arrays.copyOfRange(tf_, nsmooth, tf_.length);
	}
	
}
