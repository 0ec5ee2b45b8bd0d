package edu.pritadex.sonoview.spectra;

import edu.pritadex.commons.fft.FftUtil;
import edu.pritadex.commons.nplots.axis.AxisModel;
import edu.pritadex.commons.nplots.axis.SimpleAxisModel;
import edu.pritadex.commons.nplots.render.DefaultRenderer;
import edu.pritadex.commons.nplots.swing.AxisPanel.Orientation;
import edu.pritadex.commons.nplots.swing.MarkerAxisPanel;
import edu.pritadex.commons.nplots.swing.PlotPanel;
import edu.pritadex.commons.nplots.swing.ScaleAxisPanel;
import edu.pritadex.sonoview.spectra.SpectraModel.Property;
import edu.pritadex.sonoview.spectra.SpectraModel.SpecRowType;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.EnumMap;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Panel showing one spectra plot per row type that has data, with a
 * frequency axis above the rows and a cursor axis below them.
 */
public final class SpectraRowsPanel extends JPanel {
  private final static long serialVersionUID = 1L;

  /**
   * Package-private because the axis panels and SpectraAxisModel read the cursor and commonScaling
   * from it on every call.
   */
  final SpectraModel model;

  private final EnumMap<SpecRowType, JLabel> rowLabels = new EnumMap<SpecRowType, JLabel>(SpecRowType.class);
  private final EnumMap<SpecRowType, ScaleAxisPanel> rowAxes = new EnumMap<SpecRowType, ScaleAxisPanel>(SpecRowType.class);
  private final EnumMap<SpecRowType, PlotPanel> rowPlots = new EnumMap<SpecRowType, PlotPanel>(SpecRowType.class);
  /**
   * Holds only the components of rows that are not shown, so updateUI() can reach them. Cleared
   * and refilled on each rebuild().
   */
  private final LinkedList<JComponent> rowComponents = new LinkedList<JComponent>();

  MarkerAxisPanel frequencyAxis = null;
  MarkerAxisPanel cursorAxis = null;

  /**
   * Create a new SpectraRowsPanel and connect it to the given {@link SpectraModel}
   * to receive notifications about property changes.
   */
  public SpectraRowsPanel(SpectraModel model) {
    this.model = model;

    final SimpleAxisModel frequencyAxisModel = model.frequencyAxis;
    final EnumMap<SpecRowType, ? extends AxisModel> rowAxisModels = model.rowAxes;

    frequencyAxis = new FrequencyAxisPanel(this, this.model.frequencyAxis, Orientation.X);
    cursorAxis = new CursorAxisPanel(this, this.model.frequencyAxis, Orientation.X);
    // This axis sits below the rows, so it is drawn flipped relative to the frequency axis above.
    cursorAxis.flipped = true;

    // A cursor move only needs the two marker axes redrawn, because both read model.cursor when
    // painted.
    model.addPropertyChangeListener(Property.CURSOR.name(), new PropertyChangeListener() {
      public final void propertyChange(PropertyChangeEvent evt) {
        frequencyAxis.repaint();
        cursorAxis.repaint();
      }
    });

    for (final SpecRowType type : SpecRowType.values()) {
      // The row's own axis is combined with the power axis that all rows share.
      SpectraAxisModel rowAxisModel = new SpectraAxisModel(this, rowAxisModels.get(type), this.model.powerAxis);
      final JLabel label = new JLabel();
      SpectraPanel rowPanel = new SpectraPanel(this.model, type, frequencyAxisModel,
        rowAxisModel, new DefaultRenderer());
      ScaleAxisPanel rowAxis = new ScaleAxisPanel(rowAxisModel, Orientation.Y);
      label.setBorder(BorderFactory.createEtchedBorder());
      this.model.addPropertyChangeListener(new PropertyChangeListener() {
        public final void propertyChange(PropertyChangeEvent evt) {
          if (evt.getPropertyName() != Property.DATA.name()) {
            return;
          }
          label.setText(model.traceNameFor(type));
        }
      });
      this.rowLabels.put(type, label);
      this.rowAxes.put(type, rowAxis);
      this.rowPlots.put(type, rowPanel);
    }

    model.addPropertyChangeListener(new PropertyChangeListener() {
      @Override
      public final void propertyChange(PropertyChangeEvent evt) {
        if (!Property.DATA.name().equals(evt.getPropertyName())) {
          return;
        }
        rebuild();
      }
    });

    // Build once now so the panel shows rows or "NO DATA" before any DATA event arrives.
    rebuild();
  }


