/*
 * Opens a serial link to a board and writes LED colours to it as raw bytes. connect scans the
 * serial ports, opens the first matching one and builds a one-second Swing timer, which starts
 * only when startConnectionMonitoring is called. Each tick runs isConnected on a new thread, posts
 * the result to the status light on the event thread, and stops the timer once the link is lost.
 * The send methods do nothing until a port is open, and close stops the timer, closes the port and
 * turns the light off.
 */
package com.lorlenor.led;

import com.fazecast.jSerialComm.SerialPort;

import java.awt.Color;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class ArduinoCommunication {
    private SerialPort arduino;
    private Color[] ledStates;
    private javax.swing.Timer connectionMonitorTimer;  // Monitors the connection

    public boolean connect() {
        System.out.println("\nAvailable ports:");
        for (SerialPort port : SerialPort.getCommPorts()) {
            String portName = port.getDescriptivePortName();
            System.out.println("Trying port: " + port.getSystemPortName() + " - " + portName);

            // Matching is by substring of the descriptive name, so the first match in getCommPorts
            // order is used; if openPort fails there, the loop moves on to the next port.
            if (portName.contains("Arduino") || 
                portName.contains("CH340") || 
                portName.contains("USB Serial") ||
                portName.contains("COM")) {
                
                arduino = port;
                arduino.setBaudRate(115200);
                arduino.setComPortParameters(115200, 8, 1, SerialPort.NO_PARITY);
                // Semi-blocking reads return as soon as any byte arrives or after 1000 ms; a write
                // timeout of 0 sets no limit.
                arduino.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 1000, 0);
                
                if (arduino.openPort()) {
                    try {
                        // The two-second pause comes before connect reports success, so callers
                        // send nothing until the board has had time after the port opened.
                        Thread.sleep(2000);
                        System.out.println("Connected to: " + portName);
                        
                        // Create a single timer to monitor the connection
                        connectionMonitorTimer = new javax.swing.Timer(1000, e -> {
                            // The port check runs on a new thread so a slow serial call cannot
                            // stall the event thread, and the result is passed back through
                            // invokeLater to update the Swing status light.
                            new Thread(() -> {
                                boolean connected = isConnected();
                                SwingUtilities.invokeLater(() -> {
                                    PianoLEDMain.setArduinoStatusLight(connected);
                                    
                                    // Stop the timer if disconnected
                                    if (!connected) {
                                        System.out.println("DEBUG: Arduino disconnected, turning off light");
                                        connectionMonitorTimer.stop();
                                    }
                                });
                            }).start();
                        });
                        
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
    
    public void sendLEDData(Color[] states) {
        if (arduino == null || !arduino.isOpen()) {
            return;
        }
        
        // Each LED takes four bytes: index, red, green, blue. Three colours give a 12-byte buffer,
        // and null entries are sent as black. The index is cast to a byte, so 200 is sent as 0xC8.
        byte[] buffer = new byte[states.length * 4]; // 阵列索引(1) + RGB值(3)
        int bufferIndex = 0;
        
        for (int i = 0; i < states.length; i++) {
            Color color = states[i] != null ? states[i] : Color.BLACK;
            
            // 发送LED索引
            buffer[bufferIndex++] = (byte) i;  // 直接使用阵列索引
            
            // 发送RGB值
            buffer[bufferIndex++] = (byte) color.getRed();
            buffer[bufferIndex++] = (byte) color.getGreen();
            buffer[bufferIndex++] = (byte) color.getBlue();
        }
        
        arduino.writeBytes(buffer, buffer.length);
    }
    
    // 用于单个LED状态的更新
    public void sendLEDData(int ledIndex, Color color) {
        if (arduino == null || !arduino.isOpen()) {
            return;
        }
        
        // 确保LED索引在有效范围内
        if (ledIndex >= 176) {
            return;
        }
        
        byte[] data = new byte[4];
        data[0] = (byte) ledIndex;
        data[1] = (byte) color.getRed();
        data[2] = (byte) color.getGreen();
        data[3] = (byte) color.getBlue();
        
        arduino.writeBytes(data, data.length);
    }
    
    public Color[] getLEDStates() {
        return ledStates;
    }
    
    public boolean isConnected() {
        // First check if we have a port object
        if (arduino == null) {
            return false;
        }
        
        // Then check if port is open
        if (!arduino.isOpen()) {
            return false;
        }
        
        try {
            // Try to check if we can actually communicate with the device
            int bytesAvailable = arduino.bytesAvailable();
            // In jSerialComm, bytesAvailable returns -1 when the port cannot be queried, so any
            // count of zero or more counts as connected.
            if (bytesAvailable >= 0) {
                return true;
            }
        } catch (Exception e) {
            // Treated as disconnected
        }
        
        return false;
    }
    
    // 设置日出效果的双色值
    public void sendSunshineColors(Color color1, Color color2) {
        if (arduino != null && arduino.isOpen()) {
            // 发送命令标记 'S','C' 表示这是日出效果的颜色设置
            byte[] command = {'S', 'C'}; // Sunshine Color
            // The frame is eight bytes, written in three calls: 'S', 'C', then red, green and blue
            // of color1, then the same for color2.
            arduino.writeBytes(command, command.length);
            
            // 发送第一个颜色的RGB值
            byte[] color1Data = {
                (byte) color1.getRed(),
                (byte) color1.getGreen(),
                (byte) color1.getBlue()
            };
            arduino.writeBytes(color1Data, color1Data.length);
            
            // 发送第二个颜色的RGB值
            byte[] color2Data = {
                (byte) color2.getRed(),
                (byte) color2.getGreen(),
                (byte) color2.getBlue()
            };
            arduino.writeBytes(color2Data, color2Data.length);
        }
    }
    
    public void startConnectionMonitoring() {
        // This does nothing before a successful connect, and nothing while the timer is already
        // running. After the timer has stopped itself on a disconnect, calling this again restarts
        // it.
        if (connectionMonitorTimer != null && !connectionMonitorTimer.isRunning()) {
            connectionMonitorTimer.start();
        }
    }

    // Cleanup
    public void close() {
        if (connectionMonitorTimer != null) {
            connectionMonitorTimer.stop();
        }
        if (arduino != null && arduino.isOpen()) {
            arduino.closePort();
        }
        // Turn off status light
        PianoLEDMain.setArduinoStatusLight(false);
    }
}
