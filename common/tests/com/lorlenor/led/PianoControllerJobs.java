/*
 * Holds the tests both builds share and the helpers their subclasses reuse. Before each test a new
 * PianoController gets a StripLink whose port replaces the one in its Arduino link; after each
 * test, animations are stopped, the mode is cleared and the link is closed. Tests drive the
 * controller through its setters, or through real Swing panels that tab() builds and after()
 * searches by label. They then read what the strip received: settled() gives the whole lit set
 * once records stop, await() gives one LED's current colour, and awaitShown() catches a colour
 * that may already have passed.
 */
package com.lorlenor.led;

import static com.lorlenor.led.StripLink.key;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequencer;
import javax.sound.midi.ShortMessage;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The jobs that both programs offer, compiled into each program's tests: drives its
 * PianoController the way PianoLEDMain's controls do and reads what reaches the strip.
 */
abstract class PianoControllerJobs {
    /**
     * Replaced before every test, so no state carries over between tests.
     */
    protected PianoController controller;
    protected StripLink strip;

    @BeforeEach
    void linkStrip() throws Exception {
        controller = new PianoController();
        // Must come after construction: attach writes the link's port into the controller's
        // existing arduino object.
        strip = StripLink.attach(controller);
    }

    @AfterEach
    void unlink() throws Exception {
        // Stops animation frames before the port closes, and setMode(null) clears any preset the
        // test left behind.
        controller.stopAllAnimations();
        controller.setMode(null);
        strip.close();
    }

    /** Main tab: Choose Color, then the brightness slider (0 to 50 as percent). */
    protected void chooseColor(Color color, int brightness) {
        // Brightness 50 is about half of 255, so red reaches the strip as 0x80, the #800000 that
        // the note tests expect.
        controller.setColor(color);
        controller.setBrightness(brightness);
    }

    /** Builds one of PianoLEDMain's tab panels (a private factory) around this test's controller. */
    protected JPanel tab(String factory) throws Exception {
        Field main = PianoLEDMain.class.getDeclaredField("controller");
        main.setAccessible(true);
        // The factory's listeners act on PianoLEDMain's static controller, so that field must hold
        // this test's controller before the panel is built.
        main.set(null, controller);
        Method build = PianoLEDMain.class.getDeclaredMethod(factory);
        build.setAccessible(true);
        return (JPanel) build.invoke(null);
    }

