package com.lorlenor.led;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import javax.sound.midi.Receiver;
import javax.swing.Timer;

/**
 * Receives MIDI input and drives the LED strip through ArduinoCommunication. Effect animations run
 * on their own threads, so the note maps are guarded by synchronizing on the map itself.
 */
public class PianoController implements Receiver {
    
    private ArduinoCommunication arduino;
    
    // LED effect modes
    private String currentMode = "DEFAULT";
    private Color currentColor = Color.BLUE;
    private float brightness;
    
    // Backlight settings - independent control
    private boolean backlightMode = false; // Backlight independent mode
    private boolean backlightRandomColor = false; // Backlight random color mode
    
    // Sunshine effect color settings
    private Color sunshineColor1 = Color.YELLOW; // Default yellow
    private Color sunshineColor2 = Color.WHITE; // Default white
    private boolean randomColorMode; // Random color mode
    private Color sunshineNoteColor = Color.RED; // Default note color for non-random mode
    private Timer backlightRandomColorCycleTimer; // Random color cycle timer for backlight
    
    // Active note tracking with hue information for random color cycle
    private static class NoteColorInfo {
        float hue; // Current hue (0.0-1.0)
        float saturation; // Current saturation (0.0-1.0)
        NoteColorInfo(float hue, float saturation) {
            this.hue = hue;
            this.saturation = saturation;
        }
    }
    private Map<Integer, NoteColorInfo> activeRandomNotes = new HashMap<>(); // All notes with hue info
    /**
     * Holds backlight notes only, separate from activeRandomNotes, so the backlight cycle never
     * touches other notes.
     */
    private Map<Integer, NoteColorInfo> activeBacklightRandomNotes = new HashMap<>(); // Backlight notes with hue info ONLY
    
    // Animation effect state
    private volatile boolean isRunning = false;
    private Thread animationThread;
    
    // Sunny effect direction setting
    private boolean sunshineReverse = false; // Default forward
    private boolean sunshineShowPlayedNotes = true; // Default show played notes
    private boolean sunshineRandomNoteColor = false; // Default do not use random note colors
    
    // Fire effect related fields
    private Color fireColor = new Color(255, 60, 0); // Default Fire Orange
    private float fireHotness = 0.7f; // Fire flame hotness (0.0-1.0), default 70%
    private boolean randomFireColor = false; // Whether to use random fire colors (red, yellow)
    
    // Aurora effect colors
    private Color auroraColor1 = Color.BLUE;
    private Color auroraColor2 = Color.GREEN;
    private Color auroraColor3 = Color.MAGENTA;
    private Color auroraColor4 = Color.CYAN;
    private float auroraBrightness = 0.3f; // Default 30% brightness
    
    // Aurora note display settings
    private boolean auroraShowPlayedNotes = true; // Default show played notes
    private Color auroraNoteColor = Color.RED; // Default to red
    private boolean auroraRandomNoteColor = false; // Default not to use random colors
    
    // Track pressed notes for sunshine effect
    private Map<Integer, Color> sunshinePressedNotes = new HashMap<>(); // Store LED index -> original note color
    
    // Track pressed notes for aurora effect
    private Map<Integer, Color> auroraPressedNotes = new HashMap<>(); // Store LED index -> original note color
    
    public void setSunshineReverse(boolean reverse) {
        this.sunshineReverse = reverse;
    }
    
