/*
 * Reads a text pattern grid into per-frequency sign arrays plus header settings for pattern
 * detection. The constructor scans the file once to size the data: it takes the width of the first
 * grid row, rejects rows of another width and counts upper-case pulse markers. parse() must then
 * be called; it reads the file a second time and fills the arrays, and describe() works only after
 * that. The sign of the time increment chooses the row encoding: a negative value reads '+', '-'
 * and '.' marks, otherwise letters are decoded into signal levels relative to each row's threshold
 * letter.
 */
package edu.pritadex.sonoview.detectors.pattern2;

import edu.pritadex.commons.util.Log;
import edu.pritadex.commons.util.TimeFormatter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PatternFile {

    /**
     * Read from the second header line; its sign chooses the row encoding in parse() and which
     * rule sets the default detection window.
     */
    float timeIncrement;
    /** Trigger level of detected patterns */
    public float detectionThreshold;
    /**
     * Fourth header value; it is only read and shown by describe().
     */
    float validPercent;
    private float magnitude;
    /**
     * Per-row threshold level decoded from the letter before the '|' ('a' is 1); stays 0 in the
     * '+'/'-' row format.
     */
    int[] nsigma;
    /**
     * One-based column of each upper-case pulse marker, indexed by hit.
     */
    int[] patternEnds;
    /**
     * One-based row of each pulse marker, adjusted whenever parse() shifts rows.
     */
    int[] patternStarts;
    /**
     * Row-major grid of frequencyCount rows by patternLength columns: -1 for '-', 0 for '.' or
     * empty cells, otherwise a positive signal value.
     */
    int[] patternSigns;
    public int frequencyCount;
    /** Number of pattern hits read */
    public int hitCount;
    /** Width of pattern */
    private int patternLength;
    /**
     * Upper-case letters counted by the constructor over all grid rows; it sizes the hit arrays,
     * and parse() rejects more than 25.
     */
    private int maxHits;
    /**
     * Number of cells holding '+', a letter or '^'.
     */
    int totalHits;
    /**
     * Middle entry of the pulse-marker values after they are sorted in descending order.
     */
    int medianSigma;
    /**
     * Largest number of recognised cells in any one row.
     */
    public int maxPatternCount;
    /**
     * Column of the last '*' in a '=' line, or, without one, the first column holding a positive
     * value.
     */
    int patternOffset;
    /**
     * Taken from the '=' line, or derived at the end of parse() while it is still -1.
     */
    private int detectionWindow;
    public String eventName;
    public String traceName;
    /**
     * Milliseconds from the onset time on the first header line; 0 when it is missing or cannot be
     * parsed.
     */
    private long eventTime;

    private File file;

    /**
     * ipfreq becomes the row count that parse() uses even when the file holds another number of
     * rows; a mismatch only logs a warning.
     */
    public PatternFile(File patternFile, int ipfreq) throws IOException {
        this.file = patternFile;
        BufferedReader br = null;

        // Matches a stripped grid row: one threshold character, '|', then the cells. Group 1 holds
        // the cells, so its length is the pattern width.
        Pattern pFindPattern = Pattern.compile("^[a-zA-Z\\-\\.\\^]\\|([a-zA-Z\\-\\.\\^\\+]+)$");
        Pattern pFindPulse = Pattern.compile("[A-Z]");

        int patLen = -1;
        int tph = 0;
        int nCount = 0;

        try {
            br = new BufferedReader(new FileReader(this.file));
            String line;
            while ((line = br.readLine()) != null) {
                Matcher m = pFindPattern.matcher(line.strip());
                if (!m.find()) {
                    continue; // skip everything that doesn't match a pattern line
                }
                line = m.group(1);
                // count characters in pattern data
                if (patLen < 0) {
                    patLen = line.length();
                } else {
                    if (patLen != line.length()) {
                        throw new IOException("Inconsistent pattern length");
                    }
                }
                // Each upper-case letter marks a pulse; the sum bounds how many hits parse() can
                // record.
                tph += pFindPulse.matcher(line).results().count();
                nCount++;
            }
        } finally {
            if (br != null) br.close();
        }
        if (ipfreq != nCount) Log.warn(this.getClass(),"Pattern ipfreq != SonoView ipfreq");
        // Stays -1 when no line matched, which parse() reports by returning -1.
        this.patternLength = patLen;
        this.frequencyCount = ipfreq;
        this.maxHits = tph;
    }

    /**
     *  Read pattern file into arrays if successful.
     *
     *  @return 0 on success, -1 if the file holds no pattern row or the pattern exceeds the size
     *  limits, -3 on too many pattern hits
     **/
    public final int parse() throws IOException {
        if (this.patternLength < 0) return -1;
        // The arrays are rebuilt on each call, so parse() can run again on the same object.
        this.patternSigns = new int[this.patternLength * this.frequencyCount];
        this.nsigma = new int[this.frequencyCount];
        this.patternEnds = new int[this.maxHits];
        this.patternStarts = new int[this.maxHits];
        BufferedReader brIn = null;

        // maxsigs is sized by the hit limit, and the check below keeps maxHits within that limit.
        int MX_PATLEN = 130;
        int MX_PATHIT = 25;

        int[] maxsigs = new int[MX_PATHIT];

        if (this.patternLength > MX_PATLEN) {
            return -1;
        }
        if (this.maxHits > MX_PATHIT) {
            return -1;
        }

        // These start from values meaning "not given"; a patternOffset of -1 makes parse() search
        // for the first signal column after reading.
        this.timeIncrement = 0.0f;
        this.maxPatternCount = 0;
        this.totalHits = 0;
        this.patternOffset = -1;
        this.magnitude = -9.9f;

        // initialize to defaults
        int sigCounter = -1;
        int headerLine = 0;
        for (int i = 0; i < this.frequencyCount; i++) {
            this.nsigma[i] = 0;
            for (int j = 0; j < this.patternLength; j++) {
                this.patternSigns[j + i * this.patternLength] = 0;
            }
        }
        for (int i = 0; i < this.maxHits; i++) {
            this.patternEnds[i] = 0;
            this.patternStarts[i] = 0;
        }
        this.hitCount = 0;
        this.detectionWindow = -1;  // settable

        // The first "TP " line only ends a header block; the second one stops reading, and any
        // lines after it are ignored.
        boolean isHeader = true;
        try {
            brIn = new BufferedReader(new FileReader(this.file));
            String inLine;
            while ((inLine = brIn.readLine()) != null) {
                if (inLine.isBlank()) continue;
                if (inLine.charAt(0) == 'c' || inLine.charAt(0) == 'C') continue; // skip comments
                if (inLine.startsWith("TP ") && isHeader) { isHeader = false; continue; }
                if (inLine.startsWith("TP ")) break; // done
                // A '=' line marks the window with '*'. Cells start at character 3, so j counts
                // cells; e.g. a '*' at character 8 of a 23-character line gives patternOffset 5, j
                // 20 and a window of 14.
                if (inLine.charAt(1) == '=') {
                    int j;
                    for (j = 0; j + 3 < inLine.length() && inLine.charAt(j + 3) != 0; j++) {
                        if (inLine.charAt(j + 3) == '*') this.patternOffset = j;
                    }
                    if (j > this.patternOffset + 1) {
                        this.detectionWindow = j - this.patternOffset - 1;
                    }
                    continue;
                } // end if = line

                // Grid rows are read unstripped: a leading character, the threshold letter at
                // index 1, '|' at index 2 and cells from index 3. Rows longer than the width are
                // cut to it.
                if (inLine.charAt(2) == '|') {
                    sigCounter++;
                    int j = sigCounter * this.patternLength;
                    int lineSize = inLine.length() - 3;
                    if (lineSize > this.patternLength) lineSize = this.patternLength;
                    int k;
                    // With a negative time increment only '.', '+' and '-' count; '+' is stored as
                    // 1 and counted as a hit, '-' as -1.
                    if (this.timeIncrement < 0.0f) {
                        // pattern file (signs)
                        // catch extra signature lines read
                        if (sigCounter >= this.frequencyCount) continue;
                        k = 0;
                        for (int i = 0; i < lineSize; i++) {
                            char ch = inLine.charAt(i + 3);
                            if (ch == '.' || ch == '+' || ch == '-') {
                                k++;
                                if (ch == '-') {
                                    this.patternSigns[i + j] = -1;
                                } else if (ch == '+') {
                                    this.patternSigns[i + j] = 1;
                                    this.totalHits++;
                                }
                            }
                        }
                    } else {
                        // patx file (case)
                        // catch extra signature lines read
                        if (sigCounter >= this.frequencyCount) {
                            // When there are more rows than frequencyCount, every row moves up one
                            // and the first is dropped, so the latest frequencyCount rows are
                            // kept.
                            for (int i = 1; i < this.frequencyCount; i++) {
                                this.nsigma[i - 1] = this.nsigma[i];
                                for (int u = 0; u < this.patternLength; u++) {
                                    this.patternSigns[u + (i - 1) * this.patternLength] = this.patternSigns[u + i * this.patternLength];
                                }
                            }
                            // Pulse rows move up with the grid. A pulse whose row falls off the
                            // top is pinned to row 1, and its stored maximum is reloaded from row
                            // 0 at its end column.
                            for (int i = 0; i < this.hitCount; i++) {
                                this.patternStarts[i]--;
                                if (this.patternStarts[i] <= 0) {
                                    this.patternStarts[i] = 1;
                                    k = this.patternEnds[i] - 1;
                                    maxsigs[i] = this.patternSigns[k];
                                }
                            }
                            // the row read now goes into the freed last row
                            sigCounter = this.frequencyCount - 1;
                            j = sigCounter * this.patternLength;
                            for (int u = 0; u < this.patternLength; u++) this.patternSigns[u + j] = 0;
                        }
                        // Threshold letter to level: 'a' is 1 and 'c' is 3; gap0 is that level
                        // minus one.
                        this.nsigma[sigCounter] = (int) inLine.charAt(1) - 'a' + 1;
                        int gap0 = this.nsigma[sigCounter] - 1;
                        k = 0;
                        for (int i = 0; i < lineSize; i++) {
                            char ch = inLine.charAt(i + 3);
                            if (ch == '-') {
                                k++;
                                this.patternSigns[i + j] = -1;
                            } else if (ch == '.') {  // continue
                                k++;
                            } else if (ch >= 'a' && ch <= 'z') {
                                // signal present
                                k++;
                                this.totalHits++;
                                // A lower-case letter decodes as its letter index plus gap0; e.g.
                                // 'e' under threshold 'c' gives 5 + 2 = 7. NpsdWriter writes a
                                // value v as the letter at index v minus the threshold plus 1, so
                                // this step recovers the original NPSD value.
                                this.patternSigns[i + j] = (int) ch - 'a' + 1 + gap0;
                            } else if (ch > '@' && ch < '[') {  // pattern terminators
                                k++;
                                this.totalHits++;
                                this.patternSigns[i + j] = (int) ch - '@' + gap0;
                                // Returns before storing anything once the hit arrays are full.
                                if (this.hitCount >= this.maxHits) return -3;
                                this.patternEnds[this.hitCount] = i + 1;
                                this.patternStarts[this.hitCount] = sigCounter + 1;
                                maxsigs[this.hitCount] = this.patternSigns[i + j];
                                this.hitCount++;
                            } else if (ch == '^') {
                                k++;
                                this.totalHits++;
                                // '^' stands for a value past the letter range and is stored as 27
                                // plus gap0.
                                this.patternSigns[i + j] = gap0 + 27;
                            }
                        }
                    }// end else / patx file signs/case
                    if (this.maxPatternCount < k) {
                        this.maxPatternCount = k; // save most pulses in pattern
                    }
                    continue;
                } // end if line matches signature

                // header lines: names and time, time increment, threshold, valid percentage, magnitude
                headerLine++;
                if (headerLine == 1) {
                    // Splitting with a limit of 4 keeps an onset time that contains spaces whole
                    // in fields[3]; the time field is optional.
                    String[] fields = inLine.trim().split(" +", 4);
                    this.eventName = fields[1];
                    this.traceName = fields[2];
                    this.eventTime = 0L;
                    if (fields.length == 4) {
                        try {
                            this.eventTime = TimeFormatter.parseTime(fields[3]).getTimeInMillis();
                        } catch (ParseException e) {
                            Log.warn(this.getClass(), "Could not parse datetime '%s'".formatted(fields[3]));
                        }
                    }
                } else if (headerLine == 2) {
                    // Takes the first number, sign included, which selects the row format above.
                    // A line without one makes group() throw IllegalStateException.
                    Matcher matcher = Pattern.compile("(\\-?\\d+(\\.\\d+)?)").matcher(inLine);
                    matcher.find();
                    this.timeIncrement = Float.parseFloat(matcher.group());
                } else if (headerLine == 3) {
                    // The threshold and the percentage take the first unsigned number on their
                    // line.
                    Matcher matcher = Pattern.compile("(\\d+(\\.\\d+)?)").matcher(inLine);
                    matcher.find();
                    this.detectionThreshold = Float.parseFloat(matcher.group());
                } else if (headerLine == 4) {
                    Matcher matcher = Pattern.compile("(\\d+(\\.\\d+)?)").matcher(inLine);
                    matcher.find();
                    this.validPercent = Float.parseFloat(matcher.group());
                } else if (headerLine == 5) {
                    // The magnitude allows a sign, so -9.9 is read as written.
                    Matcher matcher = Pattern.compile("(\\-?\\d+(\\.\\d+)?)").matcher(inLine);
                    matcher.find();
                    this.magnitude = Float.parseFloat(matcher.group());
                }
            } // end while not ^TP
        } finally {
            if (brIn != null) {
                try {
                    brIn.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // finished reading pattern file, all signs(#s) contained in sign array now, * is saved as patternOffset
        if (this.patternOffset == -1) {
            // no asterisk found, assume left-most non-zero is zero time (should do * by hand)
            int j;
            int k;
            // Without a '*', the first column in which any row holds a positive value becomes the
            // offset; it is patternLength if no such column exists.
            for (j = 0; j < this.patternLength; j++) {
                k = 0;
                for (int i = 0; i < this.frequencyCount; i++) {
                    if (this.patternSigns[j + i * this.patternLength] > 0) k = 1;
                }
                if (k > 0) break;  // have found pattern 1st column and are done
            }
            this.patternOffset = j;
        } // end missing *

        int j;
        int k;
        int u;
        if (this.timeIncrement < 0.0f) {
            // results from pattern file, a straight-forward read
            k = sigCounter; // last frequency row read
            // Rows after the last one read are cleared.
            if (k < this.frequencyCount - 1) {
                // clear the frequency rows after the last one read
                for (j = k + 1; j < this.frequencyCount; j++) {
                    this.nsigma[j] = 0;
                    for (u = 0; u < this.patternLength; u++) {
                        this.patternSigns[u + j * this.patternLength] = 0;
                    }
                }
            } // end handle unread freqs
            if (this.detectionWindow == -1) {
                // The default window is three quarters of the span from the offset to the widest
                // row, kept between half that span and the span, and at least 5; e.g.
                // maxPatternCount 40 and offset 8 give j = 32 and a window of 24.
                j = this.maxPatternCount - this.patternOffset;
                this.detectionWindow = (j * 3) / 4;
                if (this.detectionWindow > j) this.detectionWindow = j;
                if (this.detectionWindow < j / 2) this.detectionWindow = j / 2;
                if (this.detectionWindow < 5) this.detectionWindow = 5;
            } // end setting detectionWindow default
            // This format always gets magnitude -9.9, whatever the header said.
            this.magnitude = -9.9f;
        } else {
            // results not in order with highest freqs down
            k = sigCounter;
            int skip = 0;
            // When fewer rows than frequencyCount were read, the rows move to the bottom, the top
            // rows are blanked and pulse rows shift by the same amount; e.g. 8 of 10 rows read
            // gives sigCounter 7 and skip 2.
            if (k < this.frequencyCount - 1) {
                skip = this.frequencyCount - 1 - k;
                //shift all freq lines skip lines down
                for (u = k; u >= 0; u--) {
                    this.nsigma[u + skip] = this.nsigma[u];
                    for (j = 0; j < this.patternLength; j++) {
                        this.patternSigns[(u + skip) * this.patternLength + j] = this.patternSigns[u * this.patternLength + j];
                    }
                } // end shift lines down
                // set empty freqs to nsigma 0
                for (u = 0; u < skip; u++) {
                    this.nsigma[u] = 0;
                    for (j = 0; j < this.patternLength; j++) {
                        this.patternSigns[j + u * this.patternLength] = 0;
                    }
                }
                // gotta add skip to patternStarts values
                for (u = 0; u < this.hitCount; u++) {
                    this.patternStarts[u] = this.patternStarts[u] + skip;
                }
            } // end shift up to high end
            // sort maxsigs in descending order
            int nbt = this.hitCount;
            int tmaxs;
            k = skip;
            // Selection sort of the recorded hits in descending order; -30000 is where the search
            // for each maximum starts.
            for (int i = 0; i < nbt - 1; i++) {
                int nbg = -30000;
                tmaxs = maxsigs[i];
                for (int n = i; n < this.hitCount; n++) {
                    if (nbg >= maxsigs[n]) continue;
                    nbg = maxsigs[n];
                    k = n;
                } // end n loop
                maxsigs[i] = nbg;
                maxsigs[k] = tmaxs;
            } // end i loop
            // With no hits this reads maxsigs[0], which is still 0.
            this.medianSigma = maxsigs[this.hitCount / 2];
            if (this.detectionWindow == -1) {
                int gap0 = 0;
                // get default trigger level and extension of pattern
                for (int i = 0; i < this.hitCount; i++) {
                    // max terminating column of pulses
                    if (this.patternEnds[i] > gap0) gap0 = this.patternEnds[i];
                }
                j = this.maxPatternCount - this.patternOffset;
                // The default window reaches from the offset to the rightmost pulse end plus a
                // fifth of the span, with the same clamps; e.g. an end of 30, offset 5 and
                // maxPatternCount 60 give j = 55 and 25 + 11 = 36.
                this.detectionWindow = gap0 - this.patternOffset + j / 5;
                if (this.detectionWindow > j) this.detectionWindow = j;
                if (this.detectionWindow < j / 2) this.detectionWindow = j / 2;
                if (this.detectionWindow < 5) this.detectionWindow = 5;
            }
        }

        return 0;
    } // end of parse()

    /**
     * Text dump of the header values and the grid, one line per row with its nsigma level first.
     * nsigma and patternSigns are null until parse() fills them.
     */
    public final String describe() {
        StringBuilder sb = new StringBuilder();
        sb.append("Event [spatn]:'%s'   Trace [spats]:'%s'\n".formatted(this.eventName, this.traceName));
        sb.append("Event Time [tPattern]: %s\n".formatted(TimeFormatter.format(this.eventTime)));
        sb.append("Time increment   [dt]: %-8.3f   Detection threshold [rlev]: %-8.3f\n".formatted(this.timeIncrement, this.detectionThreshold));
        sb.append("%% valid        [rpsw]: %-8.3f   Magnitude           [rmag]: %-8.3f\n".formatted(this.validPercent, this.magnitude));

        sb.append("\nnsigma|npat: \n");
        for (int i=0; i<this.frequencyCount; i++) {
            sb.append("  %2d  | ".formatted(this.nsigma[i]));
            for (int j=0; j<this.patternLength; j++) {
                int v = this.patternSigns[i*this.patternLength + j];
                sb.append("%2d ".formatted(v));
            }
            sb.append("\n");
        }
        return sb.toString();
    }

 }
