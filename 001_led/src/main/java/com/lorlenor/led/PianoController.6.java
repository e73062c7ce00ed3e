package com.lorlenor.led;

import java.awt.Color;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.swing.Timer;

/**
 * Receives MIDI from the keyboard and turns each key press or release into LED updates sent
 * through the Arduino link. Only one lighting path handles a given message: multi-color mode
 * first, then the named animation modes, then split, backlight, chord finding, note finding and
 * finally the plain color modes.
 */
public class PianoController implements Receiver {
    private ArduinoCommunication arduino;
    private boolean multiColorMode = false;
    private boolean multiColorShowNotes = true;
    private float multiColorBrightness = 0.4F;
    /**
     * One color per pitch class, indexed by note % 12, so every octave of a note shares a color; a
     * null entry means that pitch class is not lit.
     */
    private final Color[] multiColorNoteColors = new Color[12];
    private boolean scaleHideNotes = false;
    private float brightness;
    private boolean randomColorMode;
    private boolean animationMode;
    private Random random;
    private boolean chordFindMode = false;
    private String currentMode = "DEFAULT";
    private Color currentColor = Color.BLUE;
    private boolean chordHideNotes = false;
    private boolean isNoteFindingMode = false;
    private int[] currentScaleNotes;
    /**
     * Compared directly against note % 12 in chord mode, so it is expected to hold 0 to 11; the
     * default -1 matches no note.
     */
    private int rootNote = -1;
    /**
     * Reduced with % 12 before comparing; in Java -1 % 12 is -1, so the default still matches no
     * note.
     */
    private int currentRootNote = -1;
    private boolean backlightMode = false;
    private boolean backlightRandomColor = false;
    private boolean backlightCustomColor = false;
    private Color backlightCustomNoteColor = Color.WHITE;
    private Color sunshineNoteColor = Color.RED;
    private Timer midiStatusTimer;
    /**
     * Keyed by LED index, not by MIDI note. Release removes the entry under the same lock used
     * when adding it.
     */
    private Map<Integer, PianoController.NoteColorInfo> activeRandomNotes = new HashMap<>();
    /**
     * Hue and saturation of a randomly colored held note, kept so the held note's color can be
     * changed later without recomputing it from RGB.
     */
    private static class NoteColorInfo {
        float hue;
        float saturation;

        NoteColorInfo(float hue, float saturation) {
            this.hue = hue;
            this.saturation = saturation;
        }
    }
    private boolean sunshineRandomNoteColor = false;
    private boolean auroraShowPlayedNotes = true;
    private Color auroraNoteColor = Color.RED;
    private boolean auroraRandomNoteColor = false;
    private float scaleBrightness = 0.5F;
    private float rootNoteBrightness = 0.5F;
    private float chordNoteBrightness = 0.5F;

    private Color heartbeatNoteColor = Color.WHITE;
    private boolean heartbeatRandomNoteColor = false;
    private Map<Integer, Color> heartbeatPressedNotes = new HashMap<>();

    private Color wrongNoteColor = Color.RED;
    private boolean blinkWrongNote = false;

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
    private boolean splitMode = false;
    private int numSplitParts = 2;
    private float splitBrightness = 0.5F;
    private boolean showSplitRange = false;
    private final Map<Integer, Color> splitPressedNotes = new HashMap<>();


