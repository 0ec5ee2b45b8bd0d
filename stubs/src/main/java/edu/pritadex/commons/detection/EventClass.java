// Stand-in for the suite's shared library: the event classes of the knowledgebase (eventclasses.txt).
package edu.pritadex.commons.detection;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public final class EventClass {
	public final int number;
	public final String name;

	private static List<EventClass> all = new ArrayList<EventClass>();

	private EventClass(int number, String name) {
		this.number = number;
		this.name = name;
	}

	/** The classes of the knowledgebase the event file manager was opened on, the same objects on every call. */
	public static List<EventClass> getAll() {
		return all;
	}

	/** Reads eventclasses.txt of the folder ("number name" a line, # comments). */
	public static List<EventClass> load(File folder) {
		File file = new File(folder, "eventclasses.txt");
		List<EventClass> classes = new ArrayList<EventClass>();
		try {
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#"))
					continue;
				String[] parts = line.split("\\s+", 2);
				classes.add(new EventClass(Integer.parseInt(parts[0]), parts.length > 1 ? parts[1] : parts[0]));
			}
		} catch (IOException | NumberFormatException e) {
			System.err.println("Cannot read event classes from " + file + ": " + e);
		}
		all = classes;
		return all;
	}
}
