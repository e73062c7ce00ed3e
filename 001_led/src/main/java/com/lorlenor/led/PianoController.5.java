package com.lorlenor.led;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;
import javax.sound.midi.Receiver;
import javax.swing.Timer;

public class PianoController implements Receiver {
    private ArduinoCommunication arduino;

    private boolean findModeActive = false;
    private boolean findScalebuttonPressed = false;
    private boolean multiColorMode = false;
    private boolean randomColorMode;
    private boolean animationMode;
    private String currentMode = "DEFAULT";
    private Color currentColor = Color.BLUE;
    private Thread backlightThread;
    private boolean backlightMode = false;
    private javax.swing.Timer rainbowTimer;
    private javax.swing.Timer sunshineTimer;
    private volatile boolean isRunning;
    private Thread animationThread;
    private Map<Integer, Color> heartbeatPressedNotes = new HashMap<>();
    private Map<Integer, Color> starwarsPressedNotes = new HashMap<>();
    private Map<Integer, Color> colorWipePressedNotes = new HashMap<>();
    private Map<Integer, Color> rainbowPressedNotes = new HashMap<>();
    private Map<Integer, Color> tetrisPressedNotes = new HashMap<>();
    private Map<Integer, Color> supernovaPressedNotes = new HashMap<>();
    private Map<Integer, Color> glassFadePressedNotes = new HashMap<>();
    private Map<Integer, Color> radarPressedNotes = new HashMap<>();
    private Map<Integer, Color> sunshinePressedNotes = new HashMap<>();

    private int getNoteNumber(String note) {
        String noteName = note;
        int octave = 4;

        // A trailing digit means an explicit octave; without one the octave stays at 4, and
        // slashed enharmonic names are only split when no octave is given.
        if (note.length() > 1 && Character.isDigit(note.charAt(note.length()-1))) {
            int digitIndex = note.length()-1;
            // Walks back over the trailing digits so multi-digit octaves work: "A10" splits into
            // "A" and octave 10.
            while (digitIndex >= 0 && Character.isDigit(note.charAt(digitIndex))) {
                digitIndex--;
            }
            digitIndex++;
            String octaveStr = note.substring(digitIndex);
            octave = Integer.parseInt(octaveStr);
            noteName = note.substring(0, digitIndex);
        } else if (noteName.contains("/")) {
            // Enharmonic names such as "C#/Db": use the first spelling
            noteName = noteName.split("/")[0];
        }

        int baseNote = 0;
        switch (noteName) {
            case "C":  baseNote = 0; break;
            case "C#": baseNote = 1; break;
            case "D":  baseNote = 2; break;
            case "D#": baseNote = 3; break;
            case "E":  baseNote = 4; break;
            case "F":  baseNote = 5; break;
            case "F#": baseNote = 6; break;
            case "G":  baseNote = 7; break;
            case "G#": baseNote = 8; break;
            case "A":  baseNote = 9; break;
            case "A#": baseNote = 10; break;
            case "B":  baseNote = 11; break;
        }

        // Octave offset puts C4 at 60 and A4 at 69 (9 + 48 + 12), so octave -1 starts at 0; note
        // names outside the switch fall back to C of that octave.
        int midiNote = baseNote + (octave * 12) + 12;
        System.out.println("Parsed note: " + note + " -> noteName: " + noteName + ", octave: " + octave + ", baseNote: " + baseNote + ", midiNote: " + midiNote);
        return midiNote;
    }

