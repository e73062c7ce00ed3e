package com.lorlenor.led;

import java.util.concurrent.atomic.AtomicBoolean;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

/**
 * Main entry point for Piano LED Visualizer.
 */
public class PianoLEDMain {

    private static PianoController controller;
    private static final long HW_IDLE_RECOVERY_MS = 60_000L;
    private static volatile long lastWindowDeactivatedMillis;
    private static final AtomicBoolean hardwareRecoveryInProgress;

    /**
     * Reconnects the hardware in the background when the connections are unhealthy
     * or the window was inactive for at least HW_IDLE_RECOVERY_MS.
     */
    private static void scheduleHardwareRecoveryAfterResume() {
        if (controller == null || frame == null) {
            return;
        }
        long last = lastWindowDeactivatedMillis;
        long now = System.currentTimeMillis();
        long awayMs = last > 0 ? (now - last) : 0;
        boolean healthy = controller.areHardwareConnectionsHealthy();
        // A short absence with healthy connections needs no recovery.
        if (last > 0 && healthy && awayMs < HW_IDLE_RECOVERY_MS) {
            return;
        }
        // With no recorded deactivation, recovery runs only when the connections are unhealthy.
        if (last <= 0 && healthy) {
            return;
        }
        // Only one recovery thread runs at a time; the flag is cleared on the event thread only
        // after the status lights are refreshed, even when recovery throws.
        if (!hardwareRecoveryInProgress.compareAndSet(false, true)) {
            return;
        }
        // A full serial reconnect is forced for unhealthy connections or an absence of at least
        // HW_IDLE_RECOVERY_MS, so 60000 ms away counts even when everything reports healthy.
        final boolean forceSerial = (!healthy) || (awayMs >= HW_IDLE_RECOVERY_MS);
        System.out.println("Hardware recovery scheduled (awayMs=" + awayMs + ", healthy=" + healthy
                + ", forceSerial=" + forceSerial + ")");
        // Recovery runs off the event thread so that reconnecting never blocks the UI.
        new Thread(() -> {
            try {
                controller.recoverFromSuspend(forceSerial);
            } catch (Exception ex) {
                System.err.println("Hardware recovery failed: " + ex.getMessage());
                ex.printStackTrace();
            } finally {
                // Status lights are Swing components, so they are updated only on the event
                // thread.
                SwingUtilities.invokeLater(() -> {
                    if (controller != null) {
                        setArduinoStatusLight(controller.isArduinoConnected());
                        setMidiStatusLight(controller.isMidiConnected());
                    }
                    hardwareRecoveryInProgress.set(false);
                });
            }
        }, "PianoLED-HardwareRecovery").start();
    }
    
    private static JFrame frame;

    // LED strip selection
    private static JRadioButton strip1Button;
    private static JRadioButton strip2Button;

    private static JComboBox<String> rootComboBox;
    private static JComboBox<String> splitNoteComboBox;
    
    // 3-split and 4-split dropdowns
    private static JComboBox<String> split2ComboBox;
    private static JComboBox<String> split3ComboBox1;
    private static JComboBox<String> split3ComboBox2;
    private static JComboBox<String> split4ComboBox1;
    private static JComboBox<String> split4ComboBox2;
    private static JComboBox<String> split4ComboBox3;

    /**
     * Get current keyboard size from controller or UI (used as fallback).
     */
    private static int getCurrentKeyboardSize() {
        // The controller's size takes priority, and the radio buttons are read only before a
        // controller exists.
        if (controller != null) {
            return controller.getKeyboardSize();
        }
        if (strip1Button != null && strip1Button.isSelected()) {
            return 61;
        }
        if (strip2Button != null && strip2Button.isSelected()) {
            return 76;
        }
        // 61 keys for strip 1, 76 for strip 2, and 88 when neither is selected.
        return 88;  // Default to strip 3
    }

    /**
     * Update note lists in all panels when keyboard size changes.
     */
    private static void updateNoteListsInAllPanels(int keyboardSize) {
        // Update root combo box
        updateRootComboBox(rootComboBox);

        // Update split point combo box
        if (splitNoteComboBox != null) {
            updateNoteListForComboBox(splitNoteComboBox, keyboardSize);
        }

        // Update split dropdowns (3-way and 4-way modes)
        updateSplitDropdowns(keyboardSize);
    }
    
