package com.lorlenor.led;

import java.awt.Color;
import java.util.Arrays;
import javax.sound.midi.Receiver;

public class PianoController implements Receiver {
    // Listener interface for find mode changes
    public interface FindModeListener {
        void onFindModeChanged(boolean active);
    }

    // Helper method to cycle through hues
    private Color cycleHue(Color baseColor) {
        // Convert base color to HSB
        float[] hsb = Color.RGBtoHSB(
                baseColor.getRed(),
                baseColor.getGreen(),
                baseColor.getBlue(),
                null);

        // Get hue and normalize around color wheel
        float hue = hsb[0];
        float saturation = hsb[1];

        // Increment hue (0-1 range represents full color wheel)
        // Small increments make transitions smooth
        hue = (hue + 0.01f) % 1.0f;
        if (hue < 0)
            hue += 1.0f;

        // Convert back to RGB
        return Color.getHSBColor(hue, saturation, 1.0f);
    }

    // Listener field
    private FindModeListener findModeListener;
    private boolean scaleHideNotes = false; // Default: show scale notes
    private boolean scaleSwapColors = false; // Default: root note uses base color
    private boolean chordHideNotes = false;
    private boolean chordSwapColors = false;

    private float brightness;
    private boolean randomColorMode; // Default to false (normal mode, no random colors)
    private boolean findModeActive = false;
    private boolean chordFindMode = false;
    private int startNote = 21; // A0 - Default for 88-key keyboard
    private String currentMode = "DEFAULT";
    private int keyboardSize = 88; // Default keyboard size

    private Thread backlightThread;

    // Additional fields for note finding mode
    private boolean isNoteFindingMode = false;

    private int[] currentScaleNotes; // 1 for notes in scale, 0 for others
    private int rootNote = -1;
    private int currentRootNote = -1;

    /// Scale Note Color Customization
    private Color baseNoteColor = Color.GREEN; // Default base note color
    private Color scaleNoteColor = new Color(255, 255, 0); // Default scale note color (yellow)
    private float scaleBrightness = 0.5f; // Default brightness for scale notes

    private String currentKey;
    private String currentScale;
    // Root note color customization
    private Color rootNoteColor = Color.CYAN;

    /// Chord Highlighting Color Customization
    private Color chordNoteColor = new Color(153, 0, 204); // Default chord note color (purple)
    private float rootNoteBrightness = 0.5f;
    private float chordNoteBrightness = 0.5f;

    // Method to set a listener
    public void setFindModeListener(FindModeListener listener) {
        this.findModeListener = listener;
    }

    // Method to toggle find mode
    public void toggleFindMode(String key, String scale) {
        // If already in find mode, turn it off
        if (findModeActive) {
            // Both flags are cleared before clearNoteFindingMode, so the listener below receives
            // false.
            findModeActive = false;
            findScalebuttonPressed = false;
            clearNoteFindingMode();
        } else {
            // Turn on find mode
            findScalebuttonPressed = true;
            // findScale sets findModeActive to true, and that value is what the listener is
            // notified with afterwards.
            findScale(key, scale);
        }

        // Notify listener of change
        if (findModeListener != null) {
            findModeListener.onFindModeChanged(findModeActive);
        }
    }

    private boolean findScalebuttonPressed = false;

    public void findScale(String key, String scale) {
        findScale(key, scale, false);
    }

    public String getCurrentKey() {
        return currentKey;
    }

    public String getCurrentScale() {
        return currentScale;
    }

    public void setCurrentKey(String key) {
        this.currentKey = key;
    }

    public void setCurrentScale(String scale) {
        this.currentScale = scale;
    }

    /**
     * Sets the root note color and refreshes the LEDs through the brightness setting.
     * 
     * @param color The base color for root notes
     */
    public void setRootNoteColor(Color color) {
        this.rootNoteColor = color;
        // Trigger an immediate update to reflect the new color
        setBrightness((int) (this.brightness * 200));
    }

    public void setRootNoteBrightness(float brightness) {
        this.rootNoteBrightness = brightness;
        // Trigger an immediate update to reflect the new brightness
        setBrightness((int) (this.brightness * 200));
    }

