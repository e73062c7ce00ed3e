package com.lorlenor.led;

import java.awt.Color;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import javax.sound.midi.Receiver;

public class PianoController implements Receiver {
    private ArduinoCommunication arduino;
    
    // Scale animate mode enum
    public enum ScaleAnimateMode {
        OFF,
        HIGHLIGHT,
        SWEEP
    }
    private float brightness;
    private boolean inverseMode;

    private int startNote = 21; // Default A (21) for 88-key standard
    private int keyboardSize = 88; // Default 88 keys
    
    // Per-effect random color toggles
    private boolean sunshineRandomNoteColor = false;
    private boolean auroraRandomNoteColor = false;
    
    // Active strip
    private int activeStrip = 1;
    private boolean cometRandomNoteColor = false;
    private Map<Integer, Color> cometPressedNotes = new HashMap<>(); // Track individual note colors
    private Set<Integer> cometReleasedNotes = new HashSet<>(); // Track which LEDs have been explicitly released
    
    // Color Wipe effect minimal state
    private boolean colorWipeRandomNoteColor = false;
    private Map<Integer, Color> colorWipePressedNotes = new HashMap<>();
    
    // Rainbow effect minimal state
    private boolean rainbowRandomNoteColor = false;
    private Map<Integer, Color> rainbowPressedNotes = new HashMap<>();
    
    // Tetris effect minimal state
    private boolean tetrisRandomNoteColor = false;
    private Map<Integer, Color> tetrisPressedNotes = new HashMap<>();
    
    // Supernova effect minimal state
    private boolean supernovaRandomNoteColor = false;
    private Map<Integer, Color> supernovaPressedNotes = new HashMap<>();
    
    // Glass Fade effect minimal state
    private boolean glassFadeRandomNoteColor = false;
    private Map<Integer, Color> glassFadePressedNotes = new HashMap<>();
    
    // Radar effect minimal state
    private boolean radarRandomNoteColor = false;
    private Map<Integer, Color> radarPressedNotes = new HashMap<>();
    
    // Rain effect minimal state
    private boolean rainRandomNoteColor = false;
    private Map<Integer, Color> rainPressedNotes = new HashMap<>();
    private Map<Integer, Color> sunshinePressedNotes = new HashMap<>();
    private Map<Integer, Color> auroraPressedNotes = new HashMap<>();
    private Set<Integer> rainReleasedNotes = new HashSet<>(); // Track which LEDs have been explicitly released
    
    // Fire effect minimal state
    private boolean fireRandomNoteColor = false;
    private Map<Integer, Color> firePressedNotes = new HashMap<>();
    private Set<Integer> fireReleasedNotes = new HashSet<>();
    
    // Coral effect minimal state
    private boolean coralRandomNoteColor = false;
    private Map<Integer, Color> coralPressedNotes = new HashMap<>();
    private Set<Integer> coralReleasedNotes = new HashSet<>();
    
    // Split mode variables
    private boolean splitMode = false;
    private int splitNote = -1;
    private int splitNote1 = -1; // For 3-part and 4-part split
    private int splitNote2 = -1; // For 3-part and 4-part split
    private int splitNote3 = -1; // For 4-part split
    private int numSplitParts = 2; // 2, 3, or 4
    private Color[] splitColors = {Color.BLUE, Color.RED, Color.GREEN, Color.YELLOW};
    private float splitBrightness = 0.5f;
    private boolean splitRandomColor = false;
    private boolean showSplitRange = false; // Show split colors when not playing
    
    // Active split notes, keyed by LED index
    private final Map<Integer, Color> splitPressedNotes = new HashMap<>();
    
    // Scale animate mode settings
    private ScaleAnimateMode splitAnimateMode = ScaleAnimateMode.OFF;

    public void setSplitPoints(String note1Name, String note2Name) {
        int n1 = getNoteNumber(note1Name);
        int n2 = getNoteNumber(note2Name);
        // Split points must ascend strictly, and equal notes are rejected too. The stored split
        // values are left untouched when the check fails.
        if (n1 >= n2) {
            System.out.println("Invalid 3-part split: " + note1Name + " must be lower than " + note2Name);
            return;
        }
        // The single 2-part split note is reset along with the others, so only the 3-part points
        // are set after this call.
        clearSplitValues(); // Clear previous split values
        this.splitNote1 = n1;
        this.splitNote2 = n2;
        this.numSplitParts = 3;
        // Pressed-note entries were colored for the old layout, so they are dropped when the split
        // points change.
        synchronized (splitPressedNotes) {
            splitPressedNotes.clear();
        }

        if (splitMode) {
            updateSplitColors();
        }
    }

