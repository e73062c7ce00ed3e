package com.lorlenor.led;

import java.awt.Color;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.Transmitter;
import javax.swing.Timer;

public class PianoController implements Receiver {
    // MIDI/hardware timing
    private static final int THREAD_JOIN_TIMEOUT_MS = 100;
    private static final int MIDI_STATUS_TIMEOUT_MS = 2000;
    private static final int RANDOM_COLOR_CYCLE_DELAY_MS = 50;

    // Animation/color tuning
    private static final float HUE_INCREMENT_PER_UPDATE = 0.01f;  // For random color cycling
    private static final float DEFAULT_BRIGHTNESS = 0.25f;  // 25% brightness

    // Supported keyboard sizes
    private static final int KEYBOARD_SIZE_61 = 61;
    private static final int KEYBOARD_SIZE_76 = 76;
    private static final int KEYBOARD_SIZE_88 = 88;
    
    // Arduino connection
    private ArduinoCommunication arduino;

    public enum ScaleAnimateMode {
        OFF,
        HIGHLIGHT,
        SWEEP
    }
    private boolean findScalebuttonPressed = false;

    // Multi Color mode state
    private boolean multiColorMode = false;
    private boolean multiColorShowNotes = true;  // When true, show pressed notes; when false, hide them

    /** Background brightness for Multi Color mode. */
    private float multiColorBrightness = 0.40f;
    
    // Per-note colors keyed by pitch class 0..11.
    private final Color[] multiColorNoteColors = new Color[12];

    // Hide-notes toggles: when true the corresponding scale/chord mode skips writing
    // out its resting background colours.
    private boolean scaleHideNotes = false;
    private boolean scaleSwapColors = false;  // root ↔ rest colour swap for scale mode
    private boolean chordHideNotes = false;
    private boolean chordSwapColors = false;  // root ↔ rest colour swap for chord mode

    // Release fade: step size per tick and tick period.
    private static final int RELEASE_FADE_STEP = 51;

    private static final int RELEASE_FADE_MS = 20;
    /**
     * Concurrent map because the MIDI receiver thread and the Swing timer thread both touch it.
     */
    private final ConcurrentHashMap<Integer, ReleaseFade> releaseFades =
            new ConcurrentHashMap<>();
    private Timer releaseFadeTimer;
    /**
     * One fade per released note, keyed by note in releaseFades; the map is concurrent so it can
     * be changed while the fade timer reads it.
     */
    private static final class ReleaseFade {
        private final Color from;
        private final Color to;
        /**
         * Starts fully at "from"; at RELEASE_FADE_STEP 51 per tick it reaches "to" after 5 ticks,
         * about 100 ms at RELEASE_FADE_MS.
         */
        private int level = 255;
        private ReleaseFade(Color from, Color to) { this.from = from; this.to = to; }
        /**
         * Blends linearly from "from" at level 255 to "to" at level 0; at level 102, t = 0.4, so
         * red 255 fading to 0 gives round(255 * 0.4) = 102.
         */
        private Color current() {
            float t = level / 255f;
            int r = Math.round(from.getRed()   * t + to.getRed()   * (1f - t));
            int g = Math.round(from.getGreen() * t + to.getGreen() * (1f - t));
            int b = Math.round(from.getBlue()  * t + to.getBlue()  * (1f - t));
            // Each channel is clamped to 0..255 because Color rejects out-of-range values.
            return new Color(Math.max(0,Math.min(255,r)), Math.max(0,Math.min(255,g)), Math.max(0,Math.min(255,b)));
        }
    }   

    // Split mode fields
    private boolean splitMode = false;
    private int numSplitParts = 2;  // 2, 3, or 4
    private Color[] splitColors = {Color.BLUE, Color.RED, Color.GREEN, Color.YELLOW};  // Colors for each split
    private boolean showSplitRange = false;
   
    // Basic parameters
    private float brightness;
    private boolean randomColorMode;
    private boolean inverseMode;  // Controls direction of LED strip
    private boolean animationMode;
    private Random random;
    
    // MIDI specific
    private MidiDevice  currentDevice;
    private MidiDevice.Info selectedMidiDeviceInfo;
    private boolean findModeActive = false;
    private boolean chordFindMode   = false;   // separate note-finding for chords
    private int     startNote       = 21;
    private String currentMode = "DEFAULT";
    private Color currentColor = Color.BLUE;  // Default color
    private int keyboardSize = 88;
    private Thread backlightThread;
    
