package edu.pritadex.sonoview.config;

/**
 * Paging and selection keys; frames without them keep the empty defaults.
 */
public interface ShortcutHandler {
	default void scrollUp() {}
	default void scrollDown() {}
	default void stepForward() {}
	default void stepBackward() {}
	default void applySelection(boolean store) {}
}