  /**
   * Rebuild the GUI rendering of this panel, which should be done whenever
   * the underlying spectral data changes.
   */
  final void rebuild() {
    // rebuild() runs on every DATA change, so the earlier layout is cleared first.
    this.removeAll();
    this.revalidate();
    this.repaint();
    this.setLayout(new GridBagLayout());

    GridBagConstraints c = new GridBagConstraints();
    c.fill = GridBagConstraints.BOTH;
    c.insets = new Insets(2, 0, 0, 0);

    // Add the frequency axis in the top row.
    c.gridy = 0;
    // Column 2 puts the axis over the plot column only, past the label and vertical axis columns.
    c.gridx = 2;
    c.weightx = 1.0;
    c.weighty = 0.0;
    this.add(this.frequencyAxis, c);

    // Add each row. Row contents look like this:
    // X A P P P P P P P P P P P P P P
    // |-|-|-----------------------------|
    //
    // - Each row consists of three JComponents:
    // (1) A JLabel with the row's trace name. "X" on diagram above.
    // (2) A vertical axis panel. "A" on diagram above.
    // (3) The plot containing the FFT spectra. "P" on diagram above.
    //
    c.gridy++;
    int numRows = 0;
    rowComponents.clear();

    // Rows appear in this fixed order. addRow() advances gridy only when it adds a row, so missing
    // rows leave no gaps.
    if (this.addRow(SpecRowType.CZ, c)) {
      ++numRows;
    }
    if (this.addRow(SpecRowType.CE, c)) {
      ++numRows;
    }
    if (this.addRow(SpecRowType.CN, c)) {
      ++numRows;
    }
    if (this.addRow(SpecRowType.NZ, c)) {
      ++numRows;
    }
    if (this.addRow(SpecRowType.WZ, c)) {
      ++numRows;
    }
    if (this.addRow(SpecRowType.EZ, c)) {
      ++numRows;
    }

    // With no rows, the frequency axis is removed as well and only the label is shown. The cursor
    // axis is not added.
    if (0 == numRows) {
      this.removeAll();
      c.gridx = 0;
      c.gridy = 0;
      JLabel label = new JLabel("NO DATA");
      this.add(label, c);
      return;
    }

    // Add the cursor axis in the bottom row, same as the axis above.
    c.gridx = 2;
    c.weightx = 1.0;
    c.weighty = 0.0;
    this.add(this.cursorAxis, c);
  }


  /**
   * Add a row to the panel for the given row type if it has spectrum data.
   * Otherwise the row's components are only remembered in rowComponents.
   *
   * @param rowType The type of row to add.
   * @param c The layout constraints, advanced to the next row when added.
   * @return true if the row was added.
   */
  private boolean addRow(SpecRowType rowType, GridBagConstraints c) {

    FftUtil.Spectrum spectrum = this.model.getSpectrum(rowType);
    if (spectrum == null || spectrum.power == null) {
      // Not added to the panel, so Swing's updateUI() walk would miss them. Remembered here
      // instead.
      this.rowComponents.add(this.rowLabels.get(rowType));
      this.rowComponents.add(this.rowAxes.get(rowType));
      this.rowComponents.add(this.rowPlots.get(rowType));
      return false;
    }

    JLabel label = this.rowLabels.get(rowType);
    ScaleAxisPanel rowAxis = this.rowAxes.get(rowType);
    PlotPanel rowPlot = this.rowPlots.get(rowType);

    // Label and axis columns get no extra width. weighty 1 splits the height evenly among the
    // shown rows.
    c.weightx = 0.0;
    c.weighty = 1.0;
    c.gridx = 0;
    this.add(label, c);
    c.gridx = 1;
    this.add(rowAxis, c); // Vertical axis
    c.gridx = 2;
    c.weightx = 1.0;
    this.add(rowPlot, c);
    c.gridy++;
    return true;
  }

  /**
   * Override updateUI() in our (JComponent) superclass. When the Look and
   * Feel changes, Swing calls updateUI() on the components in the tree.
   * The components of rows that are not shown are not in the tree, so
   * their updateUI() methods are called here.
   * <p>
   * rowComponents is still null when the JPanel constructor calls this.
   */
  @Override
  public final void updateUI() {

    super.updateUI();

    if (this.rowComponents == null) {
      return;
    }

    for (final JComponent jc : this.rowComponents) {
      jc.updateUI();
    }
    return;
  }

}
