/*
 * Binds keyboard shortcuts on a frame's root pane, so that each key reaches its action whenever
 * that frame's window has focus. The constructor only stores the main frame, the trace display and
 * the event list frame, and nothing is bound until bindShortcuts runs. Each binding pairs a
 * KeyStroke with a string key in the InputMap and an AbstractAction under the same string in the
 * ActionMap. Navigation, help and saving go to the main frame; the spectra frame, the pattern
 * generator, the current pattern and event-file work go through the SonoViewManager and
 * SuiteManager singletons. The trace-view keys change the TraceViewState held by the display's
 * SectionSet, then refresh the display and persist the state through saveTraceState.
 */
package edu.pritadex.sonoview.config;

import edu.pritadex.commons.detection.Detection;
import edu.pritadex.commons.detection.DetectionComment;
import edu.pritadex.commons.detection.SonoViewDetection;
import edu.pritadex.commons.detection.SonoViewPick;
import edu.pritadex.commons.detection.TraceViewState;
import edu.pritadex.commons.model.SNS;
import edu.pritadex.commons.suite.EventFileManager;
import edu.pritadex.commons.suite.SuiteManager;
import edu.pritadex.commons.suite.EventWindowModel;
import edu.pritadex.commons.ui.Selection;
import edu.pritadex.commons.util.Log;
import edu.pritadex.commons.util.UserInfo;
import edu.pritadex.commons.util.TimeFormatter;
import edu.pritadex.sonoview.SonoViewConfiguration;
import edu.pritadex.sonoview.SonoViewManager;
import edu.pritadex.sonoview.SonoViewSelection;
import edu.pritadex.sonoview.detectors.pattern.PatternGeneratorFrame;
import edu.pritadex.sonoview.spectra.SpectraFrame;
import edu.pritadex.sonoview.traceview.ScopeDisplay;
import edu.pritadex.sonoview.traceview.SectionSet;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

public final class ShortcutBinder {

    /**
     * The display whose SectionSet model holds the TraceViewState that the scaling, filter,
     * aux/horizontal trace and gain keys change.
     */
    final ScopeDisplay traceView;
    /**
     * Receives help, paging, stepping, neighbour-detection navigation, selection changes,
     * menu-state updates and saving of detection changes.
     */
    final MainFrame eventNavigator;
    private final EventListFrame eventListFrame;

    /**
     * Only stores the references. A null eventNavigator or traceView is accepted here and fails
     * only when an action that reads it fires.
     */
    public ShortcutBinder(MainFrame eventNavigator, ScopeDisplay traceView, EventListFrame eventListFrame) {
        this.traceView = traceView;
        this.eventNavigator = eventNavigator;
        this.eventListFrame = eventListFrame;
    }

    /**
     * Every binding below takes two steps: the keystroke is mapped to a string in the InputMap,
     * and the action is stored under that same string in the ActionMap. If the two strings differ,
     * the key does nothing. Putting a keystroke that is already mapped replaces the earlier
     * mapping.
     */
    public final void bindShortcuts(JFrame frame) {

        // WHEN_IN_FOCUSED_WINDOW lets the root pane react while any component inside the frame's
        // window has focus, not only when the root pane itself has it.
        InputMap inputMap = frame.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap actionMap = frame.getRootPane().getActionMap();

        // Help frame
        final String showHelpMapKey = "show_help";
        // Modifier 0 means plain F1. F1 pressed with Shift or Ctrl is a different KeyStroke and
        // does not match.
        KeyStroke showHelpKey = KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0);
        inputMap.put(showHelpKey, showHelpMapKey);
        actionMap.put(showHelpMapKey, new AbstractAction() {

            @Override
            public final void actionPerformed(ActionEvent e) {
                eventNavigator.showHelp();
            }
        });


        final String showEventListMapKey = "show_event_list";
        KeyStroke showEventListFrameKey = KeyStroke.getKeyStroke(KeyEvent.VK_L, 0);
        inputMap.put(showEventListFrameKey, showEventListMapKey);
        actionMap.put(showEventListMapKey, new AbstractAction() {

            @Override
            public final void actionPerformed(ActionEvent e) {
                // Goes through the SonoViewManager singleton rather than the eventListFrame field.
                SonoViewManager.getInstance().showEventList();
            }
        });

