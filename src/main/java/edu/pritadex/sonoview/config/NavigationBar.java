/*
 * Builds a bar that shows the current start time on the left, a timeline in the middle and four
 * step buttons on the right. A SpringLayout pins all three to the full height, and the timeline is
 * stretched between the left panel and the button panel. The buttons call static helpers that
 * forward to the main frame held by the SonoViewManager singleton. When the inherited axis model
 * changes, the time label and timeline markers are refreshed. When the row-size model changes, the
 * left panel and timeline are resized to the label and axis widths so they line up with the plot
 * rows below.
 */
package edu.pritadex.sonoview.config;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpringLayout;

import edu.pritadex.commons.ui.Selection;
import edu.pritadex.commons.ui.timeline.TimeLine;
import edu.pritadex.commons.util.TimeFormatter;
import edu.pritadex.sonoview.SonoViewManager;
import edu.pritadex.sonoview.display.LayoutSizes;

/**
 * The {@code NavigationBar} is a visual component that shows a time line and a set of time stepping buttons.
 *
 */
public final class NavigationBar extends AbstractPlotPanel {

    private static final long serialVersionUID = -3575710214924609399L;

    // widgets
    private final JLabel timeLabel = new JLabel(TimeFormatter.format(0L));
    private final JPanel leftPanel = new JPanel();
    private final JPanel buttonPanel = new JPanel();
    /**
     * The timeline gets the manager singleton when the field is created, before the constructor
     * body runs.
     */
    private final TimeLine timeLine = new TimeLine(SonoViewManager.getInstance());

    private JButton previousButton = new JButton("<");
    private JButton nextButton = new JButton(">");
    private JButton fastPreviousButton = new JButton("<<");
    private JButton fastNextButton = new JButton(">>");

    public NavigationBar() {

        // Non-focusable buttons do not take keyboard focus from the focused component when
        // clicked.
        previousButton.setMargin(new Insets(2,5,2,5));
        previousButton.setFocusable(false);
        previousButton.addActionListener(new ActionListener() {
            
        	@Override
        	public final void actionPerformed(ActionEvent e) {
                stepPrevious();
            }});

        nextButton.setMargin(new Insets(2,5,2,5));
        nextButton.setFocusable(false);
        nextButton.addActionListener(new ActionListener(){
            
        	@Override
        	public final void actionPerformed(ActionEvent e) {
                stepNext();
            }});

        // set up buttons for fast navigation
        fastPreviousButton.setMargin(new Insets(2,5,2,5));
        fastPreviousButton.setFocusable(false);
        fastPreviousButton.addActionListener(new ActionListener() {
            
        	@Override
        	public final void actionPerformed(ActionEvent e) {
                jumpPrevious();
            }});

        fastNextButton.setMargin(new Insets(2,5,2,5));
        fastNextButton.setFocusable(false);
        fastNextButton.addActionListener(new ActionListener(){
            
        	@Override
        	public final void actionPerformed(ActionEvent e) {
                jumpNext();
            }});

        // set up of buttonPanel
        buttonPanel.setLayout(new GridLayout(1, 5, 0, 0));

        buttonPanel.add(fastPreviousButton);
        buttonPanel.add(previousButton);
        buttonPanel.add(nextButton);
        buttonPanel.add(fastNextButton);

        // set up of left panel
        leftPanel.setLayout(new GridBagLayout());
        leftPanel.setBorder(BorderFactory.createEtchedBorder());
        leftPanel.add(timeLabel);

        // set up timeLine
        timeLine.setBorder(BorderFactory.createEtchedBorder());

        // configure navigation bar
        final Dimension dim = new Dimension(500, 35);
        // Minimum and preferred heights are both 35, so the bar keeps a fixed height in its parent
        // layout.
        setMinimumSize(dim);
        setPreferredSize(dim);
        final SpringLayout l = new SpringLayout();
        setLayout(l);

        // The left panel is pinned to the top, bottom and left edges; its width comes from the
        // size set in onRowDimensionsChanged.
        l.putConstraint(SpringLayout.NORTH, leftPanel, 0, SpringLayout.NORTH, this);
        l.putConstraint(SpringLayout.SOUTH, leftPanel, 0, SpringLayout.SOUTH, this);
        l.putConstraint(SpringLayout.WEST, leftPanel, 0, SpringLayout.WEST, this);
        add(leftPanel);

        l.putConstraint(SpringLayout.NORTH, buttonPanel, 0, SpringLayout.NORTH, this);
        l.putConstraint(SpringLayout.SOUTH, buttonPanel, 0, SpringLayout.SOUTH, this);
        l.putConstraint(SpringLayout.EAST, buttonPanel, 0, SpringLayout.EAST, this);
        add(buttonPanel);

        l.putConstraint(SpringLayout.NORTH, timeLine, 0, SpringLayout.NORTH, this);
        l.putConstraint(SpringLayout.SOUTH, timeLine, 0, SpringLayout.SOUTH, this);
        // Tying the timeline's west edge to the left panel and its east edge to the button panel
        // makes it fill the space between them.
        l.putConstraint(SpringLayout.WEST, timeLine, 0, SpringLayout.EAST, leftPanel);
        l.putConstraint(SpringLayout.EAST, timeLine, 0, SpringLayout.WEST, buttonPanel);
        add(timeLine);

        // initial update of components
        setAxisModel(axisModel);
        setRowDimensionsModel(rowDimensionsModel);

    }

    
    