    private static void updateSplitDropdowns(int keyboardSize) {
        if (split2ComboBox != null) {
            updateNoteListForComboBox(split2ComboBox, keyboardSize);
        }
        if (split3ComboBox1 != null) {
            updateNoteListForComboBox(split3ComboBox1, keyboardSize);
        }
        if (split3ComboBox2 != null) {
            updateNoteListForComboBox(split3ComboBox2, keyboardSize);
        }
        if (split4ComboBox1 != null) {
            updateNoteListForComboBox(split4ComboBox1, keyboardSize);
        }
        if (split4ComboBox2 != null) {
            updateNoteListForComboBox(split4ComboBox2, keyboardSize);
        }
        if (split4ComboBox3 != null) {
            updateNoteListForComboBox(split4ComboBox3, keyboardSize);
        }
    }
    
    private static void updateNoteListForComboBox(JComboBox<String> comboBox, int keyboardSize) {
        // The list is rebuilt from scratch, so the old selection is dropped.
        comboBox.removeAllItems();

        // Note lists based on keyboard size
        String[] noteNames = {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};

        int startOctave, endOctave, startNoteIndex;

        // Start note and octave span of the listed notes
        switch (keyboardSize) {
            case 61:  // C2 to B6 (Strip 1)
                startOctave = 2;
                endOctave = 6;
                startNoteIndex = 0;  // C
                break;
            case 76:  // E1 to B7 (Strip 2)
                startOctave = 1;
                endOctave = 7;
                startNoteIndex = 4;  // E
                break;
            case 88:  // A0 to B8 (Strip 3)
                startOctave = 0;
                endOctave = 8;
                startNoteIndex = 9;  // A
                break;
            default:
                startOctave = 2;
                endOctave = 6;
                startNoteIndex = 0;
                break;
        }

        // The top octave is always listed through B, since only the lowest octave is trimmed.
        for (int octave = startOctave; octave <= endOctave; octave++) {
            for (int noteIndex = 0; noteIndex < 12; noteIndex++) {
                // Skip notes before the start of keyboard range
                if (octave == startOctave && noteIndex < startNoteIndex) {
                    continue;
                }
                String noteName = noteNames[noteIndex];
                String fullNoteName = noteName + octave;
                comboBox.addItem(fullNoteName);
            }
        }
    }

    private static void updateRootComboBox(JComboBox<String> comboBox) {
        comboBox.removeAllItems();
        
        // Fixed list of the twelve note names
        String[] notes = {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};
        
        for (String note : notes) {
            comboBox.addItem(note);
        }
        // Index -1 leaves the root unselected until the user picks one.
        comboBox.setSelectedIndex(-1);  // No initial selection
    }
    