    public void setChordNoteBrightness(float brightness) {
        this.chordNoteBrightness = brightness;
        // Trigger an immediate update to reflect the new brightness
        setBrightness((int) (this.brightness * 200));
    }

    public void setBaseNoteColor(Color color) {
        // Changes are made while holding the arduino lock, so a colour change and the redraw it
        // triggers are not interleaved with other LED writes that lock the same object.
        synchronized (arduino) {
            this.baseNoteColor = color;
            // Unlike setScaleNoteColor, this redraw does not require isNoteFindingMode. It only
            // needs an active scale array.
            if (currentScaleNotes != null && !isScaleAnimating()) {
                updateScaleColors();
            }
        }
    }

    public void setScaleNoteColor(Color color) {
        synchronized (arduino) {
            this.scaleNoteColor = color;
            if (isNoteFindingMode && currentScaleNotes != null && !isScaleAnimating()) {
                updateScaleColors();
            }
        }
    }

    public void setScaleBrightness(float brightness) {
        synchronized (arduino) {
            this.scaleBrightness = brightness;
            if (isNoteFindingMode && currentScaleNotes != null && !isScaleAnimating()) {
                updateScaleColors();
            }
        }
    }

    // The color a scale note rests on. Swap flips
    // which color root vs non-root uses.
    private Color restingScaleColor(boolean isRoot) {
        // Swapping exchanges the two colours between roles. With the defaults, the root becomes
        // yellow and the other scale notes green.
        if (scaleSwapColors) {
            return isRoot ? scaleNoteColor : baseNoteColor;
        }
        return isRoot ? baseNoteColor : scaleNoteColor;
    }

    private Color restingChordColor(boolean isRoot) {
        if (chordSwapColors) {
            // With swap on, the root takes chordNoteColor and the other chord notes take
            // rootNoteColor.
            return isRoot ? chordNoteColor : rootNoteColor;
        }
        return isRoot ? rootNoteColor : chordNoteColor;
    }

    public void updateScaleColors() {
        if (currentScaleNotes == null)
            return;

        // Leave the LEDs to the scale animation while it runs.
        if (isScaleAnimating())
            return;

        // Slots are counted by getMaxLEDsForKeyboardSize rather than keyboardSize, so every slot
        // starts BLACK and any LED not overwritten below is sent as off instead of null.
        Color[] ledStates = new Color[getMaxLEDsForKeyboardSize(keyboardSize)];
        java.util.Arrays.fill(ledStates, Color.BLACK);

        // Only notes on the keyboard are visited, startNote through startNote + keyboardSize - 1.
        // With the defaults 21 and 88 that is 21 to 108. currentScaleNotes has 127 entries (0 to
        // 126), so startNote + keyboardSize must stay at or below 127.
        for (int note = startNote; note < startNote + keyboardSize; note++) {
            if (currentScaleNotes[note] == 1) {
                int ledIndex = calculateLedIndex(note);
                // Root detection: the note's pitch class matches the current root note.
                boolean isRoot = (note % 12) == currentRootNote;

                if (!scaleHideNotes) {
                    // Slot the note's configured color into its role.
                    Color noteColor = restingScaleColor(isRoot);
                    float noteBrightness = isRoot ? rootNoteBrightness : scaleBrightness;

                    // The stored root or scale brightness is multiplied by the global brightness.
                    // For example 0.5 * 0.8 gives the LED 40% strength.
                    ledStates[ledIndex] = applyBrightness(noteColor, noteBrightness * brightness);
                }
            }
        }
        arduino.sendLEDData(ledStates);
    }

