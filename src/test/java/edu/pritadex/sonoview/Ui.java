package edu.pritadex.sonoview;

/** Test helper: the main window's view settings. */
final class Ui {

	private Ui() {
	}

	/** Fixed view with short rows, so the 50-minute sample spans several pages. */
	static void shortRows(int rowSeconds, int rows) throws Exception {
		Fixture.onEdt(() -> {
			SonoViewConfiguration c = new SonoViewConfiguration(SonoViewSettings.getInstance().configuration);
			c.setDynamicSize(false);
			c.setMilliSecondsPerRow(rowSeconds * 1000);
			c.setMilliSecondsPerRowSamplingRate(20);
			c.setOverlapMilliSeconds(0);
			c.setDisplayedRows(rows);
			c.setPrefetchedRows(0);
			SonoViewSettings.getInstance().setConfiguration(c, true);
		});
		Fixture.waitFor(Fixture::slicesFilled, 30000);
	}
}
