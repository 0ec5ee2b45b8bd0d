package edu.pritadex.sonoview.detectors.multi;

import edu.pritadex.commons.util.TimeFormatter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;

/**
 * This class writes out multipattern files.
 */
public final class SonoDetMultiPatternWriter {

  /**
   * Writes out the multipattern file. The primary pattern and all patterns whose state is not OFF are written.
   *
   * @param tracePInfoMap   patterns by trace ID
   * @param primaryTraceId  trace ID of the primary pattern
   * @param onsetTime       onset time
   * @param writeFilename   output file
   * @param patternName     pattern name written to the header
   * @param rate            divisor for the time increment
   * @param sgCols          sonogram columns
   * @param sgRows          sonogram rows
   * @param delta           dividend for the time increment
   */
  public static void writeMultiPattern(final HashMap<String, TracePatternInfo> tracePInfoMap, final String primaryTraceId,
          final double onsetTime,
          final String writeFilename,
          final String patternName,
          final float rate,
          final int sgCols,
          final int sgRows, final int delta
  ) throws IOException {
    // IPVOR / ipvor: columns in front of each pattern
    final int ipvor = 5;
    // The primary trace ID must be a key of the map, otherwise this fails before the file is
    // opened.
    int tracePLength = -1;
    final TracePatternInfo trPInfo = tracePInfoMap.get(primaryTraceId);
    tracePLength = trPInfo.samples.length;
    File file;
    PrintWriter ofMultiPtn;
    file = new File(writeFilename);
    ofMultiPtn = new PrintWriter(new FileWriter(file));
    try {
      // Float division, so a zero divisor yields Infinity or NaN instead of an exception; e.g. 10 /
      // 100 gives 0.1.
      final float timeIncr = (float) delta / rate;
      final LinkedList<TracePatternInfo> traceList = new LinkedList<>();
      // List of traces to iterate over, the primary pattern comes first
      int firstPatternStart, lastPatternEnd;
      // The primary pattern is always written first, even when its state is OFF; the rest follow in
      // HashMap order.
      traceList.add(trPInfo);
      firstPatternStart = trPInfo.start;
      lastPatternEnd = trPInfo.start + trPInfo.length;
      for (TracePatternInfo trPInfoI : tracePInfoMap.values()) {
        if (trPInfoI != trPInfo) {
          if (trPInfoI.state != TracePatternInfo.State.OFF) {
            traceList.add(trPInfoI);
            // Tracks the column span covered by all written patterns.
            if (trPInfoI.start < firstPatternStart) {
              firstPatternStart = trPInfoI.start;
            }
            if ((trPInfoI.start + trPInfoI.length) > lastPatternEnd) {
              lastPatternEnd = trPInfoI.start + trPInfoI.length;
            }
          }
        }
      }
      // Five leading columns plus that span, e.g. patterns at 20 (length 10) and 23 (length 12) give
      // 5 + 15 = 20.
      final int multipatternLength = ipvor + (lastPatternEnd - firstPatternStart);
      final String station = "      " + primaryTraceId;
      // Time of the first leading column, e.g. 100.0 + 0.5 × (20 − 5) = 107.5.
      final String onset = TimeFormatter.formatSeconds(onsetTime + (double) (timeIncr * (firstPatternStart - ipvor)));
      ofMultiPtn.printf(Locale.US, "C MULTI_TRACE_PATTERN\n");
      ofMultiPtn.printf(Locale.US, "C ---pattern name---- p. station --onset time----\n");
      ofMultiPtn.printf(Locale.US, "# %19s %6s  %19s\n", patternName, station, onset);
      ofMultiPtn.printf(Locale.US, "C\n");
      ofMultiPtn.printf(Locale.US, "%4.1f      time increment\n", timeIncr);
      ofMultiPtn.printf(Locale.US, "0.40      detection threshold\n");
      ofMultiPtn.printf(Locale.US, "50.0      percentage of valid pattern\n");
      ofMultiPtn.printf(Locale.US, "%4.1f      magnitude (-9.9 disables)\n", -9.9f);
      ofMultiPtn.printf(Locale.US, "C\n");
      String onsetBar = "C";
      // "C" plus seven spaces puts the bar above the first pattern column of a line starting at
      // firstPatternStart: three prefix characters plus five dashes.
      for (int l = 0; l < (ipvor + 2); l++) {
        onsetBar = onsetBar + " ";
      }
      onsetBar = onsetBar + "|" + "pattern onset" + "\n";
      ofMultiPtn.printf(Locale.US, "%s", onsetBar);
      System.out.println("firstPatternStart=%d, lastPatternEnd=%d, ipvor=%d".formatted(firstPatternStart, lastPatternEnd, ipvor));
      System.out.println("multipatternLength=%d".formatted(multipatternLength));
      for (final TracePatternInfo trPInfoI : traceList) {
        final int[] rowThresholds = new int[sgRows];
        final int[] onsetTimes = new int[50];
        final int[] onsetChannelsTemp = new int[50];
        final int patLen = trPInfoI.length; // Sonogramm Length
        final int[] pattern = new int[patLen * sgRows];
        for (int i = 0; i < sgRows; i++) {
          rowThresholds[i] = trPInfoI.thresholds[i];
          for (int j = 0; j < patLen; j++) {
            // Copies columns start to start + length − 1 of each row; rows have stride sgCols, so
            // start + length must not exceed sgCols.
            pattern[(i * patLen) + j] = trPInfoI.samples[(i * sgCols) + j + trPInfoI.start];
          } // j length
        }
        /* the maximum sum of 9 box filter*/
        int imax = 0;
        for (int i = 0; i < 50; i++) {
          onsetTimes[i] = 0;
          onsetChannelsTemp[i] = 0;
        }
        // Sums value minus threshold over each 3×3 box of interior cells; strict > keeps the first
        // maximum in scan order.
        for (int i = 1; i < (sgRows - 1); i++) {
          final int iprev = ((i - 1) * patLen);
          final int io = (i * patLen);
          final int inext = ((i + 1) * patLen);
          for (int j = 1; j < (patLen - 1); j++) {
            int isum = 0;
            isum += (pattern[iprev + j - 1] + pattern[iprev + j] + pattern[iprev + j + 1]) - (3 * rowThresholds[i - 1]);
            isum += (pattern[io + j - 1] + pattern[io + j] + pattern[io + j + 1]) - (3 * rowThresholds[i]);
            isum += (pattern[inext + j - 1] + pattern[inext + j] + pattern[inext + j + 1]) - (3 * rowThresholds[i + 1]);
            if (isum > imax) {
              imax = isum;
              // Stored 1-based; if no sum is positive, index 4 stays 0 for column and row.
              onsetTimes[4] = j + 1;
              onsetChannelsTemp[4] = i + 1;
            }
          }
        }
        // iThMax: highest value of a single pattern
        final int iThMax = (imax + 9 + 4) / 9;
        // the 3x3 neighbourhood around the maximum
        onsetTimes[6] = onsetTimes[4] - 1;
        // Entry k is the cell at column onsetTimes[4] + k % 3 − 1 and row onsetChannelsTemp[4] + k /
        // 3 − 1.
        onsetTimes[3] = onsetTimes[4] - 1;
        onsetTimes[0] = onsetTimes[4] - 1;
        onsetTimes[1] = onsetTimes[4];
        onsetTimes[7] = onsetTimes[4];
        onsetTimes[8] = onsetTimes[4] + 1;
        onsetTimes[5] = onsetTimes[4] + 1;
        onsetTimes[2] = onsetTimes[4] + 1;
        // independent of order !!!
        onsetChannelsTemp[2] = onsetChannelsTemp[4] - 1;
        onsetChannelsTemp[1] = onsetChannelsTemp[4] - 1;
        onsetChannelsTemp[0] = onsetChannelsTemp[4] - 1;
        onsetChannelsTemp[3] = onsetChannelsTemp[4];
        onsetChannelsTemp[5] = onsetChannelsTemp[4];
        onsetChannelsTemp[8] = onsetChannelsTemp[4] + 1;
        onsetChannelsTemp[7] = onsetChannelsTemp[4] + 1;
        onsetChannelsTemp[6] = onsetChannelsTemp[4] + 1;
        trPInfoI.onsetTimes = onsetTimes;
        trPInfoI.onsetChannels = onsetChannelsTemp;
        // end box filter
        final String _station = trPInfoI.traceId;
        // Leading dots place this pattern relative to the earliest one.
        final int iOffsetFromFirst = trPInfoI.start - firstPatternStart;
        System.out.println("Trid %10s, iOffsetFromFirst=%d, ipvor=%d, iplen=%d, mpatLen=%d".formatted(_station, iOffsetFromFirst, ipvor,
                patLen, multipatternLength));
        final String trpName = "TP %6s\n".formatted(_station);
        String line = "";
        ofMultiPtn.printf(Locale.US, "%s", trpName);
        // Rows are written from the highest row down.
        for (int i = sgRows - 1; i >= 0; i--) {
          line = line + " ";
          // Row threshold as a letter, 1 giving 'a'.
          line = line + (char) (rowThresholds[i] + (int) 'a' - 1);
          line += '|';
          for (int j = 0; j < iOffsetFromFirst; j++) {
            line = line + '.';
          }
          for (int j = ipvor; j > 0; j--) {
            line = line + '-';
          }
          for (int j = 0; j < patLen; j++) {
            int ij = 0;
            // A positive value becomes its height over the threshold plus one, e.g. 7 with threshold
            // 4 gives 4, printed 'd'.
            int ij1 = pattern[j + (i * patLen)];
            final int ij2 = rowThresholds[i];
            if (ij1 > 0) {
              ij1 = ij1 - ij2 + 1;
            }
            ij = ij1;
            // 1 to 26 print 'a' to 'z', above 26 '^', 0 and −1 print '.'.
            if (ij > 26) {
              ij = -2; // >9 number
            }
            if (ij == -1) {
              ij = -51; // -9 numbers set back to negative
            }
            if (ij == 0) {
              ij = -50;
            }
            // to make the pattern onset visible
            if (ij > 0) {
              // Cells of the 3×3 box around the maximum print in upper case.
              for (int k = 0; k < 9; k++) {
                if (onsetTimes[k] == (j + 1) && onsetChannelsTemp[k] == (i + 1)) {
                  ij = ij - 32;
                }
              }
            }
            ij = ij + (int) 'a' - 1;
            char ie;
            ie = (char) ij;
            if (ie == '-') {
              ie = '.';
            }
            line = line + ie;
          }
          // Pads every line to multipatternLength columns after the prefix, so all lines have equal
          // width.
          for (int j = iOffsetFromFirst + ipvor + patLen; j < multipatternLength; j++) {
            line = line + '.';
          }
          ofMultiPtn.printf(Locale.US, "%s\n", line);
          line = "";
        }
      }
    } catch (RuntimeException e) {
      // A pattern that runs past the sonogram's columns fails part way: the file is closed and
      // removed, so no partial pattern is left behind.
      ofMultiPtn.close();
      file.delete();
      throw e;
    }
    ofMultiPtn.close();
  }