    private boolean isNoteFindingMode = false;
    private int[] currentScaleNotes;
    private int rootNote = -1;  // Current chord root note

    private int currentRootNote = -1;
    private boolean backlightMode = false;

    // Backlight color settings
    private boolean backlightRandomColor = false;
    private boolean backlightCustomColor = false;  // When true and backlightMode is true, uses custom color
    private Color backlightCustomNoteColor = Color.WHITE;  // When backlight mode is true and custom color is on, use this

    // Color combinations
    private Color sunshineColor1 = Color.YELLOW;
    private Color sunshineColor2 = Color.WHITE;
    private Color sunshineNoteColor = Color.RED;

    private Timer rainbowTimer;
    private Timer sunshineTimer;

    private Timer midiStatusTimer;

    private Timer randomColorCycleTimer;
    private Timer backlightRandomColorCycleTimer;

    private float rainbowHue = 0.0f;

    // Active note colors
    private Map<Integer, NoteColorInfo> activeRandomNotes = new HashMap<>();
    private Map<Integer, NoteColorInfo> activeBacklightRandomNotes = new HashMap<>();

    private static class NoteColorInfo {
        float hue;
        float saturation;
        
        NoteColorInfo(float hue, float saturation) {
            this.hue = hue;
            this.saturation = saturation;
        }
    }

    private long lastUpdate = 0;
    private long lastSunshineUpdate = 0;
    private volatile boolean isRunning = false;
    private Thread animationThread;

    private boolean sunshineReverse = false;  // Reverse direction flag

    private boolean sunshineShowPlayedNotes = true;

    private boolean sunshineRandomNoteColor = false;

    private int sunshineSpeed = 80;

    // Animation state
    private float sunshineHue = 0.0f;

    private int rainbowSpeed = 100;  // 0-100 for custom speed range
    private boolean rainbowReverse = false;  // false = normal, true = reverse

    private Color rainColor = Color.BLUE;      // Rain color
    private Color starColor = Color.WHITE;     // Star color
    private Color cometColor = new Color(255, 255, 255);  // Comet color - default white
    private float cometBrightness = 0.25f;     // 25% brightness
    private boolean cometReverse = false;
    private boolean cometRandomStars = false;


    private Color fireColor = new Color(255, 60, 0);  // Foreground fire color
    private float fireHotness = 0.7f;  // 0.0-1.0 scale for fire intensity
    private boolean randomFireColor = false;

    private Color auroraColor1 = Color.BLUE;
    private Color auroraColor2 = Color.GREEN;
    private Color auroraColor3 = Color.MAGENTA;
    private Color auroraColor4 = Color.CYAN;
    private float auroraBrightness = 0.3f;        // Default 30% brightness
    private boolean auroraShowPlayedNotes = true; // Show played notes by default
    private Color auroraNoteColor = Color.RED;
    private boolean auroraRandomNoteColor = false;


    private Color heartbeatColor = new Color(255, 0, 0);  // Foreground color
    private Color heartbeatBackground = Color.DARK_GRAY;  // Darker background
    private float heartbeatSpeed = 2.5f;
    private float heartbeatIntensity = 0.6f;  // How much contrast in the pulse (0 = none, 1.0 = full)

    private Color coralColor = new Color(50, 255, 50);  // Bright green default color

    private Color baseNoteColor = Color.GREEN;
    private Color scaleNoteColor = new Color(255, 255, 0);      // Yellow defined with RGB values
    private float scaleBrightness = 0.5f;          // 50% default for scale
    private String currentKey;
    private String currentScale;

    private Color rootNoteColor = Color.CYAN;
    private Color chordNoteColor = new Color(153, 0, 204);
    private float rootNoteBrightness = 0.5f;      // 50% default
    private float chordNoteBrightness = 0.5f;     // 50% default

    private final int MAX_LEDS_61_KEYS = 120;
    private final int MAX_LEDS_76_KEYS = 150;
    private final int MAX_LEDS_88_KEYS = 175;
    
    private int activeStrip = 1; // Which strip is active

