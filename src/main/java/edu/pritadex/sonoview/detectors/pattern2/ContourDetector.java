/*
 * Slides a stored pattern along a spectrum trace, scores each time offset, and returns the best
 * score, its offset and the whole score trace. The pattern's frequency rows are first copied in
 * reversed order and its hit rows are mirrored to match. The sign of the pattern's time increment
 * then picks one of two scoring paths. The lookback path tries three level shifts around a
 * median-based estimate at each offset, adjusts the pattern mask against the spectrum and computes
 * a correlation chosen by the mode. The forward path thresholds the spectrum over a shift range
 * taken from the limits and counts sign agreement. Both paths write into usvl, which the final
 * scan reads, and sortDescending supplies the median and the limit picks.
 */
package edu.pritadex.sonoview.detectors.pattern2;

import edu.pritadex.commons.model.SonarRecord;
import edu.pritadex.commons.model.Trace;
import edu.pritadex.commons.util.Log;
import edu.pritadex.commons.util.TimeFormatter;
import edu.pritadex.sonoview.detectors.PatternMatch;

/**
 * Pattern detection on spectrum traces: the pattern is moved along the time axis
 * and a correlation value is computed for every position.
 */
public class ContourDetector {

    // Level-to-amplitude table used by the weighted correlation
    private static final float[] LEVEL_TABLE = {
        0.0000000001f, 1.0f, 2.0f, 3.0f, 4.0f, 6.0f, 8.0f, 11.0f, 16.0f, 22.0f,
        32.0f, 45.0f, 64.0f, 90.0f, 128.0f, 181.0f, 256.0f, 361.0f, 512.0f, 722.0f,
        1024.0f, 1445.0f, 2048.0f, 2890.0f, 4096.0f, 5780.0f, 9192.0f, 11560.0f, 18384.0f, 23120.0f,
        36768.0f, 46240.0f, 73500.0f, 92500.0f, 150000.0f, 180000.0f, 290000.0f, 370000.0f, 590000.0f, 740000.0f,
        1200000.0f, 1700000.0f, 2400000.0f, 3400000.0f, 4800000.0f, 6800000.0f, 9600000.0f, 14000000.0f, 19000000.0f, 27000000.0f,
        38000000.0f, 54000000.0f, 77000000.0f
    };