    /**
     * Sets the current key and scale for note finding mode.
     * 
     * @param key   The musical key
     * @param scale The scale type
     */
    public void findScale(String key, String scale, boolean highlightRoot) {
        // Interrupting the backlight thread keeps it from writing LEDs over the scale display that
        // follows.
        if (backlightThread != null) {
            backlightThread.interrupt();
        }

        // Set flags to indicate we're in note finding mode
        currentMode = "FIND";
        randomColorMode = false;
        isNoteFindingMode = true;
        findModeActive = true;
        findScalebuttonPressed = true; // Set this to true when find button is pressed

        // Store current key and scale
        this.currentKey = key;
        this.currentScale = scale;

        // Initialize scale notes array
        currentScaleNotes = new int[127]; // MIDI note range

        // Get root note number and set currentRootNote
        int rootNoteValue;
        switch (key) {
            case "C":
                rootNoteValue = 0;
                break;
            case "C#/Db":
                rootNoteValue = 1;
                break;
            case "D":
                rootNoteValue = 2;
                break;
            case "D#/Eb":
                rootNoteValue = 3;
                break;
            case "E":
                rootNoteValue = 4;
                break;
            case "F":
                rootNoteValue = 5;
                break;
            case "F#/Gb":
                rootNoteValue = 6;
                break;
            case "G":
                rootNoteValue = 7;
                break;
            case "G#/Ab":
                rootNoteValue = 8;
                break;
            case "A":
                rootNoteValue = 9;
                break;
            case "A#/Bb":
                rootNoteValue = 10;
                break;
            case "B":
                rootNoteValue = 11;
                break;
            // An unrecognised key falls back to C (0) rather than failing, so a bad key string
            // still shows a scale.
            default:
                rootNoteValue = 0;
        }

        // Set the current root note
        this.currentRootNote = rootNoteValue;

        // Get the interval pattern for the scale type
        int[] scalePattern = getScalePattern(scale);

        // Prepare LED output array
        Color[] ledStates = new Color[getMaxLEDsForKeyboardSize(keyboardSize)];
        java.util.Arrays.fill(ledStates, Color.BLACK);

        // Iterate through octaves to find all occurrences of the scale
        for (int octave = 0; octave <= 8; octave++) {
            for (int scaleDegree : scalePattern) {
                // Calculate the rawNote with octave adjustment
                int rawNote = rootNoteValue + scaleDegree + (octave * 12);

                // Check if the note is within the valid MIDI range
                if (rawNote >= 0 && rawNote < 127) {
                    currentScaleNotes[rawNote] = 1; // Mark note as in scale

                    // Check if the note is within our keyboard range
                    if (rawNote >= startNote && rawNote <= 108) { // 108 is C8, upper limit of 88-key keyboard

                        // Root detection: the note is a whole number of octaves above the root
                        boolean isRoot = ((rawNote - rootNoteValue) % 12 == 0);

                        // Determine LED index
                        int pianoLedIndex = calculateLedIndex(rawNote);

                        if (!scaleHideNotes) {
                            // Slot the note's configured color into its role.
                            Color noteColor = restingScaleColor(isRoot);
                            float noteBrightness = isRoot ? rootNoteBrightness : scaleBrightness;

                            // Apply to LED state
                            ledStates[pianoLedIndex] = applyBrightness(noteColor, noteBrightness * brightness);
                        }
                    }
                }
            }
        }

        // Send LED colors to Arduino
        System.out.println("DEBUG: findScale called - key=" + key + ", scale=" + scale + ", LEDs to update="
                + java.util.Arrays.stream(ledStates).filter(c -> c != null && !c.equals(Color.BLACK)).count());
        // While the scale animation runs it owns the LEDs, so it is restarted to read the new
        // currentScaleNotes, and the static frame built above is not sent.
        if (isScaleAnimating()) {
            // Restart the animation so it picks up the new scale's notes
            startScaleAnimationThread();
        } else {
            arduino.sendLEDData(ledStates);
        }
    }

    public boolean isfindScalebuttonPressed() {
        return findScalebuttonPressed;
    }

    public void clearNoteFindingMode() {
        // The animation is stopped before currentScaleNotes is nulled, so it can no longer read
        // the array after it is cleared.
        stopScaleAnimationThread();
        isNoteFindingMode = false;
        currentScaleNotes = null;
        setAllLEDs(Color.BLACK); // Clear all LEDs
    }

    /**
     * Sets the color for the root note in chord finding mode
     * 
     * @param color Color to use for the root note
     */
    public void setChordRootColor(Color color) {
        synchronized (arduino) {
            this.rootNoteColor = color;

            // currentScaleNotes is shared with scale mode, so a non-null array alone does not mean
            // a chord is loaded. chordFindMode is checked as well.
            if (chordFindMode && currentScaleNotes != null && !isChordAnimating()) {
                updateChordColors();
            }
        }
    }

