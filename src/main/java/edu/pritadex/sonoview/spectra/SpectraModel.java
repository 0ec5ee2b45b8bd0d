/*
 * Holds the state behind the spectra window: the current site set and time window, one power
 * spectrum per row type, and the axis models the panels draw with. reload pulls the site set and
 * event window from the global managers and, while the owning frame is visible, computeSpectra
 * fetches each row's trace, transforms it and fires DATA. setAxesMode switches frequency and power
 * axes between linear and log10 and fires PLOT; setCursor fires CURSOR. Axis lower bounds change
 * only in setAxesMode, so they reflect the data known at the last mode change.
 */
package edu.pritadex.sonoview.spectra;

import edu.pritadex.commons.fft.FftPlan;
import edu.pritadex.commons.fft.FftUtil;
import edu.pritadex.commons.model.SNS;
import edu.pritadex.commons.model.Site;
import edu.pritadex.commons.model.Trace;
import edu.pritadex.commons.nplots.axis.AxisModel;
import edu.pritadex.commons.nplots.axis.RangeAxisModel;
import edu.pritadex.commons.resamplingmodes.ResamplingModes;
import edu.pritadex.commons.suite.EventWindowModel;
import edu.pritadex.commons.suite.SuiteManager;
import edu.pritadex.commons.ui.ObservableModel;
import edu.pritadex.sonoview.SonoViewManager;

import java.beans.PropertyChangeListener;
import java.util.EnumMap;

@SuppressWarnings("serial")
public class SpectraModel extends ObservableModel {
  private static final long serialVersionUID = 1L;

  public static enum AxesMode {
    LIN, LOG10Y, LOG10X, LOG10XY
  };

  public static enum Property {
    DATA, PLOT, CURSOR
  };

  /**
   * The C rows use the center site's vertical, north-south and east-west traces; NZ, EZ and WZ use
   * the vertical trace of the outer sites.
   */
  public static enum SpecRowType {
    CZ, CN, CE, NZ, EZ, WZ
  }
  private AxesMode axesMode = AxesMode.LIN;
  boolean commonScaling = false;
  public SNS sns = null;
  private long startTime = Long.MIN_VALUE;
  private long endTime = Long.MIN_VALUE;
  private float dataMin = Float.NaN;
  private float dataMax = Float.NaN;
  // vertical cursor
  double cursor = Double.NaN;
  private boolean active = true;
  private final EnumMap<SpecRowType, FftUtil.Spectrum> spectra =
        new EnumMap<SpecRowType, FftUtil.Spectrum>(SpecRowType.class);
  final RangeAxisModel powerAxis = new RangeAxisModel();
  final EnumMap<SpecRowType, RangeAxisModel> rowAxes = new EnumMap<SpecRowType, RangeAxisModel>(SpecRowType.class);
  final RangeAxisModel frequencyAxis = new RangeAxisModel();
  /**
   * Plan and window are reused across rows and reloads while the trace length stays the same; a
   * trace of another length replaces both.
   */
  private FftPlan fftPlan = null;
  private float[] window = null;
  /**
   * Any property change delivered here triggers reload, whatever the event carries.
   */
  public PropertyChangeListener listener = new ReloadListener(this);

  public SpectraModel(SpectraFrame frame) {
    this.frame = frame;
    // X axis: Frequency Hz
    frequencyAxis.setUnit("Hz");
    // Y axis: Power
    // rowAxes
    for (SpecRowType type : SpecRowType.values()) {
      rowAxes.put(type, new RangeAxisModel());
    }

    // Applies the initial LIN mode; no spectra exist yet, so the log frequency floor would fall
    // back to 0.1.
    setAxesMode(axesMode);
  }

  private void computeSpectra() {
    float sampleRate = ResamplingModes.forMode(SuiteManager.INSTANCE.getKnowledgebase().settings.getResamplingMode()).getRateHz();
    // stats
    float maxMax = Float.MIN_VALUE;
    float minMin = Float.MAX_VALUE;
    FftUtil.Spectrum spec = null;
    for (SpecRowType type : SpecRowType.values()) {
      String name = traceNameFor(type);
      // no name -> no trace -> zero data
      if (name == null) {
        spectra.put(type, null);
        continue;
      }
      // Window times are in milliseconds and the trace provider takes seconds, e.g. 1500 ms
      // becomes 1.5.
      double tBegin = 0.001 * startTime;
      double tEnd = 0.001 * endTime;
      Trace trace = SuiteManager.INSTANCE.getTraceProvider().getTraces(tBegin, tEnd, sampleRate, new String[] {name})[0];
      int nTimeStamps = trace.getData().length;
      // An empty trace yields a null spectrum just like a missing trace name, so panels show
      // nothing for that row.
      if (nTimeStamps == 0) {
        spectra.put(type, null);
        continue;
      }
      if (fftPlan == null || fftPlan.size != nTimeStamps)
      { // new plan
        fftPlan = new FftPlan(nTimeStamps);
        // window
        window = FftUtil.createWindow(nTimeStamps);
      }
      // compute spec
      spec = new FftUtil.Spectrum(fftPlan, trace, window);
      spectra.put(type, spec);
      maxMax = Math.max(spec.max, maxMax);
      minMin = Math.min(spec.min, minMin);
      // Each row axis spans 0 to its own spectrum's maximum, while the power axis below spans 0 to
      // the maximum over all rows.
      rowAxes.get(type).rangeMax = spec.max;
      rowAxes.get(type).rangeMin = 0.0;
    }
    // spec is the last computed spectrum. Without any data, the DATA event still fires, so panels
    // drop their previous series, and the axes keep their ranges.
    if (spec == null) { // no data
      firePropertyChange(Property.DATA.name(), null, null);
      return;
    }
    dataMax = maxMax;
    dataMin = minMin;
    powerAxis.rangeMin = 0.0;
    powerAxis.rangeMax = maxMax;
    powerAxis.upperBound = maxMax;
    frequencyAxis.rangeMin = 0.0;
    // The frequency axis ends at the Nyquist frequency of the resampled data, e.g. a 100 Hz rate
    // gives 0 to 50 Hz.
    frequencyAxis.rangeMax = 0.5 * sampleRate;
    frequencyAxis.upperBound = 0.5 * sampleRate;
    firePropertyChange(Property.DATA.name(), null, null);
  }

