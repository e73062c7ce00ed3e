package com.lorlenor.led;

import com.fazecast.jSerialComm.SerialPort;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;

/**
 * The LED strip's end of the serial link, for tests. A socat pseudo-terminal pair stands in for
 * the USB serial port: the program's end is opened with jSerialComm and handed to the
 * controller's ArduinoCommunication, as its connect() does; this end reads the 4-byte LED
 * records (index, red, green, blue) into the strip's state.
 */
public final class StripLink implements AutoCloseable {
    /**
     * Upper bound on every wait, so a strip that never settles or never shows a colour fails in 3
     * s instead of hanging.
     */
    private static final long WAIT_MS = 3000;

    private final Process socat;
    private final Path dir;
    private final SerialPort port;
    /**
     * Indexed by the record's first byte read unsigned, so 0 to 255.
     */
    private final int[] leds = new int[256];
    /**
     * Each entry packs index << 24 | rgb. For example, LED 34 at #801000 is 0x22801000.
     */
    private final Set<Long> shown = new HashSet<>();
    private long records;

    private StripLink(Object controller) throws Exception {
        dir = Files.createTempDirectory("strip-link");
        Path program = dir.resolve("program"), strip = dir.resolve("strip");
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + program, "pty,raw,echo=0,link=" + strip)
                .redirectErrorStream(true).start();
        // Waits up to 100 × 20 ms = 2 s for socat to create both links, then goes on. A missing
        // link makes toRealPath throw.
        for (int i = 0; i < 100 && !(Files.exists(program) && Files.exists(strip)); i++) {
            Thread.sleep(20);
        }
        // jSerialComm is given the pseudo-terminal's real device path, not the link.
        port = SerialPort.getCommPort(program.toRealPath().toString());
        if (!port.openPort()) {
            throw new IOException("could not open " + program);
        }
        InputStream in = new FileInputStream(strip.toFile());
        Thread reader = new Thread(() -> read(in), "strip-link");
        // Daemon, so a reader blocked on the pty does not keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        plugInto(controller);
    }

    /** Links a new strip to the controller's ArduinoCommunication. */
    public static StripLink attach(Object controller) throws Exception {
        return new StripLink(controller);
    }

    /** Hands this link's port to the controller's current ArduinoCommunication. */
    public void plugInto(Object controller) throws ReflectiveOperationException {
        set(field(controller.getClass(), "arduino").get(controller), "arduino", port);
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static void set(Object target, String name, Object value) throws ReflectiveOperationException {
        field(target.getClass(), name).set(target, value);
    }

    private void read(InputStream in) {
        byte[] record = new byte[4];
        try (in) {
            while (true) {
                // read may return fewer bytes than asked, so it loops until the record is whole.
                // End of stream in the middle of a record drops the partial record.
                for (int got = 0; got < 4; ) {
                    int n = in.read(record, got, 4 - got);
                    if (n < 0) {
                        return;
                    }
                    got += n;
                }
                synchronized (this) {
                    // Bytes are signed in Java, so & 0xff keeps index 200 or a channel value of
                    // 0x80 positive.
                    leds[record[0] & 0xff] = (record[1] & 0xff) << 16 | (record[2] & 0xff) << 8 | (record[3] & 0xff);
                    shown.add((long) (record[0] & 0xff) << 24 | leds[record[0] & 0xff]);
                    records++;
                    // Wakes settled, await and awaitShown.
                    notifyAll();
                }
            }
        } catch (IOException e) {
            // the link was closed
        }
    }

    /** Sends a key press (velocity above 0) or release (velocity 0) to the receiver. */
    public static void key(Receiver receiver, int note, int velocity) throws InvalidMidiDataException {
        // Velocity 0 goes out as NOTE_OFF, not as NOTE_ON with velocity 0.
        int command = velocity > 0 ? ShortMessage.NOTE_ON : ShortMessage.NOTE_OFF;
        receiver.send(new ShortMessage(command, 0, note, velocity), -1);
    }

    /** Waits until no record has arrived for 150 ms, then gives the lit LEDs as index=#rrggbb. */
    public synchronized String settled() throws InterruptedException {
        long deadline = System.currentTimeMillis() + WAIT_MS;
        long seen;
        do {
            seen = records;
            // Returns early on every record. The loop ends after a quiet 150 ms or, while an
            // animation keeps sending, at the 3 s deadline.
            wait(150);
        } while (records != seen && System.currentTimeMillis() < deadline);
        return lit();
    }

    /** The LEDs that are not black, in index order, as index=#rrggbb (or "all dark"). */
    public synchronized String lit() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < leds.length; i++) {
            if (leds[i] != 0) {
                s.append(s.length() == 0 ? "" : " ").append(i).append(String.format("=#%06x", leds[i]));
            }
        }
        return s.length() == 0 ? "all dark" : s.toString();
    }

    /** One LED's colour as 0xrrggbb. */
    public synchronized int led(int index) {
        return leds[index];
    }

    /** Waits until the LED shows the colour; fails with the strip's state after 3 s. */
    public synchronized void await(int index, int rgb) throws InterruptedException {
        long deadline = System.currentTimeMillis() + WAIT_MS;
        while (leds[index] != rgb && System.currentTimeMillis() < deadline) {
            wait(20);
        }
        if (leds[index] != rgb) {
            throw new AssertionError(String.format("LED %d: expected #%06x but strip is %s", index, rgb, lit()));
        }
    }

    /** Waits until the LED has shown the colour at some time; fails with the strip's state after 3 s. */
    public synchronized void awaitShown(int index, int rgb) throws InterruptedException {
        long deadline = System.currentTimeMillis() + WAIT_MS;
        while (!shown.contains((long) index << 24 | rgb) && System.currentTimeMillis() < deadline) {
            wait(20);
        }
        if (!shown.contains((long) index << 24 | rgb)) {
            throw new AssertionError(String.format("LED %d never showed #%06x; strip is %s", index, rgb, lit()));
        }
    }

    /** How many LED records arrived so far. */
    public synchronized long records() {
        return records;
    }

    @Override
    public void close() throws Exception {
        // Closing the port and socat ends the reader's stream, and then the links and the folder
        // are removed.
        port.closePort();
        socat.destroy();
        socat.waitFor(2, TimeUnit.SECONDS);
        try (var files = Files.list(dir)) {
            files.forEach(p -> p.toFile().delete());
        }
        Files.deleteIfExists(dir);
    }
}
