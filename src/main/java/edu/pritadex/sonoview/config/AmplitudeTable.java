package edu.pritadex.sonoview.config;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Table over a `DefaultTableModel` that reports every cell as not editable, so rows change only
 * through the model; it also keeps a reference to its owning panel.
 */
final class AmplitudeTable extends JTable {
    private static final long serialVersionUID = 1L;
    private AmplitudeTablePanel panel;

    AmplitudeTable(final AmplitudeTablePanel panel, final DefaultTableModel tableModel) {
        super(tableModel);
        this.panel = panel;
    }

    @Override
    public final boolean isCellEditable(final int row, final int column) {
        return false;
    }
}
