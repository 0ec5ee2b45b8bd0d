// Stand-in for the suite's shared library: something that tells its change listeners about a change.
package edu.pritadex.commons.ui;

public interface ChangeNotifier {

	void fireChanged();
}