    public MidiDevice.Info[] getAvailableMidiDevices() {
        return MidiSystem.getMidiDeviceInfo();
    }

    private static boolean isUsableMidiInputDevice(MidiDevice.Info device) {
        try {
            MidiDevice midi = MidiSystem.getMidiDevice(device);
            // Only devices that can transmit (MaxTransmitters not 0, -1 meaning unlimited) can
            // deliver key events to this receiver.
            if (midi.getMaxTransmitters() == 0) return false;
            // Built-in synths and sequencers are filtered out by name, so a fallback scan will not
            // bind to a software port.
            return !device.getName().contains("Sequencer")
                    && !device.getName().contains("Microsoft")
                    && !device.getName().contains("Wavetable");
        } catch (MidiUnavailableException e) {
            return false;
        }
    }

    /** Matches by name, vendor, description and version. */
    private static boolean sameMidiDeviceIdentity(MidiDevice.Info a, MidiDevice.Info b) {
        if (a == null || b == null) return false;
        // Compares identity fields instead of Info references, because a fresh enumeration after a
        // replug returns new Info objects.
        return a.getName().equals(b.getName())
                && Objects.equals(a.getVendor(), b.getVendor())
                && Objects.equals(a.getDescription(), b.getDescription())
                && Objects.equals(a.getVersion(), b.getVersion());
    }

    public Color applyBrightness(Color color) {
        // The result is valid only while brightness stays within 0..1; a larger value gives
        // channels above 255, which Color rejects.
        int r = Math.round(color.getRed() * brightness);
        int g = Math.round(color.getGreen() * brightness);
        int b = Math.round(color.getBlue() * brightness);
        return new Color(r, g, b);
    }

    private Color applyBrightness(Color color, int velocity) {
        // Velocity 127 gives the full global brightness; velocity 64 at brightness 0.25 scales 255
        // down to round(255 * 0.504 * 0.25) = 32. Velocities above 127 are capped at 1.0.
        float velocityBrightness = Math.min(velocity / 127.0f, 1.0f);
        int r = Math.round(color.getRed() * velocityBrightness * brightness);
        int g = Math.round(color.getGreen() * velocityBrightness * brightness);
        int b = Math.round(color.getBlue() * velocityBrightness * brightness);
        return new Color(r, g, b);
    }

    private Color getRandomColor() {
        float hue = random.nextFloat();
        
        // Keep saturation high for great colors
        float saturation = 0.95f + random.nextFloat() * (1.0f - 0.95f);
        
        // Full brightness
        float brightness = 1.0f;
        
        return Color.getHSBColor(hue, saturation, brightness);
    }

    private Color getRandomSplitColor() {
        // Falls back to a free random hue when numSplitParts is outside 1..splitColors.length, so
        // the index below cannot go out of bounds.
        if (numSplitParts <= 0 || numSplitParts > splitColors.length) {
            return getRandomColor();  // fallback to normal random color if something's wrong
        }
        int randomIndex = random.nextInt(numSplitParts);
        return splitColors[randomIndex];
    }

    // Constructor & initialization
    public PianoController() {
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
        
        // Fires once, 2 s after each restart, to check whether the selected MIDI device is still
        // enumerated and update the status light.
        midiStatusTimer = new Timer(MIDI_STATUS_TIMEOUT_MS,
                e -> PianoLEDMain.setMidiStatusLight(isSelectedMidiDevicePresent()));
        midiStatusTimer.setRepeats(false);
    }

    private int getMaxLEDsForKeyboardSize(int keys) {
        switch (keys) {
            case KEYBOARD_SIZE_61: return MAX_LEDS_61_KEYS;
            case KEYBOARD_SIZE_76: return MAX_LEDS_76_KEYS;
            case KEYBOARD_SIZE_88: return MAX_LEDS_88_KEYS;
            // Unknown sizes use the 61-key LED count.
            default: return MAX_LEDS_61_KEYS;
        }
    }