    public void setSunshineShowPlayedNotes(boolean show) {
        this.sunshineShowPlayedNotes = show;
        // Clear pressed notes when setting is turned off
        if (!show) {
            // Cleared under the map's lock because the animation thread reads this map while
            // building frames.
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
    
    public void setAuroraShowPlayedNotes(boolean show) {
        this.auroraShowPlayedNotes = show;
        // Clear pressed notes when setting is turned off
        if (!show) {
            // Same locking as the sunshine map, for the aurora overlay.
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
    
    public float getBrightness() {
        // The stored brightness is 0..1. For example, 0.5 is shown as 100 in the GUI.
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

    public void setAuroraBrightness(float brightness) {
        // Clamped to 0..1 because it scales every aurora frame's colour.
        this.auroraBrightness = Math.max(0, Math.min(1, brightness));
    }

    public float getAuroraBrightness() {
        return auroraBrightness;
    }
    
    private void stopBacklightRandomColorCycleTimer() {
        if (backlightRandomColorCycleTimer != null) {
            backlightRandomColorCycleTimer.stop();
            backlightRandomColorCycleTimer = null;
        }
    }
    
    private void updateBacklightRandomColorCycle() {
        // ONLY DO RANDOM COLOR CYCLING FOR BACKLIGHT-SPECIFIC NOTES
        if (backlightRandomColor && backlightMode) { // Only execute backlight random cycle if backlightMode is enabled
            // Runs under the map lock, so note-on and note-off updates cannot interleave with a
            // cycle pass. Iterating over a snapshot of the keys keeps the loop independent of
            // changes to the key set.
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
                    noteInfo.hue = (noteInfo.hue + 0.01f) % 1.0f; // Increment slowly
                    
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
    
    private void updateRandomColorCycle() {
        // Only active notes are recoloured. An empty map or a null arduino makes the tick a no-op.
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
                noteInfo.hue = (noteInfo.hue + 0.01f) % 1.0f; // Increment slowly
                
                float brightness = 1.0f;
                Color cycledColor = Color.getHSBColor(noteInfo.hue, noteInfo.saturation, brightness);
                Color adjustedColor = applyBrightness(cycledColor);
                
                arduino.sendLEDData(ledIndex, adjustedColor);
            }
        }
    }
    
    // ANIMATION METHODS (Direct LED Data Sending)
    
    private Color blendColors(Color color1, Color color2, float blendFactor) {
        // A blendFactor of 0 gives color1 and 1 gives color2. For example, 0.25 of (0,0,0) to
        // (200,100,40) gives (50,25,10). Values outside 0..1 can produce channels outside 0..255.
        int r = (int) (color1.getRed() * (1 - blendFactor) + color2.getRed() * blendFactor);
        int g = (int) (color1.getGreen() * (1 - blendFactor) + color2.getGreen() * blendFactor);
        int b = (int) (color1.getBlue() * (1 - blendFactor) + color2.getBlue() * blendFactor);
        return new Color(r, g, b);
    }
    
    private void createNuclearEffect(int centerLed, int velocity) {
        // Each hit starts its own thread, independent of startAnimation, so several explosions can
        // overlap on the strip.
        Thread animationThread = new Thread(() -> {
            try {
                // Velocity 127 gives radius 10, and any velocity below 24 gives radius 1.
                int maxRadius = Math.max(1, velocity / 12); // Scale from 1-10 for softer effect
                
                // Step 1: Initial bright flash at center
                Color brightFlash = applyBrightness(Color.WHITE);
                arduino.sendLEDData(centerLed, brightFlash);
                
                // Step 2: Expand outward with fading colors
                for (int radius = 1; radius <= maxRadius; radius++) {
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
                        // Indices centerLed ± offset are passed on as computed and can lie outside
                        // the strip near either end.
                        arduino.sendLEDData(centerLed + offset, explosionColor);
                        arduino.sendLEDData(centerLed - offset, explosionColor);
                    }
                    
                    Thread.sleep(5); // Very fast
                }
                
                // Step 3: Reverse fade from outside to center

                // Wait at maximum expansion

                Thread.sleep(100);

                
                // Step 4: Fade everything simultaneously from outside in

                for (int radius = maxRadius; radius >= 0; radius--) {

                    // Turn off all LEDs at current radius

                    for (int offset = radius; offset >= 0; offset--) {

                        arduino.sendLEDData(centerLed + offset, Color.BLACK);

                        arduino.sendLEDData(centerLed - offset, Color.BLACK);

                    }

                    Thread.sleep(30); // Slightly slower for fade effect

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
                // Velocity 127 gives radius 7, and any velocity below 32 gives radius 1.
                int maxRadius = Math.max(1, velocity / 16); // Scale for bolt effect (1-7)
                
                // Step 1: Initial lightning flash at center
                Color lightningColor = new Color(200, 200, 255); // Light blue/white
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
    
    private void startAnimation(Runnable animationTask) {
        // Stop any existing animation
        if (animationThread != null) {
            // Stops the previous animation by clearing the flag and interrupting it, then waits at
            // most 100 ms. If that thread ignores both, it can still be running when the new one
            // starts.
            isRunning = false;
            animationThread.interrupt();
            try {
                animationThread.join(100);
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
        // Maximum priority helps keep frame timing steady against other work.
        animationThread.setPriority(Thread.MAX_PRIORITY);
        animationThread.start();
    }
    
    private void handleTetrisAnimation() {
        if (!isRunning) return;
        
        // The board is the whole strip. Index 0 is the drop origin and the stack builds from the
        // last LED back toward it.
        int stripLength = getLedCount();
        Color[] ledStates = new Color[stripLength];
        Arrays.fill(ledStates, Color.BLACK);
        
        int endPosition = stripLength - 1;
        Color lastColor = null;
        int colorIndex = 0;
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
        
        // The game ends when the stack reaches index 0. A mode change or stopping isRunning also
        // ends it, checked once per piece.
        while (isRunning && currentMode.equals("TETRIS") && endPosition > 0) {
            pieceCount++;
            
            // Determine piece color
            Color currentColor;
            boolean hasMatch = false;
            
            // Check if there's a match before dropping
            if (endPosition < stripLength - 1) {
                // A match can only exist once at least one piece has landed. The guard keeps
                // endPosition + 1 inside the strip on the first drop, when endPosition is
                // stripLength - 1.
                hasMatch = (lastColor != null && ledStates[endPosition].equals(ledStates[endPosition + 1]));
            }
            
            // Every 5th and every 6th piece repeats the last color
            if ((pieceCount % 5 == 0 || pieceCount % 6 == 0) && lastColor != null) {
                currentColor = lastColor; // Repeat the last color
            } else if (hasMatch) {
                // Don't pick a new color if we're still checking for matches
                // This ensures consecutive matching colors like 红红 or 黄黄黄
                currentColor = lastColor;
            } else {
                // Normal case: pick from the color array
                currentColor = tetrisColors[colorIndex];
                // The index wraps around the table. Repeated entries make orange and yellow come
                // up more often.
                colorIndex = (colorIndex + 1) % tetrisColors.length;
            }
            
            // Drop animation
            for (int position = 0; position <= endPosition; position++) {
                // The falling piece moves one cell per 5 ms frame, blanking the cell it left
                // behind.
                ledStates[position] = applyBrightness(currentColor);
                
                if (position > 0) {
                    ledStates[position - 1] = Color.BLACK;
                }
                
                // Work on a copy, so the pressed-note overlay is sent but never written into
                // ledStates. Otherwise the overlay would become part of the stack.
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
                    // Five bright and dim cycles of 160 ms each, about 0.8 s, before the pair is
                    // removed.
                    for (int blink = 0; blink < 5; blink++) {
                        // White/bright flash
                        ledStates[endPosition] = applyBrightness(currentColor, 1.0f);
                        // endPosition + 1 is in range here because lastColor is non-null only
                        // after a piece has landed there and endPosition was decremented.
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
                    ledStates[endPosition + 1] = Color.BLACK;
                    
                    // Shift blocks down by 2 positions
                    for (int i = endPosition - 1; i >= 0; i--) {
                        // Each block above the cleared pair moves down two cells. This runs from
                        // the bottom up, so no source cell is overwritten before it is copied.
                        ledStates[i + 2] = ledStates[i];
                    }
                    
                    // Clear top 2 positions
                    ledStates[0] = Color.BLACK;
                    ledStates[1] = Color.BLACK;
                    
                    Color[] matchSendStates = ledStates.clone();
                    preserveTetrisPressedNotes(matchSendStates);
                    arduino.sendLEDData(matchSendStates);
                    lastColor = null;
                    // The pair sat at endPosition and endPosition + 1. After clearing it, the next
                    // landing slot is one cell lower than the current one, and lastColor is reset
                    // so the next piece cannot match the cleared colour.
                    endPosition++;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            } else {
                ledStates[endPosition] = applyBrightness(currentColor);
                lastColor = currentColor;
                // No match, so the piece stays and the landing slot moves one cell up toward index
                // 0.
                endPosition--;
            }
            
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }
    
    private void handleAuroraAnimation() {
        if (!isRunning) return;
        
        int stripLength = getLedCount();
        
        // Create multiple wave positions that move at different speeds
        float[] positions = new float[4]; // 4 waves
        // Each wave moves at a different speed in LEDs per frame, so the four waves drift apart
        // and overlap in changing patterns.
        float[] speeds = {0.3f, 0.4f, 0.5f, 0.6f};
        
        // Global color fade-in
        float masterFade = 0;
        
        // Initial fade-in
        while (isRunning && currentMode.equals("AURORA") && masterFade < 1) {
            // 50 steps of 0.02 at 20 ms each make about a one-second fade-in.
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
        
        // Update wave positions and render
        for (int wave = 0; wave < positions.length; wave++) {
            // Move wave position
            positions[wave] += speeds[wave];
            
            // Wraps the wave back to the start once it passes the last LED.
            if (positions[wave] >= stripLength) {
                positions[wave] = 0;
            }
            
            // Create smooth wave effect around current position
            for (int i = 0; i < stripLength; i++) {
                // Calculate distance with wrapping
                float directDistance = Math.abs(i - positions[wave]);
                float wrapDistance1 = Math.abs(i - (positions[wave] + stripLength));
                float wrapDistance2 = Math.abs(i - (positions[wave] - stripLength));
                // Shortest distance on a ring, so a wave near one end also lights the other end.
                float distance = Math.min(directDistance, Math.min(wrapDistance1, wrapDistance2));
                
                // Light up surrounding area with waves effect
                float maxDistance = 30; // Larger effect radius for smoother look
                if (distance < maxDistance) {
                    // Cosine wave effect
                    float intensity = (float)(0.5 + 0.5 * Math.cos(distance / maxDistance * Math.PI));
                    
                    // Add fade-in/out at edges for smoother wrapping
                    float wrapFade = 1.0f;
                    // Dims a wave as it nears either end, so the jump at the wrap point is not
                    // visible.
                    if (positions[wave] < maxDistance || positions[wave] > stripLength - maxDistance) {
                        // Calculate fade based on position near edges
                        float wrapPosition = positions[wave] < maxDistance ? 
                            positions[wave] : stripLength - positions[wave];
                        wrapFade = wrapPosition / maxDistance;
                        // With position 0 the fade is 0, at 15 it is 0.5, and at 30 or more from
                        // both ends no fade is applied.
                        wrapFade = (float)(0.5 + 0.5 * Math.cos((1 - wrapFade) * Math.PI));
                    }
                    
                    // Apply both distance intensity and global fade
                    float finalIntensity = intensity * wrapFade * masterFade;
                    
                    // Get wave color
                    Color waveColor = auroraColors[wave];
                    
                    // Blend colors additively
                    if (colors[i] != null && !colors[i].equals(Color.BLACK)) {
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
                // For example, aurora 0.3 × GUI 0.5 × full fade gives 0.15 of the summed wave
                // colour.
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
            // Drawn after brightness scaling, so pressed notes are not dimmed by the aurora
            // brightness.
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
        // Clamped to 0..1 because the fire cooling and spark formulas assume this range.
        this.fireHotness = Math.max(0.0f, Math.min(1.0f, hotness)); // Clamp to 0.0-1.0 range
    }

    public void setRandomFireColor(boolean random) {
        this.randomFireColor = random;
    }
    
    private void handleFireAnimation() {
        if (!isRunning) return;
        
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
                heat[i] = Math.max(0, heat[i] - cooldown);
            }
            
            // Step 2: Heat from each cell diffuses to its neighbors
            float[] newHeat = heat.clone();
            // The first and last cells have only one neighbour and are left undiffused.
            for (int i = 1; i < stripLength - 1; i++) {
                // Average with neighbors to diffuse
                newHeat[i] = (heat[i - 1] + heat[i] + heat[i + 1]) / 3.0f;
            }
            heat = newHeat;
            
            // Step 3: Randomly ignite new 'sparks'
            for (int i = 0; i < 7; i++) {
                // Higher hotness = more sparks
                if (fireRandom.nextFloat() < (0.4f * fireHotness)) {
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
                    float saturation = 0.8f + (fireRandom.nextFloat() * 0.2f); // High saturation (0.8-1.0)
                    // Temperature becomes the HSB brightness, so a cold cell is black whatever hue
                    // is picked.
                    colors[i] = Color.getHSBColor(hue, saturation, temperature);
                } else {
                    // Scale the configured fire color by temperature
                    float r = (fireColor.getRed() / 255.0f) * temperature;
                    float g = (fireColor.getGreen() / 255.0f) * temperature;
                    float b = (fireColor.getBlue() / 255.0f) * temperature;
                    
                    // Clamp values to prevent overflow
                    colors[i] = new Color(
                        Math.min(1.0f, r), 
                        Math.min(1.0f, g), 
                        Math.min(1.0f, b)
                    );
                }
                
                colors[i] = applyBrightness(colors[i]);
            }
            
            // Apply note overlays
            preserveFirePressedNotes(colors);
            
            // The note overlay is applied after brightness, so pressed notes show at their own
            // colours over the flames.
            arduino.sendLEDData(colors);
            
            try {
                // A 30 ms frame gives roughly 33 frames per second.
                Thread.sleep(30); // ~33 FPS for smooth fire
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }
}
