package com.lorlenor.led;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Transmitter;
import javax.swing.Timer;

public class PianoController implements Receiver {
    // Константи для уникнення magic numbers
    private static final int THREAD_JOIN_TIMEOUT_MS = 100;
    private static final int MIDI_STATUS_TIMEOUT_MS = 2000;
    private static final int RANDOM_COLOR_CYCLE_DELAY_MS = 50;
    private static final float HUE_INCREMENT_PER_UPDATE = 0.01f;
    private static final float DEFAULT_BRIGHTNESS = 0.25f;
    
    // Константи для розмірів клавіатур
    private static final int KEYBOARD_SIZE_61 = 61;
    private static final int KEYBOARD_SIZE_76 = 76;
    private static final int KEYBOARD_SIZE_88 = 88;
    
    private ArduinoCommunication arduino;
    private boolean findScalebuttonPressed = false;
    private float brightness;
    private boolean randomColorMode;
    private boolean inverseMode;
    private boolean animationMode;
    private Random random;
    private MidiDevice currentDevice;
    private boolean findModeActive = false;
    private boolean chordFindMode = false;
    private int startNote = 21; // Starting at note 21
    private String currentMode = "DEFAULT";
    private Color currentColor = Color.BLUE; // Default color
    private int keyboardSize = 88; // Default to 88 keys
    private Thread backlightThread;
    private boolean isNoteFindingMode = false;
    private int[] currentScaleNotes;
    private int rootNote = -1;
    private int currentRootNote = -1;
    private boolean backlightMode = false;
    private boolean backlightRandomColor = false;
    private boolean backlightCustomColor = false;
    private Color backlightCustomNoteColor = Color.WHITE;
    private Color sunshineColor1 = Color.YELLOW;
    private Color sunshineColor2 = Color.WHITE;
    private Color sunshineNoteColor = Color.RED; // За замовчуванням червоний
    private Timer rainbowTimer;
    private Timer sunshineTimer;
    private Timer midiStatusTimer; // Timer for resetting MIDI status light
    private Timer randomColorCycleTimer; // Timer for smooth random color cycling
    private Timer backlightRandomColorCycleTimer; // Timer for smooth random color cycling in backlight mode
    private float rainbowHue = 0.0f;
    
    // Клас для зберігання інформації про колір кожної ноти в Random Color mode
    private static class NoteColorInfo {
        float hue;
        float saturation;
        
        NoteColorInfo(float hue, float saturation) {
            this.hue = hue;
            this.saturation = saturation;
        }
    }
    
    /**
     * Maps an LED index to the hue and saturation of its held key. It is written by the MIDI
     * thread and updated by the Swing timer, and every access locks on the map.
     */
    private Map<Integer, NoteColorInfo> activeRandomNotes = new HashMap<>(); // Map LED index -> NoteColorInfo
    private Map<Integer, NoteColorInfo> activeBacklightRandomNotes = new HashMap<>(); // Map LED index -> NoteColorInfo for backlight
    private long lastUpdate = 0;
    private long lastSunshineUpdate = 0;
    /**
     * volatile so the animation threads see a stop request from the Swing or MIDI thread without
     * delay.
     */
    private volatile boolean isRunning = false;
    private Thread animationThread;
    private boolean sunshineReverse = false;
    private boolean sunshineShowPlayedNotes = false; // За замовчуванням кольори Sunshine постійно показуються
    /**
     * 0..100. Higher values give a shorter delay between hue steps.
     */
    private int sunshineSpeed = 80; // 0-100, default 80
    private float sunshineHue = 0.0f; // Track the current position in the animation
    private int rainbowSpeed = 100; // 0-100, default to fastest speed
    private boolean rainbowReverse = false;
    
    // Rain and Comet mode fields
    private Color rainColor = Color.BLUE;
    private Color starColor = Color.WHITE;
    private Color cometColor = new Color(255, 255, 255);
    private float cometBrightness = 0.25f;
    private boolean cometReverse = false;
    private boolean cometRandomStars = false;
    
    // Fire mode fields
    private Color fireColor = new Color(255, 60, 0);
    private float fireHotness = 0.7f; // Керує кількістю блимання (0-1)
    private boolean randomFireColor = false;
    
    // Aurora mode fields
    private Color auroraColor1 = Color.BLUE;
    private Color auroraColor2 = Color.GREEN;
    private Color auroraColor3 = Color.MAGENTA;
    private Color auroraColor4 = Color.CYAN;
    private float auroraBrightness = 0.3f; // 30% brightness by default
    private boolean auroraShowPlayedNotes = false;
    private Color auroraNoteColor = Color.RED;
    
    // Heartbeat mode fields
    private Color heartbeatColor = new Color(255, 0, 0); // Колір світіння
    private Color heartbeatBackground = Color.DARK_GRAY; // Колір фону
    private float heartbeatSpeed = 2.5f;
    private float heartbeatIntensity = 0.6f;
    
    // Coral mode fields
    private Color coralColor = new Color(50, 255, 50); // Яскравий зелений
    
    // Поля для режиму пошуку нот
    private Color baseNoteColor = Color.GREEN;
    private Color scaleNoteColor = new Color(255, 255, 0);
    private float scaleBrightness = 0.5f;
    private String currentKey;
    private String currentScale;
    private Color rootNoteColor = Color.CYAN; // Default color for root note in chord finding mode
    private Color chordNoteColor = new Color(153, 0, 204); // Purple
    private float rootNoteBrightness = 0.5f;  // Default root note brightness (50%)
    private float chordNoteBrightness = 0.5f; // Default chord note brightness (50%)
    
    // Константи для розміру масиву LED залежно від розміру клавіатури
    private final int MAX_LEDS_61_KEYS = 120;  // 61-клавішна клавіатура
    private final int MAX_LEDS_76_KEYS = 150;  // 76-клавішна клавіатура  
    private final int MAX_LEDS_88_KEYS = 175;  // 88-клавішна клавіатура
    
    // Синтез з двох смуг - вибір активної смуги
    private int activeStrip = 1; // Стандартно використовуємо першу смугу (1 або 2)
    
    // Change listener interface
    public interface FindModeListener {
        void onFindModeChanged(boolean active);
    }
    
    private FindModeListener findModeListener;
    
    public MidiDevice.Info[] getAvailableMidiDevices() {
        return MidiSystem.getMidiDeviceInfo();
    }
    
    /**
     * Scales each RGB channel by the slider brightness. At 0.25, (255, 140, 0) becomes (64, 35,
     * 0).
     */
    public Color applyBrightness(Color color) {
        int r = Math.round(color.getRed() * brightness);
        int g = Math.round(color.getGreen() * brightness);
        int b = Math.round(color.getBlue() * brightness);
        return new Color(r, g, b);
    }

    /**
     * Chosen by int arguments, such as MIDI velocity. Velocity 64 at slider brightness 0.25 scales
     * red 255 to round(255 * 0.504 * 0.25) = 32. Velocities above 127 are capped at a factor of
     * 1.0.
     */
    private Color applyBrightness(Color color, int velocity) {
        // Convert MIDI velocity (0-127) to brightness multiplier (0.0-1.0)
        float velocityBrightness = Math.min(velocity / 127f, 1.0f);
        
        // Apply both the slider brightness and velocity-based brightness
        int r = Math.round(color.getRed() * velocityBrightness * brightness);
        int g = Math.round(color.getGreen() * velocityBrightness * brightness);
        int b = Math.round(color.getBlue() * velocityBrightness * brightness);
        return new Color(r, g, b);
    }

    /**
     * Random hue at 95-100 % saturation and full brightness. Callers scale it with one of the
     * applyBrightness overloads.
     */
    private Color getRandomColor() {
        float hue = random.nextFloat(); // Random hue (0.0 to 1.0)
        float saturation = 0.95f + (random.nextFloat() * (1.0f - 0.95f)); // 95-100% saturation
        float brightness = 1.0f; // 100% brightness
        return Color.getHSBColor(hue, saturation, brightness);
    }
    
    // Метод для отримання випадкового кольору з палітри Split (для обох режимів)
    private Color getRandomSplitColor() {
        // Picks uniformly among the first numSplitParts colours, for example indices 0..2 for
        // three parts. If the part count is outside 1..4, it falls back to a random hue.
        if (numSplitParts > 0 && numSplitParts <= splitColors.length) {
            int randomIndex = random.nextInt(numSplitParts);
            return splitColors[randomIndex];
        }
        // Якщо Split не налаштовано, повертаємо випадковий колір
        return getRandomColor();
    }
    
    public PianoController() {
        // Initialize Arduino communication first
        this.arduino = new ArduinoCommunication();
        
        // Other initializations
        this.currentColor = Color.BLUE; // Default color
        this.brightness = DEFAULT_BRIGHTNESS; // 25% default brightness
        this.random = new Random();
        this.randomColorMode = true; // Start with random color mode
        this.inverseMode = false;
        this.animationMode = false;
        this.keyboardSize = KEYBOARD_SIZE_61; // Start with 61-key mode by default
        this.startNote = 36; // First key for 61-key model
        
        // Initialize MIDI status timer - змінюється колір через 2 секунди після завершення передачі MIDI
        midiStatusTimer = new Timer(MIDI_STATUS_TIMEOUT_MS, e -> PianoLEDMain.setMidiStatusLight(false));
        midiStatusTimer.setRepeats(false); // Змінюється тільки один раз
    }
    
    // Метод для отримання максимальної кількості LED для поточного розміру клавіатури
    private int getMaxLEDsForKeyboardSize(int keys) {
        switch (keys) {
            case KEYBOARD_SIZE_61:
                return MAX_LEDS_61_KEYS;
            case KEYBOARD_SIZE_76:
                return MAX_LEDS_76_KEYS;
            case KEYBOARD_SIZE_88:
                return MAX_LEDS_88_KEYS;
            default:
                return MAX_LEDS_61_KEYS; // За замовчуванням для 61 клавіш
        }
    }
    
    /**
     * Clears before changing size, because a shorter new layout would not overwrite LEDs used by
     * the old one.
     */
    public void setKeyboardSize(int keys) {
        // Clear all LEDs before changing keyboard size
        clearLEDs();
        
        this.keyboardSize = keys;
        // Adjust starting note based on keyboard size
        switch (keys) {
            case KEYBOARD_SIZE_61:
                this.startNote = 36; // First key for 61-key model
                break;
            case KEYBOARD_SIZE_76:
                this.startNote = 28; // First key for 76-key model
                break;
            case KEYBOARD_SIZE_88:
                this.startNote = 21; // First key for 88-key model
                break;
        }
        
        // Refresh LED display to apply new setup
        refreshLEDs();
    }
    
    public int getKeyboardSize() {
        return keyboardSize;
    }
    
    public void clearBacklight() {
        setBacklightMode(false);
        setMode(null);
    }
    
    public void clearScaleFindingMode() {
        setfindScalebuttonPressed(false);
        clearLEDs();
        setMode(null); // Повертаємося до стандартного режиму
    }
    
    // Метод для встановлення інверсії графіки
    public void setInverseMode(boolean enabled) {
        this.inverseMode = enabled;
        System.out.println("Inverse mode: " + (enabled ? "ON" : "OFF"));
    }
    
    // Метод для отримання індексу LED
    private int calculateLedIndex(int note) {
        // Обчислюємо відносну позицію ноти відносно початку розіграної частини клавіатури
        int relativeNote = note - startNote;
        
        if (activeStrip == 1) {
            // Перша смуга LED - безпечне обчислення з перевіркою меж
            int ledIndex = Math.max(0, Math.min(relativeNote, keyboardSize - 1));
            
            // Застосовуємо інверсію, якщо потрібно
            if (inverseMode) {
                ledIndex = keyboardSize - 1 - ledIndex;
            }
            
            return ledIndex;
        } else {
            // Друга смуга LED з можливістю дробового коефіцієнта для точного розтягування
            float ledSpacing;
            int maxLED;
            
            switch (keyboardSize) {
                case KEYBOARD_SIZE_61:
                    ledSpacing = 119f / 60f; // ~1.9833
                    maxLED = 119;
                    break;
                case KEYBOARD_SIZE_76:
                    ledSpacing = 149f / 75f; // ~1.9867
                    maxLED = 149;
                    break;
                default: // 88
                    ledSpacing = 2.0f;
                    // On 88 keys the spacing is exactly 2, so the top key lands on 87 * 2 = 174.
                    maxLED = 176;
                    break;
            }
            
            // Використовуємо дробове обчислення для кращого розподілу
            int baseIndex = Math.round(relativeNote * ledSpacing);
            
            // Застосовуємо інверсію, якщо потрібно
            if (inverseMode) {
                // Спеціальне виправлення для 88-клавішних інструментів
                if (keyboardSize == KEYBOARD_SIZE_88) {
                    // On 88 keys inverse subtracts an extra 2, so LED 174 maps to 176 - 174 - 2 =
                    // 0 and the bottom key maps to 174.
                    baseIndex = maxLED - baseIndex - 2; // Коригуємо зсув для 88-клавішних інструментів
                } else {
                    baseIndex = maxLED - baseIndex;
                }
            }
            
            // Безпечне обчислення в межах масиву
            return Math.max(0, Math.min(baseIndex, maxLED));
        }
    }
    
    /**
     * Connects the LED controller before MIDI, so no notes arrive without a strip to draw on. A
     * device reporting 0 transmitters is skipped silently. A count of -1 means unlimited, so it is
     * accepted.
     */
    public void initialize(MidiDevice.Info selectedDevice) throws MidiUnavailableException {
        // Connect to Arduino first
        if (!arduino.connect()) {
            throw new RuntimeException("Circuit box is not connected!");
        }
        
        // Start random color cycle timer if in random color mode
        if (randomColorMode) {
            startRandomColorCycleTimer();
        }
        
        // Then connect to MIDI
        try {
            currentDevice = MidiSystem.getMidiDevice(selectedDevice);
            if (currentDevice.getMaxTransmitters() != 0) {
                currentDevice.open();
                Transmitter trans = currentDevice.getTransmitter();
                trans.setReceiver(this);
                System.out.println("Connected to MIDI device: " + selectedDevice.getName());
            }
        } catch (MidiUnavailableException e) {
            throw new RuntimeException("MIDI device not connected!");
        }
    }

    // Метод для закриття поточного MIDI пристрою
    public void closeCurrentDevice() {
        if (currentDevice != null && currentDevice.isOpen()) {
            currentDevice.close();
        }
        // Вимикаємо світлодіод MIDI при закритті пристрою
        PianoLEDMain.setMidiStatusLight(false);
    }
    
    // ===== MONITORING METHODS FOR CONNECTION STATUS =====
    
    public boolean isArduinoConnected() {
        return arduino != null && arduino.isConnected();
    }
    
    public void startArduinoConnectionMonitoring() {
        if (arduino != null) {
            arduino.startConnectionMonitoring();
        }
    }
    
