package com.lorlenor.led;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import javax.sound.midi.Receiver;

public class PianoController implements Receiver {
    private ArduinoCommunication arduino;

    private boolean scaleHideNotes = false;
    private boolean chordHideNotes = false;
    private float brightness;
    private Random random;
    private boolean chordFindMode = false;
    private int startNote = 21;
    private String currentMode = "DEFAULT";
    private Color currentColor = Color.BLUE;
    private int keyboardSize = 88;
    private boolean isNoteFindingMode = false;
    private int[] currentScaleNotes;
    private int rootNote = -1;
    private int currentRootNote = -1;
    private boolean backlightMode = false;
    private volatile boolean isRunning = false;
    private float scaleBrightness = 0.5F;
    private float rootNoteBrightness = 0.5F;
    private float chordNoteBrightness = 0.5F;
    private int activeStrip = 1;
    private boolean splitMode = false;
    private boolean showSplitRange = false;

    // Redraws the strip for whichever mode is active, restarting its animation thread if it animates.
    public void refreshLEDs() {
        // The order decides which mode wins: backlight, then chord finding, then note finding,
        // then split; chord and scale modes also need a scale to be loaded.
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
        activeStrip = strip;
        refreshLEDs();
    }

    private void updateChordColors() {
        if (currentScaleNotes == null) return;
        if (isChordAnimating()) return;

        Color[] ledStates = new Color[getLedCount()];
        Arrays.fill(ledStates, Color.BLACK);
        for (int note = startNote; note < startNote + keyboardSize; note++) {
            // currentScaleNotes is indexed by MIDI note number, so it must have at least startNote
            // + keyboardSize entries (109 with the defaults).
            if (currentScaleNotes[note] == 1) {
                int ledIndex = calculateLedIndex(note);
                // Here rootNote is compared unreduced, so the check only matches when rootNote is
                // a pitch class in 0..11; the default -1 marks no note as root.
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
    private boolean colorWipeRandom = false;
    private boolean colorWipeReverse = false;
    private float colorWipeBrightness = 0.2f;

    private void handleColorWipeAnimation() {
        if (!isRunning || !"COLORWIPE".equals(currentMode)) return;
        int stripLength = getLedCount();
        Color[] ledStates = new Color[stripLength];
        boolean[] ledLit = new boolean[stripLength];
        int delay = 15;
        while (isRunning && "COLORWIPE".equals(currentMode)) {
            // The color is chosen once per fill-and-clear cycle, so with random on every LED in
            // one wipe has the same color.
            Color wipeColor = colorWipeColor;
            if (colorWipeRandom) {
                wipeColor = getRandomColor();
            }
            if (!colorWipeReverse) {
                // Wipe forward
                for (int i = 0; i < stripLength; i++) {
                    // Mode and running state are checked every frame so a mode change stops the
                    // wipe within one frame delay.
                    if (!isRunning || !"COLORWIPE".equals(currentMode)) return;
                    // LEDs light one at a time and stay lit, then the second loop turns them off
                    // in the same order, so the strip fills and then empties from the same end.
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
     * Brightness is clamped to 0..1 before it scales colors.
     */
    public void setColorWipeBrightness(float brightness) { this.colorWipeBrightness = Math.max(0.0f, Math.min(1.0f, brightness)); }

    // --- Supernova Animation Controls ---
    private void handleSupernovaAnimation() {
        if (!isRunning || !"SUPERNOVA".equals(currentMode)) return;
        int stripLength = getLedCount();
        int center = stripLength / 2;
        int maxRadius = stripLength / 2;
        int delay = supernovaSpeed;
        while (isRunning && "SUPERNOVA".equals(currentMode)) {
            // 25 to 33 debris pieces per burst.
            int debrisCount = 25 + (int)(Math.random() * 9);
            float hue = (float) Math.random();
            // --- 1. Pulsing, colorful wave ---
            int ringWidth = 5;
            for (int radius = 0; radius < maxRadius && isRunning && "SUPERNOVA".equals(currentMode); radius++) {
                Color[] ledStates = new Color[stripLength];
                Arrays.fill(ledStates, Color.BLACK);
                for (int ring = 0; ring < ringWidth; ring++) {
                    // Rings trail the leading edge two LEDs apart, so at radius 3 only rings 0 and
                    // 1 are drawn (radii 3 and 1).
                    int ringRadius = radius - ring * 2;
                    if (ringRadius < 0) continue;
                    float ringHue = (hue + ring * 0.12f) % 1.0f;
                    Color ringColor = Color.getHSBColor(ringHue, 1.0f, 1.0f);
                    for (int sign = -1; sign <= 1; sign += 2) {
                        int pos = center + sign * ringRadius;
                        if (pos >= 0 && pos < stripLength) {
                            // Outer rings and larger radii dim; the 0.1 floor keeps every drawn
                            // ring visible, e.g. ring 4 at radius 40 gives 1 - (0.72 + 0.40) =
                            // -0.12, which is raised to 0.1.
                            float fade = 1.0f - (ring * 0.18f + radius * 0.01f);
                            fade = Math.max(0.1f, fade);
                            ledStates[pos] = applyBrightness(ringColor, fade * brightness);
                        }
                    }
                }
                preserveSupernovaPressedNotes(ledStates);
                arduino.sendLEDData(ledStates);
                try { Thread.sleep(delay); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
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
                // Spreading hues by i / debrisCount gives the pieces evenly spaced colors around
                // the wheel, starting at the current hue.
                float hueD = (hue + (float)i / debrisCount) % 1.0f;
                Color color = Color.getHSBColor(hueD, 1.0f, 1.0f);
                debrisList.add(new Debris(center, dir, speed, color));
            }
            // Animate debris
            for (int t = 0; t < 40 && isRunning && "SUPERNOVA".equals(currentMode); t++) {
                Color[] ledStates = new Color[stripLength];
                Arrays.fill(ledStates, Color.BLACK);
                for (Debris d : debrisList) {
                    // pos is an int, so the float step in d.pos += d.dir * d.speed is cut off each
                    // frame; a piece with speed below 1 never moves off the center.
                    int p = Math.round(d.pos);
                    if (p >= 0 && p < stripLength && d.fade > 0.01f) {
                        ledStates[p] = applyBrightness(d.color, d.fade * brightness);
                    }
                    d.pos += d.dir * d.speed;
                    // With 0.88 per frame a piece falls below the 0.01 cutoff after about 37 of
                    // the 40 frames.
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
    private int supernovaSpeed = 22;
    /**
     * At least 1 ms per frame.
     */
    public void setSupernovaSpeed(int speed) { this.supernovaSpeed = Math.max(1, speed); }

    // --- Glass Fade Animation Controls ---
    private float glassFadeBrightness = 1.0f;
    private void handleGlassFadeAnimation() {
        if (!isRunning || !"GLASSFADE".equals(currentMode)) return;
        int stripLength = getLedCount();
        Random random = new Random();
        int sectionCount = 10 + random.nextInt(4);
        // Section lengths scale with the strip; on 88 LEDs they run 4 to 11.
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
                // The upper bound stripLength - maxSectionLen keeps a section from starting past
                // the strip end; nextInt throws if that bound is not positive, so the strip must
                // be longer than maxSectionLen (at least 5 LEDs, since maxSectionLen is at least
                // 4).
                sectionStarts[i] = random.nextInt(stripLength - maxSectionLen);
                sectionLens[i] = minSectionLen + random.nextInt(maxSectionLen - minSectionLen + 1);
                sectionColors[i] = jewelTones[random.nextInt(jewelTones.length)];
                sectionDelays[i] = random.nextInt(fadeSteps);
                sectionPhases[i] = 0;
            }
            // Runs 2 * fadeSteps frames because each section waits up to fadeSteps - 1 frames
            // before its own fadeSteps-frame fade, so every section gets to finish within one
            // pass.
            for (int step = 0; step < fadeSteps + fadeSteps && isRunning && "GLASSFADE".equals(currentMode); step++) {
                Color[] ledStates = new Color[stripLength];
                Arrays.fill(ledStates, Color.BLACK);
                for (int s = 0; s < sectionCount; s++) {
                    int localStep = step - sectionDelays[s];
                    if (localStep < 0 || localStep >= fadeSteps) continue;
                    float fade = (float)localStep / (float)(fadeSteps - 1);
                    for (int j = 0; j < sectionLens[s]; j++) {
                        int pos = sectionStarts[s] + j;
                        if (pos < 0 || pos >= stripLength) continue;
                        // sin(PI * fade) rises from 0 to 1 and back to 0 as fade goes 0..1, so
                        // each section swells and dims; at localStep 16 of 32, fade is about 0.52
                        // and intensity about 1.0.
                        float intensity = (float)Math.sin(Math.PI * fade);
                        Color c = applyBrightness(sectionColors[s], intensity * glassFadeBrightness * brightness);
                        // Sections may overlap, so colors are blended with what is already drawn
                        // rather than overwriting it.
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
                        // Fade falls linearly along the arc; with the default length 10 the head
                        // is at 1.0 and the tenth LED at 0.1.
                        float fade = 1.0f - (float)i / radarArcLength;
                        ledStates[ledPos] = applyBrightness(sweepColor, fade * radarBrightness * brightness);
                    }
                }
                preserveRadarPressedNotes(ledStates);
                arduino.sendLEDData(ledStates);
                try { Thread.sleep(radarSpeed); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
            }
            // Starts at stripLength - 2 so the turnaround frame at the far end is not repeated.
            for (int pos = stripLength - 2; pos >= 0 && isRunning && "RADAR".equals(currentMode); pos--) {
                Color[] ledStates = new Color[stripLength];
                Arrays.fill(ledStates, Color.BLACK);
                Color sweepColor = radarRandomColor ? getRandomColor() : radarColor;
                for (int i = 0; i < radarArcLength; i++) {
                    // On the way back the arc trails to the right of the head, so the fade runs
                    // toward higher indexes.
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

    private Color radarColor = new Color(0, 255, 120);
    private int radarArcLength = 10;
    private int radarSpeed = 12;
    private boolean radarRandomColor = false;
    private float radarBrightness = 1.0f;

    public void setRadarColor(Color color) { this.radarColor = color; }
    /**
     * An arc length of at least 1 avoids dividing by zero in the fade.
     */
    public void setRadarArcLength(int len) { this.radarArcLength = Math.max(1, len); }
    public void setRadarSpeed(int speed) { this.radarSpeed = Math.max(1, speed); }
    public void setRadarRandomColor(boolean random) { this.radarRandomColor = random; }
    public void setRadarBrightness(float b) { this.radarBrightness = Math.max(0.01f, Math.min(1.0f, b)); }

    public void setGlassFadeBrightness(float b) { this.glassFadeBrightness = Math.max(0.01f, Math.min(1.0f, b)); }

    private Color wrongNoteColor = Color.RED;
    private boolean blinkWrongNote = false;

    // Live scale animate state (sweep/highlight around the active scale notes).
    // OFF = no sweep, static colors only.
    // HIGHLIGHT = active-scale notes are dimmed away from the wave and reach
    //            full resting brightness as the wave passes them.
    // SWEEP = notes at resting brightness; the LED under the wave is blacked out.
    public enum ScaleAnimateMode { OFF, HIGHLIGHT, SWEEP }

    private ScaleAnimateMode scaleAnimateMode = ScaleAnimateMode.OFF;
    private Thread scaleAnimationThread;
    private final Map<Integer, Color> scalePressedNotes = new HashMap<>();

    private static final int SCALE_ANIM_SPEED_MS = 28;
    private static final float SCALE_ANIM_WAVE_WIDTH = 12f;
    private static final float SCALE_ANIM_MIN_BRIGHTNESS = 0.30f;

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
        // Mode changes and thread restarts are done while holding the arduino lock, so another
        // caller locking on it cannot send a frame in the middle of the swap.
        synchronized (arduino) {
            // A null mode is stored as OFF, so isScaleAnimating never has to check for null.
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

    private void stopScaleAnimationThread() {
        if (scaleAnimationThread != null) {
            scaleAnimationThread.interrupt();
            try {
                // The join waits at most 100 ms; if the thread has not ended by then the reference
                // is dropped anyway, and the thread exits once it checks its interrupt flag.
                scaleAnimationThread.join(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            scaleAnimationThread = null;
        }
        // Pressed-note overlays belong to one animation run and are cleared so they do not show up
        // in the next one.
        synchronized (scalePressedNotes) {
            scalePressedNotes.clear();
        }
    }

    private void startScaleAnimationThread() {
        if (!isScaleAnimating() || !isNoteFindingMode || currentScaleNotes == null) {
            return;
        }
        // Any running thread is stopped first so only one scale animation writes to the strip at a
        // time.
        stopScaleAnimationThread();
        scaleAnimationThread = new Thread(this::runScaleAnimation, "ScaleAnimation");
        // A daemon thread does not keep the JVM alive on exit.
        scaleAnimationThread.setDaemon(true);
        scaleAnimationThread.start();
    }

    private void runScaleAnimation() {
        int stripLength = getLedCount();
        // The thread stops on interrupt or as soon as animation, note-finding mode or the scale is
        // turned off; the flags are checked again on every frame so a change ends it within one
        // frame.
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
            // The return pass starts at stripLength - 2 so the end LED is not drawn twice in a row
            // when the direction turns; position 0 is drawn again at the start of the next forward
            // pass.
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

    private Color[] buildStaticScaleLedStates() {
        Color[] ledStates = new Color[getLedCount()];
        Arrays.fill(ledStates, Color.BLACK);
        if (currentScaleNotes == null) return ledStates;

        for (int note = startNote; note < startNote + keyboardSize; note++) {
            if (currentScaleNotes[note] == 1) {
                int ledIndex = calculateLedIndex(note);
                if (ledIndex >= 0 && ledIndex < ledStates.length && !scaleHideNotes) {
                    // Both sides are reduced mod 12, so the root matches in every octave whatever
                    // octave currentRootNote carries.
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
        if (scaleAnimateMode == ScaleAnimateMode.SWEEP) {
            Color[] ledStates = buildStaticScaleLedStates();
            // The sweep position counts LEDs, so it is compared with LED indexes, not note
            // numbers.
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
                    float dist = Math.abs(ledIndex - sweepPos);
                    // The wave falls to zero at SCALE_ANIM_WAVE_WIDTH LEDs away; 6 LEDs from the
                    // sweep gives waveFactor 0.5 and a multiplier of 0.30 + 0.70 * 0.5 = 0.65.
                    float waveFactor = Math.max(0f, 1f - (dist / SCALE_ANIM_WAVE_WIDTH));
                    float multiplier = SCALE_ANIM_MIN_BRIGHTNESS + (1f - SCALE_ANIM_MIN_BRIGHTNESS) * waveFactor;
                    ledStates[ledIndex] = applyBrightness(color, noteBrightness * brightness * multiplier);
                }
            }
        }
        preserveScalePressedNotes(ledStates);
        return ledStates;
    }

}