    public void setSplitPoints4Parts(String note1Name, String note2Name, String note3Name) {
        int n1 = getNoteNumber(note1Name);
        int n2 = getNoteNumber(note2Name);
        int n3 = getNoteNumber(note3Name);
        // All three points must ascend strictly. Any equal or out-of-order pair rejects the whole
        // call with no change made.
        if (n1 >= n2 || n2 >= n3) {
            System.out.println("Invalid 4-part split: split points must ascend left to right");
            return;
        }
        clearSplitValues();
        this.splitNote1 = n1;
        this.splitNote2 = n2;
        this.splitNote3 = n3;
        this.numSplitParts = 4;
        synchronized (splitPressedNotes) {
            splitPressedNotes.clear();
        }

        if (splitMode) {
            updateSplitColors();
        }
    }

    public void setSplitPartColor(int partIndex, Color color) {
        // An index outside 0 to 3 is ignored without a message.
        if (partIndex >= 0 && partIndex < splitColors.length) {
            splitColors[partIndex] = color;
            if (splitMode) {
                updateSplitColors();
            }
        }
    }

    public void setSplitBrightness(float brightness) {
        this.splitBrightness = brightness;
        if (splitMode) {
            updateSplitColors();
        }
    }

    public void setSplitRandomColor(boolean random) {
        this.splitRandomColor = random;
        if (splitMode) {
            updateSplitColors();
        }
    }

    public void clearSplit() {
        // The animation thread is stopped before state is cleared and LEDs are blanked, so it
        // cannot redraw after the clear.
        stopSplitAnimationThread();
        this.splitMode = false;
        clearSplitValues();
        // Part count goes back to 2, but splitNote is now -1. getSplitRangeColorForNote returns
        // null until a new 2-part split point is set.
        this.numSplitParts = 2; // Reset to default
        synchronized (splitPressedNotes) {
            splitPressedNotes.clear();
        }
        // Clear LEDs immediately when turning off split
        clearLEDs();
    }

    private void clearSplitValues() {
        this.splitNote = -1;
        this.splitNote1 = -1;
        this.splitNote2 = -1;
        this.splitNote3 = -1;
    }

    private void updateSplitColors() {
        if (!splitMode) return;
        
        // Restart animation thread if scale animate is enabled and valid split points exist
        if (isSplitAnimating() && hasValidSplitPoints()) {
            startSplitAnimationThread();
        } else if (showSplitRange && hasValidSplitPoints()) {
            // Update the full LED range to show new split colors
            updateSplitRangeDisplay();
        } else if (!isSplitAnimating()) {
            // Clear LEDs only if scale animate is not running
            // The animation thread will handle the display if it's running
            clearLEDs();
        }
    }

    public void setShowSplitRange(boolean show) {
        this.showSplitRange = show;
        if (!show) {
            // If split-range is turned off, clear all manual notes
            synchronized (splitPressedNotes) {
                splitPressedNotes.clear();
            }
        }
        
        // Update the display immediately when split-range toggle changes
        if (splitMode && (numSplitParts == 2 || numSplitParts == 3 || numSplitParts == 4)) {
            if (show) {
                updateSplitRangeDisplay();
            } else {
                clearLEDs();
            }
        }
    }

    public boolean isShowSplitRange() {
        return showSplitRange;
    }

    /**
     * Each part covers notes below its upper split point, and a note equal to a split point
     * belongs to the higher part. For example, with splitNote = 60, note 59 takes color 0 and note
     * 60 takes color 1. Returns null when the needed points are unset or the part count is not 2
     * to 4.
     */
    private Color getSplitRangeColorForNote(int note) {
        if (numSplitParts == 2) {
            if (splitNote == -1) return null; // No split point defined
            return (note < splitNote) ? splitColors[0] : splitColors[1];
        } else if (numSplitParts == 3) {
            if (splitNote1 == -1 || splitNote2 == -1) return null; // No split points defined
            if (note < splitNote1) return splitColors[0];
            if (note < splitNote2) return splitColors[1];
            return splitColors[2];
        } else if (numSplitParts == 4) {
            if (splitNote1 == -1 || splitNote2 == -1 || splitNote3 == -1) return null; // No split points defined
            if (note < splitNote1) return splitColors[0];
            if (note < splitNote2) return splitColors[1];
            if (note < splitNote3) return splitColors[2];
            return splitColors[3];
        }
        return null;
    }