    /**
     * Sets the color for non-root chord notes
     * 
     * @param color Color to use for non-root notes
     */
    public void setChordNoteColor(Color color) {
        synchronized (arduino) {
            this.chordNoteColor = color;

            if (chordFindMode && currentScaleNotes != null && !isChordAnimating()) {
                updateChordColors();
            }
        }
    }

    /**
     * Sets the brightness for non-root chord notes
     * 
     * @param brightness Brightness value
     */
    public void setChordBrightness(float brightness) {
        synchronized (arduino) {
            this.chordNoteBrightness = brightness;

            if (chordFindMode && currentScaleNotes != null && !isChordAnimating()) {
                updateChordColors();
            }
        }
    }

    /**
     * Finds and highlights the notes of a specific chord across the full keyboard
     * range
     * 
     * @param root      Root note of the chord
     * @param chordType Type of chord to find
     */
    public void findChord(String root, String chordType, boolean highlightRoot) {
        // Clear any previous chord scale notes
        currentScaleNotes = new int[127]; // MIDI note range
        // A new int array is already all zeros, so this fill only restates that.
        Arrays.fill(currentScaleNotes, 0);

        // Get the root note number
        int baseNote = getBaseNoteNumber(root);

        // Store the root note
        this.rootNote = baseNote;

        // Set modes appropriately
        this.chordFindMode = true;

        // IMPORTANT: Explicitly clear all LEDs first
        clearLEDs();

        // Get chord intervals for the specified chord type
        int[] chordIntervals;
        switch (chordType) {
            case "Major":
                chordIntervals = new int[] { 0, 4, 7 };
                break;
            case "Minor":
                chordIntervals = new int[] { 0, 3, 7 };
                break;
            case "Diminished":
                chordIntervals = new int[] { 0, 3, 6 };
                break;
            case "Augmented":
                chordIntervals = new int[] { 0, 4, 8 };
                break;
            case "Major 7":
                chordIntervals = new int[] { 0, 4, 7, 11 };
                break;
            case "Major 9":
                chordIntervals = new int[] { 0, 4, 7, 11, 14 };
                break;
            case "Minor 7":
                chordIntervals = new int[] { 0, 3, 7, 10 };
                break;
            case "Minor 9":
                chordIntervals = new int[] { 0, 3, 7, 10, 14 };
                break;
            case "Minor Major 7":
                chordIntervals = new int[] { 0, 3, 7, 11 };
                break;
            // Dominant sound chords
            case "Dominant 7":
                chordIntervals = new int[] { 0, 4, 7, 10 };
                break;
            case "Dominant 9":
                chordIntervals = new int[] { 0, 4, 7, 10, 14 };
                break;
            case "Dominant 11":
                // Extended chords use intervals above 12. The same pitch class can then be marked
                // from two octaves, which is harmless because marking is idempotent.
                chordIntervals = new int[] { 0, 4, 7, 10, 14, 17 };
                break;
            case "Dominant 13":
                chordIntervals = new int[] { 0, 4, 7, 10, 14, 17, 21 };
                break;
            case "7b9":
                chordIntervals = new int[] { 0, 4, 7, 10, 13 };
                break;
            case "7#9":
                chordIntervals = new int[] { 0, 4, 7, 10, 15 };
                break;
            case "7#11":
                chordIntervals = new int[] { 0, 4, 7, 10, 18 };
                break;
            case "7b13":
                chordIntervals = new int[] { 0, 4, 7, 10, 20 };
                break;
            case "Augmented 7":
                chordIntervals = new int[] { 0, 4, 8, 10 };
                break;
            // Major sound chords
            case "Major 11":
                chordIntervals = new int[] { 0, 4, 7, 11, 14, 17 };
                break;
            case "Major 13":
                chordIntervals = new int[] { 0, 4, 7, 11, 14, 21 };
                break;
            case "13#11":
                chordIntervals = new int[] { 0, 4, 7, 10, 14, 18, 21 };
                break;
            // Minor sound chords
            case "Minor 6":
                chordIntervals = new int[] { 0, 3, 7, 9 };
                break;
            case "Minor 11":
                chordIntervals = new int[] { 0, 3, 7, 10, 14, 17 };
                break;
            case "Minor 13":
                chordIntervals = new int[] { 0, 3, 7, 10, 14, 17, 21 };
                break;
            case "Half Diminished 7":
                chordIntervals = new int[] { 0, 3, 6, 10 };
                break;
            case "Diminished 7":
                chordIntervals = new int[] { 0, 3, 6, 9 };
                break;
            case "Major 6":
                chordIntervals = new int[] { 0, 4, 7, 9 };
                break;
            // Suspended & add chords
            case "Sus2":
                chordIntervals = new int[] { 0, 2, 7 };
                break;
            case "Sus4":
                chordIntervals = new int[] { 0, 5, 7 };
                break;
            case "Sus2/4":
                chordIntervals = new int[] { 0, 2, 5, 7 };
                break;
            case "Add2":
                chordIntervals = new int[] { 0, 2, 4, 7 };
                break;
            case "Add4":
                chordIntervals = new int[] { 0, 4, 5, 7 };
                break;
            case "Add9":
                chordIntervals = new int[] { 0, 4, 7, 14 };
                break;
            case "Power 5":
                chordIntervals = new int[] { 0, 7 };
                break;
            case "11b9":
                chordIntervals = new int[] { 0, 4, 7, 10, 13, 17 };
                break;
            case "9#11":
                chordIntervals = new int[] { 0, 4, 7, 10, 14, 18 };
                break;
            default:
                // Returning here leaves chordFindMode true and currentMode unchanged, with an
                // empty note array.
                return; // Unknown chord type
        }

        // Prepare LED output array
        Color[] uniqueLedStates = new Color[getMaxLEDsForKeyboardSize(keyboardSize)];
        java.util.Arrays.fill(uniqueLedStates, Color.BLACK); // Explicitly clear all LEDs
        // Iterate through all octaves
        for (int octave = 0; octave <= 8; octave++) {
            // Process each interval in the chord
            for (int interval : chordIntervals) {
                // Calculate the actual MIDI note number for this octave
                int noteNumber = baseNote + interval + (octave * 12);

                // Check if note is within valid MIDI range
                if (noteNumber >= 0 && noteNumber < 127) {
                    // Mark note in our tracking array
                    currentScaleNotes[noteNumber] = 1;

                    // Check if this note is within our keyboard range
                    if (noteNumber >= startNote && noteNumber < startNote + keyboardSize) {

                        // Calculate LED index using calculateLedIndex method
                        int pianoLedIndex = calculateLedIndex(noteNumber);

                        // Verify LED index is valid
                        if (pianoLedIndex >= 0 && pianoLedIndex < uniqueLedStates.length) {
                            // Root detection mirrors the scale path: interval 0 is this chord's root.
                            boolean isRoot = (interval == 0);

                            if (!chordHideNotes) {
                                // Slot the note's configured color into its role.
                                Color noteColor = restingChordColor(isRoot);
                                float noteBrightness = isRoot ? rootNoteBrightness : chordNoteBrightness;

                                // Direct assignment to LED state array
                                uniqueLedStates[pianoLedIndex] = applyBrightness(noteColor, noteBrightness * brightness);
                            }
                        }
                    }
                }
            }
        }

        // Restart the chord animation with the new notes while it runs
        if (isChordAnimating()) {
            startChordAnimationThread();
        } else {
            // Send the prepared LED states to Arduino
            arduino.sendLEDData(uniqueLedStates);
        }
        // The mode is set only after the LEDs are written, so it does not change when the chord
        // type is unknown.
        this.currentMode = "CHORD_FIND";
    }

    /**
     * Clears any notes displayed in chord finding mode
     */
    public void clearChordFindingMode() {
        // The animation is stopped first so it cannot relight LEDs after they are cleared.
        // currentScaleNotes is left as it is.
        stopChordAnimationThread();
        this.chordFindMode = false;
        clearLEDs(); // Clear all LEDs
    }

    private ArduinoCommunication arduino;

}
