/*
 * Turns MIDI key events into colours on an addressable LED strip. PianoController is the Receiver
 * of the chosen MIDI input: it maps each note to an LED index with calculateLedIndex and writes
 * colours through the ArduinoCommunication held in arduino. The string currentMode, together with
 * flags such as multiColorMode, splitMode, backlightMode, chordFindMode and isNoteFindingMode,
 * decides which branch of send() lights a key and which drawer owns the strip. Background effects
 * run on one shared thread from startAnimation, on Swing timers, or on per-mode sweep threads.
 * setMode stops running effects before it starts another, and many paths lock on arduino.
 */
package com.lorlenor.led;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Transmitter;
import javax.swing.Timer;

/**
 * Implementing Receiver lets a MIDI Transmitter deliver every message straight to send(). close()
 * is the Receiver shutdown hook; it tears down threads, timers, the MIDI device and the LED link.
 * Most public setters change one setting and then redraw at once, unless an animation thread is
 * drawing the strip, in which case that thread picks the change up on its next frame.
 */
public class PianoController implements Receiver {
    // MIDI/hardware timing
    private static final int THREAD_JOIN_TIMEOUT_MS = 100;
    /**
     * Delay of the one-shot midiStatusTimer. Each incoming message restarts it, so it fires 2000
     * ms after the last message and then sets the status light from whether the chosen device is
     * still enumerated. The neighbouring THREAD_JOIN_TIMEOUT_MS caps at 100 ms every wait for an
     * interrupted thread; a thread still alive after that is left to see its interrupt or its
     * flags and exit on its own.
     */
    private static final int MIDI_STATUS_TIMEOUT_MS = 2000;
    /**
     * Period of both random-hue cycle timers. At 50 ms per tick and a hue step of 0.01 per tick, a
     * held key goes once round the hue circle in 100 ticks, about 5 s.
     */
    private static final int RANDOM_COLOR_CYCLE_DELAY_MS = 50;

    // Animation/color tuning
    private static final float HUE_INCREMENT_PER_UPDATE = 0.01f;  // For random color cycling
    /**
     * Set by the constructor. The brightness field is a 0..1 multiplier, so 0.25 matches a slider
     * value of 25, because setBrightness divides its percent by 100.
     */
    private static final float DEFAULT_BRIGHTNESS = 0.25f;  // 25% brightness

    // Supported keyboard sizes
    private static final int KEYBOARD_SIZE_61 = 61;
    /**
     * Only the three listed sizes get their own startNote and LED spacing. setKeyboardSize keeps
     * the previous startNote for any other value, and the LED-count helpers fall back to the
     * 61-key figures for it.
     */
    private static final int KEYBOARD_SIZE_76 = 76;
    private static final int KEYBOARD_SIZE_88 = 88;
    
    // Arduino connection
    private ArduinoCommunication arduino;

    /**
     * Shared by the scale, chord, backlight and split displays. OFF draws static frames whenever a
     * setting changes. HIGHLIGHT runs a sweep thread that brightens LEDs near a moving position.
     * SWEEP keeps the static frame and blacks out the one LED at the sweep position.
     */
    public enum ScaleAnimateMode {
        OFF,
        HIGHLIGHT,
        SWEEP
    }
    /**
     * Gates the redraws done by setScaleHideNotes and setScaleSwapColors. findScale and
     * setfindScalebuttonPressed set it; clearAllModes and toggleFindMode clear it.
     */
    private boolean findScalebuttonPressed = false;

    // Multi Color mode state
    private boolean multiColorMode = false;
    /**
     * While multiColorMode is on, send() handles every ShortMessage in its first branch and
     * returns, so no other mode reacts to keys. With show-notes on, refreshMultiColor paints every
     * key and presses are ignored; with it off the strip stays dark and only held keys light.
     */
    private boolean multiColorShowNotes = true;  // When true, show pressed notes; when false, hide them

    /** Background brightness for Multi Color mode. */
    private float multiColorBrightness = 0.40f;
    
    // Per-note colors keyed by pitch class 0..11.
    private final Color[] multiColorNoteColors = new Color[12];

    // Hide-notes toggles: when true the corresponding scale/chord mode skips writing
    // out its resting background colours.
    private boolean scaleHideNotes = false;
    /**
     * Swapping the colours does not swap levels: restingScaleColor picks the colour, and the
     * caller still picks rootNoteBrightness or scaleBrightness by the note's real role.
     */
    private boolean scaleSwapColors = false;  // root ↔ rest colour swap for scale mode
    private boolean chordHideNotes = false;
    /**
     * The chord equivalent, read through restingChordColor. Brightness still follows the note's
     * real role, so a swapped root keeps rootNoteBrightness.
     */
    private boolean chordSwapColors = false;  // root ↔ rest colour swap for chord mode

    // Release fade: step size per tick and tick period.
    private static final int RELEASE_FADE_STEP = 51;

    /**
     * Tick period of releaseFadeTimer. RELEASE_FADE_STEP is 51 and 255 / 51 = 5, so a fade takes 5
     * ticks × 20 ms, about 100 ms.
     */
    private static final int RELEASE_FADE_MS = 20;
    /**
     * Maps an LED index to its in-flight fade. A ConcurrentHashMap is used because
     * tickReleaseFades removes entries while it iterates, and the overlay hooks registered in
     * attachReleaseFade also read and remove entries.
     */
    private final ConcurrentHashMap<Integer, ReleaseFade> releaseFades =
            new ConcurrentHashMap<>();
    /**
     * Created lazily by the first releaseLed call. tickReleaseFades stops it on the first tick
     * that finds no fades; the next release starts it again.
     */
    private Timer releaseFadeTimer;

    /**
     * A linear blend between the colour an LED showed when it was released (from) and the colour
     * it should rest on (to). level counts down from 255, all of from, to 0, all of to.
     */
    private static final class ReleaseFade {
        private final Color from;
        private final Color to;
        private int level = 255;

        private ReleaseFade(Color from, Color to) {
            this.from = from;
            this.to = to;
        }

        /**
         * Weights the two colours by t = level / 255. For example, from (255,0,0) to black at
         * level 153 gives t = 0.6 and red 153; at level 0 the result equals to. The clamp keeps
         * rounded values inside 0..255, which Color's int constructor requires.
         */
        private Color current() {
            float t = level / 255f;
            int r = Math.round(from.getRed() * t + to.getRed() * (1f - t));
            int g = Math.round(from.getGreen() * t + to.getGreen() * (1f - t));
            int b = Math.round(from.getBlue() * t + to.getBlue() * (1f - t));
            return new Color(Math.max(0, Math.min(255, r)), Math.max(0, Math.min(255, g)), Math.max(0, Math.min(255, b)));
        }
    }   

    // Split mode fields
    private boolean splitMode = false;
    /**
     * setSplitNote sets this to 2, setSplitPoints to 3 and setSplitPoints4Parts to 4; clearSplit
     * resets it to 2. It also bounds which entries getRandomSplitColor may pick.
     */
    private int numSplitParts = 2;  // 2, 3, or 4
    /**
     * Entry i is the colour of split part i, counted from the lowest notes. Only the first
     * numSplitParts entries are read, and setSplitPartColor can change any of the four.
     */
    private Color[] splitColors = {Color.BLUE, Color.RED, Color.GREEN, Color.YELLOW};  // Colors for each split
    /**
     * When true, every key's LED rests on its part colour and held keys are overlaid from
     * splitPressedNotes. When false, only held keys light, and they fade to black when released.
     */
    private boolean showSplitRange = false;
   
    // Basic parameters
    private float brightness;
    /**
     * When set, plain key presses in send() get a random vivid colour, and randomColorCycleTimer
     * keeps rotating that colour's hue for as long as the key is held.
     */
    private boolean randomColorMode;
    private boolean inverseMode;  // Controls direction of LED strip
    /**
     * When true, plain key presses scale their colour by note velocity through the int overload of
     * applyBrightness; otherwise the global brightness alone applies.
     */
    private boolean animationMode;
    /**
     * Shared generator for getRandomColor and getRandomSplitColor. Several animation handlers
     * create their own Random locally instead.
     */
    private Random random;
    
    // MIDI specific
    private MidiDevice  currentDevice;
    /**
     * The user's chosen device, stored so that reconnectMidi and isSelectedMidiDevicePresent can
     * find the same device again by identity after it disappears and reappears.
     */
    private MidiDevice.Info selectedMidiDeviceInfo;
    /**
     * Flipped by toggleFindMode and reported to findModeListener. findScale sets it, and
     * clearAllModes clears it.
     */
    private boolean findModeActive = false;
    private boolean chordFindMode   = false;   // separate note-finding for chords
    /**
     * MIDI number of the lowest key. calculateLedIndex measures every note from it. The
     * constructor and setKeyboardSize overwrite this initial value.
     */
    private int     startNote       = 21;
    /**
     * The mode name that selects the branch in send() and decides which animation loop keeps
     * running. It may be null after setMode(null), which is why send() tests for null before each
     * comparison.
     */
    private String currentMode = "DEFAULT";
    /**
     * Colour used for plain presses and for the backlight fill. Backlight presets, setBacklight
     * and setColor overwrite it; releases in backlight mode fade back to it.
     */
    private Color currentColor = Color.BLUE;  // Default color
    /**
     * Number of keys, and also the LED count when activeStrip is 1. The constructor starts it at
     * 61.
     */
    private int keyboardSize = 88;
    /**
     * Short-lived thread that transitionToColor uses outside backlight mode. findScale,
     * stopAllAnimations and close() interrupt it.
     */
    private Thread backlightThread;
    
    /**
     * True while scale notes are shown. send() combines it with a non-null currentScaleNotes to
     * choose the scale branch.
     */
    private boolean isNoteFindingMode = false;
    /**
     * A 128-entry table indexed by MIDI note, holding 1 where the note belongs to the active scale
     * or chord. Scale and chord modes share it; clearNoteFindingMode sets it to null.
     */
    private int[] currentScaleNotes;
    /**
     * Pitch class 0..11 of the chord root, set by findChord. Chord drawers compare note % 12
     * against it.
     */
    private int rootNote = -1;  // Current chord root note

    /**
     * Pitch class of the scale key, set by findScale. It stays -1 until then, and since no note %
     * 12 equals -1, no note counts as a root.
     */
    private int currentRootNote = -1;
    /**
     * Set by setBacklight, by setMode for the preset names, and by setBacklightMode. setColor,
     * setRandomColorMode and clearAllModes clear it.
     */
    private boolean backlightMode = false;

    // Backlight color settings
    private boolean backlightRandomColor = false;
    private boolean backlightCustomColor = false;  // When true and backlightMode is true, uses custom color
    private Color backlightCustomNoteColor = Color.WHITE;  // When backlight mode is true and custom color is on, use this

    // Color combinations
    private Color sunshineColor1 = Color.YELLOW;
    private Color sunshineColor2 = Color.WHITE;
    /**
     * sunshineColor1 and sunshineColor2 are the two ends that updateSunshine blends along a sine;
     * this colour marks held keys on top of that pattern.
     */
    private Color sunshineNoteColor = Color.RED;

    /**
     * Swing timers that call updateRainbow and updateSunshine every 20 ms on the event thread.
     * Those methods pace themselves further through lastUpdate and lastSunshineUpdate.
     */
    private Timer rainbowTimer;
    private Timer sunshineTimer;

    /**
     * Built once in the constructor and restarted by each message in send().
     */
    private Timer midiStatusTimer;

    /**
     * Drives updateRandomColorCycle. startRandomColorCycleTimer replaces any earlier instance, so
     * two never run together.
     */
    private Timer randomColorCycleTimer;
    /**
     * Drives updateBacklightRandomColorCycle. It is managed by setBacklightRandomColor.
     */
    private Timer backlightRandomColorCycleTimer;

    /**
     * Current phase of the rainbow, kept in 0..1 between frames so the pattern continues smoothly
     * when the speed changes.
     */
    private float rainbowHue = 0.0f;

    // Active note colors
    private Map<Integer, NoteColorInfo> activeRandomNotes = new HashMap<>();
    /**
     * LED index to hue and saturation of each held backlight key in backlight random mode. Code
     * that touches it locks on the map itself.
     */
    private Map<Integer, NoteColorInfo> activeBacklightRandomNotes = new HashMap<>();

    /**
     * Per-key state for hue cycling. The hue is advanced in place on each tick; the saturation is
     * kept from the original random colour, so the key keeps its vividness as it cycles.
     */
    private static class NoteColorInfo {
        float hue;
        float saturation;
        
        NoteColorInfo(float hue, float saturation) {
            this.hue = hue;
            this.saturation = saturation;
        }
    }

    /**
     * Time of the last rainbow frame actually sent. updateRainbow skips timer ticks until its
     * speed-derived delay has passed since this value.
     */
    private long lastUpdate = 0;
    /**
     * Same role as lastUpdate, for updateSunshine.
     */
    private long lastSunshineUpdate = 0;
    /**
     * Volatile because the animation thread polls it while setMode, stopAllAnimations and
     * startAnimation write it from other threads; a plain field might never show the change to the
     * loop.
     */
    private volatile boolean isRunning = false;
    /**
     * The single thread started by startAnimation for the effect handlers. Each new effect
     * replaces it.
     */
    private Thread animationThread;

    /**
     * Adds to the sunshine phase instead of subtracting from it, which reverses the direction the
     * pattern moves.
     */
    private boolean sunshineReverse = false;  // Reverse direction flag

    /**
     * When false, updateSunshine skips the held-key overlay, and setSunshineShowPlayedNotes
     * empties the map.
     */
    private boolean sunshineShowPlayedNotes = true;

    /**
     * When true, a press takes a random colour and the overlay rotates its hue on every frame.
     */
    private boolean sunshineRandomNoteColor = false;

    /**
     * Range 0..100. updateSunshine maps it to a frame delay from 60 ms down to 5 ms.
     */
    private int sunshineSpeed = 80;

    // Animation state
    private float sunshineHue = 0.0f;

    private int rainbowSpeed = 100;  // 0-100 for custom speed range
    /**
     * Same direction flag as sunshineReverse, applied to rainbowHue.
     */
    private boolean rainbowReverse = false;  // false = normal, true = reverse

    private Color rainColor = Color.BLUE;      // Rain color
    private Color starColor = Color.WHITE;     // Star color
    /**
     * Colour of the comet head and tail. cometBrightness, not the global slider, sets its level.
     */
    private Color cometColor = new Color(255, 255, 255);  // Comet color - default white
    /**
     * Used directly as the HSB value of the head, so a comet at 0.25 is a quarter of full level
     * whatever the slider says. setCometBrightness stores a percent divided by 100.
     */
    private float cometBrightness = 0.25f;     // 25% brightness
    /**
     * Read into every comet on every frame, so toggling it turns comets already in flight.
     */
    private boolean cometReverse = false;
    /**
     * When true, each star takes a random vivid colour instead of starColor.
     */
    private boolean cometRandomStars = false;


    /**
     * Scaled by each cell's heat when randomFireColor is off.
     */
    private Color fireColor = new Color(255, 60, 0);  // Foreground fire color
    /**
     * Higher values cool cells less, spark more often and spark hotter; the setter clamps it to
     * 0..1.
     */
    private float fireHotness = 0.7f;  // 0.0-1.0 scale for fire intensity
    /**
     * When true, each cell takes a random hue between red and yellow on every frame, instead of
     * fireColor.
     */
    private boolean randomFireColor = false;

    private Color auroraColor1 = Color.BLUE;
    private Color auroraColor2 = Color.GREEN;
    private Color auroraColor3 = Color.MAGENTA;
    private Color auroraColor4 = Color.CYAN;
    /**
     * Multiplied with the global brightness and the fade level in renderAuroraFrame; the setter
     * clamps it to 0..1.
     */
    private float auroraBrightness = 0.3f;        // Default 30% brightness
    /**
     * When false, send() ignores presses in aurora mode and renderAuroraFrame draws no overlay.
     */
    private boolean auroraShowPlayedNotes = true; // Show played notes by default
    /**
     * Colour of held keys in aurora mode, unless auroraRandomNoteColor picks a random one per
     * press.
     */
    private Color auroraNoteColor = Color.RED;
    private boolean auroraRandomNoteColor = false;


    private Color heartbeatColor = new Color(255, 0, 0);  // Foreground color
    /**
     * Fills the whole strip at 0.1 × brightness as HSB value behind the travelling waves.
     */
    private Color heartbeatBackground = Color.DARK_GRAY;  // Darker background
    /**
     * LEDs a wave moves per 50 ms frame. Each HeartbeatWave copies it when the wave is created, so
     * a change reaches only new waves.
     */
    private float heartbeatSpeed = 2.5f;
    /**
     * Multiplies the wave profile before the wave colour is faded and added; 0 hides the waves
     * entirely.
     */
    private float heartbeatIntensity = 0.6f;  // How much contrast in the pulse (0 = none, 1.0 = full)

    /**
     * Base colour of the coral sparks before each spark's glow and the global brightness scale it.
     */
    private Color coralColor = new Color(50, 255, 50);  // Bright green default color

    /**
     * Resting colour of scale roots while scaleSwapColors is off.
     */
    private Color baseNoteColor = Color.GREEN;
    /**
     * Resting colour of non-root scale notes while scaleSwapColors is off.
     */
    private Color scaleNoteColor = new Color(255, 255, 0);      // Yellow defined with RGB values
    /**
     * Level of non-root scale notes. It is multiplied by the slider and used as the HSB value, so
     * 0.5 at a slider of 40 gives a value of 0.2.
     */
    private float scaleBrightness = 0.5f;          // 50% default for scale
    /**
     * Remembered by findScale and available through getCurrentKey; setCurrentKey changes only the
     * stored text, not the display.
     */
    private String currentKey;
    private String currentScale;

    /**
     * Shared by scale and chord modes: setRootNoteColor and setChordRootColor both write it.
     */
    private Color rootNoteColor = Color.CYAN;
    private Color chordNoteColor = new Color(153, 0, 204);
    /**
     * Level of roots in both scale and chord modes, multiplied by the slider.
     */
    private float rootNoteBrightness = 0.5f;      // 50% default
    private float chordNoteBrightness = 0.5f;     // 50% default

    /**
     * LED counts used when activeStrip is not 1. They serve as frame lengths in getLedCount and as
     * clamp limits in calculateLedIndex, where 120 LEDs give a highest index of 119.
     */
    private final int MAX_LEDS_61_KEYS = 120;
    private final int MAX_LEDS_76_KEYS = 150;
    private final int MAX_LEDS_88_KEYS = 175;
    
    /**
     * With 1 the layout has one LED per key. Any other value switches calculateLedIndex,
     * getLedCount and estimateMidiNoteForLedIndex to the denser MAX_LEDS layouts.
     */
    private int activeStrip = 1; // Which strip is active

    /**
     * Every device the MIDI system enumerates, inputs and outputs alike; callers filter with
     * isUsableMidiInputDevice or an identity match.
     */
    public MidiDevice.Info[] getAvailableMidiDevices() {
        return MidiSystem.getMidiDeviceInfo();
    }

    /**
     * A device qualifies only if it can transmit. getMaxTransmitters returns 0 for none and -1 for
     * unlimited, so the != 0 test accepts limited and unlimited inputs. Names containing any of
     * the three listed substrings are rejected even then. A device the system cannot supply counts
     * as unusable instead of throwing.
     */
    private static boolean isUsableMidiInputDevice(MidiDevice.Info device) {
        try {
            MidiDevice midi = MidiSystem.getMidiDevice(device);
            if (midi.getMaxTransmitters() == 0) return false;
            return !device.getName().contains("Sequencer")
                    && !device.getName().contains("Microsoft")
                    && !device.getName().contains("Wavetable");
        } catch (MidiUnavailableException e) {
            return false;
        }
    }

    /** Matches by name, vendor, description and version. */
    private static boolean sameMidiDeviceIdentity(MidiDevice.Info a, MidiDevice.Info b) {
        // Compares field by field rather than by object identity, so an Info from a fresh
        // enumeration can match the stored one. Either argument null gives false. Name is compared
        // with equals, and the other fields with Objects.equals, which tolerates nulls.
        if (a == null || b == null) return false;
        return a.getName().equals(b.getName())
                && Objects.equals(a.getVendor(), b.getVendor())
                && Objects.equals(a.getDescription(), b.getDescription())
                && Objects.equals(a.getVersion(), b.getVersion());
    }

    /**
     * Scales each channel by the global brightness: (200,100,0) at 0.25 becomes (50,25,0). Unlike
     * the float overload, it keeps the colour's own level relative to full.
     */
    public Color applyBrightness(Color color) {
        int r = Math.round(color.getRed() * brightness);
        int g = Math.round(color.getGreen() * brightness);
        int b = Math.round(color.getBlue() * brightness);
        return new Color(r, g, b);
    }

    /**
     * Velocity overload, chosen whenever an int is passed. Velocity 64 gives 64/127 ≈ 0.504, so at
     * brightness 0.25 a 255 channel becomes round(255 × 0.504 × 0.25) = 32. Velocities above 127
     * are capped at a factor of 1.
     */
    private Color applyBrightness(Color color, int velocity) {
        float velocityBrightness = Math.min(velocity / 127.0f, 1.0f);
        int r = Math.round(color.getRed() * velocityBrightness * brightness);
        int g = Math.round(color.getGreen() * velocityBrightness * brightness);
        int b = Math.round(color.getBlue() * velocityBrightness * brightness);
        return new Color(r, g, b);
    }

    /**
     * Random hue with saturation between 0.95 and 1.0 and full HSB value, so the result is always
     * vivid. The caller applies any brightness afterwards.
     */
    private Color getRandomColor() {
        float hue = random.nextFloat();
        
        // Keep saturation high for great colors
        float saturation = 0.95f + random.nextFloat() * (1.0f - 0.95f);
        
        // Full brightness
        float brightness = 1.0f;
        
        return Color.getHSBColor(hue, saturation, brightness);
    }

    /**
     * Picks one of the first numSplitParts colours at random, regardless of which part the note is
     * in. A part count outside 1..4 falls back to a fully random colour.
     */
    private Color getRandomSplitColor() {
        if (numSplitParts <= 0 || numSplitParts > splitColors.length) {
            return getRandomColor();  // fallback to normal random color if something's wrong
        }
        int randomIndex = random.nextInt(numSplitParts);
        return splitColors[randomIndex];
    }

    // Constructor & initialization
    public PianoController() {
        // The link is created first because attachReleaseFade registers its hooks on it. The
        // defaults are random colour mode on, a 61-key layout starting at MIDI 36, and brightness
        // 0.25. The random cycle timer is not started here; initialize starts it.
        arduino = new ArduinoCommunication();
        attachReleaseFade();
        currentColor = Color.BLUE;  // Set initial default color
        brightness = DEFAULT_BRIGHTNESS;
        random = new Random();
        
        // Set default modes
        randomColorMode = true;
        inverseMode = false;
        animationMode = false;
        
        // Default to 61-key keyboard
        keyboardSize = KEYBOARD_SIZE_61;
        startNote = 36;
        
        // One-shot timer, since setRepeats(false) follows. When it fires it sets the status light
        // from isSelectedMidiDevicePresent, so the light turns off about 2 s after input stops if
        // the device has disappeared.
        midiStatusTimer = new Timer(MIDI_STATUS_TIMEOUT_MS,
                e -> PianoLEDMain.setMidiStatusLight(isSelectedMidiDevicePresent()));
        midiStatusTimer.setRepeats(false);
    }

