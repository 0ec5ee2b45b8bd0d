/*
 * Plots the power spectrum of one row type against the frequency axis and a power axis, colored by
 * the theme for that row. A listener on the model swaps in the row's spectrum on DATA and repaints
 * on CURSOR. Mouse movement writes the cursor frequency back into the model, so every panel
 * listening to the same model shows the same vertical cursor. Painting adds that cursor line and,
 * when it falls inside the axis, a marker at the Nyquist frequency of the trace's native sample
 * rate.
 */
package edu.pritadex.sonoview.spectra;

import edu.pritadex.commons.fft.FftUtil;
import edu.pritadex.commons.nplots.axis.AxisModel;
import edu.pritadex.commons.nplots.series.LineSeries;
import edu.pritadex.commons.nplots.swing.SeriesPlotPanel;
import edu.pritadex.commons.nswing.MouseTracker;
import edu.pritadex.commons.nswing.MouseTrackerAdapter;
import edu.pritadex.commons.themes.Theme;
import edu.pritadex.commons.themes.ThemeManager;
import edu.pritadex.sonoview.SonoViewManager;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

@SuppressWarnings("serial")
public final class SpectraPanel extends SeriesPlotPanel {
  private static final long serialVersionUID = 1L;

  final SpectraModel model;
  final SpectraModel.SpecRowType rowType;
  final LineSeries seriesStyle;
  FftUtil.Spectrum spectrum = null;

  /**
   * Plot panel showing the spectrum of one row type.
   *
   * @param model the spectra model
   * @param rowType the row type, selects the spectrum and its color
   * @param xAxis the frequency axis
   * @param yAxis the power axis
   * @param seriesStyle the plotted series
   */
  public SpectraPanel(SpectraModel model,
        SpectraModel.SpecRowType rowType,
        AxisModel xAxis, AxisModel yAxis,
        LineSeries seriesStyle) {
    super(xAxis, yAxis, seriesStyle);
    this.seriesStyle = seriesStyle;
    this.model = model;
    this.rowType = rowType;
    //
    applyTheme();
    // cursor tracking
    mouseHandler.install(this, SonoViewManager.getInstance());
    //
    model.addPropertyChangeListener(new PropertyChangeListener() {
      @Override
      public final void propertyChange(PropertyChangeEvent evt) {
        if (evt.getPropertyName().equals(SpectraModel.Property.DATA.name())) {
          // get spec
          spectrum = model.getSpectrum(rowType);
          // Samples are placed at 0, df, 2·df and so on, so power[i] sits at i frequency steps; a
          // missing spectrum empties the series.
          if (spectrum == null) {
            seriesStyle.setData(new float[0], 0.0, 1.0);
          } else {
            seriesStyle.setData(spectrum.power, 0.0, spectrum.df);
            repaint();
          }
        }
        if (evt.getPropertyName().equals(SpectraModel.Property.CURSOR.name())) {
          repaint();
        }
      }
    });
  }

  private void applyTheme() {
    // rowType is null until the constructor assigns it, so theme lookups triggered before that are
    // skipped.
    if (rowType == null) return;
    Theme theme = ThemeManager.getInstance().theme;
    switch (rowType) {
      case CZ:
        seriesStyle.color = theme.getCenterVerticalColor();
        break;
      case CE:
      case CN:
        seriesStyle.color = theme.getCenterHorizontalColor();
        break;
      case EZ:
      case NZ:
      case WZ:
        seriesStyle.color = theme.getOuterZColor();
        break;
      default:
        seriesStyle.color = theme.getDefaultColor();
        break;
    }
  }

  @Override
  public final void updateUI() {
    super.updateUI();
    if (rowType != null) {
      applyTheme();
    }
  }

  /**
   * Field initializers run right after the superclass constructor, so this tracker exists when the
   * constructor installs it.
   */
  private MouseTracker mouseHandler = new MouseTrackerAdapter() {
    @Override
    public final void onMove(MouseEvent e) {
      // cursor updated
      double c = SpectraPanel.this.xTransform.toValue(e.getX(), SpectraPanel.this.getWidth());
      // The pixel column is mapped back to a frequency with the panel's x transform; setting it on
      // the model fires CURSOR.
      SpectraPanel.this.model.setCursor(c);
    }

    @Override
    public final void onMouseLeft() {
      // clear the cursor
      SpectraPanel.this.model.setCursor(Double.NaN);
    }
  };

  @Override
  public final void paintComponent(Graphics g) {
    super.paintComponent(g);

    Graphics2D g2 = (Graphics2D)g;
    int w = getWidth();
    // vertical cursor
    if (!Double.isNaN(model.cursor))
    {
      int xCursor = (int)super.xTransform.toPixel(model.cursor, w);
      // Positions that map outside 0 to w-1 are not drawn.
      if (0 <= xCursor && xCursor < w) {
        g2.drawLine(xCursor, 0, xCursor, getHeight());
      }
    }
    // Draw Nyquist frequency of the original signal
    {
      if (spectrum == null) return;
      float spectrumNyq = 0.5f*spectrum.trace.nativeSampleRate;
      // The marker is drawn only above the axis minimum and below 95% of its maximum: with an axis
      // ending at 50 Hz, a native rate of 80 Hz (Nyquist 40) is marked while 100 Hz (Nyquist 50)
      // is not.
      if (model.frequencyAxis.getMin() < spectrumNyq
            && spectrumNyq < 0.95 * model.frequencyAxis.getMax()) {
        g2.setColor(ThemeManager.getInstance().theme.getMarkerColor());
        int x = (int)super.xTransform.toPixel(spectrumNyq, w);
        g2.drawLine(x, 0, x, getHeight());
        String label = "Orig.Nyq.";
        int dw = g2.getFontMetrics().stringWidth(label);
        // Rotating by pi and then scaling x by -1 amounts to flipping y, so the label is drawn
        // flipped vertically, its baseline at -height + 20 lands 20 pixels above the bottom edge,
        // and it ends 2 pixels left of the line.
        g2.rotate(Math.PI);
        g2.scale(-1.0d, 1.0d);
        g2.drawString(label, x - dw - 2, -getHeight() + 20);
      }
    }
  }
}