    private Color getSplitNoteColorForPlaying(int note) {
        Color rangeColor = getSplitRangeColorForNote(note);
        if (rangeColor == null) {
            // This fallback comes before the random check, so with no valid split a played note is
            // blue even when random color is on.
            return Color.BLUE; // Default fallback if no valid split range or invalid part count
        }
        
        if (splitRandomColor) {
            return getRandomSplitColor();
        } else {
            return rangeColor;
        }
    }
    
    /**
     * Maps an LED index back to the nearest MIDI note. Split-range painting uses it to choose a
     * color for every LED, including LEDs that sit between keys.
     */
    private int estimateMidiNoteForLedIndex(int ledIndex) {
        // Strip 1: direct 1:1 mapping
        if (activeStrip == 1) {
            // On strip 1, LED index and key offset match one to one. In inverse mode the offset is
            // mirrored, so LED 0 maps to the highest key.
            int relative = inverseMode ? (keyboardSize - 1 - ledIndex) : ledIndex;
            relative = Math.max(0, Math.min(relative, keyboardSize - 1));
            return startNote + relative;
        }
        // Other strips: scale by the LED spacing, then invert if needed
        float ledSpacing;
        switch (keyboardSize) {
            case 61:
                // With 61 keys, LEDs 0 to 119 cover keys 0 to 60, since 119 / 60 = 1.98333.
                ledSpacing = 1.9833333f;
                break;
            case 76:
                // With 76 keys, 149 LEDs cover 75 key gaps, so key 75 lands on LED 149.
                ledSpacing = 149f / 75f;
                break;
            case 88:
            // Any keyboard size that is not 61 or 76 falls back to the 88-key spacing of 2.0.
            default:
                ledSpacing = 2.0f;
                break;
        }
        // Non-first strips carry about two LEDs per key, so the LED index is divided by the
        // spacing and rounded. On an 88-key board, LED 37 gives 37 / 2.0 = 18.5, which Math.round
        // turns into key 19 above startNote.
        int relative = Math.round(ledIndex / ledSpacing);
        // Inversion is applied after scaling, so it mirrors the key number and not the LED index.
        // With 88 keys, relative 19 becomes 88 - 1 - 19 = 68.
        if (inverseMode) relative = keyboardSize - 1 - relative;
        // The clamp keeps LEDs past either end of the keyboard on the first or last key, so the
        // result always stays within startNote through startNote + keyboardSize - 1.
        relative = Math.max(0, Math.min(relative, keyboardSize - 1));
        return startNote + relative;
    }

    // Fill ONLY the LEDs inside the piano keyboard range, clearing others
    private void fillSplitRangeColorsOnly(Color[] ledStates) {
        // Calculate final brightness for split colors
        float finalBrightness = splitBrightness * brightness;
        
        // FIRST: Clear ALL LEDs on the strip (including around the keyboard)
        Arrays.fill(ledStates, Color.BLACK);

        int firstKeyLed = calculateLedIndex(startNote);
        // Either end of the keyboard may map to the lower LED index, depending on inverse mode.
        // Taking the min and max keeps the loop ascending both ways.
        int lastKeyLed = calculateLedIndex(startNote + keyboardSize - 1);
        int rangeStart = Math.min(firstKeyLed, lastKeyLed);
        int rangeEnd = Math.max(firstKeyLed, lastKeyLed);

        // SECOND: Fill ONLY the keyboard LED range with split colors
        for (int ledIdx = rangeStart; ledIdx <= rangeEnd && ledIdx < ledStates.length; ledIdx++) {
            int midiNote = estimateMidiNoteForLedIndex(ledIdx);
            Color rangeColor = getSplitRangeColorForNote(midiNote);
            
            // A null range color means no split point is set for the current part count. That LED
            // stays black instead of being painted.
            if (rangeColor != null) {
                ledStates[ledIdx] = applyBrightness(rangeColor, finalBrightness);
            }
        }
    }

