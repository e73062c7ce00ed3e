package com.lorlenor.led;

import static com.lorlenor.led.StripLink.key;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
        strip.await(24, 0x200000);
        key(controller, 60, 100);
        key(controller, 60, 0);
        strip.settled();
        assertEquals(0x200000, strip.led(24));
    }

    @Test
    void sunshineShowsHeldKeysInTheNoteColourUntilRelease() throws Exception {
        controller.setMode("SUNSHINE");
        controller.setSunshineShowPlayedNotes(true);
        key(controller, 60, 100);
        strip.await(24, 0x4d0000);
        Thread.sleep(200);
        assertEquals(0x4d0000, strip.led(24), "the held key stays over the sunshine");
        key(controller, 60, 0);
        Thread.sleep(200);
        assertNotEquals(0x4d0000, strip.led(24));
    }
}
