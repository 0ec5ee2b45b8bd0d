/*
 * Shows a three-cell status strip for a section set: the active filter, the time under the mouse
 * and a velocity reading. TraceView writes the time label directly and calls showVelocity and
 * clearTime as the mouse moves or leaves. The filter text is recomputed only when refreshFilter is
 * called.
 */
package edu.pritadex.sonoview.display2;

import edu.pritadex.commons.detection.TraceViewState;
import edu.pritadex.commons.themes.ThemeManager;
import edu.pritadex.commons.util.SiValue;
import edu.pritadex.sonoview.SonoViewManager;
import edu.pritadex.sonoview.traceview.SectionSet;

import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import info.clearthought.layout.TableLayout;

public final class InfoPanel extends JPanel
{

	private final SectionSet sectionSet;
	private final JLabel filterLabel;
	final JLabel timeLabel;
	private final JLabel velocityLabel;

	/**
	 * Shared by all three labels; the border color is read from the theme once, when the class
	 * loads.
	 */
	private static final Border frameBorder
	    = new CompoundBorder(
	        new LineBorder(ThemeManager.getInstance().theme.getBorderColor(),2),
	            new EmptyBorder(1,1,2,2)
	    
	    );

    public InfoPanel(SectionSet sectionSet)
        {
            this.sectionSet = sectionSet;

            // Three equally wide columns in a single row sized to the labels' minimum height.
            setLayout(new TableLayout(new double[][] { { TableLayout.FILL, TableLayout.FILL, TableLayout.FILL}, {TableLayout.MINIMUM}}));

            filterLabel = new JLabel("");
            filterLabel.setBorder(frameBorder);
            add(filterLabel, "0,0");

            timeLabel = new JLabel();
            clearTime();
            
            timeLabel.setBorder(frameBorder);
            timeLabel.setMinimumSize(new Dimension(300, 2));
            timeLabel.setPreferredSize(new Dimension(300, 2));
            add(timeLabel, "1,0");

            velocityLabel = new JLabel();
            timeLabel.setText("");
            velocityLabel.setBorder(frameBorder);
            velocityLabel.setMinimumSize(new Dimension(300, 2));
            velocityLabel.setPreferredSize(new Dimension(300, 2));
            add(velocityLabel, "2,0");

            refreshFilter();
        }

	public final void refreshFilter()
	{
		final TraceViewState.FilterType filter = sectionSet.getState().filter;
		// The flag passed is whether the panel is wider than 550 pixels; during construction the
		// panel is not laid out yet, so getWidth() is 0 and false is passed.
		filterLabel.setText(SonoViewManager.getInstance().getSonoViewConfigStore().configuration.getFilterString(filter, getWidth() > 550));
	}

    public final void clearTime()
    {
        timeLabel.setText("");
    }

    public final void showVelocity(float v)
    {
        // The reading is multiplied by 1e-9 before SiValue picks a prefix; the label then shows
        // the value to two decimals, followed by that prefix and m/s.
        SiValue vt = new SiValue(v * 0.000000001F);
        velocityLabel.setText(
        		String.format("%5.2f",vt.value) +
        		vt.prefix + "m/s");
    }

}