    // Fill current LED state array with split-range colors for all LEDs in keyboard range, then overlay any pressed notes
    private void fillSplitRangeLedStates(Color[] ledStates) {
        // The order matters: range colors are drawn first and then pressed notes on top. Reversing
        // the two calls would hide played notes.
        fillSplitRangeColorsOnly(ledStates);
        preserveSplitPressedNotesOverlay(ledStates);
    }

    // Display the split range colors when split-range is ON and not playing
    private void updateSplitRangeDisplay() {
        if (!splitMode || !hasValidSplitPoints()) return;

        // If Scale Animate is ON, do nothing here. The animation thread handles the LED updates.
        if (isSplitAnimating()) {
            return;
        }
        
        // Scale Animate is OFF: draw the static split range
        synchronized (arduino) {
            Color[] ledStates = new Color[getLedCount()];
            fillSplitRangeLedStates(ledStates);
            arduino.sendLEDData(ledStates);
        }
    }

    // Overlay any currently pressed notes for split mode on top of an LED state array
    private void preserveSplitPressedNotesOverlay(Color[] ledStates) {
        synchronized (splitPressedNotes) {
            for (Map.Entry<Integer, Color> entry : splitPressedNotes.entrySet()) {
                int idx = entry.getKey();
                // Keys are LED indices. Entries outside the array are skipped, so a pressed note
                // recorded for a longer strip is ignored instead of throwing.
                if (idx >= 0 && idx < ledStates.length) {
                    ledStates[idx] = entry.getValue();
                }
            }
        }
    }


// Helper methods for the split animation

private int[] getSplitKeyboardLedRange() {
    int firstKeyLed = calculateLedIndex(startNote);
    int lastKeyLed = calculateLedIndex(startNote + keyboardSize - 1);
    return new int[]{Math.min(firstKeyLed, lastKeyLed), Math.max(firstKeyLed, lastKeyLed)};
}



private Color[] buildStaticSplitLedStates() {
    Color[] ledStates = new Color[getLedCount()];
    fillSplitRangeColorsOnly(ledStates);
    return ledStates;
}

private Color[] buildAnimatedSplitLedStates(int sweepPos) {
    int ledCount = getLedCount();
    Color[] ledStates = new Color[ledCount];
    Arrays.fill(ledStates, Color.BLACK);
    
    // Without valid split points only the pressed notes show, over black.
    if (!hasValidSplitPoints()) {
        preserveSplitPressedNotesOverlay(ledStates);
        return ledStates;
    }

    int[] range = getSplitKeyboardLedRange();
    int rangeStart = range[0];
    int rangeEnd = range[1];
    float finalBrightness = splitBrightness * brightness;
    
    // SWEEP works on one LED only and returns early. Every other animate mode falls through to the
    // block gradient below.
    if (splitAnimateMode == ScaleAnimateMode.SWEEP) {
        // With the split range shown, start with static split colors then black out the sweep position
        if (showSplitRange) {
            // This swaps in a freshly built array, so the black fill done above is discarded on
            // this path.
            ledStates = buildStaticSplitLedStates(); // Start with static colors as base
            // Black out only the current position
            if (sweepPos >= 0 && sweepPos < ledStates.length) {
                ledStates[sweepPos] = Color.BLACK;
            }
        } else {
            // Without the split range, light only the sweep position
            if (sweepPos >= rangeStart && sweepPos <= rangeEnd && sweepPos < ledCount) {
                int midiNote = estimateMidiNoteForLedIndex(sweepPos);
                Color baseColor = getSplitRangeColorForNote(midiNote);
                if (baseColor != null) {
                    ledStates[sweepPos] = applyBrightness(baseColor, finalBrightness);
                }
            }
        }
        // Pressed notes are drawn last in every mode, so they always cover the animation at their
        // LED.
        preserveSplitPressedNotesOverlay(ledStates);
        return ledStates;
    }

    // Other modes: light up the block around sweepPos
    for (int ledIdx = rangeStart; ledIdx <= rangeEnd && ledIdx < ledCount; ledIdx++) {
        int midiNote = estimateMidiNoteForLedIndex(ledIdx);
        Color baseColor = getSplitRangeColorForNote(midiNote);
        
        if (baseColor != null) {
            // This is a block effect rather than a single point. LEDs within 12 of sweepPos get a
            // linear falloff: a distance of 6 gives 1 - 6/12 = 0.5, and 12 or more gives 0.
            float dist = Math.abs(ledIdx - sweepPos);
            // The waveFactor creates a gradient that is brightest in the center of the block and fades at the edges.
            float waveFactor = Math.max(0, 1 - (dist / 12f));

            // Only draw if there's a block of color here.
            if (showSplitRange || waveFactor > 0) {
                float multiplier;
                if (showSplitRange) {
                    // With the background shown, the block should be brighter than the background.
                    // The background keeps 30% brightness and the block scales up to 100%.
                    multiplier = 0.3f + (waveFactor * 0.7f); // Scale from 30% to 100%
                } else {
                    // Without background, just use the wave factor.
                    multiplier = waveFactor;
                }

                Color finalColor = applyBrightness(baseColor, finalBrightness * multiplier);
                ledStates[ledIdx] = finalColor;
            }
        }
    }
    preserveSplitPressedNotesOverlay(ledStates);
    return ledStates;
}

// Helper to generate a visually opposite color
private Color getOppositeColor(Color color) {
    // Opposite should be 255 - current channel
    return new Color(255 - color.getRed(), 255 - color.getGreen(), 255 - color.getBlue());
}

