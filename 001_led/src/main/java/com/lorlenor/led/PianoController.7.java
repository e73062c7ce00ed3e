package com.lorlenor.led;

import java.awt.Color;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.Receiver;
import javax.swing.Timer;

public class PianoController implements Receiver {
    private ArduinoCommunication arduino;
    
    private boolean findScalebuttonPressed = false;
    // ── Multi-color mode ────────────────────────────────────────────────────
    // Each of the 12 pitch classes (C..B) gets its own color, so the same
    // notes glow the same color on any octave. Global brightness and per-note
    // color overrides live here.
    private boolean multiColorMode = false;
    private boolean multiColorShowNotes = true;
    private float multiColorBrightness = 0.4f;
    private final Color[] multiColorNoteColors = new Color[12];

    // ── Per-section option toggles (hide-notes / swap-colors) ──────────────
    private boolean scaleHideNotes = false;
    private boolean scaleSwapColors = false;

    private boolean chordHideNotes = false;
    private boolean chordSwapColors = false;
    // Per-LED release fade state. Gradual dissolves are driven from this fade
    // map; explicit paints clear entries and write directly through the Arduino
    // component.
    private final java.util.concurrent.ConcurrentHashMap<Integer, ReleaseFade> releaseFades =
            new java.util.concurrent.ConcurrentHashMap<>();
    private Timer releaseFadeTimer;
    private MidiDevice currentDevice;
    private boolean chordFindMode = false;
    private int startNote = 21;
    private String currentMode = "DEFAULT";
    private Color currentColor = Color.BLUE;
    private int keyboardSize = 88;
    private Thread backlightThread;
    private boolean isNoteFindingMode = false;
    private int[] currentScaleNotes;
    private boolean backlightMode = false;
    private boolean backlightRandomColor = false;
    private boolean backlightCustomColor = false;
    private Color backlightCustomNoteColor = Color.WHITE;
    private Timer rainbowTimer;
    private Timer sunshineTimer;
    private Map<Integer, NoteColorInfo> activeBacklightRandomNotes = new HashMap<>();
    private Thread animationThread;

    // ══════════════════════════════════════════
    // DUAL LED STRIPS
    // ══════════════════════════════════════════
    private int activeStrip = 1;
    private boolean splitMode = false;
    
	// ══════════════════════════════════════════
    // RELEASE LED FADE
    // ══════════════════════════════════════════
    private void attachReleaseFade() {
        // The overlay lets the Arduino side query the in-flight fade color for an LED, and a
        // direct paint drops that LED's fade so the fade cannot overwrite the newer color on a
        // later tick.
        arduino.setReleaseFadeOverlay(new ArduinoCommunication.ReleaseFadeOverlay() {
            @Override
            public Color colorFor(int ledIndex) {
                ReleaseFade fade = releaseFades.get(ledIndex);
                return fade == null ? null : fade.current();
            }

            @Override
            public void noteExplicitPaint(int ledIndex) {
                releaseFades.remove(ledIndex);
            }
        });
    }

    private void releaseLed(int ledIndex, Color to) {
        // Negative indices are ignored, so callers can pass an unmapped LED index without checking
        // it first.
        if (ledIndex < 0) return;
        // A null target means the LED dissolves to black.
        Color target = (to != null) ? to : Color.BLACK;
        Color from = arduino.getLastSentColor(ledIndex);
        // Nothing to fade: the LED already shows the target color.
        if (from.equals(target)) {
            arduino.sendLEDData(ledIndex, target);
            return;
        }
        // Putting a new fade for an LED that is already fading replaces the old one, restarting
        // from the LED's last sent color at full level.
        releaseFades.put(ledIndex, new ReleaseFade(from, target));
        if (releaseFadeTimer == null) {
            releaseFadeTimer = new javax.swing.Timer(20, e -> tickReleaseFades());
            releaseFadeTimer.setRepeats(true);
        }
        if (!releaseFadeTimer.isRunning()) releaseFadeTimer.start();
    }

    /** Advances every in-flight fade one step and writes it to its LED. */
    private void tickReleaseFades() {
        // The timer stops itself once no fades remain, and releaseLed restarts it when a new fade
        // is queued, so it only runs while something is dissolving.
        if (releaseFades.isEmpty()) {
            if (releaseFadeTimer != null) releaseFadeTimer.stop();
            return;
        }
        for (Map.Entry<Integer, ReleaseFade> entry : releaseFades.entrySet()) {
            int ledIndex = entry.getKey();
            ReleaseFade fade = entry.getValue();
            // Each tick removes 51 of 255 levels, so a fade takes 5 ticks; at the 20 ms timer
            // period that is about 100 ms from start color to target.
            fade.level = Math.max(0, fade.level - 51); // reaches 0 in 5 ticks = ~100ms
            arduino.sendReleaseFade(ledIndex, fade.current());
            // Removing during iteration is allowed because releaseFades is a ConcurrentHashMap;
            // its iterator does not throw on concurrent modification.
            if (fade.level == 0) releaseFades.remove(ledIndex);
        }
    }

