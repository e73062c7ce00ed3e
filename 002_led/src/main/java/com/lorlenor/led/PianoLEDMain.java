/*
 * Desktop front end that lights LEDs along a piano keyboard from MIDI input. main builds a
 * PianoController, then blocks in a modal dialog where the user picks a MIDI input; Connect starts
 * the controller on a worker thread and then builds the tabbed window on the event dispatch
 * thread. Almost every widget lives in a static field, so initializeComponents must run before the
 * create*Panel builders, which wire those same fields to controller calls. A tab-change listener
 * turns off the Backlight, Scale, Chord, Split and Animations state whenever the user leaves the
 * tab that owns it.
 */
package com.lorlenor.led;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.AnyTypePermission;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Taskbar;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.prefs.Preferences;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * Every field and method is static. The window, its widgets and the controller are shared through
 * these fields, so a listener built in one panel method can reach widgets that another method
 * created, as long as that method has already run.
 */
public class PianoLEDMain {

    // Use US locale from class initialization on
    static {
        // Runs when the class loads, before main and before the static field initialisers declared
        // after it, because static initialisers run in source order. It makes text and number
        // formatting follow US rules for the whole program; main sets the same default a second
        // time.
        Locale.setDefault(Locale.US);
    }

    /**
     * Read from the classpath root while the class initialises. The device-selection dialog uses
     * it as its window icon, and the main frame loads a separate PNG instead.
     */
    private static final ImageIcon APP_ICON = new ImageIcon(PianoLEDMain.class.getResource("/app_icon.ico"));
    /**
     * Created and given its permissions in main, before the controller is constructed.
     */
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
    /**
     * Width and height used as the preferred size of most per-mode sliders, so the sliders in the
     * GridBagLayout cards line up at the same size.
     */
    private static final int DEFAULT_SLIDER_HEIGHT = 20;

    // Default values
    private static final int DEFAULT_BRIGHTNESS = 25;

    // Refresh button delay
    private static final int REFRESH_DELAY_MS = 100;

    // Preferences storage
    private static final Preferences prefs = Preferences.userNodeForPackage(PianoLEDMain.class);
    /**
     * Keys in the per-user preference node held in prefs. loadStripPreference and
     * loadKeyboardSizePreference read these same keys, with defaults of 1 and 61 when nothing has
     * been stored yet.
     */
    private static final String PREF_STRIP = "activeStrip";
    private static final String PREF_KEYBOARD_SIZE = "keyboardSize";

    // CircularLight for status indicators
    static class CircularLight extends JComponent {
        /**
         * CircularLight is a small round status lamp drawn entirely in paintComponent: a dark
         * ring, then either the full colour with a translucent halo when on, or a
         * quarter-intensity version of the colour when off. The bottom bar holds two of them, and
         * updateRefreshButtonVisibility reads their state back through isOn.
         */
        private static final long serialVersionUID = 1L;
        private Color lightColor;
        private boolean isOn;
        /**
         * Diameter of the coloured disc in pixels. The dark ring adds 2 pixels on every side of
         * it.
         */
        private int diameter;

        /**
         * Each lamp starts off; its owner switches it on once a connection result is known.
         */
        public CircularLight(int diameter, Color lightColor) {
            this.diameter = diameter;
            this.lightColor = lightColor;
            this.isOn = false;
            // The extra 4 pixels leave room for the 2-pixel ring drawn around the disc, so a
            // 16-pixel lamp asks for 20 × 20.
            setPreferredSize(new Dimension(diameter + 4, diameter + 4));
        }

        /**
         * Repaints at once so the lamp changes on screen. updateRefreshButtonVisibility decides
         * from this state, so the lamp and the refresh button stay in step.
         */
        public void setLightOn(boolean on) {
            this.isOn = on;
            repaint();
        }

        /**
         * Changes only the drawn colour; the on or off state is kept.
         */
        public void setLightColor(Color color) {
            this.lightColor = color;
            repaint();
        }

        /**
         * Read by updateRefreshButtonVisibility to decide whether a reconnect button is needed.
         */
        public boolean isOn() {
            return isOn;
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            // Draws on a copy so that the antialiasing hint and colours set below do not leak into
            // the Graphics object that Swing passes on to other components; the copy is disposed
            // at the end.
            Graphics2D g2d = (Graphics2D) g.create();
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            // Centres the disc in whatever space the layout gives. With a 20 × 20 component and a
            // diameter of 16, x = y = (20 − 16) / 2 = 2, so the ring drawn at x − 2 starts exactly
            // at the component's edge.
            int x = (getWidth() - diameter) / 2;
            int y = (getHeight() - diameter) / 2;

            // Draw outer ring (border)
            g2d.setColor(Color.DARK_GRAY);
            // The ring is painted first as one full circle; the disc painted next covers all of it
            // except a 2-pixel band at the edge.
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
                // dimmedColor is each component divided by 4 with integer division, so green (0,
                // 255, 0) becomes (0, 63, 0). This reads as an unlit lamp of the same colour.
                g2d.setColor(dimmedColor);
                g2d.fillOval(x, y, diameter, diameter);
            }

