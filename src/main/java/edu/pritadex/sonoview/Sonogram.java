/*
 * Turns a Trace into a rows-by-width pigment matrix. SpectrumUtils computes a spectrogram and
 * per-row lower and upper bounds, quantizes them into peakIndex and bandBase, and renders pigment
 * values that are copied with the row order reversed. When no jBases was supplied, a band scaling
 * level is derived from the band extents. While a manager is running, each computed trace leaves a
 * snapshot of weights and bounds in a cache keyed by trace id. toText prints the last computed
 * peakIndex as a character chart with time and frequency legends.
 */
package edu.pritadex.sonoview;

import edu.pritadex.commons.model.SonarRecord;
import edu.pritadex.commons.model.Trace;
import edu.pritadex.commons.model.knowledgebase.CampaignKnowledge;
import edu.pritadex.commons.resamplingmodes.ResamplingModes;
import edu.pritadex.commons.resamplingmodes.ResamplingScale;
import edu.pritadex.commons.resources.SignalGlyphs;
import edu.pritadex.commons.suite.SuiteManager;
import edu.pritadex.commons.util.SpectrumUtils;
import edu.pritadex.commons.util.TimeFormatter;
import edu.pritadex.sonoview.cache.SnapshotCache;
import edu.pritadex.sonoview.cache.TraceSnapshot;

/**
 * Computes and stores a sonogram. Includes computation of an
 * interpolated signal matrix and its extrema vectors (aka signal
 * boundaries).
 * Access the various pieces of the data from outside.
 *
 */
public final class Sonogram
{
    /**
     * Only a default; computeSonogram recomputes it from each trace's span.
     */
    public int width = 750;
    /**
     * Number of sonogram rows.
     */
    public int rows = 13;
    private float gainExponent = 0.8f;
    /**
     * Number of samples per sonogram column.
     */
    public int resamplingFactor = 120;
    /**
     * FFT length; the frequency step is the sampling rate divided by it.
     */
    public int fftSize = 256;
    /**
     * Logarithmic spacing parameter of the frequency rows.
     */
    private int logBase = 2;
    /**
     * Passed to quantize together with order; offset goes to renderPigment.
     */
    boolean smooth = true;
    /**
     * Band scaling level: 0, 1 above a band extent of 14, 2 above 28.
     */
    int jBases = 0;
    /**
     * Whether jBases was given; otherwise it is derived from the band extents.
     */
    boolean hasJBases = true;
    int order = 1;
    int offset = 0;
    /**
     * Passed with floor to computeSpectrogram.
     */
    private float dynamicRange = 40;
    private float floor = 0;
    /**
     * Filled only while a SonoViewManager exists.
     */
    SnapshotCache sonogramHistory = new SnapshotCache();
    /**
     * Render output stored row by row with row 0 first; fillSonogram copies it into the result
     * with the rows reversed.
     */
    private int pigmentBuffer[];
    /**
     * Quantized signal matrix, stored row by row.
     */
    public int[] peakIndex;
    /**
     * Per-row base level from quantize; toText subtracts it from peakIndex. bandStart and bandEnd
     * are filled only when jBases is derived.
     */
    public int bandBase[];
    public int bandStart[];
    public int[] bandEnd;
    /**
     * Last trace passed to computeSonogram; toText uses it for its headers and legends.
     */
    public SonarRecord model = null;

    /**
     * Constructor with default values, taking settings from the running
     * manager if there is one.
     */
    public Sonogram() {
        // Without a manager the defaults stay, so rows is 13 and resamplingFactor is 120.
        // hasJBases stays true, so the configured jBases is used as given.
        if (SonoViewManager.getInstance() != null) {
            this.jBases = SonoViewManager.getInstance().getSonoViewConfigStore().configuration.getJbases();
            final CampaignKnowledge campaign = SuiteManager.INSTANCE.getKnowledgebase().settings;
            final var resamplingMode = campaign.getResamplingMode();
            final ResamplingScale resamplingScale = ResamplingModes.forMode(resamplingMode);
            this.resamplingFactor = resamplingScale.getResamplingFactor();
            this.rows = resamplingScale.getFrequencyBins();
        }
    }

