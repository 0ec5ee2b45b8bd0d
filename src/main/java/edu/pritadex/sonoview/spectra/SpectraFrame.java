/*
 * Builds the spectra window: radio buttons pick one of four axes modes, a check box toggles common
 * scaling, and the center holds a rows panel bound to the same SpectraModel. The model is created
 * with this frame as owner, so it only computes spectra while the frame is visible, and showing
 * the frame triggers a reload. Every control acts only on the model, which passes changes on to
 * axes and panels.
 */
package edu.pritadex.sonoview.spectra;

import edu.pritadex.commons.nplots.axis.RangeAxisModel;
import edu.pritadex.sonoview.spectra.SpectraModel.AxesMode;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

@SuppressWarnings("serial")
public class SpectraFrame extends JFrame {
  private static final long serialVersionUID = 1L;

  public final SpectraModel model;
  //
  private AbstractAction logFAction = new AxesModeAction("log f", SpectraModel.AxesMode.LOG10X);
  private AbstractAction logFpAction =
        new AxesModeAction("log fP", SpectraModel.AxesMode.LOG10XY);
  private AbstractAction logPAction = new AxesModeAction("log P", SpectraModel.AxesMode.LOG10Y);
  private AbstractAction linAction = new AxesModeAction("lin.", SpectraModel.AxesMode.LIN);
  /**
   * Toggles the shared flag and fires a change on every row axis and on the power axis; the flag
   * is not applied here, so anything honoring it has to react to those axis events.
   */
  private AbstractAction commonScalingAction = new AbstractAction("Common Scaling") {
    private static final long serialVersionUID = 1L;

    @Override
    public final void actionPerformed(ActionEvent e) {
      model.commonScaling = !model.commonScaling;
      
      for (RangeAxisModel axis : model.rowAxes.values()) {
        axis.fireChanged();
      }
      model.powerAxis.fireChanged();
    }
  };

  public SpectraFrame() {
    model = new SpectraModel(this);
    // ---
    setTitle("Spectra");
    setMinimumSize(new Dimension(300, 500));
    // ---
    setLayout(new BorderLayout());
    // North: axes mode and scaling controls
    JPanel linePanel = new JPanel();
    {
      JRadioButton button;
      ButtonGroup group = new ButtonGroup();
      //
      button = new JRadioButton(linAction);
      group.add(button);
      linePanel.add(button);
      button.setSelected(true);
      // setSelected does not fire the button's action, so the model mode is set directly to match
      // the preselected LIN button.
      model.setAxesMode(AxesMode.LIN);
      button = new JRadioButton(logPAction);
      group.add(button);
      linePanel.add(button);
      //
      button = new JRadioButton(logFAction);
      group.add(button);
      linePanel.add(button);
      //
      button = new JRadioButton(logFpAction);
      group.add(button);
      linePanel.add(button);
      //
      JCheckBox check;
      check = new JCheckBox(commonScalingAction);
      // The box starts from the model's flag, false by default, rather than from a fixed state.
      check.setSelected(model.commonScaling);
      linePanel.add(check);
    }
    add(linePanel, BorderLayout.NORTH);
    // Center: content
    add(new SpectraRowsPanel(model), BorderLayout.CENTER);
    //
    model.firePropertyChange(SpectraModel.Property.DATA.name(), null, null);
    model.firePropertyChange(SpectraModel.Property.PLOT.name(), null, null);
    model.firePropertyChange(SpectraModel.Property.CURSOR.name(), null, null);
  }

  @Override
  public void setVisible(boolean b) {
    // super.setVisible must run first: reload checks frame visibility and skips the computation
    // while the frame is still hidden. Hiding the frame also reloads, which refreshes site and
    // window but computes nothing.
    super.setVisible(b);
    model.reload();
  }

  /**
   * Binds one axes mode to a radio button; choosing it reconfigures the model's frequency and
   * power axes and fires PLOT.
   */
  final class AxesModeAction extends AbstractAction {
    private static final long serialVersionUID = 1L;
    private final AxesMode axesMode;

    public AxesModeAction(String str, AxesMode mode) {
      super(str);
      axesMode = mode;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
      model.setAxesMode(axesMode);
    }
  }
}
