/*
 * Slides each trace's reversed detection pattern across that trace's sonogram and, at every column
 * shift, scores how well the pattern's levels match the observed peak levels after fitting a level
 * offset. It then reports each trace's best-scoring column as a PatternMatch. scorePatterns builds
 * the reversed copy and sizes shared scratch arrays from the first sonogram. It hands one
 * zero-filled score array per trace to scoreByOnsets, which fills it in place, and then picks the
 * maximum of each array. Order matters inside scoreByOnsets: the primary trace is scored first
 * because every other trace reuses its median onset level at each shift and its start column.
 */
package edu.pritadex.sonoview.detectors.multi;

import edu.pritadex.commons.model.SonarRecord;
import edu.pritadex.commons.util.TimeFormatter;
import edu.pritadex.commons.util.Log;
import edu.pritadex.sonoview.detectors.PatternMatch;
import edu.pritadex.sonoview.Sonogram;

import java.awt.Color;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Has no instance state. The only shared data is the constant levelTable, which maps a level step
 * above a band's base to a linear amplitude.
 */
public class MultiPatternScanner {
    // level index to linear scale
    private final static float levelTable[] = {
            1e-10f, 1.0f, 2.0f, 3.0f, 4.0f, 6.0f, 8.0f, 11.0f, 16.0f, 22.0f, 32.0f,
            45.0f, 64.0f, 90.0f, 128.0f, 181.0f, 256.0f, 361.0f, 512.0f, 722.0f,
            1024.0f, 1445.0f, 2048.0f, 2890.0f, 4096.0f, 5780.0f, 9192.0f, 11560.0f,
            18384.0f, 23120.0f, 36768.0f, 46240.0f, 73500.0f, 92500.0f, 150000.0f,
            180000.0f, 290000.0f, 370000.0f, 590000.0f, 740000.0f, 1200000.0f,
            1700000.0f, 2400000.0f, 3400000.0f, 4800000.0f, 6800000.0f, 9600000.0f,
            14000000.0f, 19000000.0f, 27000000.0f, 38000000.0f, 54000000.0f,
            77000000.0f
    };

