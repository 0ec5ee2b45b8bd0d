package edu.pritadex.sonoview.config;

import static edu.pritadex.sonoview.Fixture.manager;
import static edu.pritadex.sonoview.Fixture.ms;

import edu.pritadex.commons.detection.Detection;
import edu.pritadex.commons.detection.SonoViewPick;
import edu.pritadex.commons.suite.SuiteManager;
import edu.pritadex.sonoview.Fixture;
import edu.pritadex.sonoview.SonoViewSelection;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Test helper for the event jobs: the event file, its events, a pick. */
public final class EventUi {

	private EventUi() {
	}

	/** The knowledgebase's event file. */
	public static String eventFile() throws Exception {
		return Files.readString(SuiteManager.INSTANCE.getKnowledgebase().folder.toPath().resolve("events.txt"), StandardCharsets.UTF_8);
	}

	/** The detections of the event file manager in time order: E1, E2 (bulletin), E3, E4 (bulletin). */
	public static Detection event(int index) {
		var all = SuiteManager.INSTANCE.getEventFileManager().getDetections();
		java.util.Collections.sort(all);
		return all.get(index);
	}

	/** A pick as a click on the SNS's sonogram leaves it: no current event, a 60 s window a fifth before. */
	public static void pick(String utc, String sns) throws Exception {
		Fixture.onEdt(() -> {
			SonoViewSelection sel = (SonoViewSelection) manager().mainFrame.view.selectionModel;
			manager().setCurrentPattern(null);
			sel.setStartMs(ms(utc) - 12000);
			sel.setDuration(60000);
			sel.pick = new SonoViewPick(ms(utc), sns);
		});
	}
}
