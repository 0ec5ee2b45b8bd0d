package edu.pritadex.sonoview;

/**
 * Raises the help frame of a manager.
 *
 */
public final class HelpFrameRaiser implements Runnable
{
    private SonoViewManager manager;

    /**
     * Create a raiser for the given manager.
     *
     * @param manager the manager whose help frame is brought to front.
     */
    public HelpFrameRaiser(final SonoViewManager manager) {
        super();

        this.manager = manager;
    }

    /**
     * Bring the frame to foreground.
     */
    @Override
    public final void run() {
        // Does nothing when the manager has no help frame; the manager itself must be
        // non-null.
        if (this.manager.helpFrame != null) {
            this.manager.helpFrame.toFront();
            this.manager.helpFrame.repaint();
        }
    }
}