    // Helper method to preserve comet note colors
    private void preserveCometPressedNotes(Color[] colors) {
        // Only the pressed map is locked here. The released set is read under the same lock but
        // has no lock of its own.
        synchronized (cometPressedNotes) {
            for (int i = 0; i < colors.length; i++) {
                if (cometPressedNotes.containsKey(i)) {
                    // This is a pressed comet note - preserve its stored color
                    Color noteColor = cometPressedNotes.get(i);
                    // In random mode the hue advances on every redraw. The stored color is
                    // replaced, so the shift builds up frame by frame while the key is held.
                    if (cometRandomNoteColor) {
                        // Random color: cycle hue for pressed notes too
                        Color cycled = cycleHue(noteColor);
                        cometPressedNotes.put(i, cycled);
                        noteColor = cycled;
                    }
                    // Pressed notes are faded by the same 0.3 factor in every effect.
                    colors[i] = fadeColor(noteColor, 0.3f); // Keep note visible but faded
                    System.out.println("Comet: Preserving note at LED " + i + " with color " + noteColor);
                } else if (cometReleasedNotes.contains(i)) {
                    // This note has been explicitly released - keep it cleared
                    colors[i] = Color.BLACK;
                    System.out.println("Comet: Keeping LED " + i + " cleared (released note)");
                }
            }
        }
    }
    
    // Helper method to clean up released notes set
    private void cleanupCometReleasedNotes() {
        // Clear released notes that are no longer active to prevent memory buildup
        if (cometReleasedNotes.size() > 10) { // Arbitrary threshold
            cometReleasedNotes.clear();
            System.out.println("Comet: Cleaned up released notes set");
        }
    }
   
    // Helper method to preserve rain note colors
    private void preserveRainPressedNotes(Color[] colors) {
        synchronized (rainPressedNotes) {
            for (int i = 0; i < colors.length; i++) {
                if (rainPressedNotes.containsKey(i)) {
                    // This is a pressed rain note - preserve its stored color
                    Color noteColor = rainPressedNotes.get(i);
                    if (rainRandomNoteColor) {
                        // Random color: cycle hue for pressed notes too
                        Color cycled = cycleHue(noteColor);
                        rainPressedNotes.put(i, cycled);
                        noteColor = cycled;
                    }
                    colors[i] = fadeColor(noteColor, 0.3f); // Keep note visible but faded
                    System.out.println("Rain: Preserving note at LED " + i + " with color " + noteColor);
                } else if (rainReleasedNotes.contains(i)) {
                    // This note has been explicitly released - keep it cleared
                    colors[i] = Color.BLACK;
                    System.out.println("Rain: Keeping LED " + i + " cleared (released note)");
                }
            }
        }
    }
    
    // Helper method to clean up released notes set
    private void cleanupRainReleasedNotes() {
        // Clear released notes that are no longer active to prevent memory buildup
        if (rainReleasedNotes.size() > 10) { // Arbitrary threshold
            rainReleasedNotes.clear();
            System.out.println("Rain: Cleaned up released notes set");
        }
    }

