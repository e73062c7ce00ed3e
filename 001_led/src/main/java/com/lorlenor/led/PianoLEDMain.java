package com.lorlenor.led;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.AnyTypePermission;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class PianoLEDMain {
    private static final ImageIcon APP_ICON;
    private static XStream xstream;
    private static PianoController controller;
    
    public static final String APP_NAME = "Piano LED Controller";
    public static final String APP_VERSION = "3.0";
    
    private static final Color BUTTON_BASE_COLOR = new Color(86, 182, 194);
    private static final Color BACKGROUND_COLOR = new Color(40, 44, 52);
    
    private static final int DEFAULT_SLIDER_WIDTH = 100;
    private static final int DEFAULT_SLIDER_HEIGHT = 20;
    private static final int DEFAULT_BRIGHTNESS = 25;
    private static final int REFRESH_DELAY_MS = 100;
    
    /**
     * This value is in milliseconds; 60,000 ms is one minute.
     */
    private static final long RESUME_MIN_AWAY_FOR_STALE_HANDLE_MS = 60_000L;
    /**
     * This value is in milliseconds; 120,000 ms is two minutes.
     */
    private static final int HARDWARE_HEALTH_POLL_MS = 120_000;
    /**
     * This field is volatile so that a write from one thread is visible to reads on others.
     */
    private static volatile long lastWindowDeactivatedMillis;
    /**
     * Only a caller whose compareAndSet from false to true succeeds should proceed, so at most one
     * recovery can run at a time.
     */
    private static final AtomicBoolean hardwareRecoveryInProgress = new AtomicBoolean(false);

    /**
     * Preferences are stored per user under this class's package node, so they persist between
     * runs.
     */
    private static final Preferences prefs = Preferences.userNodeForPackage(PianoLEDMain.class);
    
    private static final String PREF_STRIP = "activeStrip";
    private static final String PREF_KEYBOARD_SIZE = "keyboardSize";
    private static final String PREF_INVERSE_MODE = "inverseMode";
    
    private static JFrame frame;
    private static JButton colorButton;
    private static JToggleButton randomButton;
    private static JToggleButton inverseButton;
    private static JToggleButton velocityButton;
    private static JButton modesButton;
    private static JButton effectsButton;
    
    private static CircularLight midiStatusLight;
    private static CircularLight arduinoStatusLight;
    private static JButton refreshButton;
    
    private static JButton findScalebutton;
    private static JButton findChordbutton;
    
    private static JButton sunshineColor1;
    private static JButton sunshineColor2;
    
    private static JMenuItem rainbowMode;
    private static JMenuItem watermelonMode;
    private static JMenuItem lemonMode;
    private static JMenuItem skyMode;
    private static JMenuItem sunflowerMode;
    private static JMenuItem indiaMode;
    private static JMenuItem nuclearEffect;
    private static JMenuItem boltEffect;
    
    private static JRadioButton strip1Button;
    private static JRadioButton strip2Button;
    private static ButtonGroup stripGroup;
    
    private static JSlider brightnessSlider;
    private static JLabel brightnessLabel;
    
    private static JComboBox<String> keyComboBox;
    private static JComboBox<String> scaleComboBox;
    private static JComboBox<String> rootComboBox;
    private static JComboBox<String> chordComboBox;
    private static JComboBox<String> splitNoteComboBox;
    
    private static JPopupMenu animationMenu;
    private static JMenuItem sunshineMode;
    private static JMenuItem rainMode;
    private static JMenuItem cometMode;
    private static JMenuItem tetrisMode;
    private static JMenuItem auroraMode;
    private static JMenuItem fireMode;
    private static JMenuItem starwarsMode;
    private static JMenuItem heartbeatMode;
    private static JMenuItem coralMode;
    
    private static Map<String, JPanel> splitControlPanels;
    private static Map<String, JPanel> animationControlPanels;
    private static Map<String, JPanel> scaleControlPanels;
    private static Map<String, JPanel> chordControlPanels;
    private static JPanel splitControlsContainer;
    private static JPanel animationControlsContainer;
    private static JPanel scaleControlsContainer;
    private static JPanel chordControlsContainer;
    
    private static JComboBox<String> split2ComboBox = null;
    private static JComboBox<String> split3ComboBox1 = null;
    private static JComboBox<String> split3ComboBox2 = null;
    private static JComboBox<String> split4ComboBox1 = null;
    private static JComboBox<String> split4ComboBox2 = null;
    private static JComboBox<String> split4ComboBox3 = null;
    
    private static JCheckBox backlightModeSwitch = null;
    private static JPanel backlightControlsContainer = null;
    
    private static JCheckBox scaleModeSwitch = null;
    private static JCheckBox multiColorModeSwitch = null;
    private static JPanel scaleModeControlsContainer = null;
    
    private static JCheckBox chordModeSwitch = null;
    private static JPanel chordModeControlsContainer = null;
    
    private static JCheckBox splitModeSwitch = null;
    private static JPanel splitModeControlsContainer = null;
    
    private static JComboBox<String> animationComboBox = null;
    
    static {
        // Set default locale to US
        Locale.setDefault(Locale.US);
        APP_ICON = new ImageIcon(PianoLEDMain.class.getResource("/app_icon.ico"));
    }
    
    // Custom JComponent for circular status lights
    static class CircularLight extends JComponent {
        private static final long serialVersionUID = 1L;
        private Color lightColor;
        private boolean isOn;
        private int diameter;
        
        public CircularLight(int diameter, Color lightColor) {
            this.diameter = diameter;
            this.lightColor = lightColor;
            this.isOn = false;
            // The preferred size adds 4 pixels so the 2-pixel border drawn around the circle on
            // each side fits inside the component.
            setPreferredSize(new Dimension(diameter + 4, diameter + 4));
        }
        
        public void setLightOn(boolean on) {
            this.isOn = on;
            repaint();
        }
        
        public void setLightColor(Color color) {
            this.lightColor = color;
            repaint();
        }
        
        public boolean isOn() {
            return isOn;
        }
        
        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            // Drawing uses a copy of the Graphics object, so the antialiasing hint and colour
            // changes do not leak into later painting. The copy is released by dispose() at the
            // end.
            Graphics2D g2d = (Graphics2D) g.create();
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            
            // Center the circle
            int x = (getWidth() - diameter) / 2;
            int y = (getHeight() - diameter) / 2;
            
            // Draw outer border
            g2d.setColor(Color.DARK_GRAY);
            g2d.fillOval(x - 2, y - 2, diameter + 4, diameter + 4);
            
            // Draw the light
            if (isOn) {
                g2d.setColor(lightColor);
                g2d.fillOval(x, y, diameter, diameter);
                // Draw a glow effect
                g2d.setColor(new Color(lightColor.getRed(), lightColor.getGreen(), lightColor.getBlue(), 100));
                g2d.fillOval(x - 2, y - 2, diameter + 4, diameter + 4);
            } else {
                // Dimmed version
                Color dimmedColor = new Color(
                    Math.max(0, lightColor.getRed() / 4),
                    Math.max(0, lightColor.getGreen() / 4),
                    Math.max(0, lightColor.getBlue() / 4)
                );
                g2d.setColor(dimmedColor);
                g2d.fillOval(x, y, diameter, diameter);
            }
            
            g2d.dispose();
        }
    }
    
    public static void main(String[] args) {
        System.out.println("=== Application Starting ===");
        
        // These properties are set before any AWT or Swing class is used. AWT reads
        // java.awt.headless on first use, so setting it later has no effect.
        System.setProperty("sun.java.command", "Example Piano LED Controller");
        System.setProperty("java.awt.headless", "false");

        // Set default locale to US
        Locale.setDefault(Locale.US);
        
        System.out.println("Initializing XStream...");
        xstream = new XStream();
        xstream.addPermission(AnyTypePermission.ANY);
        xstream.addPermission(AnyTypePermission.ANY);
        
        try {
            System.out.println("Creating PianoController...");
            controller = new PianoController();
            System.out.println("PianoController created, showing MIDI device selector...");
            showMidiDeviceSelector();
        } catch (Exception e) {
            System.err.println("FATAL ERROR in main: " + e.getMessage());
            e.printStackTrace();
            try {
                javax.swing.JOptionPane.showMessageDialog(null, 
                    "Error: " + e.getMessage());
            } catch (Exception dialogEx) {
                System.err.println("Could not show error dialog: " + dialogEx.getMessage());
            }
        }
    }
    
    private static void showMidiDeviceSelector() {
        System.out.println("=== showMidiDeviceSelector() called ===");
        System.out.println("Getting available MIDI devices...");
        MidiDevice.Info[] devices = controller.getAvailableMidiDevices();
        System.out.println("Found " + devices.length + " MIDI devices");
        List<MidiDevice.Info> validDevices = new ArrayList<>();
        
        // Filter to only show valid MIDI input devices (exclude Sequencer, Microsoft and Wavetable devices)
        for (MidiDevice.Info device : devices) {
            try {
                MidiDevice midiDevice = MidiSystem.getMidiDevice(device);
                String deviceName = device.getName();
                // Check if device has transmitters (input capability) and is not a sequencer, Microsoft or wavetable device
                if (midiDevice.getMaxTransmitters() != 0 && 
                    !deviceName.contains("Sequencer") && 
                    !deviceName.contains("Microsoft") &&
                    !deviceName.contains("Wavetable")) {
                    validDevices.add(device);
                }
            } catch (MidiUnavailableException e) {
                // Skip devices that can't be used
            }
        }
        
        System.out.println("Valid MIDI devices: " + validDevices.size());
        
        if (validDevices.isEmpty()) {
            System.err.println("No valid MIDI devices found!");
            javax.swing.JOptionPane.showMessageDialog(null, 
                "MIDI device not connected!", 
                "Connection Error", 
                javax.swing.JOptionPane.ERROR_MESSAGE);
            // With no usable input device the application cannot run, so it exits with status 1
            // after the user dismisses the error.
            System.exit(1);
            return;
        }
        
        // Create a temporary dialog to choose the MIDI device
        System.out.println("Creating MIDI device selection dialog...");
        // This dialog is modal, so setVisible(true) below blocks the calling thread until the
        // dialog is disposed. The connect work therefore has to run on another thread and on the
        // EDT.
        final JDialog dialog = new JDialog((Frame)null, "Select MIDI Device", true);
        final JDialog midiDialog = new JDialog();
        midiDialog.setIconImage(APP_ICON.getImage());
        // Fallback icon, used only if the main icon is missing
        ImageIcon icon = null;
        try {
            icon = new ImageIcon(PianoLEDMain.class.getResource("/app_icon.png"));
        } catch (Exception e) {
            System.err.println("Could not load app_icon.png: " + e.getMessage());
        }
        if (APP_ICON != null) {
            dialog.setIconImage(APP_ICON.getImage());
        } else if (icon != null) {
            dialog.setIconImage(icon.getImage());
        }
        dialog.setLayout(new BorderLayout());
        
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 30, 10, 30));
        
        ButtonGroup group = new ButtonGroup();
        for (MidiDevice.Info device : validDevices) {
            JRadioButton radio = new JRadioButton(device.getName());
            radio.setActionCommand(device.getName());
            group.add(radio);
            panel.add(radio);
            // Selecting the first radio means the group always has a selection once the dialog
            // shows. The list is never empty here, so getSelection() in the Connect handler has
            // something to return.
            if (panel.getComponentCount() == 1) {
                radio.setSelected(true); // Select first device by default
            }
        }
        
        JButton okButton = new JButton("Connect");
        okButton.setPreferredSize(new Dimension(120, 30));
        
        // Loading label (hidden by default with animation)
        final JLabel loadingLabel = new JLabel("Connecting");
        loadingLabel.setForeground(new Color(86, 182, 194));
        loadingLabel.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        loadingLabel.setVisible(false);
        loadingLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        
        // Animation timer for loading dots
        final Timer loadingAnimationTimer = new Timer(500, null);
        // The counter is a one-element array because the lambda can only capture effectively final
        // locals, yet the count must change between ticks.
        final int[] dotCount = {0};
        loadingAnimationTimer.addActionListener(evt -> {
            // The count cycles 0,1,2,3,0. The label reads "Connecting", "Connecting.",
            // "Connecting.." and "Connecting..." and repeats every 2 seconds at 500 ms per tick.
            dotCount[0] = (dotCount[0] + 1) % 4;
            String dots = ".".repeat(dotCount[0]);
            loadingLabel.setText("Connecting" + dots);
        });
        
        okButton.addActionListener(e -> {
            // The name is read on the EDT before the worker starts, so the worker never touches
            // Swing components to learn the choice.
            String selectedName = group.getSelection().getActionCommand();
            
            // Show loading state
            okButton.setEnabled(false);
            loadingLabel.setVisible(true);
            loadingAnimationTimer.start();
            // Repacking makes room for the loading label that just became visible.
            dialog.pack();
            
            // Perform initialization in background thread to avoid blocking EDT
            new Thread(() -> {
                try {
                    // Find the selected device
                    MidiDevice.Info selectedDevice = null;
                    // Devices are matched by display name, so if two devices share a name the
                    // first one in the list wins.
                    for (MidiDevice.Info device : validDevices) {
                        if (device.getName().equals(selectedName)) {
                            selectedDevice = device;
                            break;
                        }
                    }
                    
                    if (selectedDevice != null) {
                        try {
                            // Initialize controller (this can take time and throw exceptions)
                            System.out.println("Initializing controller on background thread...");
                            controller.initialize(selectedDevice);
                            System.out.println("Controller initialized successfully");
                            
                            // If initialization succeeded, create GUI on EDT
                            System.out.println("Scheduling GUI creation on EDT...");
                            // Everything below runs only after initialize returned without
                            // throwing. All Swing work is posted to the EDT because this code is
                            // on the worker thread.
                            SwingUtilities.invokeLater(() -> {
                            try {
                                System.out.println("Running on EDT thread: " + Thread.currentThread().getName());
                                // Close dialog first on EDT
                                if (dialog != null && dialog.isDisplayable()) {
                                    System.out.println("Disposing MIDI dialog...");
                                    dialog.dispose();
                                }
                                
                                // Then create main GUI on EDT
                                System.out.println("Creating main GUI on EDT...");
                                try {
                                createAndShowGUI();
                                System.out.println("Main GUI created successfully on EDT");
                                
                                // Verify frame is visible
                                if (frame != null) {
                                    System.out.println("Frame is visible: " + frame.isVisible() + ", displayable: " + frame.isDisplayable());
                                    if (!frame.isVisible()) {
                                        System.out.println("WARNING: Frame is not visible, forcing visibility...");
                                        frame.setVisible(true);
                                        frame.toFront();
                                    }
                                } else {
                                    System.err.println("ERROR: Frame is null after createAndShowGUI()!");
                                }
                                } catch (Exception guiCreateEx) {
                                        System.err.println("CRITICAL: Failed to create GUI: " + guiCreateEx.getMessage());
                                    guiCreateEx.printStackTrace();
                                    try {
                                    JOptionPane.showMessageDialog(null, 
                                        "Failed to create GUI: " + guiCreateEx.getMessage() + "\n\nPlease check the console for details.",
                                        "Critical Error", JOptionPane.ERROR_MESSAGE);
                                        } catch (Exception dialogEx) {
                                        System.err.println("Could not show error dialog: " + dialogEx.getMessage());
                                    }
                                    // Re-throw to the outer handler
                                        throw guiCreateEx;
                                }
                                
                                // Apply current slider settings to controller
                                if (brightnessSlider != null) {
                                    int currentBrightness = brightnessSlider.getValue();
                                    controller.setBrightness(currentBrightness);
                                }
                                
                                // Set initial status light states
                                setArduinoStatusLight(controller.isArduinoConnected());
                                // MIDI is known to be connected here because initialize succeeded.
                                // The Arduino light is taken from the controller, since that link
                                // may be absent.
                                setMidiStatusLight(true); // MIDI is connected at this point
                                
                                // Start periodic Arduino connection monitoring
                                controller.startArduinoConnectionMonitoring();
                                
                                // Update refresh button visibility after a short delay
                                Timer delayTimer = new Timer(REFRESH_DELAY_MS, actionEvent -> {
                                    updateRefreshButtonVisibility();
                                });
                                delayTimer.setRepeats(false);
                                delayTimer.start();
                            } catch (Exception guiEx) {
                                guiEx.printStackTrace();
                                javax.swing.JOptionPane.showMessageDialog(null, 
                                    "Error creating GUI: " + guiEx.getMessage() + "\n\nStack trace: " + 
                                    java.util.Arrays.toString(guiEx.getStackTrace()),
                                    "Error", javax.swing.JOptionPane.ERROR_MESSAGE);
                            }
                        });
                        } catch (Exception initEx) {
                            // Controller initialization failed - throw to outer catch
                            throw initEx;
                        }
                    }
                } catch (MidiUnavailableException ex) {
                        // Show error message dialog for MIDI device not connected
                    SwingUtilities.invokeLater(() -> {
                            // Stop animation and reset UI
                            loadingAnimationTimer.stop();
                            okButton.setEnabled(true);
                            loadingLabel.setVisible(false);
                            dialog.pack();
                            
                            javax.swing.JOptionPane.showMessageDialog(dialog,
                                "MIDI device not connected!",
                                "Connection Error", javax.swing.JOptionPane.ERROR_MESSAGE);
                        });
                    } catch (RuntimeException ex) {
                        // Handle Arduino/Circuit Box connection errors
                        SwingUtilities.invokeLater(() -> {
                            // Stop animation and reset UI
                            loadingAnimationTimer.stop();
                            okButton.setEnabled(true);
                            loadingLabel.setVisible(false);
                            dialog.pack();
                            
                            // Errors are routed by substring of the exception message. If the
                            // controller changes the wording of "Circuit box" or "MIDI device",
                            // those errors fall through to the generic dialog.
                            if (ex.getMessage() != null && ex.getMessage().contains("Circuit box")) {
                                String errorMsg = "Circuit box (Arduino) could not be connected!\n\n" +
                                    "Please check:\n" +
                                    "• USB cable is properly connected\n" +
                                    "• Circuit box is powered on\n" +
                                    "• USB drivers are installed\n" +
                                    "• No other application is using the port\n" +
                                    "• Try unplugging and replugging the USB cable\n\n" +
                                    "Check the console for detailed port scan information.";
                                javax.swing.JOptionPane.showMessageDialog(dialog, 
                                    errorMsg, 
                                    "Connection Error", 
                                    javax.swing.JOptionPane.ERROR_MESSAGE);
                                
                                // Set Arduino status light to false when connection fails
                                setArduinoStatusLight(false);
                            } else if (ex.getMessage() != null && ex.getMessage().contains("MIDI device")) {
                                javax.swing.JOptionPane.showMessageDialog(dialog, 
                                    "MIDI device not connected!", 
                                    "Connection Error", 
                                    javax.swing.JOptionPane.ERROR_MESSAGE);
                        } else {
                                javax.swing.JOptionPane.showMessageDialog(dialog,
                                    ex.getMessage() != null ? ex.getMessage() : "Unknown error occurred",
                                    "Connection Error", javax.swing.JOptionPane.ERROR_MESSAGE);
                            }
                        });
                        } catch (Exception ex) {
                    // Catch any other unexpected exceptions
                            ex.printStackTrace();
                    SwingUtilities.invokeLater(() -> {
                        // Stop animation and reset UI
                        loadingAnimationTimer.stop();
                        okButton.setEnabled(true);
                        loadingLabel.setVisible(false);
                        dialog.pack();
                        
                        String errorMsg = ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName();
                        javax.swing.JOptionPane.showMessageDialog(dialog, 
                            "Unexpected error: " + errorMsg + "\n\nPlease check the console for details.", 
                            "Error", 
                            javax.swing.JOptionPane.ERROR_MESSAGE);
                    });
                }
            }).start();
        });
        
        panel.add(Box.createVerticalStrut(10));
        panel.add(okButton);
        panel.add(Box.createVerticalStrut(5));
        panel.add(loadingLabel);
        
        dialog.add(panel, BorderLayout.CENTER);
        dialog.pack();
        dialog.setLocationRelativeTo(null);
        // Closing the window by hand only disposes it. setVisible then returns, main ends without
        // building the GUI, and nothing calls System.exit on that path.
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        
        System.out.println("Showing MIDI device selection dialog...");
        // Show dialog and wait for it to be closed
        // The dialog will be closed programmatically after GUI is created
        dialog.setVisible(true);
        System.out.println("MIDI device selection dialog closed");
    }

    private static void saveStripPreference(int strip) {
        prefs.putInt(PREF_STRIP, strip);
    }
    
    private static int loadStripPreference() {
        // The default is strip 1 when nothing has been saved yet.
        return prefs.getInt(PREF_STRIP, 1);
    }
    
    private static void saveKeyboardSizePreference(int keys) {
        prefs.putInt(PREF_KEYBOARD_SIZE, keys);
    }
    
    private static int loadKeyboardSizePreference() {
        // The default is a 61-key keyboard when no size has been saved.
        return prefs.getInt(PREF_KEYBOARD_SIZE, 61);
    }
    
    private static void saveInverseModePreference(boolean inverse) {
        prefs.putBoolean(PREF_INVERSE_MODE, inverse);
    }
    
    private static boolean loadInverseModePreference() {
        // Inverse mode is off until the user has saved a preference.
        return prefs.getBoolean(PREF_INVERSE_MODE, false);
    }

}