        final String showSpectraKey = "show_spectra_frame";
        KeyStroke showSpectraKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0);
        inputMap.put(showSpectraKeyStroke, showSpectraKey);
        actionMap.put(showSpectraKey, new AbstractAction() {

            @Override
            public final void actionPerformed(ActionEvent e) {

                // Outside experimental mode, F7 returns before anything is read or changed.
                if (!SuiteManager.INSTANCE.isExperimental()) return;

                // The spectra frame is a single instance owned by the manager, so repeated presses
                // toggle the same window.
                SpectraFrame spectraFrame = SonoViewManager.getInstance().spectraFrame;

                // Without an active SNS the spectra frame gets none and shows no spectra.
                SNS[] liveSNSS = SuiteManager.INSTANCE.getKnowledgebase().snsRegistry.getAllActiveSNS();

                // The first active SNS is picked, so three active entries give index 0 and an
                // empty array gives null. The value is written on every press, including the press
                // that hides the frame.
                SonoViewManager.getInstance().sns = liveSNSS.length > 0 ? liveSNSS[0] : null;
                // Toggles the frame: a visible frame is hidden and a hidden one is shown. The
                // reload after it runs in both cases.
                spectraFrame.setVisible(!spectraFrame.isVisible());
                spectraFrame.model.reload();
            }
        });

        final String showDetectionFrameKey = "show_detection_frame";
        KeyStroke showDetectionFrame = KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0);
        inputMap.put(showDetectionFrame, showDetectionFrameKey);
        actionMap.put(showDetectionFrameKey, new AbstractAction() {

            @Override
            public final void actionPerformed(ActionEvent e) {

                // Same experimental-mode gate as F7, so F8 does nothing outside that mode.
                if (!SuiteManager.INSTANCE.isExperimental()) return;

                PatternGeneratorFrame patternGenerator
                        = SonoViewManager.getInstance().inspectorFrame;
                // Toggles the single pattern generator frame held by the manager; its content is
                // not reloaded here.
                patternGenerator.setVisible(!patternGenerator.isVisible());

            }
        });

        // Plain Down is bound here. Ctrl+Down below is a separate KeyStroke, so the two never
        // collide.
        final String nextKey = "large_down";
        KeyStroke downStroke = KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0);
        inputMap.put(downStroke, nextKey);
        actionMap.put(nextKey, new AbstractAction() {

            @Override
            public final void actionPerformed(ActionEvent e) {
                eventNavigator.scrollUp();
            }
        });

        final String prevKey = "large_up";
        KeyStroke upStroke = KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0);
        inputMap.put(upStroke, prevKey);
        actionMap.put(prevKey, new AbstractAction() {

            @Override
            public final void actionPerformed(ActionEvent e) {
                eventNavigator.scrollDown();
            }
        });

        final String ctrlDownKey = "small_down";
        // getKeyStroke accepts the older CTRL_MASK as well as CTRL_DOWN_MASK, which the gain reset
        // uses, so both describe the Ctrl modifier.
        KeyStroke ctrlDown = KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, KeyEvent.CTRL_MASK);
        inputMap.put(ctrlDown, ctrlDownKey);
        actionMap.put(ctrlDownKey, new AbstractAction() {

            @Override
            public final void actionPerformed(ActionEvent e) {
                eventNavigator.stepForward();
            }
        });

        final String ctrlUpKey = "small_up";
        KeyStroke ctrlUp = KeyStroke.getKeyStroke(KeyEvent.VK_UP, KeyEvent.CTRL_MASK);
        inputMap.put(ctrlUp, ctrlUpKey);
        actionMap.put(ctrlUpKey, new AbstractAction() {

            @Override
            public final void actionPerformed(ActionEvent e) {
                eventNavigator.stepBackward();
            }
        });

        final String nextEvKey = "next_event";
        KeyStroke nextEv = KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0);
        inputMap.put(nextEv, nextEvKey);
        actionMap.put(nextEvKey, new AbstractAction() {

            @Override
            public final void actionPerformed(ActionEvent e) {
                // true asks for the following detection and false for the preceding one. The
                // result goes straight to showDetection with no check here, so the end-of-list
                // case is handled inside those two methods.
                eventNavigator.showDetection(eventNavigator.findNeighbourDetection(true));
            }
        });
        final String prevEvKey = "prev_event";
        KeyStroke prevEv = KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0);
        inputMap.put(prevEv, prevEvKey);
        actionMap.put(prevEvKey, new AbstractAction() {

            @Override
            public final void actionPerformed(ActionEvent e) {
                eventNavigator.showDetection(eventNavigator.findNeighbourDetection(false));
            }
        });

        String pgUpKey = "enlarge_selection";
        KeyStroke pgUp = KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0);
        inputMap.put(pgUp, pgUpKey);
        actionMap.put(pgUpKey, new AbstractAction() {

            @Override
            public final void actionPerformed(ActionEvent e) {
                // Page Up and Page Down call the same method and differ only in the boolean flag.
                eventNavigator.applySelection(true);
            }
        });

        String pgDownKey = "shrink_selection";
        KeyStroke pgDown = KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0);
        inputMap.put(pgDown, pgDownKey);
        actionMap.put(pgDownKey, new AbstractAction() {

            @Override
            public final void actionPerformed(ActionEvent e) {
                eventNavigator.applySelection(false);
            }
        });
        final String markerKey = "show_ev_markers";

        // Plain M flips the persisted marker setting rather than a value on the display.
        KeyStroke markerStroke = KeyStroke.getKeyStroke(KeyEvent.VK_M, 0);
        inputMap.put(markerStroke, markerKey);
        actionMap.put(markerKey, new AbstractAction() {

            @Override
            public final void actionPerformed(ActionEvent e) {
                final SonoViewConfiguration sonoViewConfig
                        = SonoViewManager.getInstance().getSonoViewConfigStore().configuration;
                // Writes the flag into the shared configuration object held by the config store,
                // so every reader of that configuration sees the new value.
                sonoViewConfig.setShowMarkers(!sonoViewConfig.getShowMarkers());
                // the menu item follows, and its listener redraws the markers
                eventNavigator.updateMenuState();
            }
        });

        final String quickPEKey = "quick_pattern";
        // Plain W creates and saves a new detection from the current selection and pick, but only
        // when no pattern is current.
        KeyStroke quickPEStroke = KeyStroke.getKeyStroke(KeyEvent.VK_W, 0);
        inputMap.put(quickPEStroke, quickPEKey);
        actionMap.put(quickPEKey, new AbstractAction() {

            @Override
            public final void actionPerformed(ActionEvent e) {
                MainFrame main = eventNavigator;

                // A non-null current pattern means a detection is already loaded. With a pick
                // present, W then does nothing at all.
                Detection p = SonoViewManager.getInstance().currentPattern;
                Selection selection = main.view.selectionModel;
                // A pick exists only when the selection model is a SonoViewSelection. Any other
                // Selection type yields null and leads to the warning below.
                SonoViewPick pick = (selection instanceof SonoViewSelection)
                        ? ((SonoViewSelection) selection).pick : null;

                // This is the only branch that creates a detection, and it always ends with the
                // return below.
                if (p == null && pick != null) {

                    // The same cloned state object is put into the new detection and also stored
                    // as the section set's overrideState.
                    TraceViewState tVState = SonoViewManager.getInstance().traceViewController.model.getState().clone();
                    SonoViewManager.getInstance().traceViewController.model.toAmplitudeList();
                    // The new detection spans the selection's start and end. It carries the pick's
                    // copy, the current user id and time, an empty comment and the cloned trace
                    // state.
                    SonoViewDetection dE = new SonoViewDetection(selection.getStart(),
                            selection.getEnd(), pick.copy(),
                            UserInfo.getUserId(), TimeFormatter.now(),
                            DetectionComment.create(""), tVState, null);
                    // Set before the dialog opens, so the override stays in place even when the
                    // dialog is cancelled.
                    SonoViewManager.getInstance().traceViewController.model.overrideState = tVState;
                    EventFileManager eventFileManager = SuiteManager.INSTANCE.getEventFileManager();
                    EventDialog eventDialog = new EventDialog(dE);
                    // Only OK stores anything. On cancel, the detection is neither added nor
                    // saved, but the event list is still reloaded below.
                    if (eventDialog.showSaveDialog(main) == JOptionPane.OK_OPTION) {
                        // Adds the detection held by the dialog after editing, and makes the same
                        // object the current pattern.
                        eventFileManager.detections.add(eventDialog.detection);
                        SonoViewManager.getInstance().setCurrentPattern(eventDialog.detection);
                        EventWindowModel eventWindowModel
                                = SuiteManager.INSTANCE.getGlobalEventWindowModel();
                        // The old and new values differ (true, then false), so the property change
                        // is delivered to listeners even though the values carry no meaning.
                        eventWindowModel.firePropertyChange("eventMarkers", true, false);

                        boolean attachInfo
                                = SonoViewManager.getInstance().getSonoViewConfigStore().configuration.isAttachAmplitudeInfo();
                        // Amplitudes are attached only when the configuration asks for them. This
                        // happens before save, so they are written in the same save.
                        if (attachInfo) {
                            dE.setAmplitudes(SonoViewManager.getInstance().traceViewController.model.toAmplitudeList());
                        }
                        // Saving comes after the add, so the file includes the new detection.
                        eventFileManager.save();

                    }
                    // Runs on both OK and cancel, just before the branch returns.
                    SonoViewManager.getInstance().eventListFrame.reload();
                    return;
                }
                // Reached only when there is no pick, whether or not a pattern is current.
                if (pick == null) {

                    Log.warn(main.getClass(), "Place a pick on an active trace before writing a new event.", true);
                }
            }
        });
        final String deletePEKey = "delete_pattern";
        // Plain D deletes the current pattern after confirmation.
        KeyStroke deletePEStroke = KeyStroke.getKeyStroke(KeyEvent.VK_D, 0);
        inputMap.put(deletePEStroke, deletePEKey);
        actionMap.put(deletePEKey, new AbstractAction() {

            @Override
            public final void actionPerformed(ActionEvent e) {
                MainFrame main = eventNavigator;
                Detection p = SonoViewManager.getInstance().currentPattern;

                // With no current pattern, D does nothing.
                if (p != null) {

                    // Only a SonoViewDetection that is not a bulletin entry can be deleted. Any
                    // other Detection type that is not a bulletin entry falls through silently.
                    if (p instanceof SonoViewDetection && !p.isBulletinEntry()) {
                        SonoViewDetection detection = (SonoViewDetection) p;
                        EventDialog eventDialog
                                = new EventDialog(detection);

                        // Nothing is removed unless the delete dialog returns OK.
                        if (eventDialog.showDeleteDialog(main) == JOptionPane.OK_OPTION) {
                            EventFileManager eventFileManager
                                    = SuiteManager.INSTANCE.getEventFileManager();
                            // Order matters: remove, then save, so the file no longer has the
                            // detection. Then the markers are notified, the current pattern is
                            // cleared and the list is reloaded. Clearing the pattern lets a later
                            // W press create a new event.
                            eventFileManager.removeDetection(detection);
                            eventFileManager.save();
                            SuiteManager.INSTANCE.getGlobalEventWindowModel().firePropertyChange("eventMarkers", true, false);
                            SonoViewManager.getInstance().setCurrentPattern(null);
                            SonoViewManager.getInstance().eventListFrame.reload();
                        }
                    } else if (p.isBulletinEntry()) {
                        Log.error(SonoViewDetection.class, "Can't delete events from bulletin files", true);
                    }
                }
            }
        });


        final String detailedPEKey = "detailed_pattern";
        KeyStroke detailedPEStroke = KeyStroke.getKeyStroke(KeyEvent.VK_E, 0);
        inputMap.put(detailedPEStroke, detailedPEKey);
        actionMap.put(detailedPEKey, new AbstractAction() {

            @Override
            public final void actionPerformed(ActionEvent e) {
                // Plain E delegates saving of edits to the current detection to the main frame.
                eventNavigator.saveDetectionChanges();
            }
        });

        final String commonScalingKey = "tv_common_scaling";
        // Plain C flips common scaling on the shared trace state.
        KeyStroke commonStroke = KeyStroke.getKeyStroke(KeyEvent.VK_C, 0);
        inputMap.put(commonStroke, commonScalingKey);
        actionMap.put(commonScalingKey, new AbstractAction() {

            @Override
            public final void actionPerformed(ActionEvent e) {
                SectionSet s = traceView.model;
                // The flag is read, negated and written back. The display is then refreshed before
                // the state is persisted.
                boolean useCommonScaling = !s.getState().commonScaling;
                s.getState().commonScaling = useCommonScaling;
                traceView.refresh();
                SonoViewManager.getInstance().saveTraceState();
            }
        });

        final String filterNoneKey = "tv_filter_NONE";
        // Both the main-row 0 and numpad 0 map to the same string key, so one action serves both
        // keystrokes.
        KeyStroke filterNone = KeyStroke.getKeyStroke(KeyEvent.VK_0, 0);
        // enable numpad
        KeyStroke filterNone_NP = KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD0, 0);
        inputMap.put(filterNone, filterNoneKey);
        inputMap.put(filterNone_NP, filterNoneKey);
        actionMap.put(filterNoneKey, new AbstractAction() {

            @Override
            public final void actionPerformed(ActionEvent e) {
                // Unlike keys 1 to 5, key 0 is not a toggle: it always sets NONE.
                traceView.model.setFilter(TraceViewState.FilterType.NONE);
                traceView.refresh();
                SonoViewManager.getInstance().saveTraceState();
            }
        });

        final String filterFirstKey = "tv_filter_FIRST";
        KeyStroke filterFirst = KeyStroke.getKeyStroke(KeyEvent.VK_1, 0);
        KeyStroke filterFirst_NP = KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD1, 0);
        inputMap.put(filterFirst, filterFirstKey);
        inputMap.put(filterFirst_NP, filterFirstKey);
        actionMap.put(filterFirstKey, new AbstractAction() {

            @Override
            public final void actionPerformed(ActionEvent e) {
                SectionSet sectionSet = traceView.model;
                TraceViewState.FilterType f = TraceViewState.FilterType.FIRST;
                // Toggle rule: if the filter is already FIRST, pressing 1 gives NONE; if it is
                // THIRD, pressing 1 gives FIRST. The enum constants are compared by identity,
                // which is exact for enums.
                if (sectionSet.getState().filter != f) {
                    sectionSet.setFilter(f);
                } else {
                    sectionSet.setFilter(TraceViewState.FilterType.NONE);
                }
                SonoViewManager.getInstance().saveTraceState();
                traceView.refresh();
            }
        });

        final String filterSecondKey = "tv_filter_SECOND";
        KeyStroke filterSecond = KeyStroke.getKeyStroke(KeyEvent.VK_2, 0);
        KeyStroke filterSecond_NP = KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD2, 0);
        inputMap.put(filterSecond, filterSecondKey);
        inputMap.put(filterSecond_NP, filterSecondKey);
        actionMap.put(filterSecondKey, new AbstractAction() {

            @Override
            public final void actionPerformed(ActionEvent e) {
                SectionSet sectionSet = traceView.model;
                TraceViewState.FilterType f = TraceViewState.FilterType.SECOND;
                // Same toggle as key 1: pressing 2 while SECOND is active returns to NONE,
                // otherwise it selects SECOND.
                if (sectionSet.getState().filter != f) {
                    sectionSet.setFilter(f);
                } else {
                    sectionSet.setFilter(TraceViewState.FilterType.NONE);
                }
                SonoViewManager.getInstance().saveTraceState();
                traceView.refresh();
            }
        });

        final String filterThirdKey = "tv_filter_THIRD";
        KeyStroke filterThird = KeyStroke.getKeyStroke(KeyEvent.VK_3, 0);
        KeyStroke filterThird_NP = KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD3, 0);
        inputMap.put(filterThird, filterThirdKey);
        inputMap.put(filterThird_NP, filterThirdKey);
        actionMap.put(filterThirdKey, new AbstractAction() {

            @Override
            public final void actionPerformed(ActionEvent e) {
                SectionSet sectionSet = traceView.model;
                TraceViewState.FilterType f = TraceViewState.FilterType.THIRD;
                // Same toggle for THIRD: a second press of 3 switches the filter off.
                if (sectionSet.getState().filter != f) {
                    sectionSet.setFilter(f);
                } else {
                    sectionSet.setFilter(TraceViewState.FilterType.NONE);
                }
                SonoViewManager.getInstance().saveTraceState();
                traceView.refresh();
            }
        });

        final String filterFourthKey = "tv_filter_FOURTH";
        KeyStroke filterFourth = KeyStroke.getKeyStroke(KeyEvent.VK_4, 0);
        KeyStroke filterFourth_NP = KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD4, 0);
        inputMap.put(filterFourth, filterFourthKey);
        inputMap.put(filterFourth_NP, filterFourthKey);
        actionMap.put(filterFourthKey, new AbstractAction() {

            @Override
            public final void actionPerformed(ActionEvent e) {
                SectionSet sectionSet = traceView.model;
                TraceViewState.FilterType f = TraceViewState.FilterType.FOURTH;
                // Same toggle for FOURTH: a second press of 4 switches the filter off.
                if (sectionSet.getState().filter != f) {
                    sectionSet.setFilter(f);
                } else {
                    sectionSet.setFilter(TraceViewState.FilterType.NONE);
                }
                SonoViewManager.getInstance().saveTraceState();
                traceView.refresh();
            }
        });
        final String filterFifthKey = "tv_filter_FIFTH";
        KeyStroke filterFifth = KeyStroke.getKeyStroke(KeyEvent.VK_5, 0);
        KeyStroke filterFifth_NP = KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD5, 0);
        inputMap.put(filterFifth, filterFifthKey);
        inputMap.put(filterFifth_NP, filterFifthKey);
        actionMap.put(filterFifthKey, new AbstractAction() {

            @Override
            public final void actionPerformed(ActionEvent e) {
                SectionSet sectionSet = traceView.model;
                TraceViewState.FilterType f = TraceViewState.FilterType.FIFTH;
                // Same toggle for FIFTH: a second press of 5 switches the filter off.
                if (sectionSet.getState().filter != f) {
                    sectionSet.setFilter(f);
                } else {
                    sectionSet.setFilter(TraceViewState.FilterType.NONE);
                }
                SonoViewManager.getInstance().saveTraceState();
                traceView.refresh();
            }
        });

        // Toggle aux traces and horizontals traces
        final String toggleAuxKey = "tv_toggle_aux_traces";
        // Plain A flips showAuxTraces on the shared state, then persists it and refreshes the
        // display.
        KeyStroke showAuxKey = KeyStroke.getKeyStroke(KeyEvent.VK_A, 0);
        inputMap.put(showAuxKey, toggleAuxKey);
        actionMap.put(toggleAuxKey, new AbstractAction() {

            @Override
            public final void actionPerformed(ActionEvent e) {
                SectionSet sectionSet = traceView.model;
                sectionSet.getState().showAuxTraces = !sectionSet.getState().showAuxTraces;
                SonoViewManager.getInstance().saveTraceState();
                traceView.refresh();
            }
        });
        final String toggleHorizontalKey = "tv_toggle_horizontal_traces";
        // Plain H flips showHorizontalTraces in the same way as A.
        KeyStroke showHorKey = KeyStroke.getKeyStroke(KeyEvent.VK_H, 0);
        inputMap.put(showHorKey, toggleHorizontalKey);
        actionMap.put(toggleHorizontalKey, new AbstractAction() {

            @Override
            public final void actionPerformed(ActionEvent e) {
                SectionSet sectionSet = traceView.model;
                sectionSet.getState().showHorizontalTraces = !sectionSet.getState().showHorizontalTraces;
                SonoViewManager.getInstance().saveTraceState();
                traceView.refresh();
            }
        });

        // Gain deltas
        final String deltaPlusKey = "increase_gain";
        // Plain G raises the gain by one step, while Shift+G and Ctrl+G below are separate strokes
        // on the same key.
        KeyStroke deltaPlusStroke = KeyStroke.getKeyStroke(KeyEvent.VK_G, 0);
        inputMap.put(deltaPlusStroke, deltaPlusKey);
        actionMap.put(deltaPlusKey, new AbstractAction() {

            @Override
            public final void actionPerformed(ActionEvent e) {
                SectionSet sectionSet = traceView.model;
                // true raises the gain by one step and false lowers it. The step size is set
                // inside adjustGain.
                sectionSet.adjustGain(true);
                SonoViewManager.getInstance().saveTraceState();
                traceView.refresh();
            }
        });

        final String deltaMinusKey = "decrease_gain";
        // SHIFT_DOWN_MASK makes this stroke distinct from plain G, so it lowers the gain instead.
        KeyStroke deltaMinusStroke = KeyStroke.getKeyStroke(KeyEvent.VK_G, KeyEvent.SHIFT_DOWN_MASK);
        inputMap.put(deltaMinusStroke, deltaMinusKey);
        actionMap.put(deltaMinusKey, new AbstractAction() {

            @Override
            public final void actionPerformed(ActionEvent e) {
                SectionSet sectionSet = traceView.model;
                sectionSet.adjustGain(false);
                SonoViewManager.getInstance().saveTraceState();
                traceView.refresh();
            }
        });

        final String resetGainKey = "reset_gain";
        // Ctrl+G resets the gain regardless of how many raise or lower steps came before.
        KeyStroke resetGainStroke = KeyStroke.getKeyStroke(KeyEvent.VK_G, KeyEvent.CTRL_DOWN_MASK);
        inputMap.put(resetGainStroke, resetGainKey);
        actionMap.put(resetGainKey, new AbstractAction() {

            @Override
            public final void actionPerformed(ActionEvent e) {
                SectionSet sectionSet = traceView.model;
                // Reset writes gainStep directly instead of going through adjustGain. 0 is the
                // step count the reset returns to.
                sectionSet.getState().gainStep = 0;
                // Persists the reset before the display is refreshed.
                SonoViewManager.getInstance().saveTraceState();
                traceView.refresh();
            }
        });

    }
}
