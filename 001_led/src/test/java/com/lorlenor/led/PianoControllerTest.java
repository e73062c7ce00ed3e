/*
 * Checks two jobs that only the 3.0 controller has, on top of the inherited shared ones:
 * multi-colour mode colouring notes by pitch class, and the health and reconnect reports. Each
 * test uses the controller and strip link that PianoControllerJobs sets up and tears down around
 * it.
 */
package com.lorlenor.led;

import static com.lorlenor.led.StripLink.key;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.lang.reflect.Field;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequencer;
import org.junit.jupiter.api.Test;

/** The shared jobs, and those that only 3.0 offers. */
class PianoControllerTest extends PianoControllerJobs {
    @Test
    void multiColorLightsNotesInTheirPitchClassColour() throws Exception {
        controller.setMultiColorMode(true);
        controller.setMultiColorNoteColor(0, Color.RED);
        controller.setMultiColorShowNotes(false);
        // With show-notes off, choosing colours alone lights nothing.
        assertEquals("all dark", strip.settled());
        key(controller, 60, 100);
        key(controller, 62, 100);
        // Only note 60 lights, at LED 24 (60 − 36 on the default layout), in the red given to
        // pitch class 0; note 62 leaves its LED dark.
        assertEquals("24=#660000", strip.settled());
        key(controller, 60, 0);
        assertEquals("all dark", strip.settled());
    }

    @Test
    void healthAndReconnectReportTheLinkAsItIs() throws Exception {
        assertTrue(controller.isArduinoConnected());
        assertFalse(controller.areHardwareConnectionsHealthy(), "no MIDI device is open yet");
        Sequencer keyboard = MidiSystem.getSequencer(false);
        keyboard.open();
        // Puts an opened software sequencer into the private currentDevice field, so the health
        // check sees an open MIDI device without hardware.
        Field device = PianoController.class.getDeclaredField("currentDevice");
        device.setAccessible(true);
        device.set(controller, keyboard);
        assertTrue(controller.areHardwareConnectionsHealthy());

        // A failed reconnect also drops the link that StripLink plugged in, so connection and
        // health then read false.
        assertFalse(controller.reconnectArduino(), "no Arduino port is listed here");
        assertFalse(controller.isArduinoConnected());
        assertFalse(controller.areHardwareConnectionsHealthy());
        keyboard.close();
    }
}
