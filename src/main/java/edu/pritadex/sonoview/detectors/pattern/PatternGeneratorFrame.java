/*
 * Hosts the pattern tools as five tabs in one window: the single-trace tester, a test pattern
 * writer, the multi-trace tester, a pattern editor and a pattern loader. Each panel is created
 * once here and lives as long as the frame does.
 */
package edu.pritadex.sonoview.detectors.pattern;

import java.awt.Dimension;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;

/**
 * Frame with the pattern tester and writer tabs
 */
public final class PatternGeneratorFrame extends JFrame {

  private static final long serialVersionUID = 1L;
  public SingleTracePatternPanel patternTester;
  private MultiTracePatternPanel multiPatternTester;
  public TestPatternPanel patternWriter;
  public PatternEditorPanel multiPatternWriter;


  /**
   * Construct
   */
  public PatternGeneratorFrame() {
    patternTester = new SingleTracePatternPanel();
    multiPatternTester = new MultiTracePatternPanel();
    patternWriter = new TestPatternPanel();
    multiPatternWriter = new PatternEditorPanel();
    this.setMinimumSize(new Dimension(800, 600));
    this.setTitle("SonoDet Pattern Generator");
    // Closing only hides the window, so the panels keep their loaded patterns and output when it
    // is shown again.
    this.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
    JTabbedPane jTabbedPane = new JTabbedPane();
    jTabbedPane.add(patternTester, "Pattern Tester");
    jTabbedPane.add(patternWriter, "Pattern Writer");
    jTabbedPane.add(multiPatternTester, "Multi Pattern Tester");
    jTabbedPane.add(multiPatternWriter, "Multi Pattern Writer");
    jTabbedPane.add(new PatternLoaderPanel(), "SonoPatternReader");
    this.add(jTabbedPane);
  }
}