  /**
   * Frequency step of the first available spectrum, used as lower bound of a logarithmic frequency axis.
   *
   * @return the frequency step, or 0.1 if there is no spectrum
   */
  private float logFloor() {
    FftUtil.Spectrum spec = null;
    for (FftUtil.Spectrum s : spectra.values()) {
      // EnumMap iterates in declaration order and keeps null values, so this picks the first row
      // from CZ on that has a spectrum.
      if ((spec = s) != null) {
        break;
      }
    }
    if (spec == null) return (float)0.1;
    return spec.df;
  }

  //
  // API
  // Mode & Ranges
  public final void setAxesMode(AxesMode axesMode) {
    // A log frequency axis cannot start at 0, so its lower bound is at least one frequency step of
    // the current spectra, e.g. rangeMin 0 and df 0.2 give 0.2; computed before the switch so both
    // log modes share it.
    double frequencyAxisMin = Math.max(logFloor(),
          frequencyAxis.rangeMin);
    this.axesMode = axesMode;
    // LOG10X and LOG10XY make the frequency axis logarithmic; LOG10Y and LOG10XY make the power
    // axes logarithmic.
    switch (axesMode) {
      case LOG10XY:
        frequencyAxis.setType(AxisModel.Type.LOG10);
        frequencyAxis.lowerBound = frequencyAxisMin;
        applyAxisType(AxisModel.Type.LOG10);
        break;
      case LOG10X:
        frequencyAxis.setType(AxisModel.Type.LOG10);
        frequencyAxis.lowerBound = frequencyAxisMin;
        applyAxisType(AxisModel.Type.LIN);
        break;
      case LOG10Y:
        frequencyAxis.setType(AxisModel.Type.LIN);
        frequencyAxis.lowerBound = 0.0;
        applyAxisType(AxisModel.Type.LOG10);
        break;
      case LIN:
        frequencyAxis.setType(AxisModel.Type.LIN);
        frequencyAxis.lowerBound = 0.0;
        applyAxisType(AxisModel.Type.LIN);
        break;
      default:
        ;
    }
    frequencyAxis.fireChanged();
    firePropertyChange(Property.PLOT.name(), null, null);
  }

  /**
   * Set all power axes to the given type.
   *
   * @param type the axis type
   */
  private void applyAxisType(AxisModel.Type type) {
    double min;
    // Before the first computed spectrum dataMin is NaN, so log power axes start at 1E-4 instead.
    if (Double.isNaN(dataMin)) {
      min = 1E-4;
    } else {
      min = dataMin;
    }
    for (RangeAxisModel axis : rowAxes.values()) {
      if (axis == null) continue;
      axis.setType(type);
      switch (type) {
        case LOG10:
          axis.lowerBound = min;
          break;
        case LIN:
          axis.lowerBound = 0.0;
          break;
      }
      axis.fireChanged();
    }
    powerAxis.setType(type);
    switch (type) {
      case LOG10:
        powerAxis.lowerBound = min;
        break;
      case LIN:
        powerAxis.lowerBound = 0.0;
        break;
    }
    powerAxis.fireChanged();
  }

  public final String traceNameFor(SpecRowType type) {
    // Without a site set no row has a trace, and computeSpectra stores a null spectrum for each.
    if (sns == null) return null;
    Site site = null;
    switch (type) {
      case CE:
      case CN:
      case CZ: {
        site = sns.getCenter();
        break;
      }
      case NZ: {
        site = sns.getNorth();
        break;
      }
      case EZ: {
        site = sns.getEast();
        break;
      }
      case WZ: {
        site = sns.getWest();
        break;
      }
    }
    if (site == null) return null;
    switch (type) {
      case CZ:
      case NZ:
      case EZ:
      case WZ: {
        return site.getTraceZ();
      }
      case CN: {
        return site.getTraceNS();
      }
      case CE: {
        return site.getTraceEW();
      }
    }
    return null;
  }

  public final FftUtil.Spectrum getSpectrum(SpecRowType type) {
    return spectra.get(type);
  }

  public final void reload() {
    sns = SonoViewManager.getInstance().sns;
    EventWindowModel globalEventWindowModel =
          SuiteManager.INSTANCE.getGlobalEventWindowModel();
    this.startTime = globalEventWindowModel.start;
    this.endTime =
          globalEventWindowModel.start + globalEventWindowModel.length;
    // While hidden, the new site set and window are kept but nothing is computed and no DATA event
    // fires.
    if (!isFrameVisible()) return; // invisible frame: don't compute
    computeSpectra();
  }

  private boolean isFrameVisible() {
    // A model without a frame counts as visible and always computes.
    if (frame == null) return true;
    return frame.isVisible();
  }
  private final SpectraFrame frame;

  /**
   * Moves the cursor to the desired position.
   * Fires a property change to notify all listeners.
   *
   * @param cursor the new cursor position, NaN for none
   */
  protected final void setCursor(double cursor) {
    double oldCursor = this.cursor;
    this.cursor = cursor;
    // Panels repaint on CURSOR and read the cursor field while painting.
    firePropertyChange(Property.CURSOR.name(), oldCursor, cursor);
  }
}
