// Stand-in for the suite's event file manager: the analyst's events (events.txt) and the bulletin (bulletin.txt) of the knowledgebase.
package edu.pritadex.commons.suite;

import edu.pritadex.commons.detection.Detection;
import edu.pritadex.commons.detection.DetectionComment;
import edu.pritadex.commons.detection.EventClass;
import edu.pritadex.commons.detection.SonoViewDetection;
import edu.pritadex.commons.detection.SonoViewPick;
import edu.pritadex.commons.detection.TraceViewAmplitude;
import edu.pritadex.commons.detection.TraceViewAmplitudeList;
import edu.pritadex.commons.detection.TraceViewState;
import edu.pritadex.commons.detection.bulletin.BulletinEvent;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class EventFileManager {
	private static final DateTimeFormatter UTC = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
	private static final String HEADER = "# SonoView event file: one analyst event a line, fields separated by TABs, times in UTC\n"
			+ "# start\tlength_ms\tpick_time\tpick_sns\tclass\tuser\tmodified\ttrace_view\tamplitudes\tcomment\n";

	/** The analyst's events, the ones save() writes. */
	public final List<SonoViewDetection> detections = new ArrayList<SonoViewDetection>();
	private final List<BulletinEvent> bulletin = new ArrayList<BulletinEvent>();
	private final File eventFile;

	public EventFileManager(File knowledgebaseFolder) {
		eventFile = new File(knowledgebaseFolder, "events.txt");
		List<EventClass> classes = EventClass.load(knowledgebaseFolder);
		for (String[] f : readLines(eventFile, "\t")) {
			try {
				detections.add(parseEvent(f, classes));
			} catch (RuntimeException e) {
				System.err.println("Skipping bad line in " + eventFile + ": " + String.join("\t", f) + " (" + e + ")");
			}
		}
		File bulletinFile = new File(knowledgebaseFolder, "bulletin.txt");
		for (String[] f : readLines(bulletinFile, "\\s+")) {
			try {
				String comment = f.length > 7 ? String.join(" ", Arrays.copyOfRange(f, 7, f.length)) : "";
				bulletin.add(new BulletinEvent(bulletinFile.getName(), time(f[0]), Double.parseDouble(f[1]),
						Double.parseDouble(f[2]), Double.parseDouble(f[3]), Double.parseDouble(f[4]), f[5], time(f[6]), comment));
			} catch (RuntimeException e) {
				System.err.println("Skipping bad line in " + bulletinFile + ": " + String.join(" ", f) + " (" + e + ")");
			}
		}
	}

	/** The analyst's events followed by the bulletin events, in a new list. */
	public List<Detection> getDetections() {
		List<Detection> all = new ArrayList<Detection>(detections);
		all.addAll(bulletin);
		return all;
	}

	public void removeDetection(Detection detection) {
		detections.remove(detection);
	}

	/** Writes the analyst's events to the event file; bulletin events stay in their own file. */
	public void save() {
		StringBuilder sb = new StringBuilder(HEADER);
		for (SonoViewDetection d : detections)
			sb.append(formatEvent(d)).append('\n');
		try {
			Files.write(eventFile.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			System.err.println("Cannot write event file " + eventFile + ": " + e);
		}
	}

	/** @return the events of the store picked on the SNS whose window overlaps start to end (seconds) */
	public static List<SonoViewDetection> prepareEvent(List<SonoViewDetection> store, String snsId, double start, double end) {
		List<SonoViewDetection> found = new ArrayList<SonoViewDetection>();
		for (SonoViewDetection d : store) {
			if (d.getMarker(snsId) != null && d.getStartTimeMs() <= end * 1000 && d.getEndTimeMs() >= start * 1000)
				found.add(d);
		}
		return found;
	}

	private static List<String[]> readLines(File file, String separator) {
		List<String[]> rows = new ArrayList<String[]>();
		if (!file.exists())
			return rows;
		try {
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				if (line.trim().isEmpty() || line.startsWith("#"))
					continue;
				rows.add(line.trim().split(separator, separator.equals("\t") ? 10 : -1));
			}
		} catch (IOException e) {
			System.err.println("Cannot read " + file + ": " + e);
		}
		return rows;
	}

	private static SonoViewDetection parseEvent(String[] f, List<EventClass> classes) {
		long start = time(f[0]);
		SonoViewPick pick = f[2].equals("-") ? null : new SonoViewPick(time(f[2]), f[3].split(","));
		TraceViewState state = null;
		if (!f[7].equals("-")) {
			String[] s = f[7].split(",");
			state = new TraceViewState();
			state.filter = TraceViewState.FilterType.valueOf(s[0]);
			state.gainStep = Integer.parseInt(s[1]);
			state.commonScaling = Boolean.parseBoolean(s[2]);
			state.showAuxTraces = Boolean.parseBoolean(s[3]);
			state.showHorizontalTraces = Boolean.parseBoolean(s[4]);
		}
		TraceViewAmplitudeList amps = null;
		if (!f[8].equals("-")) {
			String[] a = f[8].split(";");
			amps = new TraceViewAmplitudeList();
			amps.setFreqmin(Float.parseFloat(a[0]));
			amps.setFreqmax(Float.parseFloat(a[1]));
			LinkedList<TraceViewAmplitude> list = new LinkedList<TraceViewAmplitude>();
			for (int i = 2; i < a.length; i++) {
				int eq = a[i].lastIndexOf('=');
				list.add(new TraceViewAmplitude(a[i].substring(0, eq), Float.parseFloat(a[i].substring(eq + 1))));
			}
			amps.setAmplitudes(list);
		}
		String comment = f.length > 9 ? unescape(f[9]) : "";
		SonoViewDetection d = new SonoViewDetection(start, start + Long.parseLong(f[1]), pick, f[5].equals("-") ? "" : f[5], time(f[6]),
				DetectionComment.create(comment), state, amps);
		EventClass eventClass = null;
		if (!f[4].equals("-")) {
			int number = Integer.parseInt(f[4]);
			for (EventClass c : classes)
				if (c.number == number)
					eventClass = c;
			if (eventClass == null)
				throw new IllegalArgumentException("unknown event class " + number);
		}
		d.setEventClass(eventClass);
		return d;
	}

	private static String formatEvent(SonoViewDetection d) {
		SonoViewPick pick = d.getPick();
		TraceViewState s = d.getTraceViewState();
		TraceViewAmplitudeList amps = d.getAmplitudes();
		StringBuilder a = new StringBuilder();
		if (amps == null) {
			a.append('-');
		} else {
			a.append(amps.getFreqmin()).append(';').append(amps.getFreqmax());
			for (TraceViewAmplitude amp : amps.getAmplitudes())
				a.append(';').append(amp.getId()).append('=').append(amp.getValue());
		}
		return String.join("\t",
				UTC.format(Instant.ofEpochMilli(d.getStartTimeMs())),
				Long.toString(d.getDurationMs()),
				pick == null ? "-" : UTC.format(Instant.ofEpochMilli(pick.getTimeMs())),
				pick == null ? "-" : String.join(",", pick.getTraceIDs()),
				d.getEventClass() == null ? "-" : Integer.toString(d.getEventClass().number),
				d.getUserID() == null || d.getUserID().isEmpty() ? "-" : d.getUserID(),
				UTC.format(Instant.ofEpochMilli(d.getTimeModifiedMs())),
				s == null ? "-" : s.filter + "," + s.gainStep + "," + s.commonScaling + "," + s.showAuxTraces + "," + s.showHorizontalTraces,
				a.toString(),
				escape(d.getComment()));
	}

	private static long time(String utc) {
		return Instant.parse(utc).toEpochMilli();
	}

	private static String escape(String text) {
		return text.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "");
	}

	private static String unescape(String text) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\\' && i + 1 < text.length()) {
				char n = text.charAt(++i);
				sb.append(n == 't' ? '\t' : n == 'n' ? '\n' : n);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
