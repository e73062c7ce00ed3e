package com.lorlenor.led;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.AnyTypePermission;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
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

/**
 * Entry point and main window for the LED controller. All fields are static, so there is only ever
 * one window and one controller per process.
 */
public class PianoLEDMain {

    // Use US locale from class initialization on
    static {
        // This runs when the class is loaded, before main() and before any static field that
        // formats numbers or text is set up, so the default locale is already US by then.
        Locale.setDefault(Locale.US);
    }

    private static final ImageIcon APP_ICON = new ImageIcon(PianoLEDMain.class.getResource("/app_icon.ico"));
    private static XStream xstream;
    // Application controller
    private static PianoController controller;
    public static final String APP_NAME = "Piano LED Controller";
    public static final String APP_VERSION = "2.4.0";

    // Consistent color for all buttons - teal/cyan theme
    private static final Color BUTTON_BASE_COLOR = new Color(86, 182, 194);

    // Background color
    private static final Color BACKGROUND_COLOR = new Color(40, 44, 52);

    // Slider dimensions
    private static final int DEFAULT_SLIDER_WIDTH = 100;
    private static final int DEFAULT_SLIDER_HEIGHT = 20;

    // Default values
    private static final int DEFAULT_BRIGHTNESS = 25;

    // Refresh button delay
    private static final int REFRESH_DELAY_MS = 100;

    // Preferences storage
    private static final Preferences prefs = Preferences.userNodeForPackage(PianoLEDMain.class);
    private static final String PREF_STRIP = "activeStrip";
    private static final String PREF_KEYBOARD_SIZE = "keyboardSize";

    // CircularLight for status indicators
    static class CircularLight extends JComponent {
        private static final long serialVersionUID = 1L;
        private Color lightColor;
        private boolean isOn;
        private int diameter;

        public CircularLight(int diameter, Color lightColor) {
            this.diameter = diameter;
            this.lightColor = lightColor;
            this.isOn = false;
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
            Graphics2D g2d = (Graphics2D) g.create();
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            int x = (getWidth() - diameter) / 2;
            int y = (getHeight() - diameter) / 2;

            // Draw outer ring (border)
            g2d.setColor(Color.DARK_GRAY);
            g2d.fillOval(x - 2, y - 2, diameter + 4, diameter + 4);

            // Draw inner circle (the actual light)
            if (isOn) {
                // When ON: brighter color with glow effect
                g2d.setColor(lightColor);
                g2d.fillOval(x, y, diameter, diameter);

                // Subtle glow
                g2d.setColor(new Color(lightColor.getRed(), lightColor.getGreen(), lightColor.getBlue(), 100));
                g2d.fillOval(x - 2, y - 2, diameter + 4, diameter + 4);
            } else {
                // When OFF: dimmed version of the color
                Color dimmedColor = new Color(
                        Math.max(0, lightColor.getRed() / 4),
                        Math.max(0, lightColor.getGreen() / 4),
                        Math.max(0, lightColor.getBlue() / 4));
                g2d.setColor(dimmedColor);
                g2d.fillOval(x, y, diameter, diameter);
            }

            g2d.dispose();
        }
    }

    // Main window components
    private static JFrame frame;

    // Buttons
    private static JButton colorButton;
    private static JToggleButton randomButton;
    private static JToggleButton inverseButton;
    private static JToggleButton velocityButton;
    private static JButton modesButton; // Unified modes menu button
    private static JButton effectsButton; // Effects menu button

    // Status lights
    private static CircularLight midiStatusLight;
    private static CircularLight arduinoStatusLight;

    // Refresh button
    private static JButton refreshButton;
    private static JButton findScalebutton;
    private static JButton findChordbutton;

    // Sunshine mode color sticker buttons
    private static JButton sunshineColor1;
    private static JButton sunshineColor2;

    // Modes menu items
    private static JMenuItem rainbowMode;
    private static JMenuItem watermelonMode;
    private static JMenuItem lemonMode;
    private static JMenuItem skyMode;
    private static JMenuItem sunflowerMode;
    private static JMenuItem indiaMode;

    // Effects menu items
    private static JMenuItem nuclearEffect;
    private static JMenuItem boltEffect;