    /**
     * A linear blend between two colors; level runs from 255 (all "from") down to 0 (all "to").
     */
    private static final class ReleaseFade {
        private final Color from;
        private final Color to;
        private int level = 255;

        private ReleaseFade(Color from, Color to) {
            this.from = from;
            this.to = to;
        }

        private Color current() {
            // t is the weight of the start color: at level 255, t = 1 and the result equals from;
            // at level 102, t = 0.4, so a red of 200 fading to 0 gives 80.
            float t = level / 255f;
            int r = Math.round(from.getRed() * t + to.getRed() * (1f - t));
            int g = Math.round(from.getGreen() * t + to.getGreen() * (1f - t));
            int b = Math.round(from.getBlue() * t + to.getBlue() * (1f - t));
            // Clamping keeps each channel in 0..255 so the Color constructor never throws on
            // rounding overshoot.
            return new Color(Math.max(0, Math.min(255, r)), Math.max(0, Math.min(255, g)), Math.max(0, Math.min(255, b)));
        }
    }

    private void clearLEDs() {
        // Pending fades are dropped first; otherwise the next tick would repaint LEDs that were
        // just cleared to black.
        releaseFades.clear();
        // A fixed 175-entry frame is sent regardless of keyboard size or strip selection.
        Color[] ledStates = new Color[175];
        Arrays.fill(ledStates, Color.BLACK);
        arduino.sendLEDData(ledStates);
    }


    
    public boolean isChordFindMode() {
        return chordFindMode;
    }

    public void setChordFindMode(boolean chordFindMode) {
        this.chordFindMode = chordFindMode;
        
        if (!chordFindMode) {
            clearChordFindingMode();
        }
    }

    /** Enables/disables multi-color mode. While it is on every other
     *  lighting mode is suspended; disabling it restores a clean off-state. */
    public void setMultiColorMode(boolean enabled) {
        // Locking on the arduino object keeps the mode switch and its repaint from interleaving
        // with other code that synchronizes on it.
        synchronized (arduino) {
            if (enabled) {
                // Animations are stopped before the flags change so no effect keeps painting over
                // the multi-color frame.
                stopAllAnimations();   // Stop any running effects.
                clearAllModes();
                chordFindMode = false;
                isNoteFindingMode = false;
                splitMode = false;
                backlightMode = false;
                multiColorMode = true;
                currentMode = "MULTICOLOR";
                refreshMultiColor();
            } else {
                multiColorMode = false;
                // The mode name is reset only if multi-color still owns it, so a different mode
                // set in between is not overwritten.
                if ("MULTICOLOR".equals(currentMode)) currentMode = "DEFAULT";
                clearLEDs();
            }
        }
    }

    public boolean isMultiColorMode() {
        return multiColorMode;
    }

    /** Toggles whether the pitch-class colors are shown. */
    public void setMultiColorShowNotes(boolean show) {
        multiColorShowNotes = show;
        if (multiColorMode) refreshMultiColor();
    }

    /** Sets the global brightness (0..100) and redraws multi-color mode if it is showing. */
    public void setMultiColorBrightness(int percent) {
        // Out-of-range input is clamped, e.g. 150 becomes 1.0 and -5 becomes 0.0.
        multiColorBrightness = Math.max(0, Math.min(100, percent)) / 100f;
        if (multiColorMode && multiColorShowNotes) refreshMultiColor();
    }

    /** Overrides the color of one pitch class (0 = C … 11 = B) and redraws
     *  multi-color mode if it is showing. */
    public void setMultiColorNoteColor(int pitchClass, Color color) {
        // Pitch classes outside 0..11 are ignored silently.
        if (pitchClass < 0 || pitchClass > 11) return;
        multiColorNoteColors[pitchClass] = color;
        if (multiColorMode && multiColorShowNotes) refreshMultiColor();
    }

    /** Paints every key with its pitch-class color at the current brightness. */
    private void refreshMultiColor() {
        for (int note = startNote; note < startNote + keyboardSize; note++) {
            int ledIndex = calculateLedIndex(note);
            // The double modulo keeps the index in 0..11 even for a negative note number.
            Color color = multiColorNoteColors[((note % 12) + 12) % 12];
            // A pitch class with no assigned color is painted black, as are all keys when
            // show-notes is off.
            if (multiColorShowNotes && color != null) {
                arduino.sendLEDData(ledIndex, applyBrightness(color, multiColorBrightness));
            } else {
                arduino.sendLEDData(ledIndex, Color.BLACK);
            }
        }
    }