    /**
     * Used for multi-strip frame lengths and for some static frames. Sizes other than 61, 76 or 88
     * get the 61-key count of 120.
     */
    private int getMaxLEDsForKeyboardSize(int keys) {
        switch (keys) {
            case KEYBOARD_SIZE_61: return MAX_LEDS_61_KEYS;
            case KEYBOARD_SIZE_76: return MAX_LEDS_76_KEYS;
            case KEYBOARD_SIZE_88: return MAX_LEDS_88_KEYS;
            default: return MAX_LEDS_61_KEYS;
        }
    }

    // Method to set keyboard size
    public void setKeyboardSize(int keys) {
        // Blanks the strip under the old layout before the note-to-LED mapping changes. The lowest
        // keys are MIDI 36 for 61 keys (top 96), 28 for 76 keys (top 103) and 21 for 88 keys (top
        // 108). Any other size keeps the previous startNote. refreshLEDs then redraws the active
        // mode under the new mapping.
        clearLEDs();
        keyboardSize = keys;
        switch (keys) {
            case KEYBOARD_SIZE_61:
                startNote = 36;
                break;
            case KEYBOARD_SIZE_76:
                startNote = 28;
                break;
            case KEYBOARD_SIZE_88:
                startNote = 21;
                break;
        }
        refreshLEDs();  // Force LED update
    }

    // Getter method
    public int getKeyboardSize() {
        return keyboardSize;
    }

    /**
     * Stops the backlight sweep thread before leaving backlight mode. setMode(null) then stops
     * every other effect and paints the strip black.
     */
    public void clearBacklight() {
        stopBacklightAnimationThread();
        setBacklightMode(false);
        setMode(null);
    }

    /**
     * setfindScalebuttonPressed(false) stops the scale animation, leaves note-finding and blanks
     * the strip. setMode(null) then resets the remaining mode state and blacks out the strip
     * again.
     */
    public void clearScaleFindingMode() {
        setfindScalebuttonPressed(false);
        clearLEDs();
        setMode(null);
    }

    // Controls the direction of the LED strip
    public void setInverseMode(boolean enabled) {
        // Only the flag changes. LEDs already lit keep their positions until the next redraw or
        // key press computes indices through calculateLedIndex.
        inverseMode = enabled;
        System.out.println("Inverse mode: " + (enabled ? "ON" : "OFF"));
    }

    /**
     * Maps a MIDI note to an LED index. With strip 1 there is one LED per key: on the 61-key
     * layout (startNote 36) note 60 gives 24, or (61 − 1) − 24 = 36 in inverse mode. Notes outside
     * the keyboard clamp to the first or last key. Other strips spread the keys over more LEDs
     * with a per-size spacing.
     */
    private int calculateLedIndex(int note) {
        int relativeNote = note - startNote;
        
        if (activeStrip == 1) {
            // For single strip (strip 1), use direct mapping based on keyboard size
            int ledIndex = Math.max(0, Math.min(relativeNote, keyboardSize - 1));
            return inverseMode ? (keyboardSize - 1) - ledIndex : ledIndex;
        }
        
        // Multi-strip mapping
        float ledSpacing;
        int maxLED;
        
        switch (keyboardSize) {
            case KEYBOARD_SIZE_61:
                // 1.9833333 ≈ 119 / 60, so the top key (relative note 60) lands on LED 119, the
                // last of 120.
                ledSpacing = 1.9833333f;
                maxLED = MAX_LEDS_61_KEYS - 1;
                break;
            case KEYBOARD_SIZE_76:
                // 1.9866667 ≈ 149 / 75, so relative note 75 lands on LED 149, the last of 150.
                ledSpacing = 1.9866667f;
                maxLED = MAX_LEDS_76_KEYS - 1;
                break;
            case KEYBOARD_SIZE_88:
            default:
                // Two LEDs per key: relative note 87 lands on LED 174. The clamp limit for this
                // layout is 176.
                ledSpacing = 2.0f;
                maxLED = 176;
                break;
        }
        
        // On 61 keys, note 60 is relative 24, and round(24 × 1.9833333) = round(47.6) = 48.
        int baseIndex = Math.round(relativeNote * ledSpacing);
        
        // Inverse mode mirrors the index about maxLED: on 61 keys 48 becomes 119 − 48 = 71. The
        // 88-key layout moves two further LEDs down, so note 60 (relative 39, index 78) becomes
        // 176 − 78 − 2 = 96.
        if (inverseMode) {
            if (keyboardSize == KEYBOARD_SIZE_88) {
                baseIndex = (maxLED - baseIndex) - 2;
            } else {
                baseIndex = maxLED - baseIndex;
            }
        }
        
        // The final clamp keeps indices from 0 to maxLED for notes off the keyboard.
        return Math.max(0, Math.min(baseIndex, maxLED));
    }

    /**
     * The chosen device is stored before anything can fail, so reconnectMidi and the status light
     * still know it afterwards. The LED link must connect first; if it does not, a
     * RuntimeException aborts before any MIDI device is opened.
     */
    public void initialize(MidiDevice.Info selectedDevice) throws MidiUnavailableException {
        selectedMidiDeviceInfo = selectedDevice; // Store the selected device

        if (!arduino.connect()) {
            throw new RuntimeException("Circuit box is not connected!");
        }

        // Start random color cycle timer if random color mode is enabled at startup
        if (randomColorMode) {
            // The constructor turns random colour mode on but does not start this timer, so
            // connecting is what starts it.
            startRandomColorCycleTimer();
        }

        // Attempt to open the specific device
        try {
            currentDevice = MidiSystem.getMidiDevice(selectedDevice);
            // A device with no transmitters is left unopened without error; no messages will then
            // arrive and isMidiConnected reports false. setReceiver(this) is what routes every
            // incoming message to send().
            if (currentDevice.getMaxTransmitters() != 0) {
                currentDevice.open();
                Transmitter trans = currentDevice.getTransmitter();
                trans.setReceiver(this);  // Use this instance
                System.out.println("Connected to MIDI device: " + selectedDevice.getName());
            }
        } catch (MidiUnavailableException e) {
            // A failure to obtain or open the device surfaces as an unchecked exception with a
            // fixed message, which replaces the original one.
            throw new RuntimeException("MIDI device not connected!");
        }
    }

    // Close the current MIDI device
    public void closeCurrentDevice() {
        // Closing the device ends message delivery to send(). The status light is switched off
        // directly rather than waiting for midiStatusTimer.
        if (currentDevice != null && currentDevice.isOpen()) {
            currentDevice.close();
        }
        PianoLEDMain.setMidiStatusLight(false);
    }

    /**
     * Check if Arduino is connected
     */
    public boolean isArduinoConnected() {
        // Null-safe. The connection state itself is tracked inside ArduinoCommunication.
        return arduino != null && arduino.isConnected();
    }

    /**
     * Start Arduino connection monitoring
     */
    public void startArduinoConnectionMonitoring() {
        // Does nothing when no link object exists.
        if (arduino != null) {
            arduino.startConnectionMonitoring();
        }
    }

    /**
     * Method to reconnect Arduino if connection is lost
     */
    public boolean reconnectArduino() {
        // Replaces the link object instead of reopening it. The new object needs attachReleaseFade
        // again, because the fade hooks were registered on the old one. Monitoring restarts only
        // after a successful connect, and any exception counts as a failed reconnect.
        System.out.println("Attempting to reconnect Arduino...");
        if (arduino != null) {
            arduino.close();
        }
        
        try {
            arduino = new ArduinoCommunication();
            attachReleaseFade();
            boolean connected = arduino.connect();
            if (connected) {
                System.out.println("Arduino reconnected successfully");
                // Start monitoring after successful reconnection
                arduino.startConnectionMonitoring();
            } else {
                System.out.println("Arduino reconnection failed");
            }
            return connected;
        } catch (Exception e) {
            System.out.println("Arduino reconnection error: " + e.getMessage());
            return false;
        }
    }

    /**
     * Check if MIDI device is currently connected
     */
    public boolean isMidiConnected() {
        // An open device counts as connected even if no message has arrived yet.
        return currentDevice != null && currentDevice.isOpen();
    }

    /**
     * True if the same MIDI input (identity match) is still enumerated by the OS.
     */
    public boolean isSelectedMidiDevicePresent() {
        // Scans the current enumeration for a device with the same identity. With no selection
        // stored it reports false. midiStatusTimer uses this result to set the status light.
        if (selectedMidiDeviceInfo == null) return false;
        for (MidiDevice.Info device : getAvailableMidiDevices()) {
            if (sameMidiDeviceIdentity(device, selectedMidiDeviceInfo)) {
                return true;
            }
        }
        return false;
    }

    /** True when the MIDI device is open and the Arduino is connected. */
    public boolean areHardwareConnectionsHealthy() {
        // Both the MIDI device and the LED link must be up; either one down makes this false.
        return isMidiConnected() && isArduinoConnected();
    }

    /**
     * Rebuild serial and MIDI after OS resume: the LED circuit first, then MIDI.
     *
     * @param forceSerial if true, close and open the Arduino even when it still looks connected
     */
    public void recoverFromSuspend(boolean forceSerial) {
        // The link is rebuilt when forced, or when it no longer reports connected. MIDI is
        // reconnected unconditionally afterwards, so the MIDI device reopens with the LED link
        // already in place.
        System.out.println("Recovering hardware after suspend (forceSerial=" + forceSerial + ")");
        if (forceSerial) {
            reconnectArduino();
        } else if (!isArduinoConnected()) {
            reconnectArduino();
        }
        reconnectMidi();
    }

    /**
     * Method to reconnect MIDI device if connection is lost
     */
    public boolean reconnectMidi() {
        // Works in two passes. The first tries enumerated devices that match the stored identity
        // and can transmit; if none opens, the second takes the first usable input of any
        // identity. The first device that opens becomes currentDevice and gets this object as
        // receiver.
        System.out.println("Attempting to reconnect MIDI...");
        if (currentDevice != null) {
            try {
                if (currentDevice.isOpen()) {
                    currentDevice.close();
                }
            } catch (Exception e) {
                System.out.println("MIDI close before reconnect: " + e.getMessage());
            }
            // Cleared before the search, so isMidiConnected reports false until a device actually
            // opens.
            currentDevice = null;
        }
        
        try {
            if (selectedMidiDeviceInfo != null) {
                MidiDevice.Info[] devices = getAvailableMidiDevices();
                for (MidiDevice.Info device : devices) {
                    if (sameMidiDeviceIdentity(device, selectedMidiDeviceInfo)
                            && isUsableMidiInputDevice(device)) {
                        // A matching entry that refuses to open is skipped, so a later entry with
                        // the same identity can still be tried.
                        try {
                            currentDevice = MidiSystem.getMidiDevice(device);
                            currentDevice.open();
                            Transmitter trans = currentDevice.getTransmitter();
                            trans.setReceiver(this);
                            System.out.println("MIDI reconnected to: " + device.getName());
                            return true;
                        } catch (MidiUnavailableException e) {
                            // try next matching candidate
                        }
                    }
                }
                // Reached when the stored device is absent or none of its matches opened.
                // selectedMidiDeviceInfo is left unchanged, so a later reconnect looks for that
                // device again.
                System.out.println("Previously selected MIDI device not found; trying fallback scan");
            }

            // Fallback scan: accepts the first usable input regardless of identity, so the app
            // keeps working with whatever keyboard is attached.
            MidiDevice.Info[] devices = getAvailableMidiDevices();
            for (MidiDevice.Info device : devices) {
                try {
                    if (isUsableMidiInputDevice(device)) {
                        currentDevice = MidiSystem.getMidiDevice(device);
                        currentDevice.open();
                        Transmitter trans = currentDevice.getTransmitter();
                        trans.setReceiver(this);
                        System.out.println("MIDI reconnected to: " + device.getName());
                        return true;
                    }
                } catch (MidiUnavailableException e) {
                    // Continue to next device
                }
            }
            System.out.println("No MIDI devices found for reconnection");
            return false;
        } catch (Exception e) {
            System.out.println("MIDI reconnection error: " + e.getMessage());
            return false;
        }
    }

    public void setRandomColorMode(boolean enabled) {
        // A preset backlight is blanked first so its fill does not stay under the random key
        // colours.
        if (isBacklightMode(currentMode)) {
            setAllLEDs(Color.BLACK);
        }
        randomColorMode = enabled;
        // Enabling resets currentMode to DEFAULT, leaves backlight mode and clears the strip
        // before the cycle timer starts. Disabling stops the timer and forgets held keys, so their
        // hues stop changing.
        if (enabled) {
            currentMode = "DEFAULT";
            setBacklightMode(false);
            clearLEDs();

            // Start the timer that drives the random color changes
            startRandomColorCycleTimer();
        } else {
            // Stop the timer when disabling random color mode
            stopRandomColorCycleTimer();
            synchronized (activeRandomNotes) {
                activeRandomNotes.clear();
            }
        }
    }

    public Color getCurrentColor() {
        return currentColor;
    }

    /**
     * Stores percent / 100, so 40 becomes 0.4, and redraws whatever static display is showing.
     * Holding the arduino lock keeps this redraw from interleaving with setMode or the other
     * locked redraws.
     */
    public void setBrightness(int percent) {
        synchronized(arduino) {
            brightness = percent / 100.0f;
            
            // If in backlight mode, refresh so the new brightness appears immediately
            if (backlightMode || isBacklightMode(currentMode)) {
                // While a backlight sweep thread runs, it reads brightness on its next frame, so
                // nothing is drawn here.
                if (backlightMode && isBacklightAnimating()) return; // animation thread owns the LEDs
                setAllLEDs(currentColor);
                return;
            }
            
            // Scale/chord mode: redraw the resting colours with the new brightness
            if ((isNoteFindingMode || chordFindMode) && currentScaleNotes != null) {
                // A running scale or chord animation likewise reads brightness on each frame.
                if (isNoteFindingMode && isScaleAnimating()) return;
                if (chordFindMode    && isChordAnimating()) return;

                // The frame length follows the multi-strip LED count for the keyboard size. On
                // strip 1 only the first keyboardSize entries are addressed by calculateLedIndex.
                Color[] ledStates = new Color[getMaxLEDsForKeyboardSize(keyboardSize)];
                Arrays.fill(ledStates, Color.BLACK);

                // Walks only the keys on the keyboard and skips notes not flagged in
                // currentScaleNotes. Root tests differ by mode: chord roots are compared with
                // rootNote, scale roots with currentRootNote.
                for (int note = startNote; note < startNote + keyboardSize; note++) {
                    if (currentScaleNotes[note] != 1) continue;
                    int ledIndex = calculateLedIndex(note);
                    Color color;
                    float noteBrightness;
                    if (chordFindMode) {
                        if (chordHideNotes) continue;
                        boolean isRoot = (note % 12) == rootNote;
                        color = restingChordColor(isRoot);
                        noteBrightness = isRoot ? rootNoteBrightness : chordNoteBrightness;
                    } else {
                        if (scaleHideNotes) continue;
                        boolean isRoot = (note % 12) == currentRootNote;
                        color = restingScaleColor(isRoot);
                        noteBrightness = isRoot ? rootNoteBrightness : scaleBrightness;
                    }
                    // As in findScale and findChord, the note's level is scaled by the slider.
                    ledStates[ledIndex] = applyBrightness(color, noteBrightness * brightness);
                }
                // The product of role brightness and slider goes to the float overload as the HSB
                // value: a root level of 0.5 with a slider of 0.4 gives a value of 0.2.
                arduino.sendLEDData(ledStates);
            }

            // Handle split range mode - only when numSplitParts is 2,3 or 4
            if (splitMode && (numSplitParts == 2 || numSplitParts == 3 || numSplitParts == 4)) {
                // This also runs after a scale or chord redraw above, since that branch does not
                // return. Only the 2-, 3- and 4-part layouts have range colours to redraw.
                if (isSplitAnimating()) return;
                if (showSplitRange) {
                    updateSplitRangeDisplay();
                }
            }
        }
    }

    public void setColor(Color color) {
        // Switches to the plain one-colour mode: the strip is blanked, random and backlight modes
        // are dropped, and the new colour lights each later key press. A running random cycle
        // timer keeps ticking, but its handler returns at once because randomColorMode is now
        // false.
        clearLEDs();  // Clear existing LEDs first
        if (isBacklightMode(currentMode)) currentMode = "DEFAULT";  // Will disable this mode
        currentColor = color;  // Always update currentColor
        currentMode = "DEFAULT";
        randomColorMode = false;    // Disable random color
        backlightMode = false;      // Disable backlight
    }


    /**
     * Fills getLedCount() LEDs with one colour after scaling its channels by brightness. It serves
     * for backlight fills and for blanking, since black stays black.
     */
    private void setAllLEDs(Color color) {
        synchronized(arduino) {
            Color adjustedColor = applyBrightness(color);
            Color[] ledStates = new Color[getLedCount()];
            Arrays.fill(ledStates, adjustedColor);
            arduino.sendLEDData(ledStates);
        }
    }

    /**
     * Range 0..100. updateRainbow turns it into a frame delay.
     */
    public void setRainbowSpeed(int speed) {
        rainbowSpeed = speed;
    }

    public void setRainbowReverse(boolean reverse) {
        this.rainbowReverse = reverse;
    }

    public void setSunshineSpeed(int speed) {
        sunshineSpeed = speed;
    }

    /**
     * rainbowTimer calls this every 20 ms, but it draws only once per delay. The delay falls
     * linearly from 60 ms at speed 0 to 5 ms at speed 100; speed 50 gives 60 − 2750 / 100 = 33 ms
     * with integer division. Since ticks come every 20 ms, any delay under 20 ms draws on every
     * tick.
     */
    private void updateRainbow() {
        int stripLength = getLedCount();
        Color[] colors = new Color[stripLength];
        
        // Use current time for timing updates
        long currentTime = System.currentTimeMillis();
        
        // Convert 0-100 speed to delay in ms (larger delay = slower)
        // Speed 0 -> 60ms delay, Speed 100 -> 5ms delay
        int delay = 60 - ((rainbowSpeed * 55) / 100);
        
        // Only update if enough time has passed
        if (currentTime - lastUpdate >= delay) {
            // Fixed hue step for smooth progression
            float hueStep = 0.01f;
            // The phase moves 0.01 per drawn frame. The reverse flag adds instead of subtracting.
            rainbowHue += (rainbowReverse ? hueStep : -hueStep);
            
            // Keep hueBase in range
            rainbowHue = rainbowHue % 1.0f;
            // The float remainder keeps the sign, so a phase just below zero is reset to 1.0,
            // which is the same hue as 0.
            if (rainbowHue < 0) rainbowHue = 1.0f;
            
            // Each LED sits 0.01 of the hue circle after its neighbour, so 100 LEDs span one full
            // rainbow. The while loops fold each hue back into 0..1.
            for (int i = 0; i < stripLength; i++) {
                // Add fixed offset for each LED
                float hueOffset = i * 0.01f;
                float hue = rainbowHue + hueOffset;
                
                // Keep hue in range
                while (hue < 0) hue += 1.0f;
                while (hue > 1.0f) hue -= 1.0f;
                
                // Create color with max saturation
                colors[i] = Color.getHSBColor(hue, 1.0f, brightness);
            }

            // Override with current key colors if notes are pressed
            preserveRainbowPressedNotes(colors);

            // The global brightness is the HSB value here, so the slider sets the rainbow's level
            // directly. Held keys overwrite their own LEDs before the frame is sent.
            arduino.sendLEDData(colors);
            // Advances only when a frame was sent, which is what spaces frames by the delay.
            lastUpdate = currentTime;
        }
    }

    /**
     * Paced like updateRainbow, through sunshineSpeed and lastSunshineUpdate. Instead of showing
     * the hue, each LED uses its phase to blend between the two sunshine colours.
     */
    private void updateSunshine() {
        int stripLength = getLedCount();
        Color[] colors = new Color[stripLength];
        
        long currentTime = System.currentTimeMillis();
        int delay = 60 - ((sunshineSpeed * 55) / 100);
        
        if (currentTime - lastSunshineUpdate >= delay) {
            float hueStep = 0.01f;
            sunshineHue += (sunshineReverse ? hueStep : -hueStep);
            sunshineHue = sunshineHue % 1.0f;
            if (sunshineHue < 0) sunshineHue = 1.0f;
            
            for (int i = 0; i < stripLength; i++) {
                float hueOffset = i * 0.01f;
                float hue = sunshineHue + hueOffset;
                while (hue < 0) hue += 1.0f;
                while (hue > 1.0f) hue -= 1.0f;
                
                // blendFactor = (sin(2π·hue) + 1) / 2 runs from 0 to 1. Hue 0.25 gives 1, pure
                // sunshineColor2; hue 0.75 gives 0, pure sunshineColor1; hue 0 or 0.5 gives an
                // even mix.
                float blendFactor = (float)(Math.sin(hue * Math.PI * 2) + 1) / 2;
                
                // This local currentColor shadows the field of the same name; the field is not
                // changed.
                Color currentColor = blendColors(sunshineColor1, sunshineColor2, blendFactor);
                
                // Channels are scaled by brightness and truncated: 255 × 0.25 gives 63.
                colors[i] = new Color(
                    (int)(currentColor.getRed() * brightness),
                    (int)(currentColor.getGreen() * brightness),
                    (int)(currentColor.getBlue() * brightness)
                );
            }
            
            // Held keys replace the pattern only while showing played notes is enabled.
            if (sunshineShowPlayedNotes) {
                preserveSunshinePressedNotes(colors);
            }
            
            arduino.sendLEDData(colors);
            lastSunshineUpdate = currentTime;
        }
    }

    /**
     * Any earlier timer is stopped and replaced, so two never run together. The new timer repeats
     * every 50 ms, and updateRandomColorCycle does nothing while no random-colour key is held.
     */
    private void startRandomColorCycleTimer() {
        if (randomColorCycleTimer != null) {
            randomColorCycleTimer.stop();
        }
        
        randomColorCycleTimer = new Timer(RANDOM_COLOR_CYCLE_DELAY_MS, e -> {
            updateRandomColorCycle();
        });
        randomColorCycleTimer.setRepeats(true);
        randomColorCycleTimer.start();
        System.out.println("Random color cycle timer started (delay=" + RANDOM_COLOR_CYCLE_DELAY_MS + "ms, repeats=" + randomColorCycleTimer.isRepeats() + ")");
    }

    /**
     * Nulling the field lets the next start build a fresh timer.
     */
    private void stopRandomColorCycleTimer() {
        if (randomColorCycleTimer != null) {
            randomColorCycleTimer.stop();
            randomColorCycleTimer = null;
        }
    }

    /**
     * Same pattern for backlight keys. Swing timers repeat by default, so no setRepeats call is
     * needed for this one to keep ticking.
     */
    private void startBacklightRandomColorCycleTimer() {
        if (backlightRandomColorCycleTimer != null) {
            backlightRandomColorCycleTimer.stop();
        }

        backlightRandomColorCycleTimer = new Timer(RANDOM_COLOR_CYCLE_DELAY_MS, e -> {
            updateBacklightRandomColorCycle();
        });
        backlightRandomColorCycleTimer.start();
    } // Default not to use random colors
    
    // Track pressed notes for sunshine effect
    private Map<Integer, Color> sunshinePressedNotes = new HashMap<>(); // Store LED index -> original note color
    
    // Track pressed notes for aurora effect
    private Map<Integer, Color> auroraPressedNotes = new HashMap<>(); // Store LED index -> original note color
    
    public void setSunshineReverse(boolean reverse) {
        this.sunshineReverse = reverse;
    }
    
    /**
     * Turning the option off also forgets held keys, so turning it back on starts with no
     * overlays.
     */
    public void setSunshineShowPlayedNotes(boolean show) {
        this.sunshineShowPlayedNotes = show;
        // Clear pressed notes when setting is turned off
        if (!show) {
            synchronized (sunshinePressedNotes) {
                sunshinePressedNotes.clear();
            }
        }
    }
    