    private void preserveSunshinePressedNotes(Color[] colors) {
        // The hue is advanced in place on each call, like the comet helper does.
        synchronized (sunshinePressedNotes) {
            for (int i = 0; i < colors.length; i++) {
                if (sunshinePressedNotes.containsKey(i)) {
                    Color noteColor = sunshinePressedNotes.get(i);
                    if (sunshineRandomNoteColor) {
                        Color cycled = cycleHue(noteColor);
                        sunshinePressedNotes.put(i, cycled);
                        noteColor = cycled;
                    }
                    // Sunshine keeps no released set, so only pressed LEDs are changed.
                    colors[i] = fadeColor(noteColor, 0.3f); // Keep note visible but faded
                }
            }
        }
    }

    private void preserveAuroraPressedNotes(Color[] colors) {
        synchronized (auroraPressedNotes) {
            for (int i = 0; i < colors.length; i++) {
                if (auroraPressedNotes.containsKey(i)) {
                    Color noteColor = auroraPressedNotes.get(i);
                    if (auroraRandomNoteColor) {
                        Color cycled = cycleHue(noteColor);
                        auroraPressedNotes.put(i, cycled);
                        noteColor = cycled;
                    }
                    // Aurora keeps no released set, so only pressed LEDs are changed.
                    colors[i] = fadeColor(noteColor, 0.3f); // Keep note visible but faded
                }
            }
        }
    }

    // Helper method to preserve fire note colors
    private void preserveFirePressedNotes(Color[] colors) {
        synchronized (firePressedNotes) {
            for (int i = 0; i < colors.length; i++) {
                if (firePressedNotes.containsKey(i)) {
                    // This is a pressed fire note - preserve its stored color
                    Color noteColor = firePressedNotes.get(i);
                    if (fireRandomNoteColor) {
                        // Random color: cycle hue for pressed notes too
                        Color cycled = cycleHue(noteColor);
                        firePressedNotes.put(i, cycled);
                        noteColor = cycled;
                    }
                    colors[i] = fadeColor(noteColor, 0.3f); // Keep note visible but faded
                    System.out.println("Fire: Preserving note at LED " + i + " with color " + noteColor);
                } else if (fireReleasedNotes.contains(i)) {
                    // This note has been explicitly released - keep it cleared
                    colors[i] = Color.BLACK;
                    System.out.println("Fire: Keeping LED " + i + " cleared (released note)");
                }
            }
        }
    }
    
    // Helper method to clean up fire released notes set
    private void cleanupFireReleasedNotes() {
        // Clear released notes that are no longer active to prevent memory buildup
        if (fireReleasedNotes.size() > 10) { // Arbitrary threshold
            fireReleasedNotes.clear();
            System.out.println("Fire: Cleaned up released notes set");
        }
    }
    
    // Helper method to preserve coral pressed notes
    private void preserveCoralPressedNotes(Color[] colors) {
        synchronized (coralPressedNotes) {
            for (int i = 0; i < colors.length; i++) {
                if (coralPressedNotes.containsKey(i)) {
                    // This note is currently pressed - preserve its color
                    Color noteColor = coralPressedNotes.get(i);
                    if (coralRandomNoteColor) {
                        // Random color: cycle hue for pressed notes too
                        Color cycled = cycleHue(noteColor);
                        coralPressedNotes.put(i, cycled);
                        noteColor = cycled;
                    }
                    // Keep note visible (slightly dimmed to distinguish from wave)
                    colors[i] = fadeColor(noteColor, 0.3f);
                    System.out.println("Coral: Preserving note at LED " + i + " with color " + noteColor);
                } else if (coralReleasedNotes.contains(i)) {
                    // This note has been explicitly released - keep it cleared
                    colors[i] = Color.BLACK;
                    System.out.println("Coral: Keeping LED " + i + " cleared (released note)");
                }
            }
        }
    }

    // Helper method to preserve color wipe pressed notes
    private void preserveColorWipePressedNotes(Color[] colors) {
        synchronized (colorWipePressedNotes) {
            // These effects go through the map entries instead of every LED. The bounds check
            // skips entries outside the array.
            if (colorWipePressedNotes.isEmpty()) return;
            for (Map.Entry<Integer, Color> entry : colorWipePressedNotes.entrySet()) {
                int ledIndex = entry.getKey();
                if (ledIndex < 0 || ledIndex >= colors.length) continue;
                Color noteColor = entry.getValue();
                if (colorWipeRandomNoteColor) {
                    Color cycled = cycleHue(noteColor);
                    // The new hue is written back through the entry, which is allowed while
                    // iterating because it changes no keys.
                    entry.setValue(cycled);
                    noteColor = cycled;
                }
                colors[ledIndex] = fadeColor(noteColor, 0.3f);
            }
        }
    }