    public void setScaleHideNotes(boolean hide) {
        this.scaleHideNotes = hide;
        // The scale is redrawn only while a scale is shown and static; a running scale animation
        // picks up the new flag on its own frames.
        if (findScalebuttonPressed && currentScaleNotes != null && !isScaleAnimating()) {
            updateScaleColors();
        }
    }

    public void setScaleSwapColors(boolean swap) {
        this.scaleSwapColors = swap;
        if (findScalebuttonPressed && currentScaleNotes != null && !isScaleAnimating()) {
            updateScaleColors();
        }
    }

    public void setChordHideNotes(boolean hide) {
        this.chordHideNotes = hide;
        if (chordFindMode && currentScaleNotes != null && !isChordAnimating()) {
            updateChordColors();
        }
    }

    public void setChordSwapColors(boolean swap) {
        this.chordSwapColors = swap;
        if (chordFindMode && currentScaleNotes != null && !isChordAnimating()) {
            updateChordColors();
        }
    }

    public void setfindScalebuttonPressed(boolean pressed) {
        synchronized (arduino) {
            this.findScalebuttonPressed = pressed;
            if (pressed) {
                this.isNoteFindingMode = true;
                currentMode = "SCALE";
                if (currentScaleNotes != null) {
                    // An animated scale restarts its animation thread instead of being painted
                    // once.
                    if (isScaleAnimating()) { startScaleAnimationThread(); }
                    else { updateScaleColors(); }
                }
            } else {
                stopScaleAnimationThread();
                this.isNoteFindingMode = false;
                currentMode = "DEFAULT";
                clearLEDs();
            }
        }
    }

    public void setBacklightMode(boolean enabled) {
        this.backlightMode = enabled;
        if (!enabled) { 
            stopBacklightAnimationThread();
        } else if (isBacklightAnimating()) {
            startBacklightAnimationThread();
        }
    }

    public boolean isBacklightMode() {
        return backlightMode;
    }

    public void setBacklightRandomColor(boolean enabled) {
        this.backlightRandomColor = enabled;
        if (!enabled) {
            stopBacklightRandomColorCycleTimer();
            // Notes that received a random color are painted back to the current backlight color,
            // then forgotten, all under the map's lock.
            synchronized(activeBacklightRandomNotes) {
                for (Integer ledIndex : activeBacklightRandomNotes.keySet()) {
                    arduino.sendLEDData(ledIndex, applyBrightness(currentColor));
                }
                activeBacklightRandomNotes.clear();
            }
        } else {
            startBacklightRandomColorCycleTimer();
        }
    }

    public void setBacklightCustomColor(boolean enabled) {
        this.backlightCustomColor = enabled;
    }

    public void setBacklightCustomNoteColor(Color color) {
        this.backlightCustomNoteColor = color;
    }

    public Color getCurrentBacklightColor() {
        if (isBacklightMode(currentMode)) { return getBacklightColor(currentMode); }
        return null;
    }

    public void setAnimationMode(String mode) {
        currentMode = mode;
        
        switch(mode) {
            case "RAINBOW":
                startAnimation(this::updateRainbow);
                break;
            case "FIRE":
                startAnimation(this::handleFireAnimation);
                break;
            case "SUNSHINE":
                // Sunshine runs on a Swing timer at 20 ms instead of the shared animation runner,
                // and close() stops it through sunshineTimer.
                sunshineTimer = new javax.swing.Timer(20, e -> updateSunshine());
                sunshineTimer.start();
                break;
            case "RAIN":
                startAnimation(this::handleRainAnimation);
                break;
            case "STARWARS":
                startAnimation(this::handleStarWarsAnimation);
                break;
            case "AURORA":
                startAnimation(this::handleAuroraAnimation);
                break;
            case "COMET":
                startAnimation(this::handleCometAnimation);
                break;
            case "TETRIS":
                startAnimation(this::handleTetrisAnimation);
                break;
            case "HEARTBEAT":
                startAnimation(this::handleHeartbeatAnimation);
                break;
            default:
                // Any unrecognized mode name blanks every LED.
                setAllLEDs(Color.BLACK);
        }
    }