    /**
     * Update a combo box to only show notes above the given note.
     * Used to prevent selecting split points at or below lower split points.
     *
     * @param comboBox The combo box to update (its items are replaced)
     * @param keyboardSize The keyboard size (61, 76, or 88)
     * @param aboveNote Only notes above this note will be shown (e.g., "C5")
     */
    private static void updateNoteListForComboBoxAbove(JComboBox<String> comboBox, int keyboardSize, String aboveNote) {
        comboBox.removeAllItems();
        
        String[] noteNames = {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};
        int startOctave, endOctave, startNoteIndex;
        
        // Get the keyboard range
        switch (keyboardSize) {
            case 61:
                startOctave = 2;
                endOctave = 6;
                startNoteIndex = 0;
                break;
            case 76:
                startOctave = 1;
                endOctave = 7;
                startNoteIndex = 4;
                break;
            case 88:
                startOctave = 0;
                endOctave = 8;
                startNoteIndex = 9;
                break;
            default:
                startOctave = 2;
                endOctave = 6;
                startNoteIndex = 0;
                break;
        }
        
        // Parse aboveNote into note index and octave
        // Format is like "C5", "C#5", etc.
        int aboveOctave = -1;
        int aboveNoteIndex = -1;
        
        // Sharps are matched before naturals so "C#" is not read as "C"
        String[] noteNamesToMatch = {"C#", "D#", "F#", "G#", "A#", "C", "D", "E", "F", "G", "A", "B"};
        int[] noteIndicesToMatch = {1, 3, 6, 8, 10, 0, 2, 4, 5, 7, 9, 11};
        
        for (int i = 0; i < noteNamesToMatch.length; i++) {
            if (aboveNote.startsWith(noteNamesToMatch[i])) {
                aboveNoteIndex = noteIndicesToMatch[i];
                String octaveStr = aboveNote.substring(noteNamesToMatch[i].length());
                StringBuilder digitStr = new StringBuilder();
                // Only the trailing run of digits is read as the octave, so "C#5" yields 5 and a
                // text with no trailing digits leaves aboveOctave at -1.
                for (int j = octaveStr.length() - 1; j >= 0; j--) {
                    char c = octaveStr.charAt(j);
                    if (Character.isDigit(c)) {
                        digitStr.insert(0, c);
                    } else {
                        break;
                    }
                }
                if (digitStr.length() > 0) {
                    aboveOctave = Integer.parseInt(digitStr.toString());
                }
                break;
            }
        }
        
        // An unparsed note, or one with no octave digits, falls back to the whole keyboard range
        // instead of an empty list.
        if (aboveOctave == -1 || aboveNoteIndex == -1) {
            // Could not parse, fall back to full list
            updateNoteListForComboBox(comboBox, keyboardSize);
            return;
        }
        
        // Add notes that are above the aboveNote
        for (int octave = startOctave; octave <= endOctave; octave++) {
            for (int noteIndex = 0; noteIndex < 12; noteIndex++) {
                // Skip if less than or equal to aboveNote
                if (octave < aboveOctave) {
                    continue;
                }
                if (octave == aboveOctave && noteIndex <= aboveNoteIndex) {
                    continue;
                }
                // Skip notes before the start of keyboard range
                if (octave == startOctave && noteIndex < startNoteIndex) {
                    continue;
                }
                String noteName = noteNames[noteIndex];
                String fullNoteName = noteName + octave;
                comboBox.addItem(fullNoteName);
            }
        }
    }
    
    /**
     * Fill the combo box with the notes above aboveNote and select a split point.
     * Selects fallbackNote if it is in the list, otherwise the first note.
     *
     * @param comboBox The combo box to configure
     * @param keyboardSize The keyboard size
     * @param aboveNote The note that must be below the selection
     * @param fallbackNote The note to select if it is in the list (may be null)
     */
    private static void selectSplitPointAbove(JComboBox<String> comboBox, int keyboardSize, String aboveNote, String fallbackNote) {
        // The combo box is refilled first, so fallbackNote is matched only against notes above
        // aboveNote.
        updateNoteListForComboBoxAbove(comboBox, keyboardSize, aboveNote);
        
        // Try to select the fallback note if it exists in the list
        if (fallbackNote != null) {
            for (int i = 0; i < comboBox.getItemCount(); i++) {
                if (fallbackNote.equals(comboBox.getItemAt(i))) {
                    comboBox.setSelectedItem(fallbackNote);
                    return;
                }
            }
        }
        
        // If fallback not found, just select the first available note
        if (comboBox.getItemCount() > 0) {
            comboBox.setSelectedIndex(0);
        }
    }
    
    /**
     * Apply 3-way split from UI combo boxes.
     *
     * @param split1ComboBox First split point combo box
     * @param split2ComboBox Second split point combo box
     */
    private static void applySplit3FromUi(JComboBox<String> split1ComboBox, JComboBox<String> split2ComboBox) {
        // Split mode is left unchanged unless both boxes have a selection.
        String note1 = (String) split1ComboBox.getSelectedItem();
        String note2 = (String) split2ComboBox.getSelectedItem();
        
        if (note1 != null && note2 != null) {
            controller.setSplitMode(true);
            controller.setSplitPoints(note1, note2);
        }
    }
    
    /**
     * Apply 4-way split from UI combo boxes.
     *
     * @param split1ComboBox First split point combo box
     * @param split2ComboBox Second split point combo box
     * @param split3ComboBox Third split point combo box
     */
    private static void applySplit4FromUi(JComboBox<String> split1ComboBox, JComboBox<String> split2ComboBox,
                                           JComboBox<String> split3ComboBox) {
        String note1 = (String) split1ComboBox.getSelectedItem();
        String note2 = (String) split2ComboBox.getSelectedItem();
        String note3 = (String) split3ComboBox.getSelectedItem();
        
        // All three split points must be selected, otherwise the controller is not changed.
        if (note1 != null && note2 != null && note3 != null) {
            controller.setSplitMode(true);
            controller.setSplitPoints4Parts(note1, note2, note3);
        }
    }
    
}
