// Stand-in for the suite's shared library: a knowledgebase folder, its campaign and its stations, read from one text file.
package edu.pritadex.commons.model.knowledgebase;

import edu.pritadex.commons.model.SNS;
import edu.pritadex.commons.model.Site;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

public class Knowledgebase {
	/** name of the knowledgebase file inside the folder */
	private static final String FILE_NAME = "knowledgebase.txt";

	public final File folder;
	public final File file;
	public final CampaignKnowledge settings;
	public final StationsKnowledge snsRegistry;

	/** reads FILE_NAME in the folder; see README.md */
	public Knowledgebase(File folder) throws IOException {
		this.folder = folder.getAbsoluteFile();
		this.file = new File(this.folder, FILE_NAME);
		long start = 0, end = 0;
		float mode = 0, rate = 0;
		List<SNS> all = new ArrayList<>(), active = new ArrayList<>();
		String id = null;
		boolean isActive = false;
		Site[] sites = null; // center, north, east, west, aux1..aux4
		int n = 0;
		for (String line : Files.readAllLines(file.toPath())) {
			n++;
			String[] t = line.trim().split("\\s+");
			if (t[0].isEmpty() || t[0].startsWith("#"))
				continue;
			switch (t[0]) {
			case "campaign":
				start = Instant.parse(t[1]).toEpochMilli();
				end = Instant.parse(t[2]).toEpochMilli();
				break;
			case "resampling_mode":
				mode = Float.parseFloat(t[1]);
				break;
			case "global_samplerate":
				rate = Float.parseFloat(t[1]);
				break;
			case "sns":
				if (id != null)
					addSns(all, active, id, isActive, sites);
				id = t[1];
				isActive = t[2].equals("active");
				sites = new Site[8];
				break;
			case "site":
				int pos = List.of("center", "north", "east", "west", "aux1", "aux2", "aux3", "aux4").indexOf(t[1]);
				if (sites == null || pos < 0)
					throw new IOException(file + ":" + n + ": site outside an sns or unknown position " + t[1]);
				sites[pos] = new Site(idOrNull(t, 3), idOrNull(t, 4), idOrNull(t, 5), Site.SiteLabel.valueOf(t[2]));
				break;
			default:
				// other keywords belong to other readers of this file
			}
		}
		if (id != null)
			addSns(all, active, id, isActive, sites);
		settings = new CampaignKnowledge(start, end, mode, rate);
		snsRegistry = new StationsKnowledge(all.toArray(new SNS[0]), active.toArray(new SNS[0]));
	}

	private static String idOrNull(String[] t, int i) {
		return i < t.length && !t[i].equals("-") ? t[i] : null;
	}

	private static void addSns(List<SNS> all, List<SNS> active, String id, boolean isActive, Site[] s) {
		SNS sns = new SNS(id, s[0], s[1], s[2], s[3], new Site[] { s[4], s[5], s[6], s[7] });
		all.add(sns);
		if (isActive)
			active.add(sns);
	}
}