    /**
     * Constructor where you can pass a few parameters.
     */
    public Sonogram(final int logBase, final boolean smooth, final int jBases, final int order, final int offset, final float floor, final float dynamicRange) {
        this.logBase = logBase;
        this.smooth = smooth;
        this.order = order;
        this.offset = offset;
        this.floor = floor;
        this.dynamicRange = dynamicRange;
        // A jBases of -1 asks fillSonogram to derive the level from the band extents.
        if (jBases == -1) {
            this.hasJBases = false;
            this.jBases = 0;
        }
        else {
            this.hasJBases = true;
            this.jBases = jBases;
        }
    }

    /**
     * Make a new Sonogram for this trace.
     */
    public final int[][] computeSonogram(final Trace trace) {
        final TraceSnapshot snapshot = new TraceSnapshot();
        this.model = trace;
        // Samples in the trace divided by samples per column, rounded. A rate of 100 over a span
        // of 3600 gives 360000 samples, which is 3000 columns with a factor of 120.
        this.width = (int)Math.round(trace.samplingRate * (trace.getEndTime() - trace.startTime) / this.resamplingFactor);
        final int[][] pigment = this.computeSignalMatrix(trace, snapshot);
        // The snapshot is filled in either branch below, but it is cached only while a manager
        // exists.
        if (SonoViewManager.getInstance() != null) {
            this.sonogramHistory.addSnapshot(trace.getTraceId(), snapshot);
        }
        return pigment;
    }

    /**
     * Compute a signal matrix from the given data.
     */
    private int[][] computeSignalMatrix(final Trace trace, final TraceSnapshot snapshot) {
        final int[][] pigment = new int[this.rows][this.width];
        // NaNs are set to 0 in the array getData returned. A null result, from an array that is
        // empty or all NaN, leaves an all-zero pigment and clears the derived arrays.
        final float[] signal = replaceNaNs(trace.getData());
        if (signal != null) {
            this.fillSonogram(trace.getData(), trace.samplingRate, trace.gain, snapshot, trace.startTime, trace.getEndTime(), pigment);
        }
        else {
            // The snapshot keeps its time span but has no weights or bounds.
            snapshot.setTimeOffset(trace.startTime, trace.getEndTime());
            snapshot.setWeights(null);
            snapshot.setLowerUpperBounds(null, null);
            this.peakIndex = null;
            this.bandBase = null;
            this.bandStart = null;
            this.bandEnd = null;
        }
        return pigment;
    }

    /**
     * Compute the sonogram's matrix data from the given signal.
     */
    private void fillSonogram(final float[] signal, final float signalSamplingRate, final float signalGain,
            TraceSnapshot snapshot, final double snapshotStart, final double snapshotEnd, final int[][] pigment) {
        final int signalLength = signal.length;
        final float[] matrix = new float[this.width * this.rows];
        final float[] times = new float[this.width];
        final float[] lower = new float[this.rows];
        final float[] upper = new float[this.rows];
        this.peakIndex = new int[this.width * this.rows];
        this.bandBase = new int[this.rows];
        this.bandStart = new int[this.rows];
        this.bandEnd = new int[this.rows];
        this.pigmentBuffer = new int[this.width * this.rows];
        final int[] rowMax = new int[this.rows];
        // For example, a rate of 100 and an FFT length of 256 give 0.390625 per row step.
        final float frequencyStepSize = signalSamplingRate / this.fftSize;
        SpectrumUtils.computeSpectrogram(signal, signalLength, matrix, this.width, this.rows, times, this.resamplingFactor, this.fftSize, this.logBase, signalGain, this.dynamicRange, this.floor, frequencyStepSize);
        SpectrumUtils.computeBounds(matrix, this.width, this.rows, times, lower, upper);
        if (snapshot != null) {
            snapshot.setTimeOffset(snapshotStart, snapshotEnd);
            snapshot.setWeights(matrix);
            snapshot.setLowerUpperBounds(lower, upper);
            snapshot.setCoords(lower, upper);
        }
        SpectrumUtils.quantize(matrix, lower, upper, this.width, this.rows, this.peakIndex, this.bandBase, this.order, this.smooth);
        if (!this.hasJBases) {
            SpectrumUtils.findBandExtents(this.peakIndex, this.width, this.rows, this.width, this.bandStart, this.bandEnd);
            // The widest band extent picks the level: 20 gives 1, and 30 passes both tests and
            // ends at 2.
            int maxWidth = 0;
            for (int i = 0; i < this.rows; ++i) {
                if (maxWidth < this.bandStart[i] - this.bandBase[i] + 1) {
                    maxWidth = this.bandStart[i] - this.bandBase[i] + 1;
                }
            }
            this.jBases = 0;
            if (maxWidth > 14) {
                this.jBases = 1;
            }
            if (maxWidth > 28) {
                this.jBases = 2;
            }
        }
        SpectrumUtils.renderPigment(this.peakIndex, this.width, this.rows, this.bandBase, this.jBases, this.offset, this.pigmentBuffer, this.width, rowMax);
        // Buffer row i goes to result row rows - 1 - i, so with 13 rows buffer row 0 becomes
        // result row 12.
        for (int i = 0; i < this.rows; ++i) {
            for (int j = 0; j < this.width; ++j) {
                pigment[this.rows - 1 - i][j] = this.pigmentBuffer[i * this.width + j];
            }
        }
    }

