package edu.pritadex.sonoview.detectors.multi;

import edu.pritadex.commons.util.Log;
import edu.pritadex.commons.util.TimeFormatter;
import edu.pritadex.sonoview.detectors.multi.SonoDetMultiPatternWriter.TracePatternInfo;
import edu.pritadex.sonoview.detectors.multi.SonoDetMultiPatternWriter.TracePatternInfo.State;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses a pattern file: up to five value lines (ids, time step, threshold, valid percentage,
 * magnitude), then blocks that each start with a "TP" header line and go on with rows like "
 * a|..^Bb-.".
 */
public class DetectionPatternFile {
  public final HashMap<String, TracePatternInfo> patterns = new HashMap<>();
  TracePatternInfo primaryPattern = null;
  String eventId;
  String traceId;
  long eventTime;
  float timeIncrement;
  float detectionThreshold;
  float validPercent;
  float magnitude;
  File file;
  int rowLimit;

  public DetectionPatternFile(File file, int rowLimit) {
    this.file = file;
    this.rowLimit = rowLimit;
  }

  /**
   * Loads the pattern file.
   *
   * @return -5, if a pattern row appears before the first TP header, otherwise 0
   * @throws IOException if the file cannot be read
   */
  public final int load() throws IOException {
    // --- variables ---
    BufferedReader input = null;
    // list of pattern blocks
    LinkedList<PatternBlock> blocks = new LinkedList<>();
    // current PatternBlock
    PatternBlock current = null;
    // line numbers:
    //   1: event and trace identifier
    //   2: time step
    //   3: detection threshold
    //   4: percentage for the validation
    //   5: magnitude
    int valueLine = 0;
    // default values
    timeIncrement = 0.0f;
    magnitude = -9.9f;

    try {
      input = new BufferedReader(new FileReader(file));

      // --- parsing ---
      String line = null;
      while ((line = input.readLine()) != null) {
        // Ignore blanks ...
        if (line.isBlank()) continue;
        // ... and comment lines
        if (line.charAt(0) == 'c' || line.charAt(0) == 'C' || line.charAt(1) == '=') {
          continue;
        }

        // Until five value lines are read, any line without '|' at index 2 counts as a value line,
        // so the value lines must come before the first TP header. Data rows need one leading
        // space to put '|' at index 2.
        if (line.charAt(2) != '|' && valueLine < 5) {
          valueLine++;
          if (valueLine == 1) {
            // event id, trace id and optional date time
            String[] tok = line.trim().split(" +", 4);
            eventId = tok[1];
            traceId = tok[2];
            // Stays 0 when no date-time is given or it cannot be parsed.
            eventTime = 0L;
            if (tok.length == 4) {
              try {
                eventTime = TimeFormatter.parseTime(tok[3]).getTimeInMillis();
              } catch (ParseException x) {
                Log.warn(getClass(), "Could not parse datetime '%s'".formatted(tok[3]));
              }
            }
          } else if (valueLine == 2) {
            // Whole numbers such as "5" match as well. The result of find() is unchecked, so a
            // line without a number throws at group(). Value lines 2 and 5 keep a leading '-';
            // lines 3 and 4 drop it.
            Matcher m = Pattern.compile("(\\-?\\d+(\\.\\d+)?)").matcher(line);
            m.find();
            timeIncrement = Float.parseFloat(m.group());
          } else if (valueLine == 3) {
            Matcher m = Pattern.compile("(\\d+(\\.\\d+)?)").matcher(line);
            m.find();
            detectionThreshold = Float.parseFloat(m.group());
          } else if (valueLine == 4) {
            Matcher m = Pattern.compile("(\\d+(\\.\\d+)?)").matcher(line);
            m.find();
            validPercent = Float.parseFloat(m.group());
          } else if (valueLine == 5) {
            Matcher m = Pattern.compile("(\\-?\\d+(\\.\\d+)?)").matcher(line);
            m.find();
            magnitude = Float.parseFloat(m.group());
          }
        }
        // Pattern block header in form "\s?TP..."
        else if (line.strip().startsWith("TP")) {
          // Dump data pattern block
          if (current != null) {
            blocks.add(current);
          }
          // Create new data pattern block
          current = new PatternBlock(line);
        }
        // Data line
        else if (line.strip().matches("[a-zA-Z\\-\\.\\^]\\|[a-zA-Z\\-\\.\\^]+")) {
          if (current == null) {
            // Leaves patterns empty; the finally block still closes the reader.
            return -5;
          }
          current.rows.add(line);
        }
      }
    } finally {
      // Add last pattern block
      if (current != null) {
        blocks.add(current);
      }
      if (input != null) {
        try {
          input.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

    // convert to TracePatterns
    for (PatternBlock b : blocks) {
      TracePatternInfo p = b.toTracePatternInfo(rowLimit);
      String id = p.traceId;
      if (id.equals(this.traceId)) {
        p.state = State.PRIMARY;
        primaryPattern = p;
      } else {
        p.state = State.ON;
      }
      patterns.put(id, p);
    }
    // debug output
    System.out.print(blocks.toString());

    return 0;
  }

  /**
   * Number of columns of the primary pattern.
   *
   * @return column count
   */
  public final int countSamples() {
    // Requires a primary pattern. Example: 30 samples over 5 threshold rows gives 6 columns.
    int rowCount = primaryPattern.thresholds.length;
    int colCount = (primaryPattern.samples.length / rowCount);
    return colCount;
  }

  /**
   * Pattern file content as one large string.
   * For debug purposes.
   *
   * @return the description
   */
  public final String describe() {
    StringBuilder info = new StringBuilder();
    info.append("Event [spatn]:'%s'   Trace [spats]:'%s'\n".formatted(eventId, traceId));
    info.append("Event Time [tPattern]: %s\n".formatted(TimeFormatter.format(eventTime)));
    info.append("Time increment   [dt]: %-8.3f   Detection threshold [rlev]: %-8.3f\n".formatted(timeIncrement, detectionThreshold));
    info.append("%% valid        [rpsw]: %-8.3f   Magnitude           [rmag]: %-8.3f\n".formatted(validPercent, magnitude));
    info.append("\nnsigma|npat: \n");
    // mref shows medianOnsetLevel, and the pixel counts come from positivePixelCount and
    // allPixelCount, as set in toTracePatternInfo.
    for (var p : patterns.values()) {
      info.append("%8s, state=%s, iOnset=%d, mref=%d, positive/all px.: %d/%d\n".formatted(
            p.traceId,
            p.state.name(),
            p.start,
            p.medianOnsetLevel,
            p.positivePixelCount,
            p.allPixelCount));
      int nRows = p.thresholds.length;
      int nCols = p.samples.length / nRows;
      for (int iRow = 0; iRow < nRows; iRow++) {
        // Unfilled top rows show threshold 0.
        info.append("  %2d  | ".formatted(p.thresholds[iRow]));
        for (int it = 0; it < nCols; it++) {
          int n = p.samples[iRow * nCols + it];
          info.append("%2d ".formatted(n));
        }
        info.append("\n");
      }
    }
    return info.toString();
  }

  /**
   * Inner class representing one header starting with 'TP'
   * and all succeeding lines with matching tokens like "a|..", "b|..", ...
   * It performs the conversion after initialization and parsing.
   */
  public final class PatternBlock {
    private String header = null;
    LinkedList<String> rows = new LinkedList<>();

    public PatternBlock(String header) {
      this.header = header;
    }

    /**
     * Converting the block data into a PatternInfo object.
     *
     * @param level number of rows reserved in the pattern
     * @return the pattern info
     */
    public final TracePatternInfo toTracePatternInfo(int level) {
      // More rows than level makes thresh[iRow] throw, and a block without rows throws at
      // getFirst().
      int nRows = rows.size();
      int nCols;
      {
        // read nCols
        int nCols2 = rows.getFirst().split("\\|")[1].length();
        nCols = nCols2;
        // check nCols
        for (String row : rows) {
          nCols2 = row.split("\\|")[1].length();
          if (nCols2 != nCols) {
            throw new IllegalArgumentException("Inconsistent pattern length: %d != %d".formatted(nCols2, nCols));
          }
        }
      }
      // data storage
      // Storage is sized by level, not by the number of rows read.
      int nSamples = level * nCols;
      ArrayList<Integer> onsetTimes = new ArrayList<>(25);
      ArrayList<Integer> onsetChannels = new ArrayList<>(25);
      ArrayList<Integer> magnitudeList = new ArrayList<>(25);
      String tid = header.replaceFirst("TP", "").strip();
      int xStart = Integer.MAX_VALUE;
      int[] data = new int[nSamples];
      int[] thresh = new int[level];
      int positivePxCount = 0;
      int allPxCount = 0;
      // fill rows from bottom if not filling up to level
      int iRow = Math.max(0, level - nRows) - 1;
      // parse, store and compare
      for (String line : rows) {
        iRow++;
        String[] tok = line.split("\\|");
        String sigma_str = tok[0].strip();
        String row_str = tok[1].strip();
        // Only a lowercase first character gives 1..26.
        thresh[iRow] = sigma_str.charAt(0) - 'a' + 1; // 'a' -> 1, 'b' -> 2, ...
        // Cell values are raised by the row threshold. In row 'c' (3), cell 'b' gives 2 + 2 = 4.
        int cMin = thresh[iRow] - 1; // for magnitude computation
        int xStartRow = -1;
        for (int ix = 0; ix < nCols; ix++) {
          int index = iRow * nCols + ix;
          char ch = row_str.charAt(ix);
          // '.' is neither positive nor counted; '-' counts only toward all pixels.
          if (ch == '.') {
            // empty cell
            data[index] = 0;
          } else if (ch == '-') {
            allPxCount++;
            data[index] = -1;
          } else if (ch > 'a' - 1 && ch < 'z' + 1) {
            if (xStartRow < 0) {
              xStartRow = ix;
            }
            // small characters "abcdefghijklmnopqrstuvwxyz"
            // not counted as onset
            allPxCount++;
            positivePxCount++;
            data[index] = ch - 'a' + 1 + cMin;
          } else if (ch > 'A' - 1 && ch < 'Z' + 1) {
            if (xStartRow < 0) {
              xStartRow = ix;
            }
            allPxCount++;
            positivePxCount++;
            // large letters indicating onset
            data[index] = ch - 'A' + 1 + cMin;
            // Onset columns and rows are stored 1-based.
            onsetTimes.add(ix + 1);
            onsetChannels.add(iRow + 1);
            magnitudeList.add(data[index]);
          } else if (ch == '^') {
            if (xStartRow < 0) {
              xStartRow = ix;
            }
            allPxCount++;
            positivePxCount++;
            // one step above 'z'
            data[index] = 27 + cMin;
          }
        }
        // A row without any letter or '^' leaves xStartRow at -1 and does not move xStart.
        if (xStartRow >= 0) {
          xStart = Math.min(xStart, xStartRow);
        }
      }

      // Create the TracePatternInfo object
      TracePatternInfo info = new TracePatternInfo(tid, xStart, nCols, data, thresh);
      info.onsetTimes = onsetTimes.stream().mapToInt(i -> i).toArray();
      info.onsetChannels = onsetChannels.stream().mapToInt(i -> i).toArray();
      info.positivePixelCount = positivePxCount;
      info.allPixelCount = allPxCount;
      Collections.sort(magnitudeList);
      // Takes the upper middle for an even count, e.g. index 2 of [3, 5, 7, 9]. A block without
      // any uppercase onset letter throws here.
      info.medianOnsetLevel = magnitudeList.get(magnitudeList.size() / 2); // simple median
      return info;
    }
  }
}
