// Stand-in for the suite's shared library: the tutorial text of an application.
package edu.pritadex.commons.ui.tutorial;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import edu.pritadex.commons.util.Log;

public class TutorialModel {
	/** The tutorial as HTML, empty until loaded. */
	String html = "";

	/** Reads the tutorial HTML from the given resource; a missing resource leaves it empty. */
	public void load(URL url) {
		if (url == null) {
			Log.warn(TutorialModel.class, "No tutorial resource found.", false);
			return;
		}
		try (InputStream in = url.openStream()) {
			html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			Log.warn(TutorialModel.class, "Cannot read tutorial " + url + ": " + e.getMessage(), false);
		}
	}
}