    /** The component that follows the label with this text in the label's row. */
    protected static Component after(Container in, String label) {
        // Searches depth-first and returns the first match. The result is the next child of the
        // label's own container. It is null when no label has the text, and getComponent throws an
        // index error when the label is its container's last child.
        for (Component c : in.getComponents()) {
            if (c instanceof JLabel && label.equals(((JLabel) c).getText())) {
                return in.getComponent(in.getComponentZOrder(c) + 1);
            }
            Component found = c instanceof Container ? after((Container) c, label) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    void startRefusesWithoutArduinoBeforeAnyMidiWiring() throws Exception {
        // This controller never got a StripLink, so it has no Arduino. The sequencer staying
        // closed afterwards means initialize gave up before opening the MIDI device.
        PianoController fresh = new PianoController();
        Sequencer sequencer = MidiSystem.getSequencer(false);
        RuntimeException refused = assertThrows(RuntimeException.class, () -> fresh.initialize(sequencer.getDeviceInfo()));
        assertEquals("Circuit box is not connected!", refused.getMessage());
        assertFalse(sequencer.isOpen());
    }

    @Test
    void notesLightTheirLedOnEveryLayout() throws Exception {
        chooseColor(Color.RED, 50);
        // keys, strip, inverse, note, LED
        int[][] layouts = {
            {61, 1, 0, 60, 24}, {61, 1, 1, 60, 36}, {76, 1, 0, 60, 32}, {88, 1, 0, 60, 39},
            {61, 2, 0, 60, 48}, {76, 2, 1, 28, 149}, {88, 2, 0, 22, 2},
        };
        // Worked rows: 61 keys from note 36 put note 60 at LED 24, and inverse mode mirrors it to
        // 60 − 24 = 36. 76 keys start at 28 (60 − 28 = 32) and 88 keys at 21 (60 − 21 = 39). Strip
        // 2 doubles the index, so 61 keys give 24 × 2 = 48, and note 22 on 88 keys gives (22 − 21)
        // × 2 = 2.
        for (int[] l : layouts) {
            controller.setKeyboardSize(l[0]);
            controller.setActiveStrip(l[1]);
            controller.setInverseMode(l[2] == 1);
            key(controller, l[3], 100);
            // Comparing the whole lit string fails on any stray LED as well as on a wrong one.
            assertEquals(l[4] + "=#800000", strip.settled(), "layout " + l[0] + "/" + l[1] + "/" + l[2]);
            key(controller, l[3], 0);
            // Each layout must go dark again so that its LED does not show up in the next row's
            // string.
            assertEquals("all dark", strip.settled());
        }
    }

    @Test
    void notesBeyondTheKeyboardEndsStayOnTheStripAndVelocityZeroReleases() throws Exception {
        chooseColor(Color.RED, 50);
        // Notes past either end stick to the end LEDs: 35 is below the lowest key, 36, and lands
        // on LED 0, while 96 and 100 land on LED 60, the last of 61.
        int[][] notes = {{35, 0}, {96, 60}, {100, 60}};
        for (int[] n : notes) {
            key(controller, n[0], 100);
            assertEquals(n[1] + "=#800000", strip.settled(), "note " + n[0]);
            // A NOTE_ON with velocity 0 must act as a release.
            controller.send(new ShortMessage(ShortMessage.NOTE_ON, 0, n[0], 0), -1);
            assertEquals("all dark", strip.settled());
        }
        controller.setInverseMode(true);
        // Inverse mode puts the lowest key on the last LED, 60.
        key(controller, 36, 100);
        assertEquals("60=#800000", strip.settled());
        controller.setKeyboardSize(88);
        controller.setActiveStrip(2);
        key(controller, 21, 100);
        strip.await(174, 0x800000);
    }

    @Test
    void randomColorModesAndEffectsColourTheNotes() throws Exception {
        controller.setBrightness(100);
        controller.setRandomColorMode(true);
        key(controller, 60, 100);
        strip.settled();
        int first = strip.led(24);
        assertNotEquals(0, first);
        // Held for 400 ms, the key must change colour at least once.
        Thread.sleep(400);
        assertNotEquals(first, strip.led(24), "random colour cycles while the key is held");
        key(controller, 60, 0);

        controller.setMode("LEMON");
        Set<Integer> lemon = new HashSet<>();
        // Presses up to 40 times until two colours are seen. The set must be exactly yellow and
        // white, so any other colour, or only one colour in 40 presses, fails.
        for (int i = 0; i < 40 && lemon.size() < 2; i++) {
            key(controller, 62, 100);
            strip.settled();
            lemon.add(strip.led(26));
            key(controller, 62, 0);
        }
        assertEquals(Set.of(0xffff00, 0xffffff), lemon);

        controller.setBrightness(50);
        controller.setMode("NUCLEAR");
        key(controller, 60, 120);
        // awaitShown is used because the effect moves on: LED 34, ten LEDs from the key's LED 24,
        // must light at some point, and the strip must then go dark on its own while the key is
        // still held.
        strip.awaitShown(34, 0x801000);
        assertEquals("all dark", strip.settled());

        controller.setMode("BOLT");
        key(controller, 60, 127);
        // The same check for BOLT at full velocity, taken at LED 31.
        strip.awaitShown(31, 0x323280);
        assertEquals("all dark", strip.settled());
    }

    @Test
    void backlightFillsTheStripNotesShowOverItAndOffLeavesNotesVisible() throws Exception {
        // Backlight tab: switch on with brightness 25, red backlight, custom white notes
        controller.setBacklightMode(true);
        // Brightness 25 puts the red backlight at 0x40, checked at both ends of the 61-LED strip.
        controller.setBrightness(25);
        controller.setBacklight(Color.RED);
        controller.setBacklightCustomColor(true);
        controller.setBacklightCustomNoteColor(Color.WHITE);
        strip.settled();
        assertEquals(0x400000, strip.led(0));
        assertEquals(0x400000, strip.led(60));
        key(controller, 60, 100);
        // The custom white note shows at 0x66 per channel over the 0x40 backlight, and LED 24
        // returns to the backlight on release.
        strip.await(24, 0x666666);
        key(controller, 60, 0);
        strip.await(24, 0x400000);
        // a new colour or a preset is scaled once by the brightness, like setBacklight
        controller.transitionToColor(Color.GREEN);
        strip.await(0, 0x004000);
        controller.setMode("RAGE");
        strip.await(0, 0x400000);

        controller.setBacklightMode(false);
        controller.clearBacklight();
        // After switching off and clearing, nothing is lit, and a later note is drawn alone at the
        // 0x40 level of brightness 25.
        assertEquals("all dark", strip.settled());
        assertFalse(controller.isBacklightMode());
        key(controller, 60, 100);
        assertEquals("24=#400000", strip.settled());
    }

    @Test
    void backlightSwitchOnTurnsRandomNoteColourOffForTheCustomColour() throws Exception {
        JPanel backlight = tab("createBacklightPanel");
        JCheckBox on = (JCheckBox) after(backlight, "Backlight Mode:");
        JCheckBox random = (JCheckBox) after(backlight, "Random Note Color:");
        // The clicks are: backlight on, random note colour on, backlight off, backlight on. The
        // last switch-on must clear random and select the custom colour, so the key shows white at
        // 0x66 per channel.
        on.doClick();
        random.doClick();
        on.doClick();
        on.doClick();
        assertFalse(random.isSelected());
        assertTrue(((JCheckBox) after(backlight, "Custom Note Color:")).isSelected());
        key(controller, 60, 100);
        strip.await(24, 0x666666);
    }

    @Test
    void splitPartsColourNotesOnEachSideOfTheirSplitPoints() throws Exception {
        controller.setSplitMode(true);
        controller.setSplitNote("C4");
        for (int i = 0; i < 4; i++) {
            controller.setSplitPartColor(i, new Color[] {Color.BLUE, Color.RED, Color.GREEN, Color.YELLOW}[i]);
        }
        // notes and the part colour each gets at split brightness 0.5 of brightness 0.25
        assertSplit(new int[] {59, 60}, new int[] {0x000020, 0x200000});
        // Each split note starts the higher part. With the point at C4 (60), 59 is blue and 60
        // red. Points C3 (48) and E5 (76) give 47 blue, 48 and 75 red, and 76 green.
        controller.setSplitPoints("C3", "E5");
        assertSplit(new int[] {47, 48, 75, 76}, new int[] {0x000020, 0x200000, 0x200000, 0x002000});
        controller.setSplitPoints4Parts("F2", "E4", "C6");
        // F2 (41), E4 (64) and C6 (84) each begin the next part, so 40, 63 and 83 keep the lower
        // part's colour.
        assertSplit(new int[] {40, 41, 63, 64, 83, 84}, new int[] {0x000020, 0x200000, 0x200000, 0x002000, 0x002000, 0x202000});
    }

    private void assertSplit(int[] notes, int[] colours) throws Exception {
        for (int i = 0; i < notes.length; i++) {
            key(controller, notes[i], 100);
            // note − 36 is the LED on the default 61-key layout. Waiting for dark after each
            // release keeps one note's colour from showing in the next check.
            strip.await(notes[i] - 36, colours[i]);
            key(controller, notes[i], 0);
            strip.await(notes[i] - 36, 0);
        }
    }

    @Test
    void animationSendsChangingFramesShowsHeldNotesAndStops() throws Exception {
        controller.setMode("COMET");
        // Lets the comet run; two samples 300 ms apart must show more records and a different lit
        // set.
        Thread.sleep(300);
        String frame = strip.lit();
        long records = strip.records();
        Thread.sleep(300);
        assertTrue(strip.records() > records);
        assertNotEquals(frame, strip.lit());

        key(controller, 60, 100);
        strip.await(24, 0x4d4d4d);
        Thread.sleep(300);
        assertEquals(0x4d4d4d, strip.led(24), "the held note stays over the comet");
        key(controller, 60, 0);

        controller.stopAllAnimations();
        controller.setMode(null);
        // After stopping, the strip is dark and no record arrives for 300 ms, so no animation is
        // still writing.
        assertEquals("all dark", strip.settled());
        records = strip.records();
        Thread.sleep(300);
        assertEquals(records, strip.records());

        controller.setAnimationMode("SUNSHINE");
        controller.setAnimationMode("SUNSHINE");
        controller.setMode(null);
        assertEquals("all dark", strip.settled(), "a sunshine started twice stops");
    }

    @Test
    void scaleLightsRootAndScaleNotesAndFlagsWrongNotes() throws Exception {
        // the switch pressed before any scale is marked: keys light as in plain play
        controller.setfindScalebuttonPressed(true);
        // Expects plain play, with LED 24 lit for note 60.
        key(controller, 60, 100);
        strip.settled();
        assertNotEquals(0, strip.led(24));
        key(controller, 60, 0);
        controller.findScale("D", "Major");
        assertFalse(strip.settled().contains(" 60=#"), "C7 is not in D major, and notes above the keys are not drawn");
        // Pressed after findScale, the switch marks the scale on the strip.
        controller.setfindScalebuttonPressed(true);
        strip.settled();
        // D major on 61 keys from C2: root D at LED 2, E at LED 4, C# at LED 13; C is not in it
        assertEquals(0x002000, strip.led(2));
        assertEquals(0x202000, strip.led(4));
        assertEquals(0x202000, strip.led(13));
        assertEquals(0, strip.led(12));
        // the Scale tab's Brightness slider at 30 changes the scale notes, not the root
        controller.setScaleBrightness(30 / 50f);
        strip.await(4, 0x262600);
        assertEquals(0x002000, strip.led(2));
        controller.setBaseNoteColor(Color.GREEN);
        strip.settled();
        assertEquals(0x002000, strip.led(2), "a root colour keeps the root's brightness");
        // C (60) is outside D major; it shows red at 0x40 while held and goes dark after release.
        key(controller, 60, 100);
        strip.await(24, 0x400000);
        key(controller, 60, 0);
        strip.await(24, 0);
        // the top MIDI note is outside like any other, on the strip's last LED
        key(controller, 127, 100);
        strip.await(60, 0x400000);
        key(controller, 127, 0);
        strip.await(60, 0);
        // the Main slider at 50 scales root and scale notes alike
        controller.setBrightness(50);
        strip.await(4, 0x4d4d00);
        assertEquals(0x004000, strip.led(2));
    }

    @Test
    void chordLightsItsNotesUpToC8On88Keys() throws Exception {
        controller.setKeyboardSize(88);
        controller.findScale("D", "Major");
        controller.setChordFindMode(true);
        controller.findChord("C", "Sus2", true);
        String chord = strip.settled();
        // the Scale tab's colours leave a chord as it is
        controller.setScaleNoteColor(Color.BLUE);
        controller.setBaseNoteColor(Color.BLUE);
        assertEquals(chord, strip.settled());
        // On 88 keys from note 21, C sus2 is C, D and G: C1 (24) at LED 3, D (26) at 5, G (31) at
        // 10, C2 (36) at 15 and C8 (108) at 87. E (28) would be LED 7.
        for (int led : new int[] {3, 5, 10, 15, 87}) {
            // The lit string has no leading space, so an LED listed first is matched by
            // startsWith.
            assertTrue(chord.contains(" " + led + "=#") || chord.startsWith(led + "=#"), led + " in " + chord);
        }
        assertFalse(chord.contains(" 7=#"), "E is not in C sus2: " + chord);
        controller.setChordBrightness(30 / 50f);
        // Brightness 30/50 = 0.6 redraws the non-root LED 5, while the root at LED 3 keeps
        // 0x002020.
        strip.await(5, 0x1d0026);
        assertEquals(0x002020, strip.led(3), "the Chord tab's Brightness slider leaves the root");
        controller.setRootNoteBrightness(0.5f);
        strip.settled();
        assertEquals(0x002020, strip.led(3), "the slider brightness stays as it was");
        key(controller, 127, 100);
        // Note 127 is clamped to LED 87, the top of the 88-key strip, and drawn red at 0x40 in
        // place of the chord colour.
        strip.await(87, 0x400000);
    }
}