  /**
   * One trace's sonogram pattern; samples are row-major with one row per threshold.
   */
  public static class TracePatternInfo {

    public enum State {

      PRIMARY, // Source
      ON, // Selected for correlation
      OFF // Not selected
    }

    /**
     * Patterns stay OFF, and out of the multipattern file, unless set otherwise.
     */
    public TracePatternInfo.State state = TracePatternInfo.State.OFF;
    public final String traceId;
    /**
     * Start of the pattern, counted in sonogram columns.
     */
    public int start;
    /**
     * Length of the pattern, counted in sonogram columns.
     */
    public final int length;
    /**
     * The pixel values as signals (rows) and time (columns) in an array.
     */
    public final int[] samples;
    /**
     * The threshold of each pixel row.
     */
    public final int[] thresholds;
    /**
     * Onset time of each pixel row. Derived from samples.
     */
    public int[] onsetTimes;
    /**
     * Onset channel or pixel row of each pixel row. Derived from samples.
     */
    public int[] onsetChannels;
    public int medianOnsetLevel = -1;
    public int allPixelCount = -1;
    public int positivePixelCount = -1;

    /**
     * Creates a new TracePatternInfo.
     *
     * @param columnOffset start column of the pattern
     * @param samples      pixel values: signals by rows, time by columns
     * @param thresholds   pixel thresholds
     */
    public TracePatternInfo(final String traceId, final int columnOffset, final int length, final int[] samples, final int[] thresholds) {
      super();
      this.traceId = traceId;
      this.start = columnOffset;
      this.length = length;
      // The arrays are stored as given, not copied.
      this.samples = samples;
      this.thresholds = thresholds;
    }

