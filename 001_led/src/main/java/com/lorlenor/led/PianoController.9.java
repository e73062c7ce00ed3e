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

    public enum ScaleAnimateMode {
        OFF,
        HIGHLIGHT,
        SWEEP
    }
    
    private boolean chordHideNotes = false;
    private float brightness;
    private boolean chordFindMode = false;

    /**
     * The lowest note on the keyboard; LED mapping covers startNote through startNote +
     * keyboardSize - 1.
     */
    private int startNote = 21; // A0
    private Color currentColor = Color.BLUE;
    private int keyboardSize = 88;
    
    private int[] currentScaleNotes;

    private int rootNote = -1;
    
    private boolean backlightMode = false;
    
    private float rootNoteBrightness = 0.5f;
    private float chordNoteBrightness = 0.5f;

    /**
     * Maps LED index to the colour of a held key. Each map is locked on itself because the
     * animation threads read it while MIDI input updates it.
     */
    private final Map<Integer, Color> scalePressedNotes = new HashMap<>();

    /**
     * Copies held-key colours over the given frame by LED index, skipping indexes outside the
     * strip. The map lock is held while copying so a concurrent press or release cannot change the
     * map mid-iteration.
     */
    private void preserveScalePressedNotes(Color[] colors) {
        synchronized (scalePressedNotes) {
            for (Map.Entry<Integer, Color> entry : scalePressedNotes.entrySet()) {
                int idx = entry.getKey();
                if (idx >= 0 && idx < colors.length) {
                    colors[idx] = entry.getValue();
                }
            }
        }
    }

    private void setScalePressedNote(int ledIndex, Color color) {
        synchronized (scalePressedNotes) {
            scalePressedNotes.put(ledIndex, color);
        }
    }

    private void clearScalePressedNote(int ledIndex) {
        synchronized (scalePressedNotes) {
            scalePressedNotes.remove(ledIndex);
        }
    }
    
    private ScaleAnimateMode chordAnimateMode = ScaleAnimateMode.OFF;
    private Thread chordAnimationThread;
    
    private final Map<Integer, Color> chordPressedNotes = new HashMap<>();
    
    /**
     * Runs under the arduino lock so mode changes do not interleave with other updates made under
     * that lock. A null mode is treated as OFF. Turning animation off redraws the static chord
     * colours when a chord is showing.
     */
    public void setChordAnimateMode(ScaleAnimateMode mode) {
        synchronized (arduino) {
            this.chordAnimateMode = mode != null ? mode : ScaleAnimateMode.OFF;
            if (isChordAnimating()) {
                startChordAnimationThread();
            } else {
                stopChordAnimationThread();
                if (chordFindMode && currentScaleNotes != null) {
                    updateChordColors();
                }
            }
        }
    }

    public ScaleAnimateMode getChordAnimateMode() {
        return chordAnimateMode;
    }
    
    private boolean isChordAnimating() {
        return chordAnimateMode != ScaleAnimateMode.OFF;
    }

    /**
     * Waits at most 100 ms for the thread to end, then drops the reference either way. A thread
     * still inside sendLEDData may send one more frame after this returns.
     */
    private void stopChordAnimationThread() {
        if (chordAnimationThread != null) {
            chordAnimationThread.interrupt();
            try {
                chordAnimationThread.join(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            chordAnimationThread = null;
        }
        // Pressed-note overlays belong to the running animation and are cleared with it, so notes
        // held across a mode change are not redrawn.
        synchronized (chordPressedNotes) {
            chordPressedNotes.clear();
        }
    }

    private void startChordAnimationThread() {
        // Does nothing unless an animate mode is set, chord find mode is on and a scale is loaded;
        // the run loop checks the same conditions.
        if (!isChordAnimating() || !chordFindMode || currentScaleNotes == null) {
            return;
        }

        // Any old thread is stopped first so that at most one chord animation thread writes to the
        // strip.
        stopChordAnimationThread();
        chordAnimationThread = new Thread(this::runChordAnimation, "ChordAnimation");
        // Daemon thread, so a running animation does not keep the JVM alive on exit.
        chordAnimationThread.setDaemon(true);
        chordAnimationThread.start();
    }

    private void runChordAnimation() {
        // The strip length is read once, so a change to the LED count while running takes effect
        // only after the thread is restarted.
        int stripLength = getLedCount();
        // Runs until interrupted or until chord mode, animation mode or the scale notes change;
        // each frame rechecks the flags so a mode switch stops the loop within one frame, about 28
        // ms.
        while (!Thread.currentThread().isInterrupted() && isChordAnimating() && chordFindMode && currentScaleNotes != null) {
            for (int pos = 0; pos < stripLength; pos++) {
                if (Thread.currentThread().isInterrupted() || !isChordAnimating() || !chordFindMode) {
                    break;
                }
                arduino.sendLEDData(buildAnimatedChordLedStates(pos));
                try {
                    Thread.sleep(28);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and exits at once, so a stop request that
                    // arrives during the sleep ends the thread without sending another frame.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            // Starts at stripLength - 2 so the last LED, already drawn at the end of the forward
            // pass, is not shown twice at the turnaround; the sweep bounces end to end. With 88
            // LEDs the forward pass covers 0..87 and the return pass 86..0.
            for (int pos = stripLength - 2; pos >= 0; pos--) {
                if (Thread.currentThread().isInterrupted() || !isChordAnimating() || !chordFindMode) {
                    break;
                }
                arduino.sendLEDData(buildAnimatedChordLedStates(pos));
                try {
                    Thread.sleep(28);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * Builds the resting chord display. Every LED starts black, and with no scale loaded the whole
     * strip stays dark.
     */
    private Color[] buildStaticChordLedStates() {
        Color[] ledStates = new Color[getLedCount()];
        Arrays.fill(ledStates, Color.BLACK);
        if (currentScaleNotes == null) {
            return ledStates;
        }
        for (int note = startNote; note < startNote + keyboardSize; note++) {
            // currentScaleNotes is indexed by MIDI note number, so it must hold at least startNote
            // + keyboardSize entries (109 for the default 21 + 88). A value of 1 marks a note that
            // belongs to the chord.
            if (currentScaleNotes[note] == 1) {
                int ledIndex = calculateLedIndex(note);
                // When chordHideNotes is set, every chord key stays black and only pressed notes,
                // added later by the animation, appear.
                if (ledIndex >= 0 && ledIndex < ledStates.length && !chordHideNotes) {
                    // rootNote is a pitch class from 0 to 11; the default of -1 matches no note,
                    // so no key is treated as the root.
                    boolean isRoot = (note % 12) == rootNote;
                    Color color = restingChordColor(isRoot);
                    float noteBrightness = isRoot ? rootNoteBrightness : chordNoteBrightness;
                    // The per-note brightness is scaled by the global brightness. For example, 0.5
                    // root brightness with 0.8 global brightness lights the key at 0.4.
                    ledStates[ledIndex] = applyBrightness(color, noteBrightness * brightness);
                }
            }
        }
        return ledStates;
    }

    private Color[] buildAnimatedChordLedStates(int sweepPos) {
        // In SWEEP mode the static chord picture is used with a single dark LED at the sweep
        // position; any other non-OFF mode uses the brightness wave below.
        if (chordAnimateMode == ScaleAnimateMode.SWEEP) {
            Color[] ledStates = buildStaticChordLedStates();
            if (sweepPos >= 0 && sweepPos < ledStates.length) {
                ledStates[sweepPos] = Color.BLACK;
            }
            // Pressed notes are drawn last so they cover both the dark sweep LED and the resting
            // chord colours.
            preserveChordPressedNotes(ledStates);
            return ledStates;
        }
        
        Color[] ledStates = new Color[getLedCount()];
        Arrays.fill(ledStates, Color.BLACK);
        
        if (currentScaleNotes == null) {
            return ledStates;
        }
        
        for (int note = startNote; note < startNote + keyboardSize; note++) {
            if (currentScaleNotes[note] == 1) {
                int ledIndex = calculateLedIndex(note);
                if (ledIndex >= 0 && ledIndex < ledStates.length && !chordHideNotes) {
                    boolean isRoot = (note % 12) == rootNote;
                    Color color = restingChordColor(isRoot);
                    float noteBrightness = isRoot ? rootNoteBrightness : chordNoteBrightness;
                    
                    // Wave brightness falls off linearly over 12 LEDs from the sweep position and
                    // never drops below 30%. At distance 0 the multiplier is 1.0, at 6 it is 0.3 +
                    // 0.7 * 0.5 = 0.65, and at 12 or more it is 0.3.
                    float dist = Math.abs(ledIndex - sweepPos);
                    float waveFactor = Math.max(0, 1.0f - (dist / 12.0f));
                    float multiplier = 0.3f + (0.7f * waveFactor);
                    
                    ledStates[ledIndex] = applyBrightness(color, noteBrightness * brightness * multiplier);
                }
            }
        }
        
        preserveChordPressedNotes(ledStates);
        return ledStates;
    }
    
    private void preserveChordPressedNotes(Color[] colors) {
        synchronized (chordPressedNotes) {
            for (Map.Entry<Integer, Color> entry : chordPressedNotes.entrySet()) {
                int idx = entry.getKey();
                if (idx >= 0 && idx < colors.length) {
                    colors[idx] = entry.getValue();
                }
            }
        }
    }

    private void setChordPressedNote(int ledIndex, Color color) {
        synchronized (chordPressedNotes) {
            chordPressedNotes.put(ledIndex, color);
        }
    }

    private void clearChordPressedNote(int ledIndex) {
        synchronized (chordPressedNotes) {
            chordPressedNotes.remove(ledIndex);
        }
    }
    
    private ScaleAnimateMode backlightAnimateMode = ScaleAnimateMode.OFF;
    private Thread backlightAnimationThread;
    
    private final Map<Integer, Color> backlightPressedNotes = new HashMap<>();
    
    /**
     * A null mode is treated as OFF. The animation runs only while backlight mode is on; otherwise
     * the thread is stopped, and if backlight mode is still on the strip returns to a solid
     * currentColor.
     */
    public void setBacklightAnimateMode(ScaleAnimateMode mode) {
        synchronized (arduino) {
            this.backlightAnimateMode = mode != null ? mode : ScaleAnimateMode.OFF;
            if (isBacklightAnimating() && backlightMode) {
                startBacklightAnimationThread();
            } else {
                stopBacklightAnimationThread();
                if (backlightMode) {
                    setAllLEDs(currentColor);
                }
            }
        }
    }

    public ScaleAnimateMode getBacklightAnimateMode() {
        return backlightAnimateMode;
    }
    
    private boolean isBacklightAnimating() {
        return backlightAnimateMode != ScaleAnimateMode.OFF;
    }

    private void stopBacklightAnimationThread() {
        if (backlightAnimationThread != null) {
            backlightAnimationThread.interrupt();
            try {
                backlightAnimationThread.join(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            backlightAnimationThread = null;
        }
        synchronized (backlightPressedNotes) {
            backlightPressedNotes.clear();
        }
    }

    private void startBacklightAnimationThread() {
        if (!isBacklightAnimating() || !backlightMode) {
            return;
        }

        stopBacklightAnimationThread();
        backlightAnimationThread = new Thread(this::runBacklightAnimation, "BacklightAnimation");
        backlightAnimationThread.setDaemon(true);
        backlightAnimationThread.start();
    }

    private void runBacklightAnimation() {
        int stripLength = getLedCount();
        while (!Thread.currentThread().isInterrupted() && isBacklightAnimating() && backlightMode) {
            for (int pos = 0; pos < stripLength; pos++) {
                if (Thread.currentThread().isInterrupted() || !isBacklightAnimating() || !backlightMode) {
                    break;
                }
                arduino.sendLEDData(buildAnimatedBacklightLedStates(pos));
                try {
                    Thread.sleep(28);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }

            // Same bounce as the forward pass, starting one LED short of the end so the turnaround
            // LED is not repeated.
            for (int pos = stripLength - 2; pos >= 0; pos--) {
                if (Thread.currentThread().isInterrupted() || !isBacklightAnimating() || !backlightMode) {
                    break;
                }
                arduino.sendLEDData(buildAnimatedBacklightLedStates(pos));
                try {
                    Thread.sleep(28);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * Fills every LED with currentColor at the current brightness; this is the base frame for
     * SWEEP mode.
     */
    private Color[] buildStaticBacklightLedStates() {
        Color[] ledStates = new Color[getLedCount()];
        Color lit = applyBrightness(currentColor);
        Arrays.fill(ledStates, lit);
        return ledStates;
    }

    private Color[] buildAnimatedBacklightLedStates(int sweepPos) {
        if (backlightAnimateMode == ScaleAnimateMode.SWEEP) {
            Color[] ledStates = buildStaticBacklightLedStates();
            if (sweepPos >= 0 && sweepPos < ledStates.length) {
                ledStates[sweepPos] = Color.BLACK;
            }
            preserveBacklightPressedNotes(ledStates);
            return ledStates;
        }

        // Non-SWEEP modes draw every LED with the same 12-LED brightness wave used for chords,
        // with a 30% floor.
        Color[] ledStates = new Color[getLedCount()];
        for (int i = 0; i < ledStates.length; i++) {
            float dist = Math.abs(i - sweepPos);
            float waveFactor = Math.max(0, 1.0f - (dist / 12.0f));
            float multiplier = 0.3f + (0.7f * waveFactor);
            ledStates[i] = applyBrightness(currentColor, brightness * multiplier);
        }
        preserveBacklightPressedNotes(ledStates);
        return ledStates;
    }
    
    private void preserveBacklightPressedNotes(Color[] colors) {
        synchronized (backlightPressedNotes) {
            for (Map.Entry<Integer, Color> entry : backlightPressedNotes.entrySet()) {
                int idx = entry.getKey();
                if (idx >= 0 && idx < colors.length) {
                    colors[idx] = entry.getValue();
                }
            }
        }
    }

    private void setBacklightPressedNote(int ledIndex, Color color) {
        synchronized (backlightPressedNotes) {
            backlightPressedNotes.put(ledIndex, color);
        }
    }

    private void clearBacklightPressedNote(int ledIndex) {
        synchronized (backlightPressedNotes) {
            backlightPressedNotes.remove(ledIndex);
        }
    }
    
    private Color chordWrongNoteColor = Color.RED;
    private boolean chordBlinkWrongNote = false;
    
    private Color cometNoteColor = Color.WHITE;
    private boolean cometRandomNoteColor = false;
    private Map<Integer, Color> cometPressedNotes = new HashMap<>();
    private Set<Integer> cometReleasedNotes = new HashSet<>();
    
    private Color starwarsNoteColor = Color.WHITE;
    private boolean starwarsRandomNoteColor = false;
    private Map<Integer, Color> starwarsPressedNotes = new HashMap<>();
    
    private Color colorWipeNoteColor = Color.WHITE;
    private boolean colorWipeRandomNoteColor = false;
    private Map<Integer, Color> colorWipePressedNotes = new HashMap<>();
    
    private Color rainbowNoteColor = Color.WHITE;
    private boolean rainbowRandomNoteColor = false;
    private Map<Integer, Color> rainbowPressedNotes = new HashMap<>();
    
    private Color tetrisNoteColor = Color.WHITE;
    private boolean tetrisRandomNoteColor = false;
    private Map<Integer, Color> tetrisPressedNotes = new HashMap<>();
    
    private Color supernovaNoteColor = Color.WHITE;
    private boolean supernovaRandomNoteColor = false;
    private Map<Integer, Color> supernovaPressedNotes = new HashMap<>();
    
    private Color glassFadeNoteColor = Color.WHITE;
    private boolean glassFadeRandomNoteColor = false;
    private Map<Integer, Color> glassFadePressedNotes = new HashMap<>();
    
    private Color radarNoteColor = Color.WHITE;
    private boolean radarRandomNoteColor = false;
    private Map<Integer, Color> radarPressedNotes = new HashMap<>();
    
    private Color rainNoteColor = Color.WHITE;
    private boolean rainRandomNoteColor = false;
    private Map<Integer, Color> rainPressedNotes = new HashMap<>();
    private Map<Integer, Color> sunshinePressedNotes = new HashMap<>();
    private Map<Integer, Color> auroraPressedNotes = new HashMap<>();
    private Set<Integer> rainReleasedNotes = new HashSet<>();
    
    private Color fireNoteColor = Color.WHITE;
    private boolean fireRandomNoteColor = false;
    private Map<Integer, Color> firePressedNotes = new HashMap<>();
    private Set<Integer> fireReleasedNotes = new HashSet<>();
    
    private Color coralNoteColor = Color.WHITE;
    private boolean coralRandomNoteColor = false;
    private Map<Integer, Color> coralPressedNotes = new HashMap<>();
    private Set<Integer> coralReleasedNotes = new HashSet<>();
    
    public void setChordWrongNoteColor(Color color) {
        this.chordWrongNoteColor = color;
        updateChordColors();
    }
    
    public Color getChordWrongNoteColor() {
        return chordWrongNoteColor;
    }
    
    public void setChordBlinkWrongNote(boolean blink) {
        this.chordBlinkWrongNote = blink;
        updateChordColors();
    }
    
    public boolean isChordBlinkWrongNote() {
        return chordBlinkWrongNote;
    }
    
    public void setCometNoteColor(Color color) {
        this.cometNoteColor = color;
    }
    
    public Color getCometNoteColor() {
        return cometNoteColor;
    }
    
    public void setCometRandomNoteColor(boolean random) {
        this.cometRandomNoteColor = random;
    }
    
    public boolean isCometRandomNoteColor() {
        return cometRandomNoteColor;
    }
    
    public void setStarwarsNoteColor(Color color) {
        this.starwarsNoteColor = color;
    }
    
    public Color getStarwarsNoteColor() {
        return starwarsNoteColor;
    }
    
    public void setStarwarsRandomNoteColor(boolean random) {
        this.starwarsRandomNoteColor = random;
    }
    
    public boolean isStarwarsRandomNoteColor() {
        return starwarsRandomNoteColor;
    }
    
    public void setColorWipeNoteColor(Color color) {
        this.colorWipeNoteColor = color;
    }
    
    public Color getColorWipeNoteColor() {
        return colorWipeNoteColor;
    }
    
    public void setColorWipeRandomNoteColor(boolean random) {
        this.colorWipeRandomNoteColor = random;
    }
    
    public boolean isColorWipeRandomNoteColor() {
        return colorWipeRandomNoteColor;
    }
    
    public void setRainbowNoteColor(Color color) {
        this.rainbowNoteColor = color;
    }
    
    public Color getRainbowNoteColor() {
        return rainbowNoteColor;
    }
    
    public void setRainbowRandomNoteColor(boolean random) {
        this.rainbowRandomNoteColor = random;
    }
    
    public boolean isRainbowRandomNoteColor() {
        return rainbowRandomNoteColor;
    }
    
    public void setTetrisNoteColor(Color color) {
        this.tetrisNoteColor = color;
    }
    
    public Color getTetrisNoteColor() {
        return tetrisNoteColor;
    }
    
    public void setTetrisRandomNoteColor(boolean random) {
        this.tetrisRandomNoteColor = random;
    }
    
    public boolean isTetrisRandomNoteColor() {
        return tetrisRandomNoteColor;
    }
    
    public void setSupernovaNoteColor(Color color) {
        this.supernovaNoteColor = color;
    }
    
    public Color getSupernovaNoteColor() {
        return supernovaNoteColor;
    }
    
    public void setSupernovaRandomNoteColor(boolean random) {
        this.supernovaRandomNoteColor = random;
    }
    
    public boolean isSupernovaRandomNoteColor() {
        return supernovaRandomNoteColor;
    }
    
    public void setGlassFadeNoteColor(Color color) {
        this.glassFadeNoteColor = color;
    }
    
    public Color getGlassFadeNoteColor() {
        return glassFadeNoteColor;
    }
    
    public void setGlassFadeRandomNoteColor(boolean random) {
        this.glassFadeRandomNoteColor = random;
    }
    
    public boolean isGlassFadeRandomNoteColor() {
        return glassFadeRandomNoteColor;
    }
    
    public void setRadarNoteColor(Color color) {
        this.radarNoteColor = color;
    }
    
    public Color getRadarNoteColor() {
        return radarNoteColor;
    }
    
    public void setRadarRandomNoteColor(boolean random) {
        this.radarRandomNoteColor = random;
    }
    
    public boolean isRadarRandomNoteColor() {
        return radarRandomNoteColor;
    }
    
    public void setRainNoteColor(Color color) {
        this.rainNoteColor = color;
    }
    
    public Color getRainNoteColor() {
        return rainNoteColor;
    }
    
    public void setRainRandomNoteColor(boolean random) {
        this.rainRandomNoteColor = random;
    }
    
    public boolean isRainRandomNoteColor() {
        return rainRandomNoteColor;
    }
    
    public void setFireNoteColor(Color color) {
        this.fireNoteColor = color;
    }
    
    public Color getFireNoteColor() {
        return fireNoteColor;
    }
    
    public void setFireRandomNoteColor(boolean random) {
        this.fireRandomNoteColor = random;
    }
    
    public boolean isFireRandomNoteColor() {
        return fireRandomNoteColor;
    }
    
    public void setCoralNoteColor(Color color) {
        this.coralNoteColor = color;
    }
    
    public Color getCoralNoteColor() {
        return coralNoteColor;
    }
    
    public void setCoralRandomNoteColor(boolean random) {
        this.coralRandomNoteColor = random;
    }
    
    public boolean isCoralRandomNoteColor() {
        return coralRandomNoteColor;
    }
    
    private boolean splitMode = false;
    private int splitNote = -1;
    private int splitNote1 = -1;
    private int splitNote2 = -1;
    private int splitNote3 = -1;
    private int numSplitParts = 2;
    /**
     * Holds one colour per part, up to the four-part maximum.
     */
    private Color[] splitColors = {Color.BLUE, Color.RED, Color.GREEN, Color.YELLOW};
    private float splitBrightness = 0.5f;
    private boolean splitRandomColor = false;
    private boolean showSplitRange = false;
    private final Map<Integer, Color> splitPressedNotes = new HashMap<>();
    private ScaleAnimateMode splitAnimateMode = ScaleAnimateMode.OFF;
    private Thread splitAnimationThread;
    
    /**
     * Runs without the arduino lock, unlike setSplitAnimateMode. Disabling split mode clears the
     * split, and enabling it starts the animation only when the split points are complete.
     */
    public void setSplitMode(boolean enabled) {
        this.splitMode = enabled;
        if (!enabled) {
            clearSplit();
        } else if (isSplitAnimating() && hasValidSplitPoints()) {
            startSplitAnimationThread();
        }
    }

    /**
     * A null mode is treated as OFF. The animation starts only in split mode with valid split
     * points; otherwise the thread is stopped and the static split colours are redrawn.
     */
    public void setSplitAnimateMode(ScaleAnimateMode mode) {
        synchronized (arduino) {
            this.splitAnimateMode = mode != null ? mode : ScaleAnimateMode.OFF;
            if (isSplitAnimating() && splitMode && hasValidSplitPoints()) {
                startSplitAnimationThread();
            } else {
                stopSplitAnimationThread();
                updateSplitColors();
            }
        }
    }

    public ScaleAnimateMode getSplitAnimateMode() {
        return splitAnimateMode;
    }

    private boolean isSplitAnimating() {
        return splitAnimateMode != ScaleAnimateMode.OFF;
    }

    /**
     * Checks that every split point needed for the current number of parts is set, where -1 means
     * unset. Two parts need splitNote; three need splitNote1 and splitNote2; four also need
     * splitNote3. Any other part count is never valid.
     */
    private boolean hasValidSplitPoints() {
        if (numSplitParts == 2) {
            return splitNote != -1;
        } else if (numSplitParts == 3) {
            return splitNote1 != -1 && splitNote2 != -1;
        } else if (numSplitParts == 4) {
            return splitNote1 != -1 && splitNote2 != -1 && splitNote3 != -1;
        }
        return false;
    }

    /**
     * Unlike the chord and backlight stops, this one leaves splitPressedNotes in place.
     */
    private void stopSplitAnimationThread() {
        if (splitAnimationThread != null) {
            splitAnimationThread.interrupt();
            try {
                splitAnimationThread.join(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            splitAnimationThread = null;
        }
    }

    private void startSplitAnimationThread() {
        if (!isSplitAnimating() || !splitMode || !hasValidSplitPoints()) {
            return;
        }

        stopSplitAnimationThread();
        splitAnimationThread = new Thread(this::runSplitAnimation, "SplitAnimation");
        splitAnimationThread.setDaemon(true);
        splitAnimationThread.start();
    }

    private void runSplitAnimation() {
        int stripLength = getLedCount();
        // Points are revalidated on every bounce, so changing the part count without setting the
        // new points ends the loop after the current pass.
        while (!Thread.currentThread().isInterrupted() && isSplitAnimating() && splitMode && hasValidSplitPoints()) {
            for (int pos = 0; pos < stripLength; pos++) {
                if (Thread.currentThread().isInterrupted() || !isSplitAnimating() || !splitMode) {
                    break;
                }
                arduino.sendLEDData(buildAnimatedSplitLedStates(pos));
                try {
                    Thread.sleep(28);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }

            for (int pos = stripLength - 2; pos >= 0; pos--) {
                if (Thread.currentThread().isInterrupted() || !isSplitAnimating() || !splitMode) {
                    break;
                }
                arduino.sendLEDData(buildAnimatedSplitLedStates(pos));
                try {
                    Thread.sleep(28);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }
    
    /**
     * Setting one split note switches to a two-part split. clearSplitValues runs first so leftover
     * three- and four-part points do not remain. Pressed split notes are dropped, and the display
     * is redrawn only when split mode is on.
     */
    public void setSplitNote(String note) {
        clearSplitValues();
        
        splitNote = getNoteNumber(note);
        numSplitParts = 2;
        synchronized (splitPressedNotes) {
            splitPressedNotes.clear();
        }
        
        if (splitMode) {
            updateSplitColors();
        }
    }
}
