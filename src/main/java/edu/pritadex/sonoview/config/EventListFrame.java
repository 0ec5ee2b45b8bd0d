/*
 * Lists the detections held by the event file manager in a sortable table window, from which the
 * user can jump to a detection in the main frame or export the list as CSV. The shared columns
 * field drives everything: buildColumns makes it for short or full mode, the table model reads its
 * size, headers and cell text live, and fitColumns sizes the table columns from it. For that
 * reason reload must replace columns before it installs a new model. The radio buttons switch mode
 * and call reload, and resizing the scroll pane refits the widths. Column 0 is a marker column
 * that the renderer paints in the detection's color and the export leaves out.
 */
package edu.pritadex.sonoview.config;

import edu.pritadex.commons.detection.Detection;
import edu.pritadex.commons.detection.EventClass;
import edu.pritadex.commons.detection.SonoViewDetection;
import edu.pritadex.commons.detection.bulletin.BulletinEvent;
import edu.pritadex.commons.nswing.ClickHandler;
import edu.pritadex.commons.nswing.FlatLafUtil;
import edu.pritadex.commons.suite.SuiteManager;
import edu.pritadex.commons.swing.SwingUtil;
import edu.pritadex.commons.themes.Theme;
import edu.pritadex.commons.themes.ThemeManager;
import edu.pritadex.commons.util.Log;
import edu.pritadex.commons.util.PlatformUtil;
import edu.pritadex.commons.util.TimeFormatter;
import edu.pritadex.sonoview.SonoViewManager;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

public class EventListFrame extends JFrame implements ShortcutHandler  {
    
    /**
     * Column definitions for the current mode; replaced by each reload and indexed by model column
     * number in the table model, the renderer and fitColumns.
     */
    ArrayList<Column> columns;
    boolean fullList     = false; // are we showing a full table or minimal: toggle through buttons
    
    JTable table;
    private JScrollPane scrollPane;
	
	public EventListFrame() {
		super("Event List");
		
        // Hiding rather than disposing keeps the frame and its table for reuse when it is shown
        // again.
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        SwingUtil.registerShortcuts(this, ShortcutHandler.class);
        
        setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
        table = new JTable();
        // Runs before the scroll pane exists, so fitColumns returns early here and widths are set
        // at the end of the constructor.
        reload();
        // The model reports no column class, so every cell goes through this Object renderer.
        this.table.setDefaultRenderer(Object.class, new DetectionCellRenderer());
        this.table.setFocusable(false);
        
     // calculate minimum width to hold all columns
        final int margin = 32;
        // Sums the short-mode minimum widths plus the margin, 32 + 14 + 140 + 70 + 160 + 250 = 666
        // pixels, used as the frame's minimum width.
        int width        = margin;
        for (Column column: buildColumns(false))
            width       += column.width;
        
     // on double click show corresponding pattern in mainframe
        new ClickHandler() {
			@Override
			public final void onClick(MouseEvent e) {
				// Only a left-button double click jumps; with no row selected, selectedDetection
				// yields null and that is what gets passed on.
				if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
					SonoViewManager s = SonoViewManager.getInstance();
					s.mainFrame.showDetection(EventListFrame.this.selectedDetection());
				}
			}
        }.install(this.table, SonoViewManager.getInstance());
        
        this.table.doLayout();
        // Widths come from fitColumns instead of JTable; when their sum exceeds the viewport, the
        // horizontal scrollbar appears.
        this.table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        this.setMinimumSize(new Dimension(width, 400));
        
     // put table in scroll pane
        this.scrollPane = new JScrollPane(
            table,
            JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
            JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED
        );
        // Recomputes widths on each resize so the last column keeps filling the visible width.
        scrollPane.addComponentListener(new ComponentAdapter() {
            @Override
            public final void componentResized(ComponentEvent e) {
            	EventListFrame.this.fitColumns();
            }
        });
        this.add(scrollPane);
     // buttons (radio)
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

        ButtonGroup group = new ButtonGroup();
        JRadioButton fullButton = new JRadioButton("Full list");
        fullButton.setFocusable(false);
        fullButton.addActionListener(createModeListener(true));
        // The initial selection mirrors fullList, which starts false, so Short list is selected.
        fullButton.setSelected(this.fullList);
        panel.add(fullButton);
        group.add(fullButton);
        JRadioButton shortButton = new JRadioButton("Short list");
        shortButton.setFocusable(false);
        shortButton.addActionListener(createModeListener(false));
        shortButton.setSelected(!this.fullList);
        panel.add(shortButton);
        group.add(shortButton);
        