    @Override
    public void close() {
        // Shutdown order: effects stop first, then the MIDI device closes, then LEDs are cleared
        // while the Arduino link is still open, and only then is the link closed.
        stopAllAnimations();
        if (currentDevice != null && currentDevice.isOpen()) { currentDevice.close(); }
        PianoLEDMain.setMidiStatusLight(false);
        if (animationThread != null) animationThread.interrupt();
        if (backlightThread != null) backlightThread.interrupt();
        if (rainbowTimer != null) rainbowTimer.stop();
        if (sunshineTimer != null) sunshineTimer.stop();
        clearLEDs();
        if (arduino != null) arduino.close();
        
        if (backlightThread != null) { 
            backlightThread.interrupt(); 
            try { 
                long startTime = System.currentTimeMillis(); 
                // The backlight thread gets at most about 50 ms to exit, polled every 5 ms, so
                // closing never blocks for long.
                while (backlightThread.isAlive() && System.currentTimeMillis() - startTime < 50) { Thread.sleep(5); } 
            } catch (InterruptedException e) { Thread.currentThread().interrupt(); } 
        }
        arduino.close();
    }

    private Color applyBrightness(Color color, float brightness) {
        float[] hsb = Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), null);
        // Only hue and saturation are kept; brightness replaces the color's own value, so a dim
        // input color comes out at the requested level.
        return Color.getHSBColor(hsb[0], hsb[1], brightness);
    }

    private int[] getScalePattern(String scale) {
        switch (scale) {
            case "Major": return new int[]{0, 2, 4, 5, 7, 9, 11};
            case "Minor (Raag Darbari)": return new int[]{0, 2, 3, 5, 7, 8, 10};
            case "Chromatic": return new int[]{0,1,2,3,4,5,6,7,8,9,10,11};
            case "Double Harmonic Major (Raag Bhairav)": return new int[]{0, 1, 4, 5, 7, 8, 11}; 
            case "Enigmatic": return new int[]{0, 1, 4, 6, 8, 10, 11};
            case "Phrygian (Raag Bhairavi)": return new int[]{0, 1, 3, 5, 7, 8, 10};
            case "Locrian": return new int[]{0, 1, 3, 5, 6, 8, 10};
            case "Lydian (Raag Kalyani)": return new int[]{0, 2, 4, 6, 7, 9, 11};
            case "Arabian": return new int[]{0, 2, 4, 5, 6, 8, 10};
            case "Hungarian Minor": return new int[]{0, 2, 3, 6, 7, 8, 11};
            case "Major Pentatonic (Raag Bhoopali)": return new int[]{0, 2, 4, 7, 9};
            case "Minor Pentatonic": return new int[]{0, 3, 5, 7, 10};
            case "Japanese In-sen": return new int[]{0, 1, 5, 7, 10}; 
            case "Harmonic Major": return new int[]{0, 2, 4, 5, 7, 8, 11};
            case "Harmonic Minor": return new int[]{0, 2, 3, 5, 7, 8, 11};
            case "Melodic Minor": return new int[]{0, 2, 3, 5, 7, 9, 11};
            case "Whole Tone": return new int[]{0, 2, 4, 6, 8, 10}; 
            case "Diminished Scale": return new int[]{0, 2, 3, 5, 6, 8, 9, 11};
            case "Major Bebop Scale": return new int[]{0, 2, 4, 5, 7, 8, 9, 11};
            case "Minor Bebop Scale": return new int[]{0, 2, 3, 5, 7, 9, 10, 11};
            case "Hirajoshi": return new int[]{0, 2, 3, 7, 8};
            case "Blues Scale": return new int[]{0, 3, 5, 6, 7, 10};
            case "Neapolitan Minor": return new int[]{0, 1, 3, 5, 7, 8, 11};
            case "Raag Yaman": return new int[]{0, 2, 4, 6, 7, 9, 11};
            case "Mixolydian (Raag Khamaj)": return new int[]{0, 2, 4, 5, 7, 9, 10};
            case "Dorian (Raag Kafi)": return new int[]{0, 2, 3, 5, 7, 9, 10};
            case "Diminished (H-W)": return new int[]{0, 1, 3, 4, 6, 7, 9, 10};
            case "Half-Diminished Scale": return new int[]{0, 2, 3, 5, 6, 8, 10};
            case "Raag Shivranjini": return new int[]{0, 2, 3, 7, 9};
            case "Raag Deshkar": return new int[]{0, 2, 4, 7, 9};
            case "Raag Hamsadhwani": return new int[]{0, 2, 4, 7, 11};
            case "Raag Malkauns": return new int[]{0, 3, 5, 8, 10};
            case "Raag Todi": return new int[]{0, 1, 3, 6, 7, 8, 11};
            // An unknown scale name falls back to the major pattern.
            default: return new int[]{0, 2, 4, 5, 7, 9, 11};
        }
    }


    // Total LED count for the active strip selection.
    private int getLedCount() {
        // Strip 1 uses one LED per key; any other selection uses the count derived from the
        // keyboard size.
        return (activeStrip == 1) ? keyboardSize : getMaxLEDsForKeyboardSize(keyboardSize);
    }
}
