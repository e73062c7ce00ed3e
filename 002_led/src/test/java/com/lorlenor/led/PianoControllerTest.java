/*
 * Checks jobs that only the 2.4.0 controller has, beside the inherited shared ones: Arduino
 * reconnect reporting, a split range drawn on the strip, split points moved through the Split
 * tab's real controls, and held notes under the sunshine animation. Controls are found by label
 * with after() or read from PianoLEDMain's static combo-box fields.
 */
package com.lorlenor.led;

import static com.lorlenor.led.StripLink.key;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import org.junit.jupiter.api.Test;

/** The shared jobs, and those that only 2.4.0 offers. */
class PianoControllerTest extends PianoControllerJobs {
    @Test
    void arduinoHealthAndReconnectReportTheLinkAsItIs() throws Exception {
        assertTrue(controller.isArduinoConnected());
        assertFalse(controller.reconnectArduino(), "no Arduino port is listed here");
        assertFalse(controller.isArduinoConnected());
    }

    @Test
    void releasedKeyInAShownSplitRangeGoesBackToTheRangeColour() throws Exception {
        controller.setSplitMode(true);
        controller.setSplitNote("C4");
        controller.setShowSplitRange(true);
        // Waits for the range colour before the key, so that the release is compared with that
        // colour and not with a dark LED.
        strip.await(24, 0x200000);
        key(controller, 60, 100);
        key(controller, 60, 0);
        strip.settled();
        assertEquals(0x200000, strip.led(24));
    }

    @Test
    void aMovedSplitPointSendsNoOldLaterPointBelowIt() throws Exception {
        JPanel split = tab("createSplitPanel");
        ((JCheckBox) after(split, "Split Mode:")).doClick();
        JComboBox<?> count = (JComboBox<?>) after(split, "Split Keyboard in:");
        count.setSelectedItem("3 Parts");
        combo("split3ComboBox1").setSelectedItem("F5");
        strip.settled();
        // The LED index is note − 36 on the default layout: F5 is MIDI 77, so LED 41.
        assertEquals(0x200000, strip.led(77 - 36), "part 2 starts at F5, over the old E5");
        count.setSelectedItem("4 Parts");
        combo("split4ComboBox1").setSelectedItem("G4");
        strip.settled();
        assertEquals(0x200000, strip.led(67 - 36), "part 2 starts at G4, over the old E4");
        count.setSelectedItem("4 Parts");
        combo("split4ComboBox2").setSelectedItem("D6");
        strip.settled();
        assertEquals(0x002000, strip.led(86 - 36), "part 3 starts at D6, over the old C6");
    }

    /**
     * The combo boxes are static fields of PianoLEDMain, hence get(null); a wrong name throws
     * NoSuchFieldException.
     */
    private static JComboBox<?> combo(String name) throws ReflectiveOperationException {
        Field box = PianoLEDMain.class.getDeclaredField(name);
        box.setAccessible(true);
        return (JComboBox<?>) box.get(null);
    }

    @Test
    void sunshineShowsHeldKeysInTheNoteColourUntilRelease() throws Exception {
        controller.setMode("SUNSHINE");
        controller.setSunshineShowPlayedNotes(true);
        key(controller, 60, 100);
        strip.await(24, 0x4d0000);
        // The pause lets the animation draw more frames, so the check shows that the note was not
        // painted over.
        Thread.sleep(200);
        assertEquals(0x4d0000, strip.led(24), "the held key stays over the sunshine");
        key(controller, 60, 0);
        Thread.sleep(200);
        assertNotEquals(0x4d0000, strip.led(24));
    }
}