    // Helper method to preserve rainbow pressed notes
    private void preserveRainbowPressedNotes(Color[] colors) {
        synchronized (rainbowPressedNotes) {
            if (rainbowPressedNotes.isEmpty()) return;
            for (Map.Entry<Integer, Color> entry : rainbowPressedNotes.entrySet()) {
                int ledIndex = entry.getKey();
                if (ledIndex < 0 || ledIndex >= colors.length) continue;
                Color noteColor = entry.getValue();
                if (rainbowRandomNoteColor) {
                    Color cycled = cycleHue(noteColor);
                    entry.setValue(cycled);
                    noteColor = cycled;
                }
                colors[ledIndex] = fadeColor(noteColor, 0.3f);
            }
        }
    }

    // Helper method to preserve tetris pressed notes
    private void preserveTetrisPressedNotes(Color[] colors) {
        synchronized (tetrisPressedNotes) {
            if (tetrisPressedNotes.isEmpty()) return;
            for (Map.Entry<Integer, Color> entry : tetrisPressedNotes.entrySet()) {
                int ledIndex = entry.getKey();
                if (ledIndex < 0 || ledIndex >= colors.length) continue;
                Color noteColor = entry.getValue();
                if (tetrisRandomNoteColor) {
                    Color cycled = cycleHue(noteColor);
                    entry.setValue(cycled);
                    noteColor = cycled;
                }
                colors[ledIndex] = fadeColor(noteColor, 0.3f);
            }
        }
    }

    // Helper method to preserve supernova pressed notes
    private void preserveSupernovaPressedNotes(Color[] colors) {
        synchronized (supernovaPressedNotes) {
            if (supernovaPressedNotes.isEmpty()) return;
            for (Map.Entry<Integer, Color> entry : supernovaPressedNotes.entrySet()) {
                int ledIndex = entry.getKey();
                if (ledIndex < 0 || ledIndex >= colors.length) continue;
                Color noteColor = entry.getValue();
                if (supernovaRandomNoteColor) {
                    Color cycled = cycleHue(noteColor);
                    entry.setValue(cycled);
                    noteColor = cycled;
                }
                colors[ledIndex] = fadeColor(noteColor, 0.3f);
            }
        }
    }

    // Helper method to preserve glass fade pressed notes
    private void preserveGlassFadePressedNotes(Color[] colors) {
        synchronized (glassFadePressedNotes) {
            if (glassFadePressedNotes.isEmpty()) return;
            for (Map.Entry<Integer, Color> entry : glassFadePressedNotes.entrySet()) {
                int ledIndex = entry.getKey();
                if (ledIndex < 0 || ledIndex >= colors.length) continue;
                Color noteColor = entry.getValue();
                if (glassFadeRandomNoteColor) {
                    Color cycled = cycleHue(noteColor);
                    entry.setValue(cycled);
                    noteColor = cycled;
                }
                colors[ledIndex] = fadeColor(noteColor, 0.3f);
            }
        }
    }

    // Helper method to preserve radar pressed notes
    private void preserveRadarPressedNotes(Color[] colors) {
        synchronized (radarPressedNotes) {
            if (radarPressedNotes.isEmpty()) return;
            for (Map.Entry<Integer, Color> entry : radarPressedNotes.entrySet()) {
                int ledIndex = entry.getKey();
                if (ledIndex < 0 || ledIndex >= colors.length) continue;
                Color noteColor = entry.getValue();
                if (radarRandomNoteColor) {
                    Color cycled = cycleHue(noteColor);
                    entry.setValue(cycled);
                    noteColor = cycled;
                }
                colors[ledIndex] = fadeColor(noteColor, 0.3f);
            }
        }
    }
    
    // Helper method to clean up coral released notes set
    private void cleanupCoralReleasedNotes() {
        // Clear released notes that are no longer active to prevent memory buildup
        if (coralReleasedNotes.size() > 10) { // Arbitrary threshold
            coralReleasedNotes.clear();
            System.out.println("Coral: Cleaned up released notes set");
        }
    }
    
    public interface FindModeListener {
        void onFindModeChanged(boolean isActive);
    }
}