    /**
     * Scores every trace pattern against its sonogram and returns the best match per traceId.
     */
    public static HashMap<String, PatternMatch> scorePatterns(
            HashMap<String, Sonogram> sonograms,
            int iwt,
            boolean ispat,
            boolean irpert,
            DetectionPatternFile eventPattern
    ) {
        // Only the first sonogram in the map's iteration order is read here. Its band count and
        // column count size every scratch array, and scoreByOnsets indexes each trace's peakIndex
        // with this glen, so all sonograms are taken to share these dimensions. An empty map makes
        // next() throw NoSuchElementException.
        Sonogram templateSonogram = sonograms.values().iterator().next();
        int[] vbandbase = templateSonogram.bandBase;
        int[] buf = templateSonogram.peakIndex;
        int matrix_len = vbandbase.length;
        // peakIndex is laid out band by band with glen columns per band, so cell (band j, column
        // c) sits at c + j * glen; e.g. 8 bands over 4000 entries give glen = 500.
        int glen = buf.length / matrix_len;
        int nmpt = eventPattern.rowLimit;
        int ptlen = eventPattern.countSamples();
        // buffer and iwxx each hold one pattern matrix, and their size of ptlen * rowLimit bounds
        // the samples copied into them later.
        int[] buffer = new int[ptlen * nmpt];
        int[] iwxx = new int[ptlen * nmpt];
        float[] daa = new float[glen]; /* array containing percentage of matched pattern points */
        float[] daar = new float[glen]; /* array containing subwindow scores */
        float[] dsw = new float[glen]; /* array containing percentage within subwindow */
        int[] ib = new int[glen]; /* array containing best shifts */

        // The scan runs on a copy of the pattern holding the reversed() trace patterns, and
        // eventPattern.patterns itself is not replaced. eventPattern.traceId must be a key of
        // patterns so that primaryPattern is found.
        DetectionPatternFile eventPatternForLoaderReversed = new DetectionPatternFile(eventPattern.file, eventPattern.rowLimit);
        // Of the scalar settings copied here, scoreByOnsets reads only validPercent; the rest keep
        // the copy's event identity matching the caller's.
        eventPatternForLoaderReversed.eventId = eventPattern.eventId;
        eventPatternForLoaderReversed.eventTime = eventPattern.eventTime;
        eventPatternForLoaderReversed.traceId = eventPattern.traceId;
        eventPatternForLoaderReversed.timeIncrement = eventPattern.timeIncrement;
        eventPatternForLoaderReversed.detectionThreshold = eventPattern.detectionThreshold;
        eventPatternForLoaderReversed.validPercent = eventPattern.validPercent;
        eventPatternForLoaderReversed.magnitude = eventPattern.magnitude;

        // reverse every trace pattern
        for (Map.Entry<String, SonoDetMultiPatternWriter.TracePatternInfo> entry : eventPattern.patterns.entrySet()) {
            // Each trace's entry in the copy is the reversed() result of the caller's entry, kept
            // under the same trace id.
            eventPatternForLoaderReversed.patterns.put(entry.getKey(), entry.getValue().reversed());
        }

        // The primary pattern is taken from the reversed set, so scoreByOnsets works on reversed
        // data for every trace, the primary included.
        eventPatternForLoaderReversed.primaryPattern = eventPatternForLoaderReversed.patterns.get(eventPatternForLoaderReversed.traceId);

        HashMap<String, float[]> workingResults = new HashMap<>();
        for (String key : eventPatternForLoaderReversed.patterns.keySet()) {
            // One result array per trace, which scoreByOnsets writes into in place.
            workingResults.put(key, new float[glen]);
        }
        // daa, daar, dsw and ib are scratch arrays shared by all traces and reset for each trace,
        // so after the call they hold only the last trace's details; only workingResults is read
        // afterwards.
        scoreByOnsets(daa, daar, dsw, ib, matrix_len, glen, buffer, iwxx, ispat, eventPatternForLoaderReversed, irpert, iwt, sonograms, workingResults);

        // get the maxPos and convert to a pattern match
        HashMap<String, PatternMatch> patternMatchesByTraceId = new HashMap<>();
        // For each trace, the best position is the first index holding the largest nonzero score.
        // scoreByOnsets clamps negatives to 0, so positions that were never scored or scored
        // negative are skipped.
        for (Map.Entry<String, float[]> entry : workingResults.entrySet()) {
            String traceId = entry.getKey();
            float[] result = entry.getValue();
            // If no entry is nonzero, maxPos stays Integer.MIN_VALUE and maxValue stays
            // -Float.MAX_VALUE, and the match is built with those sentinel values.
            int maxPos = Integer.MIN_VALUE;
            float maxValue = -Float.MAX_VALUE;
            for (int i = 0; i < glen; i++) {
                if (result[i] != 0f && result[i] > maxValue) {
                    maxValue = result[i];
                    maxPos = i;
                }
            }
            // The full per-position score array goes into the match, together with the event id
            // from the caller's pattern.
            PatternMatch match = new PatternMatch(maxValue, maxPos, result, eventPattern.eventId, traceId);
            Log.info(MultiPatternScanner.class, match.toString());
            // The trace named by the event's traceId gets one fixed colour, and every other trace
            // gets a second one.
            match.color = eventPattern.traceId.equals(traceId) ? Color.decode("#FF0000") : Color.decode("#B04100");
            patternMatchesByTraceId.put(traceId, match);
        }
        return patternMatchesByTraceId;
    }

