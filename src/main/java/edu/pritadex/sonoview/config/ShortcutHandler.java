package edu.pritadex.sonoview.config;

/**
 * Declares no members, so implementing it adds no methods.
 */
public interface ShortcutHandler {
}