        panel.add(Box.createHorizontalGlue());
        
     // export to csv button
        JButton buttonExport = new JButton("Export as csv ...");
        buttonExport.setFocusable(false);
        buttonExport.addActionListener(new ActionListener() { // open save as dialog
            @Override
            public final void actionPerformed(ActionEvent me) {
             // create file chooser (save as)
                JFileChooser fc = new JFileChooser();
                fc.setDialogType(JFileChooser.SAVE_DIALOG);
                fc.setDialogTitle("Export to csv");
                // Proposes detection.csv in the parent directory of the knowledgebase file.
                fc.setSelectedFile(
                    new File(SuiteManager.INSTANCE.getKnowledgebase().file.getParentFile()+
                    		PlatformUtil.fileSeparator()+"detection.csv")
                );
                int returnVal = fc.showSaveDialog(EventListFrame.this);
             // if pressed ok
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    File fout = fc.getSelectedFile();
                 // create file writer, closed also when writing fails
                    try (FileWriter fw = new FileWriter(fout)) {
                        // In short mode the header becomes "#Onset,@Station,Class,Comment": the #
                        // attaches directly to the first kept header because column 0 is skipped.
                        fw.write("#"); // we skip the first column of the table, put # to mark as comment
                     // write headers
                        int ikol_         = 0;
                        for (Column col: columns) {
                            if (ikol_ > 0) {
                                // Commas are stripped, not quoted, so no header or cell can split
                                // a CSV field.
                                fw.write(col.header.replaceAll(",", ""));
                                // The separator follows every kept column except the last.
                                if (ikol_ != columns.size()-1)
                                    fw.write(",");
                            }
                            ikol_ += 1;
                        }
                        fw.write(PlatformUtil.lineSeparator());
                     // write content
                        for (int irow = 0; irow < table.getRowCount(); irow++) {
                         // skip column 0, not relevant for data exchange
                            int irow_ = table.convertRowIndexToModel(irow);
                            // Rows are written in the current view order, so a sort the user
                            // applied carries into the file.
                            Detection pat = ((DetectionTableModel) table.getModel()).detectionAt(irow_);
                         // write data
                            ikol_ = 0;
                            for (Column col: columns) {
                                if (ikol_ > 0) {
                                	String txt_  = col.cellText(pat);
                                    fw.write(txt_.replaceAll(",", ""));
                                    if (ikol_ != columns.size()-1)
                                        fw.write(",");
                                }
                                ikol_ += 1;
                            }
                            fw.write(PlatformUtil.lineSeparator());
                        }
                        fw.close();
                        Log.info(EventListFrame.this.getClass(), "Exported event list to " + fc.getSelectedFile(), true);
                    } catch (Exception e) {
                    	// Any failure while writing is only logged as a warning.
                    	Log.warn(EventListFrame.this.getClass(), e.toString(), true);
                    }
                }   
            }
        });
        panel.add(buttonExport);
        
     // jump to button
        JButton jumpButton = new JButton("Jump to event");
        jumpButton.setFocusable(false);
        jumpButton.addActionListener(new ActionListener() {
            @Override
            public final void actionPerformed(ActionEvent e) {
                 SonoViewManager s = SonoViewManager.getInstance();
                 s.mainFrame.showDetection(EventListFrame.this.selectedDetection());
             }
         });
        panel.add(jumpButton);
        
        this.add(panel);
        
     // pack
        this.pack();
        // After pack the viewport has its real width, so the last column can be stretched to fill
        // it.
        this.fitColumns();
	}
	
	// Column factory
	private ArrayList<Column> buildColumns(boolean doFull) {
		// This local list shadows the field; reload assigns the returned list to it.
		ArrayList<Column> columns = new ArrayList<>();
		
		// column 0 marks the currently shown detection
		columns.add(new Column(">", 14) {
			@Override
			public final String cellText(Detection pat) {
				SonoViewManager s = SonoViewManager.getInstance();
				// Compares by identity with the manager's current pattern, so only that exact
				// object gets the marker.
				if (pat == s.currentPattern)
				   return ">";
				return "";
			}
		});
	 // onset
		columns.add(new Column("Onset", 140) {
			@Override
			public final String cellText(Detection pat) {
			    return TimeFormatter.format(pat.getIndexTimeMs());
			}
		});  
	 // trace id
		columns.add(new Column("@Station", 70) {
		    @Override
		    public final String cellText(Detection pat) {
		        if (pat instanceof SonoViewDetection) {
		            try {
		                // Uses the first trace ID of the pick; any exception from this lookup
		                // yields an empty cell.
		                return ((SonoViewDetection) pat).getPick().getTraceIDs()[0];
		            } catch (Exception e) {
		                return "";
		            }
		        } else if (pat instanceof BulletinEvent) {
		            return ((BulletinEvent) pat).getStation();
		        } else {
		            return "";
		        }
		    }
		});
	 // user id
	    if (doFull) {
			columns.add(new Column("user", 80) {
			    @Override
			    public final String cellText(Detection pat) {
			    	// Anything that is not a SonoViewDetection, bulletin events included, shows
			    	// "bulletin".
			    	if (pat instanceof SonoViewDetection)
			    		return ((SonoViewDetection) pat).getUserID();
			        else
			            return "bulletin";
			    }
			});
			}
	 // class
		columns.add(new Column("Class", 160) {
		    @Override
		    public final String cellText(Detection pat) {
		        // Values that are not SonoViewDetection fall back to "bulletin" unless they are
		        // EventClass instances.
		        if (pat instanceof SonoViewDetection) {
		            return ((SonoViewDetection) pat).getEventClass().name;
		        } else if ((Object) pat instanceof EventClass) {
		            return ((EventClass) (Object) pat).name;
		        } else {
		            return "bulletin";
		        }
		    }
		});
	 // source time
		if (doFull) {
			columns.add(new Column("SourceTime", 140) {
			    @Override
			    public final String cellText(Detection pat) {
			        if (pat instanceof BulletinEvent)
			        	return TimeFormatter.format(((BulletinEvent) pat).getSourceTimeMs());
			    	return "";
			    }
			});
	 // location
	        columns.add(new Column("Lat.", 60) {
			    @Override
			    public final String cellText(Detection p) {
	 				if (p instanceof BulletinEvent)
	 					return String.format(Locale.ROOT, "%.3f", ((BulletinEvent) p).getLatitude());
	 				return "";
	 			}
	 		});
	        columns.add(new Column("Lon.", 60) {
			    @Override
			    public final String cellText(Detection p) {
	 				if (p instanceof BulletinEvent)
	 					return String.format(Locale.ROOT, "%.3f", ((BulletinEvent) p).getLongitude());
	 				return "";
	 			}
	 		});
	 // depth and mag
	        columns.add(new Column("Depth [km]", 40) {
			    @Override
			    public final String cellText(Detection p) {
	 				if (p instanceof BulletinEvent)
	 					return String.format(Locale.ROOT, "%.1f", ((BulletinEvent) p).getDepth());
	 				return "";
	 			}
	 		});
	        columns.add(new Column("Mag.", 40) {
			    @Override
			    public final String cellText(Detection p) {
	 				if (p instanceof BulletinEvent)
	 					return String.format(Locale.ROOT, "%.1f", ((BulletinEvent) p).getMagnitude());
	 				return "";
	 			}
	 		});
		}
	 // comment
	        columns.add(new Column("Comment", 250) {
			    @Override
			    public final String cellText(Detection pat) {
			        return pat.getComment();
			    }
			});
		return columns;
	}
	
	// Button
	
	private ActionListener createModeListener(boolean doFull) {
		return new ActionListener() {
		    @Override
		    public final void actionPerformed(ActionEvent e) {
		        // Selecting the mode that is already active does nothing; a real change rebuilds
		        // columns and model.
		        if (fullList != doFull) {
		            fullList = doFull;
		            reload();
		        }
		    }
		};
	}
	
	// Other methods
	
	/** Get detection at selectedRow */
	public final Detection selectedDetection() {
		// getSelectedRow is a view index and must be mapped to the model because the table is
		// sortable. With no row selected it is -1, and there is no detection.
		if (this.table.getSelectedRow() < 0)
			return null;
		int irow_ = this.table.convertRowIndexToModel(this.table.getSelectedRow());
		return ((DetectionTableModel) this.table.getModel()).detectionAt(irow_);
	}
	
	/** Reload detection list after change */
	public final void reload() {
	 // build columns for the current mode
	    this.columns     = buildColumns(fullList);

     // display event list in table
		ArrayList<Detection> detections = (ArrayList<Detection>) SuiteManager.INSTANCE.getEventFileManager().getDetections();
        // Detection's natural ordering sets the initial row order; header clicks later re-sort
        // only the view.
        Collections.sort(detections); // sort before putting it in table model
        
        DetectionTableModel model = new DetectionTableModel(detections);
        this.table.setModel(model);
        // With a row sorter, view and model row indexes differ, which is why every lookup goes
        // through convertRowIndexToModel.
        this.table.setAutoCreateRowSorter(true);
        
        this.fitColumns();
	}
	
	// we start with a set list of columns then make them grow with table if necessary
	final void fitColumns() {
		// reload runs from the constructor before the scroll pane is created.
		if (this.table == null || this.scrollPane == null) {
            return;
		}
		int ncol         = this.table.getColumnModel().getColumnCount();
        int table_width  = this.scrollPane.getViewport().getWidth();
        for (int j = 0; j < ncol; j++) {
            TableColumn column = this.table.getColumnModel().getColumn(j);
         // put minimum width
            int w_min        = this.columns.get(j).width;
            column.setMinWidth(w_min);
         // comment column takes up remaining table space
            if (j != ncol-1) {
            	column.setPreferredWidth(w_min);
            } else {
            	// Example: a viewport of 800 in short mode leaves 800 - 14 - 140 - 70 - 160 = 416
            	// at the comment column, so it gets 416; a narrower viewport leaves it at its 250
            	// minimum.
            	column.setPreferredWidth(Math.max(w_min, table_width));
            }
            table_width     -= w_min;
        }
	}
	
	// Table Model
	
	final class DetectionTableModel extends AbstractTableModel {
				    
	    /**
	     * Holds the list passed in by reload; row indexes into it are model indexes.
	     */
	    private ArrayList<Detection> detections;

	    protected DetectionTableModel(ArrayList<Detection> detection_list) {
	        super();
	        this.detections = detection_list;
	    }

	    @Override
	    public final int getRowCount() {
	        return detections.size();
	    }

	    @Override
	    public final int getColumnCount() {
	        // Reads the frame's current columns, so the column count follows the mode.
	        return columns.size();
	    }
	    
	    /** column names */
	    @Override
	    public final String getColumnName(int colIndex) {
	       return columns.get(colIndex).header;
	    }
	  
	    @Override
	    public final Object getValueAt(int row, int col) {
	        return columns.get(col).cellText(detections.get(row));
	    }
	       
	    /**
	     * Expects a model row index; callers convert view rows first.
	     */
	    public final Detection detectionAt(int row) {
	    	return this.detections.get(row);
	    }
	}
	
	// Table column

	abstract class Column {
		
		final String header;
		final int width;
		
		public Column(String header, int min_width) {
			this.header = header;
			this.width = min_width;
		}
		
		/** Get text of this column for the given detection */
		public abstract String cellText(Detection p);
	}
	
	// Table Cell Renderer

	final class DetectionCellRenderer extends DefaultTableCellRenderer {
	    
		DetectionCellRenderer() {
	        super();
	    }
		
		@Override
	    public final Component getTableCellRendererComponent(
	        JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column
	    ) {
	        // Sets text and selection colors; the lines below then override background and
	        // foreground.
	        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

	        int modelRow = table.convertRowIndexToModel(row);
	        Detection detection = ((DetectionTableModel) table.getModel()).detectionAt(modelRow);
	        
	        Theme theme = ThemeManager.getInstance().theme;
	        
	     // first column shows the detection color
	        if (column == 0) {
	            // Column 0 serves as a color swatch for the detection.
	            setBackground(detection.getColor());    
	        } else {
	            // The same renderer component paints every cell, so each branch resets background,
	            // foreground and style class; otherwise one cell's styling would carry into the
	            // next.
	            setBackground(UIManager.getColor("Panel.background"));
	        }
	        
	     // highlight current pattern
	        SonoViewManager s = SonoViewManager.getInstance();
	        // The current pattern is drawn in the theme highlight color and semibold in every
	        // column except the swatch.
	        if (detection == s.currentPattern && column != 0) {
	            setForeground(theme.getHighlightColor());
	            FlatLafUtil.setStyleClass(this, "semibold");
	        } else {
	            setForeground(UIManager.getColor("Panel.foreground"));
	            FlatLafUtil.setStyleClass(this,  "");
	        }

	        return this;
	    }
	}
	
	
}