    /**
     * Fills workingResults[traceId][pos] with the best similarity found at each column for each
     * trace. For every shift kt of the pattern along the sonogram, it tries three level offsets ks
     * around the estimated level gap. For each offset it lowers the pattern levels, reconciles
     * them with each band's base level and optionally drops disturbed columns. It then checks the
     * surviving share of pattern points against validPercent and computes a correlation-style
     * score, keeping the best over ks at pos = kt + icwin.
     */
    private static void scoreByOnsets(float[] daa, float[] daar, float[] dsw, int[] ib, int matrix_len, int glen,
                                      int[] buffer, int[] iwxx, boolean ispat, DetectionPatternFile eventPattern,
                                      boolean irpert, int iwt, HashMap<String, Sonogram> detects,
                                      HashMap<String, float[]> workingResults) {
        int ptlen = eventPattern.countSamples();
        // sortBuf gathers one observed level per onset, so at most 25 onsets fit per trace.
        // ishifts and rowSums hold one entry per band, which is why more than 20 bands is refused
        // below.
        int[] sortBuf = new int[25];
        int[] ishifts = new int[20];
        int[] rowSums = new int[20];
        int[] colSums = new int[glen];
        int[] patColSums = new int[ptlen];
        boolean abort1 = false;
        boolean abort2 = false;
        // With more than 20 bands the method logs an error and returns without touching
        // workingResults, so every result array stays all zero and scorePatterns builds sentinel
        // matches.
        if (matrix_len > 20) {
            Log.error(MultiPatternScanner.class, "ipfreq = %d > %d".formatted(matrix_len, 20), true);
            return;
        }
        // Indexed by the shift kt (0 .. glen - ptlen), not by the result position pos; it is
        // allocated while the primary trace handles kt = 0.
        int[] irefl = null; /* reflector levels per position, taken from the primary trace */
        // rpsw is the minimum percentage of pattern points that must survive for a candidate to be
        // scored.
        float rpsw = eventPattern.validPercent;
        // icwin is the primary pattern's start column and offsets every trace's result index, so
        // the same kt lands on the same pos for every trace. It stays -1 if the first trace is not
        // in state PRIMARY.
        int icwin = -1;

        // primary trace first, so that irefl is filled before the other traces use it
        LinkedList<SonoDetMultiPatternWriter.TracePatternInfo> traceOrder = new LinkedList<>();
        traceOrder.add(eventPattern.primaryPattern);
        for (SonoDetMultiPatternWriter.TracePatternInfo info : eventPattern.patterns.values()) {
            // An identity comparison skips the primary entry so it is not scored twice.
            if (info != eventPattern.primaryPattern) {
                traceOrder.add(info);
            }
        }

        traceLoop:
        for (SonoDetMultiPatternWriter.TracePatternInfo tracePatternInfo : traceOrder) {
            // The sonogram is looked up by the pattern's traceId, so every trace pattern needs a
            // sonogram under the same key.
            Sonogram sonogram = detects.get(tracePatternInfo.traceId);
            SonarRecord record = sonogram.model;
            String t_actual = "%s @ %s".formatted(record.getTraceId(), TimeFormatter.format(record.startTime));
            Log.info(MultiPatternScanner.class, "Iterating %s".formatted(t_actual));

            int[] vbandbase = sonogram.bandBase;
            int[] buf = sonogram.peakIndex;
            int[] drpattern = tracePatternInfo.samples;
            int[] bandLevels = tracePatternInfo.thresholds;
            // samples must fit into buffer and iwxx, which hold ptlen * rowLimit entries.
            for (int i = 0; i < tracePatternInfo.samples.length; i++) {
                // The raw samples seed buffer and iwxx; both are rewritten for each ks before the
                // cells used for scoring are read.
                buffer[i] = tracePatternInfo.samples[i];
                iwxx[i] = tracePatternInfo.samples[i];
            }

            // Only a trace in state PRIMARY builds reference levels and sets icwin; all other
            // traces reuse them.
            boolean primary = tracePatternInfo.state == SonoDetMultiPatternWriter.TracePatternInfo.State.PRIMARY;
            if (primary) {
                icwin = tracePatternInfo.start;
            }
            // Onset channels and times are 1-based band and column numbers. With no onsets, the
            // integer division that computes isw throws ArithmeticException.
            int nmpt = tracePatternInfo.onsetTimes.length;
            int[] onsetChannels = tracePatternInfo.onsetChannels;
            int[] onsetTimes = tracePatternInfo.onsetTimes;
            // rowLen is the stride between band rows in the pattern samples, so pattern cell (band
            // j, column c) is samples[c + j * rowLen].
            int rowLen = tracePatternInfo.length;
            int idstart = tracePatternInfo.start;
            // icent is the pattern's own median onset level; it is compared with the observed
            // median iref to find the level gap.
            int icent = tracePatternInfo.medianOnsetLevel;
            // npoints, the pattern's positive pixel count, is the denominator of the
            // surviving-points percentage.
            int npoints = tracePatternInfo.positivePixelCount;

            float[] fvsca = workingResults.get(tracePatternInfo.traceId);
            // The onset subwindow covers the three columns idstart .. idstart + 2. The extended
            // window used by the subwindow score starts three columns earlier, clamped to 0; e.g.
            // idstart 2 gives subwindow 2..4 and extended window 0..4.
            int moffst = idstart + 3;
            int icmaxc = idstart - 3;
            if (icmaxc < 0) {
                icmaxc = 0;
            }

            // As sentinels, -2 marks a position not yet scored and ib -99 a position with no
            // accepted offset, so any real score replaces them.
            for (int i = 0; i < glen; i++) {
                fvsca[i] = -2.0f;
                daa[i] = 0.0f;
                ib[i] = -99;
                daar[i] = -2.0f;
                dsw[i] = 0.0f;
            }

            // isw is the mean base level of the bands that hold onsets, and ish is one past the
            // latest onset column; e.g. onset times 3, 5 and 4 give columns 2, 4 and 3, so ish =
            // 5.
            int baseSum = 0;
            int ish = 0;
            for (int j = 0; j < nmpt; j++) {
                int band = onsetChannels[j] - 1;
                int column = onsetTimes[j] - 1;
                baseSum += vbandbase[band];
                if (ish < column) {
                    ish = column;
                }
            }
            // This is integer division, so base levels 5, 6 and 6 give isw = 5.
            int isw = baseSum / nmpt;
            ish++;

            // onsets within the subwindow [idstart, idstart + 3)
            int ionspat = 0;
            // ionspat counts positive pattern cells in the subwindow across all bands and is the
            // denominator of subperc.
            for (int j = 0; j < matrix_len; j++) {
                int rowOff = j * rowLen;
                for (int c = idstart; c < moffst; c++) {
                    if (drpattern[c + rowOff] > 0) {
                        ionspat++;
                    }
                }
            }
            "isw = %d; ish = %d; ionspat = %d".formatted(isw, ish, ionspat);

            // kt slides the pattern start over every column where the whole pattern fits; e.g.
            // glen 500 and ptlen 60 give kt 0..440.
            for (int kt = 0; kt <= glen - ptlen; kt++) {
                int pos = kt + icwin;
                // Positions that icwin pushes outside the result array are skipped without
                // scoring.
                if (pos >= 0 && pos < glen) {
                    int iref;
                    if (primary) {
                        if (kt == 0) {
                            // Allocated once, at kt = 0 of the primary trace, with one slot per
                            // kt.
                            irefl = new int[glen - ptlen + 1];
                        }
                        for (int j = 0; j < nmpt; j++) {
                            // The observed level at each onset is read from band onsetChannels[j]
                            // - 1 and column kt + onsetTimes[j] - 1 of the band-major peakIndex.
                            sortBuf[j] = buf[kt + (onsetTimes[j] - 1) + (onsetChannels[j] - 1) * glen];
                        }
                        // sort descending to take the median onset level
                        int maxIdx = 0;
                        // A selection sort into descending order: each pass finds the largest
                        // remaining value and swaps it into slot a1. The median is then
                        // sortBuf[nmpt / 2]; e.g. levels 7, 12 and 9 sort to 12, 9, 7 and give
                        // iref = 9, while with four onsets it is the third largest.
                        for (int a1 = 0; a1 < nmpt - 1; a1++) {
                            int tmp = sortBuf[a1];
                            // Starting from -30000, any level above that value becomes the running
                            // maximum.
                            int max = -30000;
                            for (int b1 = a1; b1 < nmpt; b1++) {
                                if (max < sortBuf[b1]) {
                                    max = sortBuf[b1];
                                    maxIdx = b1;
                                }
                            }
                            sortBuf[a1] = max;
                            sortBuf[maxIdx] = tmp;
                        }
                        iref = sortBuf[nmpt / 2];
                        irefl[kt] = iref;
                    } else {
                        // The labelled break ends the whole trace loop, not just this position,
                        // when no primary reference levels exist.
                        if (irefl == null) {
                            Log.warn(MultiPatternScanner.class, "irefl not initialized");
                            break traceLoop;
                        }
                        iref = irefl[kt];
                    }
                    // Gap between the pattern's median onset level and the observed reference level. Pattern
                    // levels are lowered by ks for each of the three shifts ishift - 1 .. ishift +
                    // 1, and ib records -ks.
                    int ishift = icent - iref;
                    // A position is skipped when the observed median is at most two steps above
                    // isw, or when the pattern would have to be raised by more than 10 steps; e.g.
                    // isw 5 rejects iref 7 but accepts 8.
                    if (iref <= isw + 2) {
                        "abort1 kt=%d: irefl(%d) <= isw(%d) + 2".formatted(kt, iref, isw);
                        abort1 = true;
                    }
                    if (ishift < -10) {
                        "abort1 kt=%d: ishift(%d) < -10".formatted(kt, ishift);
                        abort1 = true;
                    }
                    if (!abort1) {
                        String label = "LOOB B kt=" + kt;
                        // For example, icent 14 and iref 9 give ishift 5 and ks values 4, 5 and 6;
                        // a negative ks raises the pattern levels instead.
                        for (int ks = ishift - 1; ks <= ishift + 1; ks++) {
                            int npt = 0;
                            int nptsub = 0;
                            for (int j = 0; j < matrix_len; j++) {
                                int rowOff = j * rowLen;
                                // ishifts[j] is band j's pattern threshold after the same offset,
                                // and it is compared with the sonogram's base level below.
                                ishifts[j] = bandLevels[j] - ks;
                                for (int c = 0; c < ptlen; c++) {
                                    int v = drpattern[c + rowOff];
                                    // Non-positive pattern cells are copied as they are. A
                                    // positive cell lowered to 0 or below becomes -1, marking it
                                    // as expected absent. Only cells that stay positive count
                                    // toward npt and, inside the subwindow, toward nptsub.
                                    if (v <= 0) {
                                        buffer[c + rowOff] = v;
                                    } else {
                                        int shifted = v - ks;
                                        if (shifted > 0) {
                                            buffer[c + rowOff] = shifted;
                                            npt++;
                                            if (c >= idstart && c < moffst) {
                                                nptsub++;
                                            }
                                        } else {
                                            buffer[c + rowOff] = -1;
                                        }
                                    }
                                }
                            }
                            // Each band is reconciled with its base level. When the shifted
                            // threshold is above the base, expected-absent cells from idstart on
                            // whose observed level is positive but under that threshold become a
                            // neutral 0. When it is below the base, pattern points under the base
                            // turn into -1 and are uncounted, and an equal threshold leaves the
                            // band unchanged.
                            for (int j = 0; j < matrix_len; j++) {
                                int bufOff = j * glen;
                                int rowOff = j * rowLen;
                                if (ishifts[j] > vbandbase[j]) {
                                    int limit = ishifts[j];
                                    ishifts[j] = vbandbase[j];
                                    for (int c = idstart; c < ptlen; c++) {
                                        int v;
                                        if (buffer[c + rowOff] == -1 && (v = buf[kt + c + bufOff]) > 0 && v < limit) {
                                            buffer[c + rowOff] = 0;
                                        }
                                    }
                                } else if (ishifts[j] < vbandbase[j]) {
                                    int limit = vbandbase[j];
                                    ishifts[j] = vbandbase[j];
                                    for (int c = 0; c < ptlen; c++) {
                                        int v;
                                        if ((v = buffer[c + rowOff]) > 0 && v < limit) {
                                            buffer[c + rowOff] = -1;
                                            npt--;
                                            if (c >= idstart && c < moffst) {
                                                nptsub--;
                                            }
                                        }
                                    }
                                }
                            }
                            float rperc;
                            // The share of surviving points must reach validPercent; e.g. 30 of 40
                            // points is 75 %, which passes a threshold of 60 %.
                            if ((rperc = 100.0f * npt / npoints) < rpsw) {
                                "abort2 ks=%d: rperc(%.2f) < rpsw(%.2f)".formatted(ks, rperc, rpsw);
                                abort2 = true;
                            }
                            if (!abort2) {
                                float subperc;
                                // subperc, the surviving share of subwindow onsets, is computed
                                // only in ispat mode; otherwise it is 0, which later forces dsub
                                // to -1.
                                if (ispat) {
                                    subperc = 100.0f * nptsub / ionspat;
                                } else {
                                    subperc = 0.0f;
                                }
                                // rowSums holds each band's total positive pattern level. first
                                // and last are the outermost bands whose sum is above the integer
                                // mean, and they bound the bands used for column sums.
                                int total = 0;
                                for (int j = 0; j < matrix_len; j++) {
                                    int rowOff = j * rowLen;
                                    rowSums[j] = 0;
                                    for (int c = 0; c < ptlen; c++) {
                                        if (buffer[c + rowOff] > 0) {
                                            rowSums[j] += buffer[c + rowOff];
                                        }
                                    }
                                    total += rowSums[j];
                                }
                                int mean = total / matrix_len;
                                int first = 0;
                                // If no band exceeds the mean, first ends at the last band and
                                // last at band 0, so with more than one band the range first..last
                                // is empty and every column sum is 0.
                                for (int j = 0; j < matrix_len; j++) {
                                    first = j;
                                    if (rowSums[j] > mean) {
                                        break;
                                    }
                                }
                                int last = 0;
                                for (int j = matrix_len - 1; j >= 0; j--) {
                                    last = j;
                                    if (rowSums[j] > mean) {
                                        break;
                                    }
                                }
                                for (int c = 0; c < ptlen; c++) {
                                    int sum = 0;
                                    for (int j = first; j <= last; j++) {
                                        int v;
                                        if ((v = buffer[c + j * rowLen]) > 0) {
                                            sum += v;
                                        }
                                    }
                                    patColSums[c] = sum;
                                }
                                // Every column before the end of the subwindow takes the
                                // subwindow's peak column sum, so the onset region is compared
                                // against its strongest column.
                                int subMax = 0;
                                for (int c = idstart; c < moffst; c++) {
                                    if (subMax < patColSums[c]) {
                                        subMax = patColSums[c];
                                    }
                                }
                                for (int c = 0; c < moffst; c++) {
                                    patColSums[c] = subMax;
                                }
                                // iwxx holds the observed level under every nonzero pattern cell,
                                // -1 cells included, and 0 where the pattern is neutral, so
                                // neutral cells drop out of all the score sums.
                                for (int j = 0; j < matrix_len; j++) {
                                    int bufOff = j * glen;
                                    int rowOff = j * rowLen;
                                    for (int c = 0; c < ptlen; c++) {
                                        if (buffer[c + rowOff] != 0) {
                                            iwxx[c + rowOff] = buf[c + kt + bufOff];
                                        } else {
                                            iwxx[c + rowOff] = 0;
                                        }
                                    }
                                }
                                // colSums holds, for every sonogram column, the positive observed
                                // levels summed over bands first..last; it is rebuilt for each ks
                                // because first and last depend on the shifted pattern.
                                for (int c = 0; c < glen; c++) {
                                    int sum = 0;
                                    for (int j = first; j <= last; j++) {
                                        int v;
                                        if ((v = buf[c + j * glen]) > 0) {
                                            sum += v;
                                        }
                                    }
                                    colSums[c] = sum;
                                }
                                if (irpert) {
                                    // drop columns disturbed by strong signals outside the pattern
                                    int remaining = npoints;
                                    int removed = 0;
                                    for (int c = 0; c < ptlen; c++) {
                                        // A column is dropped when its observed sum exceeds the
                                        // pattern's by more than 6. In ispat mode the extended
                                        // onset window is exempt. Columns before ish can be
                                        // dropped only while fewer than two columns have gone.
                                        if ((!ispat || c < icmaxc || c >= moffst) && colSums[c + kt] > patColSums[c] + 6
                                                && (c >= ish || removed < 2)) {
                                            removed++;
                                            for (int j = 0; j < matrix_len; j++) {
                                                int rowOff = j * rowLen;
                                                int v;
                                                if ((v = buffer[c + rowOff]) != 0) {
                                                    if (v > 0) {
                                                        npt--;
                                                        remaining--;
                                                    }
                                                    // Dropping clears the whole column in both matrices,
                                                    // so it no longer counts in any score, and its
                                                    // positive cells also leave npt.
                                                    buffer[c + rowOff] = 0;
                                                    iwxx[c + rowOff] = 0;
                                                }
                                            }
                                        }
                                    }
                                    // remaining is floored at 2 before it enters the averaged
                                    // divisor below.
                                    if (remaining < 2) {
                                        remaining = 2;
                                    }
                                    // The percentage check repeats against the mean of the
                                    // remaining and original point counts, using integer division.
                                    // For example, npoints 40 with 8 positive points dropped gives
                                    // remaining 32 and a divisor of 36, so npt 24 gives 66.7 %;
                                    // this rperc is the value stored in daa.
                                    if ((rperc = 100.0f * npt / ((remaining + npoints) / 2)) < rpsw) {
                                        abort2 = true;
                                    }
                                }
                                if (!abort2) {
                                    float dsub;
                                    // dsub is a subwindow similarity, set to -1 when fewer than a
                                    // quarter of the subwindow onsets survive.
                                    if (subperc < 25.0f) {
                                        dsub = -1.0f;
                                    } else {
                                        float sxy = 0.0f;
                                        float sxx = 0.0f;
                                        float syy = 0.01f;
                                        for (int j = 0; j < matrix_len; j++) {
                                            int rowOff = j * rowLen;
                                            // base is one below the band's base level, so x > base
                                            // means a level at or above it, and the step x - base
                                            // is at least 1.
                                            int base = vbandbase[j] - 1;
                                            boolean hit = false;
                                            // Only bands with a surviving subwindow onset
                                            // contribute, and only over the extended window
                                            // icmaxc..moffst - 1.
                                            for (int c = idstart; c < moffst; c++) {
                                                if (buffer[c + rowOff] > 0) {
                                                    hit = true;
                                                }
                                            }
                                            if (hit) {
                                                for (int c = icmaxc; c < moffst; c++) {
                                                    int x = buffer[c + rowOff];
                                                    int y = iwxx[c + rowOff];
                                                    // Where both levels are present, their product adds
                                                    // to sxy. Where one side is present and the other is
                                                    // negative, its square is subtracted from sxy and
                                                    // added to its own sum, with 1 added on the other
                                                    // side. The ratio 2 sxy / (sxx + syy) is at most 1;
                                                    // e.g. dx 3 and dy 2 give 12 / 13.01, about 0.92.
                                                    // syy starts at 0.01, so the divisor is never 0.
                                                    if (x > base && y > base) {
                                                        float dx = x - base;
                                                        float dy = y - base;
                                                        sxy += dx * dy;
                                                        sxx += dx * dx;
                                                        syy += dy * dy;
                                                    } else if (x > base && y < 0) {
                                                        float dx = x - base;
                                                        float sq = dx * dx;
                                                        sxy -= sq;
                                                        sxx += sq;
                                                        syy += 1.0f;
                                                    } else if (x < 0 && y > base) {
                                                        float dy = y - base;
                                                        float sq = dy * dy;
                                                        sxy -= sq;
                                                        sxx += 1.0f;
                                                        syy += sq;
                                                    }
                                                }
                                            }
                                        }
                                        dsub = sxy * 2.0f / (syy + sxx);
                                    }
                                    float sxy = 0.0f;
                                    float sxx = 0.0f;
                                    float syy = 0.01f;
                                    float lxy = 0.0f;
                                    float lxx = 0.0f;
                                    float lyy = 0.01f;
                                    float score;
                                    float levelScore;
                                    // Without ispat, the whole pattern is compared using the same
                                    // signed product score as dsub.
                                    if (!ispat) {
                                        // correlation on level indices and, if weighted, on linear levels
                                        for (int j = 0; j < matrix_len; j++) {
                                            int rowOff = j * rowLen;
                                            int base = vbandbase[j] - 1;
                                            for (int c = 0; c < ptlen; c++) {
                                                int x = buffer[c + rowOff];
                                                int y = iwxx[c + rowOff];
                                                if (x > base && y > base) {
                                                    float dx = x - base;
                                                    float dy = y - base;
                                                    sxy += dx * dy;
                                                    sxx += dx * dx;
                                                    syy += dy * dy;
                                                    // With weighting on, the same terms are also summed
                                                    // on linear levels from levelTable, which has 53
                                                    // entries, so steps up to 52 above the base are
                                                    // valid lookups.
                                                    if (iwt != 0) {
                                                        float lx = levelTable[x - base];
                                                        float ly = levelTable[y - base];
                                                        lxy += lx * ly;
                                                        lxx += lx * lx;
                                                        lyy += ly * ly;
                                                    }
                                                } else if (x > base && y < 0) {
                                                    float dx = x - base;
                                                    float sq = dx * dx;
                                                    sxy -= sq;
                                                    sxx += sq;
                                                    syy += 1.0f;
                                                    if (iwt != 0) {
                                                        float lx = levelTable[x - base];
                                                        float lsq = lx * lx;
                                                        lxy -= lsq;
                                                        lxx += lsq;
                                                        lyy += 1.0f;
                                                    }
                                                } else if (x < 0 && y > base) {
                                                    float dy = y - base;
                                                    float sq = dy * dy;
                                                    sxy -= sq;
                                                    sxx += 1.0f;
                                                    syy += sq;
                                                    if (iwt != 0) {
                                                        float ly = levelTable[y - base];
                                                        float lsq = ly * ly;
                                                        lxy -= lsq;
                                                        lxx += 1.0f;
                                                        lyy += lsq;
                                                    }
                                                }
                                            }
                                        }
                                        // Both scores have the same form as dsub and are at most
                                        // 1.
                                        score = sxy * 2.0f / (syy + sxx);
                                        levelScore = lxy * 2.0f / (lyy + lxx);
                                    } else {
                                        // In ispat mode, columns from idstart on use a difference
                                        // score. Matched cells add |dx² - dy²|, one-sided cells
                                        // add (d + 1)², and sxx and syy sum plain steps. score = 1
                                        // - sxy / (4 (sxx + syy)); e.g. dx 3 and dy 2 give sxy 5,
                                        // sxx 3 and syy 2.01, a score of about 0.75.
                                        for (int j = 0; j < matrix_len; j++) {
                                            int rowOff = j * rowLen;
                                            int base = vbandbase[j] - 1;
                                            for (int c = idstart; c < ptlen; c++) {
                                                int x = buffer[c + rowOff];
                                                int y = iwxx[c + rowOff];
                                                if (x > base && y > base) {
                                                    float dx = x - base;
                                                    float dy = y - base;
                                                    if (dx > dy) {
                                                        sxy += (dx - dy) * (dx + dy);
                                                    } else {
                                                        sxy += (dy - dx) * (dx + dy);
                                                    }
                                                    sxx += dx;
                                                    syy += dy;
                                                } else if (x > base && y < 0) {
                                                    float dx = x - base;
                                                    sxy += (dx + 1.0f) * (dx + 1.0f);
                                                    sxx += dx;
                                                    syy += 1.0f;
                                                } else if (x < 0 && y > base) {
                                                    float dy = y - base;
                                                    sxy += (dy + 1.0f) * (dy + 1.0f);
                                                    sxx += 1.0f;
                                                    syy += dy;
                                                }
                                            }
                                        }
                                        // In this mode levelScore equals score, so no iwt value
                                        // changes the result.
                                        levelScore = score = 1.0f - sxy / (4.0f * (syy + sxx));
                                    }
                                    // penalize large shifts
                                    if (ks < -4) {
                                        // Only positive scores are scaled, by 2.5 % per step below
                                        // -4; e.g. ks = -8 gives a factor of 0.9.
                                        if (score > 0.0f) {
                                            score *= 1.0f + 0.025f * (ks + 4);
                                        }
                                        if (levelScore > 0.0f) {
                                            levelScore *= 1.0f + 0.025f * (ks + 4);
                                        }
                                    }
                                    // iwt selects the result: 0 gives the level-index score, 1 the
                                    // linear-level score, 2 the larger of the two, 3 the smaller,
                                    // and any other value their mean.
                                    if (iwt == 0) {
                                        levelScore = score;
                                    } else if (iwt != 1) {
                                        if (iwt == 2) {
                                            if (levelScore < score) {
                                                levelScore = score;
                                            }
                                        } else if (iwt == 3) {
                                            if (levelScore > score) {
                                                levelScore = score;
                                            }
                                        } else {
                                            levelScore = (levelScore + score) / 2.0f;
                                        }
                                    }
                                    // Across the three ks values, the highest score is kept for
                                    // each position, together with its surviving share, the offset
                                    // stored as -ks, dsub and subperc.
                                    if (levelScore > fvsca[pos]) {
                                        fvsca[pos] = levelScore;
                                        daa[pos] = rperc;
                                        ib[pos] = -ks;
                                        daar[pos] = dsub;
                                        dsw[pos] = subperc;
                                    }
                                }
                            }
                            // abort2 is cleared for each ks and abort1 for each position, so a
                            // rejection never carries over to the next candidate.
                            abort2 = false;
                        }
                    }
                    abort1 = false;
                }
            }
            // Unscored positions (-2) and negative scores become 0, which scorePatterns skips when
            // picking the best; non-positive subwindow scores become -1.
            for (int i = 0; i < glen; i++) {
                if (fvsca[i] < 0.0f) {
                    fvsca[i] = 0.0f;
                }
                if (daar[i] <= 0.0f) {
                    daar[i] = -1.0f;
                }
            }
        } /* end of trace loop*/
    }
}
