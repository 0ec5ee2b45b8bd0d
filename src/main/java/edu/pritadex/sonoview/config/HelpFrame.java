/*
 * Builds a window that lists the keyboard and mouse shortcuts for the two views as HTML tables,
 * one per titled panel, stacked vertically. The two panels are public so outside code can recolor
 * them; HelpFrameColorListener sets their backgrounds this way. Closing the window or pressing
 * Escape only hides it, so one instance can be shown again and again.
 */
package edu.pritadex.sonoview.config;

import edu.pritadex.commons.nswing.FlatLafUtil;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

public final class HelpFrame extends JFrame {

    /**
     * Exposed so a listener can change the panel background directly; this panel holds the
     * SonoView table.
     */
    public final JPanel sonoViewPanel = new JPanel();
    public final JPanel traceViewPanel = new JPanel();    
    
    public HelpFrame() {
        super("Sonoview & TraceView Help");
        
        // The panels are made opaque so that a background color set on them later is actually
        // painted.
        sonoViewPanel.setOpaque(true);
        traceViewPanel.setOpaque(true);
        
        // Hiding instead of disposing keeps the frame and its components alive for the next time
        // it is shown.
        setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        
        final JPanel displayGroups = new JPanel();
        // PAGE_AXIS stacks children top to bottom in the order they are added, so SonoView ends up
        // above TraceView.
        displayGroups.setLayout(new BoxLayout(displayGroups, BoxLayout.PAGE_AXIS));
        displayGroups.setBorder(BorderFactory.createEtchedBorder());
        
        final JLabel sonoViewLabel = new JLabel();
        sonoViewLabel.setOpaque(true);
        displayGroups.add(sonoViewPanel);
        sonoViewPanel.add(sonoViewLabel);
        sonoViewPanel.setBorder(BorderFactory.createTitledBorder("SonoView"));
        
        FlatLafUtil.setStyleClass(sonoViewLabel, "h2");
        // Swing renders label text that starts with "<html>" as HTML. The fixed 500px table width
        // sets the label's preferred width. The tabs collapse as HTML whitespace, and the empty
        // rows only add vertical gaps.
        sonoViewLabel.setText("<html>" +
                "\t<table width='500px' cellspacing='1px'> " +
                "<tr><td><b>LMB on Sonogram</b></td> \t\t<td>selected current [candidate] event</td></tr>" +
				"<tr><td><b>ctrl + LMB on Sonogram</b></td><td> create new candidate event on existing event</td></tr>" +
                "<tr><td><b>&uarr;, &darr;</b></td> \t\t<td>show next/previous page of Supersonograms</td></tr>" +
                "<tr><td><b>ctrl + &uarr;, ctrl + &darr;</b></td> <td>show next/previous row of Supersonograms</td></tr>" +
                "<tr><td><b>j</b></td> \t\t\t\t\t<td>jump to date</td></tr>" +
                "<tr>&nbsp;</tr>" +                
                "<tr><td><b>&rarr;, &larr;</b></td> \t\t<td>jump to next/previous event</td></tr>" +
				"<tr><td><b>l</b></td> \t\t\t\t\t<td>list events </td></tr>" +
                "<tr><td><b>m</b></td> \t\t\t\t\t<td>mask/show event markers in Supersonogram </td></tr>" +
                "<tr><td><b>w,e,d</b></td>\t\t\t\t<td>Write/Edit/Delete current event [candidate]</td></tr>" +
                "<tr>&nbsp;</tr>" +
                "<tr><td><b>PageUp,PageDown</b>\t\t\t</td> <td>increase/decrease length of current [candidate] event</td></tr>" +
                "<tr>&nbsp;</tr>" +
                "</table></html>");
        

        final JLabel traceViewLabel = new JLabel();
        FlatLafUtil.setStyleClass(traceViewLabel, "h2");
        traceViewLabel.setOpaque(true);
        displayGroups.add(traceViewPanel);
        traceViewPanel.add(traceViewLabel);
        traceViewPanel.setBorder(BorderFactory.createTitledBorder("TraceView"));
        // Same table format as the SonoView label, so both columns line up at the same width.
        traceViewLabel.setText("<html>" +
        		"\t<table width='500px' cellspacing='1px'> " +
        		"<tr><td><b>c</b></td> \t\t\t\t\t<td>toggle common scaling length</td></tr>" +
        		"<tr><td><b>h</b></td> \t\t\t\t\t<td>toggle horizontal traces</td></tr>" +
        		"<tr><td><b>a</b></td> \t\t\t\t\t<td>toggle Aux traces</td></tr>" +
        		"<tr><td><b>G,g</b></td> \t\t\t\t\t<td>increase/decrease gain </td></tr>" +
        		"<tr><td><b>ctrl + g</b></td> \t\t\t<td>reset gain </td></tr>" +
        		"<tr><td><b>0-5</b></td> \t\t\t\t\t<td>toggle filter band</td></tr>" +
        		"</table></html>"
        		);        

        add(displayGroups);

        // Register escape event for closing window
        final InputMap inputMap = getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        final ActionMap actionMap = getRootPane().getActionMap();
        
        // WHEN_IN_FOCUSED_WINDOW lets Escape fire whichever child has focus; the string key links
        // this binding to the action registered below.
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape_event");
        actionMap.put("escape_event", new AbstractAction() {
			@Override
			public final void actionPerformed(final ActionEvent e) {                
                // Same effect as the close button, because of HIDE_ON_CLOSE.
                HelpFrame.this.setVisible(false);
            }
        });

        // Must run after all content is added; pack sizes the frame from the labels' HTML
        // preferred sizes.
        pack();
    }        
       
}
