/*
 * The main SonoView window, which ties a navigation bar and a sonogram scroll view to the shared
 * configuration store and the suite's event file. Menu items and radio buttons write their flags
 * straight into the SonoViewManager configuration, and updateMenuState copies those flags back
 * into the controls. The resize listener recomputes the dynamic row layout from the viewport size.
 * The shortcut handlers move the navigation bar's axis selection or the view's selection. Showing,
 * editing and saving detections goes through SonoViewManager's current pattern and the
 * EventFileManager, so the event list and markers are refreshed after each change.
 */
package edu.pritadex.sonoview.config;

import edu.pritadex.commons.detection.Detection;
import edu.pritadex.commons.detection.SonoViewDetection;
import edu.pritadex.commons.detection.TraceViewState;
import edu.pritadex.commons.model.knowledgebase.CampaignKnowledge;
import edu.pritadex.commons.model.knowledgebase.StationsKnowledge;
import edu.pritadex.commons.resamplingmodes.ResamplingModes;
import edu.pritadex.commons.resamplingmodes.ResamplingScale;
import edu.pritadex.commons.suite.EventFileManager;
import edu.pritadex.commons.suite.SuiteManager;
import edu.pritadex.commons.swing.SwingUtil;
import edu.pritadex.commons.themes.ThemeManager;
import edu.pritadex.commons.ui.Selection;
import edu.pritadex.commons.ui.WindowSetup;
import edu.pritadex.commons.ui.AboutDialog;
import edu.pritadex.commons.ui.tutorial.TutorialModel;
import edu.pritadex.commons.ui.tutorial.TutorialGlassPane;
import edu.pritadex.commons.ui.tutorial.TutorialPanel;
import edu.pritadex.commons.util.Log;
import edu.pritadex.commons.util.TimeFormatter;
import edu.pritadex.commons.util.UserInfo;
import edu.pritadex.sonoview.SonoViewApplication;
import edu.pritadex.sonoview.SonoViewConfiguration;
import edu.pritadex.sonoview.SonoViewManager;
import edu.pritadex.sonoview.SonoViewSelection;
import edu.pritadex.sonoview.SonoViewSettings;
import edu.pritadex.sonoview.SonogramFactory;
import edu.pritadex.sonoview.display.LayoutSizes;
import edu.pritadex.sonoview.display.SonogramDataModel;
import edu.pritadex.sonoview.display.SonogramScrollView;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import info.clearthought.layout.TableLayout;

/**
 * Receives keyboard shortcuts through ShortcutHandler: scrolling and stepping move the navigation
 * bar's axis selection, while applySelection writes the view's selection into the current
 * detection.
 */
public class MainFrame extends JFrame implements ShortcutHandler {
	private static final long serialVersionUID = -3405137601552021550L;
	/**
	 * Stays null until createContentPanel runs; setCampaign later hands it the campaign's time
	 * range model, and the scroll and step handlers read its axisModel.
	 */
	private NavigationBar traceScroller;
	public final SonogramScrollView view = new SonogramScrollView();

	private JPanel centerPanel;
	private JMenuBar menuBar;
	private ButtonGroup viewGroup;
	private JRadioButton fixedViewButton;
	private JRadioButton dynamicViewButton;
	/**
	 * Package-visible so other code can reach it; updateMenuState sets its state from the
	 * configuration, and its item listener writes the state back.
	 */
	JCheckBoxMenuItem showMarkersItem;
	private JPanel firstPanel;
	JCheckBoxMenuItem resetSelectionItem;
	private final JRadioButton hypolineButton = new JRadioButton(
			"Open Hypoline window");
	private final JRadioButton traceViewButton = new JRadioButton(
			"Open Traceview window");
	private final JRadioButton noWindowButton = new JRadioButton(
			"Dont open new windows");
	/**
	 * The three mutually exclusive seismogram options; each one stands for a pair of configuration
	 * flags (disable trace view, auto-open Hypoline).
	 */
	private final JRadioButton[] seismogramButtons = new JRadioButton[] {
			hypolineButton, traceViewButton, noWindowButton, };
	private TutorialModel tutorialModel = new TutorialModel();

