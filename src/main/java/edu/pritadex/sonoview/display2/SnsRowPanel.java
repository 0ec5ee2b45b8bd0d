package edu.pritadex.sonoview.display2;

import edu.pritadex.commons.themes.ThemeManager;
import edu.pritadex.commons.ui.Selection;
import edu.pritadex.commons.ui.TimeSelection;
import edu.pritadex.commons.ui.time.JTimeAxis;
import edu.pritadex.commons.ui.time.SimpleTimeAxis;
import edu.pritadex.commons.util.SiValue;
import edu.pritadex.sonoview.traceview.Section;

import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import info.clearthought.layout.TableLayout;

/** one row of the TraceView for an SNS: its channel label, scale bar, waveform and time axis.
 * */
public final class SnsRowPanel extends JPanel {
	private final TraceView waveform;

	/** build a new row for the given trace group */
	public SnsRowPanel(final Section group) {
		setPreferredSize(new Dimension(300, 130));
		setMinimumSize(new Dimension(300, 130));
		setBorder(new CompoundBorder(new LineBorder(ThemeManager.getInstance().theme.getBorderColor(), 1), new EmptyBorder(1, 1, 1, 1)));

		// we use table-based layout for all detection panels
		double gap = 2;
		// TableLayout takes positive sizes in pixels.
		double[][] metrics = {
				// columns: label, gap, scale bar, gap, waveform
				{ 70,
						gap,
						TableLayout.MINIMUM,
						gap,
						TableLayout.FILL
				},
				// rows: waveform, gap, time axis
				{
						TableLayout.FILL,
						gap,
						TableLayout.MINIMUM
				}
		};
		setLayout(new TableLayout(metrics));
		setOpaque(false);

		// Constraints are given as "column,row", indexing the metrics above, gaps included.
		add(new ChannelLabel(group), "0,0");

		waveform = new TraceView(group);
		add(waveform, "4,0");

		JTimeAxis at = new SimpleTimeAxis(JTimeAxis.Alignment.NORTH);
		Selection selection = group.model.controller.selection;
		// The axis spans exactly the selection, without the preload margin. It needs a non-null
		// selection.
		at.setModel(new TimeSelection(selection.getStart(), 0,
				selection.getStart(), selection.getStart() + selection.getDuration(), 1));
		at.setOpaque(false);
		at.setPreferredSize(new Dimension(100, 20));
		add(at, "4,2");

		// at the left, annotation scales for the value axis
		JLabel amp = new JLabel(String.format("%.2f", 2F / waveform.scale));
		// The scale bar reads waveform.scale in its constructor, so the waveform must be created
		// first. Its tick spacing is fixed at construction.
		ScaleBar scaleBar = new ScaleBar(waveform);
		add(scaleBar, "2,0");

		// The tick spacing is scaled by 1e-9 before formatting, so a spacing of 300 becomes
		// 3.0E-7.
		double tickrangeMeters = scaleBar.tickSpacing * 1E-9D;

		SiValue measure = new SiValue(tickrangeMeters);
		// The value is truncated to an integer before the SI prefix and unit are appended.
		String ampl = String.format("%d", (int) measure.value) + measure.prefix + "m/s";
		add(new JLabel(ampl, JLabel.RIGHT), "0,2");
	}
}