    /**
     * Replaces the connection object with a fresh one. Failures during connect are reported as
     * false, not thrown.
     */
    public boolean reconnectArduino() {
        System.out.println("Attempting to reconnect Arduino...");
        if (arduino != null) {
            arduino.close();
        }
        
        try {
            arduino = new ArduinoCommunication();
            boolean connected = arduino.connect();
            if (connected) {
                System.out.println("Arduino reconnected successfully");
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
     * Takes the first input device whose name avoids "Sequencer", "Microsoft" and "Wavetable". A
     * device that fails to open is skipped and the search goes on.
     */
    public boolean reconnectMidi() {
        System.out.println("Attempting to reconnect MIDI...");
        if (currentDevice != null && currentDevice.isOpen()) {
            currentDevice.close();
        }
        
        try {
            // Try to find any available MIDI input
            MidiDevice.Info[] devices = getAvailableMidiDevices();
            for (MidiDevice.Info device : devices) {
                try {
                    MidiDevice midi = MidiSystem.getMidiDevice(device);
                    if (midi.getMaxTransmitters() != 0 && // This is an input device
                        !device.getName().contains("Sequencer") &&
                        !device.getName().contains("Microsoft") &&
                        !device.getName().contains("Wavetable")) {
                        
                        currentDevice = midi;
                        currentDevice.open();
                        Transmitter trans = currentDevice.getTransmitter();
                        trans.setReceiver(this);
                        System.out.println("MIDI reconnected to: " + device.getName());
                        return true;
                    }
                } catch (MidiUnavailableException e) {
                    // Continue trying other devices
                }
            }
            System.out.println("No MIDI devices found for reconnection");
            return false;
        } catch (Exception e) {
            System.out.println("MIDI reconnection error: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Enabling random colour resets the mode to DEFAULT, leaves backlight, blanks the strip and
     * starts the 50 ms hue timer. Disabling it stops the timer and forgets held notes.
     */
    public void setRandomColorMode(boolean enabled) {
        // If switching to random color mode while in backlight mode
        if (isBacklightMode(currentMode)) {
            // Turn off all backlight
            setAllLEDs(Color.BLACK);
        }
        
        // Проста логіка: Random Color - це просто прапорець, що змінює режим відтворення КНОПОК
        randomColorMode = enabled;
        if (enabled) {
            // Reset to default mode when enabling random color, but preserve backlightRandomColor flag
            currentMode = "DEFAULT";
            setBacklightMode(false);
            
            // Очищаємо всі LED при увімкненні Random Color
            clearLEDs();
            
            startRandomColorCycleTimer();
        } else {
            stopRandomColorCycleTimer();
            // Clear all active random notes when disabling random color mode
            synchronized (activeRandomNotes) {
                activeRandomNotes.clear();
            }
        }
    }
    
    public Color getCurrentColor() {
        return currentColor;
    }
    
    /**
     * Stores the slider as 0..1, for example 50 → 0.5. Under the arduino lock it repaints
     * backlight or the find-mode pattern. Other modes pick up the new value on their next frame or
     * key press.
     */
    public void setBrightness(int percent) {
        synchronized (arduino) {
            this.brightness = percent / 100f;
            
            if (backlightMode || isBacklightMode(currentMode)) {
                setAllLEDs(currentColor);
                return;
            }
            
            if (isNoteFindingMode || chordFindMode) {
                if (currentScaleNotes != null) {
                    Color[] ledStates = new Color[getMaxLEDsForKeyboardSize(keyboardSize)];
                    Arrays.fill(ledStates, Color.BLACK);
                    
                    for (int note = startNote; note < startNote + keyboardSize; note++) {
                        // Notes are indexed directly into the 128-entry array marked by findScale
                        // or findChord.
                        if (currentScaleNotes[note] == 1) {
                            int ledIndex = calculateLedIndex(note);
                            
                            Color color;
                            float noteBrightness;
                            
                            if (chordFindMode) {
                                // Для режиму пошуку акордів
                                boolean isRoot = (note % 12 == rootNote);
                                color = isRoot ? rootNoteColor : chordNoteColor;
                                noteBrightness = isRoot ? rootNoteBrightness : chordNoteBrightness;
                            } else {
                                // Для режиму пошуку нот та гам
                                boolean isRoot = (note % 12 == currentRootNote);
                                color = isRoot ? baseNoteColor : scaleNoteColor;
                                noteBrightness = isRoot ? rootNoteBrightness : scaleBrightness;
                            }
                            
                            // As in findScale and findChord, the slider scales the note's level.
                            ledStates[ledIndex] = applyBrightness(color, noteBrightness * brightness);
                        }
                    }
                    
                    arduino.sendLEDData(ledStates);
                }
            }
        }
    }
    
    /**
     * Clears the strip first, then sets plain colour play with random and backlight both off.
     */
    public void setColor(Color color) {
        // First clear all LEDs
        clearLEDs();
        
        // Reset any backlight mode
        if (isBacklightMode(currentMode)) {
            currentMode = "DEFAULT";
        }
        
        // Then set the new color
        this.currentColor = color;
        this.currentMode = "DEFAULT";
        this.randomColorMode = false;  // Explicitly disable random color mode
        this.backlightMode = false;    // Explicitly disable backlight mode
    }
    
    /**
     * Fills the strip for the current strip length. Callers pass the raw colour, because the
     * slider is applied here.
     */
    private void setAllLEDs(Color color) {
        synchronized (arduino) {
            Color adjustedColor = applyBrightness(color);
            Color[] ledStates = new Color[getLedCount()];
            Arrays.fill(ledStates, adjustedColor);
            arduino.sendLEDData(ledStates);
        }
    }
    
    public void setRainbowSpeed(int speed) {
        this.rainbowSpeed = speed;
    }
    
    public void setRainbowReverse(boolean reverse) {
        this.rainbowReverse = reverse;
    }
    
    public void setSunshineSpeed(int speed) {
        this.sunshineSpeed = speed;
    }
    
    /**
     * Runs on each 20 ms timer tick but only advances after the speed-based delay. Speed 100 gives
     * 60 - 55 = 5 ms and speed 0 gives 60 ms, so the tick rate caps the fastest speed at one step
     * per 20 ms.
     */
    private void updateRainbow() {
        int stripLength = getLedCount();
        Color[] colors = new Color[stripLength];
        long currentTime = System.currentTimeMillis();
        
        // Map speed from 0-100 to 60-5ms delay (higher speed = lower delay)
        int delay = 60 - (rainbowSpeed * 55 / 100);
        
        if (currentTime - lastUpdate >= delay) {
            // Update the base hue for animation
            float hueStep = 0.01f; // Small step for smooth transitions
            if (rainbowReverse) {
                rainbowHue = (rainbowHue + hueStep) % 1.0f;
            } else {
                // Java's % keeps the sign, so -0.01 % 1.0 stays negative. The next line wraps it
                // back to 1.0.
                rainbowHue = (rainbowHue - hueStep) % 1.0f;
            }
            
            // Wrap negative hue back to the top of the range
            if (rainbowHue < 0) rainbowHue = 1.0f;
            
            // Generate colors for each LED
            for (int i = 0; i < stripLength; i++) {
                // Calculate hue offset based on LED position
                float hueOffset = i * 0.01f;
                
                // Add offsets to base rainbowHue
                float adjustedHue = (rainbowHue + hueOffset);
                
                // Ensure adjustedHue stays in 0-1 range
                while (adjustedHue < 0) adjustedHue += 1.0f;
                while (adjustedHue > 1.0f) adjustedHue -= 1.0f;
                
                // Slider brightness goes directly into HSB brightness here.
                colors[i] = Color.getHSBColor(adjustedHue, 1.0f, brightness);
            }
            
            arduino.sendLEDData(colors);
            lastUpdate = currentTime;
        }
    }
    
    private void updateSunshine() {
        int stripLength = getLedCount();
        Color[] colors = new Color[stripLength];
        long currentTime = System.currentTimeMillis();
        
        // Map speed from 0-100 to 60-5ms delay (higher speed = lower delay)
        int delay = 60 - (sunshineSpeed * 55 / 100);
        
        if (currentTime - lastSunshineUpdate >= delay) {
            // Плавно змінюємо sunshineHue для переміщення кольорів
            float hueStep = 0.01f;
            // The step sign is opposite to Rainbow: reverse adds here, and in Rainbow reverse also
            // adds, so both modes move the same way for the same flag.
            sunshineHue = (sunshineHue + (sunshineReverse ? hueStep : -hueStep)) % 1.0f;
            
            // Забезпечуємо, щоб sunshineHue оставался в діапазоні 0-1
            if (sunshineHue < 0) sunshineHue = 1.0f;
            
            for (int i = 0; i < stripLength; i++) {
                // Вычисляем смещение по цвету на основе позиции LED
                float hueOffset = i * 0.01f;
                
                // Вычисляем текущий цвет с учётом смещения
                float adjustedHue = (sunshineHue + hueOffset);
                
                // Забезпечуємо, щоб adjustedHue залишався в діапазоні 0-1
                while (adjustedHue < 0) adjustedHue += 1.0f;
                while (adjustedHue > 1.0f) adjustedHue -= 1.0f;
                
                // Вычисляем смешение между двумя выбранными цветами
                float blendFactor = (float) (Math.sin(adjustedHue * Math.PI * 2) + 1) / 2;
                
                // Смешиваем два цвета в зависимости от позиции
                Color currentColor = blendColors(sunshineColor1, sunshineColor2, blendFactor);
                
                // Применяем текущий уровень яркости
                colors[i] = new Color(
                    (int)(currentColor.getRed() * brightness),
                    (int)(currentColor.getGreen() * brightness),
                    (int)(currentColor.getBlue() * brightness)
                );
            }
            
            // Якщо sunshineShowPlayedNotes увімкнено, застосовуємо кольори натиснених нот
            if (sunshineShowPlayedNotes) {
                preserveSunshinePressedNotes(colors);
            }
            
            arduino.sendLEDData(colors);
            lastSunshineUpdate = currentTime;
        }
    }
    
    /**
     * Any earlier timer is stopped before being replaced, so repeated enables never leave two
     * timers repainting.
     */
    private void startRandomColorCycleTimer() {
        if (randomColorCycleTimer != null) {
            randomColorCycleTimer.stop();
        }
        randomColorCycleTimer = new Timer(RANDOM_COLOR_CYCLE_DELAY_MS, e -> updateRandomColorCycle());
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
        // A Swing Timer repeats by default, so this one keeps cycling without an explicit
        // setRepeats.
        backlightRandomColorCycleTimer = new Timer(RANDOM_COLOR_CYCLE_DELAY_MS, e -> updateBacklightRandomColorCycle());
        backlightRandomColorCycleTimer.start();
    }
    
    private void stopBacklightRandomColorCycleTimer() {
        if (backlightRandomColorCycleTimer != null) {
            backlightRandomColorCycleTimer.stop();
            backlightRandomColorCycleTimer = null;
        }
    }
    
    // Метод для плавної циклічної зміни кольорів нот в Backlight Random Color режимі
    private void updateBacklightRandomColorCycle() {
        if (!backlightRandomColor || !backlightMode) {
            return;
        }
        
        synchronized (activeBacklightRandomNotes) {
            if (activeBacklightRandomNotes.isEmpty()) {
                return; // Немає активних нот, нічого не робимо
            }
            
            // Для кожної активної ноти циклічно змінюємо колір, зберігаючи базовий колір
            ArrayList<Integer> ledIndices = new ArrayList<>(activeBacklightRandomNotes.keySet());
            for (int i = 0; i < ledIndices.size(); i++) {
                int ledIndex = ledIndices.get(i);
                NoteColorInfo noteInfo = activeBacklightRandomNotes.get(ledIndex);
                
                if (noteInfo == null) {
                    continue;
                }
                
                // Плавно змінюємо відтінок для циклічного ефекту, зберігаючи базову яскравість=1.0
                float newHue = (noteInfo.hue + HUE_INCREMENT_PER_UPDATE) % 1.0f;
                noteInfo.hue = newHue;
                
                // Створюємо колір з оновленим відтінком, зберігаючи базову яскравість=1.0 для случайного цвета
                float brightness = 1.0f;
                Color cycledColor = Color.getHSBColor(newHue, noteInfo.saturation, brightness);
                
                // Яскравість нот у Backlight режимі трохи підвищена (+15%)
                float brighterBrightness = Math.min(1.0f, this.brightness + 0.15f);
                Color adjustedColor = applyBrightness(cycledColor, brighterBrightness);
                arduino.sendLEDData(ledIndex, adjustedColor);
            }
        }
    }
    
    // Метод для плавної циклічної зміни кольорів активних нот в Random Color режимі
    private void updateRandomColorCycle() {
        // The timer keeps firing after random mode turns off, and it does nothing until stopped.
        if (!randomColorMode) {
            return; // Не активний Random Color режим
        }
        
        if (arduino == null) {
            return; // Arduino не підключена
        }
        
        synchronized (activeRandomNotes) {
            if (activeRandomNotes.isEmpty()) {
                return; // Немає активних нот, нічого не робимо
            }
            
            System.out.println("DEBUG: updateRandomColorCycle called, active notes: " + activeRandomNotes.size());
            
            // Для кожної активної ноти циклічно змінюємо колір, зберігаючи базовий колір
            ArrayList<Integer> ledIndices = new ArrayList<>(activeRandomNotes.keySet());
            for (int i = 0; i < ledIndices.size(); i++) {
                int ledIndex = ledIndices.get(i);
                NoteColorInfo noteInfo = activeRandomNotes.get(ledIndex);
                
                if (noteInfo == null) {
                    continue;
                }
                
                // Плавно змінюємо відтінок для циклічного ефекту, зберігаючи базову яскравість=1.0
                float newHue = (noteInfo.hue + HUE_INCREMENT_PER_UPDATE) % 1.0f;
                noteInfo.hue = newHue;
                
                // Створюємо колір з оновленим відтінком, зберігаючи базову яскравість=1.0 для случайного цвета
                float brightness = 1.0f;
                Color cycledColor = Color.getHSBColor(newHue, noteInfo.saturation, brightness);
                Color adjustedColor = applyBrightness(cycledColor); // applyBrightness множить на brightness
                arduino.sendLEDData(ledIndex, adjustedColor);
            }
        }
    }
    
    /**
     * Linear mix. A factor of 0 gives color1 and 1 gives color2, and 0.7 weights color2 at 70 %.
     */
    private Color blendColors(Color color1, Color color2, float blendFactor) {
        int r = (int)(color1.getRed() * (1 - blendFactor) + color2.getRed() * blendFactor);
        int g = (int)(color1.getGreen() * (1 - blendFactor) + color2.getGreen() * blendFactor);
        int b = (int)(color1.getBlue() * (1 - blendFactor) + color2.getBlue() * blendFactor);
        return new Color(r, g, b);
    }

    
    /**
     * Each key press gets its own short-lived thread, so overlapping presses animate
     * independently. The radius is velocity / 12, at least 1, so velocity 127 reaches 10 LEDs each
     * side. LED indices beyond the strip are passed through as they are.
     */
    private void createNuclearEffect(int centerLed, int velocity) {
        Thread animationThread = new Thread(() -> {
            try {
                // Map velocity to explosion radius
                int maxRadius = Math.max(1, velocity / 12);
                
                // Flash white in the center
                Color brightFlash = applyBrightness(Color.WHITE);
                arduino.sendLEDData(centerLed, brightFlash);
                
                // Explosion animation
                for (int radius = 1; radius <= maxRadius; radius++) {
                    // Calculate color fade based on radius
                    Color baseColor;
                    // The inner third of the radius is orange, the middle third red-orange and the
                    // outer third dark red. With maxRadius 10, integer maths gives bands 1..3,
                    // 4..6 and 7..10.
                    if (radius <= maxRadius / 3) {
                        baseColor = new Color(255, 128, 0); // Bright orange
                    } else if (radius <= maxRadius * 2/3) {
                        baseColor = new Color(255, 64, 0);  // Red-orange
                    } else {
                        baseColor = new Color(255, 32, 0);  // Dark red
                    }
                    Color explosionColor = applyBrightness(baseColor);
                    
                    // Apply color to LEDs in expanding radius
                    for (int i = 1; i <= radius; i++) {
                        arduino.sendLEDData(centerLed + i, explosionColor);
                        arduino.sendLEDData(centerLed - i, explosionColor);
                    }
                    
                    Thread.sleep(5); // Quick expansion
                }
                
                // Hold at maximum radius briefly
                Thread.sleep(100);
                
                // Fade out
                for (int i = maxRadius; i >= 0; i--) {
                    // Each fade step blanks everything within the current radius, so the blackout
                    // shrinks inward over about 30 ms per ring.
                    for (int j = i; j >= 0; j--) {
                        arduino.sendLEDData(centerLed + j, Color.BLACK);
                        arduino.sendLEDData(centerLed - j, Color.BLACK);
                    }
                    Thread.sleep(30); // Slower fade
                }
                
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        animationThread.start();
    }
    
    private void createBoltEffect(int centerLed, int velocity) {
        Thread animationThread = new Thread(() -> {
            try {
                // Map velocity to bolt length
                int maxRadius = Math.max(1, velocity / 16);
                
                // Flash white in the center
                Color lightningColor = new Color(200, 200, 255);  // Light blueish white
                arduino.sendLEDData(centerLed, applyBrightness(lightningColor));
                
                // Lightning strike animation - two quick flashes
                for (int flash = 0; flash < 2; flash++) {
                    // Expand from center
                    for (int i = 1; i <= maxRadius; i++) {
                        Color boltColor = new Color(100, 100, 255);  // Blue lightning
                        arduino.sendLEDData(centerLed + i, applyBrightness(boltColor));
                        arduino.sendLEDData(centerLed - i, applyBrightness(boltColor));
                    }
                    
                    Thread.sleep(30); // Quick flash duration
                    
                    // Fade down the bolt
                    for (int i = maxRadius; i >= 1; i--) {
                        arduino.sendLEDData(centerLed + i, Color.BLACK);
                        arduino.sendLEDData(centerLed - i, Color.BLACK);
                    }
                    
                    Thread.sleep(20); // Brief pause between flashes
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
     * Stops any running animation before starting the next one. join waits at most 100 ms, so an
     * old thread that ignores the interrupt may still send a frame briefly. The new thread resets
     * isRunning to false when its task returns or throws.
     */
    private void startAnimation(Runnable animationTask) {
        // Останавливаем текущую анимацию, если она есть
        if (animationThread != null) {
            isRunning = false;
            animationThread.interrupt();
            try {
                animationThread.join(THREAD_JOIN_TIMEOUT_MS); // Ждем завершения текущей анимации
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        
        // Запускаем новую анимацию в отдельном потоке с высоким приоритетом
        isRunning = true;
        animationThread = new Thread(() -> {
            try {
                animationTask.run();
            } finally {
                isRunning = false;
            }
        });
        // Animation frames are paced with sleep, and top priority keeps them regular under load.
        animationThread.setPriority(Thread.MAX_PRIORITY);
        animationThread.start();
    }
    
    /**
     * Stacks falling single-LED pieces from the far end toward LED 0. Two equal colours landing
     * together blink, are removed, and the stack shifts. The loop ends when the stack reaches the
     * start, the mode changes or isRunning clears.
     */
    private void handleTetrisAnimation() {
        if (!isRunning) return;
        
        int stripLength = getLedCount();
        Color[] ledStates = new Color[stripLength];
        Arrays.fill(ledStates, Color.BLACK);
        
        int endPosition = stripLength - 1;
        Color lastColor = null;
        int colorIndex = 0;
        int pieceCount = 0;
        
        // 10 vibrant Tetris colors
        Color[] tetrisColors = {
            new Color(255, 0, 0),     // Bright red
            new Color(0, 255, 0),     // Bright green
            new Color(0, 0, 255),     // Bright blue
            new Color(255, 140, 0),   // Bright orange
            new Color(255, 140, 0),   // Bright orange (weighted for more orange L pieces)
            new Color(255, 0, 255),   // Bright fuchsia
            new Color(255, 255, 0),   // Bright yellow
            new Color(255, 255, 0),   // Bright yellow (weighted for more yellow O pieces)
            new Color(255, 255, 0),   // Bright yellow (weighted for more yellow O pieces)
            new Color(128, 0, 128)    // Purple
        };
        
        while (isRunning && currentMode.equals("TETRIS") && endPosition > 0) {
            pieceCount++;
            boolean hasMatch = false;
            
            // Check if next position exists and matches the last color
            if (endPosition < stripLength - 1) {
                hasMatch = (lastColor != null && ledStates[endPosition].equals(ledStates[endPosition + 1]));
            }
            
            // Determine the color for the current piece
            Color currentColor;
            // Every 5th and 6th piece repeats the last colour, which makes matches frequent.
            if ((pieceCount % 5 == 0 || pieceCount % 6 == 0) && lastColor != null) {
                // Make the last color appear more frequently (every 5th and 6th piece)
                currentColor = lastColor;
            } else if (hasMatch) {
                // Reuse the last color if there's a potential match
                currentColor = lastColor;
            } else {
                // Normal color cycling
                currentColor = tetrisColors[colorIndex];
                colorIndex = (colorIndex + 1) % tetrisColors.length;
            }
            
            // Animate the block falling
            for (int position = 0; position <= endPosition; position++) {
                ledStates[position] = applyBrightness(currentColor);
                if (position > 0) {
                    ledStates[position - 1] = Color.BLACK;
                }
                arduino.sendLEDData(ledStates);
                
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            
            // Check if we have two matching colors
            if (lastColor != null && lastColor.equals(currentColor)) {
                try {
                    // Blink the matching pieces
                    for (int flash = 0; flash < 5; flash++) {
                        ledStates[endPosition] = applyBrightness(currentColor, 1.0f);
                        // endPosition + 1 is the previously placed piece, since placement
                        // decrements endPosition.
                        ledStates[endPosition + 1] = applyBrightness(currentColor, 1.0f);
                        arduino.sendLEDData(ledStates);
                        Thread.sleep(80); // Fast blink for bright
                        
                        ledStates[endPosition] = applyBrightness(currentColor, 0.2f);
                        ledStates[endPosition + 1] = applyBrightness(currentColor, 0.2f);
                        arduino.sendLEDData(ledStates);
                        Thread.sleep(80); // Fast blink for dim
                    }
                    
                    // Remove the matched pieces and shift
                    ledStates[endPosition] = Color.BLACK;
                    ledStates[endPosition + 1] = Color.BLACK;
                    
                    // Shift all LEDs up by 2 positions
                    for (int i = endPosition - 1; i >= 0; i--) {
                        ledStates[i + 2] = ledStates[i];
                    }
                    ledStates[0] = Color.BLACK;
                    ledStates[1] = Color.BLACK;
                    arduino.sendLEDData(ledStates);
                    
                    // Reset for next piece
                    lastColor = null;
                    endPosition += 1; // Adjusted because we shifted
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            } else {
                // Place the new piece without shift
                ledStates[endPosition] = applyBrightness(currentColor);
                lastColor = currentColor;
                endPosition--;
            }
            
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
    
    public void setSunshineReverse(boolean reverse) {
        this.sunshineReverse = reverse;
    }
    
    public void setSunshineShowPlayedNotes(boolean show) {
        this.sunshineShowPlayedNotes = show;
        // Якщо вимикаємо показ нот, очисти список відтворених нот
        if (!show) {
            synchronized (sunshinePressedNotes) {
                sunshinePressedNotes.clear();
            }
        }
    }
    
    public void setSunshineNoteColor(Color color) {
        this.sunshineNoteColor = color;
    }
    
    public void setAuroraShowPlayedNotes(boolean show) {
        this.auroraShowPlayedNotes = show;
        // Якщо вимикаємо показ нот, очисти список відтворених нот
        if (!show) {
            synchronized (auroraPressedNotes) {
                auroraPressedNotes.clear();
            }
        }
    }
    
    public void setAuroraNoteColor(Color color) {
        this.auroraNoteColor = color;
    }
    
    public Color getSunshineNoteColor() {
        return sunshineNoteColor;
    }
    
    /**
     * Returns the slider as 0..200, so 0.25 reads back as 50.
     */
    public float getBrightness() {
        return brightness * 200.0f; // Convert to 0-200 range for GUI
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
    
    // Aurora color getters and setters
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
     * Clamped to 0..1. This multiplies the slider brightness in each aurora frame.
     */
    public void setAuroraBrightness(float brightness) {
        this.auroraBrightness = Math.max(0.0f, Math.min(1.0f, brightness));
    }
    
    public float getAuroraBrightness() {
        return auroraBrightness;
    }
    
    /**
     * Runs three phases in the same thread: a 1 s fade-in (50 steps of 0.02 at 20 ms), steady
     * waves, then a fade-out of the same length. The fade-out runs even after the mode changes,
     * because its loop only tests masterFade.
     */
    private void handleAuroraAnimation() {
        if (!isRunning) return;
        
        int stripLength = getLedCount();
        
        // Aurora waves positions and speeds
        float[] positions = new float[4];  // One for each color wave
        // Four waves move at 0.3 to 0.6 LEDs per frame. At 20 ms per frame, the fastest crosses 61
        // LEDs in about 2 s.
        float[] speeds = {0.3f, 0.4f, 0.5f, 0.6f};
        float masterFade = 0.0f;
        
        // Fade in from black
        while (isRunning && currentMode.equals("AURORA") && masterFade < 1.0f) {
            masterFade += 0.02f;
            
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
        
        // Fade out to black
        while (masterFade > 0.0f) {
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
    
    private void renderAuroraFrame(int stripLength, float[] positions, float[] speeds, Color[] auroraColors, float masterFade) {
        Color[] colors = new Color[stripLength];
        Arrays.fill(colors, Color.BLACK);
        
        // Update positions and render each wave
        for (int wave = 0; wave < positions.length; wave++) {
            // Update position
            positions[wave] += speeds[wave];
            if (positions[wave] >= stripLength) {
                positions[wave] = 0;
            }
            
            // Render this wave
            for (int i = 0; i < stripLength; i++) {
                // Calculate distance with wrapping
                float directDistance = Math.abs(i - positions[wave]);
                float wrapDistance1 = Math.abs(i - (positions[wave] + stripLength));
                float wrapDistance2 = Math.abs(i - (positions[wave] - stripLength));
                
                // Use shortest distance
                float distance = Math.min(directDistance, Math.min(wrapDistance1, wrapDistance2));
                
                // Apply wave effect
                float maxDistance = 30.0f;
                if (distance < maxDistance) {
                    // Smooth cosine falloff
                    float intensity = (float)(0.5 + 0.5 * Math.cos((distance / maxDistance) * Math.PI));
                    
                    // Apply smooth start/end
                    float wrapFade = 1.0f;
                    // Within 30 LEDs of either end the whole wave dims, reaching 0 at the ends, so
                    // the jump back to position 0 is not visible.
                    if (positions[wave] < maxDistance || positions[wave] > stripLength - maxDistance) {
                        float wrapPosition = (positions[wave] < maxDistance) ? positions[wave] : (stripLength - positions[wave]);
                        wrapFade = wrapPosition / maxDistance;
                        wrapFade = (float)(0.5 + 0.5 * Math.cos((1.0f - wrapFade) * Math.PI));
                    }
                    
                    // Apply combined fading
                    intensity = intensity * wrapFade * masterFade;
                    
                    // Mix with base color
                    Color waveColor = auroraColors[wave];
                    
                    // If there's already something there, mix it
                    if (colors[i] != null && !colors[i].equals(Color.BLACK)) {
                        // Overlapping waves add per channel and clip at 255.
                        int r = Math.min(255, Math.max(0, colors[i].getRed() + (int)(waveColor.getRed() * intensity)));
                        int g = Math.min(255, Math.max(0, colors[i].getGreen() + (int)(waveColor.getGreen() * intensity)));
                        int b = Math.min(255, Math.max(0, colors[i].getBlue() + (int)(waveColor.getBlue() * intensity)));
                        colors[i] = new Color(r, g, b);
                    } else {
                        // Otherwise just set it
                        int r = Math.min(255, Math.max(0, (int)(waveColor.getRed() * intensity)));
                        int g = Math.min(255, Math.max(0, (int)(waveColor.getGreen() * intensity)));
                        int b = Math.min(255, Math.max(0, (int)(waveColor.getBlue() * intensity)));
                        colors[i] = new Color(r, g, b);
                    }
                }
            }
        }
        
        // Apply master brightness and fade
        for (int i = 0; i < stripLength; i++) {
            if (colors[i] != null && !colors[i].equals(Color.BLACK)) {
                // Three factors multiply here. At aurora 0.3, slider 0.25 and full fade, a channel
                // of 255 becomes (int)(255 * 0.075) = 19.
                float finalBrightness = auroraBrightness * brightness * masterFade;
                colors[i] = new Color(
                    (int)(colors[i].getRed() * finalBrightness),
                    (int)(colors[i].getGreen() * finalBrightness),
                    (int)(colors[i].getBlue() * finalBrightness)
                );
            } else {
                colors[i] = Color.BLACK;
            }
        }
        
        // Якщо auroraShowPlayedNotes увімкнено, застосовуємо кольори натиснених нот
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
        this.fireHotness = Math.max(0.0f, Math.min(1.0f, hotness));
    }
    
    public void setRandomFireColor(boolean random) {
        this.randomFireColor = random;
    }

    /**
     * A simple heat model. Each frame it cools every cell by a random amount, averages each cell
     * with its neighbours, adds a few sparks, and maps heat to colour.
     */
    private void handleFireAnimation() {
        if (!isRunning) return;
        
        int stripLength = getLedCount();
        Random random = new Random();
        
        // Параметри для контролю розповсюдження вогню
        // Більше базове охолодження = швидше зникає вогонь
        float[] heat = new float[stripLength];
        
        while (isRunning && currentMode.equals("FIRE")) {
            // Очищаємо відтворені ноти для вогню
            cleanupFireReleasedNotes();
            
            // Крок 1: Охолоджуємо весь вогонь (базове зменшення)
            for (int i = 0; i < stripLength; i++) {
                // Cooling is at most 0.12 * (1 - hotness) per frame. At hotness 0.7 that is up to
                // 0.036. At hotness 1.0 the fire never cools, and only averaging spreads it.
                float cooldown = random.nextFloat() * (0.12f * (1.0f - fireHotness));
                heat[i] = Math.max(0, heat[i] - cooldown);
            }
            
            // Крок 2: Розповсюджуємо тепло лише на сусідів
            float[] newHeat = heat.clone();
            // The end cells are left out of the averaging, so they only cool and spark.
            for (int i = 1; i < stripLength - 1; i++) {
                // Плавне розподілення - вогонь тягнеться лише до своїх наближених сусідів
                newHeat[i] = (heat[i-1] + heat[i] + heat[i+1]) / 3.0f;
            }
            heat = newHeat;
            
            // Крок 3: Створюємо нові іскри
            for (int i = 0; i < 7; i++) { // Обмежена кількість нових іскор
                if (random.nextFloat() < 0.4f * fireHotness) { // Регулюємо через параметр
                    int sparkPos = random.nextInt(stripLength);
                    heat[sparkPos] = 0.7f * fireHotness + random.nextFloat() * 0.3f;
                }
            }
            
            // Перетворюємо значення heat на кольори
            Color[] colors = new Color[stripLength];
            for (int i = 0; i < stripLength; i++) {
                float temperature = heat[i];
                
                if (randomFireColor) {
                    // Випадковий відтінок вогню
                    float hue = random.nextFloat() * 0.1f; // 0-0.1 це червоний до оранжевого
                    float saturation = 0.8f + random.nextFloat() * 0.2f;
                    // Heat becomes the HSB brightness, and the hue stays in the red-to-orange band
                    // 0..0.1.
                    colors[i] = Color.getHSBColor(hue, saturation, temperature);
                } else {
                    // Вибраний колір, масштабований температурою
                    float r = (fireColor.getRed() / 255.0f) * temperature;
                    float g = (fireColor.getGreen() / 255.0f) * temperature;
                    float b = (fireColor.getBlue() / 255.0f) * temperature;
                    // The float Color constructor needs 0..1 per channel. Heat never exceeds 1.0,
                    // because sparks peak at 0.7 + 0.3 and averaging never raises the maximum, and
                    // min() holds the bound anyway.
                    colors[i] = new Color(
                        Math.min(1.0f, r),
                        Math.min(1.0f, g),
                        Math.min(1.0f, b)
                    );
                }
                colors[i] = applyBrightness(colors[i]);
            }
            
            // Зберігаємо нажаті ноти для вогню
            preserveFirePressedNotes(colors);
            arduino.sendLEDData(colors);
            
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Opposing bolts start near each end. When they meet they make an explosion and debris. A new
     * pair starts every 120 frames, about 2.4 s at 20 ms.
     */
    private void handleStarWarsAnimation() {
        if (!isRunning) return;
        
        int stripLength = getLedCount();
        Random random = new Random();
        
        // Spell colors
        Color[] spellColors = {
            new Color(255, 0, 0),      // Red (lightsaber)
            new Color(0, 255, 0),      // Green (lightning)
            new Color(0, 0, 255),      // Blue (ice)
            new Color(255, 215, 0),    // Gold (force)
            new Color(148, 0, 211),    // Purple (dark side)
            new Color(255, 165, 0),    // Orange (fire)
            new Color(0, 255, 255),    // Cyan (plasma)
            new Color(255, 20, 147),   // Pink (emotion)
        };
        
        // Active spell projectiles
        ArrayList<SpellTrail> activeTrails = new ArrayList<>();
        ArrayList<Explosion> explosions = new ArrayList<>();
        ArrayList<SpellDebris> debrisList = new ArrayList<>();
        
        // Start first duel
        createSpellDuel(stripLength, spellColors, activeTrails, random);
        
        int frameCount = 0;
        
        while (isRunning && currentMode.equals("STARWARS")) {
            try {
                Color[] colors = new Color[stripLength];
                Arrays.fill(colors, Color.BLACK);
                
                frameCount++;
                
                // Create new duel every 120 frames for continuous action
                if (frameCount % 120 == 0) {
                    createSpellDuel(stripLength, spellColors, activeTrails, random);
                }
                
                // Update spell trails
                updateSpellTrails(activeTrails, colors, stripLength, random);
                
                // Check for collisions and create explosions
                checkSpellCollisions(activeTrails, debrisList, explosions, stripLength, random);
                
                // Update and render explosions
                updateExplosions(explosions, colors, stripLength, random);
                
                // Update and render debris
                updateSpellDebris(debrisList, colors, stripLength);
                
                // Add ambient energy field (sparks)
                addAmbientEnergyField(colors, stripLength, frameCount);
                
                arduino.sendLEDData(colors);
                Thread.sleep(20); // Fast animation for intense action
                
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }
    
    // Inner class for spell trails (laser beams)
    private class SpellTrail {
        float position;
        float speed;
        Color color;
        float intensity;
        int life;
        int maxLife;
        boolean direction;  // true = left to right, false = right to left
        
        SpellTrail(float startPos, float speed, Color color, boolean direction) {
            this.position = startPos;
            this.speed = speed;
            this.color = color;
            this.intensity = 1.0f;
            this.direction = direction;
            // Lifetime is 80..119 frames, and intensity fades linearly to 0 over it.
            this.maxLife = 80 + (int)(Math.random() * 40);
            this.life = maxLife;
        }
        
        void update() {
            position += direction ? speed : -speed;
            life--;
            intensity = (float)life / maxLife;
        }
        
        boolean isAlive() {
            return life > 0 && intensity > 0;
        }
    }
    
    // Inner class for explosions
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
            // The radius grows by 2 LEDs each frame for 30 frames, up to 60 LEDs.
            radius += 2;
            intensity = (float)life / maxLife;
        }
        
        boolean isAlive() {
            return life > 0 && intensity > 0;
        }
    }
    
    // Inner class for spell debris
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
            this.maxLife = 25 + (int)(Math.random() * 15);
            this.life = maxLife;
        }
        
        void update() {
            position += direction * speed;
            // Fade falls by 12 % per frame. Debris disappears at fade 0.01 (after about 36 frames)
            // or at its 25..39-frame life, whichever comes first.
            fade *= 0.88f;
            life--;
        }
        
        boolean isAlive() {
            return life > 0 && fade > 0.01f;
        }
    }
    
    // Helper methods for Star Wars animation
    private void createSpellDuel(int stripLength, Color[] spellColors, ArrayList<SpellTrail> trails, Random random) {
        // Create two opposing spells
        Color leftSpell = spellColors[random.nextInt(spellColors.length)];
        Color rightSpell = spellColors[random.nextInt(spellColors.length)];
        
        float leftStart = random.nextFloat() * 10;
        float rightStart = stripLength - 1 - random.nextFloat() * 10;
        
        trails.add(new SpellTrail(leftStart, 0.8f + random.nextFloat() * 0.4f, leftSpell, true));
        trails.add(new SpellTrail(rightStart, 0.8f + random.nextFloat() * 0.4f, rightSpell, false));
    }
    
    private void updateSpellTrails(ArrayList<SpellTrail> trails, Color[] colors, int stripLength, Random random) {
        for (int i = trails.size() - 1; i >= 0; i--) {
            SpellTrail trail = trails.get(i);
            trail.update();
            
            if (trail.isAlive()) {
                // Render trail with glow effect
                int centerPos = (int)trail.position;
                int glowRange = 3;
                
                for (int j = -glowRange; j <= glowRange; j++) {
                    int pos = centerPos + j;
                    if (pos >= 0 && pos < stripLength) {
                        float distance = Math.abs(j);
                        float glowIntensity = (1.0f - (distance / (glowRange + 1))) * trail.intensity;
                        
                        Color existingColor = colors[pos];
                        Color trailColor = new Color(
                            (int)(trail.color.getRed() * glowIntensity * brightness),
                            (int)(trail.color.getGreen() * glowIntensity * brightness),
                            (int)(trail.color.getBlue() * glowIntensity * brightness)
                        );
                        
                        if (existingColor != null && !existingColor.equals(Color.BLACK)) {
                            colors[pos] = blendColors(existingColor, trailColor, 0.7f);
                        } else {
                            colors[pos] = trailColor;
                        }
                    }
                }
            } else {
                trails.remove(i);
            }
        }
    }
    
    private void updateExplosions(ArrayList<Explosion> explosions, Color[] colors, int stripLength, Random random) {
        for (int i = explosions.size() - 1; i >= 0; i--) {
            Explosion explosion = explosions.get(i);
            explosion.update();
            
            if (explosion.isAlive()) {
                // Render expanding explosion
                for (int pos = 0; pos < stripLength; pos++) {
                    float distance = Math.abs(pos - explosion.center);
                    
                    if (distance <= explosion.radius) {
                        float intensity = (1.0f - (distance / explosion.radius)) * explosion.intensity * brightness;
                        
                        Color explosionColor = new Color(
                            (int)(explosion.color.getRed() * intensity),
                            (int)(explosion.color.getGreen() * intensity),
                            (int)(explosion.color.getBlue() * intensity)
                        );
                        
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
    
    private void checkSpellCollisions(ArrayList<SpellTrail> trails, ArrayList<SpellDebris> debrisList, 
                                    ArrayList<Explosion> explosions, int stripLength, Random random) {
        for (int i = 0; i < trails.size(); i++) {
            for (int j = i + 1; j < trails.size(); j++) {
                SpellTrail trail1 = trails.get(i);
                SpellTrail trail2 = trails.get(j);
                
                // Check if trails are moving toward each other and collide
                if (trail1.direction != trail2.direction && 
                    Math.abs(trail1.position - trail2.position) < 8) {
                    
                    float collisionPoint = (trail1.position + trail2.position) / 2;
                    
                    // Create explosion at collision point
                    Color explosionColor = blendColors(trail1.color, trail2.color, 0.5f);
                    explosions.add(new Explosion(collisionPoint, explosionColor));
                    
                    // Create debris particles
                    int debrisCount = 40 + random.nextInt(8);
                    for (int d = 0; d < debrisCount; d++) {
                        int direction = random.nextBoolean() ? -1 : 1;
                        float speed = 0.5f + random.nextFloat() * 1.2f;
                        // Debris hue is random but shifted by where the hit happened on the strip.
                        float hue = (random.nextFloat() + (collisionPoint / stripLength)) % 1.0f;
                        Color debrisColor = Color.getHSBColor(hue, 1.0f, 1.0f);
                        
                        debrisList.add(new SpellDebris(collisionPoint, direction, speed, debrisColor));
                    }
                    
                    // Remove collided trails
                    trails.remove(j);
                    trails.remove(i);
                    break;
                }
            }
        }
    }
    
    private void updateSpellDebris(ArrayList<SpellDebris> debrisList, Color[] colors, int stripLength) {
        for (int i = debrisList.size() - 1; i >= 0; i--) {
            SpellDebris debris = debrisList.get(i);
            debris.update();
            
            if (debris.isAlive()) {
                int pos = Math.round(debris.position);
                if (pos >= 0 && pos < stripLength) {
                    Color debrisColor = new Color(
                        (int)(debris.color.getRed() * debris.fade * brightness),
                        (int)(debris.color.getGreen() * debris.fade * brightness),
                        (int)(debris.color.getBlue() * debris.fade * brightness)
                    );
                    
                    Color existingColor = colors[pos];
                    if (existingColor != null && !existingColor.equals(Color.BLACK)) {
                        colors[pos] = blendColors(existingColor, debrisColor, 0.7f);
                    } else {
                        colors[pos] = debrisColor;
                    }
                }
            } else {
                debrisList.remove(i);
            }
        }
    }
    
    private void addAmbientEnergyField(Color[] colors, int stripLength, int frameCount) {
        // Adaptive ambient energy based on position - creates "energy field" effect
        for (int i = 0; i < stripLength; i++) {
            // A slow blue sine wave. Only its crests above 0.05 intensity are drawn, so at low
            // slider brightness the field disappears.
            float wave = (float)Math.sin(i * 0.1 + frameCount * 0.05);
            float intensity = (wave + 1.0f) * 0.1f * brightness;
            
            if (intensity > 0.05f) {
                Color ambientColor = new Color(
                    (int)(50 * intensity),
                    (int)(100 * intensity),
                    (int)(150 * intensity)
                );
                
                Color existingColor = colors[i];
                if (existingColor != null && !existingColor.equals(Color.BLACK)) {
                    colors[i] = blendColors(existingColor, ambientColor, 0.3f);
                } else {
                    colors[i] = ambientColor;
                }
            }
        }
    }
    
    public void setRainColor(Color color) {
        this.rainColor = color;
        // Кратко перезапускаємо режим Rain для застосування нового кольору
        if (currentMode.equals("RAIN")) {
            setMode(null); // Очищаємо поточний режим
            setMode("RAIN"); // Перезапускаємо режим з новим кольором
        }
    }
    
    /**
     * Each frame has a 40 % chance of adding 2-4 drops at random LEDs. A drop fades by 0.03..0.07
     * per 30 ms frame, so a drop starting at 1.0 and losing 0.05 per frame lasts about 20 frames.
     */
    private void handleRainAnimation() {
        if (!isRunning) return;
        
        int stripLength = getLedCount();
        Random random = new Random();
        
        ArrayList<Raindrop> raindrops = new ArrayList<>();
        Color[] colors = new Color[stripLength];
        
        // Constant raindrop generation
        while (isRunning && currentMode.equals("RAIN")) {
            // Очищаємо відтворені ноти для дощу
            cleanupRainReleasedNotes();
            
            // Add new raindrops
            if (random.nextFloat() < 0.4f) { // 40% шанс дощу
                int numNewDrops = random.nextInt(3) + 2; // 2-4 крапель
                for (int i = 0; i < numNewDrops; i++) {
                    int position = random.nextInt(stripLength);
                    float initialIntensity = 0.7f + random.nextFloat() * 0.3f;
                    float dropSpeed = 0.03f + random.nextFloat() * 0.04f;
                    raindrops.add(new Raindrop(position, initialIntensity, dropSpeed));
                }
            }
            
            // Clear all colors
            Arrays.fill(colors, Color.BLACK);
            
            // Update existing raindrops
            Iterator<Raindrop> iterator = raindrops.iterator();
            while (iterator.hasNext()) {
                Raindrop drop = iterator.next();
                drop.update();
                
                if (drop.intensity > 0) {
                    // Apply brightness with rain color
                    float finalIntensity = drop.intensity * brightness;
                    colors[drop.position] = applyBrightness(rainColor, finalIntensity);
                    
                    // When intensity becomes low, create splash effect
                    if (drop.intensity < 0.4f && !drop.hasSplashed) {
                        drop.hasSplashed = true;
                        
                        // Create splash effect
                        for (int i = -2; i <= 2; i++) {
                            int splashPos = drop.position + i;
                            if (splashPos >= 0 && splashPos < stripLength && splashPos != drop.position) {
                                // Brightness decreases with distance from center
                                float splashIntensity = drop.intensity * (1.0f - Math.abs(i) / 3.0f);
                                
                                // Check if there's already a color at this position
                                Color existingColor = colors[splashPos];
                                if (existingColor != null && !existingColor.equals(Color.BLACK)) {
                                    // Use the maximum value of existing color and new splash intensity
                                    splashIntensity = Math.max(splashIntensity, 
                                        Math.max(existingColor.getRed(), 
                                        Math.max(existingColor.getGreen(), 
                                        existingColor.getBlue())) / 255.0f);
                                }
                                
                                // Apply brightness to splash with rain color
                                float finalSplashIntensity = splashIntensity * brightness;
                                colors[splashPos] = applyBrightness(rainColor, finalSplashIntensity);
                            }
                        }
                    }
                } else {
                    iterator.remove();
                }
            }
            
            // Зберігаємо нажаті ноти для дощу
            preserveRainPressedNotes(colors);
            arduino.sendLEDData(colors);
            
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
    
    // Helper class for raindrops
    private class Raindrop {
        int position;
        float intensity;
        float speed;
        boolean hasSplashed;
        
        Raindrop(int position, float intensity, float speed) {
            this.position = position;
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
     * Takes a percentage, so 25 becomes 0.25.
     */
    public void setCometBrightness(int brightness) {
        this.cometBrightness = brightness / 100.0f;
    }
    
    public void setCometReverse(boolean reverse) {
        this.cometReverse = reverse;
    }
    
    public void setCometRandomStars(boolean enabled) {
        this.cometRandomStars = enabled;
    }
    
    /**
     * Comets start 15 LEDs off-strip on the entry side and move 2..3 LEDs per 30 ms frame. At most
     * 3 are on the strip at once.
     */
    private void handleCometAnimation() {
        if (!isRunning) return;
        
        int stripLength = getLedCount();
        ArrayList<CometEffect> comets = new ArrayList<>();
        Random random = new Random();
        
        // Add first comet
        comets.add(new CometEffect(cometReverse ? stripLength + 15 : -15, cometReverse));
        
        while (isRunning && currentMode.equals("COMET")) {
            Color[] colors = new Color[stripLength];
            Arrays.fill(colors, Color.BLACK);
            
            // Очищаємо відтворені ноти для Comet
            cleanupCometReleasedNotes();
            
            // Update comets with current brightness
            Iterator<CometEffect> iterator = comets.iterator();
            while (iterator.hasNext()) {
                CometEffect comet = iterator.next();
                // The shared reverse flag is copied every frame, so a direction change also turns
                // comets already in flight.
                comet.reverse = cometReverse; // Оновлюємо напрямок
                comet.update();
                
                int headPos = (int)comet.position;
                if (headPos >= 0 && headPos < stripLength) {
                    colors[headPos] = applyBrightness(cometColor, cometBrightness);
                }
                
                // Draw fading tail
                for (int i = 1; i <= comet.tailLength; i++) {
                    int tailPos = comet.reverse ? headPos + i : headPos - i;
                    if (tailPos >= 0 && tailPos < stripLength) {
                        float intensity = 1.0f - ((float)i / comet.tailLength);
                        colors[tailPos] = applyBrightness(cometColor, intensity * cometBrightness * 0.8f);
                    }
                }
                
                // Remove comet if it's off strip
                if ((!comet.reverse && headPos - comet.tailLength > stripLength) || 
                    (comet.reverse && headPos + comet.tailLength < -15)) {
                    iterator.remove();
                }
            }
            
            // Randomly add new comets
            if (random.nextFloat() < 0.01 && comets.size() < 3) {
                comets.add(new CometEffect(cometReverse ? stripLength + 15 : -15, cometReverse));
            }
            
            // Add stars with current brightness and color settings
            for (int i = 0; i < stripLength; i++) {
                // Stars only appear on dark LEDs, at 0.5 % per LED per frame. Each appears for one
                // frame at up to 30 % of the comet brightness.
                if (colors[i].equals(Color.BLACK) && random.nextFloat() < 0.005) {
                    float starIntensity = random.nextFloat() * 0.3f;
                    Color star;
                    if (cometRandomStars) {
                        // Random bright colors for stars
                        float hue = random.nextFloat();
                        float saturation = 0.8f + random.nextFloat() * 0.2f;
                        float brightness = 0.8f + random.nextFloat() * 0.2f;
                        star = Color.getHSBColor(hue, saturation, brightness);
                    } else {
                        star = starColor;
                    }
                    colors[i] = applyBrightness(star, starIntensity * cometBrightness);
                }
            }
            
            // Зберігаємо нажаті ноти для Comet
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
    
    private class CometEffect {
        float position;
        float speed;
        int tailLength;
        boolean reverse;
        
        CometEffect(float startPosition, boolean reverse) {
            this.position = startPosition;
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

    /**
     * Waves start 30 LEDs before the strip. A new wave starts once the newest one passes LED 60.
     * At speed 2.5 that is 90 / 2.5 = 36 frames, or 1.8 s at 50 ms per frame.
     */
    private void handleHeartbeatAnimation() {
        if (!isRunning) return;
        
        int stripLength = getLedCount();
        ArrayList<HeartbeatWave> waves = new ArrayList<>();
        
        // Додаємо першу хвилю
        waves.add(new HeartbeatWave(-30)); // Початкова позиція для початку
        
        while (isRunning && currentMode.equals("HEARTBEAT")) {
            Color[] colors = new Color[stripLength];
            // The background is 10 % of the slider brightness passed as HSB brightness. At slider
            // 0.25 that is 0.025.
            Arrays.fill(colors, applyBrightness(heartbeatBackground, 0.1f * brightness));
            
            // Оновлюємо всі хвилі
            Iterator<HeartbeatWave> iterator = waves.iterator();
            while (iterator.hasNext()) {
                HeartbeatWave wave = iterator.next();
                wave.update();
                
                // Малюємо хвилю
                for (int i = 0; i < stripLength; i++) {
                    float distance = Math.abs(i - wave.position);
                    if (distance < 15) { // Ширина хвилі
                        float intensity = wave.getIntensity(distance) * heartbeatIntensity * brightness;
                        colors[i] = blendColors(colors[i], fadeColor(heartbeatColor, intensity));
                    }
                }
                
                // Видаляємо хвилю, якщо вона вийшла за межі стрічки
                if (wave.position - 15 > stripLength) {
                    iterator.remove();
                }
            }
            
            // Додаємо нову хвилю з певним інтервалом
            if (waves.isEmpty() || waves.get(waves.size() - 1).position > 60) {
                waves.add(new HeartbeatWave(-30));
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

    private class HeartbeatWave {
        float position;
        float speed;
        
        HeartbeatWave(float startPosition) {
            position = startPosition;
            // Each wave reads the speed setting once, when it is created, so changes only affect
            // later waves.
            speed = heartbeatSpeed; // Використовуємо швидкість з налаштувань
        }
        
        void update() {
            position += speed;
        }
        
        /**
         * Profile by distance from the wave centre: 0.7 inside 3 LEDs, 1.0 from 3 to 5, 0.8 from 5
         * to 7, then a linear drop to 0 at 15.
         */
        float getIntensity(float distance) {
            // Створюємо ефект пульсу серця
            if (distance < 3) {
                return 0.7f;
            } else if (distance < 5) {
                return 1.0f; // Пік яскравості
            } else if (distance < 7) {
                return 0.8f; // Залишаємося в досить яскравому діапазоні
            } else {
                return 0.9f * (1 - distance / 15); // Плавне зменшення яскравості
            }
        }
    }

    // Helper method to blend colors
    private Color blendColors(Color c1, Color c2) {
        float alpha1 = c1.getAlpha() / 255.0f;
        float alpha2 = c2.getAlpha() / 255.0f;
        
        return new Color(
            Math.min(255, (int)(c1.getRed() * alpha1 + c2.getRed() * alpha2)),
            Math.min(255, (int)(c1.getGreen() * alpha1 + c2.getGreen() * alpha2)),
            Math.min(255, (int)(c1.getBlue() * alpha1 + c2.getBlue() * alpha2))
        );
    }

    public void setCoralColor(Color color) {
        this.coralColor = color;
    }

    private void handleCoralAnimation() {
        if (!isRunning) return;
        
        int stripLength = getLedCount();
        Random random = new Random();
        float[] sparkleIntensities = new float[stripLength];
        
        while (isRunning && currentMode.equals("CORAL")) {
            // Очищаємо відтворені ноти для коралів
            cleanupCoralReleasedNotes();
            
            // Створюємо базовий масив кольорів
            Color[] colors = new Color[stripLength];
            Arrays.fill(colors, Color.BLACK);
            
            // Для кожного LED
            for (int i = 0; i < stripLength; i++) {
                // Випадково запускаємо нове світіння
                if (random.nextFloat() < 0.02) { // ~2% шанс на новий спалах
                    // A new sparkle starts at 0.1..0.5 and decays by 5 % per frame. Falling from
                    // 0.5 to the 0.01 cutoff takes about 76 frames, about 2.3 s at 30 ms.
                    sparkleIntensities[i] = random.nextFloat() * 0.4f + 0.1f; // Зменшена яскравість для блідо-зеленого
                }
                
                // Зменшуємо яскравість існуючих спалахів
                sparkleIntensities[i] *= 0.95f; // Повільніше згасання для приглушеного ефекту
                
                // Встановлюємо колір з поточною яскравістю
                if (sparkleIntensities[i] > 0.01f) {
                    float intensity = sparkleIntensities[i];
                    Color baseColor = new Color(
                        (int)(coralColor.getRed() * intensity),
                        (int)(coralColor.getGreen() * intensity),
                        (int)(coralColor.getBlue() * intensity)
                    );
                    colors[i] = applyBrightness(baseColor);
                } else {
                    colors[i] = Color.BLACK;
                }
            }
            
            // Зберігаємо нажаті ноти для коралів
            preserveCoralPressedNotes(colors);
            arduino.sendLEDData(colors);
            
            try {
                Thread.sleep(30); // Трохи повільніша анімація для більш спокійного ефекту
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    // Helper method to fade a color
    private Color fadeColor(Color color, float intensity) {
        intensity = Math.min(1.0f, Math.max(0.0f, intensity)); // Обмежуємо значення від 0 до 1
        int r = Math.min(255, Math.max(0, Math.round(color.getRed() * intensity)));
        int g = Math.min(255, Math.max(0, Math.round(color.getGreen() * intensity)));
        int b = Math.min(255, Math.max(0, Math.round(color.getBlue() * intensity)));
        return new Color(r, g, b);
    }



    public void setFindModeListener(FindModeListener listener) {
        this.findModeListener = listener;
    }
    
    /**
     * Toggles scale finding. The listener is told the resulting state after either branch, so the
     * UI button can follow it.
     */
    public void toggleFindMode(String key, String scale) {
        if (findModeActive) {
            // Turn off find mode
            findModeActive = false;
            findScalebuttonPressed = false;
            clearNoteFindingMode();
        } else {
            // Turn on find mode
            findScalebuttonPressed = true;
            findScale(key, scale);
        }
        
        // Notify listener about the change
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
        currentKey = key;
    }
    
    public void setCurrentScale(String scale) {
        currentScale = scale;
    }
    
    // Methods for find mode color and brightness
    public void setRootNoteColor(Color color) {
        this.rootNoteColor = color;
        setBrightness((int)(brightness * 100)); // Refresh current brightness
    }
    
    public void setRootNoteBrightness(float brightness) {
        this.rootNoteBrightness = brightness;
        setBrightness((int)(this.brightness * 100)); // Refresh current brightness
    }
    
    public void setChordNoteBrightness(float brightness) {
        this.chordNoteBrightness = brightness;
        setBrightness((int)(this.brightness * 100)); // Refresh current brightness
    }
    
    // Метод для задания цвета базовой ноты
    public void setBaseNoteColor(Color color) {
        // Repaints under the arduino lock, so the full-strip send cannot interleave with other
        // locked writers.
        synchronized (arduino) {
            this.baseNoteColor = color;
            if (isNoteFindingMode && currentScaleNotes != null) {
                Color[] ledStates = new Color[getMaxLEDsForKeyboardSize(keyboardSize)];
                Arrays.fill(ledStates, Color.BLACK);
                
                for (int note = startNote; note < startNote + keyboardSize; note++) {
                    if (currentScaleNotes[note] == 1) {
                        int ledIndex = calculateLedIndex(note);
                        boolean isRoot = (note % 12 == currentRootNote);
                        Color noteColor = isRoot ? baseNoteColor : scaleNoteColor;
                        float noteBrightness = isRoot ? rootNoteBrightness : scaleBrightness;
                        ledStates[ledIndex] = applyBrightness(noteColor, noteBrightness * brightness);
                    }
                }
                
                arduino.sendLEDData(ledStates);
            }
        }
    }

    // Метод для задания цвета нот гаммы
    public void setScaleNoteColor(Color color) {
        synchronized (arduino) {
            this.scaleNoteColor = color;
            if (isNoteFindingMode && currentScaleNotes != null) {
                Color[] ledStates = new Color[getMaxLEDsForKeyboardSize(keyboardSize)];
                Arrays.fill(ledStates, Color.BLACK);
                
                for (int note = startNote; note < startNote + keyboardSize; note++) {
                    if (currentScaleNotes[note] == 1) {
                        int ledIndex = calculateLedIndex(note);
                        boolean isRoot = (note % 12 == currentRootNote);
                        Color noteColor = isRoot ? baseNoteColor : scaleNoteColor;
                        float noteBrightness = isRoot ? rootNoteBrightness : scaleBrightness;
                        ledStates[ledIndex] = applyBrightness(noteColor, noteBrightness * brightness);
                    }
                }
                
                arduino.sendLEDData(ledStates);
            }
        }
    }

    // Сетер яркости шкалы
    public void setScaleBrightness(float brightness) {
        synchronized (arduino) {
            this.scaleBrightness = brightness;
            if (isNoteFindingMode && currentScaleNotes != null) {
                Color[] ledStates = new Color[getMaxLEDsForKeyboardSize(keyboardSize)];
                Arrays.fill(ledStates, Color.BLACK);
                
                for (int note = startNote; note < startNote + keyboardSize; note++) {
                    if (currentScaleNotes[note] == 1) {
                        int ledIndex = calculateLedIndex(note);
                        boolean isRoot = (note % 12 == currentRootNote);
                        Color color = isRoot ? baseNoteColor : scaleNoteColor;
                        float noteBrightness = isRoot ? rootNoteBrightness : scaleBrightness;
                        float finalBrightness = noteBrightness * this.brightness;
                        ledStates[ledIndex] = applyBrightness(color, finalBrightness);
                    }
                }
                
                arduino.sendLEDData(ledStates);
            }
        }
    }


    public void updateScaleColors() {
        if (currentScaleNotes != null) {
            Color[] ledStates = new Color[getMaxLEDsForKeyboardSize(keyboardSize)];
            Arrays.fill(ledStates, Color.BLACK);
            
            for (int note = startNote; note < startNote + keyboardSize; note++) {
                if (currentScaleNotes[note] == 1) {
                    int ledIndex = calculateLedIndex(note);
                    boolean isRoot = (note % 12 == currentRootNote);
                    
                    // Визначаємо параметри для різних типів нот
                    Color color = isRoot ? baseNoteColor : scaleNoteColor;
                    float noteBrightness = isRoot ? rootNoteBrightness : scaleBrightness;
                    
                    // Применяем оба значения яркости
                    ledStates[ledIndex] = applyBrightness(color, noteBrightness * brightness);
                }
            }
            
            arduino.sendLEDData(ledStates);
        }
    }
    
    /**
     * Marks every octave of the scale in currentScaleNotes and paints the keys that are in range.
     * The key name sets the root pitch class 0..11, and an unknown name falls back to C (0).
     */
    public void findScale(String key, String scale, boolean highlightRoot) {
        // Stop any current backlight thread
        if (backlightThread != null) {
            backlightThread.interrupt();
        }
        
        // Set flags для режиму пошуку нот/гамм
        currentMode = "FIND";
        randomColorMode = false;
        isNoteFindingMode = true;
        chordFindMode = false;
        findModeActive = true;  // Встановлюємо активний режим пошуку
        findScalebuttonPressed = true;  // Встановлюємо активний стан кнопки
        currentKey = key;
        currentScale = scale;
        
        // Initialize scale notes array
        currentScaleNotes = new int[128];
        
        // Получаем базовую ноту
        int baseNote = switch (key) {
            case "C" -> 0;
            case "C#/Db" -> 1;
            case "D" -> 2;
            case "D#/Eb" -> 3;
            case "E" -> 4;
            case "F" -> 5;
            case "F#/Gb" -> 6;
            case "G" -> 7;
            case "G#/Ab" -> 8;
            case "A" -> 9;
            case "A#/Bb" -> 10;
            case "B" -> 11;
            default -> 0;
        };
        
        // Сохраняем текущую основную ноту
        currentRootNote = baseNote;
        
        // Получаем интервалы гаммы
        int[] scalePattern = getScalePattern(scale);
        
        // Создаем массив состояний LED и очищаем все
        int maxLEDs = getMaxLEDsForKeyboardSize(keyboardSize);
        Color[] ledStates = new Color[maxLEDs];
        Arrays.fill(ledStates, Color.BLACK);
        
        // Заполняем массив состояний нотами гаммы из всех октав
        for (int octave = 0; octave <= 9; octave++) {
            for (int interval : scalePattern) {
                int note = baseNote + interval + (octave * 12);
                if (note >= 0 && note < 127) {
                    currentScaleNotes[note] = 1;
                    
                    // Обновляем состояние LED, если нота в диапазоне клавиатуры
                    if (note >= startNote && note < startNote + keyboardSize) {
                        int ledIndex = calculateLedIndex(note);
                        
                        // Определяем параметры для основной и обычных нот
                        boolean isRoot = ((note - baseNote) % 12 == 0);
                        Color color = isRoot ? baseNoteColor : scaleNoteColor;
                        float noteBrightness = isRoot ? rootNoteBrightness : scaleBrightness;
                        
                        ledStates[ledIndex] = applyBrightness(color, noteBrightness * brightness);
                    }
                }
            }
        }
        
        System.out.println("DEBUG: findScale called - key=" + key + ", scale=" + scale + ", LEDs to update=" + Arrays.stream(ledStates).filter(c -> c != null && !c.equals(Color.BLACK)).count());
        
        // Отправляем массив всех LED в Arduino
        arduino.sendLEDData(ledStates);
    }
    
    public boolean isfindScalebuttonPressed() {
        return findScalebuttonPressed;
    }
    
    /**
     * Dropping the marks makes the scale branch in send() inactive until findScale runs again.
     */
    public void clearNoteFindingMode() {
        isNoteFindingMode = false;
        currentScaleNotes = null;
        setAllLEDs(Color.BLACK);
    }
    
    public void setChordRootColor(Color color) {
        synchronized (arduino) {
            this.rootNoteColor = color;
            if (chordFindMode && currentScaleNotes != null) {
                Color[] ledStates = new Color[getMaxLEDsForKeyboardSize(keyboardSize)];
                Arrays.fill(ledStates, Color.BLACK);
                
                for (int note = startNote; note < startNote + keyboardSize; note++) {
                    if (currentScaleNotes[note] == 1) {
                        int ledIndex = calculateLedIndex(note);
                        boolean isRoot = (note % 12 == rootNote);
                        Color noteColor = isRoot ? rootNoteColor : chordNoteColor;
                        float noteBrightness = isRoot ? brightness : chordNoteBrightness;
                        ledStates[ledIndex] = applyBrightness(noteColor, noteBrightness * brightness);
                    }
                }
                
                arduino.sendLEDData(ledStates);
            }
        }
    }
    
    public void setChordNoteColor(Color color) {
        synchronized (arduino) {
            this.chordNoteColor = color;
            if (chordFindMode && currentScaleNotes != null) {
                Color[] ledStates = new Color[getMaxLEDsForKeyboardSize(keyboardSize)];
                Arrays.fill(ledStates, Color.BLACK);
                
                for (int note = startNote; note < startNote + keyboardSize; note++) {
                    if (currentScaleNotes[note] == 1) {
                        int ledIndex = calculateLedIndex(note);
                        boolean isRoot = (note % 12 == rootNote);
                        Color noteColor = isRoot ? rootNoteColor : chordNoteColor;
                        float noteBrightness = isRoot ? brightness : chordNoteBrightness;
                        ledStates[ledIndex] = applyBrightness(noteColor, noteBrightness * brightness);
                    }
                }
                
                arduino.sendLEDData(ledStates);
            }
        }
    }
    
    public void setChordBrightness(float brightness) {
        synchronized (arduino) {
            this.chordNoteBrightness = brightness;
            if (chordFindMode && currentScaleNotes != null) {
                Color[] ledStates = new Color[getMaxLEDsForKeyboardSize(keyboardSize)];
                Arrays.fill(ledStates, Color.BLACK);
                
                for (int note = startNote; note < startNote + keyboardSize; note++) {
                    if (currentScaleNotes[note] == 1) {
                        int ledIndex = calculateLedIndex(note);
                        boolean isRoot = (note % 12 == rootNote);
                        Color noteColor = isRoot ? rootNoteColor : chordNoteColor;
                        float noteBrightness = isRoot ? rootNoteBrightness : chordNoteBrightness;
                        ledStates[ledIndex] = applyBrightness(noteColor, noteBrightness * this.brightness);
                    }
                }
                
                arduino.sendLEDData(ledStates);
            }
        }
    }


    /**
     * Builds the chord marks and paints them. An unknown chordType returns after the clear, with
     * chordFindMode already true and no notes marked.
     */
    public void findChord(String root, String chordType, boolean highlightRoot) {
        currentScaleNotes = new int[128];
        Arrays.fill(currentScaleNotes, 0);
        
        // Отримуємо номер кореня (0-11)
        int baseNote = getBaseNoteNumber(root);
        rootNote = baseNote;
        chordFindMode = true;
        isNoteFindingMode = false;
        
        // Очищаємо всі діоди
        clearLEDs();
        
        // Визначаємо інтервали акорду
        int[] intervals;
        // Chord intervals are semitone offsets from the root, for example Minor 7 is {0, 3, 7,
        // 10}.
        switch (chordType) {
            case "Major" -> intervals = new int[]{0, 4, 7};
            case "Minor" -> intervals = new int[]{0, 3, 7};
            case "Diminished" -> intervals = new int[]{0, 3, 6};
            case "Augmented" -> intervals = new int[]{0, 4, 8};
            case "Major 7" -> intervals = new int[]{0, 4, 7, 11};
            case "Minor 7" -> intervals = new int[]{0, 3, 7, 10};
            case "Dominant 7" -> intervals = new int[]{0, 4, 7, 10};
            case "Diminished 7" -> intervals = new int[]{0, 3, 6, 9};
            case "Major 9" -> intervals = new int[]{0, 4, 7, 11, 14};
            case "Minor 9" -> intervals = new int[]{0, 3, 7, 10, 14};
            case "Minor Major 7" -> intervals = new int[]{0, 3, 7, 11};
            case "Dominant 9" -> intervals = new int[]{0, 4, 7, 10, 14};
            case "Dominant 11" -> intervals = new int[]{0, 4, 7, 10, 14, 17};
            case "Dominant 13" -> intervals = new int[]{0, 4, 7, 10, 14, 17, 21};
            case "7b9" -> intervals = new int[]{0, 4, 7, 10, 13};
            case "7#9" -> intervals = new int[]{0, 4, 7, 10, 15};
            case "7#11" -> intervals = new int[]{0, 4, 7, 10, 18};
            case "7b13" -> intervals = new int[]{0, 4, 7, 10, 20};
            case "Augmented 7" -> intervals = new int[]{0, 4, 8, 10};
            case "Major 11" -> intervals = new int[]{0, 4, 7, 11, 14, 17};
            case "Major 13" -> intervals = new int[]{0, 4, 7, 11, 14, 21};
            case "13#11" -> intervals = new int[]{0, 4, 7, 10, 14, 18, 21};
            case "Minor 6" -> intervals = new int[]{0, 3, 7, 9};
            case "Minor 11" -> intervals = new int[]{0, 3, 7, 10, 14, 17};
            case "Minor 13" -> intervals = new int[]{0, 3, 7, 10, 14, 17, 21};
            case "Half Diminished 7" -> intervals = new int[]{0, 3, 6, 10};
            case "Major 6" -> intervals = new int[]{0, 4, 7, 9};
            case "Sus2" -> intervals = new int[]{0, 2, 7};
            case "Sus4" -> intervals = new int[]{0, 5, 7};
            case "Sus2/4" -> intervals = new int[]{0, 2, 5, 7};
            case "Add2" -> intervals = new int[]{0, 2, 4, 7};
            case "Add4" -> intervals = new int[]{0, 4, 5, 7};
            case "Add9" -> intervals = new int[]{0, 4, 7, 14};
            case "Power 5" -> intervals = new int[]{0, 7};
            case "11b9" -> intervals = new int[]{0, 4, 7, 10, 13, 17};
            case "9#11" -> intervals = new int[]{0, 4, 7, 10, 14, 18};
            default -> {
                return;
            }
        }
        
        // Создаем массив состояний LED для всех нот
        int maxLEDs = getMaxLEDsForKeyboardSize(keyboardSize);
        Color[] ledStates = new Color[maxLEDs];
        Arrays.fill(ledStates, Color.BLACK);
        
        // Заполняем массив состояний нотами аккорда из всех октав
        for (int octave = 0; octave <= 9; octave++) {
            for (int interval : intervals) {
                int note = baseNote + interval + (octave * 12);
                // Ensure note is within the array range (0-126)
                if (note >= 0 && note < 127) {  
                    currentScaleNotes[note] = 1;
                    
                    // Если нота в диапазоне клавиатуры, обновляем состояние LED
                    if (note >= startNote && note < startNote + keyboardSize) {
                        int ledIndex = calculateLedIndex(note);
                        // Проверяем, чтобы индекс был в пределах массива
                        if (ledIndex >= 0 && ledIndex < maxLEDs) {
                            // Only the interval-0 note of each octave uses the root colour and
                            // brightness.
                            boolean isRoot = (interval == 0);
                            Color noteColor = isRoot ? rootNoteColor : chordNoteColor;
                            float noteBrightness = isRoot ? rootNoteBrightness : chordNoteBrightness;
                            ledStates[ledIndex] = applyBrightness(noteColor, noteBrightness * brightness);
                        }
                    }
                }
            }
        }
        
        // Отправляем массив всех LED в Arduino
        arduino.sendLEDData(ledStates);
        
        currentMode = "CHORD_FIND";
    }

    
    // Method to clear chord finding mode
    public void clearChordFindingMode() {
        chordFindMode = false;
        clearLEDs();
    }
    
    /**
     * Parses names like "C4" or "C#4" into MIDI numbers with C4 = 60: 0 + 4 * 12 + 12. A name
     * without an octave uses octave 4, so "A#/Bb" takes the first spelling and gives 10 + 48 + 12
     * = 70. Unknown names count as C.
     */
    private int getNoteNumber(String note) {
        String noteName = note;
        int octave = 4; // Default octave for root notes
        
        // Parse octave if present
        if (note.length() > 1 && Character.isDigit(note.charAt(note.length() - 1))) {
            int lastDigitIndex = note.length() - 1;
            while (lastDigitIndex >= 0 && Character.isDigit(note.charAt(lastDigitIndex))) {
                lastDigitIndex--;
            }
            lastDigitIndex++; // Move forward to first digit
            String octaveStr = note.substring(lastDigitIndex);
            octave = Integer.parseInt(octaveStr);
            noteName = note.substring(0, lastDigitIndex);
        } else if (noteName.contains("/")) {
            // Handle notes with flats/sharps (take first name)
            noteName = noteName.split("/")[0];
        }
        
        // Convert note name to base offset (0-11)
        int baseNote = switch (noteName) {
            case "C" -> 0;
            case "C#" -> 1;
            case "D" -> 2;
            case "D#" -> 3;
            case "E" -> 4;
            case "F" -> 5;
            case "F#" -> 6;
            case "G" -> 7;
            case "G#" -> 8;
            case "A" -> 9;
            case "A#" -> 10;
            case "B" -> 11;
            default -> 0;
        };
        
        // Calculate MIDI note number
        int midiNote = baseNote + ((octave) * 12) + 12; // Add one octave to match our range
        System.out.println("Parsed note: " + note + " -> noteName: " + noteName + ", octave: " + octave + ", baseNote: " + baseNote + ", midiNote: " + midiNote);
        return midiNote;
    }
    
    /**
     * Returns only the pitch class 0..11. Digits are stripped, and for slash names the first
     * spelling is used, so "G#/Ab" gives 8. Unknown names give 0.
     */
    private int getBaseNoteNumber(String note) {
        String noteName = note;
        
        // Strip octave digits if present
        if (note.length() > 1 && Character.isDigit(note.charAt(note.length() - 1))) {
            int lastDigitIndex = note.length() - 1;
            while (lastDigitIndex >= 0 && Character.isDigit(note.charAt(lastDigitIndex))) {
                lastDigitIndex--;
            }
            lastDigitIndex++; // Move forward to first digit
            noteName = note.substring(0, lastDigitIndex);
        } else if (noteName.contains("/")) {
            // Handle notes with flats/sharps (take first name)
            noteName = noteName.split("/")[0];
        }
        
        // Convert note name to base MIDI number (0-11) without any octave
        return switch (noteName) {
            case "C" -> 0;
            case "C#" -> 1;
            case "D" -> 2;
            case "D#" -> 3;
            case "E" -> 4;
            case "F" -> 5;
            case "F#" -> 6;
            case "G" -> 7;
            case "G#" -> 8;
            case "A" -> 9;
            case "A#" -> 10;
            case "B" -> 11;
            default -> 0;
        };
    }
    
    /**
     * Mode switch. It runs under the arduino lock so it cannot interleave with other locked
     * writers. It stops both Swing timers and the animation thread (waiting up to 100 ms), clears
     * scale/chord/backlight state, and turns random colour off before starting the new mode.
     */
    public void setMode(String mode) {
        synchronized (arduino) {
            // Make sure we stop any current animations
            if (rainbowTimer != null) rainbowTimer.stop();
            if (sunshineTimer != null) sunshineTimer.stop();
            
            // Stop any running animations
            isRunning = false;
            if (animationThread != null) {
                animationThread.interrupt();
                try {
                    animationThread.join(THREAD_JOIN_TIMEOUT_MS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            
            // Clear all active modes
            clearAllModes();
            
            // Turn off random color mode when switching modes
            this.randomColorMode = false;
            
            // Set the new mode
            currentMode = mode;
            
            // A null mode means the strip is turned fully off.
            if (mode == null) {
                // Setup empty - turn off all LEDs
                setAllLEDs(Color.BLACK);
                return;
            }
            
            switch (mode) {
                case "TETRIS" -> startAnimation(() -> handleTetrisAnimation());
                case "SUNSHINE" -> {
                    // Sunshine and Rainbow run on Swing timers, whose callbacks run on the event
                    // dispatch thread. The other animations run on the dedicated animation thread.
                    sunshineTimer = new Timer(20, e -> updateSunshine());
                    sunshineTimer.start();
                }
                case "AURORA" -> startAnimation(() -> handleAuroraAnimation());
                case "FIRE" -> startAnimation(() -> handleFireAnimation());
                case "STARWARS" -> startAnimation(() -> handleStarWarsAnimation());
                case "RAIN" -> startAnimation(() -> handleRainAnimation());
                case "COMET" -> startAnimation(() -> handleCometAnimation());
                case "HEARTBEAT" -> startAnimation(() -> handleHeartbeatAnimation());
                case "CORAL" -> startAnimation(() -> handleCoralAnimation());
                case "RAINBOW" -> {
                    rainbowTimer = new Timer(20, e -> updateRainbow());
                    rainbowTimer.start();
                }
                case "COLORWIPE" -> startAnimation(() -> handleColorWipeAnimation());
                case "SUPERNOVA" -> startAnimation(() -> handleSupernovaAnimation());
                case "GLASSFADE" -> startAnimation(() -> handleGlassFadeAnimation());
                case "RADAR" -> startAnimation(() -> handleRadarAnimation());
                // Backlight presets are the mode names that isBacklightMode recognises. Any other
                // unknown name only clears the strip and stores the name.
                default -> {
                    // Check if mode is a backlight mode
                    if (isBacklightMode(mode)) {
                        backlightMode = true;
                        Color targetColor = getBacklightColor(mode);
                        if (targetColor != null) {
                            currentColor = targetColor;
                            setAllLEDs(targetColor);
                        }
                    }
                }
            }
        }
    }
    
    public void stopAllAnimations() {
        synchronized (arduino) {
            isRunning = false;
            
            // Stop animation thread
            if (animationThread != null) {
                animationThread.interrupt();
                try {
                    animationThread.join(THREAD_JOIN_TIMEOUT_MS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                animationThread = null;
            }
            
            // Stop timers
            if (rainbowTimer != null) {
                rainbowTimer.stop();
                rainbowTimer = null;
            }
            if (sunshineTimer != null) {
                sunshineTimer.stop();
                sunshineTimer = null;
            }
            
            // Stop backlight thread
            if (backlightThread != null) {
                backlightThread.interrupt();
                try {
                    backlightThread.join(THREAD_JOIN_TIMEOUT_MS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                backlightThread = null;
            }
            
            // Reset animation mode
            currentMode = "DEFAULT";
            animationMode = false;
            
            // Clear all LEDs
            clearLEDs();
        }
    }
    
    /**
     * Resets scale, chord and backlight state. The two clear calls also send an all-black frame.
     */
    private void clearAllModes() {
        // Clear all active modes
        findScalebuttonPressed = false;
        findModeActive = false;
        clearNoteFindingMode();
        clearChordFindingMode();
        backlightMode = false;
        // Note: We don't reset randomColorMode here to maintain the setting
    }
    
    /**
     * Marks backlight active and fills the strip. Key releases in send() restore this colour.
     */
    public void setBacklight(Color color) {
        currentColor = color;
        
        // Apply backlight mode settings
        backlightMode = true;
        
        // Update LEDs with the color
        setAllLEDs(color);
    }
    
    // Helper method to check if a mode is a backlight mode
    private boolean isBacklightMode(String mode) {
        return mode != null && (
            mode.equals("RAGE") || 
            mode.equals("AMAZON") || 
            mode.equals("SAHARA") || 
            mode.equals("ANTARTIC")
        );
    }
    
    // Convert backlight mode name to color
    private Color getBacklightColor(String mode) {
        // Preset backlight colours. An unknown name gives null, which setMode skips.
        return switch (mode) {
            case "RAGE" -> new Color(255, 0, 0);        // Rage - Red
            case "AMAZON" -> new Color(0, 150, 0);      // Amazon - Green
            case "SAHARA" -> new Color(255, 140, 0);    // Sahara - Orange
            case "ANTARTIC" -> new Color(135, 206, 235); // Antarctic - Sky Blue
            default -> null;
        };
    }
    
    /**
     * In backlight the colour is applied at once. Otherwise a short thread fills the strip,
     * stopping any previous one first (waiting up to 100 ms).
     */
    public void transitionToColor(Color targetColor) {
        synchronized (arduino) {
            // Stop any running backlight thread
            if (backlightThread != null) {
                backlightThread.interrupt();
                try {
                    backlightThread.join(THREAD_JOIN_TIMEOUT_MS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }

            // In backlight mode apply the color directly
            if (backlightMode || isBacklightMode(currentMode)) {
                setAllLEDs(targetColor);
                return;
            }

            // Create new transition thread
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
    
    /**
     * Receiver callback run on the MIDI transmitter's thread, not the Swing thread. The order of
     * the mode checks below sets priority: animation modes (Fire, Heartbeat, Aurora, Sunshine,
     * Comet, Rain, Coral), then Split, then backlight, then chord find, then scale find, then
     * regular play. Each matched branch returns, so only one handler runs per message.
     */
    @Override
    public void send(MidiMessage message, long timeStamp) {
        // Вмикаємо світлодіод MIDI при прийомі MIDI повідомлення
        PianoLEDMain.setMidiStatusLight(true);
        
        // Перезапускаємо таймер, щоб скинути його
        midiStatusTimer.restart();
        
        // Only ShortMessage carries notes. SysEx and meta messages still light the status LED but
        // are otherwise ignored.
        if (message instanceof ShortMessage sm) {
            // Handle Fire mode separately - always process fire mode messages first
            if (currentMode != null && currentMode.equals("FIRE")) {
                int note = sm.getData1();
                int ledIndex = calculateLedIndex(note);
                
                // A NOTE_ON with velocity 0 counts as a release, as the MIDI standard allows. That
                // is why every branch tests data2 > 0 for a press and also treats NOTE_ON with
                // data2 == 0 as NOTE_OFF.
                if (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() > 0) {
                    // Note pressed - visualize with fire note color
                    Color noteColor;
                    if (fireRandomNoteColor) {
                        // Use random color if random mode is enabled
                        noteColor = getRandomColor();
                    } else {
                        // Use the fire note color from UI
                        noteColor = fireNoteColor;
                    }
                    // The pressed-note map is read by the fire animation thread each frame, which
                    // repaints the key at 30 % intensity over the flames until release.
                    firePressedNotes.put(ledIndex, noteColor);
                    arduino.sendLEDData(ledIndex, fadeColor(noteColor, 0.3f));
                } else if (sm.getCommand() == ShortMessage.NOTE_OFF || 
                        (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() == 0)) {
                    // Note released
                    System.out.println("Fire: Releasing note at LED " + ledIndex);
                    firePressedNotes.remove(ledIndex);
                    // Recording the release makes the next animation frames keep this LED black
                    // instead of drawing fire over it. The set is cleared once it holds more than
                    // 10 entries.
                    fireReleasedNotes.add(ledIndex); // Додаємо до відтворених, щоб запобігти повторної анімації
                    System.out.println("Fire: Pressed notes remaining: " + firePressedNotes.size());
                    arduino.sendLEDData(ledIndex, Color.BLACK);
                }
                return;
            }
            
            // Inside Heartbeat mode, only show red pulses
            if (currentMode != null && currentMode.equals("HEARTBEAT")) {
                int note = sm.getData1();
                int ledIndex = calculateLedIndex(note);
                if (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() > 0) {
                    // Always show red pulse in Heartbeat mode
                    arduino.sendLEDData(ledIndex, new Color(255, 0, 0)); // Pure red
                }
                return;
            }
            
            // Inside Aurora mode, visualize played notes
            if (currentMode != null && currentMode.equals("AURORA")) {
                int note = sm.getData1();
                int ledIndex = calculateLedIndex(note);
                if (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() > 0) {
                    // Note pressed - visualize with aurora note color if enabled
                    if (auroraShowPlayedNotes) {
                        // The aurora render thread iterates this map inside the same lock, so
                        // writes must stay synchronized on it.
                        synchronized (auroraPressedNotes) {
                            auroraPressedNotes.put(ledIndex, auroraNoteColor);
                        }
                        arduino.sendLEDData(ledIndex, fadeColor(auroraNoteColor, 0.3f));
                    }
                } else if ((sm.getCommand() == ShortMessage.NOTE_OFF || 
                          (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() == 0))) {
                    // Note released
                    if (auroraShowPlayedNotes) {
                        synchronized (auroraPressedNotes) {
                            auroraPressedNotes.remove(ledIndex);
                        }
                    }
                }
                return;
            }
            
            // Inside Sunshine mode, held keys are drawn over the sunshine in the note colour
            if (currentMode != null && currentMode.equals("SUNSHINE")) {
                int note = sm.getData1();
                int ledIndex = calculateLedIndex(note);
                if (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() > 0) {
                    if (sunshineShowPlayedNotes) {
                        synchronized (sunshinePressedNotes) {
                            sunshinePressedNotes.put(ledIndex, sunshineNoteColor);
                        }
                        arduino.sendLEDData(ledIndex, fadeColor(sunshineNoteColor, 0.3f));
                    }
                } else if (sm.getCommand() == ShortMessage.NOTE_OFF ||
                          (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() == 0)) {
                    synchronized (sunshinePressedNotes) {
                        sunshinePressedNotes.remove(ledIndex);
                    }
                }
                return;
            }
            
            // Inside Comet mode, visualize played notes
            if (currentMode != null && currentMode.equals("COMET")) {
                int note = sm.getData1();
                int ledIndex = calculateLedIndex(note);
                if (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() > 0) {
                    // Note pressed - visualize with comet note color
                    Color noteColor;
                    if (cometRandomNoteColor) {
                        // Use random color if random mode is enabled
                        noteColor = getRandomColor();
                    } else {
                        // Use the comet note color from UI
                        noteColor = cometNoteColor;
                    }
                    cometPressedNotes.put(ledIndex, noteColor);
                    arduino.sendLEDData(ledIndex, fadeColor(noteColor, 0.3f));
                } else if (sm.getCommand() == ShortMessage.NOTE_OFF || 
                        (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() == 0)) {
                    // Note released
                    System.out.println("Comet: Releasing note at LED " + ledIndex);
                    cometPressedNotes.remove(ledIndex);
                    cometReleasedNotes.add(ledIndex); // Додаємо до відтворених, щоб запобігти повторної анімації
                    System.out.println("Comet: Pressed notes remaining: " + cometPressedNotes.size());
                    arduino.sendLEDData(ledIndex, Color.BLACK);
                }
                return;
            }
            
            // Inside Rain mode, visualize played notes
            if (currentMode != null && currentMode.equals("RAIN")) {
                int note = sm.getData1();
                int ledIndex = calculateLedIndex(note);
                if (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() > 0) {
                    // Note pressed - visualize with rain note color
                    Color noteColor;
                    if (rainRandomNoteColor) {
                        noteColor = getRandomColor();
                    } else {
                        noteColor = rainNoteColor;
                    }
                    rainPressedNotes.put(ledIndex, noteColor);
                    arduino.sendLEDData(ledIndex, fadeColor(noteColor, 0.3f));
                } else if (sm.getCommand() == ShortMessage.NOTE_OFF || 
                        (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() == 0)) {
                    System.out.println("Rain: Releasing note at LED " + ledIndex);
                    rainPressedNotes.remove(ledIndex);
                    rainReleasedNotes.add(ledIndex); // Додаємо до відтворених, щоб запобігти повторної анімації
                    System.out.println("Rain: Pressed notes remaining: " + rainPressedNotes.size());
                    arduino.sendLEDData(ledIndex, Color.BLACK);
                }
                return;
            }
            
            // Inside Coral mode, visualize played notes
            if (currentMode != null && currentMode.equals("CORAL")) {
                int note = sm.getData1();
                int ledIndex = calculateLedIndex(note);
                if (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() > 0) {
                    // Note pressed - visualize with coral note color
                    Color noteColor;
                    if (coralRandomNoteColor) {
                        noteColor = getRandomColor();
                    } else {
                        noteColor = coralNoteColor;
                    }
                    coralPressedNotes.put(ledIndex, noteColor);
                    arduino.sendLEDData(ledIndex, fadeColor(noteColor, 0.3f));
                } else if (sm.getCommand() == ShortMessage.NOTE_OFF || 
                        (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() == 0)) {
                    // Note released
                    System.out.println("Coral: Releasing note at LED " + ledIndex);
                    coralPressedNotes.remove(ledIndex);
                    coralReleasedNotes.add(ledIndex); // Додаємо до відтворених, щоб запобігти повторної анімації
                    System.out.println("Coral: Pressed notes remaining: " + coralPressedNotes.size());
                    arduino.sendLEDData(ledIndex, Color.BLACK);
                }
                return;
            }
            
            // Handle Split mode - 2, 3 or 4 parts with independent colors
            if (splitMode) {
                int note = sm.getData1();
                int ledIndex = calculateLedIndex(note);
                if (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() > 0) {
                    // Determine which color to use based on note position
                    Color noteColor;
                    // Notes below a split point take the lower part's colour. A note equal to the
                    // split point belongs to the upper part.
                    if (numSplitParts == 2) {
                        System.out.println("Split 2 parts: note=" + note + ", splitNote=" + splitNote + ", note<splitNote=" + (note < splitNote));
                        // 2-part split: use splitNote as master split point
                        if (splitNote == -1) {
                            // Split point not set, use blue as default
                            noteColor = Color.BLUE;
                            System.out.println("Split point not set, using blue as default");
                        } else if (note < splitNote) {
                            // Left part: use first color (first part) or random if splitRandomColor is enabled
                            noteColor = splitRandomColor ? getRandomSplitColor() : splitColors[0];
                            System.out.println("Using color 0: " + splitColors[0]);
                        } else {
                            // Right part: use second color (second part) or random if splitRandomColor is enabled
                            noteColor = splitRandomColor ? getRandomSplitColor() : splitColors[1];
                            System.out.println("Using color 1: " + splitColors[1]);
                        }
                    } else if (numSplitParts == 3) {
                        System.out.println("Split 3 parts: note=" + note + ", splitNote1=" + splitNote1 + ", splitNote2=" + splitNote2);
                        // 3-part split: use splitNote1 and splitNote2 as split points
                        if (splitNote1 == -1 || splitNote2 == -1) {
                            // Split points not set, use blue as default
                            noteColor = Color.BLUE;
                            System.out.println("Split points not set, using blue as default");
                        } else if (note < splitNote1) {
                            // Part 1: use first color or random if splitRandomColor is enabled
                            noteColor = splitRandomColor ? getRandomSplitColor() : splitColors[0];
                            System.out.println("Using color 0: " + splitColors[0]);
                        } else if (note < splitNote2) {
                            // Part 2: use second color or random if splitRandomColor is enabled
                            noteColor = splitRandomColor ? getRandomSplitColor() : splitColors[1];
                            System.out.println("Using color 1: " + splitColors[1]);
                        } else {
                            // Part 3: use third color or random if splitRandomColor is enabled
                            noteColor = splitRandomColor ? getRandomSplitColor() : splitColors[2];
                            System.out.println("Using color 2: " + splitColors[2]);
                        }
                    } else if (numSplitParts == 4) {
                        // 4-part split: use splitNote1, splitNote2 and splitNote3 as split points
                        if (splitNote1 == -1 || splitNote2 == -1 || splitNote3 == -1) {
                            // Split points not set, use blue as default
                            noteColor = Color.BLUE;
                            System.out.println("Split points not set, using blue as default");
                        } else if (note < splitNote1) {
                            // Part 1: use first color or random if splitRandomColor is enabled
                            noteColor = splitRandomColor ? getRandomSplitColor() : splitColors[0];
                        } else if (note < splitNote2) {
                            // Part 2: use second color or random if splitRandomColor is enabled
                            noteColor = splitRandomColor ? getRandomSplitColor() : splitColors[1];
                        } else if (note < splitNote3) {
                            // Part 3: use third color or random if splitRandomColor is enabled
                            noteColor = splitRandomColor ? getRandomSplitColor() : splitColors[2];
                        } else {
                            // Part 4: use fourth color or random if splitRandomColor is enabled
                            noteColor = splitRandomColor ? getRandomSplitColor() : splitColors[3];
                        }
                    } else {
                        // Fallback to 2-part logic
                        if (splitNote == -1) {
                            noteColor = Color.BLUE;
                            System.out.println("Split point not set, using blue as default");
                        } else if (note < splitNote) {
                            noteColor = splitRandomColor ? getRandomSplitColor() : splitColors[0];
                        } else {
                            noteColor = splitRandomColor ? getRandomSplitColor() : splitColors[1];
                        }
                    }
                    // Apply split brightness
                    float finalBrightness = splitBrightness * brightness;
                    Color finalColor = applyBrightness(noteColor, finalBrightness);
                    arduino.sendLEDData(ledIndex, finalColor);
                } else if (sm.getCommand() == ShortMessage.NOTE_OFF || 
                        (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() == 0)) {
                    // Note released: back to its range colour while the range is shown
                    Color rangeColor = showSplitRange ? getSplitRangeColor(ledIndex) : null;
                    arduino.sendLEDData(ledIndex, rangeColor != null ? applyBrightness(rangeColor, splitBrightness * brightness) : Color.BLACK);
                }
                return;
            }
            
            // Handle backlight modes - pressed keys show a note color over the background
            if (backlightMode || isBacklightMode(currentMode)) {
                int note = sm.getData1();
                int ledIndex = calculateLedIndex(note);
                
                if (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() > 0) {
                    // Note pressed - determine color based on types of backlights
                    Color noteColor;
                    
                    if (backlightRandomColor) {
                        // Random color mode - use completely random colors
                        noteColor = getRandomColor();
                    } else if (backlightCustomColor) {
                        // Custom color mode - use the user-selected color
                        noteColor = backlightCustomNoteColor;
                    } else {
                        // Default behavior - create inverse of background
                        noteColor = new Color(
                            255 - currentColor.getRed(),
                            255 - currentColor.getGreen(),
                            255 - currentColor.getBlue()
                        );
                    }
                    
                    // Визуализируем ноту в рассчитанном/выбранном цвете при нажатии с яркостью +15%
                    float brighterBrightness = Math.min(1.0f, brightness + 0.15f);
                    arduino.sendLEDData(ledIndex, applyBrightness(noteColor, brighterBrightness));
                } else if (sm.getCommand() == ShortMessage.NOTE_OFF || 
                          (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() == 0)) {
                    // Note released - return to background color
                    // Always return to background color, including for Random Color mode
                    arduino.sendLEDData(ledIndex, applyBrightness(currentColor));
                }
                return;
            }
            
            int note = sm.getData1();
            int ledIndex = calculateLedIndex(note);
            
            // Handle chord finding mode first
            if (chordFindMode) {
                if (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() > 0) {
                    // currentScaleNotes is indexed directly by MIDI note number. Entries are 1 for
                    // notes in the chord and 0 for notes outside it.
                    if (currentScaleNotes[note] == 0) {
                        // Incorrect note - light with selected color
                        arduino.sendLEDData(ledIndex, applyBrightness(chordWrongNoteColor));
                    } else {
                        // Correct note - check if blink effect is enabled
                        if (chordBlinkWrongNote) {
                            boolean isRoot = (note % 12 == rootNote);
                            Color color;
                            if (isRoot) {
                                // For root notes use opposite color
                                color = getOppositeColor(rootNoteColor);
                            } else {
                                // For other notes of the chord also use opposite color
                                color = getOppositeColor(chordNoteColor);
                            }
                            float noteBrightness = isRoot ? rootNoteBrightness : chordNoteBrightness;
                            arduino.sendLEDData(ledIndex, applyBrightness(color, noteBrightness * brightness));
                        }
                        // If blink effect is disabled, keep the existing color without changes
                    }
                } else if (sm.getCommand() == ShortMessage.NOTE_OFF || 
                          (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() == 0)) {
                    // Note released
                    if (currentScaleNotes[note] == 0) {
                        // Incorrect note - turn off
                        arduino.sendLEDData(ledIndex, Color.BLACK);
                    } else {
                        // Correct note - check if blink effect is enabled
                        if (chordBlinkWrongNote) {
                            // Normal chord color
                            boolean isRoot = (note % 12 == rootNote);
                            Color color = isRoot ? rootNoteColor : chordNoteColor;
                            float noteBrightness = isRoot ? rootNoteBrightness : chordNoteBrightness;
                            arduino.sendLEDData(ledIndex, applyBrightness(color, noteBrightness * brightness));
                        }
                        // If blink effect is disabled, keep the existing color without changes
                    }
                }
                return;
            }
            
            // Handle note finding mode (scale finding)
            if (isNoteFindingMode && currentScaleNotes != null) {
                if (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() > 0) {
                    if (currentScaleNotes[note] == 1) {
                        // Correct note - check if blink effect is enabled
                        if (blinkWrongNote) {
                            // Get opposite color of current scale color
                            boolean isRoot = ((note % 12) == (currentRootNote % 12));
                            Color color;
                            if (isRoot) {
                                // For root notes use opposite color
                                color = getOppositeColor(baseNoteColor);
                            } else {
                                // For other notes of the scale also use opposite color
                                color = getOppositeColor(scaleNoteColor);
                            }
                            float noteBrightness = isRoot ? rootNoteBrightness : scaleBrightness;
                            arduino.sendLEDData(ledIndex, applyBrightness(color, noteBrightness * brightness));
                        } else {
                            // Normal scale color
                            boolean isRoot = ((note % 12) == (currentRootNote % 12));
                            Color color = isRoot ? baseNoteColor : scaleNoteColor;
                            float noteBrightness = isRoot ? rootNoteBrightness : scaleBrightness;
                            arduino.sendLEDData(ledIndex, applyBrightness(color, noteBrightness * brightness));
                        }
                    } else {
                        // Incorrect note - light with selected color
                        arduino.sendLEDData(ledIndex, applyBrightness(wrongNoteColor));  
                    }
                } else if (sm.getCommand() == ShortMessage.NOTE_OFF || 
                          (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() == 0)) {
                    // Note released
                    if (currentScaleNotes[note] == 1) {
                        // Normal scale color on release
                        boolean isRoot = ((note % 12) == (currentRootNote % 12));
                        Color color = isRoot ? baseNoteColor : scaleNoteColor;
                        float noteBrightness = isRoot ? rootNoteBrightness : scaleBrightness;
                        arduino.sendLEDData(ledIndex, applyBrightness(color, noteBrightness * brightness));
                    } else {
                        // Incorrect note - turn off
                        arduino.sendLEDData(ledIndex, Color.BLACK);
                    }
                }
                return;
            }
            
            // Regular mode (not backlight)
            if (sm.getCommand() == ShortMessage.NOTE_OFF || 
                (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() == 0)) {
                // Don't process Note OFF when in note finding mode or scale button pressed
                // These are handled by their respective if blocks above
                if (!isNoteFindingMode) {
                    // Переконуємося, що ключ видаляється з activeRandomNotes для Random Color mode
                    if (randomColorMode) {
                        // Removing the key stops the random-colour timer from repainting this LED
                        // after release.
                        synchronized (activeRandomNotes) {
                            activeRandomNotes.remove(ledIndex);
                        }
                    }
                    // Turn off the LED for regular mode
                    arduino.sendLEDData(ledIndex, Color.BLACK);
                }
                return;
            } else if (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() > 0) {
                Color colorToUse = currentColor;

                // Handle animation modes - these take priority over random color
                if (currentMode != null && currentMode.equals("NUCLEAR")) {
                    System.out.println("Using Nuclear mode");
                    createNuclearEffect(ledIndex, sm.getData2());
                    return;
                }
                
                if (currentMode != null && currentMode.equals("BOLT")) {
                    System.out.println("Using Bolt mode");
                    createBoltEffect(ledIndex, sm.getData2());
                    return;
                }

                // Handle other color modes
                if (currentMode != null && currentMode.equals("WATERMELON")) {
                    System.out.println("Using Watermelon mode");
                    // Watermelon mode - choose between red and green
                    Random random = new Random();
                    colorToUse = random.nextBoolean() ? 
                                new Color(255, 0, 0) :    // Red
                                new Color(0, 255, 0);     // Green
                } 
                else if (currentMode != null && currentMode.equals("SKY")) {
                    System.out.println("Using Sky mode");
                    // Sky mode - choose between blue and white
                    Random random = new Random();
                    colorToUse = random.nextBoolean() ? 
                                new Color(0, 0, 255) :    // Blue
                                Color.WHITE;              // White
                }
                else if (currentMode != null && currentMode.equals("LEMON")) {
                    System.out.println("Using Lemon mode");
                    // Lemon mode - choose between yellow and white
                    Random random = new Random();
                    colorToUse = random.nextBoolean() ? 
                                new Color(255, 255, 0) :  // Yellow
                                Color.WHITE;              // White
                }
                else if (currentMode != null && currentMode.equals("SUNFLOWER")) {
                    System.out.println("Using Sunflower mode");
                    // Sunflower mode - choose between red and yellow
                    Random random = new Random();
                    colorToUse = random.nextBoolean() ? 
                                new Color(255, 0, 0) :    // Red
                                new Color(255, 255, 0);   // Yellow
                }
                else if (currentMode != null && currentMode.equals("INDIA")) {
                    System.out.println("Using India mode");
                    // India mode - choose between orange, green and white
                    Random random = new Random();
                    int colorChoice = random.nextInt(3);
                    colorToUse = switch (colorChoice) {
                        case 0 -> new Color(255, 55, 0);     // Orange
                        case 1 -> new Color(0, 255, 0);      // Green
                        default -> Color.WHITE;              // White
                    };
                }
                else if (randomColorMode) {
                    // Random color for each note - но сохраняем состояние для циклического обновления
                    Color randomColor = getRandomColor();
                    // Извлекаем hue и saturation из цвета для последующего использования
                    float[] hsb = Color.RGBtoHSB(randomColor.getRed(), randomColor.getGreen(), randomColor.getBlue(), null);
                    float initialHue = hsb[0];
                    float saturation = hsb[1];
                    
                    // Сохраняем информацию о цвете ноты для циклического обновления
                    synchronized (activeRandomNotes) {
                        activeRandomNotes.put(ledIndex, new NoteColorInfo(initialHue, saturation));
                        System.out.println("Added note to activeRandomNotes: LED " + ledIndex + ", hue=" + initialHue + ", activeNotes=" + activeRandomNotes.size());
                        colorToUse = randomColor;
                    }
                }
                else {
                    // Use current selected color if no special mode is active
                    colorToUse = currentColor;
                }

                // Apply brightness and velocity
                Color adjustedColor;
                // In animationMode the velocity overload is used, so soft playing gives dimmer
                // keys. Otherwise only the slider brightness applies.
                if (animationMode) {
                    adjustedColor = applyBrightness(colorToUse, sm.getData2());
                } else {
                    adjustedColor = applyBrightness(colorToUse);
                }
                
                // Update only the specific LED that was pressed
                arduino.sendLEDData(ledIndex, adjustedColor);
            }
        }
    }
    
    /**
     * Always sends 175 black LEDs, the size of the largest (88-key) strip, so any strip and
     * keyboard size is fully cleared.
     */
    private void clearLEDs() {
        // Очищаємо всю кількість LED масиву (175 для 88-клавіш)
        Color[] ledStates = new Color[175];
        Arrays.fill(ledStates, Color.BLACK);
        arduino.sendLEDData(ledStates);
    }
    
    public boolean isChordFindMode() {
        return chordFindMode;
    }
    
    public void setChordFindMode(boolean mode) {
        this.chordFindMode = mode;
        if (!mode) {
            clearChordFindingMode();
        }
    }
    
    // Метод для управления состоянием кнопки поиска гамм
    public void setfindScalebuttonPressed(boolean pressed) {
        synchronized (arduino) {
            this.findScalebuttonPressed = pressed;
            if (pressed) {
                isNoteFindingMode = true;
                currentMode = "SCALE";
                if (currentScaleNotes != null) {
                    updateScaleColors();
                }
            } else {
                isNoteFindingMode = false;
                currentMode = "DEFAULT";
                clearLEDs();
            }
        }
    }
    
    // Метод для включения/выключения Backlight mode
    public void setBacklightMode(boolean enabled) {
        this.backlightMode = enabled;
    }
    
    public boolean isBacklightMode() {
        return this.backlightMode;
    }
    
    // Метод для включения/выключения Random Color режима в Backlight mode
    public void setBacklightRandomColor(boolean enabled) {
        this.backlightRandomColor = enabled;
        if (enabled) {
            startBacklightRandomColorCycleTimer();
        } else {
            stopBacklightRandomColorCycleTimer();
            // Clear all active random notes when disabling random color mode
            synchronized (activeBacklightRandomNotes) {
                // Відновлюємо базовий фон для всіх активних нот
                for (Integer ledIndex : activeBacklightRandomNotes.keySet()) {
                    arduino.sendLEDData(ledIndex, applyBrightness(currentColor));
                }
                activeBacklightRandomNotes.clear();
            }
        }
    }
    
    // Метод для включения/выключения Custom Color режима в Backlight mode
    public void setBacklightCustomColor(boolean enabled) {
        this.backlightCustomColor = enabled;
    }
    
    // Метод для установки кастомного цвета нот в Backlight mode
    public void setBacklightCustomNoteColor(Color color) {
        this.backlightCustomNoteColor = color;
    }
    
    // Метод для получения текущего цвета бэклайта
    public Color getCurrentBacklightColor() {
        if (isBacklightMode(currentMode)) {
            return getBacklightColor(currentMode);
        }
        return null;
    }
    
    /**
     * Starts an animation without the stop and cleanup steps of setMode, so it relies on
     * startAnimation to end the previous thread. Rainbow here runs as a one-shot task, not on the
     * 20 ms timer.
     */
    public void setAnimationMode(String mode) {
        this.currentMode = mode;
        
        // Запускаем соответствующую анимацию
        switch (mode) {
            case "AURORA" -> startAnimation(this::handleAuroraAnimation);
            case "COMET" -> startAnimation(this::handleCometAnimation);
            case "FIRE" -> startAnimation(this::handleFireAnimation);
            case "HEARTBEAT" -> startAnimation(this::handleHeartbeatAnimation);
            case "RAIN" -> startAnimation(this::handleRainAnimation);
            case "STARWARS" -> startAnimation(this::handleStarWarsAnimation);
            case "SUNSHINE" -> {
                if (sunshineTimer != null) sunshineTimer.stop();
                sunshineTimer = new Timer(20, e -> updateSunshine());
                sunshineTimer.start();
            }
            case "TETRIS" -> startAnimation(this::handleTetrisAnimation);
            case "RAINBOW" -> startAnimation(this::updateRainbow);
            default -> setAllLEDs(Color.BLACK);
        }
    }
    
    /**
     * Stops animations and timers, closes MIDI, turns off the status light and blanks the strip
     * before closing the LED link.
     */
    @Override
    public void close() {
        // First stop all animations
        stopAllAnimations();
        
        // Закрываем текущее MIDI устройство
        if (currentDevice != null && currentDevice.isOpen()) {
            currentDevice.close();
        }
        
        // Вимикаємо світлодіод MIDI при закритті програми
        PianoLEDMain.setMidiStatusLight(false);
        
        // Clean up timers and threads
        if (animationThread != null) {
            animationThread.interrupt();
        }
        if (backlightThread != null) {
            backlightThread.interrupt();
        }
        if (rainbowTimer != null) {
            rainbowTimer.stop();
        }
        if (sunshineTimer != null) {
            sunshineTimer.stop();
        }
        
        // Clear LEDs before closing
        clearLEDs();
        
        // Close Arduino connection
        if (arduino != null) {
            arduino.close();
        }
        
        // Ensure all threads are properly terminated before closing
        if (backlightThread != null) {
            backlightThread.interrupt();
            try {
                // Wait only a short time to ensure the thread completes
                long startTime = System.currentTimeMillis();
                while (backlightThread.isAlive() && System.currentTimeMillis() - startTime < 50) {
                    Thread.sleep(5);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        
        // Now it's safe to close Arduino connection
        arduino.close();
    }
    
    // Overloaded version of applyBrightness with specific brightness parameter
    private Color applyBrightness(Color color, float brightness) {
        float[] hsb = Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), null);
        return Color.getHSBColor(hsb[0], hsb[1], brightness);  // Use the passed brightness parameter
    }
    
    /**
     * Scale intervals are semitone offsets from the root. An unknown name gives the major scale.
     */
    private int[] getScalePattern(String scale) {
        return switch (scale) {
            case "Major" -> new int[]{0, 2, 4, 5, 7, 9, 11};
            case "Minor (Raag Darbari)" -> new int[]{0, 2, 3, 5, 7, 8, 10};
            case "Dorian (Raag Kafi)" -> new int[]{0, 2, 3, 5, 7, 9, 10};
            case "Phrygian (Raag Bhairavi)" -> new int[]{0, 1, 3, 5, 7, 8, 10};
            case "Lydian (Raag Kalyani)" -> new int[]{0, 2, 4, 6, 7, 9, 11};
            case "Mixolydian (Raag Khamaj)" -> new int[]{0, 2, 4, 5, 7, 9, 10};
            case "Locrian" -> new int[]{0, 1, 3, 5, 6, 8, 10};
            case "Major Pentatonic (Raag Bhoopali)" -> new int[]{0, 2, 4, 7, 9};
            case "Minor Pentatonic" -> new int[]{0, 3, 5, 7, 10};
            case "Harmonic Major" -> new int[]{0, 2, 4, 5, 7, 8, 11};
            case "Harmonic Minor" -> new int[]{0, 2, 3, 5, 7, 8, 11};
            case "Melodic Minor" -> new int[]{0, 2, 3, 5, 7, 9, 11};
            case "Whole Tone" -> new int[]{0, 2, 4, 6, 8, 10};
            case "Blues Scale" -> new int[]{0, 3, 5, 6, 7, 10};
            case "Diminished (H-W)" -> new int[]{0, 1, 3, 4, 6, 7, 9, 10};
            case "Double Harmonic Major (Raag Bhairav)" -> new int[]{0, 1, 4, 5, 7, 8, 11};
            case "Neapolitan Minor" -> new int[]{0, 1, 3, 5, 7, 8, 11};
            case "Hungarian Minor" -> new int[]{0, 2, 3, 6, 7, 8, 11};
            case "Enigmatic" -> new int[]{0, 1, 4, 6, 8, 10, 11};
            case "Arabian" -> new int[]{0, 2, 4, 5, 6, 8, 10};
            case "Japanese In-sen" -> new int[]{0, 1, 5, 7, 10};
            case "Hirajoshi" -> new int[]{0, 2, 3, 7, 8};
            case "Chromatic" -> new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
            case "Raag Shivranjini" -> new int[]{0, 2, 3, 7, 9};
            case "Raag Malkauns" -> new int[]{0, 3, 5, 8, 10};
            case "Raag Hamsadhwani" -> new int[]{0, 2, 4, 7, 11};
            case "Raag Deshkar" -> new int[]{0, 2, 4, 7, 9};
            case "Raag Yaman" -> new int[]{0, 2, 4, 6, 7, 9, 11};
            case "Raag Todi" -> new int[]{0, 1, 3, 6, 7, 8, 11};
            case "Major Bebop Scale" -> new int[]{0, 2, 4, 5, 7, 8, 9, 11};
            case "Minor Bebop Scale" -> new int[]{0, 2, 3, 5, 7, 9, 10, 11};
            case "Diminished Scale" -> new int[]{0, 2, 3, 5, 6, 8, 9, 11};
            case "Half-Diminished Scale" -> new int[]{0, 2, 3, 5, 6, 8, 10};
            default -> new int[]{0, 2, 4, 5, 7, 9, 11}; // Default to Major scale
        };
    }
    
    /**
     * Gets the number of LEDs to update based on the active strip and keyboard size
     */
    private int getLedCount() {
        // First strip: one LED per key; second strip: full LED count for the keyboard size
        return (activeStrip == 1) ? keyboardSize : getMaxLEDsForKeyboardSize(keyboardSize);
    }
    
    /**
     * Repaints the strip for whichever state is active, in priority order: backlight, chord,
     * scale, otherwise dark.
     */
    public void refreshLEDs() {
        if (backlightMode) {
            setAllLEDs(currentColor);
        } else if (chordFindMode && currentScaleNotes != null) {
            updateChordColors();
        } else if (isNoteFindingMode && currentScaleNotes != null) {
            updateScaleColors();
        } else {
            // When no specific mode is active, clear all LEDs
            clearLEDs();
        }
    }
    
    /**
     * Вибирає активну смугу LED (1 або 2)
     */
    public void setActiveStrip(int strip) {
        activeStrip = strip;
        // Оновити LED на новій активній смузі
        refreshLEDs();
    }
    
    // Redraws chord colors while preserving the current mode
    private void updateChordColors() {
        if (currentScaleNotes != null) {
            Color[] ledStates = new Color[getLedCount()];
            Arrays.fill(ledStates, Color.BLACK);
            
            for (int note = startNote; note < startNote + keyboardSize; note++) {
                if (currentScaleNotes[note] == 1) {
                    int ledIndex = calculateLedIndex(note);
                    boolean isRoot = (note % 12 == rootNote);
                    Color color = isRoot ? rootNoteColor : chordNoteColor;
                    float noteBrightness = isRoot ? rootNoteBrightness : chordNoteBrightness;
                    ledStates[ledIndex] = applyBrightness(color, noteBrightness * brightness);
                }
            }
            
            arduino.sendLEDData(ledStates);
        }
    }
    
    // COLOR WIPE MODE FIELDS
    private Color colorWipeColor = Color.BLUE;
    private boolean colorWipeRandom = false;
    private boolean colorWipeReverse = false;
    private float colorWipeBrightness = 0.2f;
    
    /**
     * Lights LEDs one by one, then turns them off in the same order, 15 ms per LED. Every frame
     * resends the whole strip. Random mode picks a new colour each cycle.
     */
    private void handleColorWipeAnimation() {
        if (!isRunning || !"COLORWIPE".equals(currentMode)) return;
        int stripLength = getLedCount();
        Color[] ledStates = new Color[stripLength];
        boolean[] ledLit = new boolean[stripLength];
        int delay = 15;
        while (isRunning && "COLORWIPE".equals(currentMode)) {
            // Кольорозагортання вперед
            Color wipeColor = colorWipeColor;
            if (colorWipeRandom) wipeColor = getRandomColor();
            
            if (!colorWipeReverse) {
                for (int i = 0; i < stripLength && isRunning && "COLORWIPE".equals(currentMode); i++) {
                    // Увімкнути LED 
                    ledLit[i] = true;
                    
                    // Оновити вигляд
                    for (int j = 0; j < stripLength; j++) {
                        if (ledLit[j]) {
                            ledStates[j] = applyBrightness(wipeColor, colorWipeBrightness);
                        } else {
                            ledStates[j] = Color.BLACK;
                        }
                    }
                    
                    // Надіслати на Arduino
                    arduino.sendLEDData(ledStates);
                    try { Thread.sleep(delay); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
                }
                
                // Загасити нанесення кольору
                for (int i = 0; i < stripLength && isRunning && "COLORWIPE".equals(currentMode); i++) {
                    // Вимкнути LED - стираємо колір по всій смузі
                    ledLit[i] = false;
                    
                    // Оновити вигляд
                    for (int j = 0; j < stripLength; j++) {
                        if (ledLit[j]) {
                            ledStates[j] = applyBrightness(wipeColor, colorWipeBrightness);
                        } else {
                            ledStates[j] = Color.BLACK;
                        }
                    }
                    
                    // Надіслати на Arduino
                    arduino.sendLEDData(ledStates);
                    try { Thread.sleep(delay); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
                }
            } else {
                // Кольорозагортання назад - від кінця до початку
                for (int i = stripLength - 1; i >= 0 && isRunning && "COLORWIPE".equals(currentMode); i--) {
                    // Увімкнути LED
                    ledLit[i] = true;
                    
                    // Оновити вигляд
                    for (int j = 0; j < stripLength; j++) {
                        if (ledLit[j]) {
                            ledStates[j] = applyBrightness(wipeColor, colorWipeBrightness);
                        } else {
                            ledStates[j] = Color.BLACK;
                        }
                    }
                    
                    // Надіслати на Arduino
                    arduino.sendLEDData(ledStates);
                    try { Thread.sleep(delay); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
                }
                
                // Загасити назад - стираємо по всій смузі
                for (int i = stripLength - 1; i >= 0 && isRunning && "COLORWIPE".equals(currentMode); i--) {
                    // Вимкнути LED
                    ledLit[i] = false;
                    
                    // Оновити вигляд
                    for (int j = 0; j < stripLength; j++) {
                        if (ledLit[j]) {
                            ledStates[j] = applyBrightness(wipeColor, colorWipeBrightness);
                        } else {
                            ledStates[j] = Color.BLACK;
                        }
                    }
                    
                    // Надіслати на Arduino
                    arduino.sendLEDData(ledStates);
                    try { Thread.sleep(delay); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
                }
            }
        }
    }
    public void setColorWipeColor(Color color) { colorWipeColor = color; }
    public void setColorWipeRandom(boolean random) { colorWipeRandom = random; }
    public void setColorWipeReverse(boolean reverse) { colorWipeReverse = reverse; }
    public void setColorWipeBrightness(float brightness) { colorWipeBrightness = Math.max(0f, Math.min(1f, brightness)); }
    
    // SUPERNOVA MODE FIELDS
    private int supernovaSpeed = 22;
    
    /**
     * Each cycle has three phases: 5 coloured rings expand from the centre, then a pale shockwave,
     * then 25..33 debris dots fly outward for 40 frames. A 1 s pause follows.
     */
    private void handleSupernovaAnimation() {
        if (!isRunning || !"SUPERNOVA".equals(currentMode)) return;
        int stripLength = getLedCount();
        int center = stripLength / 2;
        int maxRadius = stripLength / 2;
        int delay = supernovaSpeed;
        while (isRunning && "SUPERNOVA".equals(currentMode)) {
            // Phase 1: Explosion (расширение кольца)
            int debrisCount = 25 + (int)(Math.random() * 9); // 25..33
            float hue = (float)Math.random();
            for (int radius = 0; radius < maxRadius && isRunning && "SUPERNOVA".equals(currentMode); radius += 1) {
                Color[] ledStates = new Color[stripLength];
                Arrays.fill(ledStates, Color.BLACK);
                for (int ring = 0; ring < 5; ring++) {
                    // Rings trail each other by 2 LEDs. Each outer ring is 0.12 further round the
                    // hue wheel and dimmer, with the fade never below 0.1.
                    int ringRadius = radius - ring * 2;
                    if (ringRadius >= 0) {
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
                }
                arduino.sendLEDData(ledStates);
                try { Thread.sleep(delay); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
                hue += 0.012f; if (hue > 1.0f) hue -= 1.0f;
            }
            // Phase 2: Shockwave
            for (int r = 0; r < maxRadius && isRunning && "SUPERNOVA".equals(currentMode); r += 1) {
                Color[] ledStates = new Color[stripLength];
                Arrays.fill(ledStates, Color.BLACK);
                for (int sign = -1; sign <= 1; sign += 2) {
                    int pos = center + sign * r;
                    if (pos >= 0 && pos < stripLength) {
                        Color shockColor = Color.getHSBColor(0.58f, 0.3f, 1.0f);
                        ledStates[pos] = applyBrightness(shockColor, brightness);
                    }
                }
                arduino.sendLEDData(ledStates);
                try { Thread.sleep(8); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
            }
            // Phase 3: Debris (flying out in both directions)
            class Debris {
                int pos; // int для четкого позиционирования
                int dir;
                float speed;
                float fade;
                Color color;
                Debris(int center, int dir, float speed, Color color) {
                    this.pos = center; this.dir = dir; this.speed = speed; this.fade = 1.0f; this.color = color;
                }
            }
            List<Debris> debrisList = new ArrayList<>();
            for (int i = 0; i < debrisCount; i++) {
                int dir = Math.random() < 0.5 ? -1 : 1;
                float speed = 0.7f + (float)Math.random() * 1.5f;
                float hueD = (hue + (float)i / debrisCount) % 1.0f;
                Color color = Color.getHSBColor(hueD, 1.0f, 1.0f);
                debrisList.add(new Debris(center, dir, speed, color));
            }
            for (int t = 0; t < 40 && isRunning && "SUPERNOVA".equals(currentMode); t++) {
                Color[] ledStates = new Color[stripLength];
                Arrays.fill(ledStates, Color.BLACK);
                for (Debris d : debrisList) {
                    int p = Math.round(d.pos);
                    if (p >= 0 && p < stripLength && d.fade > 0.01f) {
                        ledStates[p] = applyBrightness(d.color, d.fade * brightness);
                    }
                    d.pos += d.dir * d.speed;
                    // After 40 frames the debris fade is 0.88^40 ≈ 0.006. That is under the 0.01
                    // draw cutoff, so the phase ends with the strip dark.
                    d.fade *= 0.88f;
                }
                arduino.sendLEDData(ledStates);
                try { Thread.sleep(22); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
            }
            try { Thread.sleep(1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
        }
    }
    /**
     * At least 1 ms per ring step.
     */
    public void setSupernovaSpeed(int speed) { supernovaSpeed = Math.max(1, speed); }
    
    // GLASSFADE MODE FIELDS
    private float glassFadeBrightness = 1.0f;
    /**
     * Picks 10..13 random sections per cycle and fades each in and out along a sine curve, with
     * staggered starts. A cycle is 64 steps at 42 ms, about 2.7 s.
     */
    private void handleGlassFadeAnimation() {
        if (!isRunning || !"GLASSFADE".equals(currentMode)) return;
        int stripLength = getLedCount();
        Random random = new Random();
        int sectionCount = 10 + random.nextInt(4); // 10..13
        // On a 61-LED strip, sections are 3..7 LEDs long. nextInt(stripLength - maxSectionLen)
        // needs the strip to be longer than the longest section.
        int minSectionLen = Math.max(2, stripLength / 18);
        int maxSectionLen = Math.max(4, stripLength / 8);
        int fadeSteps = 32;
        int delay = 42;
        Color[] jewelTones = new Color[]{
            new Color(0, 180, 255), new Color(0, 255, 180), new Color(255, 0, 180),
            new Color(220, 0, 0), new Color(180, 0, 255),
            new Color(255, 215, 0), new Color(255, 80, 0), new Color(0, 255, 120)
        };
        while (isRunning && "GLASSFADE".equals(currentMode)) {
            int[] sectionStarts = new int[sectionCount];
            int[] sectionLens = new int[sectionCount];
            Color[] sectionColors = new Color[sectionCount];
            int[] sectionDelays = new int[sectionCount];
            int[] sectionPhases = new int[sectionCount];
            for (int i = 0; i < sectionCount; i++) {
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
                    // fade runs 0..1 over 32 steps. sin(π * fade) peaks at the midpoint and is 0
                    // at both ends.
                    float fade = (float)localStep / (fadeSteps - 1);
                    for (int j = 0; j < sectionLens[s]; j++) {
                        int pos = sectionStarts[s] + j;
                        if (pos < 0 || pos >= stripLength) continue;
                        float intensity = (float)Math.sin(Math.PI * fade);
                        Color c = applyBrightness(sectionColors[s], intensity * glassFadeBrightness * brightness);
                        // Where sections overlap, their colours add and clip at 255.
                        ledStates[pos] = blendColors(ledStates[pos], c);
                    }
                }
                arduino.sendLEDData(ledStates);
                try { Thread.sleep(delay); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
            }
        }
    }
    public void setGlassFadeBrightness(float brightness) { glassFadeBrightness = Math.max(0.01f, Math.min(1f, brightness)); }

    // RADAR MODE FIELDS
    private Color radarColor = new Color(0, 255, 120);
    private int radarArcLength = 10;
    private int radarSpeed = 12;
    private boolean radarRandomColor = false;
    private float radarBrightness = 1.0f;
    /**
     * A bright head followed by a fading tail sweeps to the end and back. The tail covers
     * radarArcLength LEDs and its fade falls linearly.
     */
    private void handleRadarAnimation() {
        if (!isRunning) return;
        int stripLength = getLedCount();
        while (isRunning && "RADAR".equals(currentMode)) {
            // Прямой проход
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
                arduino.sendLEDData(ledStates);
                try { Thread.sleep(radarSpeed); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
            }
            // Обратный проход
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
                arduino.sendLEDData(ledStates);
                try { Thread.sleep(radarSpeed); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
            }
        }
    }
    public void setRadarColor(Color color) { radarColor = color; }
    /**
     * At least 1 LED, which also avoids dividing by 0 in the tail fade.
     */
    public void setRadarArcLength(int length) { radarArcLength = Math.max(1, length); }
    public void setRadarSpeed(int speed) { radarSpeed = Math.max(1, speed); }
    public void setRadarRandomColor(boolean random) { radarRandomColor = random; }
    public void setRadarBrightness(float brightness) { radarBrightness = Math.max(0.01f, Math.min(1f, brightness)); }
    
    // Fields for Notes Found Color feature
    private Color wrongNoteColor = Color.RED;
    private boolean blinkWrongNote = false;
    
    public void setWrongNoteColor(Color color) {
        this.wrongNoteColor = color;
        updateScaleColors(); // Обновляем цвета шкалы
    }
    
    public Color getWrongNoteColor() {
        return wrongNoteColor;
    }
    
    public void setBlinkWrongNote(boolean blink) {
        this.blinkWrongNote = blink;
        updateScaleColors(); // Обновляем цвета шкалы
    }
    
    public boolean isBlinkWrongNote() {
        return blinkWrongNote;
    }
    
    // Fields for Notes Found Color feature in Chord Find mode
    private Color chordWrongNoteColor = Color.RED;
    private boolean chordBlinkWrongNote = false;
    
    // Fields for Comet mode individual note controls
    private Color cometNoteColor = Color.WHITE;
    private boolean cometRandomNoteColor = false;
    
    // Map to track pressed notes for Comet mode
    private Map<Integer, Color> cometPressedNotes = new HashMap<>();
    private Set<Integer> cometReleasedNotes = new HashSet<>(); // Відтворені ноти для Comet
    
    // Fields for Rain mode individual note controls
    private Color rainNoteColor = Color.WHITE;
    private boolean rainRandomNoteColor = false;
    
    // Map to track pressed notes for Rain mode
    private Map<Integer, Color> rainPressedNotes = new HashMap<>();
    
    // Map to track pressed notes for Sunshine mode
    private Map<Integer, Color> sunshinePressedNotes = new HashMap<>();
    
    // Map to track pressed notes for Aurora mode
    private Map<Integer, Color> auroraPressedNotes = new HashMap<>();
    private Set<Integer> rainReleasedNotes = new HashSet<>(); // Відтворені ноти для Rain
    
    // Fields for Fire mode individual note controls
    private Color fireNoteColor = Color.WHITE;
    private boolean fireRandomNoteColor = false;
    
    // Map to track pressed notes for Fire mode
    private Map<Integer, Color> firePressedNotes = new HashMap<>();
    private Set<Integer> fireReleasedNotes = new HashSet<>(); // Відтворені ноти для Fire
    
    // Fields for Coral mode individual note controls
    private Color coralNoteColor = Color.WHITE;
    private boolean coralRandomNoteColor = false;
    
    // Map to track pressed notes for Coral mode
    private Map<Integer, Color> coralPressedNotes = new HashMap<>();
    private Set<Integer> coralReleasedNotes = new HashSet<>(); // Відтворені ноти для Coral
    
    // Fields for Split mode functionality - supports 2, 3 or 4 parts
    private boolean splitMode = false;
    private int splitNote = -1; // Note number where the split occurs for 2-part mode
    private int splitNote1 = -1; // First split point for 3/4-part mode
    private int splitNote2 = -1; // Second split point for 3/4-part mode
    private int splitNote3 = -1; // Third split point for 4-part mode
    private int numSplitParts = 2; // 2, 3 or 4 parts mode
    private Color[] splitColors = {Color.BLUE, Color.RED, Color.GREEN, Color.YELLOW};
    private float splitBrightness = 0.5f; // 50% brightness by default
    private boolean splitRandomColor = false; // Random color mode for Split
    private boolean showSplitRange = false; // Show split range on LED strip
    
    public void setChordWrongNoteColor(Color color) {
        this.chordWrongNoteColor = color;
        updateChordColors(); // Обновляем цвета аккорда
    }
    
    public Color getChordWrongNoteColor() {
        return chordWrongNoteColor;
    }
    
    public void setChordBlinkWrongNote(boolean blink) {
        this.chordBlinkWrongNote = blink;
        updateChordColors(); // Обновляем цвета аккорда
    }
    
    public boolean isChordBlinkWrongNote() {
        return chordBlinkWrongNote;
    }
    
    // Methods for Comet mode individual note controls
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
    
    // Methods for Rain mode individual note controls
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
    
    // Methods for Fire mode individual note controls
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
    
    // Methods for Coral mode individual note controls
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
    
    // Methods for Split mode functionality
    public void setSplitMode(boolean enabled) {
        this.splitMode = enabled;
        System.out.println("Split mode enabled: " + enabled + ", numSplitParts: " + numSplitParts + ", splitNote: " + splitNote);
        System.out.println("Split colors: [0]=" + splitColors[0] + ", [1]=" + splitColors[1] + ", [2]=" + splitColors[2] + ", [3]=" + splitColors[3]);
        if (!enabled) {
            clearSplit();
        }
    }
    
    /**
     * Setting a split point clears the other points and sets the part count, so a leftover 3- or
     * 4-part point cannot affect a 2-part split.
     */
    public void setSplitNote(String noteName) {
        System.out.println("setSplitNote called with: '" + noteName + "'");
        clearSplitValues();
        this.splitNote = getNoteNumber(noteName);
        this.numSplitParts = 2;
        System.out.println("Set split note: " + noteName + " -> note number: " + splitNote + ", numSplitParts: " + numSplitParts);
        // Автоматически обновляем цвета если режим Split включен
        if (splitMode) {
            updateSplitColors();
        }
    }
    
    public void setSplitPoints(String note1Name, String note2Name) {
        System.out.println("setSplitPoints called with: '" + note1Name + "', '" + note2Name + "'");
        clearSplitValues();
        this.splitNote1 = getNoteNumber(note1Name);
        this.splitNote2 = getNoteNumber(note2Name);
        this.numSplitParts = 3;
        System.out.println("Set split points: note1=" + splitNote1 + ", note2=" + splitNote2 + ", numSplitParts=" + numSplitParts);
        // Автоматически обновляем цвета если режим Split включен
        if (splitMode) {
            updateSplitColors();
        }
    }
    
    public void setSplitPoints4Parts(String note1Name, String note2Name, String note3Name) {
        clearSplitValues();
        this.splitNote1 = getNoteNumber(note1Name);
        this.splitNote2 = getNoteNumber(note2Name);
        this.splitNote3 = getNoteNumber(note3Name);
        this.numSplitParts = 4;
        // Автоматически обновляем цвета если режим Split включен
        if (splitMode) {
            updateSplitColors();
        }
    }
    
    /**
     * Indices outside 0..3 are ignored without error.
     */
    public void setSplitPartColor(int partIndex, Color color) {
        if (partIndex >= 0 && partIndex < splitColors.length) {
            this.splitColors[partIndex] = color;
            // Автоматически обновляем цвета если режим Split включен
            if (splitMode) {
                updateSplitColors();
            }
        }
    }
    
    public void setSplitBrightness(float brightness) {
        this.splitBrightness = brightness;
        // Автоматически обновляем цвета если режим Split включен
        if (splitMode) {
            updateSplitColors();
        }
    }
    
    public void setSplitRandomColor(boolean random) {
        this.splitRandomColor = random;
        // Автоматически обновляем цвета если режим Split включен
        if (splitMode) {
            updateSplitColors();
        }
    }
    
    /**
     * Turns split off and resets it to two parts with no points set, then blanks the strip.
     */
    public void clearSplit() {
        this.splitMode = false;
        clearSplitValues();
        this.numSplitParts = 2;
        clearLEDs();
    }
    
    private void clearSplitValues() {
        this.splitNote = -1;
        this.splitNote1 = -1;
        this.splitNote2 = -1;
        this.splitNote3 = -1;
    }
    
    // Method to update Split colors immediately
    private void updateSplitColors() {
        if (!splitMode) return;
        
        // Оновлюємо відображення Split діапазонів, якщо увімкнено showSplitRange
        if (showSplitRange && (numSplitParts == 2 || numSplitParts == 3 || numSplitParts == 4)) {
            updateSplitRangeDisplay();
        } else {
            // Якщо showSplitRange вимкнено, очищаємо LED стрічку (діапазони не відображаються)
            clearLEDs();
        }
    }
    
    // Setters and getters for showSplitRange
    public void setShowSplitRange(boolean show) {
        this.showSplitRange = show;
        // При зміні showSplitRange оновлюємо відображення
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
    
    // Method to update the LED strip to show split ranges
    private void updateSplitRangeDisplay() {
        if (!splitMode || (numSplitParts != 2 && numSplitParts != 3 && numSplitParts != 4)) return;
        
        synchronized (arduino) {
            int maxLEDs = getMaxLEDsForKeyboardSize(keyboardSize);
            Color[] ledStates = new Color[maxLEDs];
            Arrays.fill(ledStates, Color.BLACK);
            
            // Отображаем диапазоны Split
            for (int ledIdx = 0; ledIdx < maxLEDs; ledIdx++) {
                Color noteColor = getSplitRangeColor(ledIdx);
                if (noteColor == null) continue;

                // Применяем яркость Split
                Color adjustedColor = applyBrightness(noteColor, splitBrightness * brightness);
                ledStates[ledIdx] = adjustedColor;
            }
            
            arduino.sendLEDData(ledStates);
        }
    }
    
    // Range colour of one LED of the split, or null while its split points are not set
    private Color getSplitRangeColor(int ledIdx) {
        Color noteColor;
        
        if (numSplitParts == 2) {
            // 2-part split: используем splitNote как точку разделения
            if (splitNote == -1) return null;
            
            // Если LED находится до splitNote, используем первый цвет, иначе второй
            int splitLedIndex = calculateLedIndex(splitNote);
            if (ledIdx < splitLedIndex) {
                noteColor = splitColors[0];
            } else {
                noteColor = splitColors[1];
            }
        } else if (numSplitParts == 3) {
            // 3-part split: используем splitNote1 и splitNote2 как точки разделения
            if (splitNote1 == -1 || splitNote2 == -1) return null;
            
            int splitLedIndex1 = calculateLedIndex(splitNote1);
            int splitLedIndex2 = calculateLedIndex(splitNote2);
            
            if (ledIdx < splitLedIndex1) {
                noteColor = splitColors[0];
            } else if (ledIdx < splitLedIndex2) {
                noteColor = splitColors[1];
            } else {
                noteColor = splitColors[2];
            }
        } else {
            // 4-part split: используем splitNote1, splitNote2 и splitNote3 как точки разделения
            if (splitNote1 == -1 || splitNote2 == -1 || splitNote3 == -1) return null;
            
            int splitLedIndex1 = calculateLedIndex(splitNote1);
            int splitLedIndex2 = calculateLedIndex(splitNote2);
            int splitLedIndex3 = calculateLedIndex(splitNote3);
            
            if (ledIdx < splitLedIndex1) {
                noteColor = splitColors[0];
            } else if (ledIdx < splitLedIndex2) {
                noteColor = splitColors[1];
            } else if (ledIdx < splitLedIndex3) {
                noteColor = splitColors[2];
            } else {
                noteColor = splitColors[3];
            }
        }
        return noteColor;
    }

    // Helper method to get opposite color
    private Color getOppositeColor(Color color) {
        return new Color(
            255 - color.getRed(),
            255 - color.getGreen(),
            255 - color.getBlue()
        );
    }
    
    // Метод для збереження нажатих нот для Comet режиму
    private void preserveCometPressedNotes(Color[] colors) {
        // Ноти зберігаємо у своїх специфічних кольорах (безпосередньо)
        for (int i = 0; i < colors.length; i++) {
            if (cometPressedNotes.containsKey(i)) {
                Color noteColor = cometPressedNotes.get(i);
                colors[i] = fadeColor(noteColor, 0.3f);
                System.out.println("Comet: Preserving note at LED " + i + " with color " + noteColor);
            } else if (cometReleasedNotes.contains(i)) {
                // Відпущені ноти залишаються чорними
                colors[i] = Color.BLACK;
                System.out.println("Comet: Keeping LED " + i + " cleared (released note)");
            }
        }
    }
    
    // Метод для очищення відтворених нот Comet режиму
    private void cleanupCometReleasedNotes() {
        // Очищаємо набір, коли він перевищує 10 нот
        if (cometReleasedNotes.size() > 10) {
            cometReleasedNotes.clear();
            System.out.println("Comet: Cleaned up released notes set");
        }
    }
    
    // Метод для збереження нажатих нот для Rain режиму
    private void preserveRainPressedNotes(Color[] colors) {
        // Ноти зберігаємо у своїх специфічних кольорах (безпосередньо)
        for (int i = 0; i < colors.length; i++) {
            if (rainPressedNotes.containsKey(i)) {
                Color noteColor = rainPressedNotes.get(i);
                colors[i] = fadeColor(noteColor, 0.3f);
                System.out.println("Rain: Preserving note at LED " + i + " with color " + noteColor);
            } else if (rainReleasedNotes.contains(i)) {
                // Відпущені ноти залишаються чорними
                colors[i] = Color.BLACK;
                System.out.println("Rain: Keeping LED " + i + " cleared (released note)");
            }
        }
    }
    
    // Метод для очищення відтворених нот Rain режиму
    private void cleanupRainReleasedNotes() {
        // Очищаємо набір, коли він перевищує 10 нот
        if (rainReleasedNotes.size() > 10) {
            rainReleasedNotes.clear();
            System.out.println("Rain: Cleaned up released notes set");
        }
    }
    
    // Метод для збереження нажатих нот для Sunshine режиму
    private void preserveSunshinePressedNotes(Color[] colors) {
        // Ноти зберігаємо у своїх специфічних кольорах (безпосередньо)
        synchronized (sunshinePressedNotes) {
            for (int i = 0; i < colors.length; i++) {
                if (sunshinePressedNotes.containsKey(i)) {
                    Color noteColor = sunshinePressedNotes.get(i);
                    colors[i] = fadeColor(noteColor, 0.3f);
                }
            }
        }
    }
    
    // Метод для збереження нажатих нот для Aurora режиму
    private void preserveAuroraPressedNotes(Color[] colors) {
        // Ноти зберігаємо у своїх специфічних кольорах (безпосередньо)
        synchronized (auroraPressedNotes) {
            for (int i = 0; i < colors.length; i++) {
                if (auroraPressedNotes.containsKey(i)) {
                    Color noteColor = auroraPressedNotes.get(i);
                    colors[i] = fadeColor(noteColor, 0.3f);
                }
            }
        }
    }
    
    // Метод для збереження нажатих нот Fire режиму
    private void preserveFirePressedNotes(Color[] colors) {
        // Ноти зберігаємо у своїх специфічних кольорах (безпосередньо)
        for (int i = 0; i < colors.length; i++) {
            if (firePressedNotes.containsKey(i)) {
                Color noteColor = firePressedNotes.get(i);
                colors[i] = fadeColor(noteColor, 0.3f);
                System.out.println("Fire: Preserving note at LED " + i + " with color " + noteColor);
            } else if (fireReleasedNotes.contains(i)) {
                // Відпущені ноти залишаються чорними
                colors[i] = Color.BLACK;
                System.out.println("Fire: Keeping LED " + i + " cleared (released note)");
            }
        }
    }
    
    // Метод для очищення відтворених нот Fire режиму
    private void cleanupFireReleasedNotes() {
        // Очищаємо набір, коли він перевищує 10 нот
        if (fireReleasedNotes.size() > 10) {
            fireReleasedNotes.clear();
            System.out.println("Fire: Cleaned up released notes set");
        }
    }
    
    // Метод для збереження нажатих нот Coral режиму
    private void preserveCoralPressedNotes(Color[] colors) {
        // Ноти зберігаємо у своїх специфічних кольорах (безпосередньо)
        for (int i = 0; i < colors.length; i++) {
            if (coralPressedNotes.containsKey(i)) {
                Color noteColor = coralPressedNotes.get(i);
                colors[i] = fadeColor(noteColor, 0.3f);
                System.out.println("Coral: Preserving note at LED " + i + " with color " + noteColor);
            } else if (coralReleasedNotes.contains(i)) {
                // Відпущені ноти залишаються чорними
                colors[i] = Color.BLACK;
                System.out.println("Coral: Keeping LED " + i + " cleared (released note)");
            }
        }
    }
    
    // Метод для очищення відтворених нот Coral режиму
    private void cleanupCoralReleasedNotes() {
        // Очищаємо набір, коли він перевищує 10 нот
        if (coralReleasedNotes.size() > 10) {
            coralReleasedNotes.clear();
            System.out.println("Coral: Cleaned up released notes set");
        }
    }
    

}
