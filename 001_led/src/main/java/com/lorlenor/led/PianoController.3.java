package com.lorlenor.led;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import javax.sound.midi.Receiver;

public class PianoController implements Receiver {
    private ArduinoCommunication arduino;
    private float brightness; // Common brightness control
    private String currentMode = "DEFAULT";
    private volatile boolean isRunning = false;

    private Color rainColor = Color.BLUE;
    private Color starColor = Color.WHITE;
    private Color cometColor = new Color(255, 255, 255);
    private float cometBrightness = 0.25f;
    private boolean cometReverse = false;
    private boolean cometRandomStars = false;
    private Color heartbeatColor = new Color(255, 0, 0);
    private Color heartbeatBackground = Color.DARK_GRAY;
    private float heartbeatSpeed = 2.5f;
    private float heartbeatIntensity = 0.6f;
    private Color coralColor = new Color(50, 255, 50);
    private boolean starwarsRandomNoteColor = false;

    // Tracks pressed notes and their colors for star wars mode
    private Map<Integer, Color> starwarsPressedNotes = new HashMap<>();

    /**
     * Runs the spell-duel animation on the calling thread until isRunning is cleared or
     * currentMode stops being "STARWARS". A frame is sent about every 20 ms plus the drawing time.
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

        // Trails, explosions and debris live only inside this call, so leaving and re-entering the
        // mode starts from an empty field.
        ArrayList<SpellTrail> activeTrails = new ArrayList<>();
        ArrayList<Explosion> explosions = new ArrayList<>();
        ArrayList<SpellDebris> debrisList = new ArrayList<>();

        // One duel is created before the loop so the strip is not empty until frame 120.
        createSpellDuel(stripLength, spellColors, activeTrails, random);
        int frameCount = 0;

        while (isRunning && currentMode.equals("STARWARS")) {
            try {
                // A new array is built each frame, so nothing from the previous frame carries over
                // except what the effect lists hold.
                Color[] colors = new Color[stripLength];
                Arrays.fill(colors, Color.BLACK);

                frameCount++;
                // Start a new duel every 120 frames
                if (frameCount % 120 == 0) {
                    createSpellDuel(stripLength, spellColors, activeTrails, random);
                }

                // The draw order matters. Trails are drawn first, then collisions remove trails
                // and spawn effects, then explosions, debris and the ambient field blend over what
                // is already there.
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
                                // The cycled hue is written back into the map, so each frame
                                // continues from the previous hue instead of the original colour.
                                // setValue is allowed while iterating the entry set.
                                if (starwarsRandomNoteColor) {
                                    Color cycled = cycleHue(noteColor);
                                    entry.setValue(cycled);
                                    noteColor = cycled;
                                }
                                // A pressed note is shown at 30% of its colour, for example 255
                                // becomes 77 after rounding.
                                colors[ledIndex] = fadeColor(noteColor, 0.3f);
                            }
                        }
                    }
                }

                arduino.sendLEDData(colors);
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before leaving so the owning thread can still see
                // it.
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    /**
     * A moving spell head. Life is 80 to 119 frames, and intensity falls linearly from 1 to 0 over
     * that life.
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

        void update() {
            // Moves by speed LEDs per frame in the trail's direction. Position stays fractional
            // and is truncated only when drawn.
            position += direction ? speed : -speed;
            life--;
            intensity = (float) life / maxLife;
        }

        boolean isAlive() {
            return life > 0 && intensity > 0;
        }
    }

    /**
     * An expanding ring lasting 30 frames. It grows 2 LEDs per frame, so it reaches a radius of 60
     * at the end.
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
            // Updated before the first draw, so the radius is already 2 when drawn. This keeps
            // distance / radius from dividing by zero.
            life--;
            radius += 2.0f; // Controls how fast the explosion expands
            intensity = (float) life / maxLife;
        }

        boolean isAlive() {
            return life > 0 && intensity > 0;
        }
    }

    /**
     * A spark from a collision. Fade is multiplied by 0.88 per frame and drops under 0.01 after
     * about 36 frames. Life is 25 to 39 frames, so either limit can end it.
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

    private void createSpellDuel(int stripLength, Color[] spellColors,
            ArrayList<SpellTrail> trails,
            Random random) {
        Color leftSpell = spellColors[random.nextInt(spellColors.length)];
        Color rightSpell = spellColors[random.nextInt(spellColors.length)];

        // Create two competing spell trails with slightly randomized speeds
        float startLeft = random.nextFloat() * 10;
        // The right trail starts up to 10 LEDs in from the far end, mirroring the left trail's
        // start.
        float startRight = stripLength - 1 - random.nextFloat() * 10;

        // Add some variation to the speeds
        trails.add(new SpellTrail(startLeft, 0.8f + random.nextFloat() * 0.4f, leftSpell, true));
        trails.add(new SpellTrail(startRight, 0.8f + random.nextFloat() * 0.4f, rightSpell, false));
    }

    private void updateSpellTrails(ArrayList<SpellTrail> trails, Color[] colors,
            int stripLength, Random random) {
        // Iterates backwards so remove(i) does not shift the items still to be visited.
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
                        // The glow falls with distance from the head: g = 0 gives 1.0, |g| = 3
                        // gives 0.25, all scaled by the trail's remaining intensity.
                        float glowIntensity = (1.0f - Math.abs(g) / (glowSize + 1.0f)) * trail.intensity;
                        Color existingColor = colors[trailPos];
                        Color trailColor = new Color(
                                (int) ((trail.color.getRed() * glowIntensity * brightness)),
                                (int) ((trail.color.getGreen() * glowIntensity * brightness)),
                                (int) ((trail.color.getBlue() * glowIntensity * brightness)));

                        // Black counts as empty, so the first layer is written directly and later
                        // layers are blended.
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

    private void updateExplosions(ArrayList<Explosion> explosions, Color[] colors,
            int stripLength, Random random) {
        // Backwards for the same reason as the trail loop: removal by index is safe.
        for (int i = explosions.size() - 1; i >= 0; i--) {
            Explosion explosion = explosions.get(i);
            explosion.update();

            if (explosion.isAlive()) {
                // Create expanding explosion effect
                for (int pos = 0; pos < stripLength; pos++) {
                    float distance = Math.abs(pos - explosion.center);
                    if (distance <= explosion.radius) {
                        // Brightness is highest at the centre and reaches 0 at the ring edge.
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

    private void checkSpellCollisions(ArrayList<SpellTrail> trails, ArrayList<SpellDebris> debris,
            ArrayList<Explosion> explosions, int stripLength, Random random) {
        // Check for collisions between trails
        for (int i = 0; i < trails.size(); i++) {
            for (int j = i + 1; j < trails.size(); j++) {
                SpellTrail trail1 = trails.get(i);
                SpellTrail trail2 = trails.get(j);

                // Only trails moving in opposite directions collide, and only once they are under
                // 8 LEDs apart.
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

                        // The hue is random but offset by where on the strip the collision
                        // happened, wrapped into 0 to 1 for getHSBColor.
                        float hue = (random.nextFloat() + collisionPoint / stripLength) % 1.0f;
                        Color debrisColor = Color.getHSBColor(hue, 1.0f, 1.0f);

                        debris.add(new SpellDebris(collisionPoint, direction, speed, debrisColor));
                    }

                    // Remove colliding trails
                    trails.remove(j);
                    trails.remove(i);
                    // Leaves the inner loop because the trails at i and j have just been removed.
                    break;
                }
            }
        }
    }

    private void updateSpellDebris(ArrayList<SpellDebris> debris, Color[] colors, int stripLength) {
        // Backwards so remove(i) is safe.
        for (int i = debris.size() - 1; i >= 0; i--) {
            SpellDebris particle = debris.get(i);
            particle.update();

            if (particle.isAlive()) {
                // Debris rounds its position, while trails truncate theirs.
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

    private void addAmbientEnergyField(Color[] colors, int stripLength, int frameCount) {
        for (int i = 0; i < stripLength; i++) {
            // Create subtle moving waves of energy
            float waveIntensity = (float) Math.sin((i * 0.1) + (frameCount * 0.05));
            // Maps sin in -1..1 to 0..0.2 times brightness.
            waveIntensity = (waveIntensity + 1) * 0.1f * brightness;

            // Drawn only above 0.05. At brightness 1 this means sin > -0.5, so dark gaps move
            // along with the wave.
            if (waveIntensity > 0.05f) {
                Color ambientColor = new Color(
                        (int) (50 * waveIntensity),
                        (int) (100 * waveIntensity),
                        (int) (150 * waveIntensity));

                Color existingColor = colors[i];
                if (existingColor != null && !existingColor.equals(Color.BLACK)) {
                    // Low weight, so the ambient wave tints existing effects instead of covering
                    // them.
                    colors[i] = blendColors(existingColor, ambientColor, 0.3f);
                } else {
                    colors[i] = ambientColor;
                }
            }
        }
    }

    public void setRainColor(Color color) {
        this.rainColor = color;
        // Force a refresh of the current animation if it's running
        if (currentMode.equals("RAIN")) {
            setMode(null); // Stop current animation
            setMode("RAIN"); // Start with new color
        }
    }

    /**
     * Runs until isRunning is cleared or the mode leaves "RAIN". A frame is sent about every 30
     * ms.
     */
    private void handleRainAnimation() {
        if (!isRunning)
            return;
        int stripLength = getLedCount();
        Random random = new Random();

        ArrayList<Raindrop> drops = new ArrayList<>();
        // A single array is reused across frames and cleared to black each frame before drawing.
        Color[] colors = new Color[stripLength];

        while (isRunning && currentMode.equals("RAIN")) {
            // Released notes are pruned before drawing so they are gone from this frame.
            cleanupRainReleasedNotes();

            // Generate 2-4 new drops
            if (random.nextFloat() < 0.4f) {
                int numNewDrops = 2 + random.nextInt(3); // 2-4 drops at once
                for (int i = 0; i < numNewDrops; i++) {
                    int pos = random.nextInt(stripLength);
                    float initialIntensity = 0.7f + random.nextFloat() * 0.3f;
                    // A drop loses 0.03 to 0.07 intensity per frame. For example, starting at 1.0
                    // and losing 0.05 per frame, it lives 20 frames.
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
                    colors[drop.position] = applyBrightness(rainColor, finalIntensity);

                    // Create splash effect when drop nears bottom
                    if (drop.intensity < 0.4f && !drop.hasSplashed) {
                        drop.hasSplashed = true;
                        for (int j = -2; j <= 2; j++) {
                            int splashPos = drop.position + j;
                            if (splashPos >= 0 && splashPos < stripLength && splashPos != drop.position) {
                                // Neighbours get a third less per step: |j| = 1 gives 0.67 of the
                                // drop, |j| = 2 gives 0.33.
                                float splashIntensity = drop.intensity * (1 - Math.abs(j) / 3.0f);
                                Color existingColor = colors[splashPos];
                                if (existingColor != null && !existingColor.equals(Color.BLACK)) {
                                    // A neighbour that is already lit keeps the brighter of its
                                    // own peak channel and the splash value.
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
                    // Drops are removed once their intensity is not above zero, so they are never
                    // drawn at negative intensity.
                    iterator.remove();
                }
            }

            // Pressed notes are overlaid last so rain never hides them.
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

    private class Raindrop {
        int position;
        float intensity;
        float speed;
        boolean hasSplashed;

        /**
         * The drop stays at one LED and only fades. Position never changes.
         */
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

    public void setCometBrightness(int brightness) {
        // The value is taken as a percentage: 25 becomes 0.25.
        this.cometBrightness = brightness / 100.0f;
    }

    public void setCometReverse(boolean reverse) {
        this.cometReverse = reverse;
    }

    public void setCometRandomStars(boolean random) {
        this.cometRandomStars = random;
    }

    /**
     * Runs until isRunning is cleared or the mode leaves "COMET". A frame is sent about every 30
     * ms.
     */
    private void handleCometAnimation() {
        if (!isRunning)
            return;
        int stripLength = getLedCount();
        ArrayList<CometEffect> comets = new ArrayList<>();
        Random random = new Random();

        // Starts 15 LEDs off the strip so the head enters from outside instead of appearing
        // mid-strip.
        comets.add(new CometEffect(cometReverse ? stripLength + 15 : -15, cometReverse));

        while (isRunning && currentMode.equals("COMET")) {
            Color[] colors = new Color[stripLength];
            Arrays.fill(colors, Color.BLACK);

            cleanupCometReleasedNotes();

            Iterator<CometEffect> cometIter = comets.iterator();
            while (cometIter.hasNext()) {
                CometEffect comet = cometIter.next();
                // Direction is copied from the field every frame, so toggling reverse turns comets
                // already in flight.
                comet.reverse = cometReverse;
                comet.update();

                int headPos = (int) comet.position;
                if (headPos >= 0 && headPos < stripLength) {
                    colors[headPos] = applyBrightness(cometColor, cometBrightness);
                }

                for (int i = 1; i <= comet.tailLength; i++) {
                    // The tail trails behind the head, on the side opposite to the direction of
                    // travel.
                    int tailPos = comet.reverse ? (headPos + i) : (headPos - i);
                    if (tailPos >= 0 && tailPos < stripLength) {
                        // Fades linearly and reaches 0 at the last tail LED. The tail is also
                        // capped at 80% of head brightness.
                        float decay = 1.0f - (float) i / comet.tailLength;
                        colors[tailPos] = applyBrightness(cometColor,
                                cometBrightness * decay * 0.8f);
                    }
                }

                // Removed only once the whole tail has left the strip. In reverse mode the margin
                // is 15 LEDs past zero.
                if (!comet.reverse && headPos - comet.tailLength > stripLength ||
                        comet.reverse && headPos + comet.tailLength < -15) {
                    cometIter.remove();
                }
            }

            // About 1% chance per frame, with at most 3 comets at once.
            if (random.nextFloat() < 0.01 && comets.size() < 3) {
                comets.add(new CometEffect(cometReverse ? stripLength + 15 : -15, cometReverse));
            }

            for (int i = 0; i < stripLength; i++) {
                // Stars appear only on LEDs still black after the comets are drawn, with a 0.5%
                // chance per LED per frame. They last one frame.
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

                    // Stars reach at most 30% of cometBrightness.
                    colors[i] = applyBrightness(baseColor, starBrightness * cometBrightness);
                }
            }

            // Pressed notes are drawn after the stars so they stay visible.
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

        CometEffect(float startPos, boolean reverse) {
            this.position = startPos;
            this.reverse = reverse;
            // Speed is 2 to 3 LEDs per frame, and the tail is 15 to 24 LEDs.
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
     * Runs until isRunning is cleared or the mode leaves "HEARTBEAT". A frame is sent about every
     * 50 ms.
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
            // The background sits at 10% of its colour scaled by brightness, so the strip never
            // goes fully dark.
            Arrays.fill(colors, applyBrightness(heartbeatBackground, 0.1f * brightness));

            // Update and draw waves
            Iterator<HeartbeatWave> iterator = waves.iterator();
            while (iterator.hasNext()) {
                HeartbeatWave wave = iterator.next();
                wave.update();

                // Draw wave with double bump effect
                for (int i = 0; i < stripLength; i++) {
                    float distance = Math.abs(i - wave.position);
                    // A wave lights LEDs within 15 of its centre.
                    if (distance < 15) {
                        float intensity = wave.getIntensity(distance) *
                                heartbeatIntensity * brightness;
                        // Uses the two-argument blend, which adds channels and clips at 255, so
                        // overlapping parts brighten instead of replacing each other.
                        colors[i] = blendColors(colors[i], fadeColor(heartbeatColor, intensity));
                    }
                }

                // Removed once the wave's lit span has passed the strip end.
                if (wave.position - 15 > stripLength) {
                    iterator.remove();
                }
            }

            // Add new waves
            if (waves.isEmpty() || waves.get(waves.size() - 1).position > 60) {
                waves.add(new HeartbeatWave(-30));
            }

            // Preserve pressed notes
            synchronized(heartbeatPressedNotes) {
                if (!heartbeatPressedNotes.isEmpty()) {
                    for (Map.Entry<Integer, Color> entry : heartbeatPressedNotes.entrySet()) {
                        int keyIndex = entry.getKey();
                        if (keyIndex >= 0 && keyIndex < stripLength) {
                            Color baseColor = entry.getValue();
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

    private class HeartbeatWave {
        float position;
        float speed;

        HeartbeatWave(float startPos) {
            this.position = startPos;
            // Speed is read when the wave is created, so a new heartbeatSpeed affects only later
            // waves.
            this.speed = heartbeatSpeed; // Use configurable speed
        }

        void update() {
            position += speed;
        }

        float getIntensity(float distance) {
            // Create a double-peak heartbeat shape
            if (distance < 3) {
                return 0.7f; // "lub" part
            } else if (distance < 5) {
                return 1.0f; // First peak
            } else if (distance < 7) {
                return 0.8f; // Valley
            } else {
                // Continues from 0.48 at distance 7 down to 0 at distance 15, matching the 15-LED
                // cutoff in the draw loop.
                return 0.9f * (1.0f - (distance / 15.0f)); // Falloff towards the wave edge
            }
        }
    }

    /**
     * Adds the two colours weighted by their alpha and clips each channel to 255. For opaque
     * colours this is a plain sum, for example 200 + 100 gives 255.
     */
    private Color blendColors(Color c1, Color c2) {
        float a1 = c1.getAlpha() / 255f;
        float a2 = c2.getAlpha() / 255f;

        return new Color(
                Math.min(255, (int) (c1.getRed() * a1 + c2.getRed() * a2)),
                Math.min(255, (int) (c1.getGreen() * a1 + c2.getGreen() * a2)),
                Math.min(255, (int) (c1.getBlue() * a1 + c2.getBlue() * a2)));
    }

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
     * Runs until isRunning is cleared or the mode leaves "CORAL". A frame is sent about every 30
     * ms.
     */
    private void handleCoralAnimation() {
        if (!isRunning) return;
        int stripLength = getLedCount();
        Random random = new Random();
        // Intensities persist across frames, which produces the slow fade. They reset only when
        // the mode is re-entered.
        float[] intensities = new float[stripLength];
        while (isRunning && currentMode.equals("CORAL")) {
            cleanupCoralReleasedNotes();
            Color[] colors = new Color[stripLength];
            Arrays.fill(colors, Color.BLACK);
            // Randomly create and update intensities
            for (int i = 0; i < stripLength; i++) {
                // About 2% chance per LED per frame to set a new spike of 0.1 to 0.5, replacing
                // any current value.
                if (random.nextFloat() < 0.02) {
                    intensities[i] = 0.1f + random.nextFloat() * 0.4f; // Random spike
                }
                // The fade applies in the same frame as a spike, so a 0.5 spike shows as 0.475. It
                // drops under 0.01 after about 76 frames.
                intensities[i] *= 0.95f; // Fade out
                if (intensities[i] > 0.01f) {
                    float glow = intensities[i];
                    Color base = new Color(
                        (int)(coralColor.getRed() * glow),
                        (int)(coralColor.getGreen() * glow),
                        (int)(coralColor.getBlue() * glow)
                    );
                    colors[i] = applyBrightness(base);
                } else {
                    colors[i] = Color.BLACK;
                }
            }
            // Pressed notes are overlaid after the glow so they stay visible.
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

    private Color fadeColor(Color color, float factor) {
        // Clamp the factor to avoid weird values
        factor = Math.min(1.0f, Math.max(0.0f, factor));
        
        // Calculate the new RGB values with strict bounds checking
        int r = Math.min(255, Math.max(0, Math.round(color.getRed() * factor)));
        int g = Math.min(255, Math.max(0, Math.round(color.getGreen() * factor)));
        int b = Math.min(255, Math.max(0, Math.round(color.getBlue() * factor)));
        
        return new Color(r, g, b);
    }
}