    // Radio buttons for strip selection
    private static JRadioButton strip1Button;
    private static JRadioButton strip2Button;
    private static ButtonGroup stripGroup;

    // Brightness slider
    private static JSlider brightnessSlider;
    private static JLabel brightnessLabel;

    // Key selection dropdowns
    private static JComboBox<String> keyComboBox;
    private static JComboBox<String> scaleComboBox; // For Scale mode scale selection
    private static JComboBox<String> rootComboBox;
    private static JComboBox<String> chordComboBox;
    private static JComboBox<String> splitNoteComboBox; // For Split mode split note selection

    // Animation modes popup menu (triggered by button)
    private static JPopupMenu animationMenu;

    // Animation menu items
    private static JMenuItem sunshineMode;
    private static JMenuItem rainMode;
    private static JMenuItem cometMode;
    private static JMenuItem tetrisMode;
    private static JMenuItem auroraMode;
    private static JMenuItem fireMode;
    private static JMenuItem starwarsMode;
    private static JMenuItem heartbeatMode;
    private static JMenuItem coralMode;

    // Mode control panels (containers for mode-specific controls)
    private static Map<String, JPanel> splitControlPanels;
    private static Map<String, JPanel> animationControlPanels;
    private static Map<String, JPanel> scaleControlPanels;
    private static Map<String, JPanel> chordControlPanels;
    private static JPanel splitControlsContainer;
    private static JPanel animationControlsContainer;
    private static JPanel scaleControlsContainer;
    private static JPanel chordControlsContainer;

    // Split mode note selection dropdowns
    private static JComboBox<String> split2ComboBox; // Mode 2 note selection

    private static JComboBox<String> split3ComboBox1; // Mode 3 - first note selection

    private static JComboBox<String> split3ComboBox2; // Mode 3 - second note selection

    private static JComboBox<String> split4ComboBox1; // Mode 4 - first note selection

    private static JComboBox<String> split4ComboBox2; // Mode 4 - second note selection

    private static JComboBox<String> split4ComboBox3; // Mode 4 - third note selection

    // Backlight Mode (checkbox and controls container)
    private static JCheckBox backlightModeSwitch;
    private static JPanel backlightControlsContainer;

    // Scale Mode (checkbox and controls container)
    private static JCheckBox scaleModeSwitch;
    private static JPanel scaleModeControlsContainer;

    // Chord Mode (checkbox and controls container)
    private static JCheckBox chordModeSwitch;
    private static JPanel chordModeControlsContainer;

    // Split Mode (checkbox and controls container)
    private static JCheckBox splitModeSwitch;
    private static JPanel splitModeControlsContainer;

    // Animation selector
    private static JComboBox<String> animationComboBox;

    /**
     * Startup order matters here. The controller must exist before showMidiDeviceSelector(),
     * because that method asks it for the device list. The modal dialog then blocks this thread
     * until it is disposed.
     */
    public static void main(String[] args) {
        System.out.println("=== Application Starting ===");

        System.setProperty("sun.java.command", "Acme Piano LED Controller");

        // Force headless mode to false
        System.setProperty("java.awt.headless", "false");

        // Use US locale
        Locale.setDefault(Locale.US);

        System.out.println("Initializing XStream...");
        xstream = new XStream();
        xstream.addPermission(AnyTypePermission.ANY);
        xstream.addPermission(AnyTypePermission.ANY);

        // Any exception thrown while building the controller or the dialog ends up here. main()
        // logs it, tries a plain message dialog, and then returns without exiting the process.
        try {
            System.out.println("Creating PianoController...");
            // Create the controller (which initializes everything)
            controller = new PianoController();
            System.out.println("PianoController created, showing MIDI device selector...");

            // Show MIDI device selection dialog (blocking)
            showMidiDeviceSelector();
        } catch (Exception e) {
            System.err.println("FATAL ERROR in main: " + e.getMessage());
            e.printStackTrace();
            // The error dialog can fail too, for example when no display is available, so it has
            // its own guard. That way the original error is still logged and never hidden by the
            // second one.
            try {
                JOptionPane.showMessageDialog(null, "Error: " + e.getMessage());
            } catch (Exception dialogEx) {
                System.err.println("Could not show error dialog: " + dialogEx.getMessage());
            }
        }
    }