    // Method to set keyboard size
    public void setKeyboardSize(int keys) {
        // Clears while the old startNote and size still apply, so every old LED gets blanked.
        clearLEDs();
        keyboardSize = keys;
        // Sizes not listed here keep the previous startNote.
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

    public void clearBacklight() {
        stopBacklightAnimationThread();
        setBacklightMode(false);
        setMode(null);
        setBacklight(Color.BLACK);
    }

    public void clearScaleFindingMode() {
        setfindScalebuttonPressed(false);
        clearLEDs();
        setMode(null);
    }

    // Controls the direction of the LED strip
    public void setInverseMode(boolean enabled) {
        inverseMode = enabled;
        System.out.println("Inverse mode: " + (enabled ? "ON" : "OFF"));
    }

    /**
     * Maps a MIDI note number to an LED index for the active strip layout, mirrored when inverse
     * mode is on; the result is always clamped to the strip.
     */
    private int calculateLedIndex(int note) {
        // Notes below startNote give a negative value, which the clamps below pull up to index 0.
        int relativeNote = note - startNote;
        
        if (activeStrip == 1) {
            // For single strip (strip 1), use direct mapping based on keyboard size
            int ledIndex = Math.max(0, Math.min(relativeNote, keyboardSize - 1));
            // Inverse mode mirrors the index, so on 61 keys index 0 becomes 60.
            return inverseMode ? (keyboardSize - 1) - ledIndex : ledIndex;
        }
        
        // Multi-strip mapping
        float ledSpacing;
        int maxLED;
        
        switch (keyboardSize) {
            case KEYBOARD_SIZE_61:
                ledSpacing = 1.9833333f;
                maxLED = MAX_LEDS_61_KEYS - 1;
                break;
            case KEYBOARD_SIZE_76:
                ledSpacing = 1.9866667f;
                maxLED = MAX_LEDS_76_KEYS - 1;
                break;
            case KEYBOARD_SIZE_88:
            default:
                ledSpacing = 2.0f;
                // This is a fixed upper index rather than MAX_LEDS_88_KEYS - 1, so on 88 keys the
                // clamp allows indexes up to 176.
                maxLED = 176;
                break;
        }
        
        // Each key maps to roughly two LEDs; for 61 keys, note 36+10 lands at round(10 *
        // 1.9833333) = 20.
        int baseIndex = Math.round(relativeNote * ledSpacing);
        
        if (inverseMode) {
            if (keyboardSize == KEYBOARD_SIZE_88) {
                // On 88 keys the mirrored index is shifted down two more, so relative note 0 maps
                // to 176 - 0 - 2 = 174.
                baseIndex = (maxLED - baseIndex) - 2;
            } else {
                baseIndex = maxLED - baseIndex;
            }
        }
        
        return Math.max(0, Math.min(baseIndex, maxLED));
    }

    public void initialize(MidiDevice.Info selectedDevice) throws MidiUnavailableException {
        selectedMidiDeviceInfo = selectedDevice; // Store the selected device

        // The Arduino must connect before any MIDI wiring, so key events never arrive with no LED
        // output.
        if (!arduino.connect()) {
            throw new RuntimeException("Circuit box is not connected!");
        }

        // Start random color cycle timer if random color mode is enabled at startup
        if (randomColorMode) {
            startRandomColorCycleTimer();
        }

        // Attempt to open the specific device
        try {
            currentDevice = MidiSystem.getMidiDevice(selectedDevice);
            // A device with no transmitters is stored but never opened; isMidiConnected then
            // reports false.
            if (currentDevice.getMaxTransmitters() != 0) {
                currentDevice.open();
                Transmitter trans = currentDevice.getTransmitter();
                trans.setReceiver(this);  // Use this instance
                System.out.println("Connected to MIDI device: " + selectedDevice.getName());
            }
        } catch (MidiUnavailableException e) {
            // The original exception cause is dropped; callers only get this message.
            throw new RuntimeException("MIDI device not connected!");
        }
    }

    // Close the current MIDI device
    public void closeCurrentDevice() {
        if (currentDevice != null && currentDevice.isOpen()) {
            currentDevice.close();
        }
        PianoLEDMain.setMidiStatusLight(false);
    }

    /**
     * Check if Arduino is connected
     */
    public boolean isArduinoConnected() {
        return arduino != null && arduino.isConnected();
    }

    /**
     * Start Arduino connection monitoring
     */
    public void startArduinoConnectionMonitoring() {
        if (arduino != null) {
            arduino.startConnectionMonitoring();
        }
    }

    /**
     * Method to reconnect Arduino if connection is lost
     */
    public boolean reconnectArduino() {
        System.out.println("Attempting to reconnect Arduino...");
        if (arduino != null) {
            arduino.close();
        }
        
        try {
            // Replaces the instance instead of reusing it, so the release fade must be attached
            // again to the new object.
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
        return currentDevice != null && currentDevice.isOpen();
    }

    /**
     * True if the same MIDI input (identity match) is still enumerated by the OS.
     */
    public boolean isSelectedMidiDevicePresent() {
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
        return isMidiConnected() && isArduinoConnected();
    }

    /**
     * Rebuild serial and MIDI after OS resume: the LED circuit first, then MIDI.
     *
     * @param forceSerial if true, close and open the Arduino even when it still looks connected
     */
    public void recoverFromSuspend(boolean forceSerial) {
        System.out.println("Recovering hardware after suspend (forceSerial=" + forceSerial + ")");
        // Serial is rebuilt before MIDI so notes received after reconnection have an LED circuit
        // to drive.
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
        System.out.println("Attempting to reconnect MIDI...");
        if (currentDevice != null) {
            try {
                if (currentDevice.isOpen()) {
                    currentDevice.close();
                }
            } catch (Exception e) {
                System.out.println("MIDI close before reconnect: " + e.getMessage());
            }
            // Cleared up front, so if no device opens below, isMidiConnected reports false.
            currentDevice = null;
        }
        
        try {
            // Tries the same device first; if it is gone, the scan below binds to the first usable
            // input, which may be a different keyboard.
            if (selectedMidiDeviceInfo != null) {
                MidiDevice.Info[] devices = getAvailableMidiDevices();
                for (MidiDevice.Info device : devices) {
                    if (sameMidiDeviceIdentity(device, selectedMidiDeviceInfo)
                            && isUsableMidiInputDevice(device)) {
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
                System.out.println("Previously selected MIDI device not found; trying fallback scan");
            }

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
        // Blacks out the strip first while currentMode still names the backlight mode, so the
        // check matches.
        if (isBacklightMode(currentMode)) {
            setAllLEDs(Color.BLACK);
        }
        randomColorMode = enabled;
        if (enabled) {
            currentMode = "DEFAULT";
            setBacklightMode(false);
            clearLEDs();

            // Start the timer that drives the random color changes
            startRandomColorCycleTimer();
        } else {
            // Stop the timer when disabling random color mode
            stopRandomColorCycleTimer();
            // Synchronised on the map because the MIDI thread fills it while the cycle timer reads
            // it.
            synchronized (activeRandomNotes) {
                activeRandomNotes.clear();
            }
        }
    }

    public Color getCurrentColor() {
        return currentColor;
    }

    public void setBrightness(int percent) {
        // Locks on the arduino object so a brightness change cannot interleave its frame with
        // other senders that lock the same object.
        synchronized(arduino) {
            brightness = percent / 100.0f;
            
            // If in backlight mode, refresh so the new brightness appears immediately
            if (backlightMode || isBacklightMode(currentMode)) {
                // A running animation thread redraws with the new brightness itself; writing here
                // would fight it.
                if (backlightMode && isBacklightAnimating()) return; // animation thread owns the LEDs
                setAllLEDs(currentColor);
                return;
            }
            
            // Scale/chord mode: redraw the resting colours with the new brightness
            if ((isNoteFindingMode || chordFindMode) && currentScaleNotes != null) {
                if (isNoteFindingMode && isScaleAnimating()) return;
                if (chordFindMode    && isChordAnimating()) return;

                // The buffer is sized for the multi-strip LED count, which is always larger than
                // the keyboard size, so index clamps stay in range.
                Color[] ledStates = new Color[getMaxLEDsForKeyboardSize(keyboardSize)];
                Arrays.fill(ledStates, Color.BLACK);

                for (int note = startNote; note < startNote + keyboardSize; note++) {
                    // currentScaleNotes is indexed by absolute MIDI note, so it must cover
                    // startNote + keyboardSize - 1 (up to 108 on 88 keys).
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
                        // The scale root uses the global brightness while the other scale notes
                        // use scaleBrightness.
                        noteBrightness = isRoot ? brightness : scaleBrightness;
                    }
                    ledStates[ledIndex] = applyBrightness(color, noteBrightness);
                }
                arduino.sendLEDData(ledStates);
            }

            // Handle split range mode - only when numSplitParts is 2,3 or 4
            if (splitMode && (numSplitParts == 2 || numSplitParts == 3 || numSplitParts == 4)) {
                if (isSplitAnimating()) return;
                if (showSplitRange) {
                    updateSplitRangeDisplay();
                }
            }
        }
    }

    public void setColor(Color color) {
        clearLEDs();  // Clear existing LEDs first
        // Clears the mode first so later logic stops treating the strip as in backlight mode.
        if (isBacklightMode(currentMode)) currentMode = "DEFAULT";  // Will disable this mode
        currentColor = color;  // Always update currentColor
        currentMode = "DEFAULT";
        randomColorMode = false;    // Disable random color
        backlightMode = false;      // Disable backlight
    }


    private void setAllLEDs(Color color) {
        synchronized(arduino) {
            Color adjustedColor = applyBrightness(color);
            // The strip length comes from getLedCount, which can differ from the per-keyboard LED
            // count used elsewhere.
            Color[] ledStates = new Color[getLedCount()];
            Arrays.fill(ledStates, adjustedColor);
            arduino.sendLEDData(ledStates);
        }
    }

    public void setRainbowSpeed(int speed) {
        rainbowSpeed = speed;
    }

    public void setRainbowReverse(boolean reverse) {
        this.rainbowReverse = reverse;
    }

    public void setSunshineSpeed(int speed) {
        sunshineSpeed = speed;
    }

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
            // The hue moves against the flag's name: with reverse false the hue goes down.
            rainbowHue += (rainbowReverse ? hueStep : -hueStep);
            
            // Keep hueBase in range
            rainbowHue = rainbowHue % 1.0f;
            // A negative remainder after % snaps to 1.0, the same colour as hue 0.
            if (rainbowHue < 0) rainbowHue = 1.0f;
            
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

            arduino.sendLEDData(colors);
            lastUpdate = currentTime;
        }
    }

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
                
                // A sine of the hue sweeps the blend 0..1..0 once per hue cycle, so the two
                // colours alternate smoothly along the strip.
                float blendFactor = (float)(Math.sin(hue * Math.PI * 2) + 1) / 2;
                
                Color currentColor = blendColors(sunshineColor1, sunshineColor2, blendFactor);
                
                // Truncates instead of rounding, unlike applyBrightness, so channels can come out
                // one step lower.
                colors[i] = new Color(
                    (int)(currentColor.getRed() * brightness),
                    (int)(currentColor.getGreen() * brightness),
                    (int)(currentColor.getBlue() * brightness)
                );
            }
            
            if (sunshineShowPlayedNotes) {
                preserveSunshinePressedNotes(colors);
            }
            
            arduino.sendLEDData(colors);
            lastSunshineUpdate = currentTime;
        }
    }

    private void startRandomColorCycleTimer() {
        if (randomColorCycleTimer != null) {
            randomColorCycleTimer.stop();
        }
        
        // Fires every 50 ms; any earlier timer is stopped first so two cycles never run at once.
        randomColorCycleTimer = new Timer(RANDOM_COLOR_CYCLE_DELAY_MS, e -> {
            updateRandomColorCycle();
        });
        randomColorCycleTimer.setRepeats(true);
        randomColorCycleTimer.start();
        System.out.println("Random color cycle timer started (delay=" + RANDOM_COLOR_CYCLE_DELAY_MS + "ms, repeats=" + randomColorCycleTimer.isRepeats() + ")");
    }

    private void stopRandomColorCycleTimer() {
        if (randomColorCycleTimer != null) {
            randomColorCycleTimer.stop();
            randomColorCycleTimer = null;
        }
    }

    private void startBacklightRandomColorCycleTimer() {
        if (backlightRandomColorCycleTimer != null) {
            backlightRandomColorCycleTimer.stop();
        }

        // Unlike the main cycle timer, this one is not set to repeat explicitly and relies on the
        // Swing Timer default.
        backlightRandomColorCycleTimer = new Timer(RANDOM_COLOR_CYCLE_DELAY_MS, e -> {
            updateBacklightRandomColorCycle();
        });
        backlightRandomColorCycleTimer.start();
    }

}
