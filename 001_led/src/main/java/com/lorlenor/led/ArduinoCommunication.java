package com.lorlenor.led;

import com.fazecast.jSerialComm.SerialPort;

import java.awt.Color;

/**
 * Manages the serial connection to the Arduino that drives the LEDs, plus an
 * optional release-fade overlay that can replace the colors sent for some LEDs.
 */
public class ArduinoCommunication {
    private SerialPort arduino;
    private String connectedPortSystemName;
    private volatile int consecutiveWriteFailures = 0;
    private volatile int consecutiveReadFailures = 0;
    private Color[] ledStates;

    // Connection monitoring
    private javax.swing.Timer connectionMonitorTimer;
    
    /**
     * Optional hook for a release-fade effect. The argument is the LED index;
     * return the color to send for that LED, or null meaning "no overlay - send
     * the steady color as-is".
     */
    public interface ReleaseFadeOverlay {
        Color colorFor(int ledIndex);
        /** Mark this LED as being painted by the app. */
        void noteExplicitPaint(int ledIndex);
    }
    
    private ReleaseFadeOverlay releaseFadeOverlay;
    
    /**
     * Connect to the Arduino
     * @return true if the connection succeeded
     */
    public boolean connect() {
        SerialPort[] ports = SerialPort.getCommPorts();
        
        System.out.println("\nAvailable ports:");

        for (SerialPort port : ports) {
            String portName = port.getDescriptivePortName();
            System.out.println("Trying port: " + port.getSystemPortName() + " - " + portName);
            
            // Accept the first port whose description matches any of these
            if (portName.contains("Arduino") || 
                portName.contains("CH340") || 
                portName.contains("USB Serial") ||
                portName.contains("COM")) {
                
                arduino = port;
                arduino.setBaudRate(115200);
                arduino.setComPortParameters(115200, 8, 1, SerialPort.NO_PARITY);
                // Semi-blocking reads with a 1000 ms read timeout and a nonblocking write.
                arduino.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 1000, 0);
                
                if (arduino.openPort()) {
                    try {
                        // Opening the port typically resets the Arduino, so this pause gives its
                        // sketch time to start before any frame is sent.
                        Thread.sleep(2000);
                        
                        // Just accept it - if it's wrong port, the send will fail
                        System.out.println("Connected to: " + portName);
                        
                        // Store the port system name for connection monitoring
                        connectedPortSystemName = arduino.getSystemPortName();
                        
                        // Create the connection monitoring timer
                        connectionMonitorTimer = new javax.swing.Timer(1000, e -> {
                            // The port scan in isConnected runs on a fresh thread so the Swing
                            // timer never blocks the event thread; the result is handed back to it
                            // through invokeLater before touching the status light.
                            new Thread(() -> {
                                boolean connected = isConnected();
                                javax.swing.SwingUtilities.invokeLater(() -> {
                                    com.lorlenor.led.PianoLEDMain.setArduinoStatusLight(connected);
                                    if (!connected) {
                                        System.out.println("DEBUG: Arduino check says disconnected (will keep monitoring)");
                                    }
                                });
                            }).start();
                        });
                        // Don't start here - monitoring starts via startConnectionMonitoring()
                        return true;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        
        System.out.println("Could not find Arduino port");
        return false;
    }
    
    // Track what we sent last for each LED so the release-fade overlay can transition smoothly.
    private final Color[] lastSentColors = new Color[176];

    public void setReleaseFadeOverlay(ReleaseFadeOverlay overlay) {
        this.releaseFadeOverlay = overlay;
    }

    /** What was the most recent color recorded as sent to this LED? */
    public Color getLastSentColor(int ledIndex) {
        if (ledIndex < 0 || ledIndex >= lastSentColors.length) return Color.BLACK;
        Color c = lastSentColors[ledIndex];
        return c != null ? c : Color.BLACK;
    }

    /**
     * Send a full frame. If a release-fade overlay is installed, LEDs for which it
     * returns a color substitute the overlay's color instead of the "steady" one.
     * Everything else is passed through unchanged.
     *
     * Each LED takes 4 bytes (index + RGB).
     */
    public void sendLEDData(Color[] states) {
        if (arduino == null || !arduino.isOpen()) return;

        // Four bytes per LED in index, red, green, blue order, all sent in one write so a partial
        // write counts as a single failure.
        byte[] buffer = new byte[states.length * 4];
        int bufferIndex = 0;

        for (int i = 0; i < states.length; i++) {
            // A null entry is sent as black rather than skipped, so every LED in the frame is
            // always written.
            Color out = states[i] != null ? states[i] : Color.BLACK;
            if (releaseFadeOverlay != null) {
                Color overlay = releaseFadeOverlay.colorFor(i);
                if (overlay != null) out = overlay;
            }
            // Only record a new baseline when no overlay color applies to this LED.
            if (i < lastSentColors.length && (releaseFadeOverlay == null || releaseFadeOverlay.colorFor(i) == null)) {
                lastSentColors[i] = out;
            }
            // The index is cast to a byte, so LEDs 128 and up go out as negative bytes and
            // anything past 255 wraps; the receiver must read the index as unsigned, and frames
            // above 256 LEDs reuse indices.
            buffer[bufferIndex++] = (byte) i;
            buffer[bufferIndex++] = (byte) out.getRed();
            buffer[bufferIndex++] = (byte) out.getGreen();
            buffer[bufferIndex++] = (byte) out.getBlue();
        }

        try {
            int written = arduino.writeBytes(buffer, buffer.length);
            if (written != buffer.length) {
                consecutiveWriteFailures++;
            } else {
                consecutiveWriteFailures = 0;
            }
        } catch (Exception e) {
            consecutiveWriteFailures++;
        }
    }
    
    /**
     * Single-LED send. Updates {@code lastSentColors} and notifies the overlay
     * that this LED was painted explicitly.
     */
    public void sendLEDData(int ledIndex, Color color) {
        // Indices outside 0 to 175 are dropped silently, matching the size of lastSentColors.
        if (arduino == null || !arduino.isOpen() || ledIndex >= 176 || ledIndex < 0) return;

        if (releaseFadeOverlay != null) {
            // The overlay is told before the write so it can stop fading this LED and not
            // overwrite the explicit color on the next frame.
            releaseFadeOverlay.noteExplicitPaint(ledIndex);
        }
        lastSentColors[ledIndex] = color;
        writeLed(ledIndex, color);
    }

    /** Animation-only write — does NOT update lastSentColors or notify the overlay. */
    public void sendReleaseFade(int ledIndex, Color color) {
        // Leaves lastSentColors alone so the fade's intermediate colors never become the baseline
        // a later fade starts from.
        if (arduino == null || !arduino.isOpen() || ledIndex >= 176 || ledIndex < 0) return;
        writeLed(ledIndex, color);
    }

    private void writeLed(int ledIndex, Color color) {
        byte[] data = new byte[4];
        data[0] = (byte) ledIndex;
        data[1] = (byte) color.getRed();
        data[2] = (byte) color.getGreen();
        data[3] = (byte) color.getBlue();
        try {
            int written = arduino.writeBytes(data, data.length);
            if (written != data.length) {
                consecutiveWriteFailures++;
            } else {
                consecutiveWriteFailures = 0;
            }
        } catch (Exception e) {
            consecutiveWriteFailures++;
        }
    }
    
    /**
     * Get current LED states
     * @return array of current LED colors
     */
    public Color[] getLEDStates() {
        // Nothing in this class assigns this array, so the result stays null unless set elsewhere.
        return ledStates;
    }
    
    /**
     * Check if the connection to the Arduino is still good.
     * @return true if healthy
     */
    public boolean isConnected() {
        if (arduino == null) return false;
        
        // Check if port is open
        if (!arduino.isOpen()) return false;
        
        // Check if port still exists in system
        if (connectedPortSystemName != null) {
            boolean portExists = false;
            for (SerialPort port : SerialPort.getCommPorts()) {
                if (connectedPortSystemName.equals(port.getSystemPortName())) {
                    portExists = true;
                    break;
                }
            }
            if (!portExists) return false;
        }
        
        // If we've had 2+ consecutive write failures, connection is bad
        if (consecutiveWriteFailures >= 2) return false;
        
        // Check if we can still read from port (will throw exception or return -1 if disconnected)
        // Even if no data is available, the port is still connected
        try {
            int available = arduino.bytesAvailable();
            // A negative result or an exception counts as a read failure;
            // only 2+ consecutive failures are treated as a disconnect
            if (available < 0) {
                consecutiveReadFailures++;
                if (consecutiveReadFailures >= 2) return false;
            } else {
                consecutiveReadFailures = 0; // Reset on successful read check
            }
        } catch (Exception e) {
            consecutiveReadFailures++;
            if (consecutiveReadFailures >= 2) return false;
        }
        
        return true;
    }
    
    public void sendSunshineColors(Color color1, Color color2) {
        if (arduino == null || !arduino.isOpen()) {
            return;
        }
        
        // Send special command to Arduino to map sun effect
        // Command format: "SC" followed by 6 bytes (2 colors × 3 RGB values)
        byte[] command = new byte[2];
        command[0] = 'S';
        command[1] = 'C';
        try {
            int written = arduino.writeBytes(command, command.length);
            if (written != command.length) {
                consecutiveWriteFailures++;
            } else {
                consecutiveWriteFailures = 0;
            }
        } catch (Exception e) {
            consecutiveWriteFailures++;
            // Stops here so color bytes are not sent without the command header.
            return;
        }
        
        // Send color 1
        byte[] c1 = new byte[3];
        c1[0] = (byte) color1.getRed();
        c1[1] = (byte) color1.getGreen();
        c1[2] = (byte) color1.getBlue();
        try {
            int written = arduino.writeBytes(c1, c1.length);
            if (written != c1.length) {
                consecutiveWriteFailures++;
            } else {
                consecutiveWriteFailures = 0;
            }
        } catch (Exception e) {
            consecutiveWriteFailures++;
            return;
        }
        
        // Send color 2
        byte[] c2 = new byte[3];
        c2[0] = (byte) color2.getRed();
        c2[1] = (byte) color2.getGreen();
        c2[2] = (byte) color2.getBlue();
        try {
            int written = arduino.writeBytes(c2, c2.length);
            if (written != c2.length) {
                consecutiveWriteFailures++;
            } else {
                consecutiveWriteFailures = 0;
            }
        } catch (Exception e) {
            consecutiveWriteFailures++;
        }
    }
    
    /**
     * Start connection monitoring if the timer exists and isn't already running.
     */
    public void startConnectionMonitoring() {
        // Guarded so a second call, or a call before a successful connect, does nothing.
        if (connectionMonitorTimer != null && !connectionMonitorTimer.isRunning()) {
            connectionMonitorTimer.start();
        }
    }
    
    public void close() {
        if (connectionMonitorTimer != null) {
            connectionMonitorTimer.stop();
        }
        if (arduino != null && arduino.isOpen()) {
            arduino.closePort();
        }
        // Cleared unconditionally, even when no port was ever opened.
        PianoLEDMain.setArduinoStatusLight(false);
    }
}
