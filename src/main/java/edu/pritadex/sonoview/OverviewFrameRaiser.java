package edu.pritadex.sonoview;

/**
 * Raises the overview frame of a manager.
 *
 */
public final class OverviewFrameRaiser implements Runnable
{
    private SonoViewManager manager;

    /**
     * Create a raiser for the given manager.
     *
     * @param dashboard the manager whose overview frame is brought to front.
     */
    public OverviewFrameRaiser(final SonoViewManager dashboard) {
        super();

        this.manager = dashboard;
    }

    /**
     * Bring the frame to foreground.
     */
    @Override
    public final void run() {
        // Does nothing when the manager has no overview frame; the manager itself must be
        // non-null.
        if (this.manager.overviewFrame != null) {
            this.manager.overviewFrame.toFront();
            this.manager.overviewFrame.repaint();
        }
    }
}
