/*
 * Shows the amplitudes stored on one detection, sorted by descending value, with labels comparing
 * the filter they were stored with to the trace view's current filter. One action replaces the
 * stored amplitudes with a list built from the trace view model, and another clears them to null.
 * Each action updates the detection and then calls `refresh`, which rebuilds the table and labels
 * from the detection every time.
 */
package edu.pritadex.sonoview.config;

import edu.pritadex.commons.detection.SonoViewDetection;
import edu.pritadex.commons.detection.TraceViewAmplitude;
import edu.pritadex.commons.detection.TraceViewAmplitudeList;
import edu.pritadex.commons.detection.TraceViewState;
import edu.pritadex.sonoview.SonoViewConfiguration;
import edu.pritadex.sonoview.SonoViewManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.DefaultTableModel;

final class AmplitudeTablePanel extends JPanel {
    private static final long serialVersionUID = 1L;
    /**
     * Two columns: the trace id and the amplitude value; assigned in the static initializer.
     */
    private static final String[] columnNames;
    final SonoViewDetection detection;
    private DefaultTableModel tableModel;
    private JLabel amplitudesLabel;
    private JLabel filterLabel;
    /**
     * Description of the frequency band stored with the amplitudes, recomputed on each refresh.
     */
    private String filterText;
    private AbstractAction useFilterAction;
    private AbstractAction clearAction;

    protected AmplitudeTablePanel(final SonoViewDetection detection) {
        this.tableModel = new DefaultTableModel(AmplitudeTablePanel.columnNames, 0);
        this.amplitudesLabel = new JLabel();
        this.filterLabel = new JLabel();
        this.filterText = "";
        this.useFilterAction = new AbstractAction("Use current filter and station selection") {
            private static final long serialVersionUID = 1L;

            @Override
            public final void actionPerformed(final ActionEvent e) {
                // The list comes from the trace view controller's model, matching the button label
                // about the current filter and station selection.
                detection.setAmplitudes(SonoViewManager.getInstance().traceViewController.model.toAmplitudeList());
                refresh();
            }
        };
        this.clearAction = new AbstractAction("Clear amplitudes") {
            private static final long serialVersionUID = 1L;

            @Override
            public final void actionPerformed(final ActionEvent e) {
                // Null means "no amplitudes"; `refresh` then shows a message and disables this
                // action.
                detection.setAmplitudes(null);
                refresh();
            }
        };
        // Width 320 is fixed; the height of 0 leaves the height to the surrounding layout.
        this.setPreferredSize(new Dimension(320, 0));
        this.detection = detection;
        final JPanel buttonPanel = new JPanel();
        final JButton useFilterButton = new JButton(this.useFilterAction);
        final JButton clearButton = new JButton(this.clearAction);
        buttonPanel.setLayout(new GridLayout(0, 1));
        buttonPanel.add(this.amplitudesLabel);
        buttonPanel.add(this.filterLabel);
        buttonPanel.add(useFilterButton);
        buttonPanel.add(Box.createVerticalStrut(1));
        buttonPanel.add(clearButton);
        buttonPanel.add(Box.createVerticalStrut(1));
        final AmplitudeTable table = new AmplitudeTable(this, this.tableModel);
        table.getColumnModel().getColumn(0).setPreferredWidth(150);
        table.getColumnModel().getColumn(1).setPreferredWidth(150);
        this.setLayout(new BorderLayout());
        this.add(buttonPanel, "North");
        this.add(new JScrollPane(table), "Center");
        // Runs once at the end so the labels, table and clear button match the detection's state
        // when first shown; `detection` must already be assigned.
        this.refresh();
    }

    final void refresh() {
        // Rows are cleared first so repeated refreshes do not duplicate entries.
        this.tableModel.setRowCount(0);
        this.clearAction.setEnabled(this.detection.getAmplitudes() != null);
        // The early return leaves `filterLabel` showing whatever text it had before.
        if (this.detection.getAmplitudes() == null) {
            this.amplitudesLabel.setText("No amplitudes stored for event");
            return;
        }
        final TraceViewAmplitudeList amplitudes = this.detection.getAmplitudes();
        // The stored band comes from the list's own minimum and maximum frequencies, while the
        // current filter is looked up by filter type in the configuration.
        this.filterText = SonoViewConfiguration.getFilterString(amplitudes.getFreqmin(), amplitudes.getFreqmax(), true);
        final TraceViewState.FilterType filterType = SonoViewManager.getInstance().traceViewController.model.getState().filter;
        final String currentFilter = SonoViewManager.getSonoViewConfigStore().configuration.getFilterString(filterType, true);
        this.amplitudesLabel.setText("Amplitudes with " + this.filterText);
        this.filterLabel.setText("Current " + currentFilter);
        // Sorting a clone leaves the detection's own list in its stored order; the cast is needed
        // because `clone` returns `Object`.
        final LinkedList<TraceViewAmplitude> amplist = (LinkedList<TraceViewAmplitude>)this.detection.getAmplitudes().getAmplitudes().clone();
        // Highest value first: values 2.5, 7.1, 0.4 become 7.1, 2.5, 0.4.
        Collections.sort(amplist, Comparator.comparing(TraceViewAmplitude::getValue).reversed());
        for (final TraceViewAmplitude amp : amplist) {
            // The value is turned into text by string concatenation.
            final String[] data = { amp.getId(), "" + amp.getValue() };
            this.tableModel.addRow(data);
        }
    }

    static {
        columnNames = new String[] { "Trace", "NM/S" };
    }
}
