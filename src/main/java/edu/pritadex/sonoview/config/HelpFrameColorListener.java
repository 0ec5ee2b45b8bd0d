package edu.pritadex.sonoview.config;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

/**
 * Sets the background color of the help frame's panels; the TraceView panel is only recolored when the event
 * comes from a {@link Timer}.
 *
 */
public final class HelpFrameColorListener implements ActionListener {
    private Color color;
    private HelpFrame helpFrame;

    public HelpFrameColorListener(final HelpFrame helpFrame, final Color color) {
        this.helpFrame = helpFrame;
        this.color = color;
    }

    @Override
    public final void actionPerformed(final ActionEvent evt) {
        // Only events from a Timer recolor the TraceView panel. The SonoView panel is recolored
        // for every event.
        if (evt.getSource() instanceof Timer) {
            helpFrame.traceViewPanel.setBackground(color);
        }
        helpFrame.sonoViewPanel.setBackground(color);
    }
}
