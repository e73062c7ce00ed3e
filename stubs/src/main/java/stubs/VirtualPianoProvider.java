/*
 * Stand-in for a MIDI keyboard: a Java Sound device provider (registered in
 * META-INF/services/javax.sound.midi.spi.MidiDeviceProvider) that offers one input device,
 * "Virtual Piano". Its transmitters send the notes typed on standard input, one a line:
 *   on NOTE VELOCITY   sends NOTE_ON
 *   off NOTE           sends NOTE_OFF
 * A bad line is reported on stderr and skipped. One reader thread serves every opening of the
 * device, so notes keep arriving after the program closes and reopens it.
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Transmitter;
import javax.sound.midi.spi.MidiDeviceProvider;

public class VirtualPianoProvider extends MidiDeviceProvider {
    private static final MidiDevice.Info INFO = new MidiDevice.Info(
            "Virtual Piano", "stubs", "Notes typed on standard input", "1.0") { };
    private static final VirtualPiano DEVICE = new VirtualPiano();

    @Override
    public MidiDevice.Info[] getDeviceInfo() {
        return new MidiDevice.Info[] {INFO};
    }

    @Override
    public MidiDevice getDevice(MidiDevice.Info info) {
        if (info != INFO) {
            throw new IllegalArgumentException("not a device of this provider: " + info);
        }
        return DEVICE;
    }

    /** Turns one typed line into a message; throws with the reason when the line is bad. */
    static ShortMessage parse(String line) throws InvalidMidiDataException {
        String[] words = line.trim().split("\\s+");
        try {
            if (words[0].equals("on") && words.length == 3) {
                return new ShortMessage(ShortMessage.NOTE_ON, 0,
                        Integer.parseInt(words[1]), Integer.parseInt(words[2]));
            }
            if (words[0].equals("off") && words.length == 2) {
                return new ShortMessage(ShortMessage.NOTE_OFF, 0, Integer.parseInt(words[1]), 0);
            }
        } catch (NumberFormatException e) {
            throw new InvalidMidiDataException("not a number: " + e.getMessage());
        }
        throw new InvalidMidiDataException("expected 'on NOTE VELOCITY' or 'off NOTE'");
    }

    private static final class VirtualPiano implements MidiDevice {
        private final List<KeyTransmitter> transmitters = new CopyOnWriteArrayList<>();
        private volatile boolean open;
        private Thread reader;

        @Override
        public Info getDeviceInfo() {
            return INFO;
        }

        @Override
        public synchronized void open() {
            // Always succeeds and never throws the MidiUnavailableException that MidiDevice.open
            // declares for a device that cannot be opened.
            open = true;
            if (reader == null) {
                reader = new Thread(this::readTypedNotes, "virtual-piano-keys");
                reader.setDaemon(true);
                reader.start();
            }
        }

        private void readTypedNotes() {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    if (line.isBlank()) {
                        continue;
                    }
                    try {
                        MidiMessage message = parse(line);
                        // Lines read while the device is closed are parsed and then dropped, not
                        // queued for a later open.
                        if (open) {
                            for (KeyTransmitter t : transmitters) {
                                t.deliver(message);
                            }
                        }
                    } catch (InvalidMidiDataException e) {
                        System.err.println("Virtual Piano: skipped '" + line + "': " + e.getMessage());
                    }
                }
            } catch (IOException e) {
                System.err.println("Virtual Piano: input closed: " + e.getMessage());
            }
        }

        @Override
        public synchronized void close() {
            open = false;
            for (KeyTransmitter t : transmitters) {
                t.close();
            }
        }

        @Override
        public boolean isOpen() {
            return open;
        }

        @Override
        public long getMicrosecondPosition() {
            return -1;
        }

        @Override
        public int getMaxReceivers() {
            return 0;
        }

        @Override
        public int getMaxTransmitters() {
            return -1;
        }

        @Override
        public Receiver getReceiver() throws MidiUnavailableException {
            throw new MidiUnavailableException("Virtual Piano is an input device");
        }

        @Override
        public List<Receiver> getReceivers() {
            return new ArrayList<>();
        }

        @Override
        public Transmitter getTransmitter() {
            KeyTransmitter t = new KeyTransmitter();
            transmitters.add(t);
            return t;
        }

        @Override
        public List<Transmitter> getTransmitters() {
            return new ArrayList<>(transmitters);
        }

        private final class KeyTransmitter implements Transmitter {
            private volatile Receiver receiver;

            void deliver(MidiMessage message) {
                Receiver r = receiver;
                if (r != null) {
                    r.send(message, -1);
                }
            }

            @Override
            public void setReceiver(Receiver receiver) {
                this.receiver = receiver;
            }

            @Override
            public Receiver getReceiver() {
                return receiver;
            }

            @Override
            public void close() {
                transmitters.remove(this);
            }
        }
    }
}
