// Stand-in for the suite's trace provider: traces read from the knowledgebase's waveform files, cut to a window and resampled.
package edu.pritadex.commons.suite;

import edu.pritadex.commons.model.Trace;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.BufferedInputStream;
import java.io.IOException;

public class TraceProvider {
	private final File waveformFolder;

	public TraceProvider(File knowledgebaseFolder) {
		waveformFolder = new File(knowledgebaseFolder, "waveforms");
	}

	private File fileFor(String traceId) {
		return new File(waveformFolder, traceId + ".wf");
	}

	/** per id, whether there is waveform data for it */
	public boolean[] checkAvailable(String[] traceIds) {
		boolean[] available = new boolean[traceIds.length];
		for (int i = 0; i < traceIds.length; i++)
			available[i] = traceIds[i] != null && fileFor(traceIds[i]).isFile();
		return available;
	}

	/**
	 * The traces of the given ids from start to end (seconds since the epoch, both ends included)
	 * at the given rate. Times without data give NaN samples.
	 * @throws IllegalArgumentException for an id without waveform data, or one that cannot be read
	 */
	public Trace[] getTraces(double start, double end, float rate, String[] traceIds) {
		Trace[] traces = new Trace[traceIds.length];
		for (int i = 0; i < traceIds.length; i++)
			traces[i] = read(traceIds[i], start, end, rate);
		return traces;
	}

	private Trace read(String id, double start, double end, float rate) {
		File f = id == null ? null : fileFor(id);
		if (f == null || !f.isFile())
			throw new IllegalArgumentException("Unknown trace id: " + id);
		double t0;
		float nativeRate, scale;
		short[] raw;
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(f)))) {
			byte[] magic = new byte[4];
			in.readFully(magic);
			if (!new String(magic, "US-ASCII").equals("SVWF"))
				throw new IOException("not a waveform file");
			t0 = in.readDouble();
			nativeRate = in.readFloat();
			scale = in.readFloat();
			raw = new short[in.readInt()];
			for (int k = 0; k < raw.length; k++)
				raw[k] = in.readShort();
		} catch (IOException e) {
			throw new IllegalArgumentException("Cannot read trace " + id + " from " + f + ": " + e.getMessage());
		}

		int n = Math.max(0, (int) Math.floor((end - start) * rate) + 1);
		float[] data = new float[n];
		// half width of the averaging window when the rate is lower than the stored one
		double half = nativeRate > rate ? 0.5 * nativeRate / rate : 0;
		int used = 0;
		for (int k = 0; k < n; k++) {
			double x = (start + k / (double) rate - t0) * nativeRate; // position in stored samples
			if (x < -0.5 || x > raw.length - 0.5) {
				data[k] = Float.NaN;
			} else if (half > 0) {
				int a = (int) Math.max(0, Math.ceil(x - half)), b = (int) Math.min(raw.length - 1, Math.floor(x + half));
				float sum = 0;
				for (int j = a; j <= b; j++)
					sum += raw[j];
				data[k] = b >= a ? scale * sum / (b - a + 1) : scale * raw[(int) Math.round(x)];
			} else {
				int a = (int) Math.max(0, Math.min(raw.length - 1, Math.floor(x)));
				int b = Math.min(raw.length - 1, a + 1);
				double w = Math.max(0, Math.min(1, x - a));
				data[k] = (float) (scale * ((1 - w) * raw[a] + w * raw[b]));
			}
			if (!Float.isNaN(data[k]))
				used++;
		}

		Trace t = new Trace();
		t.samplingRate = rate;
		t.startTime = start;
		t.nativeSampleRate = nativeRate;
		t.rawSampleCount = (int) Math.round(used * nativeRate / rate);
		// the id is label + channel, e.g. "AL-C-" + "HHZ"
		int dash = id.lastIndexOf('-');
		t.label = id.substring(0, dash + 1);
		t.channel = id.substring(dash + 1);
		t.setData(data);
		return t;
	}
}