    /**
     * Find pattern matches in a trace.
     * The spectrum holds one row of samples per frequency, the other arrays hold one entry per frequency.
     *
     * @param spectrum Spectrum levels, frequency rows one after another
     * @param freqs Base level per frequency
     * @param lowerLimits Lower limits per frequency (forward mode only)
     * @param upperLimits Upper limits per frequency (forward mode only)
     * @param metodfil Selects the correlation: 0 linear, 1 level weighted, 2 maximum, 3 minimum, otherwise the mean of both
     * @param ff Restrict the lookback scoring to the pattern core
     * @param trueVal Remove background columns before scoring
     * @param patternFile Pattern file data
     * @param trace Current trace
     * @return PatternMatch containing maximum correlation, its index and the correlation trace
     */
    public static PatternMatch detect(int[] spectrum, int[] freqs, int[] lowerLimits,
                                       int[] upperLimits, int metodfil, boolean ff, boolean trueVal,
                                       PatternFile patternFile, Trace trace) {
        // The spectrum is a flat array of ipfreq rows with ipl samples each, so sample t of
        // frequency row f sits at t + f * ipl; integer division means any leftover samples beyond
        // the last full row are never addressed.
        int ipfreq = freqs.length;
        int ipl = spectrum.length / ipfreq;
        int maxPatternCount = patternFile.maxPatternCount;
        int ipdslen = patternFile.frequencyCount;

        // Working arrays
        int[] imyt = new int[maxPatternCount * ipdslen];
        // Pattern-shaped buffers use a row stride of maxPatternCount per frequency; myt holds the
        // shifted pattern mask and uxt the spectrum values cut out under it.
        int[] iuxt = new int[maxPatternCount * ipdslen];
        // Per-sample outputs are indexed by the pattern anchor ku + patternOffset; of these, only
        // usvl is read by the final maximum search and returned.
        float[] usvl = new float[ipl];
        float[] npsn = new float[ipl];
        float[] rmax = new float[ipl];
        float[] rmaxs = new float[ipl];
        int[] imin = new int[ipl];
        int[] iusn = new int[maxPatternCount * ipdslen];
        int[] isn = new int[ipdslen];

        // There is one entry per hit: iwb gets the mirrored 1-based frequency index and ipxy the
        // 1-based time index within the pattern.
        int[] iwb = new int[patternFile.hitCount];
        int[] ipxy = new int[patternFile.hitCount];

        // Zero, positive and NaN increments all select the lookback path, because NaN < 0 is
        // false; only a negative increment selects forward mode.
        boolean lookb = !(patternFile.timeIncrement < 0.0f);

        // Copy pattern signs with the frequency order reversed
        for (int src = 0; src < ipdslen; src++) {
            // Row src lands on row ipdslen - 1 - src, so with 4 frequencies row 0 goes to row 3
            // and row 3 to row 0, matching a spectrum whose frequency rows run the other way.
            int dst = ipdslen - 1 - src;
            isn[dst] = patternFile.nsigma[src];
            int srcOffset = src * maxPatternCount;
            int dstOffset = dst * maxPatternCount;
            for (int col = 0; col < patternFile.maxPatternCount; col++) {
                iusn[dstOffset + col] = patternFile.patternSigns[srcOffset + col];
            }
        }

        // Both arrays use the same row stride, so usn ends up an element-by-element copy of iusn;
        // all scoring below reads pattern signs from usn.
        int[] usn = new int[ipdslen * patternFile.maxPatternCount];
        for (int row = 0; row < ipdslen; row++) {
            int srcOffset = row * maxPatternCount;
            int dstOffset = row * patternFile.maxPatternCount;
            for (int col = 0; col < patternFile.maxPatternCount; col++) {
                usn[dstOffset + col] = iusn[srcOffset + col];
            }
        }

        // Hit positions, frequency index mirrored
        for (int hit = 0; hit < patternFile.hitCount; hit++) {
            ipxy[hit] = patternFile.patternEnds[hit];
            // Starts are 1-based and mirrored to fit the reversed rows. With 10 frequencies a
            // start of 3 becomes 8, and later code subtracts 1 to address row 7, the reversed
            // position of original row 2.
            iwb[hit] = ipdslen + 1 - patternFile.patternStarts[hit];
        }

        // Initialize working arrays
        for (int idx = 0; idx < usn.length; idx++) {
            // myt and uxt start as copies of the pattern signs; each path rewrites the cells it
            // scores for every offset and shift.
            iuxt[idx] = usn[idx];
            imyt[idx] = usn[idx];
        }

        if (lookb) {
            // Reverse lookback
            int iptlen = patternFile.maxPatternCount;
            int isqu = patternFile.maxPatternCount;
            int kopt = patternFile.patternOffset;
            int rpxyz = patternFile.totalHits;
            float rpsw = patternFile.validPercent;
            int iwdd = patternFile.medianSigma;
            int istoch = patternFile.hitCount;

            // Arrays to be filled
            float[] rpave = usvl;
            // These names alias the shared buffers, so writes to rpave land in usvl and are what
            // the final scan sees.
            float[] regiu = npsn;
            int[] ksho = imin;
            float[] rekor = rmax;
            float[] mochi = rmaxs;

            int[] iptxys = iwb;
            int[] iptxye = ipxy;
            SonarRecord record = trace;
            boolean rfref = ff;
            boolean rtrueVal = trueVal;
            int imode = metodfil;
            int il = ipl;
            int[] myt = imyt;
            int[] uxt = iuxt;
            int kl = ipfreq;
            int[] ipdf = freqs;
            int[] iyt = spectrum;

            // isrel and isskl keep the row band found for the last scored shift. The fixed-size
            // scratch arrays bound kl to 20, the pattern length to 100 and the hit count to 25,
            // which the checks below enforce.
            int isrel = 0;
            int isskl = 0;
            int[] iswil = new int[25];
            int[] ipdv = new int[20];
            int[] freqSums = new int[20];
            int[] windowSums = new int[il];
            int[] columnSums = new int[100];

            boolean lp11 = false;
            boolean abort2 = false;
            // infopr is a running status text that each stage overwrites.
            String infopr = String.format("%s @ %s", record.getTraceId(), TimeFormatter.format(record.startTime));

            // Any failed limit logs a warning and leaves usvl all zero, so the final scan reports
            // -Float.MAX_VALUE at index Integer.MIN_VALUE.
            if (kl > 20) {
                Log.warn(ContourDetector.class, String.format("ipfreq = %d > %d", kl, 20), true);
            } else if (isqu > 100) {
                Log.warn(ContourDetector.class, String.format("iptlen = %d > %d limit.", isqu, 100), true);
            } else if (istoch <= 25 && istoch > 0) {
                // The core window covers the three columns starting at patternOffset. The prefix
                // window starts three columns earlier, clamped at column 0, and ends where the
                // core ends.
                int isrg = 3;
                int isks2 = kopt + isrg;

                int ispr = kopt - 3;
                if (ispr < 0) {
                    ispr = 0;
                }

                // These are sentinels: a score of -2 loses to any computed correlation, and -99
                // marks an anchor with no accepted shift.
                for (int lta = 0; lta < il; lta++) {
                    rpave[lta] = -2.0f;
                    regiu[lta] = 0.0f;
                    ksho[lta] = -99;
                    rekor[lta] = -2.0f;
                    mochi[lta] = 0.0f;
                }

                // isw is the integer mean of the base level at the hit rows, and ish is the
                // largest 1-based hit end; for example, base levels 4, 5 and 7 give isw = 16 / 3 =
                // 5.
                int isumt = 0;
                int itsh = 0;
                for (int itx = 0; itx < istoch; itx++) {
                    int iswils = iptxys[itx] - 1;
                    int ishs = iptxye[itx] - 1;

                    isumt += ipdf[iswils];
                    if (itsh < ishs) {
                        itsh = ishs;
                    }
                }
                int isw = isumt / istoch;
                int ish = itsh + 1;
                int ionspat = 0;
                // ionspat counts positive pattern cells inside the core window over all rows and
                // is the divisor for the core coverage percentage rpx.
                for (int jpd = 0; jpd < kl; jpd++) {
                    int jpds = jpd * iptlen;
                    for (int pxy = kopt; pxy < isks2; pxy++) {
                        if (usn[pxy + jpds] > 0) {
                            ionspat++;
                        }
                    }
                }
                infopr = String.format("isw = %d; ish = %d; ionspat = %d", isw, ish, ionspat);

                // ku is the window start and the window spans isqu samples. Scores are stored at
                // kl2 = ku + kopt, and an anchor past the trace end is skipped.
                for (int ku = 0; ku <= il - isqu; ku++) {
                    int kl2 = ku + kopt;
                    if (kl2 >= il) {
                        continue;
                    }

                    // Reads the spectrum at every hit position relative to ku and takes the
                    // median; for four hits sorted to 9, 7, 5, 3, index 4 / 2 = 2 picks 5.
                    for (int itx = 0; itx < istoch; itx++) {
                        iswil[itx] = iyt[ku + (iptxye[itx] - 1) + (iptxys[itx] - 1) * il];
                    }
                    sortDescending(iswil, istoch);

                    int ksig = iswil[istoch / 2];

                    // ishift is patternFile.medianSigma minus the median hit level; the shift loop
                    // below tries this value and its two neighbours.
                    int ishift = iwdd - ksig;

                    // An offset is rejected when the median hit level is no more than 2 above the
                    // mean base level, or when the estimated shift is below -10. The flag is
                    // cleared before moving on.
                    if (ksig <= isw + 2) {
                        infopr = String.format("abort1 kt=%d: irefl(%d) <= isw(%d) + 2", ku, ksig, isw);
                        lp11 = true;
                    }
                    if (ishift < -10) {
                        infopr = String.format("abort1 kt=%d: ishift(%d) < -10", ku, ishift);
                        lp11 = true;
                    }

                    if (!lp11) {
                        infopr = "LOOB B kt=" + ku;
                    } else {
                        lp11 = false;
                        continue;
                    }

                    // For each of the three shifts the mask is rebuilt from usn, so no state from
                    // an earlier shift survives in myt.
                    for (int ksh = ishift - 1; ksh <= ishift + 1; ksh++) {
                        int ijabs = 0;
                        int iswst = 0;
                        for (int jpd = 0; jpd < kl; jpd++) {
                            int jpds = jpd * iptlen;

                            // Cells with a non-positive sign keep it. Positive signs drop by ksh
                            // and become -1 if that leaves them at or below 0. ijabs counts the
                            // surviving positive cells and iswst those inside the core window.
                            ipdv[jpd] = isn[jpd] - ksh;

                            for (int pxy = 0; pxy < isqu; pxy++) {
                                int is = usn[pxy + jpds];
                                if (is <= 0) {
                                    myt[pxy + jpds] = is;
                                    continue;
                                }
                                is = is - ksh;
                                if (is <= 0) {
                                    myt[pxy + jpds] = -1;
                                    continue;
                                }
                                myt[pxy + jpds] = is;
                                ijabs++;
                                if (pxy >= kopt && pxy < isks2) {
                                    iswst++;
                                }
                            }
                        }

                        for (int jpd = 0; jpd < kl; jpd++) {
                            int jpdl = jpd * il;
                            int jpds = jpd * iptlen;
                            // Where the shifted sigma exceeds the row's base level, -1 cells from
                            // the core onward whose spectrum lies strictly between 0 and that
                            // sigma become neutral (0).
                            if (ipdv[jpd] > ipdf[jpd]) {
                                int ss = ipdv[jpd];
                                ipdv[jpd] = ipdf[jpd];
                                for (int pxy = kopt; pxy < isqu; pxy++) {
                                    if (myt[pxy + jpds] != -1) {
                                        continue;
                                    }
                                    int is = iyt[ku + pxy + jpdl];
                                    if (is <= 0 || is >= ss) {
                                        continue;
                                    }
                                    myt[pxy + jpds] = 0;
                                }
                            } else if (ipdv[jpd] < ipdf[jpd]) {
                                // Where the shifted sigma falls below the base level, positive
                                // cells under the base level become -1 and are removed from both
                                // counts, so ijabs and iswst still equal the positive cells left.
                                int sl = ipdf[jpd];
                                ipdv[jpd] = ipdf[jpd];
                                for (int pxy = 0; pxy < isqu; pxy++) {
                                    int is = myt[pxy + jpds];
                                    if (is <= 0 || is >= sl) {
                                        continue;
                                    }
                                    myt[pxy + jpds] = -1;
                                    if (pxy >= kopt && pxy < isks2) {
                                        iswst--;
                                    }
                                    ijabs--;
                                }
                            }
                        }

                        // rperc is the percentage of the pattern's total hits still positive; for
                        // example, 18 of 24 gives 75, which is rejected if validPercent is higher.
                        float rperc = (100.0f * ijabs) / rpxyz;
                        if (rperc < rpsw) {
                            infopr = String.format("abort2 ks=%d: rperc(%.2f) < rpsw(%.2f)", ksh, rperc, rpsw);
                            abort2 = true;
                        }

                        if (!abort2) {
                            float rpx;
                            // rpx, the percentage of core cells still positive, is only computed
                            // with ff set; otherwise its value of 0 makes rpey -1 below.
                            if (rfref) {
                                rpx = 100.0f * iswst / ionspat;
                            } else {
                                rpx = 0.0f;
                            }

                            // Sum of positive pattern levels per frequency
                            int idsts = 0;
                            for (int jpd = 0; jpd < kl; jpd++) {
                                int jpds = jpd * iptlen;
                                isumt = 0;

                                for (int pxy = 0; pxy < isqu; pxy++) {
                                    int is = myt[pxy + jpds];
                                    if (is <= 0) {
                                        continue;
                                    }

                                    isumt += myt[pxy + jpds];
                                }
                                freqSums[jpd] = isumt;
                                idsts += freqSums[jpd];
                            }

                            // First and last frequency above the average sum
                            int numpf = idsts / kl;
                            for (int jpd = 0; jpd < kl; jpd++) {
                                isrel = jpd;
                                if (freqSums[jpd] > numpf) {
                                    break;
                                }
                            }

                            for (int jpd = kl - 1; jpd >= 0; jpd--) {
                                isskl = jpd;
                                if (freqSums[jpd] > numpf) {
                                    break;
                                }
                            }

                            // columnSums holds the summed positive pattern level of each column,
                            // taken over the band rows only.
                            for (int pxy = 0; pxy < isqu; pxy++) {
                                isumt = 0;
                                for (int jpd = isrel; jpd <= isskl; jpd++) {
                                    int is = myt[pxy + jpd * iptlen];
                                    if (is <= 0) {
                                        continue;
                                    }
                                    isumt += is;
                                }
                                columnSums[pxy] = isumt;
                            }

                            // The largest core column sum then replaces every column up to the
                            // core end, so prefix and core columns share one threshold.
                            int simx = 0;
                            for (int pxy = kopt; pxy < isks2; pxy++) {
                                if (simx < columnSums[pxy]) {
                                    simx = columnSums[pxy];
                                }
                            }
                            for (int pxy = 0; pxy < isks2; pxy++) {
                                columnSums[pxy] = simx;
                            }

                            // uxt takes the spectrum values under every non-zero mask cell,
                            // including -1 cells, so cells expected to be empty can be checked
                            // against real energy.
                            for (int jpd = 0; jpd < kl; jpd++) {
                                int jpdl = jpd * il;
                                int jpds = jpd * iptlen;
                                for (int pxy = 0; pxy < isqu; pxy++) {
                                    if (myt[pxy + jpds] != 0) {
                                        uxt[pxy + jpds] = iyt[pxy + ku + jpdl];
                                    } else {
                                        uxt[pxy + jpds] = 0;
                                    }
                                }
                            }

                            // windowSums is the positive spectrum sum over the band for every
                            // sample of the trace, indexed by absolute sample rather than by
                            // window column.
                            for (int pxy = 0; pxy < il; pxy++) {
                                isumt = 0;
                                for (int jpd = isrel; jpd <= isskl; jpd++) {
                                    int jpdl = jpd * il;
                                    int is = iyt[pxy + jpdl];
                                    if (is <= 0) {
                                        continue;
                                    }
                                    isumt += iyt[pxy + jpdl];
                                }
                                windowSums[pxy] = isumt;
                            }

                            if (rtrueVal) {
                                // Clear columns whose spectrum clearly exceeds the pattern
                                isumt = rpxyz;
                                // isumt now counts remaining hits down from totalHits. A column is
                                // cleared when the band spectrum exceeds its threshold by more
                                // than 6, unless ff protects the prefix and core. Columns before
                                // ish are cleared only while fewer than two columns have been
                                // cleared so far.
                                int inwft = 0;
                                for (int pxy = 0; pxy < isqu; pxy++) {
                                    if ((!rfref || pxy < ispr || pxy >= isks2)
                                            && windowSums[pxy + ku] > columnSums[pxy] + 6
                                            && (pxy >= ish || inwft < 2)) {
                                        inwft++;
                                        for (int jpd = 0; jpd < kl; jpd++) {
                                            int jpds = jpd * iptlen;
                                            int ie = myt[pxy + jpds];
                                            if (ie == 0) {
                                                continue;
                                            }
                                            if (ie > 0) {
                                                ijabs--;
                                                isumt--;
                                            }
                                            myt[pxy + jpds] = 0;
                                            uxt[pxy + jpds] = 0;
                                        }
                                    }
                                }
                                // The floor of 2 bounds the divisor. (isumt + rpxyz) / 2 is
                                // integer division before widening, so 9 and 10 give 9.0, and
                                // coverage is then rechecked against this mean.
                                if (isumt < 2) {
                                    isumt = 2;
                                }
                                float lp33 = (isumt + rpxyz) / 2;
                                rperc = 100.0f * ijabs / lp33;
                                if (rperc < rpsw) {
                                    abort2 = true;
                                }
                            }

                            if (!abort2) {
                                float rpey;
                                // rpey is a separate correlation over prefix and core, computed
                                // only when at least 25 percent of core cells remain.
                                if (rpx < 25.0f) {
                                    rpey = -1.0f;
                                } else {
                                    float dvar = 0.0f;
                                    float dvar1 = 0.0f;
                                    float dvar2 = 0.01f;
                                    for (int jpd = 0; jpd < kl; jpd++) {
                                        int jpds = jpd * iptlen;
                                        // Levels are measured above the row's base level minus
                                        // one, and rows without a positive core cell are skipped.
                                        isumt = ipdf[jpd] - 1;

                                        boolean skipmu = true;
                                        for (int pxy = kopt; pxy < isks2; pxy++) {
                                            if (myt[pxy + jpds] > 0) {
                                                skipmu = false;
                                            }
                                        }

                                        if (skipmu) {
                                            continue;
                                        }

                                        for (int pxy = ispr; pxy < isks2; pxy++) {
                                            int is1 = myt[pxy + jpds];
                                            int is2 = uxt[pxy + jpds];
                                            // When both values are above the threshold, their
                                            // product is added. When only one side is above it and
                                            // the other is negative, its square is subtracted and
                                            // 1 is added to the other side's sum. The 0.01 start
                                            // keeps the divisor non-zero, so no matching cells
                                            // yield 0.
                                            if (is1 > isumt && is2 > isumt) {
                                                float a = is1 - isumt;
                                                float b = is2 - isumt;

                                                dvar += a * b;
                                                dvar1 += a * a;
                                                dvar2 += b * b;
                                            } else if (is1 > isumt && is2 < 0) {
                                                float a = is1 - isumt;
                                                float b = a * a;
                                                dvar -= b;
                                                dvar1 += b;
                                                dvar2++;
                                            } else if (is1 < 0 && is2 > isumt) {
                                                float b = is2 - isumt;
                                                float a = b * b;
                                                dvar -= a;
                                                dvar1++;
                                                dvar2 += a;
                                            }
                                        }
                                    }
                                    // The result is 2·Σab / (Σa² + Σb²); a single matched cell
                                    // with a = 2 and b = 3 gives 12 / 13.01, about 0.92.
                                    rpey = dvar * 2.0f / (dvar2 + dvar1);
                                }

                                float dvar = 0.0f;
                                float dvar1 = 0.0f;
                                float dvar2 = 0.01f;
                                float ldvar = 0.0f;
                                float ldvar1 = 0.0f;
                                float ldvar2 = 0.01f;
                                float rlin;
                                float rlog;

                                // Without ff, all pattern columns are scored twice: linearly, and
                                // with LEVEL_TABLE values looked up by the level above the
                                // threshold. That index is at least 1 and must not exceed 52, the
                                // table's last index.
                                if (!rfref) {
                                    for (int jpd = 0; jpd < kl; jpd++) {
                                        int jpds = jpd * iptlen;
                                        isumt = ipdf[jpd] - 1;

                                        for (int pxy = 0; pxy < isqu; pxy++) {
                                            int is1 = myt[pxy + jpds];
                                            int is2 = uxt[pxy + jpds];
                                            if (is1 > isumt && is2 > isumt) {
                                                float a = is1 - isumt;
                                                float b = is2 - isumt;

                                                dvar += a * b;
                                                dvar1 += a * a;
                                                dvar2 += b * b;

                                                if (imode != 0) {
                                                    float lp3a = LEVEL_TABLE[is1 - isumt];
                                                    float lp3b = LEVEL_TABLE[is2 - isumt];
                                                    ldvar += lp3a * lp3b;
                                                    ldvar1 += lp3a * lp3a;
                                                    ldvar2 += lp3b * lp3b;
                                                }

                                            } else if (is1 > isumt && is2 < 0) {
                                                float a = is1 - isumt;
                                                float b = a * a;

                                                dvar -= b;
                                                dvar1 += b;
                                                dvar2++;

                                                if (imode != 0) {
                                                    float lp3a = LEVEL_TABLE[is1 - isumt];
                                                    float lpdu1 = lp3a * lp3a;
                                                    ldvar -= lpdu1;
                                                    ldvar1 += lpdu1;
                                                    ldvar2++;
                                                }
                                            } else if (is1 < 0 && is2 > isumt) {
                                                float b = is2 - isumt;
                                                float a = b * b;

                                                dvar -= a;
                                                dvar1++;
                                                dvar2 += a;

                                                if (imode != 0) {
                                                    float lp3b = LEVEL_TABLE[is2 - isumt];
                                                    float lpdu2 = lp3b * lp3b;
                                                    ldvar -= lpdu2;
                                                    ldvar1++;
                                                    ldvar2 += lpdu2;
                                                }
                                            }
                                        }
                                    }
                                    // With imode 0 the weighted sums stay at 0, so rlog comes out
                                    // as 0.
                                    rlin = dvar * 2.0f / (dvar2 + dvar1);
                                    rlog = ldvar * 2.0f / (ldvar2 + ldvar1);
                                } else {
                                    // With ff, columns from patternOffset on are scored by
                                    // distance: |b² - a²| for matched cells and (x + 1)² for
                                    // one-sided cells, divided by the linear level sums.
                                    for (int jpd = 0; jpd < kl; jpd++) {
                                        int jpds = jpd * iptlen;
                                        isumt = ipdf[jpd] - 1;

                                        for (int pxy = kopt; pxy < isqu; pxy++) {
                                            int is1 = myt[pxy + jpds];
                                            int is2 = uxt[pxy + jpds];
                                            if (is1 > isumt && is2 > isumt) {
                                                float b = is1 - isumt;
                                                float a = is2 - isumt;

                                                if (b > a) {
                                                    dvar += (b - a) * (b + a);
                                                } else {
                                                    dvar += (a - b) * (b + a);
                                                }
                                                dvar1 += b;
                                                dvar2 += a;
                                            } else if (is1 > isumt && is2 < 0) {
                                                float b = is1 - isumt;

                                                dvar += (b + 1.0f) * (b + 1.0f);
                                                dvar1 += b;
                                                dvar2++;
                                            } else if (is1 < 0 && is2 > isumt) {
                                                float a = is2 - isumt;

                                                dvar += (a + 1.0f) * (a + 1.0f);
                                                dvar1++;
                                                dvar2 += a;
                                            }
                                        }
                                    }
                                    // For example, one matched cell with pattern 3 and spectrum 2
                                    // adds 5 to dvar and 3 and 2 to the sums, giving 1 - 5 / (4 ·
                                    // 5.01) ≈ 0.75; both scores take this value.
                                    rlog = rlin = 1.0f - dvar / (4.0f * (dvar2 + dvar1));
                                }

                                // Penalty for large negative shifts
                                if (ksh < -4) {
                                    // Each step below -4 cuts a positive score by 2.5 percent, so
                                    // ksh = -8 scales it by 0.9; negative scores are left
                                    // unchanged.
                                    if (rlin > 0.0f) {
                                        rlin = rlin * (1.0f + 0.025f * (ksh + 4));
                                    }
                                    if (rlog > 0.0f) {
                                        rlog = rlog * (1.0f + 0.025f * (ksh + 4));
                                    }
                                }

                                float mosy;
                                // imode 0 takes the linear score, 1 the weighted score, 2 the
                                // larger of the two, 3 the smaller, and any other value their
                                // mean.
                                if (imode == 0) {
                                    mosy = rlin;
                                } else if (imode == 1) {
                                    mosy = rlog;
                                } else if (imode == 2) {
                                    mosy = rlog;
                                    if (rlog < rlin) {
                                        mosy = rlin;
                                    }
                                } else if (imode == 3) {
                                    mosy = rlog;
                                    if (rlog > rlin) {
                                        mosy = rlin;
                                    }
                                } else {
                                    mosy = (rlog + rlin) / 2.0f;
                                }

                                // Only the best shift for each anchor survives; ksho stores the
                                // negated shift, unlike the forward path.
                                if (mosy > rpave[kl2]) {
                                    rpave[kl2] = mosy;
                                    regiu[kl2] = rperc;
                                    ksho[kl2] = -ksh;
                                    rekor[kl2] = rpey;
                                    mochi[kl2] = rpx;
                                }

                            } // abort2
                        }

                        // The abort flag is reset so the next shift is judged afresh.
                        abort2 = false;
                    }

                    lp11 = false;
                }
                // Anchors never scored keep -2 and become 0 here, so the final scan skips them;
                // rpey values of 0 or less become -1.
                for (int lta = 0; lta < il; lta++) {
                    if (rpave[lta] < 0) {
                        rpave[lta] = 0.0f;
                    }
                    if (rekor[lta] <= 0.0f) {
                        rekor[lta] = -1.0f;
                    }
                }
            } else {
                // Reached when the hit count is 0 or above 25.
                Log.warn(ContourDetector.class, String.format("Not fulfilled: 1 = ipxy %d <=25", istoch), true);
            }

        } else {

            // Forward version loop

            // Constants
            int iptlen = patternFile.maxPatternCount;
            // The forward window is maxPatternCount samples long, and scores are again stored at
            // ku + patternOffset.
            int idur = patternFile.maxPatternCount;
            int kopt = patternFile.patternOffset;
            int rpxyz = patternFile.totalHits;
            float rpsw = patternFile.validPercent;

            // Arrays to be filled
            int[] ksho = imin;
            float[] regiu = npsn;
            float[] rpave = usvl;

            int[] myt = imyt;
            int[] ipdf = freqs;
            int kl = ipfreq;
            int il = ipl;
            int[] iyt = spectrum;
            int[] iswil = new int[20];

            if (kl > 20) {
                Log.warn(ContourDetector.class, String.format("ipfreq = %d > 20", kl), true);
            } else {
                // The shift range comes from the limits measured above base level minus one. ix1
                // is the fifth largest lower limit and ix2 the sixth smallest upper limit, so kl
                // needs at least six rows; with ten rows both read sorted index 4.
                for (int i = 0; i < kl; i++) {
                    iswil[i] = lowerLimits[i] - (ipdf[i] - 1);
                }
                sortDescending(iswil, kl);
                int ix1 = iswil[4];

                for (int i = 0; i < kl; i++) {
                    iswil[i] = upperLimits[i] - (ipdf[i] - 1);
                }
                sortDescending(iswil, kl);
                int ix2 = iswil[kl - 6];

                for (int i = 0; i < il; i++) {
                    rpave[i] = -2.0f;
                    regiu[i] = 0.0f;
                    ksho[i] = -99;
                }

                // Patterns with fewer than 35 hits start one shift higher.
                if (rpxyz < 35) {
                    ix2 = ix2 + 1;
                }

                for (int ku = 0; ku <= il - idur; ku++) {
                    int in = ku + kopt;
                    if (in >= il) {
                        continue;
                    }

                    // If ix2 is above ix1 the range is empty and this anchor is not scored.
                    for (int ksh = ix2; ksh <= ix1; ksh++) {
                        int iekoy = 0;
                        for (int jpd = 0; jpd < kl; jpd++) {
                            int jpdl = jpd * il;
                            int jpds = jpd * iptlen;
                            int isusn = ipdf[jpd] - 1;
                            for (int pxy = 0; pxy < idur; pxy++) {
                                // Cells whose level above base minus one is at least ksh become 1
                                // and the rest -1; iekoy counts 1-cells where the pattern sign is
                                // exactly 1.
                                int ie = iyt[pxy + ku + jpdl] - isusn;
                                if (ie < ksh) {
                                    myt[pxy + jpds] = -1;
                                    continue;
                                }
                                myt[pxy + jpds] = 1;
                                if (usn[pxy + jpds] == 1) {
                                    iekoy++;
                                }
                            }
                        }
                        float rperc = (100.0f * iekoy) / rpxyz;
                        if (rperc >= rpsw) {
                            int isum = 0;

                            // Sums the product of mask and pattern sign over cells where either is
                            // positive, so matches add and one-sided cells subtract; cells
                            // negative in both are skipped.
                            for (int jpd = 0; jpd < kl; jpd++) {
                                int jpds = jpd * iptlen;
                                for (int pxy = 0; pxy < idur; pxy++) {
                                    int iktu = myt[pxy + jpds];
                                    int ih = usn[pxy + jpds];
                                    if (iktu > 0 || ih > 0) {
                                        isum += iktu * ih;
                                    }
                                }
                            }

                            // regc normalises by totalHits, so a sum of 30 with 40 hits gives
                            // 0.75.
                            float regc = (float) isum / rpxyz;

                            // The strict comparison keeps the lowest shift among equal scores,
                            // because shifts are tried in ascending order.
                            if (regc > rpave[in]) {
                                rpave[in] = regc;
                                regiu[in] = (100.0f * iekoy) / rpxyz;
                                ksho[in] = ksh;
                            }
                        }
                    }
                }
                // Unscored anchors go from -2 to 0, and negative agreement scores also become 0.
                for (int i = 0; i < il; i++) {
                    if (rpave[i] < 0) {
                        rpave[i] = 0.0f;
                    }
                }
            }
        }

        // Zero entries are skipped, so an all-zero trace returns -Float.MAX_VALUE at index
        // Integer.MIN_VALUE; among ties the earliest index wins.
        float maxcor = -Float.MAX_VALUE;
        int xMax = Integer.MIN_VALUE;
        for (int i = 0; i < usvl.length; i++) {
            if (usvl[i] != 0 && usvl[i] > maxcor) {
                maxcor = usvl[i];
                xMax = i;
            }
        }

        return new PatternMatch(maxcor, xMax, usvl, patternFile.eventName, patternFile.traceName);
    }


    /**
     * Selection sort of the first {@code count} entries into descending order.
     */
    private static void sortDescending(int[] array, int count) {
        // Each pass finds the largest remaining entry, keeping the first of equals, and swaps it
        // into position i; 3, 9, 5 becomes 9, 3, 5 and then 9, 5, 3. Entries at index count or
        // beyond are left untouched.
        int k = 0, l;

        for (int i = 0; i < count - 1; i++) {
            l = array[i];
            // Entries are expected to be greater than this starting value.
            int ib = -30000;
            for (int j = i; j < count; j++) {
                if (ib < array[j]) {
                    ib = array[j];
                    k = j;
                }
            }
            array[i] = ib;
            array[k] = l;
        }
    }

}