    public void setSunshineRandomNoteColor(boolean random) {
        this.sunshineRandomNoteColor = random;
    }
    
    public boolean getSunshineRandomNoteColor() {
        return this.sunshineRandomNoteColor;
    }
    
    public void setSunshineNoteColor(Color color) {
        this.sunshineNoteColor = color;
    }
    
    /**
     * Same rule for aurora: turning it off empties the held-key map.
     */
    public void setAuroraShowPlayedNotes(boolean show) {
        this.auroraShowPlayedNotes = show;
        // Clear pressed notes when setting is turned off
        if (!show) {
            synchronized (auroraPressedNotes) {
                auroraPressedNotes.clear();
            }
        }
    }
    
    public void setAuroraNoteColor(Color color) {
        this.auroraNoteColor = color;
    }
    
    public void setAuroraRandomNoteColor(boolean random) {
        this.auroraRandomNoteColor = random;
    }
    
    public boolean getAuroraRandomNoteColor() {
        return this.auroraRandomNoteColor;
    }
    
    public Color getSunshineNoteColor() {
        return sunshineNoteColor;
    }
    
    /**
     * Reports the stored factor times 200, so the default 0.25 reads as 50.
     */
    public float getBrightness() {
        return brightness * 200f; // Convert 0-1 range to 0-200 for GUI
    }
    
    public void setSunshineColor1(Color color) {
        this.sunshineColor1 = color;
    }
    
    public void setSunshineColor2(Color color) {
        this.sunshineColor2 = color;
    }
    
    public Color getSunshineColor1() {
        return sunshineColor1;
    }
    
    public Color getSunshineColor2() {
        return sunshineColor2;
    }
    
    public Color getAuroraColor1() {
        return auroraColor1;
    }

    public void setAuroraColor1(Color color) {
        this.auroraColor1 = color;
    }

    public Color getAuroraColor2() {
        return auroraColor2;
    }

    public void setAuroraColor2(Color color) {
        this.auroraColor2 = color;
    }

    public Color getAuroraColor3() {
        return auroraColor3;
    }

    public void setAuroraColor3(Color color) {
        this.auroraColor3 = color;
    }

    public Color getAuroraColor4() {
        return auroraColor4;
    }

    public void setAuroraColor4(Color color) {
        this.auroraColor4 = color;
    }

    /**
     * Clamped to 0..1. renderAuroraFrame multiplies it with the global brightness.
     */
    public void setAuroraBrightness(float brightness) {
        this.auroraBrightness = Math.max(0, Math.min(1, brightness));
    }

    public float getAuroraBrightness() {
        return auroraBrightness;
    }
    
    /**
     * Nulling the field lets startBacklightRandomColorCycleTimer build a fresh timer next time.
     */
    private void stopBacklightRandomColorCycleTimer() {
        if (backlightRandomColorCycleTimer != null) {
            backlightRandomColorCycleTimer.stop();
            backlightRandomColorCycleTimer = null;
        }
    }
    
    /**
     * Runs on each backlight cycle tick and acts only while backlightRandomColor and backlightMode
     * both hold and some backlight key is tracked. Each tracked LED's hue moves 0.01 and is
     * redrawn at the backlight key level: brightness + 0.15, capped at 1 (0.4 at the default
     * 0.25), used as the HSB value.
     */
    private void updateBacklightRandomColorCycle() {
        // ONLY DO RANDOM COLOR CYCLING FOR BACKLIGHT-SPECIFIC NOTES
        if (backlightRandomColor && backlightMode) { // Only execute backlight random cycle if backlightMode is enabled
            synchronized (activeBacklightRandomNotes) {
                if (activeBacklightRandomNotes.isEmpty()) {
                    return; // No backlight notes are currently pressed, do nothing
                }
                
                // Update hue for each active note and re-send
                // Create a temporary list of keys to iterate over, as activeBacklightRandomNotes might be modified
                ArrayList<Integer> ledIndices = new ArrayList<>(activeBacklightRandomNotes.keySet());
                for (int ledIndex : ledIndices) {
                    NoteColorInfo noteInfo = activeBacklightRandomNotes.get(ledIndex);
                    if (noteInfo == null) continue; // Safety check
                    
                    // Smooth hue cycling
                    noteInfo.hue = (noteInfo.hue + HUE_INCREMENT_PER_UPDATE) % 1.0f; // Increment slowly
                    
                    float brightness = 1.0f;
                    Color cycledColor = Color.getHSBColor(noteInfo.hue, noteInfo.saturation, brightness);
                    // Apply backlight-specific brightness (base + backlight boost)
                    float brighterBrightness = Math.min(1.0f, this.brightness + 0.15f);
                    Color adjustedColor = applyBrightness(cycledColor, brighterBrightness);
                    
                    arduino.sendLEDData(ledIndex, adjustedColor);
                }
            }
        }
    }
    
    /**
     * Timer callback for plain random-colour keys. Locking activeRandomNotes keeps send() from
     * adding or removing keys mid-pass. Each held key's hue steps 0.01, so a key held 1 s (20
     * ticks) moves a fifth of the circle. The colour is rebuilt at full value and then scaled
     * channel by channel by brightness.
     */
    private void updateRandomColorCycle() {
        if (!randomColorMode) {
            return; // Not in random mode, do nothing
        }
        
        if (arduino == null) {
            return;
        }
        
        synchronized (activeRandomNotes) {
            if (activeRandomNotes.isEmpty()) {
                return; // No notes are currently pressed, do nothing
            }
            System.out.println("DEBUG: updateRandomColorCycle called, active notes: " + activeRandomNotes.size());
            
            // Update hue for each active note and re-send
            // Create a temporary list of keys to iterate over, as activeRandomNotes might be modified
            ArrayList<Integer> ledIndices = new ArrayList<>(activeRandomNotes.keySet());
            for (int ledIndex : ledIndices) {
                NoteColorInfo noteInfo = activeRandomNotes.get(ledIndex);
                if (noteInfo == null) continue; // Safety check
                
                // Smooth hue cycling
                noteInfo.hue = (noteInfo.hue + HUE_INCREMENT_PER_UPDATE) % 1.0f; // Increment slowly
                
                float brightness = 1.0f;
                Color cycledColor = Color.getHSBColor(noteInfo.hue, noteInfo.saturation, brightness);
                Color adjustedColor = applyBrightness(cycledColor);
                
                arduino.sendLEDData(ledIndex, adjustedColor);
            }
        }
    }
    
    // ANIMATION METHODS (Direct LED Data Sending)
    
    private Color blendColors(Color color1, Color color2, float blendFactor) {
        // Linear mix: a factor of 0 gives color1, 1 gives color2, and 0.5 the midpoint. Channels
        // are truncated, so (255,0,0) and (0,0,255) at 0.5 give (127,0,127).
        int r = (int) (color1.getRed() * (1 - blendFactor) + color2.getRed() * blendFactor);
        int g = (int) (color1.getGreen() * (1 - blendFactor) + color2.getGreen() * blendFactor);
        int b = (int) (color1.getBlue() * (1 - blendFactor) + color2.getBlue() * blendFactor);
        return new Color(r, g, b);
    }
    
    /**
     * Each key press starts its own thread, so several bursts can overlap. These threads are not
     * held in animationThread, so setMode does not stop them. The burst reaches velocity / 12 LEDs
     * each way, at least 1: velocity 100 gives 8, velocity 127 gives 10.
     */
    private void createNuclearEffect(int centerLed, int velocity) {
        Thread animationThread = new Thread(() -> {
            try {
                int maxRadius = Math.max(1, velocity / 12); // Scale from 1-10 for softer effect
                
                // Step 1: Initial bright flash at center
                Color brightFlash = applyBrightness(Color.WHITE);
                arduino.sendLEDData(centerLed, brightFlash);
                
                // Step 2: Expand outward with fading colors
                for (int radius = 1; radius <= maxRadius; radius++) {
                    // Colour tiers for a maxRadius of 8: radii 1–2 are orange (8 / 3 = 2), 3–5
                    // orange-red (8 × 2 / 3 = 5), and 6–8 deep red.
                    Color baseColor;
                    // Color fades from orange to red as it expands
                    if (radius <= maxRadius / 3) {
                        baseColor = new Color(255, 128, 0); // Orange
                    } else if (radius <= maxRadius * 2 / 3) {
                        baseColor = new Color(255, 64, 0); // Orange-red
                    } else {
                        baseColor = new Color(255, 32, 0); // Deep red
                    }
                    
                    Color explosionColor = applyBrightness(baseColor);
                    
                    // Light up symmetrical LEDs at current radius
                    for (int offset = 1; offset <= radius; offset++) {
                        // Every offset up to the current radius is rewritten, so inner LEDs take
                        // on the outer tier's colour as the burst grows.
                        arduino.sendLEDData(centerLed + offset, explosionColor);
                        arduino.sendLEDData(centerLed - offset, explosionColor);
                    }
                    
                    // 5 ms per radius step, so a 10-LED burst spreads in about 50 ms before the
                    // 100 ms hold.
                    Thread.sleep(5); // Very fast
                }
                
                // Step 3: Reverse fade from outside to center

                // Wait at maximum expansion

                Thread.sleep(100);

                
                // Step 4: Fade everything simultaneously from outside in

                for (int radius = maxRadius; radius >= 0; radius--) {

                    // Turn off all LEDs at current radius

                    for (int offset = radius; offset >= 0; offset--) {

                        // The first pass, with radius equal to maxRadius, already blacks out every
                        // LED from the edge to the centre. Later passes repeat that over a
                        // shrinking span, 30 ms apart.
                        arduino.sendLEDData(centerLed + offset, Color.BLACK);

                        arduino.sendLEDData(centerLed - offset, Color.BLACK);

                    }

                    Thread.sleep(30); // Slightly slower for fade effect

                }

                
            } catch (InterruptedException e) {
                // Restores the interrupt flag so whoever interrupted the thread can still see it.
                Thread.currentThread().interrupt();
            }
        });
        animationThread.start();
    }
    