    /**
     * Every incoming message lights the MIDI status indicator, even messages that are not
     * ShortMessages. The timer restart means the indicator stays on while messages keep arriving,
     * so midiStatusTimer must be set before the first message. A NOTE_ON with velocity 0 is
     * treated as a release everywhere below, as MIDI senders may use it instead of NOTE_OFF.
     */
    @Override
    public void send(MidiMessage message, long timeStamp) {
        // Light up MIDI status indicator and reset timer
        PianoLEDMain.setMidiStatusLight(true);
        midiStatusTimer.restart();

        if (message instanceof ShortMessage) {
            ShortMessage sm = (ShortMessage) message;
            
            // Multi-color mode has priority over everything
            if (multiColorMode) {
                // getData1 is the key number for note messages. Other ShortMessage commands also
                // reach the checks below, but they match neither the press nor the release test
                // and change nothing.
                int note = sm.getData1();
                
                // Played notes are only lit here while "show notes" is disabled
                if (!multiColorShowNotes) {
                    // This is the only path that range-checks the note itself before indexing by
                    // it.
                    if (note < 0 || note > 127) return; // Safety check
                    int ledIndex = calculateLedIndex(note);
                    boolean noteOn = (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() > 0);
                    
                    if (noteOn) {
                        // Get color for this specific note
                        Color color = multiColorNoteColors[note % 12];
                        if (color != null) {
                            arduino.sendLEDData(ledIndex, applyBrightness(color, multiColorBrightness));
                        }
                    } else if (sm.getCommand() == ShortMessage.NOTE_OFF || (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() == 0)) {
                        // While "show notes" is enabled, this branch is skipped and multi-color
                        // mode ignores key input entirely, though it still returns.
                        releaseLed(ledIndex, Color.BLACK);
                    }
                }
                return;
            }
            
            // FIRE mode - ember glow on press, released notes are handed to the fire animation
            if (currentMode != null && currentMode.equals("FIRE")) {
                int note = sm.getData1();
                int ledIndex = calculateLedIndex(note);
                
                if (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() > 0) {
                    Color noteColor = fireRandomNoteColor ? getRandomColor() : fireNoteColor;
                    firePressedNotes.put(ledIndex, noteColor);
                    // The pressed key glows at 30% of its color while held; the full color is left
                    // to the animation.
                    arduino.sendLEDData(ledIndex, fadeColor(noteColor, 0.30F)); // Warm ember glow
                } else if (sm.getCommand() == ShortMessage.NOTE_OFF || 
                          (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() == 0)) {
                    System.out.println("Fire: Releasing note at LED " + ledIndex);
                    // The LED index moves from the pressed map to the released set so the fire
                    // animation can pick it up. Because the released side is a set, repeated
                    // releases of one key add it only once.
                    firePressedNotes.remove(ledIndex);
                    fireReleasedNotes.add(ledIndex);
                    System.out.println("Fire: Pressed notes remaining: " + firePressedNotes.size());
                    releaseLed(ledIndex, Color.BLACK);
                }
                return;
            }

            // HEARTBEAT mode - pressed notes are tracked for the animation
            if (currentMode != null && currentMode.equals("HEARTBEAT")) {
                int note = sm.getData1();
                int ledIndex = calculateLedIndex(note);
                if (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() > 0) {
                    Color noteColor = heartbeatRandomNoteColor ? getRandomColor() : heartbeatNoteColor;
                    // The map is locked because it is shared with the code that reads it for the
                    // animation; writers and readers must use this same lock.
                    synchronized (heartbeatPressedNotes) {
                        heartbeatPressedNotes.put(ledIndex, noteColor);
                    }
                    arduino.sendLEDData(ledIndex, fadeColor(noteColor, 0.30F));
                } else if (sm.getCommand() == ShortMessage.NOTE_OFF ||
                          (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() == 0)) {
                    synchronized (heartbeatPressedNotes) {
                        heartbeatPressedNotes.remove(ledIndex);
                    }
                    releaseLed(ledIndex, Color.BLACK);
                }
                return;
            }

            // RAINBOW mode - pressed notes are tracked for the animation
            if (currentMode != null && currentMode.equals("RAINBOW")) {
                int note = sm.getData1();
                int ledIndex = calculateLedIndex(note);
                if (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() > 0) {
                    Color noteColor = rainbowRandomNoteColor ? getRandomColor() : rainbowNoteColor;
                    synchronized (rainbowPressedNotes) {
                        rainbowPressedNotes.put(ledIndex, noteColor);
                    }
                    arduino.sendLEDData(ledIndex, fadeColor(noteColor, 0.30F));
                } else if (sm.getCommand() == ShortMessage.NOTE_OFF ||
                          (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() == 0)) {
                    synchronized (rainbowPressedNotes) {
                        rainbowPressedNotes.remove(ledIndex);
                    }
                    releaseLed(ledIndex, Color.BLACK);
                }
                return;
            }

            // TETRIS mode - pressed notes are tracked for the animation
            if (currentMode != null && currentMode.equals("TETRIS")) {
                int note = sm.getData1();
                int ledIndex = calculateLedIndex(note);
                if (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() > 0) {
                    Color noteColor = tetrisRandomNoteColor ? getRandomColor() : tetrisNoteColor;
                    synchronized (tetrisPressedNotes) {
                        tetrisPressedNotes.put(ledIndex, noteColor);
                    }
                    arduino.sendLEDData(ledIndex, fadeColor(noteColor, 0.30F));
                } else if (sm.getCommand() == ShortMessage.NOTE_OFF ||
                          (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() == 0)) {
                    synchronized (tetrisPressedNotes) {
                        tetrisPressedNotes.remove(ledIndex);
                    }
                    releaseLed(ledIndex, Color.BLACK);
                }
                return;
            }

            // STARWARS mode - pressed notes are tracked for the animation
            if (currentMode != null && currentMode.equals("STARWARS")) {
                int note = sm.getData1();
                int ledIndex = calculateLedIndex(note);
                if (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() > 0) {
                    Color noteColor = starwarsRandomNoteColor ? getRandomColor() : starwarsNoteColor;
                    synchronized (starwarsPressedNotes) {
                        starwarsPressedNotes.put(ledIndex, noteColor);
                    }
                    arduino.sendLEDData(ledIndex, fadeColor(noteColor, 0.30F));
                } else if (sm.getCommand() == ShortMessage.NOTE_OFF ||
                          (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() == 0)) {
                    synchronized (starwarsPressedNotes) {
                        starwarsPressedNotes.remove(ledIndex);
                    }
                    releaseLed(ledIndex, Color.BLACK);
                }
                return;
            }

            // AURORA mode - played notes are only shown when enabled
            if (currentMode != null && currentMode.equals("AURORA")) {
                int note = sm.getData1();
                int ledIndex = calculateLedIndex(note);
                
                if (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() > 0) {
                    if (auroraShowPlayedNotes) {
                        Color noteColor = auroraRandomNoteColor ? getRandomColor() : auroraNoteColor;
                        synchronized (auroraPressedNotes) {
                            auroraPressedNotes.put(ledIndex, noteColor);
                        }
                        arduino.sendLEDData(ledIndex, fadeColor(noteColor, 0.30F));
                    }
                } else if (sm.getCommand() == ShortMessage.NOTE_OFF ||
                          (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() == 0)) {
                    // Release only drops the note from the map; this path does not write the LED,
                    // so its color after release is whatever the aurora drawing puts there.
                    if (auroraShowPlayedNotes) {
                        synchronized (auroraPressedNotes) {
                            auroraPressedNotes.remove(ledIndex);
                        }
                    }
                }
                return;
            }

            // SUNSHINE mode - notes appear when played and go dark when released
            if (currentMode != null && currentMode.equals("SUNSHINE")) {
                int note = sm.getData1();
                int ledIndex = calculateLedIndex(note);
                
                if (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() > 0) {
                    // Get static color
                    Color noteColor = sunshineRandomNoteColor ? getRandomColor() : sunshineNoteColor;
                    
                    // Store as pressed
                    sunshinePressedNotes.put(ledIndex, noteColor);
                    
                    // Immediate send for instant feedback
                    arduino.sendLEDData(ledIndex, fadeColor(noteColor, 0.30F));
                } else if (sm.getCommand() == ShortMessage.NOTE_OFF ||
                          (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() == 0)) {
                    sunshinePressedNotes.remove(ledIndex);
                    // Unlike the animation-fed modes, sunshine keeps no released set, so a
                    // released key simply goes dark.
                    releaseLed(ledIndex, Color.BLACK); // Stay black after release
                }
                return;
            }

            // COMET mode - lit on press, released notes are handed to the comet animation
            if (currentMode != null && currentMode.equals("COMET")) {
                int note = sm.getData1();
                int ledIndex = calculateLedIndex(note);
                
                if (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() > 0) {
                    // Store pressed note color and its LED
                    Color noteColor = cometRandomNoteColor ? getRandomColor() : cometNoteColor;
                    cometPressedNotes.put(ledIndex, noteColor);
                    arduino.sendLEDData(ledIndex, fadeColor(noteColor, 0.30F)); // Keep ledIndex on during press
                } else if (sm.getCommand() == ShortMessage.NOTE_OFF ||
                          (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() == 0)) {
                    System.out.println("Comet: Releasing note at LED " + ledIndex);
                    // Remove from pressed notes and add to released notes for animation
                    cometPressedNotes.remove(ledIndex);
                    // The released set is what the comet animation reads; removing the LED from
                    // the pressed map first means it is never in both at once after a release.
                    cometReleasedNotes.add(ledIndex);  
                    System.out.println("Comet: Pressed notes remaining: " + cometPressedNotes.size());
                    releaseLed(ledIndex, Color.BLACK);
                }
                return;
            }

            // RAIN mode - lit on press, released notes are handed to the rain animation
            if (currentMode != null && currentMode.equals("RAIN")) {
                int note = sm.getData1();
                int ledIndex = calculateLedIndex(note);
                
                if (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() > 0) {
                    // Store pressed note color and its LED
                    Color noteColor = rainRandomNoteColor ? getRandomColor() : rainNoteColor;
                    rainPressedNotes.put(ledIndex, noteColor);
                    arduino.sendLEDData(ledIndex, fadeColor(noteColor, 0.30F)); // Keep ledIndex on during press
                } else if (sm.getCommand() == ShortMessage.NOTE_OFF ||
                          (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() == 0)) {
                    System.out.println("Rain: Releasing note at LED " + ledIndex);
                    // Remove from pressed notes and add to released notes for animation
                    rainPressedNotes.remove(ledIndex);
                    rainReleasedNotes.add(ledIndex);
                    System.out.println("Rain: Pressed notes remaining: " + rainPressedNotes.size());
                    releaseLed(ledIndex, Color.BLACK);
                }
                return;
            }

            // CORAL mode - lit on press, released notes are handed to the coral animation
            if (currentMode != null && currentMode.equals("CORAL")) {
                int note = sm.getData1();
                int ledIndex = calculateLedIndex(note);
                
                if (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() > 0) {
                    // Store pressed note color and its LED
                    Color noteColor = coralRandomNoteColor ? getRandomColor() : coralNoteColor;
                    coralPressedNotes.put(ledIndex, noteColor);
                    arduino.sendLEDData(ledIndex, fadeColor(noteColor, 0.30F)); // Keep ledIndex on during press
                } else if (sm.getCommand() == ShortMessage.NOTE_OFF ||
                          (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() == 0)) {
                    System.out.println("Coral: Releasing note at LED " + ledIndex);
                    // Remove from pressed notes and add to released notes for animation
                    coralPressedNotes.remove(ledIndex);
                    coralReleasedNotes.add(ledIndex);
                    System.out.println("Coral: Pressed notes remaining: " + coralPressedNotes.size());
                    releaseLed(ledIndex, Color.BLACK);
                }
                return;
            }

            // COLOR WIPE mode – press to light, release to clear
            if (currentMode != null && currentMode.equals("COLORWIPE")) {
                int note = sm.getData1();
                int ledIndex = calculateLedIndex(note);
                if (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() > 0) {
                    Color noteColor = colorWipeRandomNoteColor ? getRandomColor() : colorWipeNoteColor;
                    synchronized (colorWipePressedNotes) {
                        colorWipePressedNotes.put(ledIndex, noteColor);
                    }
                    arduino.sendLEDData(ledIndex, fadeColor(noteColor, 0.30F));
                } else if (sm.getCommand() == ShortMessage.NOTE_OFF ||
                          (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() == 0)) {
                    synchronized (colorWipePressedNotes) {
                        colorWipePressedNotes.remove(ledIndex);
                    }
                    releaseLed(ledIndex, Color.BLACK);
                }
                return;
            }

            // SUPERNOVA mode – pressed notes are tracked for the animation
            if (currentMode != null && currentMode.equals("SUPERNOVA")) {
                int note = sm.getData1();
                int ledIndex = calculateLedIndex(note);
                if (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() > 0) {
                    Color noteColor = supernovaRandomNoteColor ? getRandomColor() : supernovaNoteColor;
                    synchronized (supernovaPressedNotes) {
                        supernovaPressedNotes.put(ledIndex, noteColor);
                    }
                    arduino.sendLEDData(ledIndex, fadeColor(noteColor, 0.30F));
                } else if (sm.getCommand() == ShortMessage.NOTE_OFF ||
                          (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() == 0)) {
                    synchronized (supernovaPressedNotes) {
                        supernovaPressedNotes.remove(ledIndex);
                    }
                    releaseLed(ledIndex, Color.BLACK);
                }
                return;
            }

            // GLASSFADE mode – pressed notes are tracked for the animation
            if (currentMode != null && currentMode.equals("GLASSFADE")) {
                int note = sm.getData1();
                int ledIndex = calculateLedIndex(note);
                if (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() > 0) {
                    Color noteColor = glassFadeRandomNoteColor ? getRandomColor() : glassFadeNoteColor;
                    synchronized (glassFadePressedNotes) {
                        glassFadePressedNotes.put(ledIndex, noteColor);
                    }
                    arduino.sendLEDData(ledIndex, fadeColor(noteColor, 0.30F));
                } else if (sm.getCommand() == ShortMessage.NOTE_OFF ||
                          (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() == 0)) {
                    synchronized (glassFadePressedNotes) {
                        glassFadePressedNotes.remove(ledIndex);
                    }
                    releaseLed(ledIndex, Color.BLACK);
                }
                return;
            }

            // RADAR mode – pressed notes are tracked for the animation
            if (currentMode != null && currentMode.equals("RADAR")) {
                int note = sm.getData1();
                int ledIndex = calculateLedIndex(note);
                if (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() > 0) {
                    Color noteColor = radarRandomNoteColor ? getRandomColor() : radarNoteColor;
                    synchronized (radarPressedNotes) {
                        radarPressedNotes.put(ledIndex, noteColor);
                    }
                    arduino.sendLEDData(ledIndex, fadeColor(noteColor, 0.30F));
                } else if (sm.getCommand() == ShortMessage.NOTE_OFF ||
                          (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() == 0)) {
                    synchronized (radarPressedNotes) {
                        radarPressedNotes.remove(ledIndex);
                    }
                    releaseLed(ledIndex, Color.BLACK);
                }
                return;
            }

            // Split mode has priority over the modes below
            if (splitMode) {
                int note = sm.getData1();
                int ledIndex = calculateLedIndex(note);
                
                // Range colors are kept only while the range is shown or animating and the split has 2 to 4 parts
                if ((showSplitRange || isSplitAnimating()) && (numSplitParts == 2 || numSplitParts == 3 || numSplitParts == 4)) {
                    if (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() > 0) {
                        // Validate ledIndex is within range
                        if (ledIndex >= 0 && ledIndex < getLedCount()) {
                            // Show played note with split color
                            float finalBrightness = splitBrightness * brightness;
                            Color noteColor = getSplitNoteColorForPlaying(note);
                            // Pressed notes are stored with brightness already applied, not raw,
                            // so the range display draws them as is. They are not sent here but
                            // drawn by the range display or the animation.
                            splitPressedNotes.put(ledIndex, applyBrightness(noteColor, finalBrightness));
                        }
                    } else if (sm.getCommand() == ShortMessage.NOTE_OFF || 
                              (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() == 0)) {
                        // On key release, show range color of the note
                        splitPressedNotes.remove(ledIndex);
                        Color rangeColor = getSplitRangeColorForNote(note);
                        // A released key goes back to its range color rather than dark; if the
                        // note has no range color, it goes black.
                        releaseLed(ledIndex, rangeColor != null ? applyBrightness(rangeColor, splitBrightness * brightness) : Color.BLACK);
                    }
                    // Update display only if animation is not running
                    if (!isSplitAnimating()) {
                        updateSplitRangeDisplay();
                    }
                } else {
                    // Not showing range - only show played notes
                    if (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() > 0) {
                        Color noteColor = getSplitNoteColorForPlaying(note);
                        float finalBrightness = splitBrightness * brightness;
                        arduino.sendLEDData(ledIndex, applyBrightness(noteColor, finalBrightness));
                    } else if (sm.getCommand() == ShortMessage.NOTE_OFF || 
                              (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() == 0)) {
                        releaseLed(ledIndex, Color.BLACK);
                    }
                }
                return;
            }

            // Backlight handling (backlightMode flag or a backlight mode name) - has priority over scale handling
            if (backlightMode || isBacklightMode(currentMode)) {
                int note = sm.getData1();
                int ledIndex = calculateLedIndex(note);
                
                if (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() > 0) {
                    Color noteColor;
                    // Precedence is random color, then custom color, then the inverse of the
                    // backlight color.
                    if (backlightRandomColor) {
                        // Random colors in backlight mode
                        noteColor = getRandomColor();
                    } else if (backlightCustomColor) {
                        // Custom color in backlight mode
                        noteColor = backlightCustomNoteColor;
                    } else {
                        // Opposite color of current color
                        noteColor = new Color(255 - currentColor.getRed(), 255 - currentColor.getGreen(), 255 - currentColor.getBlue());
                    }
                    // Pressed keys are 0.15 brighter than the backlight, capped at 1.0; for
                    // example, 0.9 becomes 1.0, not 1.05.
                    float brighterBrightness = Math.min(1.0f, brightness + 0.15f);
                    Color litColor = applyBrightness(noteColor, brighterBrightness);
                    
                    // Hand the note to the backlight animation while it runs
                    if (backlightMode && isBacklightAnimating()) {
                        setBacklightPressedNote(ledIndex, litColor);
                    } else {
                        arduino.sendLEDData(ledIndex, litColor);
                    }
                } else if (sm.getCommand() == ShortMessage.NOTE_OFF || 
                          (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() == 0)) {
                    // Return to normal backlight
                    if (backlightMode && isBacklightAnimating()) {
                        clearBacklightPressedNote(ledIndex);
                        // The LED is released back to the backlight color, not to black, on both
                        // branches; the animating branch also clears the override first.
                        releaseLed(ledIndex, applyBrightness(currentColor));
                    } else {
                        releaseLed(ledIndex, applyBrightness(currentColor));
                    }
                }
                return;
            }

            // Reached only when no mode above claimed the message.
            int note = sm.getData1();
            int ledIndex = calculateLedIndex(note);
            
            if (chordFindMode) {
                if (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() > 0) {
                    // currentScaleNotes is indexed by the full MIDI note, so it must hold an entry
                    // for every note that can arrive (0 to 127) whenever chord or note finding is
                    // on; 0 marks a note outside the chord.
                    if (currentScaleNotes[note] == 0) { // Wrong chord note
                        Color litColor = applyBrightness(chordWrongNoteColor);
                        // While the chord animation runs, the pressed color is handed to it
                        // instead of being written directly, so the animation does not overwrite
                        // the key.
                        if (isChordAnimating()) {
                            setChordPressedNote(ledIndex, litColor);
                        } else {
                            arduino.sendLEDData(ledIndex, litColor);
                        }
                    } else {
                        // Correct chord note - opposite colors if blinking enabled
                        boolean isRoot = (note % 12 == rootNote);
                        Color color;
                        // With blinking enabled, a correct note is shown in the opposite of its
                        // resting color so the press is visible against the already lit chord.
                        if (chordBlinkWrongNote) {
                            // Opposite of the resting chord color
                            color = getOppositeColor(restingChordColor(isRoot));
                        } else {
                            // Normal color (root vs chord note)
                            color = restingChordColor(isRoot);
                        }
                        // Use mode-specific brightness
                        float noteBrightness = isRoot ? rootNoteBrightness : chordNoteBrightness;
                        Color litColor = applyBrightness(color, noteBrightness * brightness);
                        if (isChordAnimating()) {
                            setChordPressedNote(ledIndex, litColor);
                        } else {
                            arduino.sendLEDData(ledIndex, litColor);
                        }
                    }
                } else if (sm.getCommand() == ShortMessage.NOTE_OFF || 
                          (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() == 0)) {
                    // The animation owns the LED, so release only clears the override.
                    if (isChordAnimating()) {
                        clearChordPressedNote(ledIndex);
                    } else if (currentScaleNotes[note] == 0 || chordHideNotes) {
                        // Wrong note or hide mode - black
                        releaseLed(ledIndex, Color.BLACK);
                    } else if (chordBlinkWrongNote) {
                        // Correct chord note with blinking - back to the resting chord color
                        boolean isRoot = (note % 12 == rootNote);
                        Color color = restingChordColor(isRoot);
                        // Use mode-specific brightness
                        float noteBrightness = isRoot ? rootNoteBrightness : chordNoteBrightness;
                        releaseLed(ledIndex, applyBrightness(color, noteBrightness * brightness));
                    }
                }
            } else if (isNoteFindingMode) {
                if (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() > 0) {
                    // Here 1 marks a note in the scale; any other value counts as wrong.
                    if (currentScaleNotes[note] == 1) { // Correct note
                        // Both sides are reduced to pitch class, so a root in any octave matches.
                        boolean isRoot = (note % 12 == currentRootNote % 12);
                        Color color;
                        if (blinkWrongNote) {
                            // Opposite of the resting scale color
                            color = getOppositeColor(restingScaleColor(isRoot));
                        } else {
                            // Normal color (root vs scale note)
                            color = restingScaleColor(isRoot);
                        }
                        // Use mode-specific brightness
                        float noteBrightness = isRoot ? rootNoteBrightness : scaleBrightness;
                        Color litColor = applyBrightness(color, noteBrightness * brightness);
                        if (isScaleAnimating()) {
                            setScalePressedNote(ledIndex, litColor);
                        } else {
                            arduino.sendLEDData(ledIndex, litColor);
                        }
                    } else { // Wrong note
                        Color litColor = applyBrightness(wrongNoteColor);
                        if (isScaleAnimating()) {
                            setScalePressedNote(ledIndex, litColor);
                        } else {
                            arduino.sendLEDData(ledIndex, litColor);
                        }
                    }
                } else if (sm.getCommand() == ShortMessage.NOTE_OFF || 
                          (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() == 0)) {
                    // While the scale animation runs, release only clears the override and the
                    // animation restores the key.
                    if (isScaleAnimating()) {
                        clearScalePressedNote(ledIndex);
                    } else if (currentScaleNotes[note] == 1 && !scaleHideNotes) {
                        // Correct note with scale - back to the resting scale color
                        boolean isRoot = (note % 12 == currentRootNote % 12);
                        Color color = restingScaleColor(isRoot);
                        // Use mode-specific brightness
                        float noteBrightness = isRoot ? rootNoteBrightness : scaleBrightness;
                        releaseLed(ledIndex, applyBrightness(color, noteBrightness * brightness));
                    } else {
                        // Hide mode or wrong note - black
                        releaseLed(ledIndex, Color.BLACK);
                    }
                }
            } else {
                if (sm.getCommand() == ShortMessage.NOTE_OFF || 
                    (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() == 0)) {
                    if (!isNoteFindingMode) { // Only turn off LED if not in note-finding mode
                        // Remove from active random notes if in random mode
                        if (randomColorMode) {
                            synchronized (activeRandomNotes) {
                                activeRandomNotes.remove(ledIndex);
                            }
                        }
                        releaseLed(ledIndex, Color.BLACK);
                    }
                } else if (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() > 0) {
                    // Determine which color to use based on the current effect mode
                    Color colorToUse = currentColor; // Default to the current color setting
                    
                    // The mode name is checked before randomColorMode, so the named color modes
                    // win even when random color is on.
                    if (currentMode != null && currentMode.equals("NUCLEAR")) {
                        System.out.println("Using Nuclear mode");
                        // Nuclear mode uses its own effect system
                        createNuclearEffect(ledIndex, sm.getData2());
                        return; // Return early after handling nuclear effect
                    } else if (currentMode != null && currentMode.equals("BOLT")) {
                        System.out.println("Using Bolt mode");
                        // Bolt mode uses its own effect system
                        createBoltEffect(ledIndex, sm.getData2());
                        return; // Return early after handling bolt effect
                    } else if (currentMode != null && currentMode.equals("WATERMELON")) {
                        System.out.println("Using Watermelon mode");
                        // Watermelon mode uses red or green randomly
                        Random random = new Random();
                        // A new Random is created per press rather than using the random field;
                        // each press picks either color with equal odds.
                        colorToUse = random.nextBoolean() ? new Color(255, 0, 0) : new Color(0, 255, 0);
                    } else if (currentMode != null && currentMode.equals("SKY")) {
                        System.out.println("Using Sky mode");
                        // Sky mode uses blue or white randomly
                        Random random = new Random();
                        colorToUse = random.nextBoolean() ? new Color(0, 0, 255) : Color.WHITE;
                    } else if (currentMode != null && currentMode.equals("LEMON")) {
                        System.out.println("Using Lemon mode");
                        // Lemon mode uses yellow or white randomly
                        Random random = new Random();
                        colorToUse = random.nextBoolean() ? new Color(255, 255, 0) : Color.WHITE;
                    } else if (currentMode != null && currentMode.equals("SUNFLOWER")) {
                        System.out.println("Using Sunflower mode");
                        // Sunflower mode uses red or yellow randomly
                        Random random = new Random();
                        colorToUse = random.nextBoolean() ? new Color(255, 0, 0) : new Color(255, 255, 0);
                    } else if (currentMode != null && currentMode.equals("INDIA")) {
                        System.out.println("Using India mode");
                        // India mode uses white, orange, and green randomly
                        Random random = new Random();
                        // nextInt(3) yields 0, 1 or 2; the default case covers 2.
                        int colorChoice = random.nextInt(3);
                        switch (colorChoice) {
                            case 0:
                                colorToUse = new Color(255, 55, 0); // Orange (saffron)
                                break;
                            case 1:
                                colorToUse = new Color(0, 255, 0); // Green
                                break;
                            default:
                                colorToUse = Color.WHITE; // White
                                break;
                        }
                    } else if (randomColorMode) {
                        // Generate a random color and store its hue and saturation for the fade animation
                        Color randomColor = getRandomColor();
                        // RGBtoHSB returns hue, saturation and brightness in 0 to 1; brightness is
                        // not stored because it comes from the brightness settings.
                        float[] hsb = Color.RGBtoHSB(randomColor.getRed(), randomColor.getGreen(), randomColor.getBlue(), null);
                        float initialHue = hsb[0]; // Store the starting hue
                        float saturation = hsb[1]; // Store the saturation
                        synchronized (activeRandomNotes) {
                            // Pressing a key again before its release replaces the stored hue for
                            // that LED.
                            activeRandomNotes.put(ledIndex, new NoteColorInfo(initialHue, saturation));
                            System.out.println("Added note to activeRandomNotes: LED " + ledIndex + ", hue=" + initialHue + ", activeNotes=" + activeRandomNotes.size());
                            colorToUse = randomColor; // Use the random color for the initial lighting
                        }
                    } else {
                        // Use the selected color from the color picker for other modes
                        colorToUse = currentColor;
                    }

                    Color adjustedColor;
                    if (animationMode) {
                        // In animation mode, brightness follows the key velocity (1 to 127, since
                        // velocity 0 counts as a release) instead of the fixed setting.
                        adjustedColor = applyBrightness(colorToUse, sm.getData2());
                    } else {
                        adjustedColor = applyBrightness(colorToUse);
                    }
                    arduino.sendLEDData(ledIndex, adjustedColor);
                }
            }
        }
    }
}
