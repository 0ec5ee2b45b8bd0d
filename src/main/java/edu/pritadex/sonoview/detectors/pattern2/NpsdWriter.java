package edu.pritadex.sonoview.detectors.pattern2;

import edu.pritadex.commons.util.TimeFormatter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

/**
 * Writes pattern files from NPSD detection results.
 */
public final class NpsdWriter {

    /**
     * Writes the NPSD window of a detection as a pattern file.
     *
     * @param traceName            station name
     * @param t0time               start time of the trace in seconds
     * @param tPoint               first window index of the detection
     * @param tEnd                 end window index of the detection
     * @param npsd                 NPSD values, one row of equal length per frequency
     * @param detectionThresholds  threshold per frequency
     * @param fileName             path of the output file
     * @param patternName          pattern name written to the header
     * @param rate                 sample rate
     * @param detectingWindow      length of the outline code arrays
     * @param detectingArrayWidth  width of the pattern matrix
     * @param frequencyCount       number of frequencies
     * @param totalSamplesInWindow window sample count
     * @param dcit                 decimation
     * @throws IOException if the file cannot be written
     */
    public static void writeNpsd(final String traceName,
                                 final double t0time,
                                 final int tPoint,
                                 final int tEnd,
                                 int[] npsd,
                                 int[] detectionThresholds,
                                 String fileName,
                                 String patternName,
                                 float rate,
                                 int detectingWindow,
                                 int detectingArrayWidth,
                                 int frequencyCount, //ipfreq
                                 int totalSamplesInWindow, //ipn
                                 int dcit
    ) throws IOException {

        // Only the first tfn columns of each detectingArrayWidth-wide row are filled.
        int[] matrix = new int[detectingArrayWidth * frequencyCount];
        int[] npsd_thrsh = new int[frequencyCount];
        int[] icx = new int[detectingWindow];
        int[] icy = new int[detectingWindow];
        // Window length in seconds, written out as the time increment. Example: 256 samples at 100
        // Hz give 2.56.
        float tint = totalSamplesInWindow;
        tint = tint / rate;
        // npsd is row-major, with tinx windows per frequency.
        int tinx = npsd.length / frequencyCount;
        int tst = tPoint;
        int tfn = tEnd - tPoint;
        // The copied window count is capped by the matrix width and is at least 5.
        if (tfn > detectingArrayWidth) tfn = detectingArrayWidth;
        if (tfn < 5) tfn = 5;

        // The middle figure is one past the last npsd index a full copy would read; the copy
        // stops at the end of each row.
        System.out.println("npsd length: " + npsd.length + " " + ((frequencyCount - 1) * tinx + tfn + tst) + " time length: " + tinx + " freq length: " + frequencyCount);
        // copy the detection window of each frequency row
        for (int freqIdx = 0; freqIdx < frequencyCount; freqIdx++) {
            npsd_thrsh[freqIdx] = detectionThresholds[freqIdx];
            int idxBase = freqIdx * tinx;
            int idxMatrixBase = freqIdx * detectingArrayWidth;
            for (int tIdx = 0; tIdx < tfn && tIdx + tst < tinx; tIdx++) {
                matrix[tIdx + idxMatrixBase] = npsd[tIdx + tst + idxBase];
            }
        }
        //
        //  fill icode array
        for (int idx = 0; idx < detectingWindow; idx++) {
            icx[idx] = 0;
            icy[idx] = 0;
        }
        // upper outline: 3x3 block with the highest sum above the thresholds
        int thrs;
        int thrm = 0;
        int freqIdx = 1;
        while (freqIdx < frequencyCount - 1) {
            int key0 = (freqIdx - 1) * detectingArrayWidth;
            int key1 = freqIdx * detectingArrayWidth;
            int key2 = (freqIdx + 1) * detectingArrayWidth;
            for (int tIdx = 1; tIdx < tfn - 1; tIdx++) {
                thrs = 0; // unnecessary
                // Each row threshold is subtracted three times, so thrs is the block's total
                // excess over the thresholds. Because thrm starts at 0, only a positive excess
                // picks a block.
                thrs += matrix[key0 + tIdx - 1] + matrix[key0 + tIdx] + matrix[key0 + tIdx + 1] - 3 * npsd_thrsh[freqIdx - 1];
                thrs += matrix[key1 + tIdx - 1] + matrix[key1 + tIdx] + matrix[key1 + tIdx + 1] - 3 * npsd_thrsh[freqIdx];
                thrs += matrix[key2 + tIdx - 1] + matrix[key2 + tIdx] + matrix[key2 + tIdx + 1] - 3 * npsd_thrsh[freqIdx + 1];
                if (thrs > thrm) {
                    thrm = thrs;
                    // These hold the 1-based column and row of the best block's centre.
                    icx[4] = tIdx + 1;
                    icy[4] = freqIdx + 1;
                }
            }
            freqIdx++;
        }
        thrm = (thrm + 9 + 4) / 9;
        // The nine entries cover the block row by row: 0-2 the row above, 3-5 the centre row and
        // 6-8 the row below.
        icx[3] = icx[6] = icx[0] = icx[4] - 1;
        icx[1] = icx[4];
        icx[5] = icx[2] = icx[8] = icx[4] + 1;
        icx[7] = icx[4];
        icy[2] = icy[1] = icy[0] = icy[4] - 1;
        icy[3] = icy[4];
        icy[5] = icy[4];
        icy[8] = icy[7] = icy[6] = icy[4] + 1;

        float dt;
        String station_a6, date;

        dt = rate / dcit;
        dt = tint;
        station_a6 = "      " + traceName;
        // Onset is the trace start plus tPoint windows of totalSamplesInWindow samples. The long
        // cast keeps the product from overflowing int. Example: tPoint 100 with 256 samples at 100
        // Hz adds 256 s.
        date = TimeFormatter.formatSeconds(t0time + (double) ((long) tPoint * totalSamplesInWindow) / rate);
        System.out.println(date);

        File of = new File(fileName);
        PrintWriter outF = new PrintWriter(new FileWriter(of));

        int ts50 = detectingArrayWidth / 5;
        outF.printf(Locale.US, "C ---pattern name---- station -----onset time----\n");
        // PatternFile splits this line on spaces into up to four fields, with the time last.
        outF.printf(Locale.US, "# %19s %6s  %19s\n", patternName, station_a6, date);
        outF.printf(Locale.US, "C\n");
        // A positive increment makes PatternFile read the rows as letters rather than signs.
        outF.printf(Locale.US, "%4.1f      time increment\n", dt);
        outF.printf(Locale.US, "0.40      detection threshold\n");
        outF.printf(Locale.US, "50.0      percentage of valid pattern\n");
        outF.printf(Locale.US, "%4.1f      magnitude (-9.9 disables)\n", -9.9F);
        outF.printf(Locale.US, "C\n");
        String qq = "C";
        // Seven blanks put the '|' at column 8, above the first data column after the " x|-----"
        // row prefix.
        for (int i = 0; i < 7; i++) qq = qq + " ";
        // Each labelled segment is 20 columns wide, so at dt 12 s it spans 240 s, or 4 min.
        if (dt > 11.2F && dt < 12.8F) {
            qq += "|-------4 min-------|-------8 min-------|------12 min-------|\n";
        } else if (dt > 5.6F && dt < 6.4F) {
            qq += "|-------2 min-------|-------4 min-------|-------6 min-------|\n";
        } else if (dt > 2.8F && dt < 3.2F) {
            qq += "|-------1 min-------|-------2 min-------|-------3 min-------|\n";
        } else if (dt > 1.4F && dt < 1.6F) {
            qq += "|------0.5 min------|------1.0 min------|------1.5 min------|\n";
        } else if (dt > 0.9F && dt < 1.1F) {
            qq += "|-------20sec-------|-------40sec-------|-------60sec-------|\n";
        } else {
            qq += "|pattern onset\n";
        }
        outF.printf(Locale.US, "%s", qq);
        qq = " ";
        // Rows go from the highest frequency index down. The row letter encodes the threshold, 'a'
        // for 1.
        for (freqIdx = frequencyCount - 1; freqIdx >= 0; freqIdx--) {
            qq = qq + (char) (npsd_thrsh[freqIdx] + (int) ('a') - 1) + "|";
            for (int i = 0; i < 5; i++) qq += "-";
            int iskip = 0;
            for (int i = 0; i < tfn; i++) {
                int sig = matrix[i + freqIdx * detectingArrayWidth];
                int delpat = npsd_thrsh[freqIdx];
                // Shifting by threshold - 1 maps the threshold itself to 'a', and PatternFile adds
                // the shift back. Example: threshold 3 and value 5 give 3, written as 'c'.
                if (sig > 0) sig -= delpat - 1;
                // After 96 is added, results above 26 become '^', 0 becomes '.' and -1 becomes
                // '-'.
                if (sig > 26) sig = -2;
                if (sig == -1) sig = -51;
                if (sig == 0) sig = -50;
                if (sig > 0 && icx[4] > 0) {
                    for (int ic = 0; ic < 9; ic++) {
                        // Cells in the best 3x3 block are written in upper case, which PatternFile
                        // counts as pattern terminators.
                        if (icx[ic] == i + 1 && icy[ic] == freqIdx + 1) sig -= 32;  // upper-case
                    }
                } // letters sig
                sig += 96;
                char ch = (char) sig;
                // dashes beyond a fifth of the matrix width are written as dots
                if (ch == '-' && ++iskip > ts50) ch = '.';
                qq = qq + ch;
            }  // 		for i
            outF.printf(Locale.US, "%s\n", qq);
            qq = " ";
        } // for freq=ipfreq
        outF.close();
    }


}
