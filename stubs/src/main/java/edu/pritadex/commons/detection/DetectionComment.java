// Stand-in for the suite's shared library: the free-text comment of an event.
package edu.pritadex.commons.detection;

public final class DetectionComment {
	private final String text;

	private DetectionComment(String text) {
		this.text = text;
	}

	public static DetectionComment create(String text) {
		return new DetectionComment(text == null ? "" : text);
	}

	@Override
	public String toString() {
		return text;
	}
}