    /**
     * Same parsing as getNoteNumber but returns only the pitch class 0..11 and ignores the octave.
     */
    private int getBaseNoteNumber(String note) {
        String noteName = note;
        if (note.length() > 1 && Character.isDigit(note.charAt(note.length()-1))) {
            int digitIndex = note.length()-1;
            while (digitIndex >= 0 && Character.isDigit(note.charAt(digitIndex))) {
                digitIndex--;
            }
            digitIndex++;
            noteName = note.substring(0, digitIndex);
        } else if (noteName.contains("/")) {
            noteName = noteName.split("/")[0];
        }

        switch (noteName) {
            case "C":  return 0;
            case "C#": return 1;
            case "D":  return 2;
            case "D#": return 3;
            case "E":  return 4;
            case "F":  return 5;
            case "F#": return 6;
            case "G":  return 7;
            case "G#": return 8;
            case "A":  return 9;
            case "A#": return 10;
            case "B":  return 11;
        }
        // Unrecognised names map to 0, the same value as C, so callers cannot tell a bad name from
        // C.
        return 0;
    }

    public void setMode(String mode) {
        // Every mode change holds the arduino lock, so a switch cannot interleave with another
        // thread's LED writes made under the same lock.
        synchronized (arduino) {
            if (rainbowTimer != null) rainbowTimer.stop();
            if (sunshineTimer != null) sunshineTimer.stop();
            // Cleared before interrupting so the running animation loop sees the stop flag as well
            // as the interrupt.
            isRunning = false;
            if (animationThread != null) {
                animationThread.interrupt();
                try {
                    // Waits at most 100 ms; if the old animation has not finished by then, it may
                    // still write once more before the new mode starts.
                    animationThread.join(100);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the caller can still see it.
                    Thread.currentThread().interrupt();
                }
            }

            // Resets find, multicolour and backlight flags so the new mode starts from a clean
            // state.
            clearAllModes();
            randomColorMode = false;
            currentMode = mode;
            // A null mode turns every LED off and starts nothing.
            if (mode == null) {
                setAllLEDs(Color.BLACK);
                return;
            }
            switch (mode) {
                case "STARWARS":
                    synchronized (starwarsPressedNotes) {
                        starwarsPressedNotes.clear();
                    }
                    startAnimation(this::handleStarWarsAnimation);
                    break;
                case "HEARTBEAT":
                    synchronized (heartbeatPressedNotes) {
                        heartbeatPressedNotes.clear();
                    }
                    startAnimation(this::handleHeartbeatAnimation);
                    break;
                case "TETRIS":
                    synchronized (tetrisPressedNotes) {
                        tetrisPressedNotes.clear();
                    }
                    startAnimation(this::handleTetrisAnimation);
                    break;
                case "CORAL":
                    startAnimation(this::handleCoralAnimation);
                    break;
                case "FIRE":
                    startAnimation(this::handleFireAnimation);
                    break;
                case "COMET":
                    startAnimation(this::handleCometAnimation);
                    break;
                case "COLORWIPE":
                    synchronized (colorWipePressedNotes) {
                        colorWipePressedNotes.clear();
                    }
                    startAnimation(this::handleColorWipeAnimation);
                    break;
                case "RAINBOW":
                    synchronized (rainbowPressedNotes) {
                        rainbowPressedNotes.clear();
                    }
                    // A Swing timer runs updateRainbow on the event dispatch thread every 20 ms,
                    // about 50 frames a second, instead of on the animation thread.
                    rainbowTimer = new javax.swing.Timer(20, e -> updateRainbow());
                    rainbowTimer.start();
                    break;
                case "SUNSHINE":
                    synchronized (sunshinePressedNotes) {
                        sunshinePressedNotes.clear();
                    }
                    sunshineTimer = new javax.swing.Timer(20, e -> updateSunshine());
                    sunshineTimer.start();
                    break;
                case "RAIN":
                    startAnimation(this::handleRainAnimation);
                    break;
                case "AURORA":
                    startAnimation(this::handleAuroraAnimation);
                    break;
                case "SUPERNOVA":
                    synchronized (supernovaPressedNotes) {
                        supernovaPressedNotes.clear();
                    }
                    startAnimation(this::handleSupernovaAnimation);
                    break;
                case "GLASSFADE":
                    synchronized (glassFadePressedNotes) {
                        glassFadePressedNotes.clear();
                    }
                    startAnimation(this::handleGlassFadeAnimation);
                    break;
                case "RADAR":
                    synchronized (radarPressedNotes) {
                        radarPressedNotes.clear();
                    }
                    startAnimation(this::handleRadarAnimation);
                    break;
                default:
                    // Any name that is not an animation only has an effect if it is one of the
                    // fixed backlight presets; other names leave the LEDs unchanged.
                    if (isBacklightMode(mode)) {
                        backlightMode = true;
                        Color backlightColor = getBacklightColor(mode);
                        if (backlightColor != null) {
                            currentColor = backlightColor;
                            // Presets go through applyBrightness, while setBacklight writes its
                            // colour unscaled.
                            setAllLEDs(applyBrightness(backlightColor));
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Unlike setMode, this also stops the backlight thread, nulls every handle and clears the
     * LEDs.
     */
    public void stopAllAnimations() {
        synchronized (arduino) {
            isRunning = false;
            if (animationThread != null) {
                animationThread.interrupt();
                try {
                    animationThread.join(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // Nulled so a later stop or mode switch does not interrupt or join a finished
                // thread again.
                animationThread = null;
            }
            if (rainbowTimer != null) {
                rainbowTimer.stop();
                rainbowTimer = null;
            }
            if (sunshineTimer != null) {
                sunshineTimer.stop();
                sunshineTimer = null;
            }
            if (backlightThread != null) {
                backlightThread.interrupt();
                try {
                    backlightThread.join(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                backlightThread = null;
            }
            currentMode = "DEFAULT";
            animationMode = false;
            clearLEDs();
        }
    }

    private void clearAllModes() {
        findScalebuttonPressed = false;
        findModeActive = false;
        multiColorMode = false;
        clearNoteFindingMode();
        clearChordFindingMode();
        backlightMode = false;
    }

    /**
     * If the backlight is animating the thread is restarted to use the new colour; otherwise the
     * colour is written straight away.
     */
    public void setBacklight(Color color) {
        currentColor = color;
        backlightMode = true;
        if (isBacklightAnimating()) {
            startBacklightAnimationThread();
        } else {
            setAllLEDs(color);
        }
    }

    /**
     * Must match the cases in getBacklightColor; a name listed here but missing there gives null.
     */
    private boolean isBacklightMode(String mode) {
        return mode != null && (
                mode.equals("RAGE") ||
                        mode.equals("AMAZON") ||
                        mode.equals("SAHARA") ||
                        mode.equals("ANTARTIC")
        );
    }

    private Color getBacklightColor(String mode) {
        switch (mode) {
            case "RAGE":     return new Color(255, 0, 0);
            case "AMAZON":   return new Color(0, 150, 0);
            case "SAHARA":   return new Color(255, 140, 0);
            case "ANTARTIC": return new Color(135, 206, 235);
            default:         return null;
        }
    }


    /**
     * Stops any earlier backlight thread first so an older colour write cannot land after the new
     * one.
     */
    public void transitionToColor(Color targetColor) {
        synchronized (arduino) {
            if (backlightThread != null) {
                backlightThread.interrupt();
                try {
                    backlightThread.join(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }

            // The currentMode check covers a preset that is still named after backlightMode was
            // cleared.
            if (backlightMode || isBacklightMode(currentMode)) {
                // An animating backlight takes the new colour through currentColor and restarts
                // the thread rather than writing it once.
                if (backlightMode && isBacklightAnimating()) {
                    currentColor = targetColor;
                    startBacklightAnimationThread();
                } else {
                    Color scaledColor = applyBrightness(targetColor);
                    setAllLEDs(scaledColor);
                }
            } else {
                // Outside backlight mode the colour is written on a short-lived thread, so this
                // method returns without waiting for the LED write.
                backlightThread = new Thread(() -> {
                    try {
                        setAllLEDs(targetColor);
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                });
                backlightThread.setPriority(Thread.MAX_PRIORITY);
                backlightThread.start();
            }
        }
    }

}