    private void createBoltEffect(int centerLed, int velocity) {
        // The bolt reaches velocity / 16 LEDs, at least 1: velocity 127 gives 7, and anything
        // below 32 gives 1. Two cycles light the whole span, hold 30 ms, blank it and wait 20 ms;
        // the centre LED is cleared last.
        Thread animationThread = new Thread(() -> {
            try {
                int maxRadius = Math.max(1, velocity / 16); // Scale for bolt effect (1-7)
                
                // Step 1: Initial lightning flash at center
                Color lightningColor = new Color(200, 200, 255); // Light blue/white
                // Scaled channel by channel by the global brightness, as is the blue spread below.
                arduino.sendLEDData(centerLed, applyBrightness(lightningColor));
                
                // Step 2: Quick outward spread with flickering effect
                for (int flash = 0; flash < 2; flash++) { // 2 flash cycles
                    for (int radius = 1; radius <= maxRadius; radius++) {
                        // Light up LEDs at current radius
                        Color boltColor = new Color(100, 100, 255); // Blue
                        
                        arduino.sendLEDData(centerLed + radius, applyBrightness(boltColor));
                        arduino.sendLEDData(centerLed - radius, applyBrightness(boltColor));
                    }
                    
                    Thread.sleep(30); // Medium speed
                    
                    // Quick fade
                    for (int radius = maxRadius; radius >= 1; radius--) {
                        arduino.sendLEDData(centerLed + radius, Color.BLACK);
                        arduino.sendLEDData(centerLed - radius, Color.BLACK);
                    }
                    Thread.sleep(20);
                }
                
                // Turn off center
                arduino.sendLEDData(centerLed, Color.BLACK);
                
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        animationThread.start();
    }
    
    /**
     * Single animation slot. The previous thread is told to stop through isRunning and an
     * interrupt, then given up to THREAD_JOIN_TIMEOUT_MS (100 ms) to finish before the new one
     * starts. The wrapper's finally clears isRunning when the task returns, so a handler that ends
     * by itself, such as Tetris when full, leaves isRunning false.
     */
    private void startAnimation(Runnable animationTask) {
        // Stop any existing animation
        if (animationThread != null) {
            isRunning = false;
            animationThread.interrupt();
            try {
                animationThread.join(THREAD_JOIN_TIMEOUT_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        
        // Start new animation
        isRunning = true;
        animationThread = new Thread(() -> {
            try {
                animationTask.run();
            } finally {
                isRunning = false;
            }
        });
        // The thread asks for maximum priority; the actual effect depends on the platform
        // scheduler.
        animationThread.setPriority(Thread.MAX_PRIORITY);
        animationThread.start();
    }
    
    /**
     * Stacks coloured pieces from the far end of the strip. Each piece falls from LED 0 to
     * endPosition, the next free slot. When it matches the piece directly below, the pair blinks
     * and is removed and the free slot moves back by one; otherwise the piece stays and the free
     * slot moves up. The loop, and with it the animation thread, ends when the stack reaches LED
     * 0.
     */
    private void handleTetrisAnimation() {
        if (!isRunning) return;
        
        int stripLength = getLedCount();
        Color[] ledStates = new Color[stripLength];
        Arrays.fill(ledStates, Color.BLACK);
        
        // The index the next piece lands on. It starts at the far end and moves towards 0 as
        // pieces stay.
        int endPosition = stripLength - 1;
        Color lastColor = null;
        // Pieces take colours in array order, not at random; the repeated entries make orange and
        // yellow come up more often in that cycle of 10.
        int colorIndex = 0;
        // Counts pieces from 1 so the modulo rule below can force repeats.
        int pieceCount = 0; // Track number of pieces dropped
        
        // Piece colors
        Color[] tetrisColors = {
            new Color(255, 0, 0),    // Red
            new Color(0, 255, 0),    // Green
            new Color(0, 0, 255),    // Blue
            new Color(255, 140, 0),  // Orange (increased weight)
            new Color(255, 140, 0),  // Orange
            new Color(255, 0, 255),  // Magenta
            new Color(255, 255, 0),  // Yellow (increased weight)
            new Color(255, 255, 0),  // Yellow
            new Color(255, 255, 0),  // Yellow
            new Color(128, 0, 128)   // Purple
        };
        
        // Besides the running flag and the mode, the stack height ends the loop: once endPosition
        // reaches 0 the strip is full and the handler returns.
        while (isRunning && currentMode.equals("TETRIS") && endPosition > 0) {
            pieceCount++;
            
            // Determine piece color
            Color currentColor;
            boolean hasMatch = false;
            
            // Check if there's a match before dropping
            if (endPosition < stripLength - 1) {
                // Compares the landing slot with the piece below it. On the first piece, or right
                // after a cleared pair, lastColor is null and no match is reported.
                hasMatch = (lastColor != null && ledStates[endPosition].equals(ledStates[endPosition + 1]));
            }
            
            // Every 5th and every 6th piece repeats the last color
            if ((pieceCount % 5 == 0 || pieceCount % 6 == 0) && lastColor != null) {
                // Pieces 5, 6, 10, 12, 15, 18 and so on repeat the previous colour, which
                // guarantees that matches occur.
                currentColor = lastColor; // Repeat the last color
            } else if (hasMatch) {
                // Don't pick a new color if we're still checking for matches
                // This ensures consecutive matching colors like 红红 or 黄黄黄
                currentColor = lastColor;
            } else {
                // Normal case: pick from the color array
                currentColor = tetrisColors[colorIndex];
                colorIndex = (colorIndex + 1) % tetrisColors.length;
            }
            
            // Drop animation
            for (int position = 0; position <= endPosition; position++) {
                // Each frame moves the piece one LED and blanks the cell it left. At 5 ms per
                // cell, a 60-LED drop takes about 0.3 s.
                ledStates[position] = applyBrightness(currentColor);
                
                if (position > 0) {
                    ledStates[position - 1] = Color.BLACK;
                }
                
                // The held-key overlay goes onto a copy, so held-key colours never become part of
                // the stacked state.
                Color[] sendStates = ledStates.clone();
                preserveTetrisPressedNotes(sendStates);
                arduino.sendLEDData(sendStates);
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            
            // Check for match and clear logic
            if (lastColor != null && lastColor.equals(currentColor)) {
                // FLASH EFFECT - blink the matched pair
                try {
                    // On a match, five bright and dim cycles of 80 ms each take about 0.8 s.
                    // Bright uses HSB value 1.0 through the float overload and dim uses 0.2, both
                    // independent of the slider.
                    for (int blink = 0; blink < 5; blink++) {
                        // White/bright flash
                        ledStates[endPosition] = applyBrightness(currentColor, 1.0f);
                        ledStates[endPosition + 1] = applyBrightness(currentColor, 1.0f);
                        Color[] flashSendStates = ledStates.clone();
                        preserveTetrisPressedNotes(flashSendStates);
                        arduino.sendLEDData(flashSendStates);
                        Thread.sleep(80);
                        
                        // Dim/dark flash
                        ledStates[endPosition] = applyBrightness(currentColor, 0.2f);
                        ledStates[endPosition + 1] = applyBrightness(currentColor, 0.2f);
                        Color[] dimFlashSendStates = ledStates.clone();
                        preserveTetrisPressedNotes(dimFlashSendStates);
                        arduino.sendLEDData(dimFlashSendStates);
                        Thread.sleep(80);
                    }
                    
                    // Clear the matched colors
                    ledStates[endPosition] = Color.BLACK;
                    // The pair is the landing slot and the piece below it.
                    ledStates[endPosition + 1] = Color.BLACK;
                    
                    // Shift blocks down by 2 positions
                    for (int i = endPosition - 1; i >= 0; i--) {
                        // Everything above the landing slot moves two cells towards the far end.
                        // Those cells were blanked during the drop, so the shift carries empty
                        // cells down.
                        ledStates[i + 2] = ledStates[i];
                    }
                    
                    // Clear top 2 positions
                    ledStates[0] = Color.BLACK;
                    ledStates[1] = Color.BLACK;
                    
                    Color[] matchSendStates = ledStates.clone();
                    preserveTetrisPressedNotes(matchSendStates);
                    arduino.sendLEDData(matchSendStates);
                    // lastColor is reset so the next piece cannot match a removed one. endPosition
                    // grows by one because the slot the lower piece of the pair held is free
                    // again.
                    lastColor = null;
                    endPosition++;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            } else {
                // No match: the piece stays at its landing slot and becomes the colour the next
                // piece is compared with.
                ledStates[endPosition] = applyBrightness(currentColor);
                lastColor = currentColor;
                endPosition--;
            }
            
            try {
                // A 200 ms pause separates pieces.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }
    
    /**
     * Runs in three phases on the animation thread. A fade-in raises masterFade by 0.02 per 20 ms
     * frame (50 frames, about 1 s); then comes the steady loop, then a fade-out. The wave
     * positions persist across phases in positions. The colour array is rebuilt on every frame, so
     * colour setters take effect on the next frame.
     */
    private void handleAuroraAnimation() {
        if (!isRunning) return;
        
        int stripLength = getLedCount();
        
        // Create multiple wave positions that move at different speeds
        float[] positions = new float[4]; // 4 waves
        // Speeds are in LEDs per 20 ms frame: 0.3 to 0.6, or 15 to 30 LEDs per second. The
        // different rates make the waves drift past each other.
        float[] speeds = {0.3f, 0.4f, 0.5f, 0.6f};
        
        // Global color fade-in
        float masterFade = 0;
        
        // Initial fade-in
        while (isRunning && currentMode.equals("AURORA") && masterFade < 1) {
            masterFade += 0.02f;
            
            // Use the 4 aurora colors
            Color[] auroraColors = {auroraColor1, auroraColor2, auroraColor3, auroraColor4};
            
            renderAuroraFrame(stripLength, positions, speeds, auroraColors, masterFade);
            
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        
        // Main animation loop
        while (isRunning && currentMode.equals("AURORA")) {
            Color[] auroraColors = {auroraColor1, auroraColor2, auroraColor3, auroraColor4};
            renderAuroraFrame(stripLength, positions, speeds, auroraColors, 1.0f);
            
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        
        // Final fade out
        while (masterFade > 0) {
            // After an interrupt, the restored flag makes the first sleep here throw, so only one
            // fade-out frame is drawn. The full fade runs only when the loop above ended because
            // currentMode changed without an interrupt.
            masterFade -= 0.02f;
            
            Color[] auroraColors = {auroraColor1, auroraColor2, auroraColor3, auroraColor4};
            renderAuroraFrame(stripLength, positions, speeds, auroraColors, masterFade);
            
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }
    
    /**
     * Draws one frame. Each wave advances, wraps to 0 at the strip end, and lights a 30-LED radius
     * around itself with a cosine falloff; overlapping waves add and clamp at 255. The result is
     * scaled by auroraBrightness × brightness × masterFade before held-key overlays go on top.
     */
    private void renderAuroraFrame(int stripLength, float[] positions, float[] speeds, Color[] auroraColors, float masterFade) {
        Color[] colors = new Color[stripLength];
        Arrays.fill(colors, Color.BLACK);
        
        // Update wave positions and render
        for (int wave = 0; wave < positions.length; wave++) {
            // Move wave position
            positions[wave] += speeds[wave];
            
            // Positions stay in 0..stripLength, which the wrapped distances below rely on.
            if (positions[wave] >= stripLength) {
                positions[wave] = 0;
            }
            
            // Create smooth wave effect around current position
            for (int i = 0; i < stripLength; i++) {
                // Calculate distance with wrapping
                float directDistance = Math.abs(i - positions[wave]);
                // Distance is also measured to the wave's copies one strip length to either side,
                // so a wave near one end lights the other end as well.
                float wrapDistance1 = Math.abs(i - (positions[wave] + stripLength));
                float wrapDistance2 = Math.abs(i - (positions[wave] - stripLength));
                float distance = Math.min(directDistance, Math.min(wrapDistance1, wrapDistance2));
                
                // Light up surrounding area with waves effect
                float maxDistance = 30; // Larger effect radius for smoother look
                // Cosine falloff: distance 0 gives 1, 15 gives 0.5, and 30 gives 0.
                if (distance < maxDistance) {
                    // Cosine wave effect
                    float intensity = (float)(0.5 + 0.5 * Math.cos(distance / maxDistance * Math.PI));
                    
                    // Add fade-in/out at edges for smoother wrapping
                    float wrapFade = 1.0f;
                    // Within 30 LEDs of either end the wave dims by a second cosine of its
                    // distance from that end: the factor is 0 at the end itself and 0.5 at 15 LEDs
                    // in. This hides the jump when the position resets to 0.
                    if (positions[wave] < maxDistance || positions[wave] > stripLength - maxDistance) {
                        // Calculate fade based on position near edges
                        float wrapPosition = positions[wave] < maxDistance ? 
                            positions[wave] : stripLength - positions[wave];
                        wrapFade = wrapPosition / maxDistance;
                        wrapFade = (float)(0.5 + 0.5 * Math.cos((1 - wrapFade) * Math.PI));
                    }
                    
                    // Apply both distance intensity and global fade
                    float finalIntensity = intensity * wrapFade * masterFade;
                    
                    // Get wave color
                    Color waveColor = auroraColors[wave];
                    
                    // Blend colors additively
                    if (colors[i] != null && !colors[i].equals(Color.BLACK)) {
                        // Additive blend: a second wave on a lit LED adds its own share, clamped
                        // at 255 per channel.
                        int r = Math.min(255, Math.max(0, colors[i].getRed() + (int)(waveColor.getRed() * finalIntensity)));
                        int g = Math.min(255, Math.max(0, colors[i].getGreen() + (int)(waveColor.getGreen() * finalIntensity)));
                        int b = Math.min(255, Math.max(0, colors[i].getBlue() + (int)(waveColor.getBlue() * finalIntensity)));
                        colors[i] = new Color(r, g, b);
                    } else {
                        int r = Math.min(255, Math.max(0, (int)(waveColor.getRed() * finalIntensity)));
                        int g = Math.min(255, Math.max(0, (int)(waveColor.getGreen() * finalIntensity)));
                        int b = Math.min(255, Math.max(0, (int)(waveColor.getBlue() * finalIntensity)));
                        colors[i] = new Color(r, g, b);
                    }
                }
            }
        }
        
        // Apply overall brightness with soft adjustment for smooth background
        for (int i = 0; i < stripLength; i++) {
            if (colors[i] != null && !colors[i].equals(Color.BLACK)) {
                // masterFade appears twice, once in finalIntensity and once here, so during fades
                // a pixel scales with its square: at masterFade 0.5 it reaches a quarter of its
                // steady level.
                float finalBrightness = this.auroraBrightness * this.brightness * masterFade; // Use both aurora brightness and GUI brightness
                colors[i] = new Color(
                    (int)(colors[i].getRed() * finalBrightness),
                    (int)(colors[i].getGreen() * finalBrightness),
                    (int)(colors[i].getBlue() * finalBrightness)
                );
            } else {
                colors[i] = Color.BLACK;
            }
        }
        
        // Apply note overlays if enabled
        if (auroraShowPlayedNotes) {
            preserveAuroraPressedNotes(colors);
        }
        
        arduino.sendLEDData(colors);
    }
    
    public Color getFireColor() {
        return fireColor;
    }

    public void setFireColor(Color color) {
        this.fireColor = color;
    }

    public String getCurrentMode() {
        return currentMode;
    }

    public void setFireHotness(float hotness) {
        this.fireHotness = Math.max(0.0f, Math.min(1.0f, hotness)); // Clamp to 0.0-1.0 range
    }

    public void setRandomFireColor(boolean random) {
        this.randomFireColor = random;
    }
    
    /**
     * A one-dimensional heat simulation at about 33 frames per second. Cells cool at random, blur
     * with their neighbours, and up to seven random sparks reheat cells each frame; the heat is
     * then turned into colour.
     */
    private void handleFireAnimation() {
        if (!isRunning) return;
        
        // The heat array lasts across frames, so embers cool gradually rather than restarting each
        // frame.
        int stripLength = getLedCount();
        Random fireRandom = new Random();
        float[] heat = new float[stripLength];
        
        while (isRunning && currentMode.equals("FIRE")) {
            // Clean up any stale pressed notes
            cleanupFireReleasedNotes();
            
            // Step 1: Cool down every cell a little
            for (int i = 0; i < stripLength; i++) {
                // Higher hotness = less cooling
                float cooldown = fireRandom.nextFloat() * (0.12f * (1.0f - fireHotness));
                // Cooling is at most 0.12 × (1 − hotness) per frame: 0.036 at the default 0.7, and
                // none at 1.0. Heat never goes below 0.
                heat[i] = Math.max(0, heat[i] - cooldown);
            }
            
            // Step 2: Heat from each cell diffuses to its neighbors
            float[] newHeat = heat.clone();
            // Averaging reads the previous frame's heat, so the blur within one frame does not
            // feed on itself. The two end cells are not averaged.
            for (int i = 1; i < stripLength - 1; i++) {
                // Average with neighbors to diffuse
                newHeat[i] = (heat[i - 1] + heat[i] + heat[i + 1]) / 3.0f;
            }
            heat = newHeat;
            
            // Step 3: Randomly ignite new 'sparks'
            for (int i = 0; i < 7; i++) {
                // Higher hotness = more sparks
                if (fireRandom.nextFloat() < (0.4f * fireHotness)) {
                    // There are seven spark tries, each succeeding with probability 0.4 × hotness
                    // (0.28 at 0.7). A spark sets heat to 0.7 × hotness plus up to 0.3, which is
                    // 0.49 to 0.79 at 0.7.
                    int sparkPos = fireRandom.nextInt(stripLength); // Spark anywhere
                    // Set sparks to a value that reflects hotness
                    heat[sparkPos] = fireRandom.nextFloat() * 0.3f + 0.7f * fireHotness;
                }
            }
            
            // Step 4: Convert heat to color
            Color[] colors = new Color[stripLength];
            for (int i = 0; i < stripLength; i++) {
                float temperature = heat[i];
                
                if (randomFireColor) {
                    // Use HSB colors for red, orange, and yellow fire colors
                    // Hue values: 0.0 (red), 0.05 (orange), 0.1 (yellow)
                    float hue = fireRandom.nextFloat() * 0.1f; // Random between red and yellow (0.0-0.1)
                    // Hue runs 0..0.1, red through orange-yellow, and temperature is the HSB
                    // value, so cold cells stay dark.
                    float saturation = 0.8f + (fireRandom.nextFloat() * 0.2f); // High saturation (0.8-1.0)
                    colors[i] = Color.getHSBColor(hue, saturation, temperature);
                } else {
                    // Scale the configured fire color by temperature
                    float r = (fireColor.getRed() / 255.0f) * temperature;
                    // Each channel of fireColor, as a 0..1 float, is scaled by temperature before
                    // the float Color constructor builds the cell.
                    float g = (fireColor.getGreen() / 255.0f) * temperature;
                    float b = (fireColor.getBlue() / 255.0f) * temperature;
                    
                    // Clamp values to prevent overflow
                    colors[i] = new Color(
                        Math.min(1.0f, r), 
                        Math.min(1.0f, g), 
                        Math.min(1.0f, b)
                    );
                }
                
                // Then scaled channel by channel by the global brightness.
                colors[i] = applyBrightness(colors[i]);
            }
            
            // Apply note overlays
            preserveFirePressedNotes(colors);
            
            arduino.sendLEDData(colors);
            
            try {
                Thread.sleep(30); // ~33 FPS for smooth fire
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }
    /**
     * When true, held keys in Star Wars mode rotate their hue on every frame through cycleHue.
     */
    private boolean starwarsRandomNoteColor = false;

    // Tracks pressed notes and their colors for star wars mode
    private Map<Integer, Color> starwarsPressedNotes = new HashMap<>();

    /**
     * Every 20 ms frame starts black and layers, in order: moving spell trails, collision checks
     * that turn meeting trails into an explosion plus debris, the explosions, the debris, and a
     * faint ambient wave. Held keys are painted last at 30 %. A new pair of trails is launched
     * from both ends at the start and every 120 frames.
     */
    private void handleStarWarsAnimation() {
        if (!isRunning)
            return;
        int stripLength = getLedCount();
        Random random = new Random();

        Color[] spellColors = {
                new Color(255, 0, 0), // Red
                new Color(0, 255, 0), // Green
                new Color(0, 0, 255), // Blue
                new Color(255, 215, 0), // Gold
                new Color(148, 0, 211), // Violet
                new Color(255, 165, 0), // Orange
                new Color(0, 255, 255), // Cyan
                new Color(255, 20, 147) // Pink
        };

        ArrayList<SpellTrail> activeTrails = new ArrayList<>();
        ArrayList<Explosion> explosions = new ArrayList<>();
        ArrayList<SpellDebris> debrisList = new ArrayList<>();

        // Starts with one duel so the strip is not empty for the first 120 frames.
        createSpellDuel(stripLength, spellColors, activeTrails, random);
        int frameCount = 0;

        while (isRunning && currentMode.equals("STARWARS")) {
            try {
                Color[] colors = new Color[stripLength];
                Arrays.fill(colors, Color.BLACK);

                frameCount++;
                // Start a new duel every 120 frames
                if (frameCount % 120 == 0) {
                    // 120 frames with a 20 ms sleep each is at least 2.4 s between duels.
                    createSpellDuel(stripLength, spellColors, activeTrails, random);
                }

                // The order matters: later layers blend with what the earlier ones drew, and
                // collisions are checked after trails move so explosions start where the trails
                // met.
                updateSpellTrails(activeTrails, colors, stripLength, random);
                checkSpellCollisions(activeTrails, debrisList, explosions, stripLength, random);
                updateExplosions(explosions, colors, stripLength, random);
                updateSpellDebris(debrisList, colors, stripLength);
                addAmbientEnergyField(colors, stripLength, frameCount);

                // Preserve pressed notes on top of the animation
                synchronized (starwarsPressedNotes) {
                    if (!starwarsPressedNotes.isEmpty()) {
                        for (Map.Entry<Integer, Color> entry : starwarsPressedNotes.entrySet()) {
                            int ledIndex = entry.getKey();
                            if (ledIndex >= 0 && ledIndex < stripLength) {
                                Color noteColor = entry.getValue();
                                if (starwarsRandomNoteColor) {
                                    // With random note colour on, each frame advances the stored
                                    // hue by 0.01 and writes it back, so a held key goes round the
                                    // wheel every 100 frames.
                                    Color cycled = cycleHue(noteColor);
                                    entry.setValue(cycled);
                                    noteColor = cycled;
                                }
                                colors[ledIndex] = fadeColor(noteColor, 0.3f);
                            }
                        }
                    }
                }

                arduino.sendLEDData(colors);
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    /**
     * A travelling bolt. Its intensity falls linearly with the life it has left, so it dims out
     * over its lifetime of 80 to 119 frames.
     */
    private class SpellTrail {
        float position;
        float speed;
        Color color;
        float intensity;
        int life;
        int maxLife;
        boolean direction; // true for left->right, false for right->left

        SpellTrail(float pos, float speed, Color color, boolean direction) {
            this.position = pos;
            this.speed = speed;
            this.color = color;
            this.intensity = 1.0f;
            this.direction = direction;
            this.maxLife = 80 + (int) (Math.random() * 40); // Random lifetime
            this.life = maxLife;
        }

        /**
         * Moves speed LEDs per frame in its direction; intensity is recomputed from the life left.
         */
        void update() {
            position += direction ? speed : -speed;
            life--;
            intensity = (float) life / maxLife;
        }

        boolean isAlive() {
            return life > 0 && intensity > 0;
        }
    }

    /**
     * Grows 2 LEDs in radius per frame for 30 frames while its intensity falls from 1 towards 0.
     */
    private class Explosion {
        float center;
        float radius;
        Color color;
        float intensity;
        int life;
        int maxLife;

        Explosion(float center, Color color) {
            this.center = center;
            this.radius = 0;
            this.color = color;
            this.intensity = 1.0f;
            this.maxLife = 30;
            this.life = maxLife;
        }

        void update() {
            life--;
            radius += 2.0f; // Controls how fast the explosion expands
            intensity = (float) life / maxLife;
        }

        boolean isAlive() {
            return life > 0 && intensity > 0;
        }
    }

    /**
     * A particle that drifts speed LEDs per frame while its fade drops 12 % per frame. It dies at
     * the end of its 25 to 39 frame life, or when fade falls below 0.01, which takes 37 updates.
     */
    private class SpellDebris {
        float position;
        int direction;
        float speed;
        float fade;
        Color color;
        int life;
        int maxLife;

        SpellDebris(float pos, int dir, float speed, Color color) {
            this.position = pos;
            this.direction = dir;
            this.speed = speed;
            this.fade = 1.0f;
            this.color = color;
            this.maxLife = 25 + (int) (Math.random() * 15);
            this.life = maxLife;
        }

        void update() {
            position += direction * speed;
            fade *= 0.88f;
            life--;
        }

        boolean isAlive() {
            return life > 0 && fade > 0.01f;
        }
    }

    /**
     * Adds one trail within 10 LEDs of each end, each heading towards the other. Colours are drawn
     * independently, so both may be the same, and speeds run 0.8 to 1.2 LEDs per frame.
     */
    private void createSpellDuel(int stripLength, Color[] spellColors,
            ArrayList<SpellTrail> trails,
            Random random) {
        Color leftSpell = spellColors[random.nextInt(spellColors.length)];
        Color rightSpell = spellColors[random.nextInt(spellColors.length)];

        // Create two competing spell trails with slightly randomized speeds
        float startLeft = random.nextFloat() * 10;
        float startRight = stripLength - 1 - random.nextFloat() * 10;

        // Add some variation to the speeds
        trails.add(new SpellTrail(startLeft, 0.8f + random.nextFloat() * 0.4f, leftSpell, true));
        trails.add(new SpellTrail(startRight, 0.8f + random.nextFloat() * 0.4f, rightSpell, false));
    }

    /**
     * Iterates backwards so removing a dead trail does not skip the next one. Each live trail
     * lights 7 LEDs centred on its position, weighted 1 − |g| / 4: 1.0 at the centre and 0.25 at
     * the tips. Where something is already lit, the trail takes 70 % of the mix.
     */
    private void updateSpellTrails(ArrayList<SpellTrail> trails, Color[] colors,
            int stripLength, Random random) {
        for (int i = trails.size() - 1; i >= 0; i--) {
            SpellTrail trail = trails.get(i);
            trail.update();

            if (trail.isAlive()) {
                // Create a glowing effect for each trail
                int pos = (int) trail.position;
                int glowSize = 3; // Size of the trail

                for (int g = -glowSize; g <= glowSize; g++) {
                    int trailPos = pos + g;
                    if (trailPos >= 0 && trailPos < stripLength) {
                        float glowIntensity = (1.0f - Math.abs(g) / (glowSize + 1.0f)) * trail.intensity;
                        Color existingColor = colors[trailPos];
                        Color trailColor = new Color(
                                (int) ((trail.color.getRed() * glowIntensity * brightness)),
                                (int) ((trail.color.getGreen() * glowIntensity * brightness)),
                                (int) ((trail.color.getBlue() * glowIntensity * brightness)));

                        if (existingColor != null && !existingColor.equals(Color.BLACK)) {
                            colors[trailPos] = blendColors(existingColor, trailColor, 0.7f);
                        } else {
                            colors[trailPos] = trailColor;
                        }
                    }
                }
            } else {
                trails.remove(i);
            }
        }
    }

    /**
     * A backward loop, for safe removal. Inside the radius, intensity falls linearly from the
     * centre to 0 at the rim and is scaled by remaining life and brightness. An existing colour is
     * mixed 40/60 with the explosion's colour.
     */
    private void updateExplosions(ArrayList<Explosion> explosions, Color[] colors,
            int stripLength, Random random) {
        for (int i = explosions.size() - 1; i >= 0; i--) {
            Explosion explosion = explosions.get(i);
            explosion.update();

            if (explosion.isAlive()) {
                // Create expanding explosion effect
                for (int pos = 0; pos < stripLength; pos++) {
                    float distance = Math.abs(pos - explosion.center);
                    if (distance <= explosion.radius) {
                        float intensity = (1.0f - distance / explosion.radius) *
                                explosion.intensity * brightness;

                        Color explosionColor = new Color(
                                (int) (explosion.color.getRed() * intensity),
                                (int) (explosion.color.getGreen() * intensity),
                                (int) (explosion.color.getBlue() * intensity));

                        Color existingColor = colors[pos];
                        if (existingColor != null && !existingColor.equals(Color.BLACK)) {
                            colors[pos] = blendColors(existingColor, explosionColor, 0.6f);
                        } else {
                            colors[pos] = explosionColor;
                        }
                    }
                }
            } else {
                explosions.remove(i);
            }
        }
    }

    /**
     * Two trails collide when they head in opposite directions and are less than 8 LEDs apart. The
     * explosion sits at their midpoint in a 50/50 colour mix, and 40 to 47 debris particles fly
     * left or right with hues offset by where on the strip the collision happened.
     */
    private void checkSpellCollisions(ArrayList<SpellTrail> trails, ArrayList<SpellDebris> debris,
            ArrayList<Explosion> explosions, int stripLength, Random random) {
        // Check for collisions between trails
        for (int i = 0; i < trails.size(); i++) {
            for (int j = i + 1; j < trails.size(); j++) {
                SpellTrail trail1 = trails.get(i);
                SpellTrail trail2 = trails.get(j);

                if (trail1.direction != trail2.direction &&
                        Math.abs(trail1.position - trail2.position) < 8) {
                    // Collision detected! Create explosion and debris
                    float collisionPoint = (trail1.position + trail2.position) / 2;

                    // Create a large explosion
                    Color explosionColor = blendColors(trail1.color, trail2.color, 0.5f);
                    explosions.add(new Explosion(collisionPoint, explosionColor));

                    // Create lots of debris
                    int numDebris = 40 + random.nextInt(8); // 40-47 particles
                    for (int d = 0; d < numDebris; d++) {
                        int direction = random.nextBoolean() ? -1 : 1;
                        float speed = 0.5f + random.nextFloat() * 1.2f;

                        // The hue offset is collisionPoint / stripLength, so collisions near the
                        // far end shift the debris palette further round the wheel.
                        float hue = (random.nextFloat() + collisionPoint / stripLength) % 1.0f;
                        Color debrisColor = Color.getHSBColor(hue, 1.0f, 1.0f);

                        debris.add(new SpellDebris(collisionPoint, direction, speed, debrisColor));
                    }

                    // Remove colliding trails
                    trails.remove(j);
                    // j is removed before i because j > i; removing i first would shift j onto the
                    // wrong element. After the break the outer loop continues from index i, which
                    // now holds the next trail.
                    trails.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Backward loop for safe removal. Positions are rounded to the nearest LED, and particles off
     * the strip stay alive but are not drawn.
     */
    private void updateSpellDebris(ArrayList<SpellDebris> debris, Color[] colors, int stripLength) {
        for (int i = debris.size() - 1; i >= 0; i--) {
            SpellDebris particle = debris.get(i);
            particle.update();

            if (particle.isAlive()) {
                int pos = Math.round(particle.position);
                if (pos >= 0 && pos < stripLength) {
                    Color particleColor = new Color(
                            (int) (particle.color.getRed() * particle.fade * brightness),
                            (int) (particle.color.getGreen() * particle.fade * brightness),
                            (int) (particle.color.getBlue() * particle.fade * brightness));

                    Color existingColor = colors[pos];
                    if (existingColor != null && !existingColor.equals(Color.BLACK)) {
                        colors[pos] = blendColors(existingColor, particleColor, 0.7f);
                    } else {
                        colors[pos] = particleColor;
                    }
                }
            } else {
                debris.remove(i);
            }
        }
    }

    /**
     * Adds a slow blue-green wave. sin(0.1·i + 0.05·frame) is mapped to 0..0.2 × brightness and
     * drawn only above 0.05, so the field shows only when brightness is above 0.25. Lit LEDs keep
     * 70 % of their own colour.
     */
    private void addAmbientEnergyField(Color[] colors, int stripLength, int frameCount) {
        for (int i = 0; i < stripLength; i++) {
            // Create subtle moving waves of energy
            float waveIntensity = (float) Math.sin((i * 0.1) + (frameCount * 0.05));
            waveIntensity = (waveIntensity + 1) * 0.1f * brightness;

            if (waveIntensity > 0.05f) {
                Color ambientColor = new Color(
                        (int) (50 * waveIntensity),
                        (int) (100 * waveIntensity),
                        (int) (150 * waveIntensity));

                Color existingColor = colors[i];
                if (existingColor != null && !existingColor.equals(Color.BLACK)) {
                    colors[i] = blendColors(existingColor, ambientColor, 0.3f);
                } else {
                    colors[i] = ambientColor;
                }
            }
        }
    }

    /**
     * Restarts rain through setMode. setMode(null) in between also blanks the strip and resets the
     * other modes.
     */
    public void setRainColor(Color color) {
        this.rainColor = color;
        // Force a refresh of the current animation if it's running
        if (currentMode.equals("RAIN")) {
            setMode(null); // Stop current animation
            setMode("RAIN"); // Start with new color
        }
    }

    /**
     * Raindrops are single LEDs that appear at random and dim on each 30 ms frame. With a 40 %
     * chance per frame, 2 to 4 drops appear. Each starts at 0.7 to 1.0 and loses 0.03 to 0.07 per
     * frame, so it lasts 10 to 34 frames. Released-note tracking is pruned at the start of each
     * frame.
     */
    private void handleRainAnimation() {
        if (!isRunning)
            return;
        int stripLength = getLedCount();
        Random random = new Random();

        ArrayList<Raindrop> drops = new ArrayList<>();
        Color[] colors = new Color[stripLength];

        while (isRunning && currentMode.equals("RAIN")) {
            cleanupRainReleasedNotes();

            // Generate 2-4 new drops
            if (random.nextFloat() < 0.4f) {
                // Drops may land on the same LED; the later one in the list then wins that cell.
                int numNewDrops = 2 + random.nextInt(3); // 2-4 drops at once
                for (int i = 0; i < numNewDrops; i++) {
                    int pos = random.nextInt(stripLength);
                    float initialIntensity = 0.7f + random.nextFloat() * 0.3f;
                    float speed = 0.03f + random.nextFloat() * 0.04f;
                    drops.add(new Raindrop(pos, initialIntensity, speed));
                }
            }

            Arrays.fill(colors, Color.BLACK);

            // Update existing drops and draw them
            Iterator<Raindrop> iterator = drops.iterator();
            while (iterator.hasNext()) {
                Raindrop drop = iterator.next();
                drop.update();

                if (drop.intensity > 0) {
                    float finalIntensity = drop.intensity * brightness;
                    // Intensity × brightness becomes the HSB value through the float overload, so
                    // rainColor's own lightness is replaced.
                    colors[drop.position] = applyBrightness(rainColor, finalIntensity);

                    // Create splash effect when drop nears bottom
                    if (drop.intensity < 0.4f && !drop.hasSplashed) {
                        // A drop splashes once, when its intensity first drops below 0.4. The two
                        // LEDs on each side light at 2/3 and 1/3 of the drop's level, or at the
                        // level of a brighter neighbour already lit.
                        drop.hasSplashed = true;
                        for (int j = -2; j <= 2; j++) {
                            int splashPos = drop.position + j;
                            if (splashPos >= 0 && splashPos < stripLength && splashPos != drop.position) {
                                float splashIntensity = drop.intensity * (1 - Math.abs(j) / 3.0f);
                                Color existingColor = colors[splashPos];
                                if (existingColor != null && !existingColor.equals(Color.BLACK)) {
                                    // A lit neighbour's level is read back as its highest channel
                                    // over 255, so the splash never dims a brighter cell.
                                    splashIntensity = Math.max(splashIntensity,
                                            Math.max(existingColor.getRed(),
                                                    Math.max(existingColor.getGreen(), existingColor.getBlue()))
                                                    / 255.0f);
                                }
                                float finalSplashIntensity = splashIntensity * brightness;
                                colors[splashPos] = applyBrightness(rainColor, finalSplashIntensity);
                            }
                        }
                    }
                } else {
                    iterator.remove();
                }
            }

            preserveRainPressedNotes(colors);
            arduino.sendLEDData(colors);

            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    /**
     * A drop keeps its position; only its intensity changes, and it is removed once that reaches
     * 0.
     */
    private class Raindrop {
        int position;
        float intensity;
        float speed;
        boolean hasSplashed;

        Raindrop(int pos, float intensity, float speed) {
            this.position = pos;
            this.intensity = intensity;
            this.speed = speed;
            this.hasSplashed = false;
        }

        void update() {
            intensity -= speed;
        }
    }

    public void setStarColor(Color color) {
        this.starColor = color;
    }

    public void setCometColor(Color color) {
        this.cometColor = color;
    }

    /**
     * Stores a percent as 0..1.
     */
    public void setCometBrightness(int brightness) {
        this.cometBrightness = brightness / 100.0f;
    }

    public void setCometReverse(boolean reverse) {
        this.cometReverse = reverse;
    }

    public void setCometRandomStars(boolean random) {
        this.cometRandomStars = random;
    }

    /**
     * Comets enter 15 LEDs off one end and move 2 to 3 LEDs per 30 ms frame, trailing 15 to 24
     * LEDs that fade linearly. A new comet appears with a 1 % chance per frame while fewer than 3
     * exist. Dark LEDs twinkle as stars with a 0.5 % chance each per frame.
     */
    private void handleCometAnimation() {
        if (!isRunning)
            return;
        int stripLength = getLedCount();
        ArrayList<CometEffect> comets = new ArrayList<>();
        Random random = new Random();

        comets.add(new CometEffect(cometReverse ? stripLength + 15 : -15, cometReverse));

        while (isRunning && currentMode.equals("COMET")) {
            Color[] colors = new Color[stripLength];
            Arrays.fill(colors, Color.BLACK);

            cleanupCometReleasedNotes();

            Iterator<CometEffect> cometIter = comets.iterator();
            while (cometIter.hasNext()) {
                CometEffect comet = cometIter.next();
                // Direction follows the current setting on every frame, so toggling reverse turns
                // comets already in flight.
                comet.reverse = cometReverse;
                comet.update();

                int headPos = (int) comet.position;
                if (headPos >= 0 && headPos < stripLength) {
                    // The head uses cometBrightness as the HSB value directly, independent of the
                    // global slider.
                    colors[headPos] = applyBrightness(cometColor, cometBrightness);
                }

                for (int i = 1; i <= comet.tailLength; i++) {
                    int tailPos = comet.reverse ? (headPos + i) : (headPos - i);
                    if (tailPos >= 0 && tailPos < stripLength) {
                        // Decay runs 1 − i / tailLength: with a 20-LED tail, the LED 5 behind the
                        // head gets 0.75 × 0.8 = 0.6 of the comet's level.
                        float decay = 1.0f - (float) i / comet.tailLength;
                        colors[tailPos] = applyBrightness(cometColor,
                                cometBrightness * decay * 0.8f);
                    }
                }

                // A comet is removed once its head and tail are past the far end, or more than 15
                // LEDs before the start when reversed.
                if (!comet.reverse && headPos - comet.tailLength > stripLength ||
                        comet.reverse && headPos + comet.tailLength < -15) {
                    cometIter.remove();
                }
            }

            if (random.nextFloat() < 0.01 && comets.size() < 3) {
                comets.add(new CometEffect(cometReverse ? stripLength + 15 : -15, cometReverse));
            }

            for (int i = 0; i < stripLength; i++) {
                // Stars fill only black cells, at up to 0.3 × cometBrightness, so they never cover
                // a comet.
                if (colors[i].equals(Color.BLACK) && random.nextFloat() < 0.005) {
                    float starBrightness = random.nextFloat() * 0.3f;
                    Color baseColor;

                    if (cometRandomStars) {
                        // Generate completely random, varied colors
                        float hue = random.nextFloat();
                        float sat = 0.8f + random.nextFloat() * 0.2f;
                        float bri = 0.8f + random.nextFloat() * 0.2f;
                        baseColor = Color.getHSBColor(hue, sat, bri);
                    } else {
                        baseColor = starColor;
                    }

                    colors[i] = applyBrightness(baseColor, starBrightness * cometBrightness);
                }
            }

            preserveCometPressedNotes(colors);
            arduino.sendLEDData(colors);

            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    /**
     * Each comet draws its own random speed of 2 to 3 and tail of 15 to 24 at creation.
     */
    private class CometEffect {
        float position;
        float speed;
        int tailLength;
        boolean reverse;

        CometEffect(float startPos, boolean reverse) {
            this.position = startPos;
            this.reverse = reverse;
            this.speed = 2.0f + new Random().nextFloat() * 1.0f;
            this.tailLength = 15 + new Random().nextInt(10);
        }

        void update() {
            position += reverse ? -speed : speed;
        }
    }

    public void setHeartbeatColor(Color color) {
        this.heartbeatColor = color;
    }

    public void setHeartbeatBackground(Color color) {
        this.heartbeatBackground = color;
    }

    public void setHeartbeatSpeed(float speed) {
        this.heartbeatSpeed = speed;
    }

    public void setHeartbeatIntensity(float intensity) {
        this.heartbeatIntensity = intensity;
    }

    private Color heartbeatNoteColor = Color.WHITE;
    private boolean heartbeatRandomNoteColor = false;
    private Map<Integer, Color> heartbeatPressedNotes = new HashMap<>();
    private FindModeListener findModeListener;

    /**
     * Waves start 30 LEDs before the strip and travel heartbeatSpeed LEDs per 50 ms frame (2.5
     * gives 50 LEDs per second). Each frame fills with the background at HSB value 0.1 ×
     * brightness, adds every wave within 15 LEDs, and starts a new wave once the newest has passed
     * LED 60.
     */
    private void handleHeartbeatAnimation() {
        if (!isRunning)
            return;
        int stripLength = getLedCount();
        ArrayList<HeartbeatWave> waves = new ArrayList<>();

        // Add initial wave
        waves.add(new HeartbeatWave(-30));

        while (isRunning && currentMode.equals("HEARTBEAT")) {
            Color[] colors = new Color[stripLength];
            // The background uses the float overload, so its level is 0.1 × brightness whatever
            // heartbeatBackground's own lightness is.
            Arrays.fill(colors, applyBrightness(heartbeatBackground, 0.1f * brightness));

            // Update and draw waves
            Iterator<HeartbeatWave> iterator = waves.iterator();
            while (iterator.hasNext()) {
                HeartbeatWave wave = iterator.next();
                wave.update();

                // Draw wave with double bump effect
                for (int i = 0; i < stripLength; i++) {
                    float distance = Math.abs(i - wave.position);
                    if (distance < 15) {
                        // The wave profile × heartbeatIntensity × brightness fades heartbeatColor,
                        // and the two-argument blend adds the result onto the background.
                        float intensity = wave.getIntensity(distance) *
                                heartbeatIntensity * brightness;
                        colors[i] = blendColors(colors[i], fadeColor(heartbeatColor, intensity));
                    }
                }

                // A wave is dropped once its trailing 15-LED zone has passed the end.
                if (wave.position - 15 > stripLength) {
                    iterator.remove();
                }
            }

            // Add new waves
            if (waves.isEmpty() || waves.get(waves.size() - 1).position > 60) {
                // Spacing waves by position rather than time keeps the gap between beats at about
                // 90 LEDs, whatever the speed.
                waves.add(new HeartbeatWave(-30));
            }

            // Preserve pressed notes
            synchronized(heartbeatPressedNotes) {
                if (!heartbeatPressedNotes.isEmpty()) {
                    for (Map.Entry<Integer, Color> entry : heartbeatPressedNotes.entrySet()) {
                        int keyIndex = entry.getKey();
                        if (keyIndex >= 0 && keyIndex < stripLength) {
                            Color baseColor = entry.getValue();
                            // Held keys show at 30 % of their stored colour; this mode does not
                            // cycle their hue.
                            colors[keyIndex] = fadeColor(baseColor, 0.3f);
                        }
                    }
                }
            }

            arduino.sendLEDData(colors);

            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    /**
     * heartbeatSpeed is copied at construction, so changing the speed affects only waves created
     * later.
     */
    private class HeartbeatWave {
        float position;
        float speed;

        HeartbeatWave(float startPos) {
            this.position = startPos;
            this.speed = heartbeatSpeed; // Use configurable speed
        }

        void update() {
            position += speed;
        }

        /**
         * Profile by distance from the wave centre: 0.7 within 3, a peak of 1.0 from 3 to 5, 0.8
         * from 5 to 7, then 0.9 × (1 − d/15), falling to 0 at 15 (0.48 at d = 7).
         */
        float getIntensity(float distance) {
            // Create a double-peak heartbeat shape
            if (distance < 3) {
                return 0.7f; // "lub" part
            } else if (distance < 5) {
                return 1.0f; // First peak
            } else if (distance < 7) {
                return 0.8f; // Valley
            } else {
                return 0.9f * (1.0f - (distance / 15.0f)); // Falloff towards the wave edge
            }
        }
    }

    /**
     * Additive blend weighted by each colour's alpha. For opaque colours it is a channel sum
     * clamped at 255: (200,0,0) plus (100,50,0) gives (255,50,0).
     */
    private Color blendColors(Color c1, Color c2) {
        float a1 = c1.getAlpha() / 255f;
        float a2 = c2.getAlpha() / 255f;

        return new Color(
                Math.min(255, (int) (c1.getRed() * a1 + c2.getRed() * a2)),
                Math.min(255, (int) (c1.getGreen() * a1 + c2.getGreen() * a2)),
                Math.min(255, (int) (c1.getBlue() * a1 + c2.getBlue() * a2)));
    }

    /**
     * Callback for toggleFindMode. It receives findModeActive after the toggle.
     */
    public interface FindModeListener {
        void onFindModeChanged(boolean isFindMode);
    }

    public void setHeartbeatNoteColor(Color color) {
        this.heartbeatNoteColor = color;
    }

    public Color getHeartbeatNoteColor() {
        return this.heartbeatNoteColor;
    }

    public void setHeartbeatRandomNoteColor(boolean random) {
        this.heartbeatRandomNoteColor = random;
    }

    public boolean isHeartbeatRandomNoteColor() {
        return this.heartbeatRandomNoteColor;
    }

    public void setCoralColor(Color color) {
        this.coralColor = color;
    }

    /**
     * Each LED sparks with a 2 % chance per 30 ms frame to a level of 0.1..0.5 and decays by 5 %
     * per frame, drawn until it falls below 0.01. A 0.5 spark fades out in about 77 frames,
     * roughly 2.3 s.
     */
    private void handleCoralAnimation() {
        if (!isRunning) return;
        int stripLength = getLedCount();
        Random random = new Random();
        float[] intensities = new float[stripLength];
        while (isRunning && currentMode.equals("CORAL")) {
            cleanupCoralReleasedNotes();
            Color[] colors = new Color[stripLength];
            Arrays.fill(colors, Color.BLACK);
            // Randomly create and update intensities
            for (int i = 0; i < stripLength; i++) {
                // The intensities array lasts across frames, so a spark keeps decaying over many
                // frames.
                if (random.nextFloat() < 0.02) {
                    intensities[i] = 0.1f + random.nextFloat() * 0.4f; // Random spike
                }
                intensities[i] *= 0.95f; // Fade out
                if (intensities[i] > 0.01f) {
                    float glow = intensities[i];
                    Color base = new Color(
                        (int)(coralColor.getRed() * glow),
                        (int)(coralColor.getGreen() * glow),
                        (int)(coralColor.getBlue() * glow)
                    );
                    // coralColor is scaled by the spark's glow and then channel by channel by the
                    // global brightness.
                    colors[i] = applyBrightness(base);
                } else {
                    colors[i] = Color.BLACK;
                }
            }
            preserveCoralPressedNotes(colors);
            arduino.sendLEDData(colors);
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    /**
     * Multiplies the channels by a factor clamped to 0..1: 0.3 turns white (255,255,255) into
     * round(76.5) = 77 per channel. Unlike applyBrightness it ignores the global brightness, so
     * held-key overlays look the same at any slider level.
     */
    private Color fadeColor(Color color, float factor) {
        // Clamp the factor to avoid weird values
        factor = Math.min(1.0f, Math.max(0.0f, factor));
        
        // Calculate the new RGB values with strict bounds checking
        int r = Math.min(255, Math.max(0, Math.round(color.getRed() * factor)));
        int g = Math.min(255, Math.max(0, Math.round(color.getGreen() * factor)));
        int b = Math.min(255, Math.max(0, Math.round(color.getBlue() * factor)));
        
        return new Color(r, g, b);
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
        // Keeps saturation but forces the HSB value to 1.0, so a colour stored at any level comes
        // back at full level; callers dim it afterwards with fadeColor. Each call moves the hue
        // 0.01, so 100 calls go once round the wheel.
        float saturation = hsb[1];

        // Increment hue (0-1 range represents full color wheel)
        // Small increments make transitions smooth
        hue = (hue + 0.01f) % 1.0f;
        if (hue < 0)
            hue += 1.0f;

        // Convert back to RGB
        return Color.getHSBColor(hue, saturation, 1.0f);
    }

    // Method to set a listener
    public void setFindModeListener(FindModeListener listener) {
        this.findModeListener = listener;
    }

    // Method to toggle find mode
    public void toggleFindMode(String key, String scale) {
        // If already in find mode, turn it off
        if (findModeActive) {
            // The off path clears the flags and the scale display; the on path lets findScale set
            // findModeActive. The listener hears the state after the change.
            findModeActive = false;
            findScalebuttonPressed = false;
            clearNoteFindingMode();
        } else {
            // Turn on find mode
            findScalebuttonPressed = true;
            findScale(key, scale);
        }

        // Notify listener of change
        if (findModeListener != null) {
            findModeListener.onFindModeChanged(findModeActive);
        }
    }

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
        // Redraws by re-entering setBrightness with the current slider percent, which repaints any
        // static scale, chord, backlight or split display.
        this.rootNoteColor = color;
        // Trigger an immediate update to reflect the new color
        setBrightness((int) (this.brightness * 100));
    }

    /**
     * Applies to roots in both scale and chord modes; the redraw works as in setRootNoteColor.
     */
    public void setRootNoteBrightness(float brightness) {
        this.rootNoteBrightness = brightness;
        // Trigger an immediate update to reflect the new brightness
        setBrightness((int) (this.brightness * 100));
    }

    public void setChordNoteBrightness(float brightness) {
        this.chordNoteBrightness = brightness;
        // Trigger an immediate update to reflect the new brightness
        setBrightness((int) (this.brightness * 100));
    }

    /**
     * Holds the arduino lock like setMode, so the colour change and its redraw are not split by a
     * mode switch. A running scale animation picks the colour up on its next frame.
     */
    public void setBaseNoteColor(Color color) {
        synchronized (arduino) {
            this.baseNoteColor = color;
            if (isNoteFindingMode && currentScaleNotes != null && !isScaleAnimating()) {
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
        // Without swap, roots use baseNoteColor and other notes use scaleNoteColor; swap exchanges
        // them. The caller chooses brightness separately by role, so swapping colours does not
        // swap levels.
        if (scaleSwapColors) {
            return isRoot ? scaleNoteColor : baseNoteColor;
        }
        return isRoot ? baseNoteColor : scaleNoteColor;
    }

    /**
     * Chord counterpart: roots use rootNoteColor and other notes chordNoteColor, unless
     * chordSwapColors exchanges them.
     */
    private Color restingChordColor(boolean isRoot) {
        if (chordSwapColors) {
            return isRoot ? chordNoteColor : rootNoteColor;
        }
        return isRoot ? rootNoteColor : chordNoteColor;
    }

    /**
     * Static scale repaint. Every key flagged in currentScaleNotes gets its resting colour at role
     * brightness × slider as HSB value, and everything else goes black. It does nothing without a
     * table or while a scale animation runs.
     */
    public void updateScaleColors() {
        if (currentScaleNotes == null)
            return;

        // Leave the LEDs to the scale animation while it runs.
        if (isScaleAnimating())
            return;

        // The frame uses the multi-strip length for the keyboard size. With strip 1, only the
        // first keyboardSize entries are addressed.
        Color[] ledStates = new Color[getMaxLEDsForKeyboardSize(keyboardSize)];
        java.util.Arrays.fill(ledStates, Color.BLACK);

        // Only notes on the keyboard are visited, startNote through startNote + keyboardSize - 1.
        // With the defaults 21 and 88 that is 21 to 108. currentScaleNotes has 128 entries (0 to
        // 127), so startNote + keyboardSize must stay at or below 128.
        for (int note = startNote; note < startNote + keyboardSize; note++) {
            if (currentScaleNotes[note] == 1) {
                int ledIndex = calculateLedIndex(note);
                // Root detection: the note's pitch class matches the current root note.
                boolean isRoot = (note % 12) == currentRootNote;

                if (!scaleHideNotes) {
                    // Slot the note's configured color into its role.
                    Color noteColor = restingScaleColor(isRoot);
                    float noteBrightness = isRoot ? rootNoteBrightness : scaleBrightness;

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
        // Any transition thread from transitionToColor is interrupted first, since it would
        // otherwise paint a fill over the scale.
        if (backlightThread != null) {
            backlightThread.interrupt();
        }

        // Set flags to indicate we're in note finding mode
        currentMode = "FIND";
        // Scale mode excludes random colour and chord mode. currentMode becomes FIND here, while
        // setfindScalebuttonPressed uses SCALE.
        randomColorMode = false;
        isNoteFindingMode = true;
        chordFindMode = false;
        findModeActive = true;
        findScalebuttonPressed = true; // Set this to true when find button is pressed

        // Store current key and scale
        this.currentKey = key;
        this.currentScale = scale;

        // Initialize scale notes array
        currentScaleNotes = new int[128]; // MIDI note range

        // Get root note number and set currentRootNote
        int rootNoteValue;
        // Only the listed spellings are recognised, with sharps written together with their flat,
        // as in C#/Db. Anything else falls back to C (0).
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
            default:
                rootNoteValue = 0;
        }

        // Set the current root note
        this.currentRootNote = rootNoteValue;

        // Get the interval pattern for the scale type
        int[] scalePattern = getScalePattern(scale);

        // Prepare LED output array
        Color[] ledStates = new Color[getMaxLEDsForKeyboardSize(keyboardSize)];
        // Keys outside the scale stay black in the prepared frame.
        java.util.Arrays.fill(ledStates, Color.BLACK);

        // Iterate through octaves to find all occurrences of the scale
        for (int octave = 0; octave <= 9; octave++) {
            // Marks the pattern in every octave. For key D (2) and the major pattern, the first
            // marked notes are 2, 4, 6, 7, 9, 11 and 13, and octave 9 reaches 2 + 11 + 108 = 121.
            // Notes are marked whether or not they are on the keyboard, so a press anywhere can be
            // judged.
            for (int scaleDegree : scalePattern) {
                // Calculate the rawNote with octave adjustment
                int rawNote = rootNoteValue + scaleDegree + (octave * 12);

                // Check if the note is within the valid MIDI range
                if (rawNote >= 0 && rawNote < 127) {
                    // The table is what send() consults to decide whether a press is right or
                    // wrong.
                    currentScaleNotes[rawNote] = 1; // Mark note as in scale

                    // Check if the note is within our keyboard range
                    if (rawNote >= startNote && rawNote < startNote + keyboardSize) { // up to 108 (C8) on 88 keys

                        // Root detection: the note is a whole number of octaves above the root
                        boolean isRoot = ((rawNote - rootNoteValue) % 12 == 0);

                        // Determine LED index
                        int pianoLedIndex = calculateLedIndex(rawNote);

                        // Hide-notes leaves keys dark but keeps them marked, so presses are still
                        // judged right or wrong.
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
        // A running scale animation owns the LEDs. Restarting its thread makes it build frames
        // from the new table, so the prepared array is sent only when no animation runs.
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

    /**
     * The animation thread is stopped before currentScaleNotes is dropped, since its frame
     * builders read that table.
     */
    public void clearNoteFindingMode() {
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
        // Writes the same rootNoteColor field that scale roots use, so the change shows in both
        // modes.
        synchronized (arduino) {
            this.rootNoteColor = color;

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
        currentScaleNotes = new int[128]; // MIDI note range
        // A fresh table replaces any scale table, so switching from scale to chord drops the scale
        // marks.
        Arrays.fill(currentScaleNotes, 0);

        // Get the root note number
        int baseNote = getBaseNoteNumber(root);

        // Store the root note
        this.rootNote = baseNote;

        // Set modes appropriately
        this.chordFindMode = true;
        // Chord mode excludes scale mode. The scale animation thread is not stopped here, but it
        // returns on its own once isNoteFindingMode is false.
        this.isNoteFindingMode = false;

        // IMPORTANT: Explicitly clear all LEDs first
        clearLEDs();

        // Get chord intervals for the specified chord type
        int[] chordIntervals;
        // Intervals are semitones above the root and may exceed 11 for extensions. An unknown
        // chord type returns here with the table empty, chord mode set and the strip cleared, but
        // with currentMode unchanged.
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
                return; // Unknown chord type
        }

        // Prepare LED output array
        Color[] uniqueLedStates = new Color[getMaxLEDsForKeyboardSize(keyboardSize)];
        // For example, C major (0, 4, 7) marks 0, 4, 7, 12, 16, 19 and so on, up to 115 in octave
        // 9. On 61 keys (36..96) the LEDs for 36, 40, 43 and so on are lit.
        java.util.Arrays.fill(uniqueLedStates, Color.BLACK); // Explicitly clear all LEDs
        // Iterate through all octaves
        for (int octave = 0; octave <= 9; octave++) {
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

                            // A note is a root when its interval is 0. For these interval lists,
                            // where no other interval is a multiple of 12, that matches the
                            // pitch-class test the other chord drawers use.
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
            // A running chord animation owns the LEDs, so its thread is restarted to pick up the
            // new table instead of sending the prepared frame.
            startChordAnimationThread();
        } else {
            // Send the prepared LED states to Arduino
            arduino.sendLEDData(uniqueLedStates);
        }
        // Set last, so an unknown chord type leaves the previous mode name in place.
        this.currentMode = "CHORD_FIND";
    }

    /**
     * Clears any notes displayed in chord finding mode
     */
    public void clearChordFindingMode() {
        // Stopping the thread also empties chordPressedNotes. currentScaleNotes is left as it is.
        stopChordAnimationThread();
        this.chordFindMode = false;
        clearLEDs(); // Clear all LEDs
    }
    /**
     * Held-key overlays for the effects whose preserve methods lock on the map and iterate its
     * entries. send() writes them from the MIDI side while the animation thread or a Swing timer
     * reads them.
     */
    private Map<Integer, Color> colorWipePressedNotes = new HashMap<>();
    private Map<Integer, Color> rainbowPressedNotes = new HashMap<>();
    private Map<Integer, Color> tetrisPressedNotes = new HashMap<>();
    private Map<Integer, Color> supernovaPressedNotes = new HashMap<>();
    private Map<Integer, Color> glassFadePressedNotes = new HashMap<>();
    private Map<Integer, Color> radarPressedNotes = new HashMap<>();

    /**
     * Parses a note name with an optional trailing octave into a MIDI number: pitch class + 12 ×
     * octave + 12, so C4 is 60 and A#3 is 10 + 36 + 12 = 58. Without digits the octave defaults to
     * 4, and a slash name keeps its first spelling, so C#/Db gives 61. Unrecognised names count as
     * C.
     */
    private int getNoteNumber(String note) {
        String noteName = note;
        int octave = 4;

        if (note.length() > 1 && Character.isDigit(note.charAt(note.length()-1))) {
            int digitIndex = note.length()-1;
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

        // The +12 puts octave 0 at MIDI 12 and C4 at 60.
        int midiNote = baseNote + (octave * 12) + 12;
        System.out.println("Parsed note: " + note + " -> noteName: " + noteName + ", octave: " + octave + ", baseNote: " + baseNote + ", midiNote: " + midiNote);
        return midiNote;
    }

    /**
     * Pitch class only, 0..11: F#/Gb gives 6 and D#3 gives 3. Unrecognised names give 0.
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
        return 0;
    }

    /**
     * Central mode switch, done under the arduino lock. It stops the timers and the shared
     * animation thread, then clearAllModes leaves scale, chord, multi-colour and backlight modes
     * (blanking the strip), then starts the requested effect. Names with no case here, such as
     * NUCLEAR or WATERMELON, only set currentMode, and send() handles them on key press. null
     * blanks the strip and leaves currentMode null.
     */
    public void setMode(String mode) {
        synchronized (arduino) {
            if (rainbowTimer != null) rainbowTimer.stop();
            if (sunshineTimer != null) sunshineTimer.stop();
            // Dropping isRunning before the interrupt lets a handler leave its loop at the next
            // check even when it is not sleeping.
            isRunning = false;
            if (animationThread != null) {
                animationThread.interrupt();
                try {
                    animationThread.join(THREAD_JOIN_TIMEOUT_MS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }

            // Runs before currentMode is set, so the clears inside it see the old mode.
            clearAllModes();
            // Every named mode ends random colour mode. Its timer keeps ticking but does nothing
            // while this flag is false.
            randomColorMode = false;
            currentMode = mode;
            if (mode == null) {
                setAllLEDs(Color.BLACK);
                return;
            }
            switch (mode) {
                case "STARWARS":
                    // Held-key maps are emptied so keys left in them from an earlier run of the
                    // effect are not drawn.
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
                    // Rainbow and sunshine run on Swing timers on the event thread rather than on
                    // the animation thread; the next setMode stops them at its top.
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
                    // A preset name switches backlight mode on, makes the preset the currentColor
                    // that key releases return to, and fills the strip.
                    if (isBacklightMode(mode)) {
                        backlightMode = true;
                        Color backlightColor = getBacklightColor(mode);
                        if (backlightColor != null) {
                            currentColor = backlightColor;
                            // setAllLEDs scales the colour by brightness, as for setBacklight.
                            setAllLEDs(backlightColor);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Stops every thread and timer it holds: the shared animation thread, the rainbow and sunshine
     * timers and the transition thread. It then returns to DEFAULT and blanks the strip. The
     * scale, chord, backlight and split sweep threads are separate and are not stopped here.
     */
    public void stopAllAnimations() {
        synchronized (arduino) {
            isRunning = false;
            if (animationThread != null) {
                animationThread.interrupt();
                try {
                    animationThread.join(THREAD_JOIN_TIMEOUT_MS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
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
                    backlightThread.join(THREAD_JOIN_TIMEOUT_MS);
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

    /**
     * Leaves multi-colour, scale, chord and backlight modes. The note-finding and chord clears
     * both blank the strip. Split mode is not touched.
     */
    private void clearAllModes() {
        findScalebuttonPressed = false;
        findModeActive = false;
        multiColorMode = false;
        clearNoteFindingMode();
        clearChordFindingMode();
        backlightMode = false;
    }

    /**
     * Makes color the backlight fill and switches backlight mode on. With a sweep mode set, the
     * sweep thread is restarted so it draws the new colour.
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
     * The four preset names; null is not a backlight mode.
     */
    private boolean isBacklightMode(String mode) {
        return mode != null && (
                mode.equals("RAGE") ||
                        mode.equals("AMAZON") ||
                        mode.equals("SAHARA") ||
                        mode.equals("ANTARTIC")
        );
    }

    /**
     * Returns null for any name that is not a preset.
     */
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
     * An earlier transition thread is interrupted and given up to 100 ms. In backlight mode the
     * colour is applied directly, or through a sweep restart that also stores it as currentColor;
     * the direct fill does not store it. Outside backlight mode a short thread fills the strip
     * once and holds 20 ms.
     */
    public void transitionToColor(Color targetColor) {
        synchronized (arduino) {
            if (backlightThread != null) {
                backlightThread.interrupt();
                try {
                    backlightThread.join(THREAD_JOIN_TIMEOUT_MS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }

            if (backlightMode || isBacklightMode(currentMode)) {
                if (backlightMode && isBacklightAnimating()) {
                    currentColor = targetColor;
                    startBacklightAnimationThread();
                } else {
                    setAllLEDs(targetColor);
                }
            } else {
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

    /**
     * Colour of presses on notes outside the scale, scaled by the global brightness.
     */
    private Color wrongNoteColor = Color.RED;
    /**
     * When true, correct scale presses light in the inverse of their resting colour instead of the
     * resting colour itself.
     */
    private boolean blinkWrongNote = false;

    /**
     * Colour of presses on notes outside the chord.
     */
    private Color chordWrongNoteColor = Color.RED;
    /**
     * When true, correct chord presses light in the inverse of their resting colour, and their
     * release fades back to the resting colour.
     */
    private boolean chordBlinkWrongNote = false;
    private Color cometNoteColor = Color.WHITE;
    private boolean cometRandomNoteColor = false;
    private Map<Integer, Color> cometPressedNotes = new HashMap<>();
    /**
     * LEDs released in comet mode; the comet overlay keeps them black. cleanupCometReleasedNotes
     * empties the set once it holds more than 10 entries.
     */
    private Set<Integer> cometReleasedNotes = new HashSet<>();
    private Color starwarsNoteColor = Color.WHITE;
    private Color colorWipeNoteColor = Color.WHITE;
    private boolean colorWipeRandomNoteColor = false;
    private Color rainbowNoteColor = Color.WHITE;
    private boolean rainbowRandomNoteColor = false;
    private Color tetrisNoteColor = Color.WHITE;
    private boolean tetrisRandomNoteColor = false;
    private Color supernovaNoteColor = Color.WHITE;
    private boolean supernovaRandomNoteColor = false;
    private Color glassFadeNoteColor = Color.WHITE;
    private boolean glassFadeRandomNoteColor = false;
    private Color radarNoteColor = Color.WHITE;
    private boolean radarRandomNoteColor = false;
    private Color rainNoteColor = Color.WHITE;
    private boolean rainRandomNoteColor = false;
    private Map<Integer, Color> rainPressedNotes = new HashMap<>();
    /**
     * Same released-LED rule for rain mode.
     */
    private Set<Integer> rainReleasedNotes = new HashSet<>();
    private Color fireNoteColor = Color.WHITE;
    private boolean fireRandomNoteColor = false;
    private Map<Integer, Color> firePressedNotes = new HashMap<>();
    /**
     * Same released-LED rule for fire mode.
     */
    private Set<Integer> fireReleasedNotes = new HashSet<>();
    private Color coralNoteColor = Color.WHITE;
    private boolean coralRandomNoteColor = false;
    private Map<Integer, Color> coralPressedNotes = new HashMap<>();
    /**
     * Same released-LED rule for coral mode.
     */
    private Set<Integer> coralReleasedNotes = new HashSet<>();
    /**
     * Split level. It is multiplied by the slider and used as the HSB value, so 0.5 at a slider of
     * 0.4 gives a value of 0.2.
     */
    private float splitBrightness = 0.5F;
    /**
     * Maps an LED index to a fully scaled colour for keys held while the split range shows.
     * preserveSplitPressedNotesOverlay paints them over each frame.
     */
    private final Map<Integer, Color> splitPressedNotes = new HashMap<>();


    /**
     * Entry point for every MIDI message. Branches are tried in a fixed priority: multi-colour,
     * then each animated effect by name, then split, backlight, chord finding, scale finding, and
     * last the plain and one-shot modes. The first matching branch returns. In every branch a
     * note-on with velocity 0 counts as a release, as MIDI keyboards commonly send releases that
     * way.
     */
    @Override
    public void send(MidiMessage message, long timeStamp) {
        // Light up MIDI status indicator and reset timer
        PianoLEDMain.setMidiStatusLight(true);
        // Each message turns the light on and pushes back the 2 s check, so the light is
        // re-evaluated only after input stops.
        midiStatusTimer.restart();

        // Only ShortMessages carry note data; other message types just refresh the status light. A
        // ShortMessage that is neither note-on nor note-off, such as a controller, matches no
        // press or release test below.
        if (message instanceof ShortMessage) {
            ShortMessage sm = (ShortMessage) message;
            
            // Multi-color mode has priority over everything
            if (multiColorMode) {
                // For note messages, data1 is the note number and data2 the velocity.
                int note = sm.getData1();
                
                // Played notes are only lit here while "show notes" is disabled
                if (!multiColorShowNotes) {
                    if (note < 0 || note > 127) return; // Safety check
                    int ledIndex = calculateLedIndex(note);
                    boolean noteOn = (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() > 0);
                    
                    if (noteOn) {
                        // Get color for this specific note
                        Color color = multiColorNoteColors[note % 12];
                        // The pitch class picks the colour, shown at multiColorBrightness as HSB
                        // value. A pitch class with no colour set stays dark.
                        if (color != null) {
                            arduino.sendLEDData(ledIndex, applyBrightness(color, multiColorBrightness));
                        }
                    } else if (sm.getCommand() == ShortMessage.NOTE_OFF || (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() == 0)) {
                        releaseLed(ledIndex, Color.BLACK);
                    }
                }
                // Returning here means no other branch reacts while multi-colour mode is on, with
                // or without show-notes.
                return;
            }
            
            // FIRE mode - ember glow on press, released notes are handed to the fire animation
            if (currentMode != null && currentMode.equals("FIRE")) {
                // Fire branch: the held-key colour is stored for preserveFirePressedNotes and
                // shown at once at 30 %. A release also records the LED in fireReleasedNotes, so
                // the next fire frames keep it black until that set is pruned.
                int note = sm.getData1();
                int ledIndex = calculateLedIndex(note);
                
                if (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() > 0) {
                    Color noteColor = fireRandomNoteColor ? getRandomColor() : fireNoteColor;
                    firePressedNotes.put(ledIndex, noteColor);
                    arduino.sendLEDData(ledIndex, fadeColor(noteColor, 0.30F)); // Warm ember glow
                } else if (sm.getCommand() == ShortMessage.NOTE_OFF || 
                          (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() == 0)) {
                    System.out.println("Fire: Releasing note at LED " + ledIndex);
                    firePressedNotes.remove(ledIndex);
                    fireReleasedNotes.add(ledIndex);
                    System.out.println("Fire: Pressed notes remaining: " + firePressedNotes.size());
                    releaseLed(ledIndex, Color.BLACK);
                }
                return;
            }

            // HEARTBEAT mode - pressed notes are tracked for the animation
            if (currentMode != null && currentMode.equals("HEARTBEAT")) {
                // The heartbeat, rainbow, tetris, Star Wars, colour wipe, supernova, glass fade
                // and radar branches share one shape: store the colour on press under the map's
                // lock, show it at 30 % at once, and on release drop it and fade the LED to black.
                int note = sm.getData1();
                int ledIndex = calculateLedIndex(note);
                if (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() > 0) {
                    Color noteColor = heartbeatRandomNoteColor ? getRandomColor() : heartbeatNoteColor;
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
                    // With showing played notes off, presses are ignored here, and releases send
                    // nothing, leaving the LED to the next aurora frame.
                    if (auroraShowPlayedNotes) {
                        Color noteColor = auroraRandomNoteColor ? getRandomColor() : auroraNoteColor;
                        synchronized (auroraPressedNotes) {
                            auroraPressedNotes.put(ledIndex, noteColor);
                        }
                        arduino.sendLEDData(ledIndex, fadeColor(noteColor, 0.30F));
                    }
                } else if (sm.getCommand() == ShortMessage.NOTE_OFF ||
                          (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() == 0)) {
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
                // Sunshine stores its held-key colours here without a released set, so after the
                // fade the next sunshine frame repaints the LED with the pattern.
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
                    releaseLed(ledIndex, Color.BLACK); // Stay black after release
                }
                return;
            }

            // COMET mode - lit on press, released notes are handed to the comet animation
            if (currentMode != null && currentMode.equals("COMET")) {
                // Comet, rain and coral record released LEDs as fire does, so their overlays keep
                // those LEDs black for a while.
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
                // Split branch. With the range visible or animating and 2 to 4 parts, a press
                // stores the key's part colour (or a random split colour) at splitBrightness ×
                // slider, and the static range is redrawn with the overlay; a release fades the
                // key back to its part colour. Without the range, keys light and fade to black
                // directly.
                int note = sm.getData1();
                int ledIndex = calculateLedIndex(note);
                
                // Range colors are kept only while the range is shown or animating and the split has 2 to 4 parts
                if ((showSplitRange || isSplitAnimating()) && (numSplitParts == 2 || numSplitParts == 3 || numSplitParts == 4)) {
                    // The LED bounds check matters because every frame array is getLedCount() long
                    // and the overlay writes by index.
                    if (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() > 0) {
                        // Validate ledIndex is within range
                        if (ledIndex >= 0 && ledIndex < getLedCount()) {
                            // Show played note with split color
                            float finalBrightness = splitBrightness * brightness;
                            Color noteColor = getSplitNoteColorForPlaying(note);
                            splitPressedNotes.put(ledIndex, applyBrightness(noteColor, finalBrightness));
                        }
                    } else if (sm.getCommand() == ShortMessage.NOTE_OFF || 
                              (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() == 0)) {
                        // On key release, show range color of the note
                        splitPressedNotes.remove(ledIndex);
                        // The release fades towards the part colour at split level, or to black
                        // when no split points are set.
                        Color rangeColor = getSplitRangeColorForNote(note);
                        releaseLed(ledIndex, rangeColor != null ? applyBrightness(rangeColor, splitBrightness * brightness) : Color.BLACK);
                    }
                    // Update display only if animation is not running
                    if (!isSplitAnimating()) {
                        // When a split animation runs, its thread draws the overlay on its next
                        // frame instead.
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
                // Backlight branch, reached through the flag or a preset name.
                int note = sm.getData1();
                int ledIndex = calculateLedIndex(note);
                
                // Press colour: random, the custom colour, or the channel inverse of currentColor,
                // so blue (0,0,255) gives yellow (255,255,0). It is lit at brightness + 0.15,
                // capped at 1, as HSB value, so presses stand out from the fill.
                if (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() > 0) {
                    Color noteColor;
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
                    float brighterBrightness = Math.min(1.0f, brightness + 0.15f);
                    Color litColor = applyBrightness(noteColor, brighterBrightness);
                    
                    // Hand the note to the backlight animation while it runs
                    if (backlightMode && isBacklightAnimating()) {
                        // While a sweep thread draws the backlight, the key is handed to it as an
                        // overlay instead of being sent directly.
                        setBacklightPressedNote(ledIndex, litColor);
                    } else {
                        arduino.sendLEDData(ledIndex, litColor);
                    }
                } else if (sm.getCommand() == ShortMessage.NOTE_OFF || 
                          (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() == 0)) {
                    // Return to normal backlight
                    if (backlightMode && isBacklightAnimating()) {
                        // Release takes the key back to the fill colour scaled by brightness,
                        // through the release fade; while a sweep runs, the overlay is dropped as
                        // well.
                        clearBacklightPressedNote(ledIndex);
                        releaseLed(ledIndex, applyBrightness(currentColor));
                    } else {
                        releaseLed(ledIndex, applyBrightness(currentColor));
                    }
                }
                return;
            }

            // From here on, currentMode names no animated effect, and neither split nor backlight
            // handling is active.
            int note = sm.getData1();
            int ledIndex = calculateLedIndex(note);
            
            // Chord branch. currentScaleNotes holds the chord table here and is indexed by the raw
            // note number.
            if (chordFindMode) {
                if (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() > 0) {
                    // A key outside the chord lights in chordWrongNoteColor, scaled by the global
                    // brightness.
                    if (currentScaleNotes[note] == 0) { // Wrong chord note
                        Color litColor = applyBrightness(chordWrongNoteColor);
                        if (isChordAnimating()) {
                            setChordPressedNote(ledIndex, litColor);
                        } else {
                            arduino.sendLEDData(ledIndex, litColor);
                        }
                    } else {
                        // Correct chord note - opposite colors if blinking enabled
                        boolean isRoot = (note % 12 == rootNote);
                        Color color;
                        // In blink mode the inverse of the resting colour marks a correct press;
                        // the release below restores the resting colour.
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
                    // While animating, only the overlay is dropped. Otherwise wrong or hidden keys
                    // fade to black and blink-mode keys fade back to the resting colour; without
                    // blink the press already drew the resting colour, so nothing is sent.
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
            } else if (isNoteFindingMode && currentScaleNotes != null) {
                // The scale branch mirrors the chord one, using currentRootNote and
                // scaleBrightness; wrongNoteColor marks keys outside the scale.
                if (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() > 0) {
                    if (currentScaleNotes[note] == 1) { // Correct note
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
                    // Unlike the chord branch, a correct key always fades back to its resting
                    // colour, blink or not, unless hide-notes is on.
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
                // Plain branch for every remaining mode.
                if (sm.getCommand() == ShortMessage.NOTE_OFF || 
                    (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() == 0)) {
                    // isNoteFindingMode can still be true here when currentScaleNotes is null;
                    // such releases are left alone.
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
                    
                    // The one-shot and two- or three-colour modes are chosen by currentMode.
                    // NUCLEAR and BOLT spawn their own threads and return without the common send
                    // below.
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
                        // Each two-colour mode picks one of its colours with equal chance on every
                        // press; INDIA picks among three.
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
                        // The random colour's hue and saturation are recorded for this LED so
                        // updateRandomColorCycle can rotate the hue from where it started.
                        float[] hsb = Color.RGBtoHSB(randomColor.getRed(), randomColor.getGreen(), randomColor.getBlue(), null);
                        float initialHue = hsb[0]; // Store the starting hue
                        float saturation = hsb[1]; // Store the saturation
                        synchronized (activeRandomNotes) {
                            activeRandomNotes.put(ledIndex, new NoteColorInfo(initialHue, saturation));
                            System.out.println("Added note to activeRandomNotes: LED " + ledIndex + ", hue=" + initialHue + ", activeNotes=" + activeRandomNotes.size());
                            colorToUse = randomColor; // Use the random color for the initial lighting
                        }
                    } else {
                        // Use the selected color from the color picker for other modes
                        colorToUse = currentColor;
                    }

                    Color adjustedColor;
                    // With animationMode, velocity scales the level through the int overload, so
                    // velocity 64 lights at about half level; otherwise brightness alone applies.
                    if (animationMode) {
                        adjustedColor = applyBrightness(colorToUse, sm.getData2());
                    } else {
                        adjustedColor = applyBrightness(colorToUse);
                    }
                    arduino.sendLEDData(ledIndex, adjustedColor);
                }
            }
        }
    }
    
	// ══════════════════════════════════════════
    // RELEASE LED FADE
    // ══════════════════════════════════════════
    private void attachReleaseFade() {
        // Registers hooks on the current link. colorFor reports the in-flight fade colour for an
        // LED, or null when there is none, and noteExplicitPaint cancels the fade for that LED.
        // This must be called again whenever arduino is replaced.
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
        // Negative indices are ignored. The fade starts from the colour last sent to that LED; if
        // the LED already shows the target, the target is sent at once and no fade is queued.
        if (ledIndex < 0) return;
        Color target = (to != null) ? to : Color.BLACK;
        Color from = arduino.getLastSentColor(ledIndex);
        // Nothing to fade: the LED already shows the target color.
        if (from.equals(target)) {
            arduino.sendLEDData(ledIndex, target);
            return;
        }
        // A second release of the same LED replaces its fade, starting over from the colour last
        // sent.
        releaseFades.put(ledIndex, new ReleaseFade(from, target));
        // The timer is created once and reused; it repeats until tickReleaseFades stops it.
        if (releaseFadeTimer == null) {
            releaseFadeTimer = new javax.swing.Timer(RELEASE_FADE_MS, e -> tickReleaseFades());
            releaseFadeTimer.setRepeats(true);
        }
        if (!releaseFadeTimer.isRunning()) releaseFadeTimer.start();
    }

    /** Advances every in-flight fade one step and writes it to its LED. */
    private void tickReleaseFades() {
        // The timer stops on the first tick that finds no fades, so nothing runs between releases.
        if (releaseFades.isEmpty()) {
            if (releaseFadeTimer != null) releaseFadeTimer.stop();
            return;
        }
        // ConcurrentHashMap allows removing entries inside this loop; a fade added meanwhile may
        // be stepped in this pass or in the next.
        for (Map.Entry<Integer, ReleaseFade> entry : releaseFades.entrySet()) {
            int ledIndex = entry.getKey();
            ReleaseFade fade = entry.getValue();
            fade.level = Math.max(0, fade.level - RELEASE_FADE_STEP); // reaches 0 in 5 ticks = ~100ms
            arduino.sendReleaseFade(ledIndex, fade.current());
            if (fade.level == 0) releaseFades.remove(ledIndex);
        }
    }

    /**
     * Cancels every fade so no tick paints over the blank frame, then sends 175 black LEDs, the
     * largest layout's count, whatever the current size.
     */
    private void clearLEDs() {
        releaseFades.clear();
        Color[] ledStates = new Color[175];
        Arrays.fill(ledStates, Color.BLACK);
        arduino.sendLEDData(ledStates);
    }


    
    public boolean isChordFindMode() {
        return chordFindMode;
    }

    /**
     * Turning it on only sets the flag; turning it off also stops the chord animation and blanks
     * the strip.
     */
    public void setChordFindMode(boolean chordFindMode) {
        this.chordFindMode = chordFindMode;
        
        if (!chordFindMode) {
            clearChordFindingMode();
        }
    }

    /** Enables/disables multi-color mode. While it is on every other
     *  lighting mode is suspended; disabling it restores a clean off-state. */
    public void setMultiColorMode(boolean enabled) {
        // Enabling stops the shared animation and its timers, leaves every other mode, and paints
        // the keyboard. stopAllAnimations takes the same lock again, which Java's reentrant
        // monitors allow. Disabling blanks the strip and returns a MULTICOLOR mode name to
        // DEFAULT.
        synchronized (arduino) {
            if (enabled) {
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
        // Redraws either way: on paints the pitch-class colours, off blacks out every key.
        multiColorShowNotes = show;
        if (multiColorMode) refreshMultiColor();
    }

    /** Sets the global brightness (0..100) and redraws multi-color mode if it is showing. */
    public void setMultiColorBrightness(int percent) {
        // The percent is clamped to 0..100 before dividing, so 150 gives 1.0 and 40 gives 0.4.
        multiColorBrightness = Math.max(0, Math.min(100, percent)) / 100f;
        if (multiColorMode && multiColorShowNotes) refreshMultiColor();
    }

    /** Overrides the color of one pitch class (0 = C … 11 = B) and redraws
     *  multi-color mode if it is showing. */
    public void setMultiColorNoteColor(int pitchClass, Color color) {
        // Pitch classes outside 0..11 are ignored without a redraw.
        if (pitchClass < 0 || pitchClass > 11) return;
        multiColorNoteColors[pitchClass] = color;
        if (multiColorMode && multiColorShowNotes) refreshMultiColor();
    }

    /** Paints every key with its pitch-class color at the current brightness. */
    private void refreshMultiColor() {
        // Writes LEDs one at a time, one per key; on the denser strips the LEDs between keys are
        // not written. The ((n % 12) + 12) % 12 form yields 0..11 even for negative numbers.
        for (int note = startNote; note < startNote + keyboardSize; note++) {
            int ledIndex = calculateLedIndex(note);
            Color color = multiColorNoteColors[((note % 12) + 12) % 12];
            if (multiColorShowNotes && color != null) {
                arduino.sendLEDData(ledIndex, applyBrightness(color, multiColorBrightness));
            } else {
                arduino.sendLEDData(ledIndex, Color.BLACK);
            }
        }
    }

    /**
     * The redraw is gated on findScalebuttonPressed and an idle scale animation; a running
     * animation reads the flag itself.
     */
    public void setScaleHideNotes(boolean hide) {
        this.scaleHideNotes = hide;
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

    /**
     * Pressing re-enters scale mode with the existing table, restarting the animation or redrawing
     * statically. Releasing stops the animation, leaves scale mode and blanks the strip.
     * currentScaleNotes is kept, so a later press can show the same scale again.
     */
    public void setfindScalebuttonPressed(boolean pressed) {
        synchronized (arduino) {
            this.findScalebuttonPressed = pressed;
            if (pressed) {
                this.isNoteFindingMode = true;
                currentMode = "SCALE";
                if (currentScaleNotes != null) {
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

    /**
     * Enabling restarts the sweep thread when a sweep mode is set, but does not fill the strip
     * otherwise. Disabling stops the sweep thread.
     */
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

    /**
     * Disabling repaints every tracked backlight key with the fill colour, forgets those keys and
     * stops the cycling. Enabling starts the cycle timer.
     */
    public void setBacklightRandomColor(boolean enabled) {
        this.backlightRandomColor = enabled;
        if (!enabled) {
            stopBacklightRandomColorCycleTimer();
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

    /**
     * Returns the preset colour only when currentMode is a preset name; a colour set through
     * setBacklight gives null.
     */
    public Color getCurrentBacklightColor() {
        if (isBacklightMode(currentMode)) { return getBacklightColor(currentMode); }
        return null;
    }

    public void setAnimationMode(String mode) {
        // Set before starting, because each handler loops only while currentMode names it; the
        // handler passed to startAnimation replaces the previous animation thread. Unknown names
        // blank the strip, and mode must not be null, since switching on a null String throws.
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
                // and close() stops it through sunshineTimer, so an earlier timer is stopped first.
                if (sunshineTimer != null) sunshineTimer.stop();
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
                setAllLEDs(Color.BLACK);
        }
    }


    /**
     * Shutdown for the Receiver. It stops animations, closes the MIDI device so no more messages
     * arrive, blanks the strip and closes the link. The transition thread is given up to 50 ms,
     * polled every 5 ms, to end.
     */
    @Override
    public void close() {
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
                while (backlightThread.isAlive() && System.currentTimeMillis() - startTime < 50) { Thread.sleep(5); } 
            } catch (InterruptedException e) { Thread.currentThread().interrupt(); } 
        }
        arduino.close();
    }

    /**
     * Keeps hue and saturation but replaces the HSB value with brightness, so the input colour's
     * own level is discarded: (128,0,0) and (255,0,0) at 0.5 both give (128,0,0). Callers pass the
     * full product they want as the value, such as role brightness × slider. Black or grey inputs
     * have saturation 0 and come back grey at that level.
     */
    private Color applyBrightness(Color color, float brightness) {
        float[] hsb = Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), null);
        return Color.getHSBColor(hsb[0], hsb[1], brightness);
    }

    /**
     * Semitone offsets from the root within one octave, always starting at 0. An unknown name gets
     * the major set.
     */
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
            default: return new int[]{0, 2, 4, 5, 7, 9, 11};
        }
    }


    // Total LED count for the active strip selection.
    private int getLedCount() {
        // Strip 1 has one LED per key; other strips use 120, 150 or 175 LEDs.
        return (activeStrip == 1) ? keyboardSize : getMaxLEDsForKeyboardSize(keyboardSize);
    }

    // Redraws the strip for whichever mode is active, restarting its animation thread if it animates.
    public void refreshLEDs() {
        // Priority order is backlight, chord, scale, split; only the first active mode is redrawn.
        // Effects that run on the animation thread or on timers redraw themselves and are not
        // touched here.
        if (backlightMode) {
            if (isBacklightAnimating()) {
                startBacklightAnimationThread();
            } else {
                setAllLEDs(currentColor);
            }
        } else if (chordFindMode && currentScaleNotes != null) {
            if (isChordAnimating()) {
                startChordAnimationThread();
            } else {
                updateChordColors();
            }
        } else if (isNoteFindingMode && currentScaleNotes != null) {
            if (isScaleAnimating()) {
                startScaleAnimationThread();
            } else {
                updateScaleColors();
            }
        } else if (splitMode && hasValidSplitPoints()) {
            if (isSplitAnimating()) {
                startSplitAnimationThread();
            } else if (showSplitRange) {
                updateSplitRangeDisplay();
            } else {
                clearLEDs();
            }
        } else {
            clearLEDs();
        }
    }

    public void setActiveStrip(int strip) {
        // Redraws because LED indices and frame lengths both depend on the strip.
        activeStrip = strip;
        refreshLEDs();
    }

    /**
     * Static chord repaint, the chord counterpart of updateScaleColors. Roots are found by pitch
     * class against rootNote, and hidden notes leave their keys black.
     */
    private void updateChordColors() {
        if (currentScaleNotes == null) return;
        if (isChordAnimating()) return;

        Color[] ledStates = new Color[getLedCount()];
        Arrays.fill(ledStates, Color.BLACK);
        for (int note = startNote; note < startNote + keyboardSize; note++) {
            if (currentScaleNotes[note] == 1) {
                int ledIndex = calculateLedIndex(note);
                boolean isRoot = (note % 12) == rootNote;
                if (!chordHideNotes) {
                    Color color = restingChordColor(isRoot);
                    float noteBrightness = isRoot ? rootNoteBrightness : chordNoteBrightness;
                    ledStates[ledIndex] = applyBrightness(color, noteBrightness * brightness);
                }
            }
        }
        arduino.sendLEDData(ledStates);
    }

    // --- ColorWipe Animation Controls ---
    private Color colorWipeColor = Color.BLUE;
    /**
     * When true, every pass picks a new random colour instead of colorWipeColor.
     */
    private boolean colorWipeRandom = false;
    private boolean colorWipeReverse = false;
    /**
     * HSB value of the wipe, independent of the global slider.
     */
    private float colorWipeBrightness = 0.2f;

    /**
     * Each pass picks one colour (a random one per pass if enabled), lights LEDs one at a time
     * from one end, then darkens them in the same order, 15 ms per step. On 61 LEDs a pass is 122
     * steps, about 1.8 s. Every step rebuilds the whole frame from ledLit and overlays held keys;
     * the mode checks inside each step let it stop mid-wipe.
     */
    private void handleColorWipeAnimation() {
        if (!isRunning || !"COLORWIPE".equals(currentMode)) return;
        int stripLength = getLedCount();
        Color[] ledStates = new Color[stripLength];
        boolean[] ledLit = new boolean[stripLength];
        int delay = 15;
        while (isRunning && "COLORWIPE".equals(currentMode)) {
            Color wipeColor = colorWipeColor;
            if (colorWipeRandom) {
                wipeColor = getRandomColor();
            }
            if (!colorWipeReverse) {
                // Wipe forward
                for (int i = 0; i < stripLength; i++) {
                    if (!isRunning || !"COLORWIPE".equals(currentMode)) return;
                    ledLit[i] = true;
                    for (int j = 0; j < stripLength; j++) {
                        if (ledLit[j]) {
                            ledStates[j] = applyBrightness(wipeColor, colorWipeBrightness);
                        } else {
                            ledStates[j] = Color.BLACK;
                        }
                    }
                    preserveColorWipePressedNotes(ledStates);
                    arduino.sendLEDData(ledStates);
                    try { Thread.sleep(delay); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
                }
                for (int i = 0; i < stripLength; i++) {
                    if (!isRunning || !"COLORWIPE".equals(currentMode)) return;
                    ledLit[i] = false;
                    for (int j = 0; j < stripLength; j++) {
                        if (ledLit[j]) {
                            ledStates[j] = applyBrightness(wipeColor, colorWipeBrightness);
                        } else {
                            ledStates[j] = Color.BLACK;
                        }
                    }
                    preserveColorWipePressedNotes(ledStates);
                    arduino.sendLEDData(ledStates);
                    try { Thread.sleep(delay); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
                }
            } else {
                // Wipe reverse
                for (int i = stripLength - 1; i >= 0; i--) {
                    if (!isRunning || !"COLORWIPE".equals(currentMode)) return;
                    ledLit[i] = true;
                    for (int j = 0; j < stripLength; j++) {
                        if (ledLit[j]) {
                            ledStates[j] = applyBrightness(wipeColor, colorWipeBrightness);
                        } else {
                            ledStates[j] = Color.BLACK;
                        }
                    }
                    preserveColorWipePressedNotes(ledStates);
                    arduino.sendLEDData(ledStates);
                    try { Thread.sleep(delay); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
                }
                for (int i = stripLength - 1; i >= 0; i--) {
                    if (!isRunning || !"COLORWIPE".equals(currentMode)) return;
                    ledLit[i] = false;
                    for (int j = 0; j < stripLength; j++) {
                        if (ledLit[j]) {
                            ledStates[j] = applyBrightness(wipeColor, colorWipeBrightness);
                        } else {
                            ledStates[j] = Color.BLACK;
                        }
                    }
                    preserveColorWipePressedNotes(ledStates);
                    arduino.sendLEDData(ledStates);
                    try { Thread.sleep(delay); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
                }
            }
        }
    }
    public void setColorWipeColor(Color color) { this.colorWipeColor = color; }
    public void setColorWipeRandom(boolean random) { this.colorWipeRandom = random; }
    public void setColorWipeReverse(boolean reverse) { this.colorWipeReverse = reverse; }
    /**
     * Clamped to 0..1.
     */
    public void setColorWipeBrightness(float brightness) { this.colorWipeBrightness = Math.max(0.0f, Math.min(1.0f, brightness)); }

    // --- Supernova Animation Controls ---
    private void handleSupernovaAnimation() {
        // Repeats a three-stage burst from the strip centre: coloured rings expanding outwards, a
        // pale shockwave, and debris, followed by a 1 s pause. Stage one waits supernovaSpeed ms
        // per step, the shockwave 8 ms and the debris 22 ms.
        if (!isRunning || !"SUPERNOVA".equals(currentMode)) return;
        int stripLength = getLedCount();
        int center = stripLength / 2;
        int maxRadius = stripLength / 2;
        int delay = supernovaSpeed;
        while (isRunning && "SUPERNOVA".equals(currentMode)) {
            // Each burst scatters 25 to 33 debris pieces.
            int debrisCount = 25 + (int)(Math.random() * 9);
            float hue = (float) Math.random();
            // --- 1. Pulsing, colorful wave ---
            int ringWidth = 5;
            for (int radius = 0; radius < maxRadius && isRunning && "SUPERNOVA".equals(currentMode); radius++) {
                Color[] ledStates = new Color[stripLength];
                Arrays.fill(ledStates, Color.BLACK);
                // Five rings trail the front, two LEDs apart. Ring r has a hue offset of 0.12·r
                // and a level of 1 − (0.18·r + 0.01·radius), at least 0.1: ring 2 at radius 20
                // gets 1 − 0.56 = 0.44.
                for (int ring = 0; ring < ringWidth; ring++) {
                    int ringRadius = radius - ring * 2;
                    if (ringRadius < 0) continue;
                    float ringHue = (hue + ring * 0.12f) % 1.0f;
                    Color ringColor = Color.getHSBColor(ringHue, 1.0f, 1.0f);
                    for (int sign = -1; sign <= 1; sign += 2) {
                        int pos = center + sign * ringRadius;
                        if (pos >= 0 && pos < stripLength) {
                            float fade = 1.0f - (ring * 0.18f + radius * 0.01f);
                            fade = Math.max(0.1f, fade);
                            ledStates[pos] = applyBrightness(ringColor, fade * brightness);
                        }
                    }
                }
                preserveSupernovaPressedNotes(ledStates);
                arduino.sendLEDData(ledStates);
                try { Thread.sleep(delay); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
                // The hue drifts 0.012 per step, so the rings change colour as they expand.
                hue += 0.012f;
                if (hue > 1.0f) hue -= 1.0f;
            }
            // --- 2. Shockwave expanding from center ---
            for (int r = 0; r < maxRadius && isRunning && "SUPERNOVA".equals(currentMode); r++) {
                Color[] ledStates = new Color[stripLength];
                Arrays.fill(ledStates, Color.BLACK);
                for (int sign = -1; sign <= 1; sign += 2) {
                    int pos = center + sign * r;
                    if (pos >= 0 && pos < stripLength) {
                        // A pale, slightly blue colour at full HSB value, scaled only by the
                        // slider.
                        Color shockColor = Color.getHSBColor(0.58f, 0.3f, 1.0f);
                        ledStates[pos] = applyBrightness(shockColor, brightness);
                    }
                }
                preserveSupernovaPressedNotes(ledStates);
                arduino.sendLEDData(ledStates);
                try { Thread.sleep(8); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
            }
            // --- 3. Colorful debris ---
            class Debris {
                int pos; int dir; float speed; float fade; Color color;
                Debris(int center, int dir, float speed, Color color) {
                    this.pos = center; this.dir = dir; this.speed = speed; this.fade = 1.0f; this.color = color;
                }
            }
            List<Debris> debrisList = new ArrayList<>();
            for (int i = 0; i < debrisCount; i++) {
                int dir = Math.random() < 0.5 ? -1 : 1;
                float speed = 0.7f + (float)Math.random() * 1.5f;
                // Debris hues are spread evenly round the wheel, starting from the current hue.
                float hueD = (hue + (float)i / debrisCount) % 1.0f;
                Color color = Color.getHSBColor(hueD, 1.0f, 1.0f);
                debrisList.add(new Debris(center, dir, speed, color));
            }
            // Animate debris
            for (int t = 0; t < 40 && isRunning && "SUPERNOVA".equals(currentMode); t++) {
                Color[] ledStates = new Color[stripLength];
                Arrays.fill(ledStates, Color.BLACK);
                // Forty frames: each piece is drawn at its current position and then moves; its
                // fade drops 12 % per frame, and it is no longer drawn once below 0.01.
                for (Debris d : debrisList) {
                    int p = Math.round(d.pos);
                    if (p >= 0 && p < stripLength && d.fade > 0.01f) {
                        ledStates[p] = applyBrightness(d.color, d.fade * brightness);
                    }
                    d.pos += d.dir * d.speed;
                    d.fade *= 0.88f;
                }
                preserveSupernovaPressedNotes(ledStates);
                arduino.sendLEDData(ledStates);
                try { Thread.sleep(22); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
            }
            // Short pause before next supernova
            try { Thread.sleep(1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
        }
    }
    /**
     * Milliseconds per ring step in stage one; the setter keeps it at 1 or more.
     */
    private int supernovaSpeed = 22;
    public void setSupernovaSpeed(int speed) { this.supernovaSpeed = Math.max(1, speed); }

    // --- Glass Fade Animation Controls ---
    private float glassFadeBrightness = 1.0f;
    /**
     * Random panes glow up and down. Each cycle places 10 to 13 sections (the count is chosen
     * once), each fading in and out along sin(π·t) over 32 steps after a random delay of 0 to 31
     * steps. A cycle is 64 steps of 42 ms, about 2.7 s, and overlapping panes add.
     */
    private void handleGlassFadeAnimation() {
        if (!isRunning || !"GLASSFADE".equals(currentMode)) return;
        int stripLength = getLedCount();
        Random random = new Random();
        int sectionCount = 10 + random.nextInt(4);
        // On 61 LEDs a section is 3 to 7 LEDs long: max(2, 61/18) = 3 and max(4, 61/8) = 7.
        int minSectionLen = Math.max(2, stripLength / 18);
        int maxSectionLen = Math.max(4, stripLength / 8);
        int fadeSteps = 32;
        int delay = 42;
        Color[] jewelTones = {
            new Color(0,180,255),    // neon blue
            new Color(0,255,180),    // neon teal
            new Color(255,0,180),    // magenta
            new Color(220,0,0),      // deep red
            new Color(180,0,255),    // electric purple
            new Color(255,215,0),    // gold
            new Color(255,80,0),     // orange
            new Color(0,255,120)     // green
        };
        while (isRunning && "GLASSFADE".equals(currentMode)) {
            int[] sectionStarts = new int[sectionCount];
            int[] sectionLens = new int[sectionCount];
            Color[] sectionColors = new Color[sectionCount];
            int[] sectionDelays = new int[sectionCount];
            int[] sectionPhases = new int[sectionCount];
            for (int i = 0; i < sectionCount; i++) {
                // The start range keeps a full-length section inside the strip.
                sectionStarts[i] = random.nextInt(stripLength - maxSectionLen);
                sectionLens[i] = minSectionLen + random.nextInt(maxSectionLen - minSectionLen + 1);
                sectionColors[i] = jewelTones[random.nextInt(jewelTones.length)];
                sectionDelays[i] = random.nextInt(fadeSteps);
                sectionPhases[i] = 0;
            }
            for (int step = 0; step < fadeSteps + fadeSteps && isRunning && "GLASSFADE".equals(currentMode); step++) {
                Color[] ledStates = new Color[stripLength];
                Arrays.fill(ledStates, Color.BLACK);
                for (int s = 0; s < sectionCount; s++) {
                    int localStep = step - sectionDelays[s];
                    if (localStep < 0 || localStep >= fadeSteps) continue;
                    // fade runs from 0 to 1 over a section's 32 steps, and sin(π·fade) peaks
                    // halfway through.
                    float fade = (float)localStep / (fadeSteps - 1);
                    for (int j = 0; j < sectionLens[s]; j++) {
                        int pos = sectionStarts[s] + j;
                        if (pos < 0 || pos >= stripLength) continue;
                        float intensity = (float)Math.sin(Math.PI * fade);
                        // Level = sine × glassFadeBrightness × slider, used as the HSB value.
                        Color c = applyBrightness(sectionColors[s], intensity * glassFadeBrightness * brightness);
                        ledStates[pos] = blendColors(ledStates[pos], c);
                    }
                }
                preserveGlassFadePressedNotes(ledStates);
                arduino.sendLEDData(ledStates);
                try { Thread.sleep(delay); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
            }
        }
    }

    // --- Radar Animation Controls ---
    // Sweeps a fading arc back and forth along the strip.
    private void handleRadarAnimation() {
        // The head runs from 0 to the last LED and back, one LED per radarSpeed ms, trailing
        // radarArcLength LEDs that fade linearly behind it as 1 − i/len (with 10, the fourth LED
        // behind gets 0.6). The return starts one short of the end so the end frame is not drawn
        // twice. In random colour mode every frame takes a new colour.
        if (!isRunning) return;
        int stripLength = getLedCount();
        while (isRunning && "RADAR".equals(currentMode)) {
            for (int pos = 0; pos < stripLength && isRunning && "RADAR".equals(currentMode); pos++) {
                Color[] ledStates = new Color[stripLength];
                Arrays.fill(ledStates, Color.BLACK);
                Color sweepColor = radarRandomColor ? getRandomColor() : radarColor;
                for (int i = 0; i < radarArcLength; i++) {
                    int ledPos = pos - i;
                    if (ledPos >= 0 && ledPos < stripLength) {
                        float fade = 1.0f - (float)i / radarArcLength;
                        ledStates[ledPos] = applyBrightness(sweepColor, fade * radarBrightness * brightness);
                    }
                }
                preserveRadarPressedNotes(ledStates);
                arduino.sendLEDData(ledStates);
                try { Thread.sleep(radarSpeed); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
            }
            for (int pos = stripLength - 2; pos >= 0 && isRunning && "RADAR".equals(currentMode); pos--) {
                Color[] ledStates = new Color[stripLength];
                Arrays.fill(ledStates, Color.BLACK);
                Color sweepColor = radarRandomColor ? getRandomColor() : radarColor;
                for (int i = 0; i < radarArcLength; i++) {
                    int ledPos = pos + i;
                    if (ledPos >= 0 && ledPos < stripLength) {
                        float fade = 1.0f - (float)i / radarArcLength;
                        ledStates[ledPos] = applyBrightness(sweepColor, fade * radarBrightness * brightness);
                    }
                }
                preserveRadarPressedNotes(ledStates);
                arduino.sendLEDData(ledStates);
                try { Thread.sleep(radarSpeed); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
            }
        }
    }

    /**
     * Default colour of the sweep arc.
     */
    private Color radarColor = new Color(0, 255, 120);
    private int radarArcLength = 10;
    private int radarSpeed = 12;
    private boolean radarRandomColor = false;
    private float radarBrightness = 1.0f;

    public void setRadarColor(Color color) { this.radarColor = color; }
    public void setRadarArcLength(int len) { this.radarArcLength = Math.max(1, len); }
    public void setRadarSpeed(int speed) { this.radarSpeed = Math.max(1, speed); }
    public void setRadarRandomColor(boolean random) { this.radarRandomColor = random; }
    /**
     * Clamped to 0.01..1, and multiplied by the slider in every frame.
     */
    public void setRadarBrightness(float b) { this.radarBrightness = Math.max(0.01f, Math.min(1.0f, b)); }

    /**
     * Clamped to 0.01..1 like the radar level.
     */
    public void setGlassFadeBrightness(float b) { this.glassFadeBrightness = Math.max(0.01f, Math.min(1.0f, b)); }

    /**
     * OFF means scale changes redraw statically; any other value means runScaleAnimation owns the
     * LEDs.
     */
    private ScaleAnimateMode scaleAnimateMode = ScaleAnimateMode.OFF;
    private Thread scaleAnimationThread;
    /**
     * Held keys while the scale animates. Their colours are already final and are painted over
     * every frame.
     */
    private final Map<Integer, Color> scalePressedNotes = new HashMap<>();

    /**
     * Milliseconds per sweep step, half-width of the HIGHLIGHT wave in LEDs, and the floor level
     * for notes far from the wave.
     */
    private static final int SCALE_ANIM_SPEED_MS = 28;
    private static final float SCALE_ANIM_WAVE_WIDTH = 12f;
    private static final float SCALE_ANIM_MIN_BRIGHTNESS = 0.30f;

    /**
     * Repaints the static scale; the wrong-note colour itself shows only on a press.
     */
    public void setWrongNoteColor(Color color) {
        this.wrongNoteColor = color;
        updateScaleColors(); // Update colors immediately
    }

    public Color getWrongNoteColor() {
        return wrongNoteColor;
    }

    public void setBlinkWrongNote(boolean blink) {
        this.blinkWrongNote = blink;
        updateScaleColors(); // Update colors immediately
    }

    public boolean isBlinkWrongNote() {
        return blinkWrongNote;
    }

    /** Sets the scale animation mode; null is treated as OFF. */
    public void setScaleAnimateMode(ScaleAnimateMode mode) {
        // Starting the thread needs scale mode and a table; without them the call does nothing,
        // and the stored mode takes effect at the next start. Turning the mode off redraws the
        // scale statically.
        synchronized (arduino) {
            this.scaleAnimateMode = mode != null ? mode : ScaleAnimateMode.OFF;
            if (isScaleAnimating()) {
                startScaleAnimationThread();
            } else {
                stopScaleAnimationThread();
                if (isNoteFindingMode && currentScaleNotes != null) {
                    updateScaleColors();
                }
            }
        }
    }

    public ScaleAnimateMode getScaleAnimateMode() {
        return scaleAnimateMode;
    }

    // Boolean shorthand: true -> HIGHLIGHT, false -> OFF.
    public void setScaleAnimate(boolean animate) {
        setScaleAnimateMode(animate ? ScaleAnimateMode.HIGHLIGHT : ScaleAnimateMode.OFF);
    }

    public boolean isScaleAnimate() {
        return isScaleAnimating();
    }

    private boolean isScaleAnimating() {
        return scaleAnimateMode != ScaleAnimateMode.OFF;
    }

    /**
     * Interrupts the thread, waits up to 100 ms and forgets it. Held-key overlays are cleared too,
     * so keys held across a restart are not shown until pressed again.
     */
    private void stopScaleAnimationThread() {
        if (scaleAnimationThread != null) {
            scaleAnimationThread.interrupt();
            try {
                scaleAnimationThread.join(THREAD_JOIN_TIMEOUT_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            scaleAnimationThread = null;
        }
        synchronized (scalePressedNotes) {
            scalePressedNotes.clear();
        }
    }

    /**
     * Always restarts: a running thread is stopped first, so the new one builds frames from the
     * current table and settings.
     */
    private void startScaleAnimationThread() {
        if (!isScaleAnimating() || !isNoteFindingMode || currentScaleNotes == null) {
            return;
        }
        stopScaleAnimationThread();
        scaleAnimationThread = new Thread(this::runScaleAnimation, "ScaleAnimation");
        // A daemon thread, so it never keeps the JVM alive on exit.
        scaleAnimationThread.setDaemon(true);
        scaleAnimationThread.start();
    }

    /**
     * Sweeps the position 0 → end → 0 at 28 ms per step, sending a full frame each step: 61 + 60 =
     * 121 steps on 61 LEDs, about 3.4 s for a round trip. It returns as soon as it is interrupted
     * or scale mode or animation ends. The LED count is read once, so a layout change needs a
     * restart, which refreshLEDs provides.
     */
    private void runScaleAnimation() {
        int stripLength = getLedCount();
        while (!Thread.currentThread().isInterrupted() && isScaleAnimating()
                && isNoteFindingMode && currentScaleNotes != null) {
            for (int pos = 0; pos < stripLength; pos++) {
                if (Thread.currentThread().isInterrupted() || !isScaleAnimating() || !isNoteFindingMode) {
                    return;
                }
                arduino.sendLEDData(buildAnimatedScaleLedStates(pos));
                try {
                    Thread.sleep(SCALE_ANIM_SPEED_MS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            for (int pos = stripLength - 2; pos >= 0; pos--) {
                if (Thread.currentThread().isInterrupted() || !isScaleAnimating() || !isNoteFindingMode) {
                    return;
                }
                arduino.sendLEDData(buildAnimatedScaleLedStates(pos));
                try {
                    Thread.sleep(SCALE_ANIM_SPEED_MS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * The static frame used by SWEEP, with the same colours and levels as updateScaleColors, sized
     * to getLedCount().
     */
    private Color[] buildStaticScaleLedStates() {
        Color[] ledStates = new Color[getLedCount()];
        Arrays.fill(ledStates, Color.BLACK);
        if (currentScaleNotes == null) return ledStates;

        for (int note = startNote; note < startNote + keyboardSize; note++) {
            if (currentScaleNotes[note] == 1) {
                int ledIndex = calculateLedIndex(note);
                if (ledIndex >= 0 && ledIndex < ledStates.length && !scaleHideNotes) {
                    boolean isRoot = (note % 12) == (currentRootNote % 12);
                    Color color = restingScaleColor(isRoot);
                    float noteBrightness = isRoot ? rootNoteBrightness : scaleBrightness;
                    ledStates[ledIndex] = applyBrightness(color, noteBrightness * brightness);
                }
            }
        }
        return ledStates;
    }

    // Builds one animation frame for the current sweep position.
    // HIGHLIGHT: every active-scale note lit, brighter near the wave
    //            (floor SCALE_ANIM_MIN_BRIGHTNESS).
    // SWEEP:     resting colors with the LED at the sweep position blacked out.
    private Color[] buildAnimatedScaleLedStates(int sweepPos) {
        // SWEEP blacks out the single LED at the sweep position over the static frame and overlays
        // held keys.
        if (scaleAnimateMode == ScaleAnimateMode.SWEEP) {
            Color[] ledStates = buildStaticScaleLedStates();
            if (sweepPos >= 0 && sweepPos < ledStates.length) {
                ledStates[sweepPos] = Color.BLACK;
            }
            preserveScalePressedNotes(ledStates);
            return ledStates;
        }

        Color[] ledStates = new Color[getLedCount()];
        Arrays.fill(ledStates, Color.BLACK);
        if (currentScaleNotes == null) return ledStates;

        for (int note = startNote; note < startNote + keyboardSize; note++) {
            if (currentScaleNotes[note] == 1) {
                int ledIndex = calculateLedIndex(note);
                if (ledIndex >= 0 && ledIndex < ledStates.length && !scaleHideNotes) {
                    boolean isRoot = (note % 12) == (currentRootNote % 12);
                    Color color = restingScaleColor(isRoot);
                    float noteBrightness = isRoot ? rootNoteBrightness : scaleBrightness;
                    // HIGHLIGHT multiplier = 0.3 + 0.7 × max(0, 1 − dist / 12): 1.0 at the sweep
                    // LED, 0.65 six LEDs away, and 0.3 at twelve or more.
                    float dist = Math.abs(ledIndex - sweepPos);
                    float waveFactor = Math.max(0f, 1f - (dist / SCALE_ANIM_WAVE_WIDTH));
                    float multiplier = SCALE_ANIM_MIN_BRIGHTNESS + (1f - SCALE_ANIM_MIN_BRIGHTNESS) * waveFactor;
                    ledStates[ledIndex] = applyBrightness(color, noteBrightness * brightness * multiplier);
                }
            }
        }
        preserveScalePressedNotes(ledStates);
        return ledStates;
    }

    /**
     * Pressed-key colours are copied as stored, with no fade, since send() already scaled them.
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
    
    /**
     * Held keys while the chord animates, painted over every frame by preserveChordPressedNotes.
     */
    private final Map<Integer, Color> chordPressedNotes = new HashMap<>();
    
    /**
     * Same rules as setScaleAnimateMode, for chord mode.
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

    private void stopChordAnimationThread() {
        if (chordAnimationThread != null) {
            chordAnimationThread.interrupt();
            try {
                chordAnimationThread.join(THREAD_JOIN_TIMEOUT_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            chordAnimationThread = null;
        }
        synchronized (chordPressedNotes) {
            chordPressedNotes.clear();
        }
    }

    private void startChordAnimationThread() {
        if (!isChordAnimating() || !chordFindMode || currentScaleNotes == null) {
            return;
        }

        stopChordAnimationThread();
        chordAnimationThread = new Thread(this::runChordAnimation, "ChordAnimation");
        chordAnimationThread.setDaemon(true);
        chordAnimationThread.start();
    }

    /**
     * The same sweep as runScaleAnimation. On a condition change it breaks out of the current
     * pass, and the outer test then ends the loop.
     */
    private void runChordAnimation() {
        int stripLength = getLedCount();
        while (!Thread.currentThread().isInterrupted() && isChordAnimating() && chordFindMode && currentScaleNotes != null) {
            for (int pos = 0; pos < stripLength; pos++) {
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
     * Static chord frame used by SWEEP, sized to getLedCount().
     */
    private Color[] buildStaticChordLedStates() {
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
                    ledStates[ledIndex] = applyBrightness(color, noteBrightness * brightness);
                }
            }
        }
        return ledStates;
    }

    private Color[] buildAnimatedChordLedStates(int sweepPos) {
        if (chordAnimateMode == ScaleAnimateMode.SWEEP) {
            Color[] ledStates = buildStaticChordLedStates();
            if (sweepPos >= 0 && sweepPos < ledStates.length) {
                ledStates[sweepPos] = Color.BLACK;
            }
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
                    
                    // The same wave constants as the scale animation, written inline: 12-LED
                    // half-width and a 0.3 floor.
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
    
    /**
     * OFF means backlight fills are drawn statically; any other value runs runBacklightAnimation.
     */
    private ScaleAnimateMode backlightAnimateMode = ScaleAnimateMode.OFF;
    private Thread backlightAnimationThread;
    
    private final Map<Integer, Color> backlightPressedNotes = new HashMap<>();
    
    /**
     * Turning the mode off with backlight on refills the strip statically.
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
                backlightAnimationThread.join(THREAD_JOIN_TIMEOUT_MS);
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

    /**
     * The same sweep pattern as the scale and chord animations, for the backlight fill.
     */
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
     * The fill is scaled channel by channel by brightness, as in setAllLEDs.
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

        Color[] ledStates = new Color[getLedCount()];
        for (int i = 0; i < ledStates.length; i++) {
            float dist = Math.abs(i - sweepPos);
            float waveFactor = Math.max(0, 1.0f - (dist / 12.0f));
            float multiplier = 0.3f + (0.7f * waveFactor);
            // HIGHLIGHT gives currentColor brightness × multiplier as HSB value, so LEDs far from
            // the sweep sit at 30 % of the slider level.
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
    
    /**
     * Repaints the static chord; the wrong-note colour itself appears only on a press.
     */
    public void setChordWrongNoteColor(Color color) {
        this.chordWrongNoteColor = color;
        updateChordColors();
    }
    
    public Color getChordWrongNoteColor() {
        return chordWrongNoteColor;
    }
    
    /**
     * Repaints the static chord; the blink colours appear only on press and release.
     */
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
    /**
     * Boundary for 2 parts. splitNote1 to splitNote3 serve 3 and 4 parts, and -1 means unset.
     */
    private int splitNote = -1;
    private int splitNote1 = -1;
    private int splitNote2 = -1;
    private int splitNote3 = -1;
    private boolean splitRandomColor = false;
    private ScaleAnimateMode splitAnimateMode = ScaleAnimateMode.OFF;
    private Thread splitAnimationThread;
    
    /**
     * Enabling starts the split sweep only when an animation mode is set and split points exist;
     * otherwise nothing is drawn until a split setter or setShowSplitRange runs. Disabling calls
     * clearSplit, which also forgets the split points.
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
     * With animation and valid points the sweep starts; otherwise the thread stops and
     * updateSplitColors redraws or blanks the strip.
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
     * Valid when every boundary the current part count needs is set, meaning not -1.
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

    private void stopSplitAnimationThread() {
        if (splitAnimationThread != null) {
            splitAnimationThread.interrupt();
            try {
                splitAnimationThread.join(THREAD_JOIN_TIMEOUT_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            splitAnimationThread = null;
        }
    }

    /**
     * Like the other starters, this always restarts the thread and returns quietly when the
     * preconditions fail.
     */
    private void startSplitAnimationThread() {
        if (!isSplitAnimating() || !splitMode || !hasValidSplitPoints()) {
            return;
        }

        stopSplitAnimationThread();
        splitAnimationThread = new Thread(this::runSplitAnimation, "SplitAnimation");
        splitAnimationThread.setDaemon(true);
        splitAnimationThread.start();
    }

    /**
     * The same sweep as the other animations, with split frames built by
     * buildAnimatedSplitLedStates.
     */
    private void runSplitAnimation() {
        int stripLength = getLedCount();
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
     * Two parts split at the parsed note: keys below it take colour 0, keys at or above it colour
     * 1. With C4 (60), note 59 gets colour 0 and note 60 colour 1. Held-key overlays are dropped,
     * since they were coloured for the old layout.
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

    /**
     * The notes must ascend strictly. An invalid pair is rejected with a log line, and the old
     * split stays in force.
     */
    public void setSplitPoints(String note1Name, String note2Name) {
        int n1 = getNoteNumber(note1Name);
        int n2 = getNoteNumber(note2Name);
        if (n1 >= n2) {
            System.out.println("Invalid 3-part split: " + note1Name + " must be lower than " + note2Name);
            return;
        }
        clearSplitValues(); // Clear previous split values
        this.splitNote1 = n1;
        this.splitNote2 = n2;
        this.numSplitParts = 3;
        synchronized (splitPressedNotes) {
            splitPressedNotes.clear();
        }

        if (splitMode) {
            updateSplitColors();
        }
    }

    /**
     * All three boundaries must ascend strictly, or the call is rejected and the old split stays.
     */
    public void setSplitPoints4Parts(String note1Name, String note2Name, String note3Name) {
        int n1 = getNoteNumber(note1Name);
        int n2 = getNoteNumber(note2Name);
        int n3 = getNoteNumber(note3Name);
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

    /**
     * Accepts indices 0..3 even beyond the current part count, so colours can be set before the
     * parts exist.
     */
    public void setSplitPartColor(int partIndex, Color color) {
        if (partIndex >= 0 && partIndex < splitColors.length) {
            splitColors[partIndex] = color;
            if (splitMode) {
                updateSplitColors();
            }
        }
    }

    /**
     * Multiplied with the slider when split colours are drawn.
     */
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

    /**
     * Stops the sweep, leaves split mode, forgets boundaries and held keys, and blanks the strip.
     */
    public void clearSplit() {
        stopSplitAnimationThread();
        this.splitMode = false;
        clearSplitValues();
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

    /**
     * Redraw rule: animation with valid points restarts the sweep thread, a visible range redraws
     * statically, and otherwise the strip is blanked.
     */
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

    /**
     * Hiding the range also forgets held-key overlays, because they are drawn only over the range.
     */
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
     * Parts are half-open ranges. With 3 parts split at 48 and 72, notes below 48 get colour 0,
     * 48..71 colour 1, and 72 and up colour 2. Returns null when the needed points are unset or
     * the part count is not 2 to 4.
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

    /**
     * Falls back to blue when the note has no range colour; with random split colour on, one of
     * the active part colours is picked instead.
     */
    private Color getSplitNoteColorForPlaying(int note) {
        Color rangeColor = getSplitRangeColorForNote(note);
        if (rangeColor == null) {
            return Color.BLUE; // Default fallback if no valid split range or invalid part count
        }
        
        if (splitRandomColor) {
            return getRandomSplitColor();
        } else {
            return rangeColor;
        }
    }
    
    /**
     * Inverse of calculateLedIndex for drawing ranges. On strip 1 with 61 keys, LED 10 gives note
     * 46; on other strips, LED 48 gives round(48 / 1.9833333) = 24, so note 60. Results clamp to
     * the keyboard.
     */
    private int estimateMidiNoteForLedIndex(int ledIndex) {
        // Strip 1: direct 1:1 mapping
        if (activeStrip == 1) {
            int relative = inverseMode ? (keyboardSize - 1 - ledIndex) : ledIndex;
            relative = Math.max(0, Math.min(relative, keyboardSize - 1));
            return startNote + relative;
        }
        // Other strips: scale by the LED spacing, then invert if needed
        float ledSpacing;
        switch (keyboardSize) {
            case KEYBOARD_SIZE_61:
                ledSpacing = 1.9833333f;
                break;
            case KEYBOARD_SIZE_76:
                // 149f / 75f is the spacing that calculateLedIndex writes as 1.9866667.
                ledSpacing = 149f / 75f;
                break;
            case KEYBOARD_SIZE_88:
            default:
                ledSpacing = 2.0f;
                break;
        }
        // Inverse mode is undone after the division, mirroring within the keyboard's range of
        // notes.
        int relative = Math.round(ledIndex / ledSpacing);
        if (inverseMode) relative = keyboardSize - 1 - relative;
        relative = Math.max(0, Math.min(relative, keyboardSize - 1));
        return startNote + relative;
    }

    // Fill ONLY the LEDs inside the piano keyboard range, clearing others
    private void fillSplitRangeColorsOnly(Color[] ledStates) {
        // Calculate final brightness for split colors
        float finalBrightness = splitBrightness * brightness;
        
        // FIRST: Clear ALL LEDs on the strip (including around the keyboard)
        Arrays.fill(ledStates, Color.BLACK);

        // The first and last keys bound the span; min and max are needed because inverse mode
        // swaps them.
        int firstKeyLed = calculateLedIndex(startNote);
        int lastKeyLed = calculateLedIndex(startNote + keyboardSize - 1);
        int rangeStart = Math.min(firstKeyLed, lastKeyLed);
        int rangeEnd = Math.max(firstKeyLed, lastKeyLed);

        // SECOND: Fill ONLY the keyboard LED range with split colors
        for (int ledIdx = rangeStart; ledIdx <= rangeEnd && ledIdx < ledStates.length; ledIdx++) {
            // Every LED in the span, including those between keys, takes the colour of its nearest
            // key.
            int midiNote = estimateMidiNoteForLedIndex(ledIdx);
            Color rangeColor = getSplitRangeColorForNote(midiNote);
            
            if (rangeColor != null) {
                ledStates[ledIdx] = applyBrightness(rangeColor, finalBrightness);
            }
        }
    }

    // Fill current LED state array with split-range colors for all LEDs in keyboard range, then overlay any pressed notes
    private void fillSplitRangeLedStates(Color[] ledStates) {
        fillSplitRangeColorsOnly(ledStates);
        preserveSplitPressedNotesOverlay(ledStates);
    }

    // Display the split range colors when split-range is ON and not playing
    private void updateSplitRangeDisplay() {
        // Does nothing outside split mode or without valid points.
        if (!splitMode || !hasValidSplitPoints()) return;

        // If Scale Animate is ON, do nothing here. The animation thread handles the LED updates.
        if (isSplitAnimating()) {
            return;
        }
        
        // Scale Animate is OFF: draw the static split range
        synchronized (arduino) {
            // Locked on arduino so the static frame is not interleaved with other locked redraws.
            Color[] ledStates = new Color[getLedCount()];
            fillSplitRangeLedStates(ledStates);
            arduino.sendLEDData(ledStates);
        }
    }

    // Overlay any currently pressed notes for split mode on top of an LED state array
    private void preserveSplitPressedNotesOverlay(Color[] ledStates) {
        // Held keys overwrite the range colours at their LEDs; out-of-range indices are skipped.
        synchronized (splitPressedNotes) {
            for (Map.Entry<Integer, Color> entry : splitPressedNotes.entrySet()) {
                int idx = entry.getKey();
                if (idx >= 0 && idx < ledStates.length) {
                    ledStates[idx] = entry.getValue();
                }
            }
        }
    }


// Helper methods for the split animation

private int[] getSplitKeyboardLedRange() {
    // Returns {lowest, highest} LED index covered by the keyboard, in ascending order.
    int firstKeyLed = calculateLedIndex(startNote);
    int lastKeyLed = calculateLedIndex(startNote + keyboardSize - 1);
    return new int[]{Math.min(firstKeyLed, lastKeyLed), Math.max(firstKeyLed, lastKeyLed)};
}



/**
 * Part colours over the keyboard span, black elsewhere, without held-key overlays.
 */
private Color[] buildStaticSplitLedStates() {
    Color[] ledStates = new Color[getLedCount()];
    fillSplitRangeColorsOnly(ledStates);
    return ledStates;
}

/**
 * Starts from black. SWEEP with the range shown blacks out the sweep LED over the static colours;
 * without the range it lights only the sweep LED in its part colour. HIGHLIGHT draws a 12-LED band
 * around the sweep, over a 30 % background when the range shows and alone otherwise. Held keys are
 * overlaid last.
 */
private Color[] buildAnimatedSplitLedStates(int sweepPos) {
    int ledCount = getLedCount();
    Color[] ledStates = new Color[ledCount];
    Arrays.fill(ledStates, Color.BLACK);
    
    if (!hasValidSplitPoints()) {
        preserveSplitPressedNotesOverlay(ledStates);
        return ledStates;
    }

    int[] range = getSplitKeyboardLedRange();
    int rangeStart = range[0];
    int rangeEnd = range[1];
    float finalBrightness = splitBrightness * brightness;
    
    if (splitAnimateMode == ScaleAnimateMode.SWEEP) {
        // With the split range shown, start with static split colors then black out the sweep position
        if (showSplitRange) {
            // Replaces the black base with a fresh static frame.
            ledStates = buildStaticSplitLedStates(); // Start with static colors as base
            // Black out only the current position
            if (sweepPos >= 0 && sweepPos < ledStates.length) {
                ledStates[sweepPos] = Color.BLACK;
            }
        } else {
            // Without the split range, light only the sweep position
            if (sweepPos >= rangeStart && sweepPos <= rangeEnd && sweepPos < ledCount) {
                // Without the range, only an LED inside the keyboard span can light.
                int midiNote = estimateMidiNoteForLedIndex(sweepPos);
                Color baseColor = getSplitRangeColorForNote(midiNote);
                if (baseColor != null) {
                    ledStates[sweepPos] = applyBrightness(baseColor, finalBrightness);
                }
            }
        }
        preserveSplitPressedNotesOverlay(ledStates);
        return ledStates;
    }

    // Other modes: light up the block around sweepPos
    for (int ledIdx = rangeStart; ledIdx <= rangeEnd && ledIdx < ledCount; ledIdx++) {
        int midiNote = estimateMidiNoteForLedIndex(ledIdx);
        Color baseColor = getSplitRangeColorForNote(midiNote);
        
        if (baseColor != null) {
            // As in the other sweeps, the band falls off linearly to zero at 12 LEDs from the
            // sweep position.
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
        // Looks up every LED index in the maps. Held keys show at 30 %, with their hue advancing
        // each frame in random mode; released keys are forced black until
        // cleanupCometReleasedNotes empties the set after it passes 10 entries. cometReleasedNotes
        // is read inside the lock on cometPressedNotes.
        synchronized (cometPressedNotes) {
            for (int i = 0; i < colors.length; i++) {
                if (cometPressedNotes.containsKey(i)) {
                    // This is a pressed comet note - preserve its stored color
                    Color noteColor = cometPressedNotes.get(i);
                    if (cometRandomNoteColor) {
                        // Random color: cycle hue for pressed notes too
                        Color cycled = cycleHue(noteColor);
                        cometPressedNotes.put(i, cycled);
                        noteColor = cycled;
                    }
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
            // Once more than 10 LEDs are recorded, the whole set is emptied, so those LEDs return
            // to the animation at once.
            cometReleasedNotes.clear();
            System.out.println("Comet: Cleaned up released notes set");
        }
    }
   
    // Helper method to preserve rain note colors
    private void preserveRainPressedNotes(Color[] colors) {
        // Rain version of the comet overlay, with the same held and released rules.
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
            // Same pruning rule as for comet: more than 10 recorded releases empty the whole set.
            rainReleasedNotes.clear();
            System.out.println("Rain: Cleaned up released notes set");
        }
    }

    /**
     * There is no released set here, so a released key shows the sunshine pattern again from the
     * next frame.
     */
    private void preserveSunshinePressedNotes(Color[] colors) {
        synchronized (sunshinePressedNotes) {
            for (int i = 0; i < colors.length; i++) {
                if (sunshinePressedNotes.containsKey(i)) {
                    Color noteColor = sunshinePressedNotes.get(i);
                    if (sunshineRandomNoteColor) {
                        Color cycled = cycleHue(noteColor);
                        sunshinePressedNotes.put(i, cycled);
                        noteColor = cycled;
                    }
                    colors[i] = fadeColor(noteColor, 0.3f); // Keep note visible but faded
                }
            }
        }
    }

    /**
     * Aurora version: held keys at 30 %, with hue cycling when random note colour is on.
     */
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
                    colors[i] = fadeColor(noteColor, 0.3f); // Keep note visible but faded
                }
            }
        }
    }

    // Helper method to preserve fire note colors
    private void preserveFirePressedNotes(Color[] colors) {
        // Fire version of the comet overlay; released LEDs stay black until
        // cleanupFireReleasedNotes prunes the set.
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
            // More than 10 recorded releases empty the whole set.
            fireReleasedNotes.clear();
            System.out.println("Fire: Cleaned up released notes set");
        }
    }
    
    // Helper method to preserve coral pressed notes
    private void preserveCoralPressedNotes(Color[] colors) {
        // Coral version, with the same held and released rules as fire.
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
        // Iterates entries rather than every LED and skips indices outside this frame. setValue
        // stores the advanced hue in place, so cycling continues across frames.
        synchronized (colorWipePressedNotes) {
            if (colorWipePressedNotes.isEmpty()) return;
            for (Map.Entry<Integer, Color> entry : colorWipePressedNotes.entrySet()) {
                int ledIndex = entry.getKey();
                if (ledIndex < 0 || ledIndex >= colors.length) continue;
                Color noteColor = entry.getValue();
                if (colorWipeRandomNoteColor) {
                    Color cycled = cycleHue(noteColor);
                    entry.setValue(cycled);
                    noteColor = cycled;
                }
                colors[ledIndex] = fadeColor(noteColor, 0.3f);
            }
        }
    }

    // Helper method to preserve rainbow pressed notes
    private void preserveRainbowPressedNotes(Color[] colors) {
        // Rainbow version: called from updateRainbow on the Swing timer, locking the map that
        // send() writes.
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
        // Tetris version. It is applied to copies of the stacked state, so overlays never become
        // part of the stack.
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
        // Supernova version, applied to every stage's frames.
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
        // Glass fade version: held keys replace the blended pane colour at their LEDs.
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
        // Radar version: held keys stay visible whether or not the arc passes over them.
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
            // Same pruning rule: more than 10 recorded releases empty the whole set.
            coralReleasedNotes.clear();
            System.out.println("Coral: Cleaned up released notes set");
        }
    }
}