    /**
     * Returns null when no sample is a number, including for an empty array; otherwise it returns
     * the same array with each NaN set to 0.
     */
    private static float[] replaceNaNs(final float[] signal) {
        boolean skip = true;
        for (int i = 0; i < signal.length; ++i) {
            if (!Float.isNaN(signal[i])) {
                skip = false;
            }
            else {
                signal[i] = 0.0f;
            }
        }
        if (skip) {
            return null;
        }
        return signal;
    }

    public final String toText() {
        // Empty until fillSonogram has run on a signal with at least one number, and again after
        // an all-NaN trace clears it.
        if (this.peakIndex == null) {
            return "";
        }
        final StringBuilder builder = new StringBuilder();
        String[] legend = null;
        int legendW = 0;
        final int rows = this.rows;
        if (this.model != null) {
            builder.append("Sonogram %s\n > ifft=%d; llog=%d; isoff=%d\n".formatted(this.model.getTraceId(), this.fftSize, this.logBase, this.resamplingFactor));
            builder.append(" > t0=\"%s\"; dt=%.2fs\n".formatted(TimeFormatter.format(this.model.startTime), this.model.getSampleInterval() * this.resamplingFactor));
            legend = new String[rows + 1];
            legend[rows] = "f0[Hz] _ ";
            legendW = legend[rows].length();
            final float[] freqs = SpectrumUtils.rowFrequencies(rows, this.fftSize, this.logBase, 0.5f * this.model.samplingRate);
            for (int i = 0; i < rows; ++i) {
                legend[i] = "%.2f _ ".formatted(freqs[i]);
                legendW = Math.max(legendW, legend[i].length());
            }
        }
        final String legendFormat = "%" + legendW + "s";
        if (this.model != null) {
            // Pads by the legend width plus 5 so the time labels line up over the cells, after the
            // five characters of "nsig " or "%2d | ".
            builder.append(" ".repeat(legendFormat.formatted(legend[rows]).length()));
            builder.append(" ".repeat(5));
            final double seconds = this.model.getSampleInterval() * this.resamplingFactor;
            final double startSeconds = this.model.startTime;
            // A label may start only at a multiple of 10 columns, and only when more than 5
            // columns have passed since the previous label's end. Columns covered by a label print
            // nothing else. With an 8-character label at column 0, skip becomes 8; column 10
            // prints a space because 13 is not below 10, and column 20 gets the next label.
            int skip = Integer.MIN_VALUE;
            for (int j = 0; j < this.width; ++j) {
                if (j >= skip) {
                    if (j % 10 == 0 && skip + 5 < j) {
                        final String s = TimeFormatter.formatTime(startSeconds + seconds * j);
                        skip = j + s.length();
                        builder.append(s);
                    }
                    else {
                        builder.append(" ");
                    }
                }
            }
        }
        builder.append("\n");
        if (legendW > 0) {
            builder.append(legendFormat.formatted(legend[rows]));
        }
        builder.append("nsig ");
        for (int j = 0; j < this.width; ++j) {
            if (j % 10 == 0) {
                builder.append("|");
            }
            else {
                builder.append("-");
            }
        }
        builder.append("\n");
        // Rows are printed from the highest index down, matching the reversed pigment order; each
        // cell shows the glyph for the level above that row's bandBase.
        for (int i = rows - 1; i >= 0; --i) {
            if (legend != null) {
                builder.append(legendFormat.formatted(legend[i]));
            }
            builder.append("%2d | ".formatted(this.bandBase[i]));
            for (int j = 0; j < this.width; ++j) {
                builder.append(SignalGlyphs.forLevel(this.peakIndex[i * this.width + j] - this.bandBase[i]));
            }
            builder.append("\n");
        }
        return builder.toString();
    }
}