    /**
     * Sets the {@link Selection} model for use as timeline's geometrical model.
     *
     * @param axisModel the new axis model
     */
    @Override
    public final void setAxisModel(final Selection axisModel) {
        		
    	// The timeline gets the same Selection, so both read one shared time range; onAxisChanged
    	// then reads the inherited field, not the parameter.
    	super.setAxisModel(axisModel);
        timeLine.setModel(axisModel);  // propagate to sub-panel
        onAxisChanged();
    }

    /**
     * Sets the {@link LayoutSizes} model used for sizing the label panel and the timeline.
     *
     * @param rowDimensionsModel the new row dimensions model
     */
    @Override
    public final void setRowDimensionsModel(final LayoutSizes rowDimensionsModel) {
        super.setRowDimensionsModel(rowDimensionsModel);
        onRowDimensionsChanged();       
    }

    /**
     * Single steps call stepBackward and stepForward on the main frame; the fast buttons call
     * scrollDown ("<<") and scrollUp (">>").
     */
    protected static void stepPrevious() {
        SonoViewManager.getInstance().mainFrame.stepBackward();
    }

    protected static void stepNext() {
        SonoViewManager.getInstance().mainFrame.stepForward();
    }

    protected static void jumpPrevious() {
        SonoViewManager.getInstance().mainFrame.scrollDown();
    }

    protected static void jumpNext() {
        SonoViewManager.getInstance().mainFrame.scrollUp();
    }    

    @Override
    protected final void onAxisChanged() {
        updateTimeMarkers();
        // The label shows the axis start; for example, a start of 0 shows the same text as the
        // label's initial value.
        timeLabel.setText(TimeFormatter.format(axisModel.getStart()));
    }

    @Override
	protected final void onRowDimensionsChanged() {
                
        // update leftpanel
        final Dimension panelDim = new Dimension(rowDimensionsModel.labelWidth, leftPanel.getPreferredSize().height);
        leftPanel.setMinimumSize(panelDim);
        leftPanel.setPreferredSize(panelDim);
        leftPanel.setMaximumSize(panelDim);
        // update timeline
        final Dimension timelineDim = new Dimension(rowDimensionsModel.axisWidth, timeLine.getPreferredSize().height);
        timeLine.setMinimumSize(timelineDim);
        timeLine.setPreferredSize(timelineDim);
        timeLine.setMaximumSize(timelineDim);
        
    }

    /**
     * Selection changes need no update in this bar.
     */
    @Override
    protected final void onSelectionChanged() {
    }

    
    private void updateTimeMarkers() {
        // Guards against the manager not being available; marker visibility follows the
        // configuration flag each time the axis changes.
        if (SonoViewManager.getInstance()!= null) {
        	timeLine.setMarkersVisible(SonoViewManager.getInstance().getSonoViewConfigStore().configuration.isShowTimeLineMarkers());
        }
    }
}