    /**
     * Shows dialog to select MIDI device
     * Halts execution until the dialog is closed
     */
    private static void showMidiDeviceSelector() {
        System.out.println("=== showMidiDeviceSelector() called ===");
        // Get list of available MIDI devices
        System.out.println("Getting available MIDI devices...");
        MidiDevice.Info[] devices = controller.getAvailableMidiDevices();
        System.out.println("Found " + devices.length + " MIDI devices");

        // Filter to only show devices that can be used (have transmitters)
        List<MidiDevice.Info> validDevices = new ArrayList<>();
        // A device is kept only if it can supply at least one transmitter (getMaxTransmitters() of
        // -1 means unlimited, so it passes the != 0 test) and its name matches none of the
        // excluded substrings. The match is case-sensitive.
        for (MidiDevice.Info device : devices) {
            try {
                MidiDevice midi = MidiSystem.getMidiDevice(device);
                // Check if device has transmitter capability (can send MIDI to us)
                if (midi.getMaxTransmitters() != 0) {
                    // Filter out sequencers and synthesizers (we only want input devices)
                    if (!device.getName().contains("Sequencer") &&
                            !device.getName().contains("Microsoft") &&
                            !device.getName().contains("Wavetable")) {
                        validDevices.add(device);
                    }
                }
            } catch (MidiUnavailableException e) {
                // Skip devices that can't be queried
            }
        }

        System.out.println("Valid MIDI devices: " + validDevices.size());
        // The radio-button loop below needs at least one entry. Without one, no button is ever
        // selected and group.getSelection() would return null when Connect is pressed.
        if (validDevices.isEmpty()) {
            System.err.println("No valid MIDI devices found!");
            JOptionPane.showMessageDialog(null,
                    "MIDI device not connected!",
                    "Connection Error",
                    JOptionPane.ERROR_MESSAGE);
            System.exit(1);
            return;
        }

        // Create modal dialog
        System.out.println("Creating MIDI device selection dialog...");
        // This is the dialog that is actually shown and disposed. Passing a null owner with
        // modal=true makes setVisible(true) block the caller until dispose() runs.
        JDialog dialog = new JDialog((Frame) null, "Select MIDI Device", true);

        JDialog midiDialog = new JDialog();
        midiDialog.setIconImage(APP_ICON.getImage());
        
        ImageIcon icon = null;
        try {
            icon = new ImageIcon(PianoLEDMain.class.getResource("/app_icon.png"));
        } catch (Exception e) {
            System.err.println("Could not load app_icon.png: " + e.getMessage());
        }
        
        // Prefer the .ico icon, fall back to the .png one
        if (APP_ICON != null) {
            dialog.setIconImage(APP_ICON.getImage());
        } else if (icon != null) {
            dialog.setIconImage(icon.getImage());
        }
        dialog.setLayout(new BorderLayout());

        // Create panel with radio buttons for each device
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 30, 10, 30));

        // Radio buttons carry the device name as their action command. The Connect handler looks
        // the device up by name again, so if two devices share a name, the first match in
        // validDevices wins.
        ButtonGroup group = new ButtonGroup();
        for (MidiDevice.Info device : validDevices) {
            JRadioButton radio = new JRadioButton(device.getName());
            radio.setActionCommand(device.getName());
            group.add(radio);
            panel.add(radio);
            // Select first device by default
            if (panel.getComponentCount() == 1) {
                radio.setSelected(true);
            }
        }

        // Connect button
        JButton okButton = new JButton("Connect");
        okButton.setPreferredSize(new Dimension(120, 30));

        // Create loading UI elements
        JLabel loadingLabel = new JLabel("Connecting");
        loadingLabel.setForeground(new Color(86, 182, 194)); // Same color as buttons
        loadingLabel.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        loadingLabel.setVisible(false);
        loadingLabel.setAlignmentX(0.5f);

        // Animation timer for loading text (adds dots: Connecting -> Connecting. ->
        // Connecting.. -> Connecting...)
        Timer loadingAnimationTimer = new Timer(500, null);
        // A one-element array is used because a lambda can only capture effectively final locals,
        // but the counter must change on every tick. It cycles 0, 1, 2, 3, 0, giving "Connecting"
        // with 0 to 3 dots every 500 ms.
        final int[] dotCount = { 0 };
        loadingAnimationTimer.addActionListener(evt -> {
            dotCount[0] = (dotCount[0] + 1) % 4; // Cycle through 0, 1, 2, 3
            String dots = ".".repeat(dotCount[0]);
            loadingLabel.setText("Connecting" + dots);
        });

        // Runs on the EDT. The button is disabled first so a second click cannot start a parallel
        // connection while one is in progress. Every failure path below re-enables it.
        okButton.addActionListener(e -> {
            // The selected name is read here on the EDT, before the worker thread starts, because
            // Swing components should not be read from other threads.
            String selectedName = group.getSelection().getActionCommand();

            // Show loading animation
            okButton.setEnabled(false);
            loadingLabel.setVisible(true);
            loadingAnimationTimer.start();

            // Re-layout dialog to show the loading label
            dialog.pack();

            // Run initialization in background thread to prevent GUI from hanging
            new Thread(() -> {
                try {
                    // Find the selected device
                    MidiDevice.Info selectedDevice = null;
                    for (MidiDevice.Info device : validDevices) {
                        if (device.getName().equals(selectedName)) {
                            selectedDevice = device;
                            break;
                        }
                    }

                    // If no device matches the name, nothing happens and the thread just ends. In
                    // that case the button stays disabled and the animation keeps running.
                    if (selectedDevice != null) {
                        try {
                            // Initialize controller on background thread (may block)
                            System.out.println("Initializing controller on background thread...");
                            // This must succeed before any GUI is built. If it throws, control
                            // jumps to the catch blocks below, which run on the EDT and restore
                            // the dialog so the user can retry.
                            controller.initialize(selectedDevice);
                            System.out.println("Controller initialized successfully");

                            System.out.println("Scheduling GUI creation on EDT...");
                            // Move ALL GUI operations to EDT (Swing's Event Dispatch Thread)
                            SwingUtilities.invokeLater(() -> {
                                try {
                                    System.out.println("Running on EDT thread: " + Thread.currentThread().getName());

                                    // Close dialog on EDT
                                    if (dialog != null && dialog.isDisplayable()) {
                                        System.out.println("Disposing MIDI dialog...");
                                        // Disposing the modal dialog releases the setVisible(true)
                                        // call that is blocking in showMidiDeviceSelector().
                                        dialog.dispose();
                                    }

                                    // Create and show main GUI on EDT (all Swing operations must be on EDT)
                                    System.out.println("Creating main GUI on EDT...");
                                    try {
                                        createAndShowGUI();
                                        System.out.println("Main GUI created successfully on EDT");

                                        // Verify frame is visible
                                        if (frame != null) {
                                            System.out.println("Frame is visible: " + frame.isVisible()
                                                    + ", displayable: " + frame.isDisplayable());
                                            if (!frame.isVisible()) {
                                                System.out
                                                        .println("WARNING: Frame is not visible, forcing visibility...");
                                                frame.setVisible(true);
                                                frame.toFront();
                                            }
                                        } else {
                                            System.err.println("ERROR: Frame is null after createAndShowGUI()!");
                                        }
                                    } catch (Exception guiCreateEx) {
                                        System.err.println(
                                                "CRITICAL: Failed to create GUI: " + guiCreateEx.getMessage());
                                        guiCreateEx.printStackTrace();
                                        try {
                                            JOptionPane.showMessageDialog(null,
                                                    "Failed to create GUI: " + guiCreateEx.getMessage()
                                                            + "\n\nPlease check the console for details.",
                                                    "Critical Error", JOptionPane.ERROR_MESSAGE);
                                        } catch (Exception dialogEx) {
                                            System.err.println(
                                                    "Could not show error dialog: " + dialogEx.getMessage());
                                        }
                                        // The exception is rethrown so that the outer handler also
                                        // reports it, and so that the brightness, status-light and
                                        // monitoring steps below are skipped when there is no GUI.
                                        throw guiCreateEx; // Re-throw to be caught by outer catch
                                    }

                                    // NOW send initial brightness AFTER GUI is ready
                                    if (brightnessSlider != null) {
                                        int currentBrightness = brightnessSlider.getValue();
                                        controller.setBrightness(currentBrightness);
                                    }

                                    // Update Arduino status light from the actual connection state
                                    setArduinoStatusLight(controller.isArduinoConnected());

                                    // Update MIDI status light (should be on after successful initialization)
                                    setMidiStatusLight(true);

                                    // Start periodic Arduino connection monitoring
                                    controller.startArduinoConnectionMonitoring();

                                    // Now it's safe to call updateRefreshButtonVisibility()
                                    Timer delayTimer = new Timer(REFRESH_DELAY_MS,
                                            event -> {
                                                updateRefreshButtonVisibility();
                                            });
                                    delayTimer.setRepeats(false);
                                    delayTimer.start();

                                } catch (Exception guiEx) {
                                    guiEx.printStackTrace();
                                    JOptionPane.showMessageDialog(null,
                                            "Error creating GUI: " + guiEx.getMessage()
                                                    + "\n\nStack trace: "
                                                    + Arrays.toString(guiEx.getStackTrace()),
                                            "Error", JOptionPane.ERROR_MESSAGE);
                                }
                            });
                        } catch (Exception initEx) {
                            // Re-throw to be caught by outer catch blocks
                            throw initEx;
                        }
                    }
                } catch (MidiUnavailableException ex) {
                    SwingUtilities.invokeLater(() -> {
                        loadingAnimationTimer.stop();
                        okButton.setEnabled(true);
                        loadingLabel.setVisible(false);
                        dialog.pack();
                        JOptionPane.showMessageDialog(dialog,
                                "MIDI device not connected!",
                                "Connection Error",
                                JOptionPane.ERROR_MESSAGE);
                    });
                } catch (RuntimeException ex) {
                    // Check if it's Arduino connection error
                    SwingUtilities.invokeLater(() -> {
                        loadingAnimationTimer.stop();
                        okButton.setEnabled(true);
                        loadingLabel.setVisible(false);
                        dialog.pack();
                        // The message is chosen by substring match on the exception text. Changing
                        // the wording of the controller's messages ("Circuit box", "MIDI device")
                        // changes which dialog the user sees.
                        if (ex.getMessage() != null && ex.getMessage().contains("Circuit box")) {
                            String errorMsg = "Circuit box (Arduino) could not be connected!\n\n" +
                                    "Please check:\n" +
                                    "\u2022 USB cable is properly connected\n" +
                                    "\u2022 Circuit box is powered on\n" +
                                    "\u2022 USB drivers are installed\n" +
                                    "\u2022 No other application is using the port\n" +
                                    "\u2022 Try unplugging and replugging the USB cable\n\n" +
                                    "Check the console for detailed port scan information.";
                            JOptionPane.showMessageDialog(dialog,
                                    errorMsg,
                                    "Connection Error",
                                    JOptionPane.ERROR_MESSAGE);
                            // Turn Arduino status light off
                            setArduinoStatusLight(false);
                        } else if (ex.getMessage() != null && ex.getMessage().contains("MIDI device")) {
                            // MIDI device error
                            JOptionPane.showMessageDialog(dialog,
                                    "MIDI device not connected!",
                                    "Connection Error",
                                    JOptionPane.ERROR_MESSAGE);
                        } else {
                            JOptionPane.showMessageDialog(dialog,
                                    ex.getMessage() != null ? ex.getMessage() : "Unknown error occurred",
                                    "Connection Error",
                                    JOptionPane.ERROR_MESSAGE);
                        }
                    });
                } catch (Exception ex) {
                    // Catch any other unexpected exceptions
                    ex.printStackTrace();
                    SwingUtilities.invokeLater(() -> {
                        loadingAnimationTimer.stop();
                        okButton.setEnabled(true);
                        loadingLabel.setVisible(false);
                        dialog.pack();
                        String errorMsg = ex.getMessage() != null ? ex.getMessage()
                                : ex.getClass().getSimpleName();
                        JOptionPane.showMessageDialog(dialog,
                                "Unexpected error: " + errorMsg + "\n\nPlease check the console for details.",
                                "Error",
                                JOptionPane.ERROR_MESSAGE);
                    });
                }
            }).start();
        });

        // Add some spacing between radio buttons and button
        panel.add(Box.createVerticalStrut(10));
        panel.add(okButton);
        panel.add(Box.createVerticalStrut(5));
        panel.add(loadingLabel);

        dialog.add(panel, BorderLayout.CENTER);

        // pack() has to come before setLocationRelativeTo(null), so that the final size is used
        // when the dialog is centred on screen.
        dialog.pack();
        dialog.setLocationRelativeTo(null);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        // Show dialog and wait (blocking)
        System.out.println("Showing MIDI device selection dialog...");
        // Blocks until the dialog is disposed, either by a successful connect or by closing it. If
        // the user closes it, main() returns with no main window.
        dialog.setVisible(true);
        System.out.println("MIDI device selection dialog closed");
    }

    /**
     * Saves the selected strip preference
     */
    private static void saveStripPreference(int strip) {
        prefs.putInt(PREF_STRIP, strip);
    }

    /**
     * Loads the saved strip preference
     * Default is strip 1 if no preference is saved
     */
    private static int loadStripPreference() {
        return prefs.getInt(PREF_STRIP, 1);
    }

    /**
     * Saves the keyboard size preference
     */
    private static void saveKeyboardSizePreference(int size) {
        prefs.putInt(PREF_KEYBOARD_SIZE, size);
    }

    /**
     * Loads the saved keyboard size preference
     * Default is 61 if no preference is saved
     */
    private static int loadKeyboardSizePreference() {
        return prefs.getInt(PREF_KEYBOARD_SIZE, 61);
    }

    /**
     * Gets the current keyboard size from the controller
     */
    private static int getCurrentKeyboardSize() {
        if (controller != null) {
            return controller.getKeyboardSize();
        }
        // Fallback based on strip selection
        if (strip1Button != null && strip1Button.isSelected()) {
            return 61;
        } else if (strip2Button != null && strip2Button.isSelected()) {
            return 76;
        }
        return 88; // Default fallback
    }

    /**
     * Updates note lists in all panels when keyboard size changes
     */
    private static void updateNoteListsInAllPanels(int keyboardSize) {
        // Root always gets the full list of keys
        updateRootComboBox(rootComboBox);

        // Update Split mode note selection
        if (splitNoteComboBox != null) {
            updateNoteListForComboBox(splitNoteComboBox, keyboardSize);
        }

        // Update Split mode dropdowns (split2ComboBox, split3ComboBox1,
        // split3ComboBox2, split4ComboBox1, split4ComboBox2, split4ComboBox3)
        updateSplitDropdowns(keyboardSize);
    }

    /**
     * Updates all Split mode dropdowns with the new keyboard size
     */
    private static void updateSplitDropdowns(int keyboardSize) {
        if (split2ComboBox != null) {
            updateNoteListForComboBox(split2ComboBox, keyboardSize);
        }
        if (split3ComboBox1 != null) {
            updateNoteListForComboBox(split3ComboBox1, keyboardSize);
        }
        if (split3ComboBox2 != null) {
            updateNoteListForComboBox(split3ComboBox2, keyboardSize);
        }
        if (split4ComboBox1 != null) {
            updateNoteListForComboBox(split4ComboBox1, keyboardSize);
        }
        if (split4ComboBox2 != null) {
            updateNoteListForComboBox(split4ComboBox2, keyboardSize);
        }
        if (split4ComboBox3 != null) {
            updateNoteListForComboBox(split4ComboBox3, keyboardSize);
        }
    }

    /**
     * Updates a note list combo box based on keyboard size
     */
    private static void updateNoteListForComboBox(JComboBox<String> comboBox, int keyboardSize) {
        comboBox.removeAllItems();
        String[] noteNames = { "C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B" };

        // Calculate range based on keyboard size
        int startOctave, endOctave, startNoteIndex;
        switch (keyboardSize) {
            case 61:
                startOctave = 2;
                endOctave = 6;
                startNoteIndex = 0;
                break;
            case 76:
                startOctave = 1;
                endOctave = 7;
                startNoteIndex = 4; // E
                break;
            case 88:
                startOctave = 0;
                endOctave = 8;
                startNoteIndex = 9; // A
                break;
            default:
                startOctave = 2;
                endOctave = 6;
                startNoteIndex = 0;
                break;
        }

        // Add all notes for the calculated octave range
        for (int octave = startOctave; octave <= endOctave; octave++) {
            for (int noteIndex = 0; noteIndex < 12; noteIndex++) {
                // Skip notes before startNoteIndex in the starting octave
                if (octave == startOctave && noteIndex < startNoteIndex) {
                    continue;
                }
                String noteName = noteNames[noteIndex];
                String fullNoteName = noteName + octave;
                comboBox.addItem(fullNoteName);
            }
        }
    }

    /**
     * Updates Root combo box - always shows all keys (C through B) regardless of
     * keyboard size
     * Root only needs note names without octaves, so we show all 12 keys
     */
    private static void updateRootComboBox(JComboBox<String> comboBox) {
        comboBox.removeAllItems();
        String[] allNotes = { "C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B" };
        for (String note : allNotes) {
            comboBox.addItem(note);
        }
        // Set selection to null (empty)
        comboBox.setSelectedIndex(-1);
    }

    /**
     * Updates a note list combo box, filtering out notes before or equal to a given
     * note
     */
    private static void updateNoteListForComboBoxAbove(JComboBox<String> comboBox, int keyboardSize,
            String aboveNote) {
        comboBox.removeAllItems();
        String[] noteNames = { "C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B" };

        // Calculate range based on keyboard size
        int startOctave, endOctave, startNoteIndex;
        switch (keyboardSize) {
            case 61:
                startOctave = 2;
                endOctave = 6;
                startNoteIndex = 0;
                break;
            case 76:
                startOctave = 1;
                endOctave = 7;
                startNoteIndex = 4;
                break;
            case 88:
                startOctave = 0;
                endOctave = 8;
                startNoteIndex = 9;
                break;
            default:
                startOctave = 2;
                endOctave = 6;
                startNoteIndex = 0;
                break;
        }

        // Parse the aboveNote to get its note name and octave
        int aboveOctave = -1;
        int aboveNoteIndex = -1;
        // The first note name that aboveNote starts with is taken, checking in the order of
        // noteNames. The octave is the run of trailing digits, so "E3" gives index 4 and octave 3.
        for (int i = 0; i < noteNames.length; i++) {
            if (aboveNote.startsWith(noteNames[i])) {
                aboveNoteIndex = i;
                // Parse octave number from the rest of the string
                String octaveStr = aboveNote.substring(noteNames[i].length());
                // Collect the trailing digits for the octave
                StringBuilder octaveBuilder = new StringBuilder();
                for (int j = octaveStr.length() - 1; j >= 0; j--) {
                    char c = octaveStr.charAt(j);
                    if (Character.isDigit(c)) {
                        octaveBuilder.insert(0, c);
                    } else {
                        break;
                    }
                }
                if (octaveBuilder.length() > 0) {
                    aboveOctave = Integer.parseInt(octaveBuilder.toString());
                }
                break;
            }
        }

        // If no name prefix or no trailing digits are found, the full list is shown instead of an
        // empty one.
        if (aboveOctave == -1 || aboveNoteIndex == -1) {
            // If parsing fails, show all notes
            updateNoteListForComboBox(comboBox, keyboardSize);
            return;
        }

        // Add all notes for the calculated octave range, but only above the given note
        for (int octave = startOctave; octave <= endOctave; octave++) {
            for (int noteIndex = 0; noteIndex < 12; noteIndex++) {
                // Skip notes at or before the aboveNote
                if (octave < aboveOctave || (octave == aboveOctave && noteIndex <= aboveNoteIndex)) {
                    continue;
                }
                // Skip notes before startNoteIndex in the starting octave
                if (octave == startOctave && noteIndex < startNoteIndex) {
                    continue;
                }
                String noteName = noteNames[noteIndex];
                String fullNoteName = noteName + octave;
                comboBox.addItem(fullNoteName);
            }
        }
    }
}