	public MainFrame() {
		WindowSetup.apply(this);
		setMinimumSize(new Dimension(640, 480));
		SwingUtil.registerShortcuts(this, ShortcutHandler.class);

		// Closing is routed through the window listener below to SonoViewManager.close rather than
		// letting Swing dispose the frame.
		this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		this.setTitle("SonoView "); 
		this.setLocationByPlatform(true);
		this.setName("SonoViewMainFrame");

		this.addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				closeWindow();
			}
		});

		menuBar = createMenuBar();

		this.setJMenuBar(menuBar);
		// Creates traceScroller, which the layout sizes are assigned to just below.
		add(createContentPanel(), "Center");

		// Passes the view's own selection model back through setTimeline, so the view and any
		// later setTimeline caller use the same Selection.
		setTimeline(view.selectionModel);
		// The view and the navigation bar are given one shared LayoutSizes instance so their rows
		// line up.
		LayoutSizes layoutSizes = view.rowDimensionsModel;
		view.setRowDimensionsModel(layoutSizes);
		traceScroller.setRowDimensionsModel(layoutSizes);
		// Resizes of the view, not the frame, trigger the dynamic row recomputation in
		// resizeListener.
		view.addComponentListener(resizeListener);
		pack();
	}

	/**
	 * Builds the File, View and Help menus; every item only delegates to the static helpers or to
	 * SonoViewManager, so the menu holds no state of its own.
	 */
	private JMenuBar createMenuBar() {
		JMenuBar menuBar = new JMenuBar();

		JMenu jMenu = new JMenu();
		JMenuItem preferences = new JMenuItem();
		JMenuItem exit = new JMenuItem();

		JMenu viewMenu = new JMenu();
		JMenuItem eventListMenuItem = new JMenuItem();
		JMenuItem jumpToDateItem = new JMenuItem();

		JMenu helpMenu = new JMenu();
		JMenuItem helpItem = new JMenuItem();
		JMenuItem aboutItem = new JMenuItem();

		// File
		jMenu.setMnemonic('F');
		jMenu.setText("File");

		JSeparator jSeparator = new JSeparator();
		jMenu.add(jSeparator);

		// Ctrl+X exits the application through SonoViewManager.close, the same path as closing the
		// window.
		exit.setAccelerator(javax.swing.KeyStroke.getKeyStroke(
				java.awt.event.KeyEvent.VK_X,
				java.awt.event.KeyEvent.CTRL_MASK));
		exit.setMnemonic('x');
		exit.setText("Exit");
		exit.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				exitApplication();
			}
		});
		jMenu.add(exit);
		menuBar.add(jMenu);

		// View
		viewMenu.setMnemonic('V');
		viewMenu.setText("View");

		preferences.setAccelerator(javax.swing.KeyStroke.getKeyStroke(
				java.awt.event.KeyEvent.VK_P,
				java.awt.event.KeyEvent.CTRL_MASK));
		preferences.setMnemonic('P');
		preferences.setText("Preferences");
		preferences.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				showPreferences();
			}
		});
		viewMenu.add(preferences);

		viewMenu.addSeparator();

		ButtonGroup viewModeGroup = new ButtonGroup();

		fixedViewButton = new JRadioButton("Fixed view");
		dynamicViewButton = new JRadioButton("Dynamic view");
		viewGroup = new ButtonGroup();
		viewGroup.add(dynamicViewButton);
		viewGroup.add(fixedViewButton);

		// Choosing either view mode goes through setDynamicView, which stores the configuration
		// with its flag set to true, unlike the checkbox handlers below, which pass false.
		dynamicViewButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				setDynamicView(true);
			}
		});
		fixedViewButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				setDynamicView(false);
			}
		});

		viewModeGroup.add(fixedViewButton);
		viewModeGroup.add(dynamicViewButton);
		viewMenu.add(fixedViewButton);
		viewMenu.add(dynamicViewButton);
		viewMenu.addSeparator();

		// show bulletins
		showMarkersItem = new JCheckBoxMenuItem("Show bulletin events");
		// Writes the checkbox state into the store's configuration, then fires an eventMarkers
		// property change on the global event window model so listeners on that model are told the
		// marker setting moved.
		showMarkersItem.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				SonoViewConfiguration newConfig = SonoViewManager
						.getSonoViewConfigStore().configuration;
				newConfig.setShowMarkers(showMarkersItem.getState());
				SonoViewManager.getSonoViewConfigStore().setConfiguration(
						newConfig, false);
				SuiteManager.INSTANCE.getGlobalEventWindowModel().firePropertyChange("eventMarkers", true, false);

			}
		});
		viewMenu.add(showMarkersItem);

		final JMenu seismogramButtonsMenu = new JMenu("Seismogram Display");
		ButtonGroup seismogramButtonsGroup = new ButtonGroup();
		for (final JRadioButton button : seismogramButtons) {
			seismogramButtonsMenu.add(button);
			seismogramButtonsGroup.add(button);
		}
		// DESELECTED events are ignored because the newly selected button's own listener writes
		// both flags. Hypoline sets (disable, auto-open) = (true, true), Traceview sets (false,
		// false), and no window sets (true, false); updateMenuState reverses this mapping.
		hypolineButton.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.DESELECTED) {
					return;
				}
				SonoViewConfiguration newConfig = SonoViewManager
						.getSonoViewConfigStore().configuration;
				newConfig.setDisableTraceView(true);
				newConfig.setAutoOpenHypoline(true);
				SonoViewManager.getSonoViewConfigStore().setConfiguration(
						newConfig, false);
			}
		});
		traceViewButton.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.DESELECTED) {
					return;
				}
				SonoViewConfiguration newConfig = SonoViewManager
						.getSonoViewConfigStore().configuration;
				newConfig.setDisableTraceView(false);
				newConfig.setAutoOpenHypoline(false);
				SonoViewManager.getSonoViewConfigStore().setConfiguration(
						newConfig, false);
			}
		});
		noWindowButton.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.DESELECTED) {
					return;
				}
				SonoViewConfiguration newConfig = SonoViewManager
						.getSonoViewConfigStore().configuration;
				newConfig.setDisableTraceView(true);
				newConfig.setAutoOpenHypoline(false);
				SonoViewManager.getSonoViewConfigStore().setConfiguration(
						newConfig, false);
			}
		});

		viewMenu.add(seismogramButtonsMenu);
		resetSelectionItem = new JCheckBoxMenuItem(
				"Reset Selection Length on Pick");
		// The menu shows "reset", but the configuration stores keepSelectionLength, so the state
		// is inverted in both directions.
		resetSelectionItem.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				SonoViewConfiguration newConfig = SonoViewManager
						.getSonoViewConfigStore().configuration;
				newConfig.setKeepSelectionLength(!resetSelectionItem.getState());
				SonoViewManager.getSonoViewConfigStore().setConfiguration(
						newConfig, false);
			}
		});

		viewMenu.add(resetSelectionItem);

		viewMenu.addSeparator();
		// A bare L key with no modifier opens the event list.
		eventListMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(
				java.awt.event.KeyEvent.VK_L, 0));
		eventListMenuItem.setMnemonic('L');
		eventListMenuItem.setText("Event List");
		eventListMenuItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				SonoViewManager.getInstance().showEventList();
			}
		});
		viewMenu.add(eventListMenuItem);

		jumpToDateItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(
				java.awt.event.KeyEvent.VK_J, 0));
		jumpToDateItem.setMnemonic('J');
		jumpToDateItem.setText("Jump to date");
		jumpToDateItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {

				// The dialog is seeded with the current selection start; only the start is changed
				// on OK, through setStartMs.
				Calendar timeline = Calendar.getInstance();
				timeline.setTimeInMillis(view.selectionModel.getStart());
				JPanel jPanel = new JPanel();
				jPanel.setLayout(new TableLayout(new double[][] {
						new double[] { TableLayout.MINIMUM,
								TableLayout.FILL, },
						new double[] { TableLayout.FILL, } }));
				JLabel dateLabel = new JLabel("Date: ");
				SpinnerDateModel dateModel = new SpinnerDateModel();
				JSpinner spinner = new JSpinner(dateModel);
				JSpinner.DateEditor dateEditor = (JSpinner.DateEditor) spinner.getEditor();
				// Makes the spinner show and parse full date and seconds, so a jump can land on an
				// exact second.
				dateEditor.getFormat().applyPattern("yyyy-MM-dd HH:mm:ss");
				spinner.setValue(timeline.getTime());
				jPanel.add(dateLabel, "0, 0");
				jPanel.add(spinner, "1, 0");
				int result = JOptionPane.showOptionDialog(MainFrame.this, jPanel,
						"Select date to show", JOptionPane.OK_CANCEL_OPTION,
						JOptionPane.DEFAULT_OPTION, null, null, null);
				// Cancel or closing the dialog leaves the selection untouched.
				if (result == JOptionPane.OK_OPTION) {
					timeline.setTime((Date) spinner.getValue());
					view.selectionModel.setStartMs(timeline.getTimeInMillis());
				}
			}
		});
		viewMenu.add(jumpToDateItem);
		menuBar.add(viewMenu);

		// Help
		helpMenu.setMnemonic('H');
		helpMenu.setText("Help");
		// F1 opens help without a modifier, the same as the Help menu item.
		helpItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(
				java.awt.event.KeyEvent.VK_F1, 0));
		helpItem.setMnemonic('H');
		helpItem.setText("Help");
		helpItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				showHelp();
			}
		});
		helpMenu.add(helpItem);

		aboutItem.setMnemonic('A');
		aboutItem.setText("About");
		aboutItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				AboutDialog.showDialog(MainFrame.this);
			}
		});
		helpMenu.add(aboutItem);
		menuBar.add(helpMenu);

		JSeparator separator = new JSeparator(SwingConstants.VERTICAL);
		menuBar.add(separator);
		return menuBar;
	}

	/**
	 * Stacks the navigation bar at the top and the sonogram view in the centre, installs the
	 * tutorial glass pane on the frame, and returns a TutorialPanel wrapping both. This method
	 * assigns traceScroller, which the constructor uses right after.
	 */
	private Component createContentPanel() {
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());

		firstPanel = new JPanel();
		centerPanel = new JPanel();

		firstPanel.setLayout(new BorderLayout());
		mainPanel.add(firstPanel, "First");

		centerPanel.setLayout(new BorderLayout());
		mainPanel.add(centerPanel, "Center");


		traceScroller = new NavigationBar();
		firstPanel.add(traceScroller, "Center");

		centerPanel.add(view, "Center");

		TutorialGlassPane glassPane = new TutorialGlassPane();
		setGlassPane(glassPane);

		// The tutorial is read from a tutorial.html resource next to SonoViewApplication and
		// registered with SuiteManager before the panel is built.
		tutorialModel.load(SonoViewApplication.class
				.getResource("tutorial.html"));
		SuiteManager.INSTANCE.registerTutorialModel(tutorialModel);

		return new TutorialPanel(mainPanel, tutorialModel, glassPane);
	}

	

	/**
	 * The view always receives the model, even null; the navigation bar's axis is only replaced
	 * for a non-null campaign, so a null model leaves the old axis in place.
	 */
	public void setCampaign(SonogramDataModel campaignModel) {
		view.setModel(campaignModel);
		if (campaignModel == null) {
			return;
		}
		traceScroller.setAxisModel(campaignModel.timeRangeModel);

	}

	// guards against re-entrant resize handling while the configuration is updated
	boolean resizing = false;
	/**
	 * Recomputes the dynamic layout only while dynamic size is on and no recomputation is already
	 * running. A configuration is stored only when the result differs noticeably from the current
	 * one.
	 */
	public final ComponentListener resizeListener = new ComponentListener() {

		@Override
		public final void componentResized(ComponentEvent event) {

			if (!resizing) {
				resizing = true;
				if (SonoViewSettings.getInstance().configuration
						.getDynamicSize()) {

					SonoViewConfiguration c = new SonoViewConfiguration(
							SonoViewSettings.getInstance().configuration);
					CampaignKnowledge ci = SuiteManager.INSTANCE
							.getKnowledgebase().settings;
					ResamplingScale scale = ResamplingModes.forMode(ci.getResamplingMode());
					final StationsKnowledge sti = SuiteManager.INSTANCE
							.getKnowledgebase().snsRegistry;
					// An empty station list counts as one station, so the height below is never
					// smaller than a single sonogram.
					final int snsCount = sti.getAllActiveSNS().length == 0 ? 1
							: sti.getAllActiveSNS().length;
					final double overlapFactor = c.getOverlapMinFactorDynamic();
					// Overlap factors at or below 1e-4 are treated as no overlap at all.
					final boolean overlap = overlapFactor > 1.0E-4D;
					final float screens = c.getScreensRenderedDynamic();

					// A rounding value of 60 gives 60000 ms; a value of 0 or less turns the
					// rounding step off through trySecondsPerRow.
					final int fixedSecondsPerRowMs = 1000 * c
							.getRoundSecondsPerRowDynamic();
					final boolean trySecondsPerRow = c
							.getRoundSecondsPerRowDynamic() > 0;

					// Per station, two pixels per frequency bin plus one, plus a 10 px margin: 64
					// bins and 3 stations give 10 + 129 * 3 = 397 px.
					final int sonogramHeightPx = 10 + ((scale.getFrequencyBins() << 1) + 1)
							* snsCount;
					final int windowHeightPx = view.getScrollPane()
							.getViewport().getHeight();

					final int oldMilliSecondsPerRowDynamic = c
							.getDynAwareMilliSecondsPerRow();
					final int oldOverlapMilliSecondsDynamic = c
							.getDynAwareOverlapMilliSeconds();
					final int oldDisplayedRowsDynamic = c
							.getDynAwareDisplayedRows();

					// With 2 screens and a 600 px viewport, 1200 / 397 gives 3 rows; the result
					// never drops below 1.
					final int displayedRowsDynamic = Math.max(1,
							(int) (screens * windowHeightPx / sonogramHeightPx));
					final long durationDisplayedMs = getVisibleDurationMs();

					long milliSecondsPerRow;
					if (overlap) {
						// With 600000 ms visible and an overlap factor of 0.1, a row advances
						// 540000 ms.
						milliSecondsPerRow = (int) (durationDisplayedMs * (1.0D - overlapFactor));
					} else {
						milliSecondsPerRow = durationDisplayedMs;
					}
					// Rounds down to whole multiples of the rounding step: 545000 ms with a 60000
					// ms step becomes 540000 ms. Values at or below one step are left as they are.
					if (trySecondsPerRow
							&& milliSecondsPerRow > fixedSecondsPerRowMs) {
						milliSecondsPerRow = milliSecondsPerRow
								/ fixedSecondsPerRowMs * fixedSecondsPerRowMs;
					}
					// The overlap is whatever the row step leaves of the visible duration, so the
					// rounding remainder also goes into it: 600000 - 540000 = 60000 ms.
					long overlapMilliSeconds = 0;
					if (overlap) {
						overlapMilliSeconds = durationDisplayedMs
								- milliSecondsPerRow;
					}
					// Changes of 1000 ms or less in either duration, with the same row count, are
					// ignored, so small resizes do not rewrite the configuration.
					if (oldDisplayedRowsDynamic != displayedRowsDynamic
							|| Math.abs(milliSecondsPerRow
									- oldMilliSecondsPerRowDynamic) > 1000
							|| Math.abs(overlapMilliSeconds
									- oldOverlapMilliSecondsDynamic) > 1000) {
						c.setMilliSecondsPerRowDynamic((int) milliSecondsPerRow);
						c.setOverlapMilliSecondsDynamic((int) overlapMilliSeconds);
						c.setMilliSecondsPerRowSamplingRateDynamic(ci
								.getGlobalSamplerate());

						c.setDisplayedRowsDynamic(displayedRowsDynamic);
						// The stored configuration carries the global sample rate along with the
						// row values.
						SonoViewSettings.getInstance().setConfiguration(c,
								true);
					}
				}
			}
			// Cleared on every call, whether or not a recomputation ran.
			resizing = false;
		}

		@Override
		public final void componentHidden(ComponentEvent event) {
		}

		@Override
		public final void componentMoved(ComponentEvent event) {
		}

		@Override
		public final void componentShown(ComponentEvent event) {
		}

	};

	/**
	 * Replaces the view's selection model; the constructor calls it with the view's current one.
	 */
	public final void setTimeline(Selection selection) {
		view.setSelectionModel(selection);
	}

	/**
	 * Takes the viewport width minus 110 px of padding, at least 10 px, and converts it with the
	 * resampling mode's seconds per pixel: 1110 px at 0.5 s/px gives 1000 * 0.5 * 1000 = 500000
	 * ms.
	 */
	public final long getVisibleDurationMs() {
		CampaignKnowledge knowledge = SuiteManager.INSTANCE.getKnowledgebase().settings;
		final int horizontalPaddingPixels = 110;
		int visibleWidth = view.getScrollPane().getViewport()
				.getWidth();
		visibleWidth = Math.max(10, visibleWidth - horizontalPaddingPixels);
		return (int) (visibleWidth
				* ResamplingModes.forMode(knowledge.getResamplingMode())
						.getSecondsPerPixel() * 1000.0F);
	}

	/**
	 * The reference time is the current pattern's index time, or the selection start when there is
	 * none. One pass keeps the nearest detection strictly after (next) or strictly before it. For
	 * index times 10, 20 and 30 with a reference of 20, next gives 30 and previous gives 10.
	 * Detections at exactly the reference time are skipped, equal times keep the first in list
	 * order, and null means there is no neighbour.
	 */
	final Detection findNeighbourDetection(boolean next) {
		List<Detection> detections = SuiteManager.INSTANCE
				.getEventFileManager().getDetections();

		final Detection currentPattern = SonoViewManager.getInstance().currentPattern;
		long currentTime;
		if (currentPattern != null) {
			currentTime = currentPattern.getIndexTimeMs();
		} else {
			currentTime = view.selectionModel.getStart();
		}

		Detection candidate = null;
		for (Detection d : detections) {
			if (next) {
				if (d.getIndexTimeMs() > currentTime) {
					if (candidate == null) {
						candidate = d;
					} else if (d.getIndexTimeMs() < candidate.getIndexTimeMs()) {
						candidate = d;
					}
				}
			} else {
				if (d.getIndexTimeMs() < currentTime) {
					if (candidate == null) {
						candidate = d;
					} else if (d.getIndexTimeMs() > candidate.getIndexTimeMs()) {
						candidate = d;
					}
				}
			}
		}
		return candidate;
	}

	/**
	 * Shows the help frame if it is hidden. If it is already open, both of its panels get the
	 * theme highlight and a one-shot 100 ms timer restores them, so the open window flashes.
	 */
	static void showHelp() {
		final SonoViewManager manager = SonoViewManager.getInstance();
		if (!manager.helpFrame.isVisible()) {
			manager.helpFrame.setVisible(true);
		} else {
			// briefly flash the already open help window
			final HelpFrame helpFrame = manager.helpFrame;
			Color highlight = ThemeManager.getInstance().theme.getHighlightColor();
			// The look and feel's colour, not the panel's, which is the highlight while a flash runs.
			final Color background = UIManager.getColor("Panel.background");
			Timer timer = new Timer(100, new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					helpFrame.sonoViewPanel.setBackground(background);
					helpFrame.traceViewPanel.setBackground(background);
				}
			});
			timer.setRepeats(false);
			helpFrame.sonoViewPanel.setBackground(highlight);
			helpFrame.traceViewPanel.setBackground(highlight);
			timer.start();
		}
		// Bringing the frame to the front is queued on the event thread, so it runs after the
		// visibility or colour change above has been handled.
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				manager.helpFrame.toFront();
			}
		});
	}

	/**
	 * Only a non-bulletin SonoViewDetection can be edited. The dialog works on a deep clone, so
	 * Cancel or a failed validity check leaves the stored detection as it was. On success the
	 * clone is stamped with the time and user, swapped in for the original in the event file,
	 * saved, and made the current pattern.
	 */
	public final void saveDetectionChanges() {
		Detection d = SonoViewManager.getInstance().currentPattern;
		if (d != null) {
			SonoViewDetection work = null;
			if ((d instanceof SonoViewDetection) && (!d.isBulletinEntry())) {
				work = ((SonoViewDetection) d).deepclone();
			}
			if (work == null) {
				return;
			}
			EventDialog dialog = new EventDialog(work);
			int code = dialog.showEditDialog(this);
			if (code == JOptionPane.OK_OPTION) {
				// A non-zero validity code picks its text from VALIDITY_MESSAGES; the error is
				// logged and nothing is written.
				if (work.isValid() != 0) {
					String message = SonoViewDetection.VALIDITY_MESSAGES
							.get(work.isValid());
					message += "\nCan't write changes to event.";
					Log.error(EventDialog.class, message, true);
				} else {
					work.setTimeModifiedMs(TimeFormatter.now());
					work.setUserID(UserInfo.getUserId());
					EventFileManager efm = SuiteManager.INSTANCE
							.getEventFileManager();
					// The original is removed before the edited clone is added, so the list holds
					// only one version of the event.
					efm.removeDetection(d);
					efm.detections.add(work);
					efm.save();
					SuiteManager.INSTANCE.getGlobalEventWindowModel().firePropertyChange("eventMarkers", true, false);
					SonoViewManager.getInstance().setCurrentPattern(
							work);
					SonoViewManager.getInstance().eventListFrame.reload();
				}
			}
		}
	}

	static void exitApplication() {
		SonoViewManager.getInstance().close();
	}

	/**
	 * The window close and Exit both end in SonoViewManager.close.
	 */
	static void closeWindow() {
		SonoViewManager.getInstance().close();
	}

	/**
	 * Edits a configuration built from the stored one; only OK stores it (flag true) and then
	 * syncs the selection to the view.
	 */
	static void showPreferences() {
		SonoViewManager helper = SonoViewManager.getInstance();
		SonoViewConfiguration c = new SonoViewConfiguration(SonoViewManager
				.getSonoViewConfigStore().configuration);

		int response = ConfigurationPanel.showDialog(helper.mainFrame, c);
		if (response == JOptionPane.OK_OPTION) {
			SonoViewManager.getSonoViewConfigStore().setConfiguration(c, true);

			// update views
			helper.syncSelectionToView();

		}
	}

	/**
	 * Changes the stored configuration in place and stores it again with the flag set to true,
	 * unlike the checkbox listeners, which pass false.
	 */
	protected static void setDynamicView(boolean on) {
		SonoViewConfiguration c = SonoViewManager.getSonoViewConfigStore().configuration;
		c.setDynamicSize(on);
		SonoViewManager.getSonoViewConfigStore().setConfiguration(c, true);
	}

	/**
	 * Both flags true selects Hypoline and both false selects Traceview. Every other combination
	 * shows "no window", including (disable false, auto-open true), which no button writes.
	 */
	public final void updateMenuState() {
		SonoViewConfiguration config = SonoViewManager
				.getSonoViewConfigStore().configuration;
		dynamicViewButton.setSelected(config.getDynamicSize());
		fixedViewButton.setSelected(!config.getDynamicSize());
		showMarkersItem.setState(config.getShowMarkers());
		resetSelectionItem.setState(!config.isKeepSelectionLength());
		boolean disableTraceView = config.isDisableTraceView();
		boolean autoOpenHypoline = config.isAutoOpenHypoline();
		if (disableTraceView && autoOpenHypoline) {
			traceViewButton.setSelected(false);
			noWindowButton.setSelected(false);
			hypolineButton.setSelected(true);
		} else if (!disableTraceView && !autoOpenHypoline) {
			noWindowButton.setSelected(false);
			hypolineButton.setSelected(false);
			traceViewButton.setSelected(true);
		} else {
			traceViewButton.setSelected(false);
			hypolineButton.setSelected(false);
			noWindowButton.setSelected(true);
		}
	}

	@Override
	public void scrollUp() {
		// Moves the axis start later by one step per displayed row, one fewer when more than 5
		// rows show. For 8 rows and a 60000 ms step that is 7 * 60000 = 420000 ms; with 5 rows or
		// fewer it is the full count.
		Selection time = traceScroller.axisModel;
		int rows = SonoViewSettings.getInstance().configuration
				.getDynAwareDisplayedRows();
		if (rows > 5) {
			rows--;
		}
		long newStart = time.getStart()
				+ time.getStepMs() * rows;
		time.setStartMs(newStart);
		// After paging later, the view's scroll bar goes back to the top.
		view.scrollPane.getVerticalScrollBar().setValue(0);
	}

	@Override
	public void scrollDown() {
		// The mirror of scrollUp: it moves the start earlier by the same row count and puts the
		// scroll bar at its maximum.
		Selection time = traceScroller.axisModel;
		int rows = SonoViewSettings.getInstance().configuration
				.getDynAwareDisplayedRows();
		if (rows > 5) {
			rows--;
		}
		long newStart = time.getStart()
				- time.getStepMs() * rows;
		time.setStartMs(newStart);
		view.scrollPane.getVerticalScrollBar().setValue(
				view.scrollPane.getVerticalScrollBar().getMaximum());
	}

	@Override
	public void stepForward() {
		// Moves the axis by exactly one step, without touching the vertical scroll bar.
		Selection time = traceScroller.axisModel;
		long newStart = time.getStart()
				+ time.getStepMs();
		time.setStartMs(newStart);
	}

	@Override
	public void stepBackward() {
		Selection time = traceScroller.axisModel;
		long newStart = time.getStart()
				- time.getStepMs();
		time.setStartMs(newStart);
	}

	@Override
	public void applySelection(boolean store) {
		// The selection is read after SonogramFactory.adjustSelectionLength has run, so the
		// detection receives the selection as it stands after that call.
		Selection selection = view.selectionModel;
		SonogramFactory.getInstance().adjustSelectionLength(store);
		Detection current = SonoViewManager.getInstance().currentPattern;
		// Only a SonoViewDetection takes the selection; its duration is cast to int, and the whole
		// event file is saved after the change.
		if (current != null && current instanceof SonoViewDetection) {
			((SonoViewDetection) current).setStartTimeMs(selection.getStart());
			((SonoViewDetection) current).setDurationMs((int) selection
					.getDuration());
			((SonoViewDetection) current).setTimeModifiedMs(TimeFormatter
					.now());
			((SonoViewDetection) current).setUserID(UserInfo
					.getUserId());
			SuiteManager.INSTANCE.getEventFileManager().save();
		}
	}

	/**
	 * A null detection is ignored. The trace view override state comes from the detection for
	 * SonoViewDetection and is null otherwise, which clears any earlier override.
	 */
	public void showDetection(Detection d) {
		if (d != null) {
			// seek time to current position
			SonoViewManager manager = SonoViewManager.getInstance();
			Selection time = view.selectionModel;
			TraceViewState state = null;
			if (d instanceof SonoViewDetection) {
				time.setStartMs(d.getStartTimeMs());
				time.setDuration(d.getDurationMs());
				if (time instanceof SonoViewSelection) {
					((SonoViewSelection) time).pick = d.getPick();
				}
				state = ((SonoViewDetection) d).getTraceViewState();
			} else {
				// other detections get the default selection length, starting a fifth of it earlier
				long selectLength = ResamplingModes.forMode(
						SuiteManager.INSTANCE.getKnowledgebase().settings
								.getResamplingMode())
						.lengthForIndex(0);
				// With a default length of 60000 ms, the selection starts 12000 ms before the
				// detection and lasts 60000 ms.
				time.setStartMs(d.getStartTimeMs() - (int) (selectLength / 5));
				time.setDuration(selectLength);
				if (time instanceof SonoViewSelection) {
					((SonoViewSelection) time).pick = null;
				}
			}
			manager.traceViewController.model.overrideState = state;
			manager.setCurrentPattern(d);
			SonoViewConfiguration config = SonoViewManager
					.getSonoViewConfigStore().configuration;
			// The trace view is skipped only when Hypoline is running and the trace view is
			// disabled in the configuration.
			if (!SuiteManager.INSTANCE.isHypoLineRunning()
					|| !config.isDisableTraceView()) {
				manager.showTraceView();
			}
			manager.eventListFrame.reload();
		}
	}

}