    /**
     * @return a copy of this pattern with a reversed channel/row order.
     */
    public final TracePatternInfo reversed() {
      // store some dimensions
      final int signalCount;
      signalCount = thresholds.length;
      final int length;
      // Row width is taken from the full sample array, not from length; zero thresholds throw
      // ArithmeticException.
      length = samples.length / signalCount;
      // init as copies
      final int[] samples;
      samples = new int[this.samples.length];
      final int[] thresholds;
      thresholds = new int[this.thresholds.length];
      final int[] onsetChannels;
      onsetChannels = new int[this.onsetChannels.length];
      final int[] onsetTimes;
      // onsetTimes and onsetChannels must be set before calling, otherwise this throws; times keep
      // their order.
      onsetTimes = this.onsetTimes.clone();
      // reverse them
      int dst;
      for (int src = 0; src < signalCount; src++) {
        dst = signalCount - src - 1;
        thresholds[dst] = this.thresholds[src];
        for (int col = 0; col < length; col++) {
          samples[dst * length + col] = this.samples[src * length + col];
        }
      }
      for (int i = 0; i < onsetChannels.length; i++) {
        // Mirrors 1-based rows, e.g. with 10 rows row 1 becomes 10.
        onsetChannels[i] = signalCount + 1 - this.onsetChannels[i];
      }
      // make new info
      final TracePatternInfo newInfo;
      // Start and length stay the same, since only rows are reversed.
      newInfo = new TracePatternInfo(traceId, this.start, this.length, samples, thresholds);
      newInfo.state = this.state;
      newInfo.onsetTimes = onsetTimes;
      newInfo.onsetChannels = onsetChannels;
      newInfo.medianOnsetLevel = this.medianOnsetLevel;
      newInfo.allPixelCount = this.allPixelCount;
      newInfo.positivePixelCount = this.positivePixelCount;
      return newInfo;
    }
  }
}