            // Releases the copy made at the start of this method.
            g2d.dispose();
        }
    }

    // Main window components
    private static JFrame frame;

    // Buttons
    private static JButton colorButton;
    /**
     * The Random, Inverse and Animation Mode buttons are toggles. Each handler marks its mode as
     * active by setting the button to BUTTON_BASE_COLOR.darker(), and the handlers of other modes
     * put the exact base colour back on the buttons they deselect.
     */
    private static JToggleButton randomButton;
    private static JToggleButton inverseButton;
    private static JToggleButton animationModeButton;
    /**
     * The Modes and Effects buttons open popup menus; their background shows whether one of their
     * items is the active mode.
     */
    private static JButton modesButton; // Unified modes menu button
    private static JButton effectsButton; // Effects menu button

    // Status lights
    private static CircularLight midiStatusLight;
    /**
     * Both status lamps are null until createBottomPanel runs; setMidiStatusLight and
     * setArduinoStatusLight do nothing when called before that.
     */
    private static CircularLight arduinoStatusLight;

    // Refresh button
    private static JButton refreshButton;
    private static JButton findScalebutton;
    private static JButton findChordbutton;

    // Sunshine mode color sticker buttons
    private static JButton sunshineColor1;
    /**
     * Each Sunshine button's background holds the full-strength colour. The matching brightness
     * slider scales that colour with applyBrightness every time it is sent to the controller,
     * while the button keeps the unscaled value.
     */
    private static JButton sunshineColor2;

    // Modes menu items
    private static JMenuItem rainbowMode;
    /**
     * Preset colour modes created in initializeComponents and wired in createMainPanel. Each
     * listener sets its mode name on the controller, marks the Modes button active and resets the
     * main brightness.
     */
    private static JMenuItem watermelonMode;
    private static JMenuItem lemonMode;
    private static JMenuItem skyMode;
    private static JMenuItem sunflowerMode;
    private static JMenuItem indiaMode;

    // Effects menu items
    private static JMenuItem nuclearEffect;
    /**
     * The effect items follow the same pattern as the mode items but mark the Effects button as
     * active instead.
     */
    private static JMenuItem boltEffect;

    // Radio buttons for strip selection
    private static JRadioButton strip1Button;
    /**
     * Strip choice, restored from the preferences in createMainPanel. A click sends 1 or 2 to the
     * controller and saves the same number.
     */
    private static JRadioButton strip2Button;
    private static ButtonGroup stripGroup;

    // Brightness slider
    private static JSlider brightnessSlider;
    /**
     * Sits above the main brightness slider and shows the slider value times two as a percentage.
     * Many handlers call setValue(DEFAULT_BRIGHTNESS) on that slider; it fires a change event only
     * when the value actually changes, which is why those handlers also call
     * controller.setBrightness themselves.
     */
    private static JLabel brightnessLabel;

    // Key selection dropdowns
    private static JComboBox<String> keyComboBox;
    /**
     * Holds the scale names from initializeComponents. Together with keyComboBox it feeds
     * activateScale in createScalePanel, which passes the selected strings to
     * controller.findScale.
     */
    private static JComboBox<String> scaleComboBox; // For Scale mode scale selection
    /**
     * Filled by updateRootComboBox with twelve note names and left with no selection, so
     * activateChord ignores it until a root is chosen.
     */
    private static JComboBox<String> rootComboBox;
    private static JComboBox<String> chordComboBox;
    /**
     * Built by createSplitPanel and refilled for each keyboard size, but it is never made visible.
     */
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
    /**
     * Card registries: each maps a card name to its panel. createAndShowGUI adds every entry to
     * the matching container under the same name, and that name is what CardLayout.show and
     * showAnimationControls use to pick a card.
     */
    private static Map<String, JPanel> animationControlPanels;
    private static Map<String, JPanel> scaleControlPanels;
    private static Map<String, JPanel> chordControlPanels;
    /**
     * CardLayout containers for those cards. Each begins with a blank card named EMPTY, and
     * createAndShowGUI keeps them hidden until a mode shows its own.
     */
    private static JPanel splitControlsContainer;
    private static JPanel animationControlsContainer;
    private static JPanel scaleControlsContainer;
    private static JPanel chordControlsContainer;

    // Split mode note selection dropdowns
    private static JComboBox<String> split2ComboBox; // Mode 2 note selection

    /**
     * Split-point boxes. createSplitPanel's part-count builder replaces these references every
     * time it rebuilds, and updateSplitDropdowns refills whichever ones exist when the keyboard
     * size changes.
     */
    private static JComboBox<String> split3ComboBox1; // Mode 3 - first note selection

    private static JComboBox<String> split3ComboBox2; // Mode 3 - second note selection

    private static JComboBox<String> split4ComboBox1; // Mode 4 - first note selection

    private static JComboBox<String> split4ComboBox2; // Mode 4 - second note selection

    private static JComboBox<String> split4ComboBox3; // Mode 4 - third note selection

    // Backlight Mode (checkbox and controls container)
    private static JCheckBox backlightModeSwitch;
    /**
     * The switches and control containers here are created inside the panel builders and copied
     * into these fields. This lets the tab-change listener in createAndShowGUI turn a mode off
     * when the user leaves its tab.
     */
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
     * Runs on the launching thread. It sets process-wide properties, prepares XStream, builds the
     * controller and then blocks in the modal device dialog; everything else about start-up
     * happens inside that dialog's Connect handler.
     */
    public static void main(String[] args) {
        System.out.println("=== Application Starting ===");

        System.setProperty("sun.java.command", "Acme Piano LED Controller");

        // Force headless mode to false
        System.setProperty("java.awt.headless", "false");

        // Use US locale
        Locale.setDefault(Locale.US);

        System.out.println("Initializing XStream...");
        // Set up once here, before any other start-up step.
        xstream = new XStream();
        xstream.addPermission(AnyTypePermission.ANY);
        xstream.addPermission(AnyTypePermission.ANY);

        // Covers building the controller and showing the device dialog. Failures inside the
        // Connect worker thread are handled in that thread and never reach this catch.
        try {
            // The controller is built before the dialog because showMidiDeviceSelector gets its
            // device list from it.
            System.out.println("Creating PianoController...");
            // Create the controller (which initializes everything)
            controller = new PianoController();
            // The next call returns only when the modal dialog closes: either the user closed it,
            // or the Connect handler disposed it after a successful start.
            System.out.println("PianoController created, showing MIDI device selector...");

            // Show MIDI device selection dialog (blocking)
            showMidiDeviceSelector();
        } catch (Exception e) {
            System.err.println("FATAL ERROR in main: " + e.getMessage());
            e.printStackTrace();
            try {
                // No window exists yet, so the message has no parent; if even the dialog fails,
                // the error is only logged.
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
        // Lists the usable inputs as radio buttons in a modal dialog. Connect runs
        // controller.initialize on a worker thread and, on success, builds the main window on the
        // event thread. On failure it restores the dialog so the user can retry. The caller stays
        // blocked until the dialog is disposed.
        System.out.println("=== showMidiDeviceSelector() called ===");
        // Get list of available MIDI devices
        System.out.println("Getting available MIDI devices...");
        // Candidate devices come from the controller; each one is then looked up through
        // MidiSystem only to inspect its capabilities.
        MidiDevice.Info[] devices = controller.getAvailableMidiDevices();
        System.out.println("Found " + devices.length + " MIDI devices");

        // Filter to only show devices that can be used (have transmitters)
        List<MidiDevice.Info> validDevices = new ArrayList<>();
        // Keeps only devices that can send MIDI to this program. getMaxTransmitters returns 0 for
        // none and -1 for unlimited, so the != 0 test keeps both unlimited and counted
        // transmitters. Entries whose names contain any of three fixed substrings are dropped as
        // well.
        for (MidiDevice.Info device : devices) {
            try {
                // getMidiDevice only looks the device up and does not open it, so nothing needs
                // closing afterwards.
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
        // With no usable device the program shows an error and ends with exit status 1 instead of
        // showing an empty list.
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
        // Modal and without an owner, so the setVisible(true) call at the end of this method
        // blocks the calling thread until the dialog is disposed.
        JDialog dialog = new JDialog((Frame) null, "Select MIDI Device", true);

        JDialog midiDialog = new JDialog();
        midiDialog.setIconImage(APP_ICON.getImage());
        
        ImageIcon icon = null;
        try {
            // If the resource is missing, the ImageIcon constructor throws; the catch logs it and
            // icon stays null.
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

        // Each radio's action command is its device name, which the Connect handler uses to find
        // the MidiDevice.Info again. If two devices share a name, the first one in validDevices is
        // the one chosen.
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
        loadingLabel.setForeground(BUTTON_BASE_COLOR); // Same color as buttons
        loadingLabel.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        loadingLabel.setVisible(false);
        loadingLabel.setAlignmentX(0.5f);

        // Animation timer for loading text (adds dots: Connecting -> Connecting. ->
        // Connecting.. -> Connecting...)
        Timer loadingAnimationTimer = new Timer(500, null);
        // Ticks every 500 ms while connecting. dotCount is a one-element array because a lambda
        // can capture only effectively final locals yet must update the count. After three dots,
        // (3 + 1) % 4 = 0 sets the text back to plain "Connecting".
        final int[] dotCount = { 0 };
        loadingAnimationTimer.addActionListener(evt -> {
            dotCount[0] = (dotCount[0] + 1) % 4; // Cycle through 0, 1, 2, 3
            String dots = ".".repeat(dotCount[0]);
            loadingLabel.setText("Connecting" + dots);
        });

        // Runs on the event dispatch thread. The button is disabled so that a second click cannot
        // start another worker; every failure path below stops the animation and enables it again.
        okButton.addActionListener(e -> {
            String selectedName = group.getSelection().getActionCommand();

            // Show loading animation
            okButton.setEnabled(false);
            loadingLabel.setVisible(true);
            loadingAnimationTimer.start();

            // Re-layout dialog to show the loading label
            dialog.pack();

            // Run initialization in background thread to prevent GUI from hanging
            new Thread(() -> {
                // Worker thread: controller.initialize can block while it opens devices, and doing
                // that on the event thread would freeze the dialog and its animation.
                try {
                    // Find the selected device
                    MidiDevice.Info selectedDevice = null;
                    // Maps the chosen name back to its MidiDevice.Info. If nothing matches,
                    // selectedDevice stays null and nothing is initialised.
                    for (MidiDevice.Info device : validDevices) {
                        if (device.getName().equals(selectedName)) {
                            selectedDevice = device;
                            break;
                        }
                    }

                    if (selectedDevice != null) {
                        try {
                            // Initialize controller on background thread (may block)
                            System.out.println("Initializing controller on background thread...");
                            // An exception thrown here skips building the GUI and lands in one of
                            // the catches below, which pick their message from the exception's
                            // type and text.
                            controller.initialize(selectedDevice);
                            System.out.println("Controller initialized successfully");

                            // All work after a successful initialise touches Swing, so it is
                            // queued to the event dispatch thread instead of running on this
                            // worker.
                            System.out.println("Scheduling GUI creation on EDT...");
                            // Move ALL GUI operations to EDT (Swing's Event Dispatch Thread)
                            SwingUtilities.invokeLater(() -> {
                                try {
                                    System.out.println("Running on EDT thread: " + Thread.currentThread().getName());

                                    // Close dialog on EDT
                                    if (dialog != null && dialog.isDisplayable()) {
                                        System.out.println("Disposing MIDI dialog...");
                                        // Disposing the modal dialog makes its blocking
                                        // setVisible(true) call return, so main resumes and
                                        // finishes while the new frame keeps the user interface
                                        // running.
                                        dialog.dispose();
                                    }

                                    // Create and show main GUI on EDT (all Swing operations must be on EDT)
                                    System.out.println("Creating main GUI on EDT...");
                                    try {
                                        // createAndShowGUI catches most of its own failures and
                                        // shows a fallback frame, so only what escapes it reaches
                                        // the handler below.
                                        createAndShowGUI();
                                        System.out.println("Main GUI created successfully on EDT");

                                        // Verify frame is visible
                                        if (frame != null) {
                                            System.out.println("Frame is visible: " + frame.isVisible()
                                                    + ", displayable: " + frame.isDisplayable());
                                            // Forces the window up if createAndShowGUI returned
                                            // without it becoming visible.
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
                                        // Rethrown so that the outer catch also shows its dialog,
                                        // this time with the stack trace.
                                        throw guiCreateEx; // Re-throw to be caught by outer catch
                                    }

                                    // NOW send initial brightness AFTER GUI is ready
                                    if (brightnessSlider != null) {
                                        // Sent only now that the slider exists. It holds
                                        // DEFAULT_BRIGHTNESS unless something changed it while the
                                        // window was being built. After this, the board lamp takes
                                        // the controller's real connection state, the MIDI lamp is
                                        // switched on because initialize did not throw, and
                                        // connection monitoring starts once both lamps exist.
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
                                    // One-shot timer: setRepeats(false) makes it fire a single
                                    // time, REFRESH_DELAY_MS after the lamp updates above, and the
                                    // refresh button's visibility is checked once more on the
                                    // event thread.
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
                    // The dialog stays open for another try. The animation, button and label are
                    // reset on the event thread before the error is shown.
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
                        // The exception text chooses the message. Text containing "Circuit box"
                        // gets a troubleshooting checklist and turns the board lamp off; text
                        // containing "MIDI device" gets the short MIDI message; anything else is
                        // shown as it is. The lamp call does nothing while the lamps have not been
                        // created.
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
                        // Covers any other failure, such as a checked exception from initialize.
                        // When the exception has no message, its simple class name is shown
                        // instead.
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
        // Stacking order in the dialog: device radios, a 10-pixel gap, Connect, a 5-pixel gap,
        // then the hidden loading label.
        panel.add(okButton);
        panel.add(Box.createVerticalStrut(5));
        panel.add(loadingLabel);

        dialog.add(panel, BorderLayout.CENTER);

        dialog.pack();
        dialog.setLocationRelativeTo(null);
        // Closing the dialog disposes it, which ends the blocking setVisible call below without
        // connecting.
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        // Show dialog and wait (blocking)
        System.out.println("Showing MIDI device selection dialog...");
        // Blocks here until the dialog is disposed by a successful connect or by the close box.
        dialog.setVisible(true);
        System.out.println("MIDI device selection dialog closed");
    }

    /**
     * Saves the selected strip preference
     */
    private static void saveStripPreference(int strip) {
        // Written to the user preference node under PREF_STRIP; loadStripPreference reads it back
        // at the next start.
        prefs.putInt(PREF_STRIP, strip);
    }

    /**
     * Loads the saved strip preference
     * Default is strip 1 if no preference is saved
     */
    private static int loadStripPreference() {
        // Gives 1 when nothing was stored. createMainPanel selects Strip 1 only for the value 1
        // and selects Strip 2 for any other value.
        return prefs.getInt(PREF_STRIP, 1);
    }

    /**
     * Saves the keyboard size preference
     */
    private static void saveKeyboardSizePreference(int size) {
        // Keeps the size chosen on the Main tab under PREF_KEYBOARD_SIZE for the next start.
        prefs.putInt(PREF_KEYBOARD_SIZE, size);
    }

    /**
     * Loads the saved keyboard size preference
     * Default is 61 if no preference is saved
     */
    private static int loadKeyboardSizePreference() {
        // Gives 61 when nothing was stored. createMainPanel selects the 61- or 76-key radio only
        // for those exact values and selects the 88-key radio for anything else.
        return prefs.getInt(PREF_KEYBOARD_SIZE, 61);
    }

    /**
     * Gets the current keyboard size from the controller
     */
    private static int getCurrentKeyboardSize() {
        // Once the controller exists, its own size is the answer. The strip-based fallback (Strip
        // 1 → 61, Strip 2 → 76, otherwise 88) applies only while the controller is still null.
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
            // Runs whenever a keyboard-size radio is clicked and once when createMainPanel
            // restores the saved size. The root list ignores the size and returns to no selection,
            // while the hidden split-note box is rebuilt for the new range.
            updateNoteListForComboBox(splitNoteComboBox, keyboardSize);
        }

        // Update Split mode dropdowns (split2ComboBox, split3ComboBox1,
        // split3ComboBox2, split4ComboBox1, split4ComboBox2, split4ComboBox3); their listeners
        // turn split on, and turning the switch on rebuilds them for the current size
        if (splitModeSwitch != null && splitModeSwitch.isSelected()) updateSplitDropdowns(keyboardSize);
    }

    /**
     * Updates all Split mode dropdowns with the new keyboard size
     */
    private static void updateSplitDropdowns(int keyboardSize) {
        // Refills every split-point box built so far; boxes for a part count that was never shown
        // are still null and are skipped. Each refill selects that box's first note and fires its
        // listeners, so it can send new split points to the controller.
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
        // Clearing and refilling fires this box's action listeners. removeAllItems leaves no
        // selection, and then DefaultComboBoxModel selects the first note added to an empty model,
        // so after the call the lowest note in the range is selected.
        comboBox.removeAllItems();
        String[] noteNames = { "C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B" };

        // Calculate range based on keyboard size
        int startOctave, endOctave, startNoteIndex;
        // Range per size: 61 lists C2 up to B6, 76 lists E1 up to B7, 88 lists A0 up to B8. Any
        // other size uses the 61-key range.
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
            // Walks octave by octave and, within each, note by note, so the list comes out in
            // ascending pitch.
            for (int noteIndex = 0; noteIndex < 12; noteIndex++) {
                // Skip notes before startNoteIndex in the starting octave
                if (octave == startOctave && noteIndex < startNoteIndex) {
                    // Trims only the first octave. For 88 keys, octave 0 starts at index 9, which
                    // gives A0, A#0 and B0 before the full octaves.
                    continue;
                }
                String noteName = noteNames[noteIndex];
                // Each name is the note name followed by the octave number, such as C#4;
                // updateNoteListForComboBoxAbove parses this same format.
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
        // Does not depend on the keyboard size, because a chord root carries no octave.
        comboBox.removeAllItems();
        String[] allNotes = { "C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B" };
        // Adding the first name auto-selects it and fires the box's listeners. The
        // setSelectedIndex(-1) that follows clears it again, so activateChord sees a null root and
        // does nothing.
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
        // Builds the same list as updateNoteListForComboBox for the given size, but keeps only
        // notes strictly above aboveNote. It is used so that a higher split point can never be set
        // at or below the one before it.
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
        // -1 means "not parsed". If either value is still -1 after parsing, the box gets the
        // unfiltered list instead.
        int aboveNoteIndex = -1;
        // Finds the note name by prefix, in table order, and then takes the octave from the digits
        // at the end. For "E4" the loop stops at index 4 with octaveStr "4", so aboveOctave
        // becomes 4.
        for (int i = 0; i < noteNames.length; i++) {
            if (aboveNote.startsWith(noteNames[i])) {
                aboveNoteIndex = i;
                // Parse octave number from the rest of the string
                String octaveStr = aboveNote.substring(noteNames[i].length());
                // Collect the trailing digits for the octave
                StringBuilder octaveBuilder = new StringBuilder();
                // Reads digits backwards from the end and stops at the first non-digit, so only a
                // trailing number counts. A name without trailing digits leaves aboveOctave at -1.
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

        // An unparsable note falls back to the full list rather than leaving the box empty.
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
                    // Skips everything at or below the reference, comparing octave first and then
                    // note index. With "C3" on 61 keys the list runs C#3, D3 … B6; with "E4" it
                    // starts at F4.
                    continue;
                }
                // Skip notes before startNoteIndex in the starting octave
                if (octave == startOctave && noteIndex < startNoteIndex) {
                    // The keyboard's lower bound still applies, so a reference note below the
                    // first key never brings notes below that key into the list.
                    continue;
                }
                String noteName = noteNames[noteIndex];
                String fullNoteName = noteName + octave;
                comboBox.addItem(fullNoteName);
            }
        }
    }

    /**
     * Creates the widgets that the panel builders use: menu items, main buttons, the key, root,
     * scale and chord boxes, the main brightness slider, the animation popup and the CardLayout
     * containers. It then builds one control card per animation plus the Scale and Chord cards,
     * each with listeners that forward to the controller. It must run before createMainPanel and
     * the other builders, which read these fields.
     */
    private static void initializeComponents() {
        rainbowMode = new JMenuItem("Rainbow");
    // Animation Rainbow mode
        watermelonMode = new JMenuItem("Watermelon");
        lemonMode = new JMenuItem("Lemon");
        skyMode = new JMenuItem("Sky");
        sunflowerMode = new JMenuItem("Sunflower");
        indiaMode = new JMenuItem("India");
        nuclearEffect = new JMenuItem("Nuclear");
    // Effect
        boltEffect = new JMenuItem("Bolt");
    // Effect
        sunshineMode = new JMenuItem("Sunshine");
    // Animation sunshine
        rainMode = new JMenuItem("Rain");
    // Animation for rain drop
        cometMode = new JMenuItem("Comet");
    // Animation of comet
        tetrisMode = new JMenuItem("Tetris");
    // Animation of Tetris
        auroraMode = new JMenuItem("Aurora");
    // Animation of Aurora
        fireMode = new JMenuItem("Fire");
    // Animation of Fire
        starwarsMode = new JMenuItem("Star Wars");
    // Animation of Star Wars
        heartbeatMode = new JMenuItem("Heart Beat");
    // Animation of Heart Beat
        coralMode = new JMenuItem("Coral");
    // Animation of Coral

        colorButton = createStyledButton("Choose Color", BUTTON_BASE_COLOR);
        // The toggle variants keep a selected state, which their listeners mirror with a darker
        // background.
        colorButton.setToolTipText("Played notes will light of this color");
        randomButton = createStyledToggleButton("Random Color", BUTTON_BASE_COLOR);
        randomButton.setToolTipText("LEDs will light and cycle through random colors");
        inverseButton = createStyledToggleButton("Inverse Mode", BUTTON_BASE_COLOR);
        inverseButton.setToolTipText("Select this if you have LED strip installed from righ side of your keyboard");
        animationModeButton = createStyledToggleButton("Animation Mode", BUTTON_BASE_COLOR);
        modesButton = createStyledButton("Modes", BUTTON_BASE_COLOR);
        effectsButton = createStyledButton("Effects", BUTTON_BASE_COLOR);
        effectsButton.setToolTipText("Each played note will trigger effects(Suitable for slow playing)");
        findScalebutton = createStyledButton("Find Scale", BUTTON_BASE_COLOR);
        findScalebutton.setToolTipText("Click to find all Scale notes");
        findChordbutton = createStyledButton("Find Chord", BUTTON_BASE_COLOR);
        findChordbutton.setToolTipText("Click to find all Chord notes");


        // Labels offered in the scale box. The selected string is passed unchanged to
        // controller.findScale, so renaming an entry changes what the controller receives.
        String[] scales = {
                "Major", "Minor (Raag Darbari)", "Dorian (Raag Kafi)", "Phrygian (Raag Bhairavi)",
                "Lydian (Raag Kalyani)", "Mixolydian (Raag Khamaj)", "Locrian", "Major Pentatonic (Raag Bhoopali)",
                "Minor Pentatonic", "Harmonic Major", "Harmonic Minor", "Melodic Minor", "Whole Tone", "Blues Scale",
                "Diminished (H-W)", "Double Harmonic Major (Raag Bhairav)", "Neapolitan Minor", "Hungarian Minor",
                "Enigmatic", "Arabian", "Japanese In-sen", "Hirajoshi", "Chromatic", "Raag Shivranjini",
                "Raag Malkauns", "Raag Hamsadhwani", "Raag Deshkar", "Raag Yaman", "Raag Todi", "Major Bebop Scale",
                "Minor Bebop Scale", "Diminished Scale", "Half-Diminished Scale"
        };
        // The selected chord name itself, not its position in the list, goes to
        // controller.findChord.
        String[] chords = {
                "Major",           // 0
                "Minor",           // 1
                "Diminished",      // 2
                "Augmented",       // 3
                "Sus2",           // 4
                "Sus4",           // 5
                "Sus2/4",         // 6
                "Major 6",        // 7
                "Minor 6",        // 8
                "Add2",           // 9
                "Add4",           // 10
                "Power 5",        // 11
                "Major 7",        // 12
                "Minor 7",        // 13
                "Dominant 7",     // 14
                "Diminished 7",   // 15
                "Minor Major 7",  // 16
                "Half Diminished 7", // 17
                "Augmented 7",    // 18
                "7b9",            // 19
                "7#9",            // 20
                "7#11",           // 21
                "7b13",           // 22
                "Major 9",        // 23
                "Minor 9",        // 24
                "Dominant 9",     // 25
                "Add9",          // 26
                "9#11",          // 27
                "Major 11",      // 28
                "Dominant 11",    // 29
                "Minor 11",      // 30
                "11b9",          // 31
                "Major 13",      // 32
                "Dominant 13",    // 33
                "Minor 13",      // 34
                "13#11",         // 35
        };
        // Created empty; createScalePanel fills it with the twelve keys.
        keyComboBox = new JComboBox<>();
        rootComboBox = new JComboBox<>();
        scaleComboBox = new JComboBox<>(scales);
        chordComboBox = new JComboBox<>(chords);
        // Leaves the root box without a selection until createChordPanel selects C.
        updateRootComboBox(rootComboBox);

        // Range 0–50, starting at DEFAULT_BRIGHTNESS. The label's starting text of 50% matches the
        // value × 2 display that the change listener writes later.
        brightnessSlider = new JSlider(JSlider.HORIZONTAL, 0, 50, DEFAULT_BRIGHTNESS);
        brightnessLabel = new JLabel("Brightness: 50%", SwingConstants.CENTER);

        // Items appear in the popup in the order they are added here.
        animationMenu = new JPopupMenu();
        animationMenu.add(sunshineMode);
        animationMenu.add(rainMode);
        animationMenu.add(cometMode);
        animationMenu.add(tetrisMode);
        animationMenu.add(auroraMode);
        animationMenu.add(fireMode);
        animationMenu.add(starwarsMode);
        animationMenu.add(heartbeatMode);
        animationMenu.add(coralMode);

        // New, empty registries; every card put into them is added to its container again by
        // createAndShowGUI.
        animationControlPanels = new HashMap<>();
        scaleControlPanels = new HashMap<>();
        chordControlPanels = new HashMap<>();
        splitControlPanels = new HashMap<>();

        
        // One CardLayout container per group of modes; a card is chosen by its name.
        animationControlsContainer = new JPanel(new CardLayout());
        scaleControlsContainer = new JPanel(new CardLayout());
        chordControlsContainer = new JPanel(new CardLayout());
        
        splitControlsContainer = new JPanel(new CardLayout());
        
        animationControlsContainer.setOpaque(true);
        scaleControlsContainer.setOpaque(true);
        chordControlsContainer.setOpaque(true);
        splitControlsContainer.setOpaque(true);
        
        // Blank transparent cards, shown when no control card applies, so the container keeps its
        // space without showing controls left over from another mode.
        JPanel emptyAnimationPanel = new JPanel();
        JPanel emptyScalePanel = new JPanel();
        JPanel emptyChordPanel = new JPanel();
        JPanel emptySplitPanel = new JPanel();

        emptyAnimationPanel.setOpaque(false);
        emptyScalePanel.setOpaque(false);
        emptyChordPanel.setOpaque(false);
        emptySplitPanel.setOpaque(false);
       
        // Each container's first card is EMPTY, so it is the one shown until another is chosen.
        animationControlsContainer.add(emptyAnimationPanel, "EMPTY");
        scaleControlsContainer.add(emptyScalePanel, "EMPTY");
        chordControlsContainer.add(emptyChordPanel, "EMPTY");
        splitControlsContainer.add(emptySplitPanel, "EMPTY");

        JPanel rainbowControlPanel = new JPanel(new GridBagLayout());
        rainbowControlPanel.setOpaque(true);
        rainbowControlPanel.setBackground(BACKGROUND_COLOR);
        // One GridBagConstraints object is reused for every card built in this method. Each card
        // sets gridx and gridy, but insets, anchor, fill and weightx keep whatever the previous
        // card left unless they are set again, so changing one card's constraints can move things
        // in the cards built after it.
        GridBagConstraints gbc = new GridBagConstraints();
        JLabel speedLabel = new JLabel("Speed:");
        speedLabel.setForeground(Color.WHITE);
        JSlider speedSlider = new JSlider(0, 100, 50);
        speedSlider.setOpaque(false);
        speedSlider.setForeground(Color.WHITE);
        speedSlider.setPreferredSize(new Dimension(DEFAULT_SLIDER_WIDTH, DEFAULT_SLIDER_HEIGHT));
        JLabel rainbowbrightnessLabel = new JLabel("Brightness:");
        rainbowbrightnessLabel.setForeground(Color.WHITE);
        JSlider rainbowBrightnessSlider = new JSlider(0, 50, 25);
        rainbowBrightnessSlider.setOpaque(false);
        rainbowBrightnessSlider.setForeground(Color.WHITE);
        rainbowBrightnessSlider.setPreferredSize(new Dimension(DEFAULT_SLIDER_WIDTH, DEFAULT_SLIDER_HEIGHT));
        JLabel rainbowReverseLabel = new JLabel("Reverse:");
        rainbowReverseLabel.setForeground(Color.WHITE);
        JCheckBox rainbowReverseCheckbox = new JCheckBox();
        rainbowReverseCheckbox.setOpaque(false);
        rainbowReverseCheckbox.setBackground(BACKGROUND_COLOR);
        rainbowReverseCheckbox.setForeground(Color.WHITE);

        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        rainbowControlPanel.add(speedLabel, gbc);
        gbc.gridx = 1;
        rainbowControlPanel.add(speedSlider, gbc);

        gbc.gridx = 0;
        gbc.gridy = 1;
        rainbowControlPanel.add(rainbowbrightnessLabel, gbc);
        gbc.gridx = 1;
        rainbowControlPanel.add(rainbowBrightnessSlider, gbc);

        gbc.gridx = 0;
        gbc.gridy = 2;
        rainbowControlPanel.add(rainbowReverseLabel, gbc);
        gbc.gridx = 1;
        rainbowControlPanel.add(rainbowReverseCheckbox, gbc);

        // Sent on every change, including each step while the thumb is being dragged.
        speedSlider.addChangeListener(e -> {
            controller.setRainbowSpeed(speedSlider.getValue());
        });

        // Sends the direction flag as soon as the box is clicked; the mode is not restarted.
        rainbowReverseCheckbox.addActionListener(e -> {
            controller.setRainbowReverse(rainbowReverseCheckbox.isSelected());
        });
        // Drives the shared controller brightness directly; the Main tab's slider does not move to
        // match.
        rainbowBrightnessSlider.addChangeListener(e -> {
            int sliderValue = rainbowBrightnessSlider.getValue();
            controller.setBrightness(sliderValue);
        });
        // Registered both in the map and in the container, under the name RAINBOW.
        animationControlPanels.put("RAINBOW", rainbowControlPanel);

        animationControlsContainer.add(rainbowControlPanel, "RAINBOW");

        // createAnimationsPanel adds a second listener to this same item, so one click runs both.
        // Setting this card's slider back to 25 fires its change listener, which sends the
        // brightness once more if the value actually changed.
        rainbowMode.addActionListener(e -> {
            controller.setMode("RAINBOW");
            showAnimationControls("RAINBOW");
            animationControlsContainer.revalidate();
            animationControlsContainer.repaint();
            rainbowBrightnessSlider.setValue(DEFAULT_BRIGHTNESS);
            controller.setBrightness(DEFAULT_BRIGHTNESS);


        });
        // Tetris has no settings. Its empty card exists so that showAnimationControls shows a
        // blank background instead of falling back to EMPTY and hiding the container.
        JPanel tetrisControlPanel = new JPanel(new GridBagLayout());
        tetrisControlPanel.setOpaque(true);
        tetrisControlPanel.setBackground(BACKGROUND_COLOR);
        animationControlPanels.put("TETRIS", tetrisControlPanel);
        animationControlsContainer.add(tetrisControlPanel, "TETRIS");
        // Transparent, so the container's background shows behind the Sunshine controls.
        JPanel sunshineColorPanel = new JPanel(new GridBagLayout());
        sunshineColorPanel.setOpaque(false);


        // Starting colours are yellow and white; the listeners below read these backgrounds back
        // as the base colours.
        sunshineColor1 = new JButton("Color 1");
        sunshineColor2 = new JButton("Color 2");
        sunshineColor1.setBackground(Color.YELLOW);
        sunshineColor2.setBackground(Color.WHITE);


        // Values 0–100, read as a 0.0–1.0 factor for applyBrightness; the default 50 halves the
        // colour's brightness.
        JSlider brightness1 = new JSlider(0, 100, 50);
        JSlider brightness2 = new JSlider(0, 100, 50);
        brightness1.setOpaque(false);
        brightness2.setOpaque(false);
        brightness1.setForeground(Color.WHITE);
        brightness2.setForeground(Color.WHITE);
        brightness1.setPreferredSize(new Dimension(DEFAULT_SLIDER_WIDTH, DEFAULT_SLIDER_HEIGHT));
        brightness2.setPreferredSize(new Dimension(DEFAULT_SLIDER_WIDTH, DEFAULT_SLIDER_HEIGHT));


        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;

        sunshineColorPanel.add(sunshineColor1, gbc);
        gbc.gridx = 1;

        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        sunshineColorPanel.add(brightness1, gbc);


        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        sunshineColorPanel.add(sunshineColor2, gbc);
        gbc.gridx = 1;

        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        sunshineColorPanel.add(brightness2, gbc);

        JLabel reverseLabel = new JLabel("Reverse:");
        reverseLabel.setForeground(Color.WHITE);
        JCheckBox reverseCheckbox = new JCheckBox();
        reverseCheckbox.setOpaque(true);
        reverseCheckbox.setForeground(Color.WHITE);
        gbc.gridx = 0;
        gbc.gridy = 2;
        sunshineColorPanel.add(reverseLabel, gbc);
        gbc.gridx = 1;
        sunshineColorPanel.add(reverseCheckbox, gbc);
        JLabel showPlayedNotesLabel = new JLabel("Show Played Notes:");
        showPlayedNotesLabel.setForeground(Color.WHITE);
        JCheckBox showPlayedNotesCheckbox = new JCheckBox();
        showPlayedNotesCheckbox.setOpaque(true);
        showPlayedNotesCheckbox.setForeground(Color.WHITE);
        gbc.gridx = 0;
        gbc.gridy = 3;
        sunshineColorPanel.add(showPlayedNotesLabel, gbc);
        gbc.gridx = 1;
        sunshineColorPanel.add(showPlayedNotesCheckbox, gbc);
        JLabel sunshineNoteColorLabel = new JLabel("Note Color:");
        sunshineNoteColorLabel.setForeground(Color.WHITE);
        sunshineNoteColorLabel.setVisible(false); // Initially hidden

        JButton sunshineNoteColorButton = new JButton("Color");
        sunshineNoteColorButton.setBackground(Color.RED); // Default color
        sunshineNoteColorButton.setForeground(Color.WHITE);
        sunshineNoteColorButton.setFocusPainted(false);
        sunshineNoteColorButton.setBorderPainted(false);
        sunshineNoteColorButton.setVisible(false); // Initially hidden

        // Add the components to the panel
        gbc.gridx = 0;
        gbc.gridy = 4;
        sunshineColorPanel.add(sunshineNoteColorLabel, gbc);
        gbc.gridx = 1;
        sunshineColorPanel.add(sunshineNoteColorButton, gbc);

// Add action listener to checkbox to show/hide note color controls
        showPlayedNotesCheckbox.addActionListener(e -> {
            // Showing or hiding the note-colour row changes the GridBagLayout's rows, hence the
            // revalidate before the repaint.
            boolean isSelected = showPlayedNotesCheckbox.isSelected();
            controller.setSunshineShowPlayedNotes(isSelected);

            // Show/hide note color controls based on checkbox state
            sunshineNoteColorLabel.setVisible(isSelected);
            sunshineNoteColorButton.setVisible(isSelected);

            // Force layout update
            sunshineColorPanel.revalidate();
            sunshineColorPanel.repaint();
        });

// Let the user pick the color of played notes
        sunshineNoteColorButton.addActionListener(e -> {
            // The chooser opens at the current button colour. Cancelling returns null and changes
            // nothing.
            Color newColor = JColorChooser.showDialog(frame,
                    "Choose Note Color",
                    sunshineNoteColorButton.getBackground());
            if (newColor != null) {
                sunshineNoteColorButton.setBackground(newColor);
                controller.setSunshineNoteColor(newColor);
            }
        });

        // Updates the button and then sends the colour with row 1's brightness applied.
        sunshineColor1.addActionListener(e -> {
            Color newColor = JColorChooser.showDialog(frame, "Choose Color 1", sunshineColor1.getBackground());
            if (newColor != null) {
                sunshineColor1.setBackground(newColor);

                // Applies this row's brightness before sending. Slider 50 gives a factor of 0.5,
                // so yellow (255, 255, 0) becomes about (128, 128, 0); the button keeps the
                // full-strength colour.
                Color adjustedColor = applyBrightness(newColor, brightness1.getValue() / 100f);
                controller.setSunshineColor1(adjustedColor);
            }
        });

        sunshineColor2.addActionListener(e -> {
            Color newColor = JColorChooser.showDialog(frame, "Choose Color 2", sunshineColor2.getBackground());
            if (newColor != null) {
                sunshineColor2.setBackground(newColor);

                Color adjustedColor = applyBrightness(newColor, brightness2.getValue() / 100f);
                controller.setSunshineColor2(adjustedColor);
            }
        });

        // Sends the scaled colour again on every tick, taking the base colour from the button
        // background.
        brightness1.addChangeListener(e -> {
            Color baseColor = sunshineColor1.getBackground();
            Color adjustedColor = applyBrightness(baseColor, brightness1.getValue() / 100f);
            controller.setSunshineColor1(adjustedColor);
        });

        brightness2.addChangeListener(e -> {
            Color baseColor = sunshineColor2.getBackground();
            Color adjustedColor = applyBrightness(baseColor, brightness2.getValue() / 100f);
            controller.setSunshineColor2(adjustedColor);
        });

        // Sends only the direction flag; the mode is not restarted.
        reverseCheckbox.addActionListener(e -> {
            controller.setSunshineReverse(reverseCheckbox.isSelected());
        });
        CardLayout cardLayout;
        cardLayout = (CardLayout) (animationControlsContainer.getLayout());
       
        // Starts on the EMPTY card until an animation is chosen.
        cardLayout.show(animationControlsContainer, "EMPTY");

        // Only registered in the map here. createAndShowGUI's loop adds it to the container, where
        // it becomes the SUNSHINE card.
        animationControlPanels.put("SUNSHINE", sunshineColorPanel);
        // setValue fires the main slider's listener only when the value changes, so the explicit
        // setBrightness also covers a slider that is already at 25.
        sunshineMode.addActionListener(e -> {
            controller.setMode("SUNSHINE"); 
            showAnimationControls("SUNSHINE");
            animationControlsContainer.revalidate();
            animationControlsContainer.repaint();
            brightnessSlider.setValue(DEFAULT_BRIGHTNESS);
            controller.setBrightness(DEFAULT_BRIGHTNESS);


        });
        // Rain card: rain colour beside a 0–50 brightness slider, then the note colour and a
        // random-note-colour switch.
        JPanel rainControlPanel = new JPanel(new GridBagLayout());
        rainControlPanel.setOpaque(true);
        rainControlPanel.setBackground(BACKGROUND_COLOR);
        JButton rainColorButton = new JButton("Color");
        rainColorButton.setForeground(Color.WHITE);
        rainColorButton.setBackground(new Color(0,0,255));
        rainColorButton.setFocusPainted(false);
        rainColorButton.setBorderPainted(false);
        JSlider rainbrightnessSlider = new JSlider(0, 50, 25);
        rainbrightnessSlider.setOpaque(false);
        rainbrightnessSlider.setForeground(Color.WHITE);
        rainbrightnessSlider.setPreferredSize(new Dimension(DEFAULT_SLIDER_WIDTH, DEFAULT_SLIDER_HEIGHT));

        JLabel rainNoteColorLabel = new JLabel("Note Color:");
        rainNoteColorLabel.setForeground(Color.WHITE);

        JButton rainNoteColorButton = new JButton("Color");
        rainNoteColorButton.setBackground(Color.WHITE);
        rainNoteColorButton.setForeground(Color.BLACK);
        rainNoteColorButton.setFocusPainted(false);
        rainNoteColorButton.setBorderPainted(false);
        JLabel rainNoteRandomLabel = new JLabel("Random Note Color:");
        rainNoteRandomLabel.setForeground(Color.WHITE);
        JCheckBox rainNoteRandomCheckbox = new JCheckBox();
        rainNoteRandomCheckbox.setOpaque(false);


        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        rainControlPanel.add(rainColorButton, gbc);
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        rainControlPanel.add(rainbrightnessSlider, gbc);

        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.anchor = GridBagConstraints.CENTER;
        rainControlPanel.add(rainNoteColorLabel, gbc);
        gbc.gridx = 1;
        gbc.gridy = 1;
        gbc.anchor = GridBagConstraints.CENTER;
        rainControlPanel.add(rainNoteColorButton, gbc);

// Reset position for toggle
        gbc.gridx = 0;
        gbc.gridy = 2;
        gbc.anchor = GridBagConstraints.CENTER;
        rainControlPanel.add(rainNoteRandomLabel, gbc);
        gbc.gridx = 1;
        gbc.gridy = 2;
        gbc.anchor = GridBagConstraints.CENTER;
        rainControlPanel.add(rainNoteRandomCheckbox, gbc);


        rainColorButton.addActionListener(e -> {
            Color newColor = JColorChooser.showDialog(frame, "Choose Rain Color", rainColorButton.getBackground());
            if (newColor != null) {
                rainColorButton.setBackground(newColor); // Update button background
                controller.setRainColor(newColor);
            }
        });
        // While the thumb is being dragged only the brightness is sent. On release the mode is set
        // to null and back to RAIN, which restarts Rain even if another animation had been
        // running.
        rainbrightnessSlider.addChangeListener(e -> {
            int sliderValue = rainbrightnessSlider.getValue();
            controller.setBrightness(sliderValue);
            if (!rainbrightnessSlider.getValueIsAdjusting()) {
                controller.setMode(null);
                controller.setMode("RAIN");
            }
        });
        // The colour is sent before RAIN is selected again, so the mode starts with it.
        rainNoteColorButton.addActionListener(e ->{
            Color newColor = JColorChooser.showDialog(frame, "Choose Rain Note Color", rainNoteColorButton.getBackground());
            if (newColor != null) {
                controller.setRainNoteColor(newColor);
                rainNoteColorButton.setBackground(newColor);
                controller.setMode("RAIN");
            }
        });
        // Sends the flag and then selects RAIN again so the mode picks up the change.
        rainNoteRandomCheckbox.addActionListener(e -> {
            controller.setRainRandomNoteColor(rainNoteRandomCheckbox.isSelected());
            controller.setMode("RAIN");
        });
        animationControlPanels.put("RAIN", rainControlPanel);
        animationControlsContainer.add(rainControlPanel, "RAIN");
        // The listener for this item in createAnimationsPanel runs on the same click.
        rainMode.addActionListener(e -> {
            controller.setMode("RAIN");
            showAnimationControls("RAIN");
            animationControlsContainer.revalidate();
            animationControlsContainer.repaint();
            rainNoteColorButton.setBackground(Color.WHITE);
            rainNoteRandomCheckbox.setSelected(false);
            brightnessSlider.setValue(DEFAULT_BRIGHTNESS);
            controller.setBrightness(DEFAULT_BRIGHTNESS);
        });
        JPanel cometControlPanel = new JPanel(new GridBagLayout());
        cometControlPanel.setOpaque(true);
        cometControlPanel.setBackground(BACKGROUND_COLOR);
        // Fixed preferred size for the six-row comet card.
        cometControlPanel.setPreferredSize(new Dimension(300, 200));
        JButton starColorButton = new JButton("Stars");
        starColorButton.setForeground(Color.BLACK);
        starColorButton.setBackground(new Color(164, 198, 255));

        JButton cometColorButton = new JButton("Comet");
        cometColorButton.setForeground(Color.BLACK);

        JLabel cometbrightnessLabel = new JLabel("Visibility:");
        cometbrightnessLabel.setForeground(Color.WHITE);
        JSlider cometbrightnessslider = new JSlider(0, 50, 25);
        cometbrightnessslider.setOpaque(false);
        cometbrightnessslider.setForeground(Color.WHITE);
        cometbrightnessslider.setPreferredSize(new Dimension(DEFAULT_SLIDER_WIDTH, DEFAULT_SLIDER_HEIGHT));
        gbc.insets = new Insets(4, 5, 4, 5);
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        cometControlPanel.add(starColorButton, gbc);

        gbc.gridx = 1;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.CENTER;
        cometControlPanel.add(cometColorButton, gbc);

        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.gridwidth = 1;
        gbc.anchor = GridBagConstraints.CENTER;
        cometControlPanel.add(cometbrightnessLabel, gbc);

        gbc.gridx = 1;
        gbc.gridy = 1;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        cometControlPanel.add(cometbrightnessslider, gbc);


        JLabel cometreverseLabel = new JLabel("Reverse:");
        cometreverseLabel.setForeground(Color.WHITE);
        JCheckBox cometreverseCheckbox = new JCheckBox();
        cometreverseCheckbox.setOpaque(false);
        cometreverseCheckbox.setForeground(Color.WHITE);
        JLabel cometrandomLabel = new JLabel("Random Star Colors:");
        cometrandomLabel.setForeground(Color.WHITE);


        JCheckBox cometrandomCheckbox = new JCheckBox();
        cometrandomCheckbox.setOpaque(false);
        cometrandomCheckbox.setForeground(Color.WHITE);

        JLabel cometNoteColorLabel = new JLabel("Note Color:");
        cometNoteColorLabel.setForeground(Color.WHITE);

        JButton cometNoteColorButton = new JButton("Color");
        cometNoteColorButton.setBackground(Color.WHITE);
        cometNoteColorButton.setForeground(Color.BLACK);
        cometNoteColorButton.setFocusPainted(false);
        cometNoteColorButton.setBorderPainted(false);
        JLabel cometNoteRandomLabel = new JLabel("Random Note Color:");
        cometNoteRandomLabel.setForeground(Color.WHITE);
        JCheckBox cometNoteRandomCheckbox = new JCheckBox();
        cometNoteRandomCheckbox.setOpaque(false);

        gbc.gridy = 2;
        gbc.gridx = 0;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        cometControlPanel.add(cometreverseLabel, gbc);

        gbc.gridx = 1;
        gbc.gridy = 2;
        gbc.anchor = GridBagConstraints.CENTER;
        cometControlPanel.add(cometreverseCheckbox, gbc);
        gbc.gridy = 3;
        gbc.gridx = 0;
        gbc.anchor = GridBagConstraints.CENTER;
        cometControlPanel.add(cometrandomLabel, gbc);

        gbc.gridx = 1;
        gbc.gridy = 3;
        gbc.anchor = GridBagConstraints.CENTER;
        cometControlPanel.add(cometrandomCheckbox, gbc);
        gbc.gridy = 4;
        gbc.gridx = 0;
        gbc.anchor = GridBagConstraints.CENTER;
        cometControlPanel.add(cometNoteColorLabel, gbc);

        gbc.gridx = 1;
        gbc.gridy = 4;
        gbc.anchor = GridBagConstraints.CENTER;
        cometControlPanel.add(cometNoteColorButton, gbc);

        gbc.gridy = 5;
        gbc.gridx = 0;
        gbc.anchor = GridBagConstraints.CENTER;
        cometControlPanel.add(cometNoteRandomLabel, gbc);

        gbc.gridx = 1;
        gbc.gridy = 5;
        gbc.anchor = GridBagConstraints.CENTER;
        cometControlPanel.add(cometNoteRandomCheckbox, gbc);

        // Setting the mode to null and then back to COMET restarts the animation with the new star
        // colour.
        starColorButton.addActionListener(e -> {
            Color newColor = JColorChooser.showDialog(frame, "Choose Star Color", starColorButton.getBackground());
            if (newColor != null) {
                starColorButton.setBackground(newColor); // Update button background
                controller.setStarColor(newColor);
                controller.setMode(null);
                controller.setMode("COMET");
            }
        });


        // Same restart pattern as the star colour, for the comet's own colour.
        cometColorButton.addActionListener(e -> {
            Color newColor = JColorChooser.showDialog(frame, "Choose Comet Color", cometColorButton.getBackground());
            if (newColor != null) {
                cometColorButton.setBackground(newColor); // Update button background
                controller.setCometColor(newColor);
                controller.setMode(null);
                controller.setMode("COMET");
            }
        });
        // The same 0–50 value goes both to the shared brightness and to the comet's own
        // brightness; the mode restarts only once the thumb is released.
        cometbrightnessslider.addChangeListener(e -> {
            int sliderValue = cometbrightnessslider.getValue();
            controller.setBrightness(sliderValue);
            controller.setCometBrightness(sliderValue);
            if (!cometbrightnessslider.getValueIsAdjusting()) {
                controller.setMode(null);
                controller.setMode("COMET");
            }
        });
        // Sends only the direction flag.
        cometreverseCheckbox.addActionListener(e -> {
            controller.setCometReverse(cometreverseCheckbox.isSelected());
        });
        // Resets only this card's widgets to the comet defaults; the listener added in
        // createAnimationsPanel sends the matching colours and selects COMET. Moving the
        // visibility slider to 25 fires its listener, which restarts COMET if the value actually
        // changed.
        cometMode.addActionListener(e -> {
            starColorButton.setBackground(new Color(255, 255, 255));
            cometColorButton.setBackground(new Color(0, 191, 255));
            cometbrightnessslider.setValue(25);
            cometreverseCheckbox.setSelected(false);
            cometNoteColorButton.setBackground(Color.WHITE);
            cometNoteRandomCheckbox.setSelected(false);
            brightnessSlider.setValue(DEFAULT_BRIGHTNESS);
            controller.setBrightness(DEFAULT_BRIGHTNESS);
        });
        // Sends the random-star flag without restarting the mode.
        cometrandomCheckbox.addActionListener(e -> {
            controller.setCometRandomStars(cometrandomCheckbox.isSelected());
        });
        cometNoteColorButton.addActionListener(e ->{
            Color newColor = JColorChooser.showDialog(frame, "Choose Comet Note Color", cometNoteColorButton.getBackground());
            if (newColor != null) {
                controller.setCometNoteColor(newColor);
                cometNoteColorButton.setBackground(newColor);
                controller.setMode("COMET");
            }
        });
        // Sends the flag and selects COMET again.
        cometNoteRandomCheckbox.addActionListener(e ->{
            controller.setCometRandomNoteColor(cometNoteRandomCheckbox.isSelected());
            controller.setMode("COMET");
        });
        animationControlPanels.put("COMET", cometControlPanel);
        animationControlsContainer.add(cometControlPanel, "COMET");

        // Transparent card, unlike most; the container's background shows through it.
        JPanel auroraControlPanel = new JPanel(new GridBagLayout());
        auroraControlPanel.setOpaque(false);

        JButton auroraColor1Button = new JButton("Color 1");
        JButton auroraColor2Button = new JButton("Color 2");
        JButton auroraColor3Button = new JButton("Color 3");
        JButton auroraColor4Button = new JButton("Color 4");
        auroraColor1Button.setPreferredSize(new Dimension(80, 25));
        auroraColor2Button.setPreferredSize(new Dimension(80, 25));
        auroraColor3Button.setPreferredSize(new Dimension(80, 25));
        auroraColor4Button.setPreferredSize(new Dimension(80, 25));
        auroraColor1Button.setBackground(Color.BLUE);
        auroraColor2Button.setBackground(Color.GREEN);
        auroraColor3Button.setBackground(Color.MAGENTA);
        auroraColor4Button.setBackground(Color.CYAN);

        JLabel auroraVisibilityLabel = new JLabel("Visibility:");
        auroraVisibilityLabel.setForeground(Color.WHITE);
        // Range 0–50, turned into 0.0–1.0 by dividing by 50; the default 15 gives 0.3.
        JSlider auroraBrightnessSlider = new JSlider(0, 50, 15);
        auroraBrightnessSlider.setOpaque(false);
        auroraBrightnessSlider.setForeground(Color.WHITE);
        auroraBrightnessSlider.setPreferredSize(new Dimension(DEFAULT_SLIDER_WIDTH, DEFAULT_SLIDER_HEIGHT));

        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        auroraControlPanel.add(auroraColor1Button, gbc);

// Second button
        gbc.gridx = 1;
        auroraControlPanel.add(auroraColor2Button, gbc);

// Third button
        gbc.gridx = 0;
        gbc.gridy = 1;
        auroraControlPanel.add(auroraColor3Button, gbc);

// Fourth button
        gbc.gridx = 1;
        auroraControlPanel.add(auroraColor4Button, gbc);

// Visibility label
        gbc.gridx = 0;
        gbc.gridy = 2;
        auroraControlPanel.add(auroraVisibilityLabel, gbc);

// Visibility slider
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        auroraControlPanel.add(auroraBrightnessSlider, gbc);

        // Each of the four aurora buttons works the same way: pick a colour, show it on the button
        // and send it to its own controller slot.
        auroraColor1Button.addActionListener(e -> {
            Color newColor = JColorChooser.showDialog(frame, "Choose Aurora Color 1", auroraColor1Button.getBackground());
            if (newColor != null) {
                auroraColor1Button.setBackground(newColor);
                controller.setAuroraColor1(newColor);
            }
        });

        auroraColor2Button.addActionListener(e -> {
            Color newColor = JColorChooser.showDialog(frame, "Choose Aurora Color 2", auroraColor2Button.getBackground());
            if (newColor != null) {
                auroraColor2Button.setBackground(newColor);
                controller.setAuroraColor2(newColor);
            }
        });

        auroraColor3Button.addActionListener(e -> {
            Color newColor = JColorChooser.showDialog(frame, "Choose Aurora Color 3", auroraColor3Button.getBackground());
            if (newColor != null) {
                auroraColor3Button.setBackground(newColor);
                controller.setAuroraColor3(newColor);
            }
        });

        auroraColor4Button.addActionListener(e -> {
            Color newColor = JColorChooser.showDialog(frame, "Choose Aurora Color 4", auroraColor4Button.getBackground());
            if (newColor != null) {
                auroraColor4Button.setBackground(newColor);
                controller.setAuroraColor4(newColor);
            }
        });
        auroraBrightnessSlider.addChangeListener(e -> {
            int sliderValue = auroraBrightnessSlider.getValue();
            // For example, 50 / 50f = 1.0 and 25 / 50f = 0.5.
            float auroraBrightness = sliderValue / 50f;
            controller.setAuroraBrightness(auroraBrightness);
        });
        JLabel auroraShowPlayedNotesLabel = new JLabel("Show Played Notes:");
        auroraShowPlayedNotesLabel.setForeground(Color.WHITE);

        JCheckBox auroraShowPlayedNotesCheckbox = new JCheckBox();
        auroraShowPlayedNotesCheckbox.setOpaque(true);
        auroraShowPlayedNotesCheckbox.setForeground(Color.WHITE);

// Add to the bottom of the aurora panel
        gbc.gridx = 0;
        gbc.gridy = 3;
        auroraControlPanel.add(auroraShowPlayedNotesLabel, gbc);
        gbc.gridx = 1;
        auroraControlPanel.add(auroraShowPlayedNotesCheckbox, gbc);

// Add these components for the note color controls (initially hidden)
        JLabel auroraNoteColorLabel = new JLabel("Note Color:");
        auroraNoteColorLabel.setForeground(Color.WHITE);
        auroraNoteColorLabel.setVisible(false);

        JButton auroraNoteColorButton = new JButton("Color");
        auroraNoteColorButton.setBackground(Color.RED);
        auroraNoteColorButton.setForeground(Color.WHITE);
        auroraNoteColorButton.setFocusPainted(false);
        auroraNoteColorButton.setBorderPainted(false);
        auroraNoteColorButton.setVisible(false);

// Add these components to the panel
        gbc.gridx = 0;
        gbc.gridy = 4;
        auroraControlPanel.add(auroraNoteColorLabel, gbc);
        gbc.gridx = 1;
        auroraControlPanel.add(auroraNoteColorButton, gbc);

// Add action listener to checkbox
        auroraShowPlayedNotesCheckbox.addActionListener(e -> {
            // The note-colour row is shown only while played notes are on; the hidden button keeps
            // its colour for when the row returns.
            boolean isSelected = auroraShowPlayedNotesCheckbox.isSelected();
            controller.setAuroraShowPlayedNotes(isSelected);

            // Show/hide note color controls based on checkbox state
            auroraNoteColorLabel.setVisible(isSelected);
            auroraNoteColorButton.setVisible(isSelected);

            // Force layout update
            auroraControlPanel.revalidate();
            auroraControlPanel.repaint();
        });

// Add action listener to note color button
        auroraNoteColorButton.addActionListener(e -> {
            // The chooser opens at the current button colour; cancelling changes nothing.
            Color newColor = JColorChooser.showDialog(frame, "Choose Note Color",
                    auroraNoteColorButton.getBackground());
            if (newColor != null) {
                auroraNoteColorButton.setBackground(newColor);
                controller.setAuroraNoteColor(newColor);
            }
        });
        // The listener for this item in createAnimationsPanel also runs on each click.
        auroraMode.addActionListener(e -> {
            controller.setMode("AURORA");
            showAnimationControls("AURORA");
            brightnessSlider.setValue(DEFAULT_BRIGHTNESS);
            controller.setBrightness(DEFAULT_BRIGHTNESS);
        });

        animationControlPanels.put("AURORA", auroraControlPanel);
        animationControlsContainer.add(auroraControlPanel, "AURORA");
        JPanel fireControlPanel = new JPanel(new GridBagLayout());
        fireControlPanel.setOpaque(false);

        JLabel fireLabel = new JLabel("Flame Color:");
        fireLabel.setForeground(Color.WHITE);

        JButton fireColorButton = new JButton("Color");
        fireColorButton.setBackground(new Color(255, 180, 0)); // Default to orange
        fireColorButton.setPreferredSize(new Dimension(80, 25));

        JLabel hotnessLabel = new JLabel("Hotness:");
        hotnessLabel.setForeground(Color.WHITE);

        JSlider hotnessSlider = new JSlider(0, 100, 50);
        hotnessSlider.setOpaque(false);
        hotnessSlider.setPreferredSize(new Dimension(DEFAULT_SLIDER_WIDTH, DEFAULT_SLIDER_HEIGHT));

        JLabel randomFireLabel = new JLabel("Random Fire Color:");
        randomFireLabel.setForeground(Color.WHITE);

        JCheckBox randomFireCheck = new JCheckBox();
        randomFireCheck.setOpaque(false);

        // Note Color controls
        JLabel fireNoteColorLabel = new JLabel("Note Color:");
        fireNoteColorLabel.setForeground(Color.WHITE);

        JButton fireNoteColorButton = new JButton("Color");
        fireNoteColorButton.setBackground(Color.WHITE);
        fireNoteColorButton.setForeground(Color.BLACK);
        fireNoteColorButton.setFocusPainted(false);
        fireNoteColorButton.setBorderPainted(false);

        JLabel fireNoteRandomLabel = new JLabel("Random Note Color:");
        fireNoteRandomLabel.setForeground(Color.WHITE);

        JCheckBox fireNoteRandomCheckbox = new JCheckBox();
        fireNoteRandomCheckbox.setOpaque(false);

        // Add components to panel
        gbc.insets = new Insets(5, 5, 5, 5);
        // The WEST anchor set here stays in the shared constraints for the cards built later,
        // until one of them sets anchor again.
        gbc.anchor = GridBagConstraints.WEST;

        gbc.gridx = 0;
        gbc.gridy = 0;
        fireControlPanel.add(fireLabel, gbc);
        gbc.gridx = 1;
        fireControlPanel.add(fireColorButton, gbc);

        gbc.gridx = 0;
        gbc.gridy = 1;
        fireControlPanel.add(hotnessLabel, gbc);
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.NONE;
        fireControlPanel.add(hotnessSlider, gbc);

        gbc.gridx = 0;
        gbc.gridy = 2;
        gbc.fill = GridBagConstraints.NONE;
        fireControlPanel.add(randomFireLabel, gbc);
        gbc.gridx = 1;
        fireControlPanel.add(randomFireCheck, gbc);

        gbc.gridx = 0;
        gbc.gridy = 3;
        fireControlPanel.add(fireNoteColorLabel, gbc);
        gbc.gridx = 1;
        fireControlPanel.add(fireNoteColorButton, gbc);

        gbc.gridx = 0;
        gbc.gridy = 4;
        fireControlPanel.add(fireNoteRandomLabel, gbc);
        gbc.gridx = 1;
        fireControlPanel.add(fireNoteRandomCheckbox, gbc);

        // Event Listeners
        fireColorButton.addActionListener(e -> {
            // The chooser opens at the controller's fire colour, not at the button's.
            Color newColor = JColorChooser.showDialog(frame, "Choose Fire Color", controller.getFireColor());
            if (newColor != null) {
                fireColorButton.setBackground(newColor);
                controller.setFireColor(newColor);

                // Update animation if running
                if (controller.getCurrentMode().equals("FIRE")) {
                    // Restarts only when FIRE is the current mode; otherwise the new value is just
                    // stored for the next run.
                    controller.setMode(null);
                    controller.setMode("FIRE");
                }
            }
        });

        // Values 0–100 are sent as 0.0–1.0 hotness on every tick.
        hotnessSlider.addChangeListener(e -> {
            float hotness = hotnessSlider.getValue() / 100f;
            controller.setFireHotness(hotness);

            // Update animation if running
            if (controller.getCurrentMode().equals("FIRE")) {
                controller.setMode(null);
                controller.setMode("FIRE");
            }
        });

        // Sends the flag and restarts Fire only if it is the current mode.
        randomFireCheck.addActionListener(e -> {
            controller.setRandomFireColor(randomFireCheck.isSelected());

            // Update animation if running
            if (controller.getCurrentMode().equals("FIRE")) {
                controller.setMode(null);
                controller.setMode("FIRE");
            }
        });

        // Sends the note colour and selects FIRE again.
        fireNoteColorButton.addActionListener(e ->{
            Color newColor = JColorChooser.showDialog(frame, "Choose Fire Note Color", fireNoteColorButton.getBackground());
            if (newColor != null) {
                controller.setFireNoteColor(newColor);
                fireNoteColorButton.setBackground(newColor);
                controller.setMode("FIRE");
            }
        });

        // Sends the random-note flag and selects FIRE again.
        fireNoteRandomCheckbox.addActionListener(e -> {
            controller.setFireRandomNoteColor(fireNoteRandomCheckbox.isSelected());
            controller.setMode("FIRE");
        });

        animationControlPanels.put("FIRE", fireControlPanel);
        animationControlsContainer.add(fireControlPanel, "FIRE");

        JPanel starwarsControlPanel = new JPanel(new GridBagLayout());
        starwarsControlPanel.setOpaque(true);
        starwarsControlPanel.setBackground(BACKGROUND_COLOR);

        JLabel starwarsBrightnessLabel = new JLabel("Brightness:");
        starwarsBrightnessLabel.setForeground(Color.WHITE);

        JSlider starwarsBrightnessSlider = new JSlider(0, 50, 25);
        starwarsBrightnessSlider.setOpaque(false);
        starwarsBrightnessSlider.setForeground(Color.WHITE);
        starwarsBrightnessSlider.setPreferredSize(new Dimension(DEFAULT_SLIDER_WIDTH, DEFAULT_SLIDER_HEIGHT));

        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        starwarsControlPanel.add(starwarsBrightnessLabel, gbc);
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        starwarsControlPanel.add(starwarsBrightnessSlider, gbc);

// Add change listener for brightness
        starwarsBrightnessSlider.addChangeListener(e -> {
            // Sends the shared controller brightness directly; the main slider is not moved.
            int sliderValue = starwarsBrightnessSlider.getValue();
            controller.setBrightness(sliderValue);
        });

        animationControlPanels.put("STARWARS", starwarsControlPanel);
        animationControlsContainer.add(starwarsControlPanel, "STARWARS");

        // The listener for this item in createAnimationsPanel also runs on each click.
        starwarsMode.addActionListener(e -> {
            controller.setMode("STARWARS");
            showAnimationControls("STARWARS");
            brightnessSlider.setValue(DEFAULT_BRIGHTNESS);
            controller.setBrightness(DEFAULT_BRIGHTNESS);
        });
        JPanel heartbeatControlPanel = new JPanel(new GridBagLayout());
        heartbeatControlPanel.setOpaque(true);
        heartbeatControlPanel.setBackground(BACKGROUND_COLOR);

        JLabel heartspeedLabel = new JLabel("Speed:");
        heartspeedLabel.setForeground(Color.WHITE);

        JSlider heartspeedSlider = new JSlider(0, 100, 50);
        heartspeedSlider.setOpaque(false);
        heartspeedSlider.setForeground(Color.WHITE);
        heartspeedSlider.setPreferredSize(new Dimension(DEFAULT_SLIDER_WIDTH, DEFAULT_SLIDER_HEIGHT));

        JLabel intensityLabel = new JLabel("Intensity:");
        intensityLabel.setForeground(Color.WHITE);

        JSlider intensitySlider = new JSlider(0, 100, 100);
        intensitySlider.setOpaque(false);
        intensitySlider.setForeground(Color.WHITE);
        intensitySlider.setPreferredSize(new Dimension(DEFAULT_SLIDER_WIDTH, DEFAULT_SLIDER_HEIGHT));

        JButton waveColorButton = new JButton("Wave Color");
        waveColorButton.setBackground(Color.RED);

        JButton bgColorButton = new JButton("Background");

// Add components to panel
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(5, 5, 5, 5);
        heartbeatControlPanel.add(waveColorButton, gbc);

        gbc.gridx = 1;
        heartbeatControlPanel.add(bgColorButton, gbc);

        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.anchor = GridBagConstraints.CENTER;
        heartbeatControlPanel.add(intensityLabel, gbc);
        gbc.gridx = 1;
        gbc.weightx = 0;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.NONE;
        heartbeatControlPanel.add(intensitySlider, gbc);

        gbc.gridx = 0;
        gbc.gridy = 2;
        heartbeatControlPanel.add(heartspeedLabel, gbc);
        gbc.gridx = 1;
        gbc.weightx = 0;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.NONE;
        heartbeatControlPanel.add(heartspeedSlider, gbc);

// Event listeners
        heartspeedSlider.addChangeListener(e -> {
            // Maps 0–100 onto 1.0–6.0: 0 gives 1.0, the default 50 gives 3.5, and 100 gives 6.0.
            float speed = 1.0f + (heartspeedSlider.getValue() / 20.0f);
            controller.setHeartbeatSpeed(speed);
        });

        intensitySlider.addChangeListener(e -> {
            // Values 0–100 are sent as 0.0–1.0; the default 100 is full intensity.
            float intensity = intensitySlider.getValue() / 100.0f;
            controller.setHeartbeatIntensity(intensity);
        });

        waveColorButton.addActionListener(e -> {
            // The chooser always opens at red, not at the button's current colour.
            Color newColor = JColorChooser.showDialog(frame, "Choose Wave Color", Color.RED);
            if (newColor != null) {
                controller.setHeartbeatColor(newColor);
                waveColorButton.setBackground(newColor);
            }
        });

        bgColorButton.addActionListener(e -> {
            // The chooser always opens at dark grey, whatever colour was picked before.
            Color newColor = JColorChooser.showDialog(frame, "Choose Background Color", Color.DARK_GRAY);
            if (newColor != null) {
                controller.setHeartbeatBackground(newColor);
                bgColorButton.setBackground(newColor);
            }
        });

        animationControlPanels.put("HEARTBEAT", heartbeatControlPanel);
        animationControlsContainer.add(heartbeatControlPanel, "HEARTBEAT");

        heartbeatMode.addActionListener(e -> {
            controller.setMode("HEARTBEAT");
            showAnimationControls("HEARTBEAT");
            animationControlsContainer.revalidate();
            animationControlsContainer.repaint();
            brightnessSlider.setValue(DEFAULT_BRIGHTNESS);
            controller.setBrightness(DEFAULT_BRIGHTNESS);
        });

        JPanel coralControlPanel = new JPanel(new GridBagLayout());
        coralControlPanel.setOpaque(true);
        coralControlPanel.setBackground(BACKGROUND_COLOR);


        JButton coralColorButton = new JButton("Color");
        coralColorButton.setBackground(new Color(50, 255, 50)); 
        coralColorButton.setFocusPainted(false);
        coralColorButton.setBorderPainted(false);
        JSlider coralBrightnessSlider = new JSlider(0, 50, 25);
        coralBrightnessSlider.setOpaque(false);
        coralBrightnessSlider.setForeground(Color.WHITE);
        coralBrightnessSlider.setPreferredSize(new Dimension(DEFAULT_SLIDER_WIDTH, DEFAULT_SLIDER_HEIGHT));

        JLabel coralNoteColorLabel = new JLabel("Note Color:");
        coralNoteColorLabel.setForeground(Color.WHITE);


        JButton coralNoteColorButton = new JButton("Color");
        coralNoteColorButton.setBackground(Color.WHITE);
        coralNoteColorButton.setForeground(Color.BLACK);
        coralNoteColorButton.setFocusPainted(false);
        coralNoteColorButton.setBorderPainted(false);

        JLabel coralNoteRandomLabel = new JLabel("Random Note Color:");
        coralNoteRandomLabel.setForeground(Color.WHITE);

        JCheckBox coralNoteRandomCheckbox = new JCheckBox();
        coralNoteRandomCheckbox.setOpaque(false);


        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        coralControlPanel.add(coralColorButton, gbc);
        gbc.gridx = 1;
        gbc.weightx = 0;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.NONE;
        coralControlPanel.add(coralBrightnessSlider, gbc);


        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        coralControlPanel.add(coralNoteColorLabel, gbc);
        gbc.gridx = 1;
        gbc.gridy = 1;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        coralControlPanel.add(coralNoteColorButton, gbc);
        gbc.gridx = 0;
        gbc.gridy = 2;
        coralControlPanel.add(coralNoteRandomLabel, gbc);
        gbc.gridx = 1;
        gbc.gridy = 2;
        coralControlPanel.add(coralNoteRandomCheckbox, gbc);

// Event listeners
        coralColorButton.addActionListener(e -> {
            // Stores the colour, then restarts CORAL by setting the mode to null and back.
            Color newColor = JColorChooser.showDialog(frame, "Choose Coral Color", coralColorButton.getBackground());
            if (newColor != null) {
                controller.setCoralColor(newColor);
                coralColorButton.setBackground(newColor);

                controller.setMode(null);
                controller.setMode("CORAL");
            }
        });

        // Same pattern as Rain: brightness on every tick, restart of CORAL when the thumb is
        // released.
        coralBrightnessSlider.addChangeListener(e -> {
            int sliderValue = coralBrightnessSlider.getValue();
            controller.setBrightness(sliderValue);
            if (!coralBrightnessSlider.getValueIsAdjusting()) {
                controller.setMode(null);
                controller.setMode("CORAL");
            }
        });

        // Sends the note colour and selects CORAL again.
        coralNoteColorButton.addActionListener(e -> {
            Color newColor = JColorChooser.showDialog(frame, "Choose Coral Note Color", coralNoteColorButton.getBackground());
            if (newColor != null) {
                controller.setCoralNoteColor(newColor);
                coralNoteColorButton.setBackground(newColor);
                controller.setMode("CORAL");
            }
        });

        // Sends the random-note flag and selects CORAL again.
        coralNoteRandomCheckbox.addActionListener(e -> {
            controller.setCoralRandomNoteColor(coralNoteRandomCheckbox.isSelected());
            controller.setMode("CORAL");
        });

        animationControlPanels.put("CORAL", coralControlPanel);
        animationControlsContainer.add(coralControlPanel, "CORAL");
        // The Colour Wipe, Supernova, Glass Fade and Radar cards have no menu items; they are
        // reached only from the animation combo box.
        JPanel colorWipeControlPanel = new JPanel(new GridBagLayout());
        colorWipeControlPanel.setOpaque(true);
        colorWipeControlPanel.setBackground(BACKGROUND_COLOR);

        JButton colorWipeColorButton = new JButton("Color");
        colorWipeColorButton.setBackground(Color.BLUE);
        colorWipeColorButton.setForeground(Color.WHITE);
        colorWipeColorButton.setFocusPainted(false);
        colorWipeColorButton.setBorderPainted(false);
        JLabel colorWipeLabel = new JLabel("Pick Wipe Color:");
        colorWipeLabel.setForeground(Color.WHITE);
        JLabel randomWipeLabel = new JLabel("Random color wipes:");
        randomWipeLabel.setForeground(Color.WHITE);
        JCheckBox randomWipeCheckbox = new JCheckBox();
        randomWipeCheckbox.setOpaque(false);
        JLabel reverseWipeLabel = new JLabel("Reverse:");
        reverseWipeLabel.setForeground(Color.WHITE);
        JCheckBox reverseWipeCheckbox = new JCheckBox();
        reverseWipeCheckbox.setOpaque(false);
        JLabel wipeBrightnessLabel = new JLabel("Brightness:");
        wipeBrightnessLabel.setForeground(Color.WHITE);
        JSlider wipeBrightnessSlider = new JSlider(0, 50, 25);
        wipeBrightnessSlider.setOpaque(false);
        wipeBrightnessSlider.setPreferredSize(new Dimension(DEFAULT_SLIDER_WIDTH, DEFAULT_SLIDER_HEIGHT));

        gbc.gridx = 0;
        gbc.gridy = 0;
        colorWipeControlPanel.add(colorWipeLabel, gbc);
        gbc.gridx = 1;
        colorWipeControlPanel.add(colorWipeColorButton, gbc);

        gbc.gridx = 0;
        gbc.gridy = 1;
        colorWipeControlPanel.add(randomWipeLabel, gbc);
        gbc.gridx = 1;
        colorWipeControlPanel.add(randomWipeCheckbox, gbc);

// Reverse controls
        gbc.gridx = 0;
        gbc.gridy = 2;
        colorWipeControlPanel.add(reverseWipeLabel, gbc);
        gbc.gridx = 1;
        colorWipeControlPanel.add(reverseWipeCheckbox, gbc);
        gbc.gridx = 0;

// Brightness control
        gbc.gridy = 3;
        colorWipeControlPanel.add(wipeBrightnessLabel, gbc);
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.NONE;
        colorWipeControlPanel.add(wipeBrightnessSlider, gbc);

// Add listeners for the controls
        colorWipeColorButton.addActionListener(e -> {
            // The colour is sent before COLORWIPE is selected again, so the mode picks it up.
            Color newColor = JColorChooser.showDialog(frame, "Choose Wipe Color", colorWipeColorButton.getBackground());
            if (newColor != null) {
                controller.setColorWipeColor(newColor);
                colorWipeColorButton.setBackground(newColor);
                controller.setMode("COLORWIPE");
            }
        });

        // Sends the flag and selects COLORWIPE again at once.
        randomWipeCheckbox.addActionListener(e -> {
            controller.setColorWipeRandom(randomWipeCheckbox.isSelected());
            controller.setMode("COLORWIPE");
        });

        // Sends the flag and selects COLORWIPE again at once.
        reverseWipeCheckbox.addActionListener(e -> {
            controller.setColorWipeReverse(reverseWipeCheckbox.isSelected());
            controller.setMode("COLORWIPE");
        });

        // The shared brightness gets the raw value on every tick, and the wipe gets value / 125.
        // The mode is selected again only once the thumb is released.
        wipeBrightnessSlider.addChangeListener(e -> {
            int sliderValue = wipeBrightnessSlider.getValue();
            controller.setBrightness(sliderValue);
            controller.setColorWipeBrightness(sliderValue / 125f); // default 25 gives the wipe's 0.2
        if (!wipeBrightnessSlider.getValueIsAdjusting()) {
            controller.setMode("COLORWIPE");
        }});

        animationControlPanels.put("COLORWIPE", colorWipeControlPanel);
        animationControlsContainer.add(colorWipeControlPanel, "COLORWIPE");
        JPanel supernovaControlPanel = new JPanel(new GridBagLayout());
        supernovaControlPanel.setOpaque(true);
        supernovaControlPanel.setBackground(BACKGROUND_COLOR);
        JLabel supernovaSpeedLabel = new JLabel("Speed:");
        supernovaSpeedLabel.setForeground(Color.WHITE);
        // Range 0–60 with a default of 22; the listener below turns the value into a delay.
        JSlider supernovaSpeedSlider = new JSlider(0, 60, 22);
        supernovaSpeedSlider.setOpaque(false);
        supernovaSpeedSlider.setPreferredSize(new Dimension(DEFAULT_SLIDER_WIDTH, DEFAULT_SLIDER_HEIGHT));
        gbc.gridx = 0;
        gbc.gridy = 0;
        supernovaControlPanel.add(supernovaSpeedLabel, gbc);
        gbc.gridx = 1;
        supernovaControlPanel.add(supernovaSpeedSlider, gbc);

        supernovaSpeedSlider.addChangeListener(e -> {
            if (!supernovaSpeedSlider.getValueIsAdjusting()) {
                controller.setSupernovaSpeed(supernovaSpeedSlider.getValue());
                controller.setMode("SUPERNOVA");
            }
            // Turns the position into a delay so that moving right runs faster: delay = 60 −
            // value. The default 22 gives 38, 60 gives 0 and 0 gives 60.
            if (!supernovaSpeedSlider.getValueIsAdjusting()) {
                // Invert speed: min value on slider = slowest (high delay)
                int minDelay = 0;   // Fastest
                int maxDelay = 60; // Slowest
                int sliderVal = supernovaSpeedSlider.getValue();
                int delay = maxDelay - (sliderVal - minDelay);
                controller.setSupernovaSpeed(delay);
                controller.setMode("SUPERNOVA");
            }
        });


        animationControlPanels.put("SUPERNOVA", supernovaControlPanel);
        animationControlsContainer.add(supernovaControlPanel, "SUPERNOVA");
        JPanel glassFadeControlPanel = new JPanel(new GridBagLayout());
        glassFadeControlPanel.setOpaque(true);
        glassFadeControlPanel.setBackground(BACKGROUND_COLOR);

        JLabel glassFadeBrightnessLabel = new JLabel("Brightness:");
        glassFadeBrightnessLabel.setForeground(Color.WHITE);

        JSlider glassFadeBrightnessSlider = new JSlider(0, 100, 100);
        glassFadeBrightnessSlider.setOpaque(false);
        glassFadeBrightnessSlider.setPreferredSize(new Dimension(DEFAULT_SLIDER_WIDTH, DEFAULT_SLIDER_HEIGHT));

        gbc.gridx = 0;
        gbc.gridy = 0;
        glassFadeControlPanel.add(glassFadeBrightnessLabel, gbc);
        gbc.gridx = 1;
        glassFadeControlPanel.add(glassFadeBrightnessSlider, gbc);

        glassFadeBrightnessSlider.addChangeListener(e -> {
            // Values 0–100 are sent as 0.0–1.0 on every tick; GLASSFADE is selected again once the
            // thumb is released.
            float value = glassFadeBrightnessSlider.getValue() / 100f;
            controller.setGlassFadeBrightness(value);
        if (!glassFadeBrightnessSlider.getValueIsAdjusting()) {
            controller.setMode("GLASSFADE");    
        }});
        animationControlPanels.put("GLASSFADE", glassFadeControlPanel);
        animationControlsContainer.add(glassFadeControlPanel, "GLASSFADE");
        JPanel radarControlPanel = new JPanel(new GridBagLayout());
        radarControlPanel.setOpaque(true);
        radarControlPanel.setBackground(BACKGROUND_COLOR);

        // Color control
        JButton radarColorButton = new JButton("Color");
        radarColorButton.setBackground(new Color(0,255,120));
        radarColorButton.setForeground(Color.BLACK);
        radarColorButton.setFocusPainted(false);
        radarColorButton.setBorderPainted(false);

        JLabel radarColorLabel = new JLabel("Radar Color:");
        radarColorLabel.setForeground(Color.WHITE);

        // Arc length control
        JLabel radarArcLabel = new JLabel("Tail Length:");
        radarArcLabel.setForeground(Color.WHITE);

        // Tail length from 2 to 40, default 10; it is sent only when the thumb is released.
        JSlider radarArcSlider = new JSlider(2, 40, 10);
        radarArcSlider.setOpaque(false);
        radarArcSlider.setPreferredSize(new Dimension(DEFAULT_SLIDER_WIDTH, DEFAULT_SLIDER_HEIGHT));

        // Speed control
        JLabel radarSpeedLabel = new JLabel("Speed:");
        radarSpeedLabel.setForeground(Color.WHITE);

        // Range 2–60 with a default of 12; the listener below inverts it into a delay.
        JSlider radarSpeedSlider = new JSlider(2, 60, 12);
        radarSpeedSlider.setOpaque(false);
        radarSpeedSlider.setPreferredSize(new Dimension(DEFAULT_SLIDER_WIDTH, DEFAULT_SLIDER_HEIGHT));

        // Brightness control
        JLabel radarBrightnessLabel = new JLabel("Brightness:");
        radarBrightnessLabel.setForeground(Color.WHITE);

        JSlider radarBrightnessSlider = new JSlider(0, 100, 100);
        radarBrightnessSlider.setOpaque(false);
        radarBrightnessSlider.setPreferredSize(new Dimension(DEFAULT_SLIDER_WIDTH, DEFAULT_SLIDER_HEIGHT));

        // Layout
        gbc.gridx = 0;
        gbc.gridy = 0;
        radarControlPanel.add(radarColorLabel, gbc);
        gbc.gridx = 1;
        radarControlPanel.add(radarColorButton, gbc);

        gbc.gridx = 0;
        gbc.gridy = 1;
        radarControlPanel.add(radarArcLabel, gbc);
        gbc.gridx = 1;
        radarControlPanel.add(radarArcSlider, gbc);

        gbc.gridx = 0;
        gbc.gridy = 2;
        radarControlPanel.add(radarSpeedLabel, gbc);
        gbc.gridx = 1;
        radarControlPanel.add(radarSpeedSlider, gbc);

        gbc.gridx = 0;
        gbc.gridy = 3;
        radarControlPanel.add(radarBrightnessLabel, gbc);
        gbc.gridx = 1;
        radarControlPanel.add(radarBrightnessSlider, gbc);

        // Event listeners
        radarColorButton.addActionListener(e -> {
            // Sends the colour, updates the button and selects RADAR again.
            Color newColor = JColorChooser.showDialog(frame, "Choose Radar Color", radarColorButton.getBackground());
            if (newColor != null) {
                controller.setRadarColor(newColor);
                radarColorButton.setBackground(newColor);
                controller.setMode("RADAR");
            }
        });
        
         // Sends the arc length and selects RADAR again only when the thumb is released.
         radarArcSlider.addChangeListener(e -> {
             if (!radarArcSlider.getValueIsAdjusting()) {
                controller.setRadarArcLength(radarArcSlider.getValue());
                controller.setMode("RADAR");
            }
         });

        radarSpeedSlider.addChangeListener(e -> {
            if (!radarSpeedSlider.getValueIsAdjusting()) {
                // Invert speed: min value on slider = slowest (high delay)
                int minDelay = 2;   // Fastest
                int maxDelay = 60; // Slowest
                int sliderVal = radarSpeedSlider.getValue();
                // delay = 60 − (value − 2). The default 12 gives 50, the maximum 60 gives 2 and
                // the minimum 2 gives 60, so the delay stays within 2–60 and a higher slider means
                // a shorter delay.
                int delay = maxDelay - (sliderVal - minDelay);
                controller.setRadarSpeed(delay);
                controller.setMode("RADAR");
            }
        });

        // Values 0–100 are sent as 0.0–1.0 on every tick; RADAR is selected again on release.
        radarBrightnessSlider.addChangeListener(e -> {
            float value = radarBrightnessSlider.getValue() / 100f;
            controller.setRadarBrightness(value);
            if (!radarBrightnessSlider.getValueIsAdjusting()) {
                controller.setMode("RADAR");
            }
        });

        animationControlPanels.put("RADAR", radarControlPanel);
        animationControlsContainer.add(radarControlPanel, "RADAR");

        // Replaces the scale registry and container created earlier in this method with new ones.
        // The container used from here on has no EMPTY card, starts hidden and asks for 300 × 180.
        scaleControlPanels = new HashMap<>();
        scaleControlsContainer = new JPanel(new CardLayout());
        scaleControlsContainer.setOpaque(true);
        scaleControlsContainer.setVisible(false);
        scaleControlsContainer.setPreferredSize(new Dimension(300, 180));

        // Scale card: bass-note and scale-note colours, brightness, wrong-note colour and the
        // opposite-colour switch.
        JPanel scaleControlPanel = new JPanel(new GridBagLayout());
        scaleControlPanel.setOpaque(true);
        scaleControlPanel.setBackground(BACKGROUND_COLOR);
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.anchor = GridBagConstraints.CENTER;
        JButton bassNoteColorButton = new JButton("Bass Note Color");
        JButton scaleNotesColorButton = new JButton("Scale Notes Color");
        bassNoteColorButton.setBackground(Color.GREEN);
        scaleNotesColorButton.setBackground(new Color(255, 255, 0));
        gbc.gridx = 0;
        gbc.gridy = 0;
        scaleControlPanel.add(bassNoteColorButton, gbc);
        gbc.gridx = 1;
        gbc.gridy = 0;
        scaleControlPanel.add(scaleNotesColorButton, gbc);

        JLabel scalebrightnessLabel = new JLabel("Brightness:");
        scalebrightnessLabel.setForeground(Color.WHITE);
        JSlider scaleBrightnessSlider = new JSlider(0, 50, 25);
        scaleBrightnessSlider.setPreferredSize(new Dimension(DEFAULT_SLIDER_WIDTH, DEFAULT_SLIDER_HEIGHT));
        scaleBrightnessSlider.setOpaque(false);
        scaleBrightnessSlider.setForeground(Color.WHITE);

        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        scaleControlPanel.add(scalebrightnessLabel, gbc);
        gbc.gridx = 1;
        gbc.gridy = 1;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        scaleControlPanel.add(scaleBrightnessSlider, gbc);
        // updateScaleColors redraws the scale on display with the new colour.
        bassNoteColorButton.addActionListener(e -> {
            Color newColor = JColorChooser.showDialog(frame, "Choose Bass Note Color", bassNoteColorButton.getBackground());
            if (newColor != null) {
                controller.setBaseNoteColor(newColor);
                bassNoteColorButton.setBackground(newColor);
                controller.updateScaleColors();
            }
        });

        // Same as the bass colour: store, show on the button, redraw.
        scaleNotesColorButton.addActionListener(e -> {
            Color newColor = JColorChooser.showDialog(frame, "Choose Scale Notes Color", scaleNotesColorButton.getBackground());
            if (newColor != null) {
                controller.setScaleNoteColor(newColor);
                scaleNotesColorButton.setBackground(newColor);
                controller.updateScaleColors();
            }
        });

        // Values 0–50 divided by 50 give 0.0–1.0; the default 25 gives 0.5.
        scaleBrightnessSlider.addChangeListener(e -> {
            controller.setScaleBrightness(scaleBrightnessSlider.getValue() / 50f);
        if (!scaleBrightnessSlider.getValueIsAdjusting()) {
        }});

        JLabel wrongNoteLabel = new JLabel("Wrong Note Color:");
        wrongNoteLabel.setForeground(Color.WHITE);

        JButton wrongNoteColorButton = new JButton("Wrong Note");
        wrongNoteColorButton.setPreferredSize(new Dimension(120, 30));
        wrongNoteColorButton.setBackground(Color.RED);
        wrongNoteColorButton.setForeground(Color.WHITE);
        wrongNoteColorButton.setFont(new Font("Segoe UI", Font.BOLD, 10));
        wrongNoteColorButton.setFocusPainted(false);
        wrongNoteColorButton.setBorderPainted(true);

// Color Chooser Listener
        wrongNoteColorButton.addActionListener(e -> {
            // The colour goes to the controller and the button; nothing is redrawn here.
            Color newColor = JColorChooser.showDialog(frame, "Choose Wrong Note Color", wrongNoteColorButton.getBackground());
            if (newColor != null) {
                controller.setWrongNoteColor(newColor);
                wrongNoteColorButton.setBackground(newColor);
            }
        });
        JLabel blinkLabel = new JLabel("Opposite Color:");
        blinkLabel.setToolTipText("Notes will light of opposite color");
        blinkLabel.setForeground(Color.WHITE);
        JCheckBox blinkWrongNoteCheckBox = new JCheckBox();
        blinkWrongNoteCheckBox.setOpaque(false);
        // Starts from the controller's current flag, so the checkbox and the controller agree when
        // the card is built.
        blinkWrongNoteCheckBox.setSelected(controller.isBlinkWrongNote());
        blinkWrongNoteCheckBox.addActionListener(e -> controller.setBlinkWrongNote(blinkWrongNoteCheckBox.isSelected()));
        gbc.gridx = 0;
        gbc.gridy = 2;
        scaleControlPanel.add(wrongNoteLabel, gbc);

        gbc.gridx = 1;
        gbc.gridy = 2;
        scaleControlPanel.add(wrongNoteColorButton, gbc);
        gbc.gridx = 0;
        gbc.gridy = 3;
        scaleControlPanel.add(blinkLabel, gbc);

        gbc.gridx = 1;
        gbc.gridy = 3;
        scaleControlPanel.add(blinkWrongNoteCheckBox, gbc);
        // Registered under SCALE, the card activateScale shows.
        scaleControlPanels.put("SCALE", scaleControlPanel);
        scaleControlsContainer.add(scaleControlPanel, "SCALE");
        // Chord card, laid out like the Scale card: root and note colours, brightness, wrong-note
        // colour and the opposite-colour switch.
        JPanel chordControlPanel = new JPanel(new GridBagLayout());
        chordControlPanel.setOpaque(true);
        chordControlPanel.setBackground(BACKGROUND_COLOR);
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.anchor = GridBagConstraints.CENTER;
        JButton chordRootColorButton = new JButton("Chord Root Color");
        JButton chordNotesColorButton = new JButton("Chord Notes Color");
        chordRootColorButton.setBackground(Color.CYAN);
        chordNotesColorButton.setBackground(new Color(153, 0, 204)); // Purple
        gbc.gridx = 0;
        gbc.gridy = 0;
        chordControlPanel.add(chordRootColorButton, gbc);
        gbc.gridx = 1;
        gbc.gridy = 0;
        chordControlPanel.add(chordNotesColorButton, gbc);

        JLabel chordbrightnessLabel = new JLabel("Brightness:");
        chordbrightnessLabel.setForeground(Color.WHITE);
        JSlider chordBrightnessSlider = new JSlider(0, 50, 25);
        chordBrightnessSlider.setPreferredSize(new Dimension(DEFAULT_SLIDER_WIDTH, DEFAULT_SLIDER_HEIGHT));
        chordBrightnessSlider.setOpaque(false);
        chordBrightnessSlider.setForeground(Color.WHITE);

        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        chordControlPanel.add(chordbrightnessLabel, gbc);
        gbc.gridx = 1;
        gbc.gridy = 1;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        chordControlPanel.add(chordBrightnessSlider, gbc);

        JLabel chordWrongNoteLabel = new JLabel("Wrong Note Color:");
        chordWrongNoteLabel.setForeground(Color.WHITE);

        JButton chordWrongNoteColorButton = new JButton("Wrong Note");
        chordWrongNoteColorButton.setPreferredSize(new Dimension(120, 30));
        chordWrongNoteColorButton.setBackground(Color.RED);
        chordWrongNoteColorButton.setForeground(Color.WHITE);
        chordWrongNoteColorButton.setFont(new Font("Segoe UI", Font.BOLD, 10));
        chordWrongNoteColorButton.setFocusPainted(false);
        chordWrongNoteColorButton.setBorderPainted(true);

// Add listener for color chooser
        chordWrongNoteColorButton.addActionListener(e -> {
            // Stores the chord wrong-note colour in the controller and on the button.
            Color newColor = JColorChooser.showDialog(frame, "Choose Chord Wrong Note Color",
                    chordWrongNoteColorButton.getBackground());
            if (newColor != null) {
                controller.setChordWrongNoteColor(newColor);
                chordWrongNoteColorButton.setBackground(newColor);
            }
        });

        JLabel chordBlinkLabel = new JLabel("Opposite Color:");
        chordBlinkLabel.setForeground(Color.WHITE);

        JCheckBox chordBlinkWrongNoteCheckBox = new JCheckBox();
        chordBlinkWrongNoteCheckBox.setOpaque(false);
        // Starts from the controller's current flag, so the checkbox and the controller agree.
        chordBlinkWrongNoteCheckBox.setSelected(controller.isChordBlinkWrongNote());
        chordBlinkWrongNoteCheckBox.addActionListener(e -> controller.setChordBlinkWrongNote(chordBlinkWrongNoteCheckBox.isSelected()));

        gbc.gridx = 0;
        gbc.gridy = 2;
        chordControlPanel.add(chordWrongNoteLabel, gbc);
        gbc.gridx = 1;
        gbc.gridy = 2;
        chordControlPanel.add(chordWrongNoteColorButton, gbc);

        gbc.gridx = 0;
        gbc.gridy = 3;
        chordControlPanel.add(chordBlinkLabel, gbc);
        gbc.gridx = 1;
        gbc.gridy = 3;
        chordControlPanel.add(chordBlinkWrongNoteCheckBox, gbc);

        // Added directly under CHORD_CONTROLS, the card activateChord shows.
        chordControlsContainer.add(chordControlPanel, "CHORD_CONTROLS");
        chordControlPanels.put("CHORD_CONTROLS", chordControlPanel);
        // createChordPanel builds a whole chord tab here and registers it as the CHORD card. Each
        // call also reassigns chordModeSwitch and chordModeControlsContainer and attaches another
        // pair of listeners to the shared root and chord boxes; createAndShowGUI calls it again
        // for the Chord tab, whose switch is the one the fields finally keep.
        JPanel mainChordPanel = createChordPanel();
        chordControlPanels.put("CHORD", mainChordPanel);

        // Stores the root colour in the controller and on the button; nothing is redrawn here.
        chordRootColorButton.addActionListener(e -> {
            Color newColor = JColorChooser.showDialog(frame, "Choose Chord Root Color", chordRootColorButton.getBackground());
            if (newColor != null) {
                controller.setChordRootColor(newColor);
                chordRootColorButton.setBackground(newColor);
            }
        });

        // Stores the chord-note colour in the controller and on the button.
        chordNotesColorButton.addActionListener(e -> {
            Color newColor = JColorChooser.showDialog(frame, "Choose Chord Notes Color", chordNotesColorButton.getBackground());
            if (newColor != null) {
                controller.setChordNoteColor(newColor);
                chordNotesColorButton.setBackground(newColor);
            }
        });

        // Values 0–50 divided by 50 give 0.0–1.0; the default 25 gives 0.5.
        chordBrightnessSlider.addChangeListener(e -> {
            controller.setChordBrightness(chordBrightnessSlider.getValue() / 50f);
        if (!chordBrightnessSlider.getValueIsAdjusting()) {
        }});

    }

    /**
     * Creates and displays the main application GUI.
     * Initializes all components and sets up the main window.
     */
    private static void createAndShowGUI() {
        // Builds the whole window on the event thread: look and feel, components, frame, six tabs,
        // card containers, the tab-change listener, the bottom bar and the close handler. Any
        // failure is turned into a warning and a frame is still shown.
        System.out.println("=== Starting createAndShowGUI() ===");
        
        // Try to set the look and feel
        try {
            System.out.println("Setting look and feel...");
            // Set before any component exists, so everything initializeComponents creates uses
            // Nimbus; on failure the default look is kept.
            UIManager.setLookAndFeel("javax.swing.plaf.nimbus.NimbusLookAndFeel");
            System.out.println("Look and feel set successfully");
        } catch (Exception e) {
            System.err.println("Warning: Could not set look and feel: " + e.getMessage());
            e.printStackTrace();
            // Continue anyway - not critical
        }

        // Initialize components
        try {
            System.out.println("Initializing components...");
            // A failure here is logged and building continues. Later builders that need a missing
            // field then throw, and the outer catch shows the fallback frame.
            initializeComponents();
            System.out.println("Components initialized successfully");
        } catch (Exception e) {
            System.err.println("Error initializing components: " + e.getMessage());
            e.printStackTrace();
            // Continue anyway - try to show GUI
        }

        // Create main frame
        try {
            System.out.println("Creating JFrame...");
            frame = new JFrame("Philic Piano LED Controller v2.4.0");
            // Replaced further down by DO_NOTHING_ON_CLOSE together with a window listener.
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setLayout(new BorderLayout());
            frame.getContentPane().setBackground(BACKGROUND_COLOR);
            // Fixed size; pack decides it, with 750 × 450 as the minimum.
            frame.setResizable(false);
            frame.setMinimumSize(new Dimension(750, 450));
            System.out.println("JFrame created successfully");

            // Set application icon for frame and taskbar
            try {
                System.out.println("Loading application icon...");
                // Load icon from JAR resources
                ImageIcon icon = new ImageIcon(PianoLEDMain.class.getResource("/app_icon.png"));
                // The frame uses the PNG icon; the device dialog used the .ico one.
                frame.setIconImage(icon.getImage());
                
                // Set application icon for taskbar/dock where supported
                if (Taskbar.isTaskbarSupported()) {
                    // Both checks are needed because Taskbar.getTaskbar and setIconImage throw
                    // UnsupportedOperationException on platforms without that feature.
                    Taskbar taskbar = Taskbar.getTaskbar();
                    if (taskbar.isSupported(Taskbar.Feature.ICON_IMAGE)) {
                        taskbar.setIconImage(icon.getImage());
                    }
                }
            } catch (Exception e) {
                System.err.println("Could not load application icon: " + e.getMessage());
                // Icon loading is not critical, continue without it
            }

            // Create main container
            System.out.println("Creating main container...");
            JPanel container = new JPanel(new BorderLayout());
            container.setBackground(BACKGROUND_COLOR);

            // Create the tabbed pane (always visible)
            System.out.println("Creating tabbed pane...");
            // The tab titles matter: the change listener below compares them to decide which modes
            // to turn off. Main and Backlight are added now and the other four after their
            // wrappers are built, giving the order Main, Backlight, Split, Animations, Scale,
            // Chord.
            JTabbedPane tabbedPane = new JTabbedPane();
            tabbedPane.setBackground(BACKGROUND_COLOR);
            tabbedPane.setForeground(Color.WHITE);
            tabbedPane.setFont(new Font("Segoe UI", Font.BOLD, 12));

            // Add main panel
            System.out.println("Creating Main panel...");
            try {
                // A builder's failure becomes a RuntimeException, which the outer catch handles
                // while still showing a frame.
                tabbedPane.addTab("Main", createMainPanel());
                System.out.println("Main panel created successfully");
            } catch (Exception e) {
                System.err.println("ERROR creating Main panel: " + e.getMessage());
                e.printStackTrace();
                throw new RuntimeException("Failed to create Main panel", e);
            }

            // Add backlight panel
            System.out.println("Creating Backlight panel...");
            try {
                tabbedPane.addTab("Backlight", createBacklightPanel());
                System.out.println("Backlight panel created successfully");
            } catch (Exception e) {
                System.err.println("ERROR creating Backlight panel: " + e.getMessage());
                e.printStackTrace();
                throw new RuntimeException("Failed to create Backlight panel", e);
            }

            // Add Split panel
            System.out.println("Creating Split panel...");
            JPanel splitTabPanel = new JPanel(new BorderLayout());
            splitTabPanel.setBackground(BACKGROUND_COLOR);
            try {
                splitTabPanel.add(createSplitPanel(), BorderLayout.NORTH);
                // Split controls will be handled by FlowLayout wrapper below
                System.out.println("Split panel created successfully");
            } catch (Exception e) {
                System.err.println("ERROR creating Split panel: " + e.getMessage());
                e.printStackTrace();
                throw new RuntimeException("Failed to create Split panel", e);
            }

            // Add Animations panel
            System.out.println("Creating Animations panel...");
            JPanel animationsTabPanel = new JPanel(new BorderLayout());
            animationsTabPanel.setBackground(BACKGROUND_COLOR);
            try {
                animationsTabPanel.add(createAnimationsPanel(), BorderLayout.NORTH);
                // Put in CENTER for now. Adding the container to controlsWrapper later moves it
                // there, and the wrapper takes over the CENTER slot.
                animationsTabPanel.add(animationControlsContainer, BorderLayout.CENTER);
                System.out.println("Animations panel created successfully");
            } catch (Exception e) {
                System.err.println("ERROR creating Animations panel: " + e.getMessage());
                e.printStackTrace();
                throw new RuntimeException("Failed to create Animations panel", e);
            }

            // Add Scale panel
            System.out.println("Creating Scale panel...");
            JPanel scaleTabPanel = new JPanel(new BorderLayout());
            scaleTabPanel.setBackground(BACKGROUND_COLOR);
            try {
                scaleTabPanel.add(createScalePanel(), BorderLayout.NORTH);
                // Scale controls will be handled by FlowLayout wrapper below
                System.out.println("Scale panel created successfully");
            } catch (Exception e) {
                System.err.println("ERROR creating Scale panel: " + e.getMessage());
                e.printStackTrace();
                throw new RuntimeException("Failed to create Scale panel", e);
            }

            // Add Chord panel
            System.out.println("Creating Chord panel...");
            JPanel chordTabPanel = new JPanel(new BorderLayout());
            chordTabPanel.setBackground(BACKGROUND_COLOR);
            try {
                // Second call of createChordPanel; this tab's switch is the one the static field
                // ends up holding.
                chordTabPanel.add(createChordPanel(), BorderLayout.NORTH);
                // Chord controls will be handled by FlowLayout wrapper below
                System.out.println("Chord panel created successfully");
            } catch (Exception e) {
                System.err.println("ERROR creating Chord panel: " + e.getMessage());
                e.printStackTrace();
                throw new RuntimeException("Failed to create Chord panel", e);
            }

            // Make split container transparent
            splitControlsContainer.setOpaque(false);
            // Made transparent here, overriding the opaque setting from initializeComponents, so
            // the tab background shows through.
            splitControlsContainer.setPreferredSize(new Dimension(200, 180));
            splitControlsContainer.setAlignmentX(Component.CENTER_ALIGNMENT);

            // Make animation container transparent
            animationControlsContainer.setOpaque(false);
            animationControlsContainer.setPreferredSize(new Dimension(300, 180));
            animationControlsContainer.setAlignmentX(Component.CENTER_ALIGNMENT);

            // Make scale container transparent
            scaleControlsContainer.setOpaque(false);
            scaleControlsContainer.setPreferredSize(new Dimension(300, 180));
            scaleControlsContainer.setAlignmentX(Component.CENTER_ALIGNMENT);

            // Make chord container transparent
            chordControlsContainer.setOpaque(false);
            chordControlsContainer.setPreferredSize(new Dimension(300, 180));
            chordControlsContainer.setAlignmentX(Component.CENTER_ALIGNMENT);

            // Create wrapper panels with FlowLayout for proper centering
            JPanel splitcontrolsWrapper = new JPanel(new FlowLayout(FlowLayout.CENTER));
            // FlowLayout wrappers centre each fixed-size container. Placed directly in
            // BorderLayout.CENTER, it would be stretched to fill the tab.
            splitcontrolsWrapper.setOpaque(false);
            splitcontrolsWrapper.add(splitControlsContainer);
            splitTabPanel.add(splitcontrolsWrapper, BorderLayout.CENTER);

            // Create wrapper panel for centering animation controls
            JPanel controlsWrapper = new JPanel(new FlowLayout(FlowLayout.CENTER));
            controlsWrapper.setOpaque(false);
            controlsWrapper.add(animationControlsContainer);
            animationsTabPanel.add(controlsWrapper, BorderLayout.CENTER);

            // Create wrapper panel for centering scale controls
            JPanel scalecontrolsWrapper = new JPanel(new FlowLayout(FlowLayout.CENTER));
            scalecontrolsWrapper.setOpaque(false);
            scalecontrolsWrapper.add(scaleControlsContainer);
            scaleTabPanel.add(scalecontrolsWrapper, BorderLayout.CENTER);
            
            // Create wrapper panel for centering chord controls
            JPanel chordControlsWrapper = new JPanel(new FlowLayout(FlowLayout.CENTER));
            chordControlsWrapper.setOpaque(false);
            chordControlsWrapper.add(chordControlsContainer);
            chordTabPanel.add(chordControlsWrapper, BorderLayout.CENTER);

            // Add split control panels to their respective containers
            System.out.println("Adding control panels to containers...");
            // Adds every registered card under its name. A panel already in the container is
            // removed and added again, so the cards added in initializeComponents are not
            // duplicated.
            for (Map.Entry<String, JPanel> entry : splitControlPanels.entrySet()) {
                splitControlsContainer.add(entry.getValue(), entry.getKey());
            }

            // Add animation control panels to their container
            for (Map.Entry<String, JPanel> entry : animationControlPanels.entrySet()) {
                animationControlsContainer.add(entry.getValue(), entry.getKey());
            }

            // Add scale control panels to their container
            for (Map.Entry<String, JPanel> entry : scaleControlPanels.entrySet()) {
                scaleControlsContainer.add(entry.getValue(), entry.getKey());
            }
            
            // Add chord control panels to their container
            for (Map.Entry<String, JPanel> entry : chordControlPanels.entrySet()) {
                chordControlsContainer.add(entry.getValue(), entry.getKey());
            }
            System.out.println("Control panels added to containers");

            // Add tabs to the pane
            System.out.println("Adding tabs to tabbed pane...");
            // Added after their contents are complete, so the tabs appear in the order given
            // above.
            tabbedPane.addTab("Split", splitTabPanel);
            tabbedPane.addTab("Animations", animationsTabPanel);
            tabbedPane.addTab("Scale", scaleTabPanel);
            tabbedPane.addTab("Chord", chordTabPanel);
            System.out.println("All tabs added successfully");

            // Initially hide all controls containers
            System.out.println("Setting initial visibility of containers...");
            // All card containers start hidden; a mode switch or the animation combo makes its own
            // container visible.
            animationControlsContainer.setVisible(false);
            scaleControlsContainer.setVisible(false);
            chordControlsContainer.setVisible(false);
            splitControlsContainer.setVisible(false);
            System.out.println("Container visibility set");

            // Add tab change listener
            System.out.println("Adding tab change listener...");
            // Runs on every tab switch. Each block turns a mode off, in both its widgets and the
            // controller, when the tab that owns the mode is not the one now selected.
            tabbedPane.addChangeListener(e -> {
                JTabbedPane sourceTabbedPane = (JTabbedPane) e.getSource();
                int selectedIndex = sourceTabbedPane.getSelectedIndex();
                String selectedTitle = sourceTabbedPane.getTitleAt(selectedIndex);
                
                // Deactivate backlight mode if we're not on the Backlight tab
                if (!"Backlight".equals(selectedTitle) && controller.isBacklightMode()) {
                    // The block runs on the controller's own flag, so backlight state is cleared
                    // whenever it is on, even if the switch is already off.
                    if (backlightModeSwitch != null && backlightModeSwitch.isSelected()) {
                        backlightModeSwitch.setSelected(false);
                    }
                    if (backlightControlsContainer != null) {
                        backlightControlsContainer.setVisible(false);
                    }
                    controller.clearBacklight();
                }

                if (!"Scale".equals(selectedTitle) && scaleModeSwitch != null && scaleModeSwitch.isSelected()) {
                    scaleModeSwitch.setSelected(false);
                    if (scaleModeControlsContainer != null) {
                        scaleModeControlsContainer.setVisible(false);
                    }
                    scaleControlsContainer.setVisible(false);
                    
                    // Reset combo box selections; this fires their listeners, so the mode is
                    // cleared after.
                    if (keyComboBox != null) {
                        keyComboBox.setSelectedItem("C");
                    }
                    if (scaleComboBox != null) {
                        scaleComboBox.setSelectedItem("Major");
                    }
                    // Clear the scale mode
                    controller.clearScaleFindingMode();
                    // activateScale calls findScale and sets the find-scale flag whenever both
                    // boxes have a selection, even with the switch off. The resets above therefore
                    // start a search, and the two clearing calls must come after them.
                    controller.setfindScalebuttonPressed(false);
                    
                }

                if (!"Chord".equals(selectedTitle) && chordModeSwitch != null && chordModeSwitch.isSelected()) {
                    chordModeSwitch.setSelected(false);
                    if (chordModeControlsContainer != null) {
                        chordModeControlsContainer.setVisible(false);
                    }
                    // Clear the chord mode
                    controller.clearChordFindingMode();
                    // The chord mode is cleared before the boxes are reset. activateChord does
                    // nothing while its switch is off, so the resets below send nothing.
                    controller.setChordFindMode(false);
                    chordControlsContainer.setVisible(false);
                    
                    // Reset combo box selections
                    if (rootComboBox != null) {
                        rootComboBox.setSelectedItem("C");
                    }
                    if (chordComboBox != null) {
                        chordComboBox.setSelectedItem("Major");
                    }
                    
                }

                if (!"Split".equals(selectedTitle) && splitModeSwitch != null && splitModeSwitch.isSelected()) {
                    splitModeSwitch.setSelected(false);
                    if (splitModeControlsContainer != null) {
                        splitModeControlsContainer.setVisible(false);
                    }
                    // Hides the split controls and clears the controller's split state, the same
                    // as turning the Split switch off.
                    controller.clearSplit();
                }


                if (!"Animations".equals(selectedTitle)) {
                    // Clearing the combo fires its listener, whose no-selection branch already
                    // hides the controls and sets the mode to null; the call below repeats that.
                    if (animationComboBox != null && animationComboBox.getSelectedIndex() >= 0) {
                        animationComboBox.setSelectedIndex(-1);
                        // Passing null as the mode stops the selected animation; the same call is
                        // made on window close. Other tab changes keep the Main tab's mode.
                        controller.setMode(null);
                    }
                    if (animationControlsContainer != null) {
                        animationControlsContainer.setVisible(false);
                    }

                }
            });
            System.out.println("Tab change listener added");

            // Add components to main container
            System.out.println("Adding components to main container...");
            // The tabs fill the centre of the container, and the bottom bar takes the page end.
            container.add(tabbedPane, BorderLayout.CENTER);
            System.out.println("Tabbed pane added to container");
            
            System.out.println("Creating bottom panel...");
            try {
                // createBottomPanel is where the status lamps and refresh button are created, so
                // the lamp setters do nothing until this call has run.
                container.add(createBottomPanel(), BorderLayout.PAGE_END);
                System.out.println("Bottom panel added to container");
            } catch (Exception e) {
                System.err.println("ERROR creating bottom panel: " + e.getMessage());
                e.printStackTrace();
                throw new RuntimeException("Failed to create bottom panel", e);
            }

            // Add window closing listener
            System.out.println("Adding window closing handler...");
            // Closing is handled entirely by the listener below, which shuts the controller down
            // before the process exits.
            frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
            frame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    // Stops animations, leaves backlight mode, clears the mode and closes the
                    // controller, then pauses 200 ms before System.exit ends the process.
                    controller.stopAllAnimations();
                    controller.setBacklightMode(false);
                    controller.setMode(null);
                    controller.close();
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                    }
                    System.exit(0);
                }
            });

            System.out.println("Adding container to frame...");
            frame.add(container);
            System.out.println("Packing frame...");
            // pack sizes the frame to its contents' preferred sizes, with the 750 × 450 minimum as
            // a floor.
            frame.pack();
            frame.setLocationRelativeTo(null);

            System.out.println("Making frame visible...");
            frame.setVisible(true);
            frame.toFront();
            frame.requestFocus();
            frame.revalidate();
            frame.repaint();
            System.out.println("GUI created and made visible - Frame state: visible=" + frame.isVisible()
                + ", displayable=" + frame.isDisplayable() + ", size=" + frame.getSize());
            System.out.println("=== createAndShowGUI() completed ===");
        } catch (Exception frameEx) {
            // Fallback: creates a bare frame with the same title if none exists, otherwise shows
            // the partly built one, then warns that some features may not work.
            System.err.println("ERROR in createAndShowGUI: " + frameEx.getMessage());
            frameEx.printStackTrace();
            // Try to show a basic error window
            if (frame == null) {
                System.err.println("Frame is null, creating minimal frame...");
                frame = new JFrame("Philic Piano LED Controller v2.4.0");
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                frame.setSize(750, 450);
            }
            // Make sure frame is visible
            frame.setVisible(true);
            frame.toFront();
            frame.requestFocus();
            System.out.println("Minimal frame created and made visible after error");
            // Don't exit - let the user see the error
            try {
                JOptionPane.showMessageDialog(frame, "Error creating GUI: " + frameEx.getMessage() + "\n\nSome features may not work correctly.", "Warning",
                        JOptionPane.WARNING_MESSAGE);
            } catch (Exception dialogEx) {
                System.err.println("Could not show error dialog: " + dialogEx.getMessage());
            }
        }
    }

    /**
     * Shows the selected animation control panel and hides others.
     * @param key The animation key to display
     */
    private static void showAnimationControls(String key) {
        // A null key changes nothing. A key with a registered card shows that card and makes the
        // container visible; an unknown key shows EMPTY and hides it. The container is revalidated
        // either way so the new card is laid out.
        if (key == null) return;
        CardLayout cardLayout = (CardLayout) animationControlsContainer.getLayout();
        JPanel panel = animationControlPanels.get(key);
        if (panel != null) {
            cardLayout.show(animationControlsContainer, key);
            animationControlsContainer.setVisible(true);
        } else {
            cardLayout.show(animationControlsContainer, "EMPTY");
            animationControlsContainer.setVisible(false);
        }
        animationControlsContainer.revalidate();
        animationControlsContainer.repaint();
    }			  
    /**
     * Builds the Main tab: strip and keyboard-size choices restored from the preferences and sent
     * to the controller, the colour, random and inverse buttons, the main brightness slider, and
     * the Modes and Effects popups. Depends on initializeComponents having created the buttons,
     * menu items and slider it wires here.
     */
    private static JPanel createMainPanel() {
        // Main panel with border layout
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBackground(BACKGROUND_COLOR);
        
        // Strip selection panel
        
        strip1Button = new JRadioButton("Strip 1");
                // The strip tooltips describe the pixel spacing of each strip type.
                strip1Button.setToolTipText("Select this if you have pixels with large gap");
        strip2Button = new JRadioButton("Strip 2");
                strip2Button.setToolTipText("Select this if you have pixels with small gap");
        
        strip1Button.setForeground(Color.WHITE);
        strip2Button.setForeground(Color.WHITE);
        strip1Button.setBackground(BACKGROUND_COLOR);
        strip2Button.setBackground(BACKGROUND_COLOR);
        
  
	 // Any stored value other than 1 selects Strip 2.
	 int savedStrip = loadStripPreference();
	    if(savedStrip == 1) {
		strip1Button.setSelected(true);
	    } else {
		strip2Button.setSelected(true);
	    }
	    
        // Grouping makes the two radios mutually exclusive from here on.
        stripGroup = new ButtonGroup();
        stripGroup.add(strip1Button);
        stripGroup.add(strip2Button);
        
        
 
	JPanel stripPanel = new JPanel();
	stripPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 10, 20));
	stripPanel.setOpaque(false);
        stripPanel.add(strip1Button); 
        stripPanel.add(strip2Button);
        
        // A click sends the strip to the controller and saves it for the next start.
        strip1Button.addActionListener(e -> {
            controller.setActiveStrip(1);
            saveStripPreference(1);
        });
        strip2Button.addActionListener(e -> {
            controller.setActiveStrip(2);
            saveStripPreference(2);
        });

        // setSelected fires no action listeners, so the restored strip is sent to the controller
        // here.
        controller.setActiveStrip(savedStrip);
        
         JPanel keySelectionPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 0));
         keySelectionPanel.setOpaque(false);
	 keySelectionPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
	 keySelectionPanel.setBorder(BorderFactory.createEmptyBorder(20, 0, 0, 0));
         ButtonGroup keyGroup = new ButtonGroup();
         JRadioButton keys61Radio = new JRadioButton("61 Keys");
         JRadioButton keys76Radio = new JRadioButton("76 Keys");
         JRadioButton keys88Radio = new JRadioButton("88 Keys");
         keys61Radio.setForeground(Color.WHITE);	  
		 keys61Radio.setToolTipText("My Keybooard has 61 Keys");
         keys76Radio.setForeground(Color.WHITE);
		 keys76Radio.setToolTipText("My Keybooard has 76 Keys");
         keys88Radio.setForeground(Color.WHITE);
		 keys88Radio.setToolTipText("My Keybooard has 88 Keys");
         keys61Radio.setOpaque(false);
         keys76Radio.setOpaque(false);
         keys88Radio.setOpaque(false);
         keyGroup.add(keys61Radio);
         keyGroup.add(keys76Radio);
         keyGroup.add(keys88Radio);
 
	// A stored 61 or 76 selects its own radio; any other value selects 88.
	int savedKeyboardSize = loadKeyboardSizePreference();
	    if (savedKeyboardSize == 61) {
		keys61Radio.setSelected(true);
	    } else if (savedKeyboardSize == 76) {
		keys76Radio.setSelected(true);
	    } else {
		keys88Radio.setSelected(true); 
	    }
		
	keySelectionPanel.add(keys61Radio);
	keySelectionPanel.add(keys76Radio); 
	keySelectionPanel.add(keys88Radio);
	
	keys61Radio.setForeground(Color.WHITE);
	keys76Radio.setForeground(Color.WHITE);
	keys88Radio.setForeground(Color.WHITE);
	keys61Radio.setOpaque(false);
	keys76Radio.setOpaque(false);
	keys88Radio.setOpaque(false);
  
   
	// Each size radio updates the controller, saves the choice and rebuilds the note lists that
	// depend on the key range.
	keys61Radio.addActionListener(e -> {
	    controller.setKeyboardSize(61);
	    saveKeyboardSizePreference(61);
	    updateNoteListsInAllPanels(61);
	});
	keys76Radio.addActionListener(e -> {
	    controller.setKeyboardSize(76);
	    saveKeyboardSizePreference(76);
	    updateNoteListsInAllPanels(76);
	});
	keys88Radio.addActionListener(e -> {
	    controller.setKeyboardSize(88);
	    saveKeyboardSizePreference(88);
	    updateNoteListsInAllPanels(88);
	});	
  
    // Sent here because setSelected fires no action listener. The split boxes do not exist yet at
    // this point, so only the root list is reset.
    controller.setKeyboardSize(savedKeyboardSize);
    updateNoteListsInAllPanels(savedKeyboardSize);
        
        // Control panel with vertical layout
        JPanel controlPanel = new JPanel();
	controlPanel.setOpaque(false);
        controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.Y_AXIS));
        
        controlPanel.add(stripPanel);
        controlPanel.add(Box.createVerticalStrut(-90));
        controlPanel.add(keySelectionPanel);
        controlPanel.add(Box.createVerticalStrut(-50));
        
 
        JPanel topRowPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 5));
		
  	 // The popups are shown at (0, button height) relative to their button, which places them just
  	 // below it.
  	 JPopupMenu modesMenu = new JPopupMenu();	       
		  modesMenu.add(lemonMode);
		  modesMenu.add(watermelonMode);
		  modesMenu.add(skyMode);					
		  modesMenu.add(sunflowerMode);	
		 modesMenu.add(indiaMode);	
				 
		 JPopupMenu effectsMenu = new JPopupMenu();
		 effectsMenu.add(nuclearEffect);
		 effectsMenu.add(boltEffect);
		
		 modesButton.addActionListener(e -> {
		    modesMenu.show(modesButton, 0, modesButton.getHeight());
		});

		effectsButton.addActionListener(e -> {
		    effectsMenu.show(effectsButton, 0, effectsButton.getHeight());
		});			
        topRowPanel.setOpaque(false);
        topRowPanel.add(colorButton);	        
        topRowPanel.add(randomButton);	
		topRowPanel.add(inverseButton);
        
	 JPanel bottomRowPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 5));
	 bottomRowPanel.setOpaque(false);
	 bottomRowPanel.add(modesButton);	
	 bottomRowPanel.add(effectsButton);
	 
	 JPanel brightnessPanel = new JPanel();
	 brightnessPanel.setOpaque(false);
	 brightnessPanel.setLayout(new BorderLayout(5, 5));
	 brightnessPanel.setBorder(BorderFactory.createEmptyBorder(0, 20, 10, 20));
	 brightnessPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
	 brightnessPanel.setMaximumSize(new Dimension(200, 10));
		
	 brightnessLabel.setForeground(Color.WHITE);
	 brightnessLabel.setFont(new Font("Segoe UI", Font.BOLD, 14));
	 brightnessSlider.setOpaque(false);
	 brightnessSlider.setForeground(Color.WHITE);
	 brightnessPanel.add(brightnessLabel, BorderLayout.NORTH);
	 brightnessPanel.add(brightnessSlider, BorderLayout.CENTER);
		
	 // The label shows the value × 2 as a percentage, so 25 shows 50%. Brightness goes to the
	 // controller on every tick, and a backlight colour is sent again so it takes the new level.
	 // Once the thumb is released, the chord or scale on display is redrawn.
	 brightnessSlider.addChangeListener(e -> {
	    int sliderValue = brightnessSlider.getValue();
	    int displayValue = sliderValue * 2; 
	    brightnessLabel.setText("Brightness: " + displayValue + "%");
	    controller.setBrightness(sliderValue);
	    // Sends the backlight colour again whenever the controller has one, even with backlight
	    // mode off.
	    if (controller.isBacklightMode() || controller.getCurrentBacklightColor() != null) {    
	       Color currentColor = controller.getCurrentBacklightColor();
	       if (currentColor != null) {
		 controller.setBacklight(currentColor); 
	       }
	    }
	    // Chord mode takes priority: the scale is redrawn only when chord mode is off and the
	    // find-scale flag is set.
	    if (!brightnessSlider.getValueIsAdjusting()) {   
	       // Redraw the shown chord or scale with the new brightness
		if (controller.isChordFindMode()) {
		    
		    String selectedRoot = (String) rootComboBox.getSelectedItem();
		    String selectedChord = (String) chordComboBox.getSelectedItem();
		    if (selectedRoot != null && selectedChord != null) {
			controller.findChord(selectedRoot, selectedChord, true);
		    }
		   
		} else if (controller.isfindScalebuttonPressed()) {
		    String currentKey = (String) keyComboBox.getSelectedItem();
		    String currentScale = (String) scaleComboBox.getSelectedItem();
		    if (currentKey != null && currentScale != null) {
			controller.findScale(currentKey, currentScale, true); 	  		      
		    }
		}
	    }
	});
		
		controlPanel.add(topRowPanel);
		controlPanel.add(Box.createVerticalStrut(-50));
		controlPanel.add(brightnessPanel);
		controlPanel.add(Box.createVerticalStrut(5));
		controlPanel.add(bottomRowPanel);
		controlPanel.add(Box.createVerticalStrut(-40));
		
        // Add to main panel
        mainPanel.add(controlPanel, BorderLayout.CENTER);

         // Random and backlight are turned off and the other highlights reset before the chooser
         // opens, so these changes happen even if the user cancels. The chooser always opens at
         // blue.
         colorButton.addActionListener(e -> {
            randomButton.setSelected(false);
			
				randomButton.setBackground(BUTTON_BASE_COLOR);
				effectsButton.setBackground(BUTTON_BASE_COLOR);
				controller.setRandomColorMode(false);
				controller.setBacklightMode(false);
				modesButton.setBackground(BUTTON_BASE_COLOR); 
				 
            Color newColor = JColorChooser.showDialog(frame, "Choose LED Color", Color.BLUE);
            if (newColor != null) {
				// The text colour follows below with a threshold of 382, about half of 3 × 255.
				// Yellow (255, 255, 0) sums to 510 and gets black text; blue (0, 0, 255) sums to
				// 255 and gets white text.
				controller.setColor(newColor);
				colorButton.setBackground(newColor);
			   
                // Dark text on bright colors, light text on dark ones
                if (newColor.getRed() + newColor.getGreen() + newColor.getBlue() > 382) {
				colorButton.setForeground(Color.BLACK);
                } else {
				colorButton.setForeground(Color.WHITE);
                }
            }
        });
	 
        // Toggling either way turns backlight off, sends the new random state, clears the other
        // highlights and resets brightness to DEFAULT_BRIGHTNESS.
        randomButton.addActionListener(e -> {
           boolean isSelected = randomButton.isSelected();
		   
		 controller.setBacklightMode(false);
           controller.setRandomColorMode(isSelected);
		   modesButton.setBackground(BUTTON_BASE_COLOR);
		  effectsButton.setBackground(BUTTON_BASE_COLOR);
		  colorButton.setBackground(BUTTON_BASE_COLOR);
		       brightnessSlider.setValue(DEFAULT_BRIGHTNESS); 
			controller.setBrightness(DEFAULT_BRIGHTNESS); 
		   
			if (isSelected) {			 			
				randomButton.setBackground(BUTTON_BASE_COLOR.darker());		    			    			    
				
			} else {
				  randomButton.setBackground(BUTTON_BASE_COLOR);	    
			}
           
        });
		
		
		// Only sends the inverse flag and mirrors it in the button colour; other modes are
		// untouched.
		inverseButton.addActionListener(e -> {
           boolean isSelected = inverseButton.isSelected();
           controller.setInverseMode(isSelected);
		   
			if (isSelected) {			 			
				inverseButton.setBackground(BUTTON_BASE_COLOR.darker());			    			    			    
				
			} else {
				  inverseButton.setBackground(BUTTON_BASE_COLOR);	    
			}
           
        });
       		
			
			// Each preset sets its mode name, highlights Modes, unselects Random and resets the
			// other highlights and the brightness.
			watermelonMode.addActionListener(e -> {
			    controller.setMode("WATERMELON");
				modesButton.setBackground(BUTTON_BASE_COLOR.darker());
				randomButton.setSelected(false);
				randomButton.setBackground(BUTTON_BASE_COLOR);
				effectsButton.setBackground(BUTTON_BASE_COLOR);
				colorButton.setBackground(BUTTON_BASE_COLOR);
				brightnessSlider.setValue(DEFAULT_BRIGHTNESS); 
				controller.setBrightness(DEFAULT_BRIGHTNESS); 
			});
			
			lemonMode.addActionListener(e -> {
			    controller.setMode("LEMON");
				modesButton.setBackground(BUTTON_BASE_COLOR.darker());
				randomButton.setSelected(false);
				randomButton.setBackground(BUTTON_BASE_COLOR);
				colorButton.setBackground(BUTTON_BASE_COLOR);
				effectsButton.setBackground(BUTTON_BASE_COLOR);
				animationModeButton.setBackground(BUTTON_BASE_COLOR);
				brightnessSlider.setValue(DEFAULT_BRIGHTNESS); 
			    controller.setBrightness(DEFAULT_BRIGHTNESS); 
			});
				
			skyMode.addActionListener(e -> {
			    controller.setMode("SKY");
				modesButton.setBackground(BUTTON_BASE_COLOR.darker());
				randomButton.setSelected(false);
				randomButton.setBackground(BUTTON_BASE_COLOR);
				effectsButton.setBackground(BUTTON_BASE_COLOR);
				colorButton.setBackground(BUTTON_BASE_COLOR);
				animationModeButton.setBackground(BUTTON_BASE_COLOR);	
			    brightnessSlider.setValue(DEFAULT_BRIGHTNESS); 
			    controller.setBrightness(DEFAULT_BRIGHTNESS); 
			});
				
			sunflowerMode.addActionListener(e -> {
			    controller.setMode("SUNFLOWER");
				modesButton.setBackground(BUTTON_BASE_COLOR.darker());
				randomButton.setSelected(false);
				randomButton.setBackground(BUTTON_BASE_COLOR);
				colorButton.setBackground(BUTTON_BASE_COLOR);
				effectsButton.setBackground(BUTTON_BASE_COLOR);
				animationModeButton.setBackground(BUTTON_BASE_COLOR);
			   brightnessSlider.setValue(DEFAULT_BRIGHTNESS); 
			   controller.setBrightness(DEFAULT_BRIGHTNESS); 
			});
			
			indiaMode.addActionListener(e -> {
			    controller.setMode("INDIA");
				modesButton.setBackground(BUTTON_BASE_COLOR.darker());
				randomButton.setSelected(false);
				randomButton.setBackground(BUTTON_BASE_COLOR);
				colorButton.setBackground(BUTTON_BASE_COLOR);
				effectsButton.setBackground(BUTTON_BASE_COLOR);
				animationModeButton.setBackground(BUTTON_BASE_COLOR);
			   brightnessSlider.setValue(DEFAULT_BRIGHTNESS); 
			   controller.setBrightness(DEFAULT_BRIGHTNESS); 
			});
			
			
			// Each effect sets its mode, highlights Effects and resets Modes, Random, Color and
			// Animation Mode, as well as the brightness.
			nuclearEffect.addActionListener(e -> {
			    controller.setMode("NUCLEAR");
				effectsButton.setBackground(BUTTON_BASE_COLOR.darker());
				modesButton.setBackground(BUTTON_BASE_COLOR);
				randomButton.setSelected(false);
				randomButton.setBackground(BUTTON_BASE_COLOR);
				colorButton.setBackground(BUTTON_BASE_COLOR);
				animationModeButton.setBackground(BUTTON_BASE_COLOR);
			   brightnessSlider.setValue(DEFAULT_BRIGHTNESS); 
			   controller.setBrightness(DEFAULT_BRIGHTNESS); 
			});
			
			boltEffect.addActionListener(e -> {
			    controller.setMode("BOLT");
				effectsButton.setBackground(BUTTON_BASE_COLOR.darker());
				modesButton.setBackground(BUTTON_BASE_COLOR);
				randomButton.setSelected(false);
				randomButton.setBackground(BUTTON_BASE_COLOR);
				colorButton.setBackground(BUTTON_BASE_COLOR);
				animationModeButton.setBackground(BUTTON_BASE_COLOR);
			    brightnessSlider.setValue(DEFAULT_BRIGHTNESS); 
			   controller.setBrightness(DEFAULT_BRIGHTNESS); 
			});
		
        return mainPanel;
    }

    /**
     * Builds the Backlight tab: a mode switch above a hidden block that holds its own brightness
     * slider, the backlight colour and two mutually exclusive note-colour switches. Every control
     * sends its state to the controller, and the switch and container are also stored in static
     * fields for the tab-change listener.
     */
    private static JPanel createBacklightPanel() {
        JPanel backlightPanel = new JPanel(new BorderLayout());
        backlightPanel.setBackground(BACKGROUND_COLOR);
        
        // Main container for all content
        JPanel mainContainer = new JPanel();
        mainContainer.setLayout(new BoxLayout(mainContainer, BoxLayout.Y_AXIS));
        mainContainer.setBackground(BACKGROUND_COLOR);
        mainContainer.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
        
        // 1. Center Panel: Backlight Mode Toggle
        JPanel modeTogglePanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
        modeTogglePanel.setBackground(BACKGROUND_COLOR);
        modeTogglePanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        
        JLabel backlightModeLabel = new JLabel("Backlight Mode:");
        backlightModeLabel.setForeground(Color.WHITE);
        backlightModeLabel.setFont(new Font("Segoe UI", Font.BOLD, 16));
        
        // A local with the same name as the static field; the assignment below makes it visible to
        // the tab-change listener.
        JCheckBox backlightModeSwitch = new JCheckBox();
        backlightModeSwitch.setBackground(BACKGROUND_COLOR);
        backlightModeSwitch.setFocusPainted(false);
        PianoLEDMain.backlightModeSwitch = backlightModeSwitch; // Store static reference
        modeTogglePanel.add(backlightModeLabel);
        modeTogglePanel.add(backlightModeSwitch);
        
        mainContainer.add(modeTogglePanel);
        mainContainer.add(Box.createVerticalStrut(10));
        
        // Controls container (will be shown/hidden based on toggle)
        JPanel controlsContainer = new JPanel();
        controlsContainer.setLayout(new BoxLayout(controlsContainer, BoxLayout.Y_AXIS));
        controlsContainer.setBackground(BACKGROUND_COLOR);
        controlsContainer.setVisible(false);
        // Published so the tab-change listener can hide it when the tab is left.
        PianoLEDMain.backlightControlsContainer = controlsContainer; // Store static reference
        
        // 2. Top Row: Brightness Slider (Full Width)
        JPanel brightnessPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 5));
        brightnessPanel.setBackground(BACKGROUND_COLOR);
        brightnessPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        
        JLabel backlightBrightnessLabel = new JLabel("Brightness:");
        backlightBrightnessLabel.setForeground(Color.WHITE);
        backlightBrightnessLabel.setFont(new Font("Segoe UI", Font.BOLD, 14));
        
        // The arguments are orientation 0 (horizontal), minimum 0, maximum 50 and value 25; the
        // "50%" label below matches 25 × 2.
        JSlider backlightBrightnessSlider = new JSlider(0, 0, 50, 25);
        backlightBrightnessSlider.setPreferredSize(new Dimension(190, 25));
        backlightBrightnessSlider.setBackground(BACKGROUND_COLOR);
        backlightBrightnessSlider.setForeground(Color.WHITE);
        
        JLabel backlightBrightnessValue = new JLabel("50%");
        backlightBrightnessValue.setForeground(Color.WHITE);
        backlightBrightnessValue.setFont(new Font("Segoe UI", Font.PLAIN, 14));
        
        brightnessPanel.add(backlightBrightnessLabel);
        brightnessPanel.add(backlightBrightnessSlider);
        brightnessPanel.add(backlightBrightnessValue);
        controlsContainer.add(brightnessPanel);
        controlsContainer.add(Box.createVerticalStrut(15));
        
        // 3. Bottom Section: Two-Column Layout
        // Use GridBagLayout for the left/right column split
        JPanel twoColumnPanel = new JPanel(new java.awt.GridBagLayout());
        twoColumnPanel.setBackground(BACKGROUND_COLOR);
        twoColumnPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        java.awt.GridBagConstraints gbc = new java.awt.GridBagConstraints();
        gbc.insets = new java.awt.Insets(5, 10, 5, 10);
        
        // Left Column: Backlight Color Button
        JPanel leftColumn = new JPanel();
        leftColumn.setLayout(new BoxLayout(leftColumn, BoxLayout.Y_AXIS));
        leftColumn.setBackground(BACKGROUND_COLOR);
        
        // Backlight Color Section
        JPanel colorPickerPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        colorPickerPanel.setBackground(BACKGROUND_COLOR);
        
        JButton backlightColorButton = new JButton("Backlight Color");
        backlightColorButton.setPreferredSize(new Dimension(150, 40));
        backlightColorButton.setBackground(Color.RED);
        backlightColorButton.setForeground(Color.WHITE);
        backlightColorButton.setFocusPainted(false);
        backlightColorButton.setFont(new Font("Segoe UI", Font.BOLD, 14));
        colorPickerPanel.add(backlightColorButton);
        
        leftColumn.add(colorPickerPanel);
        
        gbc.gridx = 0; gbc.gridy = 0;
        gbc.anchor = java.awt.GridBagConstraints.CENTER;
        gbc.fill = java.awt.GridBagConstraints.BOTH;
        twoColumnPanel.add(leftColumn, gbc);
        
        // Right Column: Random Note Color above Custom Note Color
        JPanel rightColumn = new JPanel();
        rightColumn.setLayout(new BoxLayout(rightColumn, BoxLayout.Y_AXIS));
        rightColumn.setBackground(BACKGROUND_COLOR);
        
        // Random Note Color Toggle
        JPanel randomNotePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 5));
        randomNotePanel.setBackground(BACKGROUND_COLOR);
        
        JLabel randomNoteLabel = new JLabel("Random Note Color:");
        randomNoteLabel.setForeground(Color.WHITE);
        randomNoteLabel.setFont(new Font("Segoe UI", Font.BOLD, 14));
        
        JCheckBox randomNoteColorSwitch = new JCheckBox();
        randomNoteColorSwitch.setBackground(BACKGROUND_COLOR);
        randomNoteColorSwitch.setFocusPainted(false);
        
        randomNotePanel.add(randomNoteLabel);
        randomNotePanel.add(randomNoteColorSwitch);
        rightColumn.add(randomNotePanel);
        rightColumn.add(Box.createVerticalStrut(10));
        
        // Custom Note Color Toggle (below Random Note Color)
        JPanel customNotePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 5));
        customNotePanel.setBackground(BACKGROUND_COLOR);
        
        JLabel customNoteLabel = new JLabel("Custom Note Color:");
        customNoteLabel.setForeground(Color.WHITE);
        customNoteLabel.setFont(new Font("Segoe UI", Font.BOLD, 14));
        
        JCheckBox customNoteColorSwitch = new JCheckBox();
        customNoteColorSwitch.setBackground(BACKGROUND_COLOR);
        customNoteColorSwitch.setFocusPainted(false);
        
        customNotePanel.add(customNoteLabel);
        customNotePanel.add(customNoteColorSwitch);
        rightColumn.add(customNotePanel);
        
        // Custom Note Color Button (shown only when the custom note color toggle is on)
        JPanel customNoteColorButtonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        customNoteColorButtonPanel.setBackground(BACKGROUND_COLOR);
        customNoteColorButtonPanel.setVisible(false);
        
        JButton customNoteColorButton = new JButton("Custom Note Color");
        customNoteColorButton.setPreferredSize(new Dimension(150, 35));
        customNoteColorButton.setBackground(Color.WHITE);
        customNoteColorButton.setForeground(Color.BLACK);
        customNoteColorButton.setFocusPainted(false);
        customNoteColorButton.setFont(new Font("Segoe UI", Font.BOLD, 12));
        customNoteColorButtonPanel.add(customNoteColorButton);
        rightColumn.add(customNoteColorButtonPanel);
        
        gbc.gridx = 1; gbc.gridy = 0;
        gbc.anchor = java.awt.GridBagConstraints.NORTH;
        gbc.fill = java.awt.GridBagConstraints.HORIZONTAL;
        twoColumnPanel.add(rightColumn, gbc);
        
        controlsContainer.add(twoColumnPanel);
        mainContainer.add(controlsContainer);
        
        // Backlight Mode Toggle Logic
        backlightModeSwitch.addActionListener(e -> {
            // Turning the switch on resets the note colour to custom on and random off every time,
            // and sends the brightness, backlight colour and custom note colour currently shown.
            boolean isEnabled = backlightModeSwitch.isSelected();
            if (isEnabled) {
                controlsContainer.setVisible(true);
                controller.setBacklightMode(true);
                controller.setBrightness(backlightBrightnessSlider.getValue());
                
                // Set color if one is already selected
                Color currentColor = backlightColorButton.getBackground();
                if (currentColor != null) {
                    controller.setBacklight(currentColor);
                }
                
                // Ensure custom note color is enabled by default, and random off as its switch does
                customNoteColorSwitch.setSelected(true);
                customNoteColorButtonPanel.setVisible(true);
                randomNoteColorSwitch.setSelected(false);
                controller.setBacklightRandomColor(false);
                controller.setBacklightCustomColor(true);
                
                // Apply the current custom note color
                Color currentCustomColor = customNoteColorButton.getBackground();
                if (currentCustomColor != null) {
                    controller.setBacklightCustomNoteColor(currentCustomColor);
                }
            } else {
                // clearBacklight blanks the LEDs as well as leaving backlight mode.
                controlsContainer.setVisible(false);
                controller.setBacklightMode(false);
                // Clear all lights when turning off backlight mode
                controller.clearBacklight();
            }
            // Refresh layout after showing/hiding the controls
            backlightPanel.revalidate();
            backlightPanel.repaint();
        });
        
        // Brightness Slider Logic
        backlightBrightnessSlider.addChangeListener(e -> {
            // Shares controller.setBrightness with the Main tab slider, which does not move. The
            // colour is sent again only while backlight mode is on, so it takes the new level.
            int sliderValue = backlightBrightnessSlider.getValue();
            int displayValue = sliderValue * 2; // Convert 0-50 to 0-100%
            backlightBrightnessValue.setText(displayValue + "%");
            controller.setBrightness(sliderValue);
            
            if (controller.isBacklightMode()) {
                Color currentColor = backlightColorButton.getBackground();
                if (currentColor != null) {
                    controller.setBacklight(currentColor);
                }
            }
        });
        
        // Backlight Color Button Logic
        backlightColorButton.addActionListener(e -> {
            // The chooser opens at the current backlight colour.
            Color newColor = JColorChooser.showDialog(frame, "Choose Backlight Color", backlightColorButton.getBackground());
            if (newColor != null) {
                backlightColorButton.setBackground(newColor);
                // Same contrast rule as the Main tab colour button: a component sum above 382 gets
                // black text.
                if ((newColor.getRed() + newColor.getGreen() + newColor.getBlue()) > 382) {
                    backlightColorButton.setForeground(Color.BLACK);
                } else {
                    backlightColorButton.setForeground(Color.WHITE);
                }
                // Sent only while the switch is on; otherwise the colour waits on the button until
                // the switch is turned on.
                if (backlightModeSwitch.isSelected()) {
                    controller.setBacklightMode(true);
                    controller.setBrightness(backlightBrightnessSlider.getValue());
                    controller.setBacklight(newColor);
                }
            }
        });
        
        // Random Note Color Switch Logic
        randomNoteColorSwitch.addActionListener(e -> {
            // Turning random on forces custom off. Turning random off leaves custom as it is, so
            // both can be off at once.
            boolean isEnabled = randomNoteColorSwitch.isSelected();
            
            // If Random Note Color is turned ON, automatically turn OFF Custom Note Color
            if (isEnabled) {
                customNoteColorSwitch.setSelected(false);
                customNoteColorButtonPanel.setVisible(false);
                controller.setBacklightCustomColor(false);
            }
            
            controller.setBacklightRandomColor(isEnabled);
        });
        
        // Custom Note Color Switch Logic
        customNoteColorSwitch.addActionListener(e -> {
            // Turning custom on forces random off and sends both the custom note colour and, while
            // the backlight is on, the backlight colour.
            boolean isEnabled = customNoteColorSwitch.isSelected();
            if (isEnabled) {
                customNoteColorButtonPanel.setVisible(true);
                // Disable Random Note Color when Custom Note Color is enabled
                randomNoteColorSwitch.setSelected(false);
                controller.setBacklightRandomColor(false);
                controller.setBacklightCustomColor(true);
                
                // Apply the current custom note color
                Color currentColor = customNoteColorButton.getBackground();
                if (currentColor != null) {
                    controller.setBacklightCustomNoteColor(currentColor);
                }
                
                // Always apply the backlight color if backlight mode is on
                if (backlightModeSwitch.isSelected()) {
                    Color backlightColor = backlightColorButton.getBackground();
                    if (backlightColor != null) {
                        controller.setBacklight(backlightColor);
                    }
                }
            } else {
                customNoteColorButtonPanel.setVisible(false);
                controller.setBacklightCustomColor(false);
            }
            // Refresh layout after showing/hiding the custom color button
            backlightPanel.revalidate();
            backlightPanel.repaint();
        });
        
        // Custom Note Color Button Logic
        customNoteColorButton.addActionListener(e -> {
            // Sent only while the custom switch is on; otherwise it is read from the button when
            // that switch is turned on.
            Color newColor = JColorChooser.showDialog(frame, "Choose Custom Note Color", customNoteColorButton.getBackground());
            if (newColor != null) {
                customNoteColorButton.setBackground(newColor);
                // Update text color for contrast
                if ((newColor.getRed() + newColor.getGreen() + newColor.getBlue()) > 382) {
                    customNoteColorButton.setForeground(Color.BLACK);
                } else {
                    customNoteColorButton.setForeground(Color.WHITE);
                }
                if (customNoteColorSwitch.isSelected()) {
                    controller.setBacklightCustomNoteColor(newColor);
                }
            }
        });
        
        backlightPanel.add(mainContainer, BorderLayout.NORTH);
        
        return backlightPanel;
    }
    
    /**
     * Creates the split mode panel with part count, split note and color controls
     */
    private static JPanel createSplitPanel() {
        // Builds the Split tab. A switch reveals a part-count box, and each part count rebuilds a
        // grid of colour buttons and split-point boxes that send their defaults to the controller
        // at once. activateSplit ties the part-count box to the switch, and the switch stores
        // itself in a static field for the tab-change listener.
        JPanel splitPanel = new JPanel(new BorderLayout());
        splitPanel.setBackground(BACKGROUND_COLOR);

        // Create main container with BoxLayout
        final JPanel mainContainer = new JPanel();
        mainContainer.setLayout(new BoxLayout(mainContainer, BoxLayout.Y_AXIS));
        mainContainer.setBackground(BACKGROUND_COLOR);
        mainContainer.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
        
                // Split Mode Toggle Switch Panel
        JPanel modeTogglePanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
        modeTogglePanel.setBackground(BACKGROUND_COLOR);
        modeTogglePanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);
        
        JLabel splitModeLabel = new JLabel("Split Mode:");
        splitModeLabel.setForeground(Color.WHITE);
        splitModeLabel.setFont(new Font("Segoe UI", Font.BOLD, 16));
        // A local with the same name as the static field; it is published just below.
        JCheckBox splitModeSwitch = new JCheckBox();
        splitModeSwitch.setBackground(BACKGROUND_COLOR);
        splitModeSwitch.setFocusPainted(false);
        
        // Store reference for external access
        PianoLEDMain.splitModeSwitch = splitModeSwitch;
        
        modeTogglePanel.add(splitModeLabel);
        modeTogglePanel.add(splitModeSwitch);
        mainContainer.add(modeTogglePanel);
        
        // Add some vertical spacing
        mainContainer.add(Box.createVerticalStrut(10));
        
        // Container for split mode controls (initially hidden)
        final JPanel controlsContainer = new JPanel();
        controlsContainer.setLayout(new BoxLayout(controlsContainer, BoxLayout.Y_AXIS));
        controlsContainer.setBackground(BACKGROUND_COLOR);
        controlsContainer.setVisible(false); // Initially hidden
        
        // Store reference for external access
        PianoLEDMain.splitModeControlsContainer = controlsContainer;
        
        final JPanel topPanel = new JPanel();
        topPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 10, 20));
        topPanel.setOpaque(false);

        JLabel splitKeyboardLabel = new JLabel("Split Keyboard in:");
        splitKeyboardLabel.setForeground(Color.WHITE);
        splitKeyboardLabel.setFont(new Font("Segoe UI", Font.BOLD, 14));
        topPanel.add(splitKeyboardLabel);
        
        // Create the split parts combo box
        String[] splitParts = {"2 Parts", "3 Parts", "4 Parts"};
        // Item text is parsed by its leading number in activateSplit, so "3 Parts" becomes 3.
        final JComboBox<String> splitPartsComboBox = new JComboBox<>(splitParts);
        splitPartsComboBox.setBackground(BUTTON_BASE_COLOR);
        splitPartsComboBox.setForeground(Color.WHITE);
        splitPartsComboBox.setPreferredSize(new Dimension(120, 30));
        topPanel.add(splitPartsComboBox);
        
        // Split note combo box in the top panel, kept hidden
        splitNoteComboBox = new JComboBox<>();
        // This static box is created again here and filled for the current size, but it stays
        // hidden.
        splitNoteComboBox.setBackground(BUTTON_BASE_COLOR);
        splitNoteComboBox.setForeground(Color.WHITE);
        splitNoteComboBox.setPreferredSize(new Dimension(100, 30));
        splitNoteComboBox.setVisible(false); // Initially hidden
        topPanel.add(splitNoteComboBox);
        
        controlsContainer.add(topPanel);
        
        // Control panel with GridBagLayout for color controls and range inputs
        final JPanel controlPanel = new JPanel(new GridBagLayout());
        // Holds the widgets for each part; createColorButtons empties and refills it on every
        // rebuild.
        controlPanel.setOpaque(false);
        controlPanel.setVisible(false); // Initially hidden
        controlsContainer.add(controlPanel);
        
        // Add the controls container to the main container
        mainContainer.add(controlsContainer);
        
        splitPanel.add(mainContainer, BorderLayout.NORTH);
        
        // Create reusable GridBagConstraints
        GridBagConstraints gbc = new GridBagConstraints();
        // Shared by every rebuild; each placement below sets gridx and gridy explicitly.
        gbc.insets = new Insets(5, 2, 5, 2); // Minimal spacing
        
        // Add the brightness control
        final JLabel splitBrightnessLabel = new JLabel("Brightness:");
        splitBrightnessLabel.setForeground(Color.WHITE);
        splitBrightnessLabel.setFont(new Font("Segoe UI", Font.BOLD, 12));
        
        // The arguments are orientation 0 (horizontal), range 0–50, value 25.
        final JSlider splitBrightnessSlider = new JSlider(0, 0, 50, 25);
        splitBrightnessSlider.setPreferredSize(new Dimension(DEFAULT_SLIDER_WIDTH, DEFAULT_SLIDER_HEIGHT));
        splitBrightnessSlider.setBackground(BACKGROUND_COLOR);
        splitBrightnessSlider.setForeground(Color.WHITE);

        // List to store color buttons
        final List<JButton> colorButtons = new ArrayList<>();
        
        // Populate the split note combo box initially
        updateNoteListForComboBox(splitNoteComboBox, getCurrentKeyboardSize());
        
        // Method to create color buttons based on the number of parts
        final Consumer<Integer> createColorButtons = numParts -> {
            // Rebuilds the whole parts grid for 2, 3 or 4 parts: the colour buttons first, then
            // that count's split-point boxes with their defaults sent to the controller, then the
            // range, brightness and randomize rows. Because the default colours are sent again,
            // every rebuild resets all part colours.
            controlPanel.removeAll();
            colorButtons.clear();
            
                            // Create and add buttons in a single row
                Color[] defaultColors = {Color.BLUE, Color.RED, Color.GREEN, Color.YELLOW};
                for (int i = 0; i < numParts; i++) {
                    JButton colorButton = new JButton("Part " + (i + 1) + " Color");
                    // Parts 1–4 start as blue, red, green and yellow; the modulo keeps the index
                    // inside the table.
                    colorButton.setBackground(defaultColors[i % defaultColors.length]);
                    // Sent at once, so the controller's part colours match the buttons right after
                    // a rebuild.
                    controller.setSplitPartColor(i, colorButton.getBackground());
                    colorButton.setPreferredSize(new Dimension(110, 30));
                    colorButton.setForeground(Color.BLACK);
                    colorButton.setFocusPainted(false);
                    colorButton.setBorderPainted(false);
                    
                    // Capture part index for lambda
                    final int partIndex = i;
                                // The picked colour goes to the controller here; a rebuild
                                // hands it each button's default colour.
                                colorButton.addActionListener(e -> {
                // Only this part's colour changes; the index was captured as partIndex when the
                // button was built.
                Color newColor = JColorChooser.showDialog(frame, 
                    "Choose Part " + (partIndex + 1) + " Color", colorButton.getBackground());
                if (newColor != null) {
                    colorButton.setBackground(newColor);
                    controller.setSplitPartColor(partIndex, newColor);
                }
            });
                    colorButtons.add(colorButton);
                }
            
                // The three-part layout runs along one row: colour 1, split point 1, colour 2,
                // split point 2, colour 3.
                if (numParts == 3) {
                // For 3-part split, use two combo boxes for the split points
                gbc.gridx = 0;
                gbc.gridy = 0;
                controlPanel.add(colorButtons.get(0), gbc);
                
                // Create first split point combo box
                final JComboBox<String> splitPoint1ComboBox = new JComboBox<>();
                split3ComboBox1 = splitPoint1ComboBox; // Store reference
                int currentKeyboardSize = getCurrentKeyboardSize();
                // Refilling selects the first note and the default is set right afterwards. No
                // listener is attached yet, so none of this reaches the controller.
                updateNoteListForComboBox(splitPoint1ComboBox, currentKeyboardSize);
                splitPoint1ComboBox.setBackground(BUTTON_BASE_COLOR);
                splitPoint1ComboBox.setForeground(Color.WHITE);
                splitPoint1ComboBox.setPreferredSize(new Dimension(70, 30));
                splitPoint1ComboBox.setSelectedItem("C3");
                
                // Create second split point combo box
                final JComboBox<String> splitPoint2ComboBox = new JComboBox<>();
                split3ComboBox2 = splitPoint2ComboBox; // Store reference
                updateNoteListForComboBox(splitPoint2ComboBox, currentKeyboardSize);
                // The second box lists only notes above C3, so its first choice can never be at or
                // below the first default.
                updateNoteListForComboBoxAbove(splitPoint2ComboBox, currentKeyboardSize, "C3");
                splitPoint2ComboBox.setSelectedItem("E5");
                
                gbc.gridx = 1;
                gbc.gridy = 0;
                controlPanel.add(splitPoint1ComboBox, gbc);
                
                gbc.gridx = 2;
                gbc.gridy = 0;
                controlPanel.add(colorButtons.get(1), gbc);
                
                splitPoint2ComboBox.setBackground(BUTTON_BASE_COLOR);
                splitPoint2ComboBox.setForeground(Color.WHITE);
                splitPoint2ComboBox.setPreferredSize(new Dimension(70, 30));
                
                gbc.gridx = 3;
                gbc.gridy = 0;
                controlPanel.add(splitPoint2ComboBox, gbc);
                
                gbc.gridx = 4;
                gbc.gridy = 0;
                controlPanel.add(colorButtons.get(2), gbc);
                
                // Add action listener for first split point combo
                splitPoint1ComboBox.addActionListener(e -> {
                    // Refilling the second box fires that box's listener with the first note above
                    // the new first point selected, which sends that pair. setSelectedIndex(-1)
                    // then blanks the box, and its listener sends nothing for the empty selection.
                    String selectedNote1 = (String) splitPoint1ComboBox.getSelectedItem();
                    String selectedNote2 = (String) splitPoint2ComboBox.getSelectedItem();
                    
                    if (selectedNote1 != null) {
                        // Update second combo box to only show notes above the first selection
                        updateNoteListForComboBoxAbove(splitPoint2ComboBox, currentKeyboardSize, selectedNote1);
                        // Clear selection since the previous one might no longer be valid
                        splitPoint2ComboBox.setSelectedIndex(-1);
                        // This null keeps the check below from sending; the refill above has
                        // already sent the new pair.
                        selectedNote2 = null;
                    }
                    
                    if (selectedNote1 != null && selectedNote2 != null) {
                        // Update the controller with the new split configuration
                        controller.setSplitMode(true);
                        controller.setSplitPoints(selectedNote1, selectedNote2);
                    }
                });
                
                // Add action listener for second split point combo
                splitPoint2ComboBox.addActionListener(e -> {
                    String selectedNote1 = (String) splitPoint1ComboBox.getSelectedItem();
                    String selectedNote2 = (String) splitPoint2ComboBox.getSelectedItem();
                    
                    if (selectedNote1 != null && selectedNote2 != null) {
                        // Update the controller with the new split configuration
                        controller.setSplitMode(true);
                        controller.setSplitPoints(selectedNote1, selectedNote2);
                    }
                });
                
                // Set the initial controller state
                controller.setSplitMode(true);
                // Defaults C3 and E5 are sent once here, because the listeners were attached only
                // after they were selected.
                controller.setSplitPoints("C3", "E5");
                
                // Add show range checkbox and label for 3-part mode (single row)
                final JLabel showRangeLabel = new JLabel("Show Range:");
                showRangeLabel.setForeground(Color.WHITE);
                showRangeLabel.setFont(new Font("Segoe UI", Font.BOLD, 12));
                
                final JCheckBox showRangeCheckbox = new JCheckBox();
                showRangeCheckbox.setOpaque(false);
                showRangeCheckbox.setBackground(BACKGROUND_COLOR);
                showRangeCheckbox.setForeground(Color.WHITE);
                // The range display starts on and is sent to the controller below.
                showRangeCheckbox.setSelected(true);
                
                // Add checkbox to next row
                gbc.gridx = 0;
                gbc.gridy = 2;
                controlPanel.add(showRangeLabel, gbc);
                
                gbc.gridx = 1;
                gbc.gridy = 2;
                controlPanel.add(showRangeCheckbox, gbc);
                
                // Add action listener for show range checkbox
                showRangeCheckbox.addActionListener(e -> controller.setShowSplitRange(showRangeCheckbox.isSelected()));
                
                // Set initial controller state
                controller.setShowSplitRange(true);
            } else if (numParts == 4) {
                // For 4-part split, use three combo boxes for the split points
                gbc.gridx = 0;
                gbc.gridy = 0;
                controlPanel.add(colorButtons.get(0), gbc);
                
                // Create first split point combo box
                JComboBox<String> splitPoint1ComboBox = new JComboBox<>();
                // The four-part layout follows the same pattern with three chained split points,
                // each later box listing only notes above the one before it.
                split4ComboBox1 = splitPoint1ComboBox; // Store reference
                int currentKeyboardSize = getCurrentKeyboardSize();
                updateNoteListForComboBox(splitPoint1ComboBox, currentKeyboardSize);
                splitPoint1ComboBox.setBackground(BUTTON_BASE_COLOR);
                splitPoint1ComboBox.setForeground(Color.WHITE);
                splitPoint1ComboBox.setPreferredSize(new Dimension(70, 30));
                
                gbc.gridx = 1;
                gbc.gridy = 0;
                controlPanel.add(splitPoint1ComboBox, gbc);
                
                gbc.gridx = 2;
                gbc.gridy = 0;
                controlPanel.add(colorButtons.get(1), gbc);
                
                // Create second split point combo box
                JComboBox<String> splitPoint2ComboBox = new JComboBox<>();
                split4ComboBox2 = splitPoint2ComboBox; // Store reference
                updateNoteListForComboBox(splitPoint2ComboBox, currentKeyboardSize);
                splitPoint2ComboBox.setBackground(BUTTON_BASE_COLOR);
                splitPoint2ComboBox.setForeground(Color.WHITE);
                splitPoint2ComboBox.setPreferredSize(new Dimension(70, 30));
                
                gbc.gridx = 3;
                gbc.gridy = 0;
                controlPanel.add(splitPoint2ComboBox, gbc);
                
                gbc.gridx = 4;
                gbc.gridy = 0;
                controlPanel.add(colorButtons.get(2), gbc);
                
                // Create third split point combo box
                JComboBox<String> splitPoint3ComboBox = new JComboBox<>();
                split4ComboBox3 = splitPoint3ComboBox; // Store reference
                updateNoteListForComboBox(splitPoint3ComboBox, currentKeyboardSize);
                splitPoint3ComboBox.setBackground(BUTTON_BASE_COLOR);
                splitPoint3ComboBox.setForeground(Color.WHITE);
                splitPoint3ComboBox.setPreferredSize(new Dimension(70, 30));
                
                gbc.gridx = 5;
                gbc.gridy = 0;
                controlPanel.add(splitPoint3ComboBox, gbc);
                
                gbc.gridx = 6;
                gbc.gridy = 0;
                controlPanel.add(colorButtons.get(3), gbc);
                
                // Set initial selection to default values
                splitPoint1ComboBox.setSelectedItem("F2");
                // Update second combo box to only show notes above the first selection
                updateNoteListForComboBoxAbove(splitPoint2ComboBox, currentKeyboardSize, "F2");
                splitPoint2ComboBox.setSelectedItem("E4");
                // Update third combo box to only show notes above the second selection
                updateNoteListForComboBoxAbove(splitPoint3ComboBox, currentKeyboardSize, "E4");
                // F2, E4 and C6 are selected before any listener exists, so they are sent
                // explicitly further down.
                splitPoint3ComboBox.setSelectedItem("C6");
                
                // Add action listener for first split point combo
                splitPoint1ComboBox.addActionListener(e -> {
                    String selectedNote1 = (String) splitPoint1ComboBox.getSelectedItem();
                    String selectedNote2 = (String) splitPoint2ComboBox.getSelectedItem();
                    String selectedNote3 = (String) splitPoint3ComboBox.getSelectedItem();
                    
                    if (selectedNote1 != null) {
                        // Update second combo box to only show notes above the first selection
                        updateNoteListForComboBoxAbove(splitPoint2ComboBox, currentKeyboardSize, selectedNote1);
                        // Clear selection since the previous one might no longer be valid
                        splitPoint2ComboBox.setSelectedIndex(-1);
                        selectedNote2 = null;
                    }
                    
                    // All three points must be non-null. The second point was just cleared, so
                    // nothing is sent here; refilling its combo sent the first note it lists.
                    if (selectedNote1 != null && selectedNote2 != null && selectedNote3 != null) {
                        // Update the controller with the new split configuration
                        controller.setSplitMode(true);
                        controller.setSplitPoints4Parts(selectedNote1, selectedNote2, selectedNote3);
                    }
                });
                
                // Add action listener for second split point combo
                splitPoint2ComboBox.addActionListener(e -> {
                    // Refilling the third box fires its listener with the first note above the new
                    // second point, which sends all three points; the third box is then blanked.
                    String selectedNote1 = (String) splitPoint1ComboBox.getSelectedItem();
                    String selectedNote2 = (String) splitPoint2ComboBox.getSelectedItem();
                    String selectedNote3 = (String) splitPoint3ComboBox.getSelectedItem();
                    
                    if (selectedNote2 != null) {
                        // Update third combo box to only show notes above the second selection
                        updateNoteListForComboBoxAbove(splitPoint3ComboBox, currentKeyboardSize, selectedNote2);
                        // Clear selection since the previous one might no longer be valid
                        splitPoint3ComboBox.setSelectedIndex(-1);
                        selectedNote3 = null;
                    }
                    
                    if (selectedNote1 != null && selectedNote2 != null && selectedNote3 != null) {
                        // Update the controller with the new split configuration
                        controller.setSplitMode(true);
                        controller.setSplitPoints4Parts(selectedNote1, selectedNote2, selectedNote3);
                    }
                });
                
                // Add action listener for third split point combo
                splitPoint3ComboBox.addActionListener(e -> {
                    // The last box has nothing above it to refill, so it sends all three points
                    // each time it is set.
                    String selectedNote1 = (String) splitPoint1ComboBox.getSelectedItem();
                    String selectedNote2 = (String) splitPoint2ComboBox.getSelectedItem();
                    String selectedNote3 = (String) splitPoint3ComboBox.getSelectedItem();
                    
                    if (selectedNote1 != null && selectedNote2 != null && selectedNote3 != null) {
                        // Update the controller with the new split configuration
                        controller.setSplitMode(true);
                        controller.setSplitPoints4Parts(selectedNote1, selectedNote2, selectedNote3);
                    }
                });
                
                // Set the initial controller state
                controller.setSplitMode(true);
                // Sends the starting points, since the boxes were preset before their listeners
                // existed.
                controller.setSplitPoints4Parts("F2", "E4", "C6");
                
                // Add show range checkbox and label for 4-part mode
                final JLabel showRangeLabel = new JLabel("Show Range:");
                showRangeLabel.setForeground(Color.WHITE);
                showRangeLabel.setFont(new Font("Segoe UI", Font.BOLD, 12));
                
                final JCheckBox showRangeCheckbox = new JCheckBox();
                showRangeCheckbox.setOpaque(false);
                showRangeCheckbox.setBackground(BACKGROUND_COLOR);
                showRangeCheckbox.setForeground(Color.WHITE);
                showRangeCheckbox.setSelected(true);
                
                // Add checkbox to next row
                gbc.gridx = 0;
                gbc.gridy = 2;
                controlPanel.add(showRangeLabel, gbc);
                
                gbc.gridx = 1;
                gbc.gridy = 2;
                controlPanel.add(showRangeCheckbox, gbc);
                
                // Add action listener for show range checkbox
                showRangeCheckbox.addActionListener(e -> controller.setShowSplitRange(showRangeCheckbox.isSelected()));
                
                // Set initial controller state
                controller.setShowSplitRange(true);
            } else if (numParts == 2) {
                // For 2-part split, use a single split note combo box
                // First part color button
                gbc.gridx = 0;
                gbc.gridy = 0;
                controlPanel.add(colorButtons.get(0), gbc);
                
                // Split note combo box
                final JComboBox<String> splitNoteComboBox = new JComboBox<>();
                // A local with the same name shadows the static splitNoteComboBox; the two-part
                // box is published through split2ComboBox instead.
                split2ComboBox = splitNoteComboBox; // Store reference
                int currentKeyboardSize = getCurrentKeyboardSize();
                updateNoteListForComboBox(splitNoteComboBox, currentKeyboardSize);
                splitNoteComboBox.setBackground(BUTTON_BASE_COLOR);
                splitNoteComboBox.setForeground(Color.WHITE);
                splitNoteComboBox.setPreferredSize(new Dimension(70, 30));
                // C4 is selected before the listener exists, so the default is sent explicitly
                // further down.
                splitNoteComboBox.setSelectedItem("C4"); // Default to Middle C
                
                gbc.gridx = 1;
                gbc.gridy = 0;
                controlPanel.add(splitNoteComboBox, gbc);
                
                // Second part color button
                gbc.gridx = 2;
                gbc.gridy = 0;
                controlPanel.add(colorButtons.get(1), gbc);
                
                // Add action listener to update split point when note changes
                splitNoteComboBox.addActionListener(e -> {
                    String selectedNote = (String) splitNoteComboBox.getSelectedItem();
                    if (selectedNote != null) {
                        // Update the controller with the new split note
                        controller.setSplitMode(true);
                        controller.setSplitNote(selectedNote);
                    }
                });
                
                // Set the initial controller state
                controller.setSplitMode(true);
                // Starts split mode at C4 as soon as the two-part grid is built.
                controller.setSplitNote("C4");
                
                // Add show range checkbox and label for 2-part mode
                final JLabel showRangeLabel = new JLabel("Show Range:");
                showRangeLabel.setForeground(Color.WHITE);
                showRangeLabel.setFont(new Font("Segoe UI", Font.BOLD, 12));
                
                final JCheckBox showRangeCheckbox = new JCheckBox();
                showRangeCheckbox.setOpaque(false);
                showRangeCheckbox.setBackground(BACKGROUND_COLOR);
                showRangeCheckbox.setForeground(Color.WHITE);
                showRangeCheckbox.setSelected(true);
                
                // Add checkbox to next row
                gbc.gridx = 0;
                gbc.gridy = 2;
                controlPanel.add(showRangeLabel, gbc);
                
                gbc.gridx = 1;
                gbc.gridy = 2;
                controlPanel.add(showRangeCheckbox, gbc);
                
                // Add action listener for show range checkbox
                showRangeCheckbox.addActionListener(e -> controller.setShowSplitRange(showRangeCheckbox.isSelected()));
                
                // Set initial controller state
                controller.setShowSplitRange(true);
            }
            
            // Add the brightness control within the controlPanel after the parts controls
            int brightnessRow = 3; // After the range controls
            // Row 3 sits below the range row (2); row 1 is left empty.
            gbc.gridx = 0;
            gbc.gridy = brightnessRow;
            controlPanel.add(splitBrightnessLabel, gbc);
            
            gbc.gridx = 1;
            gbc.gridy = brightnessRow; 
            controlPanel.add(splitBrightnessSlider, gbc);
            
            // Add "Randomize" checkbox for split mode, below brightness
            final JLabel randomColorLabel = new JLabel("Randomize:");
            randomColorLabel.setToolTipText("Notes will light of random colors on play");
            randomColorLabel.setForeground(Color.WHITE);
            randomColorLabel.setFont(new Font("Segoe UI", Font.BOLD, 12));
            
            // A new, unchecked checkbox is created on every rebuild.
            final JCheckBox randomColorCheckbox = new JCheckBox();
            randomColorCheckbox.setToolTipText("Notes will light of random colors on play");
            randomColorCheckbox.setOpaque(false);
            randomColorCheckbox.setBackground(BACKGROUND_COLOR);
            randomColorCheckbox.setForeground(Color.WHITE);
            
            // Add randomize checkbox to next row
            gbc.gridx = 0;
            gbc.gridy = brightnessRow + 1;
            controlPanel.add(randomColorLabel, gbc);
            
            gbc.gridx = 1;
            gbc.gridy = brightnessRow + 1;
            controlPanel.add(randomColorCheckbox, gbc);
            
            // Add action listener for split-mode randomize checkbox
            randomColorCheckbox.addActionListener(e -> controller.setSplitRandomColor(randomColorCheckbox.isSelected()));
            
            // Force revalidate and repaint to ensure components appear immediately
            controlPanel.revalidate();
            controlPanel.repaint();
        };
        
        // Set default to 2 parts at startup
        splitPartsComboBox.setSelectedItem("2 Parts");
        
        // Add change listener to the brightness slider
        splitBrightnessSlider.addChangeListener(e -> {
            int sliderValue = splitBrightnessSlider.getValue();
            controller.setBrightness(sliderValue);
        });
        
        // Does nothing unless the switch is on. Otherwise it parses the part count, rebuilds the
        // grid, shows it and turns the range display on.
        Runnable activateSplit = () -> {
            String selectedParts = (String) splitPartsComboBox.getSelectedItem();
            if (selectedParts != null && splitModeSwitch.isSelected()) {
                // Takes the text before the first space, so "4 Parts" gives 4.
                int numParts = Integer.parseInt(selectedParts.split(" ")[0]);
                splitNoteComboBox.setVisible(false); // Always hidden in color controls
                
                // Create and add color buttons to the panel that has GridBagLayout
                createColorButtons.accept(numParts);
                controlPanel.setVisible(true);
                
                // Enable show range for 2-part, 3-part, and 4-part mode
                if (numParts == 2 || numParts == 3 || numParts == 4) {
                    // Every entry in the part-count box is 2, 3 or 4, so the range display is
                    // turned on here.
                    controller.setShowSplitRange(true);
                } else {
                    // Disable range display if an unsupported number of parts is chosen
                    controller.setShowSplitRange(false);
                }
                
                // Ensure proper layout refresh
                splitPanel.revalidate();
                splitPanel.repaint();
            }
        };
        
        // Add action listeners
        splitPartsComboBox.addActionListener(e -> activateSplit.run());
        
        // Add action listener for split mode switch
        splitModeSwitch.addActionListener(e -> {
            // Turning on shows the controls and rebuilds from the current part count, which sends
            // the defaults again; turning off hides them and clears the controller's split state.
            boolean isEnabled = splitModeSwitch.isSelected();
            
            if (isEnabled) {
                // Show the split mode controls container
                controlsContainer.setVisible(true);
                
                // Set default parts if none is selected
                if (splitPartsComboBox.getSelectedItem() == null || splitPartsComboBox.getSelectedIndex() < 0) {
                    splitPartsComboBox.setSelectedItem("2 Parts");
                }
                // Directly activate with current selection
                activateSplit.run();
            } else {
                // Hide the entire split mode controls container
                controlsContainer.setVisible(false);
                
                // Reset split mode in controller
                controller.clearSplit();
            }
            
            // Ensure proper layout refresh
            splitPanel.revalidate();
            splitPanel.repaint();
        });
        
        return splitPanel;
    }
    
    /**
     * Builds the Animations tab: a combo box naming every animation, a stop button and the second
     * set of listeners for the animation menu items. Choosing an entry shows its card from
     * animationControlsContainer, selects its mode, resets the brightness and marks Animation Mode
     * as active.
     */
    private static JPanel createAnimationsPanel() {
        JPanel animationsPanel = new JPanel(new BorderLayout());
        animationsPanel.setBackground(BACKGROUND_COLOR);
        
        // Panel superiore con selezioni animazioni
        JPanel topPanel = new JPanel();
        topPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 10, 20));
        topPanel.setOpaque(false);
        
        // Label "Animation:"
        JLabel animationLabel = new JLabel("Animation:");
        animationLabel.setForeground(Color.WHITE);
        animationLabel.setFont(new Font("Segoe UI", Font.BOLD, 14));
        topPanel.add(animationLabel);
        
        // ComboBox per le animazioni
        String[] animations = {"Rainbow", "Tetris", "Sunshine", "Rain", "Comet", 
        		               "Aurora", "Fire", "Star Wars", "Heart Beat", "Coral",
        		               "Color Wipe", "Supernova", "Glass Fade", "Radar"};
        // Display names; the listener below maps each one to an upper-case mode key, such as "Star
        // Wars" → STARWARS.
        JComboBox<String> animationComboBox = new JComboBox<>(animations);
        animationComboBox.setBackground(BUTTON_BASE_COLOR);
        animationComboBox.setForeground(Color.WHITE);
        animationComboBox.setPreferredSize(new Dimension(130, 30));
        PianoLEDMain.animationComboBox = animationComboBox;
        topPanel.add(animationComboBox);
        
        // Renderer personalizzato per il placeholder
	    animationComboBox.setRenderer(new DefaultListCellRenderer() {
		private static final long serialVersionUID = 6L;

		@Override
	    public Component getListCellRendererComponent(JList<?> list, Object value, int index, 
	                                                boolean isSelected, boolean cellHasFocus) {
	        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
	                // With no selection the box renders a null value, which appears here as the
	                // italic placeholder; the placeholder is never an item in the list.
	                if (value == null) {
	        	setText("Select animation");
	        	setFont(getFont().deriveFont(Font.ITALIC));
	        } else {
	            setText(value.toString());
	            setFont(getFont().deriveFont(Font.PLAIN));
	        }
	        return this;
	      }
	    });
	    // Starts with no animation. The listener is attached afterwards, so no mode changes here.
	    animationComboBox.setSelectedIndex(-1);
   
        // A compact red button that stops all animations and clears the selection.
        JButton stopAnimationButton = new JButton("×");
        stopAnimationButton.setBackground(new Color(220, 53, 69)); // rosso
        stopAnimationButton.setForeground(Color.WHITE);
        stopAnimationButton.setFont(new Font("Segoe UI", Font.BOLD, 16));
        stopAnimationButton.setPreferredSize(new Dimension(30, 30));
        stopAnimationButton.setFocusPainted(true);
        stopAnimationButton.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        topPanel.add(stopAnimationButton);
        
        // Spazio tra controlli e contenitore controlli animazioni
		topPanel.add(Box.createHorizontalStrut(10));
		
        animationsPanel.add(topPanel, BorderLayout.NORTH);
        
        // Listener per selezione animazione
        animationComboBox.addActionListener(e -> {
            // Hides the controls, shows the chosen card, selects the mode and resets the
            // brightness, then marks Animation Mode active and clears the other highlights. An
            // empty selection stops the animation instead.
            String selectedAnimation = (String) animationComboBox.getSelectedItem();
            if (selectedAnimation != null && !selectedAnimation.equals("Select animation")) {
                // Nascondi i controlli prima di cambiare animazione
            	animationControlsContainer.setVisible(false);
            	// Mostra i controlli specifici per l'animazione selezionata
                switch(selectedAnimation) {
                    // Sends both Sunshine base colours as they appear on the buttons, without
                    // their brightness sliders applied, before starting the mode.
                    case "Sunshine": showAnimationControls("SUNSHINE");
                                     controller.setSunshineColor1(sunshineColor1.getBackground());
                                     controller.setSunshineColor2(sunshineColor2.getBackground());
                                     controller.setMode("SUNSHINE");
                    				 brightnessSlider.setValue(DEFAULT_BRIGHTNESS);
                                     controller.setBrightness(DEFAULT_BRIGHTNESS);
                    				 break;
                    case "Rainbow":  showAnimationControls("RAINBOW");
                                     controller.setMode("RAINBOW");
                	                 brightnessSlider.setValue(DEFAULT_BRIGHTNESS);
                                     controller.setBrightness(DEFAULT_BRIGHTNESS);
                                     break;
                    case "Tetris":   showAnimationControls("TETRIS");
                                     controller.setMode("TETRIS");
                                     brightnessSlider.setValue(DEFAULT_BRIGHTNESS);
                                     controller.setBrightness(DEFAULT_BRIGHTNESS);
                                     break;
                    case "Rain":     showAnimationControls("RAIN");
                                     controller.setMode("RAIN");
                                     brightnessSlider.setValue(DEFAULT_BRIGHTNESS);
                                     controller.setBrightness(DEFAULT_BRIGHTNESS);
                                     break;
                    case "Comet":    showAnimationControls("COMET");
                                     controller.setMode("COMET");
                                     brightnessSlider.setValue(DEFAULT_BRIGHTNESS);
                                     controller.setBrightness(DEFAULT_BRIGHTNESS);
                                     break;
                    case "Aurora":   showAnimationControls("AURORA");
                                     controller.setMode("AURORA");
                                     brightnessSlider.setValue(DEFAULT_BRIGHTNESS);
                                     controller.setBrightness(DEFAULT_BRIGHTNESS);
                                     break;
                    case "Fire":   	 showAnimationControls("FIRE");
                                     controller.setMode("FIRE");
                                     brightnessSlider.setValue(DEFAULT_BRIGHTNESS);
                                     controller.setBrightness(DEFAULT_BRIGHTNESS);
                	                 break;
                    case "Star Wars":showAnimationControls("STARWARS");
                                     controller.setMode("STARWARS");
                                     brightnessSlider.setValue(DEFAULT_BRIGHTNESS);
                                     controller.setBrightness(DEFAULT_BRIGHTNESS);
                	                 break;
                    case "Heart Beat":showAnimationControls("HEARTBEAT");
                                     controller.setMode("HEARTBEAT");
                                     brightnessSlider.setValue(DEFAULT_BRIGHTNESS);
                                     controller.setBrightness(DEFAULT_BRIGHTNESS);
                	                 break;
                    case "Coral":   	 showAnimationControls("CORAL");
                                     controller.setMode("CORAL");
                                     brightnessSlider.setValue(DEFAULT_BRIGHTNESS);
                                     controller.setBrightness(DEFAULT_BRIGHTNESS);
            	                     break;
                    case "Color Wipe":   showAnimationControls("COLORWIPE");
                                     controller.setMode("COLORWIPE");
                                     brightnessSlider.setValue(DEFAULT_BRIGHTNESS);
                                     controller.setBrightness(DEFAULT_BRIGHTNESS);
        	                         break;
                    case "Supernova":	 showAnimationControls("SUPERNOVA");
                                         animationControlsContainer.setVisible(true);
                                         controller.setMode("SUPERNOVA");
                                         brightnessSlider.setValue(DEFAULT_BRIGHTNESS);
                                         controller.setBrightness(DEFAULT_BRIGHTNESS);
                 	    	             break;
                    case "Glass Fade":	 showAnimationControls("GLASSFADE");
                                         animationControlsContainer.setVisible(true);
                                         controller.setMode("GLASSFADE");
                                         brightnessSlider.setValue(DEFAULT_BRIGHTNESS);
                                         controller.setBrightness(DEFAULT_BRIGHTNESS);
                	      	             break;
                    case "Radar": 		 showAnimationControls("RADAR");
                                         controller.setMode("RADAR");
                                         brightnessSlider.setValue(DEFAULT_BRIGHTNESS);
                                         controller.setBrightness(DEFAULT_BRIGHTNESS);
                    	    	         break;
                    // Fallback: no card is shown, and the mode key is the name in upper case with
                    // spaces removed, e.g. "Glass Fade" → GLASSFADE.
                    default: 		     showAnimationControls(null);
                                         controller.setMode(selectedAnimation.toUpperCase().replace(" ", ""));
                }
                // Mostra il pannello dei controlli
                animationControlsContainer.setVisible(true);

                // === AGGIORNA STILE PULSANTI ===
                animationModeButton.setBackground(BUTTON_BASE_COLOR.darker());
                // Selecting an animation clears the Modes, Random, Color and Effects highlights.
                modesButton.setBackground(BUTTON_BASE_COLOR);
                randomButton.setSelected(false);  // disabilita la modalità random se attiva
                randomButton.setBackground(BUTTON_BASE_COLOR);
                colorButton.setBackground(BUTTON_BASE_COLOR);
                effectsButton.setBackground(BUTTON_BASE_COLOR);
                } else {
                // Se viene selezionato il placeholder o nulla
                showAnimationControls(null); // nasconde tutti
                // With no selection the controls are hidden and the controller's mode is cleared.
                animationControlsContainer.setVisible(false);
                controller.setMode(null); // disattiva modalità
            }
            
        });
        
        // Listener per il tasto "Velocity"
        animationModeButton.addActionListener(e -> {
            // Shows the animation menu just below the button.
            animationMenu.show(animationModeButton, 0, animationModeButton.getHeight());
        });
        
        // Listener per il pulsante stop (×)
        stopAnimationButton.addActionListener(e -> {
            // Clearing the combo below fires its listener, which also sets the mode to null and
            // hides the controls.
            controller.stopAllAnimations(); // ferma tutte le animazioni
            
            // Resetta anche la UI
            animationModeButton.setSelected(false);
            animationModeButton.setBackground(BUTTON_BASE_COLOR);

            // Resetta la selezione della combobox
            animationComboBox.setSelectedIndex(-1);
        });
        
        // Runs together with the rainbowMode listener added in initializeComponents.
        rainbowMode.addActionListener(e -> {
            controller.setMode("RAINBOW"); // Attiva la modalità rainbow
            showAnimationControls("RAINBOW");
            animationControlsContainer.revalidate();
            animationControlsContainer.repaint();
            animationModeButton.setBackground(BUTTON_BASE_COLOR.darker());   // evidenzia modalità attiva
            modesButton.setBackground(BUTTON_BASE_COLOR);
            randomButton.setSelected(false);  // disabilita la modalità random se attiva
            randomButton.setBackground(BUTTON_BASE_COLOR);
            colorButton.setBackground(BUTTON_BASE_COLOR);
            effectsButton.setBackground(BUTTON_BASE_COLOR);
            
            brightnessSlider.setValue(DEFAULT_BRIGHTNESS);
            controller.setBrightness(DEFAULT_BRIGHTNESS);// Aggiorna il nuovo valore
        });
        
        // Sets TETRIS and the highlights; unlike some items it does not switch the card container.
        tetrisMode.addActionListener(e -> {
            controller.setMode("TETRIS"); // Attiva la modalità tetris
            animationModeButton.setBackground(BUTTON_BASE_COLOR.darker());  // evidenzia modalità attiva
            modesButton.setBackground(BUTTON_BASE_COLOR);
            randomButton.setSelected(false);  // disabilita la modalità random se attiva
            randomButton.setBackground(BUTTON_BASE_COLOR);
            colorButton.setBackground(BUTTON_BASE_COLOR);
            effectsButton.setBackground(BUTTON_BASE_COLOR);
            
            brightnessSlider.setValue(DEFAULT_BRIGHTNESS);
            controller.setBrightness(DEFAULT_BRIGHTNESS);// Aggiorna il nuovo valore
        });
        
        auroraMode.addActionListener(e -> {
            controller.setMode("AURORA"); // Attiva la modalità aurora
            animationModeButton.setBackground(BUTTON_BASE_COLOR.darker());   // evidenzia modalità attiva
            modesButton.setBackground(BUTTON_BASE_COLOR);
            randomButton.setSelected(false);  // disabilita la modalità random se attiva
            randomButton.setBackground(BUTTON_BASE_COLOR);
            colorButton.setBackground(BUTTON_BASE_COLOR);
            effectsButton.setBackground(BUTTON_BASE_COLOR);
            
            brightnessSlider.setValue(DEFAULT_BRIGHTNESS);
            controller.setBrightness(DEFAULT_BRIGHTNESS);// Aggiorna il nuovo valore
        });
        
        fireMode.addActionListener(e -> {
            controller.setMode("FIRE"); // Attiva la modalità fire
            showAnimationControls("FIRE");
            animationModeButton.setBackground(BUTTON_BASE_COLOR.darker());   // evidenzia modalità attiva
            modesButton.setBackground(BUTTON_BASE_COLOR);
            randomButton.setSelected(false);  // disabilita la modalità random se attiva
            randomButton.setBackground(BUTTON_BASE_COLOR);
            colorButton.setBackground(BUTTON_BASE_COLOR);
            effectsButton.setBackground(BUTTON_BASE_COLOR);
            
            brightnessSlider.setValue(DEFAULT_BRIGHTNESS);
            controller.setBrightness(DEFAULT_BRIGHTNESS);// Aggiorna il nuovo valore
        });
        
        starwarsMode.addActionListener(e -> {
            controller.setMode("STARWARS"); // Attiva la modalità star wars
            animationModeButton.setBackground(BUTTON_BASE_COLOR.darker());   // evidenzia modalità attiva
            modesButton.setBackground(BUTTON_BASE_COLOR);
            randomButton.setSelected(false);  // disabilita la modalità random se attiva
            randomButton.setBackground(BUTTON_BASE_COLOR);
            colorButton.setBackground(BUTTON_BASE_COLOR);
            effectsButton.setBackground(BUTTON_BASE_COLOR);
            
            brightnessSlider.setValue(DEFAULT_BRIGHTNESS);
            controller.setBrightness(DEFAULT_BRIGHTNESS);// Aggiorna il nuovo valore
        });
        
        rainMode.addActionListener(e -> {
            controller.setMode("RAIN"); // Attiva la modalità rain
            animationModeButton.setBackground(BUTTON_BASE_COLOR.darker());   // evidenzia modalità attiva
            modesButton.setBackground(BUTTON_BASE_COLOR);
            randomButton.setSelected(false);  // disabilita la modalità random se attiva
            randomButton.setBackground(BUTTON_BASE_COLOR);
            colorButton.setBackground(BUTTON_BASE_COLOR);
            effectsButton.setBackground(BUTTON_BASE_COLOR);
            
            brightnessSlider.setValue(DEFAULT_BRIGHTNESS);
            controller.setBrightness(DEFAULT_BRIGHTNESS);// Aggiorna il nuovo valore
        });
        
        cometMode.addActionListener(e -> {
            // Imposta i parametri iniziali della cometa
            controller.setStarColor(new Color(255, 255, 255));   // Bianco
            // Sends the same star and comet colours that the initializeComponents listener for
            // this item puts on the comet card's buttons, so the widgets and the controller agree.
            controller.setCometColor(new Color(0, 191, 255));    // Blu chiaro
            controller.setBrightness(DEFAULT_BRIGHTNESS);                        // Luminosità iniziale
            controller.setCometReverse(false);                   // Direzione normale
            controller.setMode("COMET");                         // Attiva modalità Comet
            showAnimationControls("COMET");                      // Mostra controlli specifici
            animationModeButton.setBackground(BUTTON_BASE_COLOR.darker());   // evidenzia modalità attiva
            modesButton.setBackground(BUTTON_BASE_COLOR);
            randomButton.setSelected(false);  // disabilita la modalità random se attiva
            randomButton.setBackground(BUTTON_BASE_COLOR);
            colorButton.setBackground(BUTTON_BASE_COLOR);
            effectsButton.setBackground(BUTTON_BASE_COLOR);
            
            brightnessSlider.setValue(DEFAULT_BRIGHTNESS);
            controller.setBrightness(DEFAULT_BRIGHTNESS);// Aggiorna il nuovo valore
        });
        
        heartbeatMode.addActionListener(e -> {
            controller.setMode("HEARTBEAT"); // Attiva la modalità heartbeat
            animationModeButton.setBackground(BUTTON_BASE_COLOR.darker());   // evidenzia modalità attiva
            modesButton.setBackground(BUTTON_BASE_COLOR);
            randomButton.setSelected(false);  // disabilita la modalità random se attiva
            randomButton.setBackground(BUTTON_BASE_COLOR);
            colorButton.setBackground(BUTTON_BASE_COLOR);
            effectsButton.setBackground(BUTTON_BASE_COLOR);
            
            brightnessSlider.setValue(DEFAULT_BRIGHTNESS);
            controller.setBrightness(DEFAULT_BRIGHTNESS);// Aggiorna il nuovo valore
        });
        
        coralMode.addActionListener(e -> {
            controller.setMode("CORAL"); // Attiva la modalità coral
            animationModeButton.setBackground(BUTTON_BASE_COLOR.darker());   // evidenzia modalità attiva
            modesButton.setBackground(BUTTON_BASE_COLOR);
            randomButton.setSelected(false);  // disabilita la modalità random se attiva
            randomButton.setBackground(BUTTON_BASE_COLOR);
            colorButton.setBackground(BUTTON_BASE_COLOR);
            effectsButton.setBackground(BUTTON_BASE_COLOR);
            
            brightnessSlider.setValue(DEFAULT_BRIGHTNESS);
            controller.setBrightness(DEFAULT_BRIGHTNESS);// Aggiorna il nuovo valore
        });
        
        // Aggiungi il pannello superiore al panel principale
        animationsPanel.add(topPanel, BorderLayout.NORTH);
        
        return animationsPanel;
    }

    /**
     * Applica una variazione di luminosità a un colore utilizzando il modello HSB.
     *
     * @param baseColor Colore base da modificare.
     * @param brightness Fattore di luminosità da applicare.
     * @return Nuovo colore con intensità modificata.
     */
    private static Color applyBrightness(Color baseColor, float brightness) {
        // Keeps hue and saturation and multiplies the HSB brightness by the factor. Callers pass
        // slider / 100, i.e. 0.0–1.0, so 0 gives black and 1.0 returns the colour unchanged apart
        // from rounding.
        float[] hsb = Color.RGBtoHSB(baseColor.getRed(), baseColor.getGreen(), baseColor.getBlue(), null);
        return Color.getHSBColor(hsb[0], hsb[1], hsb[2] * brightness);
    }
    
    // Pannello della modalità "Scale"
    private static JPanel createScalePanel() {
        // Builds the Scale tab. A switch reveals the key and scale boxes, whose listeners run
        // activateScale to search and show the scale. The switch and container are stored in
        // static fields for the tab-change listener.
        JPanel scalePanel = new JPanel(new BorderLayout());
        scalePanel.setBackground(BACKGROUND_COLOR);
        
        // Contenitore principale
        JPanel mainContainer = new JPanel();
        mainContainer.setLayout(new BoxLayout(mainContainer, BoxLayout.Y_AXIS));
        mainContainer.setBackground(BACKGROUND_COLOR);
        mainContainer.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
        
        // Pannello per lo switch
	    JPanel modeTogglePanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
	    modeTogglePanel.setBackground(BACKGROUND_COLOR);
	    modeTogglePanel.setAlignmentX(0.5f);
	     
	    JLabel scaleModeLabel = new JLabel("Scale Mode:");
	    scaleModeLabel.setForeground(Color.WHITE);
	    scaleModeLabel.setFont(new Font("Segoe UI", Font.BOLD, 16));
	     
	    JCheckBox scaleModeSwitch = new JCheckBox();
	    scaleModeSwitch.setBackground(BACKGROUND_COLOR);
	    scaleModeSwitch.setFocusPainted(false);
	    PianoLEDMain.scaleModeSwitch = scaleModeSwitch;
	     
	    modeTogglePanel.add(scaleModeLabel);
	    modeTogglePanel.add(scaleModeSwitch);
	    mainContainer.add(modeTogglePanel);
	    mainContainer.add(Box.createVerticalStrut(10));
	    
	    // Pannello contenitore per i controlli che apparirà dopo lo switch
	    JPanel controlsContainer = new JPanel();
	    controlsContainer.setLayout(new BoxLayout(controlsContainer, BoxLayout.Y_AXIS));
	    controlsContainer.setBackground(BACKGROUND_COLOR);
	    controlsContainer.setVisible(false); // Inizialmente nascosto
	    scaleModeControlsContainer = controlsContainer;
	     
	    // Panel superiore con selezioni Key / Scale
	    JPanel topPanel = new JPanel();
	    topPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 10, 20));
	    topPanel.setOpaque(false);
       
	    // Label "Key:"
	    JLabel keyLabel = new JLabel("Key:");
	    keyLabel.setForeground(Color.WHITE);
	    keyLabel.setFont(new Font("Segoe UI", Font.BOLD, 14));
	     
	    // ComboBox per le Key
	    
	    keyComboBox.removeAllItems(); // sicurezza
	    // Clears the shared key box and refills it; two-spelling names such as "C#/Db" go to
	    // findScale exactly as shown.
	    String[] keys = {"C", "C#/Db", "D", "D#/Eb", "E", "F", "F#/Gb", "G", "G#/Ab", "A", "A#/Bb", "B"};
	    for (String key : keys) {
	        keyComboBox.addItem(key);
	    }
	    keyComboBox.setBackground(BUTTON_BASE_COLOR);
	    keyComboBox.setForeground(Color.WHITE);
	    keyComboBox.setPreferredSize(new Dimension(100, 30));
	    
        // Label "Scale:"
	    JLabel scaleLabel = new JLabel("Scale:");
	    scaleLabel.setForeground(Color.WHITE);
	    scaleLabel.setFont(new Font("Segoe UI", Font.BOLD, 14));
     
	    // ComboBox per le scale
	    scaleComboBox.setBackground(BUTTON_BASE_COLOR);
	    scaleComboBox.setForeground(Color.WHITE);
	    scaleComboBox.setPreferredSize(new Dimension(230, 30));
     
     // Aggiungi tutto al pannello superiore
     topPanel.add(keyLabel);
     topPanel.add(keyComboBox);
     topPanel.add(scaleLabel);
     topPanel.add(scaleComboBox);
     
     // Aggiungi il pannello superiore al contenitore dei controlli
     controlsContainer.add(topPanel);
     
     // Aggiungi il contenitore dei controlli al contenitore principale
     mainContainer.add(controlsContainer);
     
     // Aggiungi il contenitore principale al panel della scala
     scalePanel.add(mainContainer, BorderLayout.NORTH);
     
     // ✅ IMPOSTA PRIMA I VALORI DI DEFAULT (senza attivare i listener ancora)
     // Importante: fare questo PRIMA di aggiungere i listener per evitare 
     // che vengano eseguiti più volte durante l'impostazione iniziale
     keyComboBox.setSelectedItem("C");
     // Defaults are selected before the listeners below exist, so they do not start a scale
     // search.
     scaleComboBox.setSelectedItem("Major");
     
     // Attivazione della scala selezionata (key + scala)
     Runnable activateScale = () -> {
    		 // Searches and sets the find-scale flag whenever both boxes have a selection, even
    		 // with the switch off. The card is shown and the main buttons reset only while the
    		 // switch is on.
    		 String selectedKey = (String)keyComboBox.getSelectedItem();
	         String selectedScale = (String)scaleComboBox.getSelectedItem();
	         if (selectedKey != null && selectedScale != null) {
	        	System.out.println("DEBUG: activateScale called - key=" + selectedKey + ", scale=" + selectedScale + ", switch enabled=" + scaleModeSwitch.isSelected());
	            controller.findScale(selectedKey, selectedScale);
	            controller.setfindScalebuttonPressed(true);
	            
	            if (scaleModeSwitch.isSelected()) {
	            scaleControlsContainer.setVisible(true);

	            //reset dei colori dei bottoni principali
                effectsButton.setBackground(BUTTON_BASE_COLOR);
                randomButton.setBackground(BUTTON_BASE_COLOR);
                modesButton.setBackground(BUTTON_BASE_COLOR);
                colorButton.setBackground(BUTTON_BASE_COLOR);
                
	            // mostra la card SCALE
	            CardLayout cardLayout = (CardLayout) scaleControlsContainer.getLayout();
	            // Shows the card registered under SCALE in initializeComponents.
	            cardLayout.show(scaleControlsContainer, "SCALE");
	            frame.revalidate();
	            frame.repaint();
	            }
	         }
    	 };
    	 
        // Listener per le key e scale - QUESTO È QUESTO CHE PARTE QUANDO SELEZIONI QUALSIASI KEY O SCALA
        keyComboBox.addActionListener(e -> activateScale.run());
        // Each key or scale change runs the same search with the current pair.
        scaleComboBox.addActionListener(e -> activateScale.run());
        
        // Turning on fills in any missing defaults and runs the search; setSelectedItem always
        // fires the box listeners, so the search can run more than once. Turning off clears the
        // controller's scale state and hides both containers.
        scaleModeSwitch.addActionListener(e -> {
            boolean isEnabled = scaleModeSwitch.isSelected();
            if (isEnabled) {
                controlsContainer.setVisible(true);
                if (keyComboBox.getSelectedItem() == null || keyComboBox.getSelectedIndex() < 0) {
                    keyComboBox.setSelectedItem("C");
                }
                if (scaleComboBox.getSelectedItem() == null || scaleComboBox.getSelectedIndex() < 0) {
                    scaleComboBox.setSelectedItem("Major");
                }
                // Attiva lo stato se c'è selezione
                activateScale.run();
            } else {
                controlsContainer.setVisible(false);
                controller.clearScaleFindingMode();
                controller.setfindScalebuttonPressed(false);
                scaleControlsContainer.setVisible(false);
            }
            scalePanel.revalidate();
            scalePanel.repaint();
        });
 	return scalePanel;
	}
    

    
    /**
     * Builds a Chord tab around the shared root and chord boxes: a switch reveals them, and
     * activateChord draws the chosen chord while the switch is on. Each call publishes its own
     * switch and container to the static fields and adds its own listeners to the shared boxes.
     */
    private static JPanel createChordPanel() {
        JPanel chordPanel = new JPanel(new BorderLayout());
        chordPanel.setBackground(BACKGROUND_COLOR);
        
        JPanel mainContainer = new JPanel();
        mainContainer.setLayout(new BoxLayout(mainContainer, BoxLayout.Y_AXIS));
        mainContainer.setBackground(BACKGROUND_COLOR);
        mainContainer.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
        
        
        JPanel modeTogglePanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
        modeTogglePanel.setBackground(BACKGROUND_COLOR);
        modeTogglePanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        
        JLabel chordModeLabel = new JLabel("Chord Mode:");
        chordModeLabel.setForeground(Color.WHITE);
        chordModeLabel.setFont(new Font("Segoe UI", Font.BOLD, 16));
        
        JCheckBox chordModeSwitch = new JCheckBox();
        chordModeSwitch.setBackground(BACKGROUND_COLOR);
        chordModeSwitch.setFocusPainted(false);

        PianoLEDMain.chordModeSwitch = chordModeSwitch;
        
        modeTogglePanel.add(chordModeLabel);
        modeTogglePanel.add(chordModeSwitch);
        mainContainer.add(modeTogglePanel);
        
        mainContainer.add(Box.createVerticalStrut(10));
        
        
        JPanel controlsContainer = new JPanel();
        controlsContainer.setLayout(new BoxLayout(controlsContainer, BoxLayout.Y_AXIS));
        controlsContainer.setBackground(BACKGROUND_COLOR);
        controlsContainer.setVisible(false); 
        chordModeControlsContainer = controlsContainer;
        
              
        JPanel topPanel = new JPanel();
        topPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 10, 20));
        topPanel.setOpaque(false);
        
        JLabel rootLabel = new JLabel("Root:");
        rootLabel.setForeground(Color.WHITE);
        rootLabel.setFont(new Font("Segoe UI", Font.BOLD, 14));
        
        // The root and chord boxes are shared statics; adding them to this panel moves them out of
        // any panel an earlier call built.
        rootComboBox.setBackground(BUTTON_BASE_COLOR);
        rootComboBox.setForeground(Color.WHITE);
        rootComboBox.setPreferredSize(new Dimension(100, 30));
        
        JLabel chordLabel = new JLabel("Chord:");
        chordLabel.setForeground(Color.WHITE);
        chordLabel.setFont(new Font("Segoe UI", Font.BOLD, 14));
        
        chordComboBox.setBackground(BUTTON_BASE_COLOR);
        chordComboBox.setForeground(Color.WHITE);
        chordComboBox.setPreferredSize(new Dimension(150, 30));
       
        
        topPanel.add(rootLabel);
        topPanel.add(rootComboBox);
        topPanel.add(chordLabel);
        topPanel.add(chordComboBox);

        
        controlsContainer.add(topPanel);
        
       
        
        mainContainer.add(controlsContainer);
        
        chordPanel.add(mainContainer, BorderLayout.NORTH);
        
        
        // Sets the defaults; listeners attached by an earlier call of this method may fire, but
        // they act only while their own switch is on.
        rootComboBox.setSelectedItem("C");
        chordComboBox.setSelectedItem("Major");
        
        // Acts only with the switch on: turns off backlight, mode and random colour, shows the
        // chord controls card, clears the scale flag, enables chord-find mode and draws the chord.
        Runnable activateChord = () -> {
            String selectedRoot = (String)rootComboBox.getSelectedItem();
            String selectedChord = (String)chordComboBox.getSelectedItem();
            
            if (selectedRoot != null && selectedChord != null) {
                if (chordModeSwitch.isSelected()) {
                    
                    controller.setBacklightMode(false);
                    controller.setMode(null); 
                    controller.setRandomColorMode(false);
                    
                    chordControlsContainer.setVisible(true);
                    ((CardLayout)chordControlsContainer.getLayout()).show(chordControlsContainer, "CHORD_CONTROLS");
                    
                    controller.setfindScalebuttonPressed(false);
                    
                    
                    controller.setChordFindMode(true);
                    
                    controller.findChord(selectedRoot, selectedChord, true);
                    
                    
                    frame.revalidate();
                    frame.repaint();
                }
            }
        };
        
        rootComboBox.addActionListener(e -> activateChord.run());
        chordComboBox.addActionListener(e -> activateChord.run());
        
        // Turning on fills in missing defaults and shows the chord; turning off clears chord
        // finding and hides both containers.
        chordModeSwitch.addActionListener(e -> {
            boolean isEnabled = chordModeSwitch.isSelected();
            
            if (isEnabled) {
                
                controlsContainer.setVisible(true);
                
            
                if (rootComboBox.getSelectedItem() == null || rootComboBox.getSelectedIndex() < 0) {
                    rootComboBox.setSelectedItem("C");
                }
                if (chordComboBox.getSelectedItem() == null || chordComboBox.getSelectedIndex() < 0) {
                    chordComboBox.setSelectedItem("Major");
                }
                activateChord.run();

            } else {
                
                
                controlsContainer.setVisible(false);
                
                controller.clearChordFindingMode();
                controller.setChordFindMode(false);
                chordControlsContainer.setVisible(false);
            }
            
            chordPanel.revalidate();
            chordPanel.repaint();
        });
        
        return chordPanel;
    }
    
    /**
     * Builds the bottom bar: an Update link on the left, the two status lamps and a refresh button
     * in the centre, and a Help link on the right. It also creates the lamp and button fields that
     * the status setters use.
     */
    private static JPanel createBottomPanel() {
        JPanel bottomPanel = new JPanel(new BorderLayout());
        bottomPanel.setBackground(new Color(220, 220, 220));

        // Help panel (right)
        JPanel helpPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));

        // Update panel (left)
        JPanel updatePanel = new JPanel(new FlowLayout(FlowLayout.LEFT)); 

        helpPanel.setBackground(new Color(220, 220, 220));
        updatePanel.setBackground(new Color(220, 220, 220));

        // Create status lights
        midiStatusLight = new CircularLight(16, Color.GREEN);
        // Both lamps glow green when on. They start off and are switched by the connection
        // results.
        arduinoStatusLight = new CircularLight(16, Color.GREEN);

        // Initially turn off both lights - they will be updated when connections are established
        midiStatusLight.setLightOn(false);
        arduinoStatusLight.setLightOn(false);

        // Near-black background for the Help and Update buttons, with white text.
        Color buttonColor = new Color(30, 30, 30);
        JButton helpButton = createStyledButton("Help?", buttonColor);
        helpButton.setForeground(Color.WHITE);
        
        JButton updateButton = createStyledButton("Update", buttonColor);
        updateButton.setForeground(Color.WHITE);

        helpButton.setBorder(BorderFactory.createCompoundBorder(
            new RoundedBorder(15),
            BorderFactory.createEmptyBorder(-10, 7, -10, 7)
        ));
        updateButton.setBorder(BorderFactory.createCompoundBorder(
            new RoundedBorder(15),
            BorderFactory.createEmptyBorder(-10, 5, -10, 5)
        ));

        // Create refresh button (initially hidden)
        refreshButton = new JButton("Refresh");
        // Hidden until a lamp goes off.
        refreshButton.setFont(new Font("Segoe UI", Font.BOLD, 10)); // Smaller font
        refreshButton.setPreferredSize(new Dimension(60, 25));
        refreshButton.setBackground(new Color(30, 30, 30));
        refreshButton.setForeground(Color.WHITE);
        refreshButton.setBorderPainted(false);
        refreshButton.setFocusPainted(false);
        refreshButton.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        refreshButton.setVisible(false); // Start hidden

        // Add action listener to refresh button
        refreshButton.addActionListener(e -> {
            // Runs on the event thread. It retries the board first and then MIDI, each in its own
            // try so one failure does not skip the other. Each result sets its lamp, and the lamp
            // setters decide again whether this button stays visible.
            System.out.println("Refresh button clicked - attempting to reconnect...");

            if (controller != null) {
                // Try to reconnect Arduino
                try {
                    // A false result or an exception both leave the board lamp off.
                    boolean arduinoReconnected = controller.reconnectArduino();
                    PianoLEDMain.setArduinoStatusLight(arduinoReconnected);
                    System.out.println("Refresh: Arduino reconnection = " + arduinoReconnected);
                } catch (Exception ex) {
                    System.out.println("Refresh: Arduino reconnection failed: " + ex.getMessage());
                    PianoLEDMain.setArduinoStatusLight(false);
                }

                // Try to reconnect MIDI
                try {
                    // Same handling for MIDI: the lamp follows the result, and an exception turns
                    // it off.
                    boolean midiReconnected = controller.reconnectMidi();
                    PianoLEDMain.setMidiStatusLight(midiReconnected);
                    System.out.println("Refresh: MIDI reconnection = " + midiReconnected);
                } catch (Exception ex) {
                    System.out.println("Refresh: MIDI reconnection failed: " + ex.getMessage());
                    PianoLEDMain.setMidiStatusLight(false);
                }
            }
        });
        
        
        JPanel centerPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
        centerPanel.setBackground(new Color(220, 220, 220));
        centerPanel.add(midiStatusLight);
        centerPanel.add(arduinoStatusLight);
        centerPanel.add(refreshButton); // Add refresh button to center panel
        
        helpPanel.add(helpButton);
        updatePanel.add(updateButton);

        // Opens the help page in the default browser; any failure, such as an unsupported desktop,
        // is shown in a dialog.
        helpButton.addActionListener(e -> {
            try {
                Desktop.getDesktop().browse(new URI("https://ledkeys.example/help"));
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(frame, "Error opening help page: " + ex.getMessage());
            }
        });

        // Same as Help, for the update page.
        updateButton.addActionListener(e -> {
            try {
                Desktop.getDesktop().browse(new URI("https://ledkeys.example/update"));
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(frame, "Error opening update page: " + ex.getMessage());
            }
        });

        bottomPanel.add(helpPanel, BorderLayout.EAST);
        bottomPanel.add(updatePanel, BorderLayout.WEST);
        bottomPanel.add(centerPanel, BorderLayout.CENTER);
        
        return bottomPanel;
    }

    // Method to update MIDI status light
    public static void setMidiStatusLight(boolean isConnected) {
        // Public so code outside this class can report the MIDI state. Before the bottom bar
        // exists the call does nothing, and afterwards it also updates the refresh button.
        if (midiStatusLight != null) {
            midiStatusLight.setLightOn(isConnected);
            updateRefreshButtonVisibility();
        }
    }
    
    // Method to update Arduino status light
    public static void setArduinoStatusLight(boolean isConnected) {
        // Same as setMidiStatusLight, for the board lamp.
        if (arduinoStatusLight != null) {
            arduinoStatusLight.setLightOn(isConnected);
            updateRefreshButtonVisibility();
        }
    }

    // Method to update refresh button visibility based on connection status
    private static void updateRefreshButtonVisibility() {
        // Shows the button whenever any existing lamp is off; a lamp not created yet counts as on.
        if (refreshButton != null) {
            // Show refresh button if either MIDI or Arduino is disconnected (off)
            boolean midiOff = midiStatusLight != null && !midiStatusLight.isOn();
            boolean arduinoOff = arduinoStatusLight != null && !arduinoStatusLight.isOn();
            boolean shouldShow = midiOff || arduinoOff;

            refreshButton.setVisible(shouldShow);

            // Debug output
            System.out.println("DEBUG: Refresh button visibility - MIDI off: " + midiOff +
                             ", Arduino off: " + arduinoOff + ", Show button: " + shouldShow);
            System.out.println("DEBUG: MIDI light state: " + (midiStatusLight != null ? midiStatusLight.isOn() : "null"));
            System.out.println("DEBUG: Arduino light state: " + (arduinoStatusLight != null ? arduinoStatusLight.isOn() : "null"));
        }
    }
    
    /**
     * The compound border still sets the button's insets, 2 + 7 pixels vertically and 2 + 15
     * horizontally, even though setBorderPainted(false) stops it from being drawn.
     */
    private static JButton createStyledButton(String text, Color color) {
        JButton button = new JButton(text); // Use the provided text directly
        button.setBackground(color);
        button.setForeground(Color.BLACK);
        button.setBorderPainted(false);
        button.setFocusPainted(false);
        button.setFont(new Font("Segoe UI", Font.BOLD, 12));
        button.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(color.darker(), 2),
            BorderFactory.createEmptyBorder(7, 15, 7, 15)
        ));
        return button;
    }
 
    
    /**
     * Same styling as createStyledButton, for a JToggleButton whose selected state the listeners
     * mirror in its background.
     */
    private static JToggleButton createStyledToggleButton(String text, Color color) {
        JToggleButton button = new JToggleButton(text);
        button.setBackground(color);
        button.setForeground(Color.BLACK);
        button.setBorderPainted(false);
        button.setFocusPainted(false);
        button.setFont(new Font("Segoe UI", Font.BOLD, 12));
        button.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(color.darker(), 2),
            BorderFactory.createEmptyBorder(7, 15, 7, 15)
        ));
        return button;
    }
}
