/*
 * Stand-in for the Arduino that drives the LED strip. It reads the LED byte stream from its end
 * of the serial link (records of 4 bytes: index, red, green, blue; the index read unsigned),
 * keeps each LED's colour, and writes the state of the strip to a log file within 200 ms of any
 * change and at most every 200 ms: one line listing every LED that is not black as
 * index=#rrggbb in index order, or "all dark".
 *
 * usage: java -cp led-stubs.jar stubs.ArduinoStandIn SERIAL_END LOG_FILE
 */
package stubs;

import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

public class ArduinoStandIn {
    private static final int PERIOD_MS = 200;

    private final int[] colours = new int[256];
    private boolean changed;

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: ArduinoStandIn SERIAL_END LOG_FILE");
            System.exit(2);
        }
        ArduinoStandIn strip = new ArduinoStandIn();
        Thread logger = new Thread(() -> strip.logChanges(args[1]), "led-log");
        logger.setDaemon(true);
        logger.start();
        try (InputStream in = new FileInputStream(args[0])) {
            strip.readRecords(in);
        }
        logger.join(2 * PERIOD_MS);
    }

    private void readRecords(InputStream in) throws IOException {
        byte[] record = new byte[4];
        while (true) {
            for (int got = 0; got < 4; ) {
                int n = in.read(record, got, 4 - got);
                if (n < 0) {
                    return;
                }
                got += n;
            }
            int rgb = (record[1] & 0xff) << 16 | (record[2] & 0xff) << 8 | (record[3] & 0xff);
            synchronized (this) {
                if (colours[record[0] & 0xff] != rgb) {
                    colours[record[0] & 0xff] = rgb;
                    changed = true;
                    notifyAll();
                }
            }
        }
    }

    private void logChanges(String logFile) {
        try (PrintWriter log = new PrintWriter(new FileWriter(logFile, true), true)) {
            while (true) {
                String line;
                synchronized (this) {
                    while (!changed) {
                        wait();
                    }
                    changed = false;
                    line = describe();
                }
                log.println(line);
                Thread.sleep(PERIOD_MS);
            }
        } catch (IOException | InterruptedException e) {
            System.err.println("Arduino stand-in: log stopped: " + e.getMessage());
        }
    }

    private String describe() {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < colours.length; i++) {
            if (colours[i] != 0) {
                line.append(line.length() == 0 ? "" : " ").append(i).append(String.format("=#%06x", colours[i]));
            }
        }
        return line.length() == 0 ? "all dark" : line.toString();
    }
}
