// Stand-in for the suite's shared library: a configuration stored in the knowledgebase folder.
package edu.pritadex.commons.util;

public interface Persistable {

	/** Reads the stored values; keeps the current ones when that fails. */
	void load();

	/** Writes the current values. */
	void store();

	/** Takes the file path from the current knowledgebase folder. */
	void updateKnowbaseFolder();
}
