/*
 * Builds and runs the Swing front end of a piano LED controller. main creates one shared
 * PianoController and asks the user to pick a MIDI input. The controller is initialized on a
 * worker thread, and only after that succeeds is the tabbed window built on the event thread.
 * Every tab is made of static components whose listeners turn clicks, sliders and combo boxes into
 * controller setter calls and mode strings such as "RAIN". initializeComponents must run before
 * the create*Panel methods, because those methods place the buttons, menus, combo boxes and card
 * containers it stores in static fields. Focus changes, a two-minute timer and the Refresh button
 * drive reconnection, and two status lights show the result.
 */
package com.lorlenor.led;

import com.lorlenor.led.PianoController.ScaleAnimateMode;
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
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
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
import javax.swing.WindowConstants;

/**
 * All state lives in static fields and the class is never constructed, so it behaves as a single
 * window. Swing fields are touched on the event thread. The controller is also used from the
 * startup worker thread and from the hardware recovery thread.
 */
public class PianoLEDMain {
    /**
     * Loaded once in the static initializer from the classpath. It is the first icon choice for
     * the device dialog and is also set on a second dialog created there.
     */
    private static final ImageIcon APP_ICON;
    /**
     * Created in main before the controller exists and given permissions to accept any type. It is
     * kept in this field for the life of the program.
     */
    private static XStream xstream;
    /**
     * The single controller shared by every listener. main creates it, the device dialog's worker
     * thread initializes it, and windowClosing closes it. Listeners can use it without null checks
     * because the window is only built after initialize has returned without an exception.
     */
    private static PianoController controller;
    
    public static final String APP_NAME = "Piano LED Controller";
    public static final String APP_VERSION = "3.0";
    
    /**
     * Base teal of the styled buttons and combo boxes. Handlers mark the button of the active mode
     * with BUTTON_BASE_COLOR.darker() and reset the other buttons to this base, which is how the
     * window shows which mode is on.
     */
    private static final Color BUTTON_BASE_COLOR = new Color(86, 182, 194);
    /**
     * Dark background shared by the frame, the tabbed pane and every control card, so that cards
     * swapped by CardLayout blend into the window.
     */
    private static final Color BACKGROUND_COLOR = new Color(40, 44, 52);
    
    /**
     * Preferred slider size given to most per-animation sliders, so the two-column grids of the
     * different cards come out about the same width.
     */
    private static final int DEFAULT_SLIDER_WIDTH = 100;
    private static final int DEFAULT_SLIDER_HEIGHT = 20;
    /**
     * Default on the 0–50 brightness scale used by most sliders. The Main tab label shows the
     * value doubled, so 25 reads as 50%. Most mode handlers reset both the main slider and the
     * controller to this value when a mode is chosen.
     */
    private static final int DEFAULT_BRIGHTNESS = 25;
    /**
     * Delay of the one-shot timer that re-evaluates Refresh button visibility after the window
     * first appears. It runs after the startup status lights have been set.
     */
    private static final int REFRESH_DELAY_MS = 100;
    
    /** Last time the main window lost focus. */
    private static volatile long lastWindowDeactivatedMillis = 0L;
    /**
     * Guards scheduleHardwareRecoveryAfterResume so at most one recovery thread runs at a time.
     * compareAndSet raises the flag, and the flag is lowered on the event thread after the status
     * lights have been refreshed.
     */
    private static final AtomicBoolean hardwareRecoveryInProgress = new AtomicBoolean(false);

    /**
     * Per-user preference node keyed by this class's package. Strip choice, keyboard size and
     * inverse mode persist here across restarts.
     */
    private static final Preferences prefs = Preferences.userNodeForPackage(PianoLEDMain.class);
    
    /**
     * Keys under which the preferences are stored. Renaming a key loses the value saved under the
     * old name, and the load methods then return their defaults (strip 1, 61 keys, inverse off).
     */
    private static final String PREF_STRIP = "activeStrip";
    private static final String PREF_KEYBOARD_SIZE = "keyboardSize";
    private static final String PREF_INVERSE_MODE = "inverseMode";
    
    /**
     * Main window. It is null until createAndShowGUI assigns it, which is why the recovery code
     * and the health timer check it before use. Color choosers open with it as parent; while it is
     * null, they have no parent.
     */
    private static JFrame frame;
    private static JButton colorButton;
    /**
     * Toggle buttons that keep a selected state. Their handlers also show that state by darkening
     * the background, the same visual cue the plain mode buttons get.
     */
    private static JToggleButton randomButton;
    private static JToggleButton inverseButton;
    private static JToggleButton animationModeButton;
    private static JButton modesButton;
    private static JButton effectsButton;
    
    /**
     * Status lights in the bottom bar. updateRefreshButtonVisibility reads their on/off state back
     * through isOn, so the lights also serve as the stored connection state.
     */
    private static CircularLight midiStatusLight;
    private static CircularLight arduinoStatusLight;
    /**
     * Shown only while at least one status light is off; see updateRefreshButtonVisibility.
     */
    private static JButton refreshButton;
    
    private static JButton findScalebutton;
    private static JButton findChordbutton;
    
    /**
     * Kept as fields because the Animations combo box listener reads their backgrounds when
     * Sunshine is chosen, in addition to the sunshine card using them.
     */
    private static JButton sunshineColor1;
    private static JButton sunshineColor2;
    
    /**
     * Main-tab popup items: five color modes and two effects. They are created in
     * initializeComponents and wired to modes in createMainPanel.
     */
    private static JMenuItem rainbowMode;
    private static JMenuItem watermelonMode;
    private static JMenuItem lemonMode;
    private static JMenuItem skyMode;
    private static JMenuItem sunflowerMode;
    private static JMenuItem indiaMode;
    private static JMenuItem nuclearEffect;
    private static JMenuItem boltEffect;
    
    /**
     * Strip radios. Strip 1 sends controller strip 1 and strip 2 sends strip 2, and each choice is
     * saved as a preference. getCurrentKeyboardSize also reads them as a fallback.
     */
    private static JRadioButton strip1Button;
    private static JRadioButton strip2Button;
    private static ButtonGroup stripGroup;
    
    /**
     * Main-tab brightness on the 0–50 scale. Many mode handlers call setValue(DEFAULT_BRIGHTNESS)
     * on it, which fires its change listener only when the value actually changes, so they also
     * set the controller directly.
     */
    private static JSlider brightnessSlider;
    private static JLabel brightnessLabel;
    
    /**
     * Shared dropdowns. keyComboBox and scaleComboBox feed the Scale tab, rootComboBox and
     * chordComboBox the Chord tab. The Main brightness listener reads them to re-find the current
     * scale or chord, and the tab-change listener resets them to C / Major.
     */
    private static JComboBox<String> keyComboBox;
    private static JComboBox<String> scaleComboBox;
    private static JComboBox<String> rootComboBox;
    private static JComboBox<String> chordComboBox;
    /**
     * Hidden note picker in the split panel. updateNoteListsInAllPanels refreshes it on keyboard
     * size changes; it is null until createSplitPanel runs.
     */
    private static JComboBox<String> splitNoteComboBox;
    
    /**
     * Popup listing the animation menu items; animationModeButton's listener opens it.
     */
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
    
    /**
     * Control cards per feature, keyed by card name. createAndShowGUI adds every map entry to its
     * container under the same key, so any key placed in a map is a valid name for CardLayout.show
     * on that container.
     */
    private static Map<String, JPanel> splitControlPanels;
    private static Map<String, JPanel> animationControlPanels;
    private static Map<String, JPanel> scaleControlPanels;
    private static Map<String, JPanel> chordControlPanels;
    /**
     * CardLayout containers that show one card of controls at a time. Each starts with a blank
     * EMPTY card and is hidden until its feature is switched on.
     */
    private static JPanel splitControlsContainer;
    private static JPanel animationControlsContainer;
    private static JPanel scaleControlsContainer;
    private static JPanel chordControlsContainer;
    
    /**
     * Split-point boxes of the most recently built 2-, 3- and 4-part layouts. Each stays null
     * until split mode builds that layout, and updateSplitDropdowns skips the null ones.
     */
    private static JComboBox<String> split2ComboBox = null;
    private static JComboBox<String> split3ComboBox1 = null;
    private static JComboBox<String> split3ComboBox2 = null;
    private static JComboBox<String> split4ComboBox1 = null;
    private static JComboBox<String> split4ComboBox2 = null;
    private static JComboBox<String> split4ComboBox3 = null;
    
    /**
     * Mode switches and their control containers are kept as fields so the tab-change listener can
     * untick the switch and hide the controls of the tab being left.
     */
    private static JCheckBox backlightModeSwitch = null;
    private static JPanel backlightControlsContainer = null;
    
    private static JCheckBox scaleModeSwitch = null;
    private static JCheckBox multiColorModeSwitch = null;
    private static JPanel scaleModeControlsContainer = null;
    
    private static JCheckBox chordModeSwitch = null;
    private static JPanel chordModeControlsContainer = null;
    
    private static JCheckBox splitModeSwitch = null;
    private static JPanel splitModeControlsContainer = null;
    
    /**
     * Animations tab combo box. The tab-change listener clears its selection when leaving the tab,
     * which stops the running animation through the combo box's own listener.
     */
    private static JComboBox<String> animationComboBox = null;
    
    static {
        // Set default locale to US
        Locale.setDefault(Locale.US);
        // Loads the icon resource when the class initializes, so it is ready before main builds
        // the device dialog.
        APP_ICON = new ImageIcon(PianoLEDMain.class.getResource("/app_icon.ico"));
    }
    
    // Custom JComponent for circular status lights
    static class CircularLight extends JComponent {
        private static final long serialVersionUID = 1L;
        /**
         * Color of the lit state. The unlit state uses the same color with each channel divided by
         * four.
         */
        private Color lightColor;
        private boolean isOn;
        /**
         * Diameter of the light in pixels. The component reserves two extra pixels on each side
         * for the dark rim.
         */
        private int diameter;
        
        /**
         * Starts off. The preferred size is diameter + 4 in both directions, so the 16-pixel
         * lights in the bottom bar ask for 20×20.
         */
        public CircularLight(int diameter, Color lightColor) {
            this.diameter = diameter;
            this.lightColor = lightColor;
            this.isOn = false;
            setPreferredSize(new Dimension(diameter + 4, diameter + 4));
        }
        
        /**
         * Repaints at once so the light follows connection changes. The stored flag is also what
         * updateRefreshButtonVisibility reads through isOn.
         */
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
            // Paints on a copy of the Graphics so the antialiasing hint and the colors set here do
            // not leak to the caller; the copy is disposed at the end.
            Graphics2D g2d = (Graphics2D) g.create();
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            
            // Center the circle
            int x = (getWidth() - diameter) / 2;
            // Centers the circle. With a 20×20 component and diameter 16, x and y are both 2, so
            // the rim drawn at x - 2 starts at the component edge.
            int y = (getHeight() - diameter) / 2;
            
            // Draw outer border
            g2d.setColor(Color.DARK_GRAY);
            // Dark disc four pixels wider than the light. The light is painted over it, leaving a
            // two-pixel rim.
            g2d.fillOval(x - 2, y - 2, diameter + 4, diameter + 4);
            
            // Draw the light
            if (isOn) {
                g2d.setColor(lightColor);
                g2d.fillOval(x, y, diameter, diameter);
                // Draw a glow effect
                g2d.setColor(new Color(lightColor.getRed(), lightColor.getGreen(), lightColor.getBlue(), 100));
                // Translucent overlay (alpha 100 of 255) covering the rim and the light, which
                // tints the rim in the light color as a glow. Only the lit state gets it.
                g2d.fillOval(x - 2, y - 2, diameter + 4, diameter + 4);
            } else {
                // Dimmed version
                Color dimmedColor = new Color(
                    Math.max(0, lightColor.getRed() / 4),
                    Math.max(0, lightColor.getGreen() / 4),
                    Math.max(0, lightColor.getBlue() / 4)
                );
                // Each channel is quartered, so green (0, 255, 0) paints as (0, 63, 0) when off.
                g2d.setColor(dimmedColor);
                g2d.fillOval(x, y, diameter, diameter);
            }
            
            g2d.dispose();
        }
    }
    
    /**
     * Creates the controller on the launching thread and hands over to the device dialog, which
     * blocks here while shown because it is modal. An exception thrown before or while the dialog
     * is set up is printed and shown in a plain message box.
     */
    public static void main(String[] args) {
        System.out.println("=== Application Starting ===");
        
        System.setProperty("sun.java.command", "Example Piano LED Controller");
        // Headless mode must be off before any AWT window is made, so it is set before the dialog
        // exists.
        System.setProperty("java.awt.headless", "false");

        // Set default locale to US
        Locale.setDefault(Locale.US);
        
        System.out.println("Initializing XStream...");
        // Built before the controller and configured with AnyTypePermission.
        xstream = new XStream();
        xstream.addPermission(AnyTypePermission.ANY);
        xstream.addPermission(AnyTypePermission.ANY);
        
        try {
            System.out.println("Creating PianoController...");
            // Constructing the controller only prepares it; the device dialog connects to hardware
            // later through initialize(device).
            controller = new PianoController();
            System.out.println("PianoController created, showing MIDI device selector...");
            // Does not return until the modal dialog is disposed. When no input device exists, the
            // process exits inside this call.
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
    
    /**
     * Lists the MIDI devices that can send input, shows them as radio buttons in a modal dialog,
     * and connects to the chosen one on a worker thread. On success the dialog is disposed and the
     * main window is built on the event thread. On failure the Connect button comes back and the
     * error is shown, so the user can retry or pick another device.
     */
    private static void showMidiDeviceSelector() {
        System.out.println("=== showMidiDeviceSelector() called ===");
        System.out.println("Getting available MIDI devices...");
        // Lists every device the controller reports; the loop below keeps only usable inputs.
        MidiDevice.Info[] devices = controller.getAvailableMidiDevices();
        System.out.println("Found " + devices.length + " MIDI devices");
        List<MidiDevice.Info> validDevices = new ArrayList<>();
        
        // Filter to only show valid MIDI input devices (exclude Sequencer, Microsoft and Wavetable devices)
        for (MidiDevice.Info device : devices) {
            try {
                // Looks up each device only to ask for its transmitter count. The MIDI API returns
                // -1 for unlimited, which passes here because only 0 is rejected. Names containing
                // any of the three filtered words are dropped.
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
        
        // With no input device the program has nothing to listen to, so it shows a message and
        // exits with status 1 before any dialog is built.
        if (validDevices.isEmpty()) {
            System.err.println("No valid MIDI devices found!");
            javax.swing.JOptionPane.showMessageDialog(null, 
                "MIDI device not connected!", 
                "Connection Error", 
                javax.swing.JOptionPane.ERROR_MESSAGE);
            System.exit(1);
            return;
        }
        
        // Create a temporary dialog to choose the MIDI device
        System.out.println("Creating MIDI device selection dialog...");
        // Modal with no owner frame, so setVisible(true) at the end blocks the calling thread
        // until the dialog is disposed.
        final JDialog dialog = new JDialog((Frame)null, "Select MIDI Device", true);
        final JDialog midiDialog = new JDialog();
        midiDialog.setIconImage(APP_ICON.getImage());
        // Fallback icon, used only if the main icon is missing
        ImageIcon icon = null;
        // Second icon choice, used only if APP_ICON is null.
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
        
        // The group lets only one radio be selected, and the first is pre-selected, so
        // getSelection() in the Connect handler is never null while at least one device exists.
        ButtonGroup group = new ButtonGroup();
        for (MidiDevice.Info device : validDevices) {
            JRadioButton radio = new JRadioButton(device.getName());
            // The action command carries the device name so the handler can match it back to its
            // MidiDevice.Info. With two devices of the same name, the first in the list is the one
            // connected.
            radio.setActionCommand(device.getName());
            group.add(radio);
            panel.add(radio);
            // The panel is empty before the loop, so a count of 1 means this radio is the first
            // one.
            if (panel.getComponentCount() == 1) {
                radio.setSelected(true); // Select first device by default
            }
        }
        
        JButton okButton = new JButton("Connect");
        okButton.setPreferredSize(new Dimension(120, 30));
        
        // Loading label (hidden by default with animation)
        final JLabel loadingLabel = new JLabel("Connecting");
        loadingLabel.setForeground(BUTTON_BASE_COLOR);
        loadingLabel.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        loadingLabel.setVisible(false);
        loadingLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        
        // Animation timer for loading dots
        final Timer loadingAnimationTimer = new Timer(500, null);
        final int[] dotCount = {0};
        loadingAnimationTimer.addActionListener(evt -> {
            // The count cycles 0, 1, 2, 3, 0, so the text reads "Connecting", "Connecting.",
            // "Connecting..", "Connecting..." and repeats.
            dotCount[0] = (dotCount[0] + 1) % 4;
            String dots = ".".repeat(dotCount[0]);
            loadingLabel.setText("Connecting" + dots);
        });
        
        okButton.addActionListener(e -> {
            // The chosen name is read on the event thread before the worker starts, and only the
            // string is passed to the worker.
            String selectedName = group.getSelection().getActionCommand();
            
            // Show loading state
            okButton.setEnabled(false);
            loadingLabel.setVisible(true);
            loadingAnimationTimer.start();
            dialog.pack();
            
            // Perform initialization in background thread to avoid blocking EDT
            new Thread(() -> {
                try {
                    // Find the selected device
                    MidiDevice.Info selectedDevice = null;
                    // Resolves the chosen name back to its MidiDevice.Info by the first name match
                    // in the filtered list.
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
                            // May block while the hardware connects. It can throw
                            // MidiUnavailableException or a RuntimeException, which the outer
                            // catches turn into dialogs on the event thread.
                            controller.initialize(selectedDevice);
                            System.out.println("Controller initialized successfully");
                            
                            // If initialization succeeded, create GUI on EDT
                            System.out.println("Scheduling GUI creation on EDT...");
                            // Window construction is queued to the event thread and runs only
                            // after initialize returned normally.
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
                                // Builds the whole window. A failure is shown here and rethrown to
                                // the catch at the end of this block, which skips the brightness
                                // push, the status lights and the monitoring start below it.
                                createAndShowGUI();
                                System.out.println("Main GUI created successfully on EDT");
                                
                                // Verify frame is visible
                                if (frame != null) {
                                    System.out.println("Frame is visible: " + frame.isVisible() + ", displayable: " + frame.isDisplayable());
                                    // Backup in case createAndShowGUI returned without the frame
                                    // showing.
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
                                    // Sends the slider's starting value, since the slider was
                                    // created at DEFAULT_BRIGHTNESS without any change event
                                    // reaching the controller.
                                    int currentBrightness = brightnessSlider.getValue();
                                    controller.setBrightness(currentBrightness);
                                }
                                
                                // Set initial status light states
                                setArduinoStatusLight(controller.isArduinoConnected());
                                // MIDI is marked connected directly because initialize accepted
                                // the device; the circuit box state is asked from the controller
                                // instead.
                                setMidiStatusLight(true); // MIDI is connected at this point
                                
                                // Start periodic Arduino connection monitoring
                                controller.startArduinoConnectionMonitoring();
                                
                                // Update refresh button visibility after a short delay
                                Timer delayTimer = new Timer(REFRESH_DELAY_MS, actionEvent -> {
                                    updateRefreshButtonVisibility();
                                });
                                // One-shot timer: by the time it fires both lights hold their
                                // startup state, so the Refresh button is shown or hidden to
                                // match.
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
                            // Each failure branch undoes the loading state on the event thread:
                            // animation stopped, Connect re-enabled, label hidden and dialog
                            // repacked, so the user can try again.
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
                            
                            // Errors are told apart by message text. A message containing "Circuit
                            // box" gets the troubleshooting checklist, one containing "MIDI
                            // device" gets the short notice, and anything else is shown as is.
                            // Changing the controller's messages changes which dialog appears.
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
                    // Any other exception, including a checked one passed on by the initialize
                    // catch, ends here; the dialog shows its message, or its class name when the
                    // message is null.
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
        
        // Vertical order: device radios, a gap, the Connect button, a smaller gap, then the hidden
        // loading label.
        panel.add(Box.createVerticalStrut(10));
        panel.add(okButton);
        panel.add(Box.createVerticalStrut(5));
        panel.add(loadingLabel);
        
        dialog.add(panel, BorderLayout.CENTER);
        dialog.pack();
        dialog.setLocationRelativeTo(null);
        // Closing the dialog without connecting disposes it; main then returns and no main window
        // is built.
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        
        System.out.println("Showing MIDI device selection dialog...");
        // Show dialog and wait for it to be closed
        // The dialog will be closed programmatically after GUI is created
        dialog.setVisible(true);
        System.out.println("MIDI device selection dialog closed");
    }

    /**
     * Stored as an int. createMainPanel treats 1 as strip 1 and any other value as strip 2.
     */
    private static void saveStripPreference(int strip) {
        prefs.putInt(PREF_STRIP, strip);
    }
    
    /**
     * Returns 1 when nothing has been saved yet.
     */
    private static int loadStripPreference() {
        return prefs.getInt(PREF_STRIP, 1);
    }
    
    private static void saveKeyboardSizePreference(int keys) {
        prefs.putInt(PREF_KEYBOARD_SIZE, keys);
    }
    
    /**
     * Returns 61 when nothing has been saved. createMainPanel selects the 61 or 76 radio for those
     * values and the 88 radio for anything else.
     */
    private static int loadKeyboardSizePreference() {
        return prefs.getInt(PREF_KEYBOARD_SIZE, 61);
    }
    
    private static void saveInverseModePreference(boolean inverse) {
        prefs.putBoolean(PREF_INVERSE_MODE, inverse);
    }
    
    /**
     * Returns false when nothing has been saved. initializeComponents applies the result to both
     * the Inverse toggle and the controller at startup.
     */
    private static boolean loadInverseModePreference() {
        return prefs.getBoolean(PREF_INVERSE_MODE, false);
    }
    /**
     * Time away after which recovery runs even when the connections report healthy: one minute.
     */
    private static final long HW_IDLE_RECOVERY_MS = 60_000L;

    /**
     * Reconnects the hardware in the background when the connections are unhealthy
     * or the window was inactive for at least HW_IDLE_RECOVERY_MS.
     */
    private static void scheduleHardwareRecoveryAfterResume() {
        // Nothing to recover before the controller and the window exist, for example during the
        // device dialog.
        if (controller == null || frame == null) {
            return;
        }
        // A stored value of 0 means the window has not lost focus since start, so the away time is
        // taken as 0.
        long last = lastWindowDeactivatedMillis;
        long now = System.currentTimeMillis();
        long awayMs = last > 0 ? (now - last) : 0;
        boolean healthy = controller.areHardwareConnectionsHealthy();
        // Healthy and away for less than a minute means nothing to do. Example: away 20 000 ms and
        // healthy returns here, while away 90 000 ms and healthy continues.
        if (last > 0 && healthy && awayMs < HW_IDLE_RECOVERY_MS) {
            return;
        }
        // Never deactivated and healthy also means nothing to do, so the first activation at
        // startup does not trigger a reconnect.
        if (last <= 0 && healthy) {
            return;
        }
        // Only one recovery at a time. A call made while one is running returns without queuing a
        // second attempt.
        if (!hardwareRecoveryInProgress.compareAndSet(false, true)) {
            return;
        }
        // Example traces: away 90 000 ms while healthy gives true through the time test, and away
        // 5 000 ms while unhealthy gives true through the health test.
        final boolean forceSerial = (!healthy) || (awayMs >= HW_IDLE_RECOVERY_MS);
        System.out.println("Hardware recovery scheduled (awayMs=" + awayMs + ", healthy=" + healthy
                + ", forceSerial=" + forceSerial + ")");
        // Recovery runs on its own named thread so a slow reconnect does not freeze the window.
        new Thread(() -> {
            try {
                controller.recoverFromSuspend(forceSerial);
            } catch (Exception ex) {
                System.err.println("Hardware recovery failed: " + ex.getMessage());
                ex.printStackTrace();
            } finally {
                // The finally block refreshes both lights from the controller's state and clears
                // the flag on the event thread, even when recovery throws, so a failed attempt
                // does not block later ones.
                SwingUtilities.invokeLater(() -> {
                    if (controller != null) {
                        setArduinoStatusLight(controller.isArduinoConnected());
                        setMidiStatusLight(controller.isMidiConnected());
                    }
                    hardwareRecoveryInProgress.set(false);
                });
            }
        }, "PianoLED-HardwareRecovery").start();
    }

    /**
     * Get current keyboard size from controller or UI (used as fallback).
     */
    private static int getCurrentKeyboardSize() {
        // The controller's size is used whenever the controller exists; the strip mapping below
        // applies only while it is null.
        if (controller != null) {
            return controller.getKeyboardSize();
        }
        // Fallback mapping: strip 1 selected gives 61, strip 2 gives 76, and otherwise 88.
        if (strip1Button != null && strip1Button.isSelected()) {
            return 61;
        }
        if (strip2Button != null && strip2Button.isSelected()) {
            return 76;
        }
        return 88;  // Default to strip 3
    }

    /**
     * Update note lists in all panels when keyboard size changes.
     */
    private static void updateNoteListsInAllPanels(int keyboardSize) {
        // Update root combo box
        updateRootComboBox(rootComboBox);

        // Update split point combo box
        if (splitNoteComboBox != null) {
            // This box is still null when createMainPanel applies the saved size at startup,
            // because the split panel is built later; the null check covers that case.
            updateNoteListForComboBox(splitNoteComboBox, keyboardSize);
        }

        // Update split dropdowns (3-way and 4-way modes); their listeners turn split on, and
        // turning the switch on rebuilds them for the current size
        if (splitModeSwitch != null && splitModeSwitch.isSelected()) updateSplitDropdowns(keyboardSize);
    }
    
    /**
     * Repopulates every split-point box built so far with the full list for the size. Previous
     * selections are lost, and each box ends on its first note, because the first item added to an
     * empty box becomes its selection.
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
     * Rebuilds the box with names such as "C2" covering the span for a keyboard size. Items are
     * added in ascending pitch, which the filtering in updateNoteListForComboBoxAbove relies on.
     */
    private static void updateNoteListForComboBox(JComboBox<String> comboBox, int keyboardSize) {
        // Clearing first keeps repeated calls from duplicating notes.
        comboBox.removeAllItems();

        // Note lists based on keyboard size
        String[] noteNames = {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};

        int startOctave, endOctave, startNoteIndex;

        // Start note and octave span of the listed notes
        switch (keyboardSize) {
            // For 61 keys the loops produce C2 through B6: 5 octaves × 12 = 60 names.
            case 61:  // C2 to B6 (Strip 1)
                startOctave = 2;
                endOctave = 6;
                startNoteIndex = 0;  // C
                break;
            // For 76 keys octave 1 starts at E, giving E1–B1 (8 names) plus octaves 2–7 (72): 80
            // names.
            case 76:  // E1 to B7 (Strip 2)
                startOctave = 1;
                endOctave = 7;
                startNoteIndex = 4;  // E
                break;
            // For 88 keys octave 0 starts at A, giving A0–B0 (3 names) plus octaves 1–8 (96): 99
            // names.
            case 88:  // A0 to B8 (Strip 3)
                startOctave = 0;
                endOctave = 8;
                startNoteIndex = 9;  // A
                break;
            // Any other size gets the 61-key span.
            default:
                startOctave = 2;
                endOctave = 6;
                startNoteIndex = 0;
                break;
        }

        for (int octave = startOctave; octave <= endOctave; octave++) {
            for (int noteIndex = 0; noteIndex < 12; noteIndex++) {
                // Skip notes before the start of keyboard range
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
     * Fills the box with the twelve pitch names, without octaves, and leaves nothing selected. The
     * chord root therefore stays empty until createChordPanel selects C.
     */
    private static void updateRootComboBox(JComboBox<String> comboBox) {
        comboBox.removeAllItems();
        
        // Fixed list of the twelve note names
        String[] notes = {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};
        
        for (String note : notes) {
            comboBox.addItem(note);
        }
        // Index -1 clears the selection, so getSelectedItem returns null until a note is chosen;
        // activateChord skips a null root.
        comboBox.setSelectedIndex(-1);  // No initial selection
    }
    
    /**
     * Update a combo box to only show notes above the given note.
     * Used to prevent selecting split points at or below lower split points.
     *
     * @param comboBox The combo box to update (its items are replaced)
     * @param keyboardSize The keyboard size (61, 76, or 88)
     * @param aboveNote Only notes above this note will be shown (e.g., "C5")
     */
    private static void updateNoteListForComboBoxAbove(JComboBox<String> comboBox, int keyboardSize, String aboveNote) {
        comboBox.removeAllItems();
        
        String[] noteNames = {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};
        int startOctave, endOctave, startNoteIndex;
        
        // Get the keyboard range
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
        
        // Parse aboveNote into note index and octave
        // Format is like "C5", "C#5", etc.
        int aboveOctave = -1;
        // Both stay -1 unless aboveNote parses; -1 in either sends the call to the unfiltered list
        // below.
        int aboveNoteIndex = -1;
        
        // Sharps are matched before naturals so "C#" is not read as "C"
        String[] noteNamesToMatch = {"C#", "D#", "F#", "G#", "A#", "C", "D", "E", "F", "G", "A", "B"};
        // Pitch index for each entry of noteNamesToMatch, position by position: "C#" → 1, "C" → 0,
        // "B" → 11. Sharps come first so that "C#5" is not read as "C".
        int[] noteIndicesToMatch = {1, 3, 6, 8, 10, 0, 2, 4, 5, 7, 9, 11};
        
        for (int i = 0; i < noteNamesToMatch.length; i++) {
            if (aboveNote.startsWith(noteNamesToMatch[i])) {
                aboveNoteIndex = noteIndicesToMatch[i];
                // The text after the matched name is the octave part: "C#5" leaves "5".
                String octaveStr = aboveNote.substring(noteNamesToMatch[i].length());
                StringBuilder digitStr = new StringBuilder();
                // Collects digits from the end backwards and stops at the first non-digit, so
                // "C#5" gives 5 and "A10" gives 10.
                for (int j = octaveStr.length() - 1; j >= 0; j--) {
                    char c = octaveStr.charAt(j);
                    if (Character.isDigit(c)) {
                        digitStr.insert(0, c);
                    } else {
                        break;
                    }
                }
                if (digitStr.length() > 0) {
                    aboveOctave = Integer.parseInt(digitStr.toString());
                }
                break;
            }
        }
        
        // Input that does not parse, such as an empty string or a name with no digits, falls back
        // to the full list.
        if (aboveOctave == -1 || aboveNoteIndex == -1) {
            // Could not parse, fall back to full list
            updateNoteListForComboBox(comboBox, keyboardSize);
            return;
        }
        
        // Add notes that are above the aboveNote
        for (int octave = startOctave; octave <= endOctave; octave++) {
            // A note is kept only if it is above aboveNote and inside the keyboard span. Example
            // for 61 keys and "C3": C2–B2 and C3 itself are skipped, leaving C#3–B6, which is 11 +
            // 36 = 47 names.
            for (int noteIndex = 0; noteIndex < 12; noteIndex++) {
                // Skip if less than or equal to aboveNote
                if (octave < aboveOctave) {
                    continue;
                }
                if (octave == aboveOctave && noteIndex <= aboveNoteIndex) {
                    continue;
                }
                // Skip notes before the start of keyboard range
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
     * Fill the combo box with the notes above aboveNote and select a split point.
     * Selects fallbackNote if it is in the list, otherwise the first note.
     *
     * @param comboBox The combo box to configure
     * @param keyboardSize The keyboard size
     * @param aboveNote The note that must be below the selection
     * @param fallbackNote The note to select if it is in the list (may be null)
     */
    private static void selectSplitPointAbove(JComboBox<String> comboBox, int keyboardSize, String aboveNote, String fallbackNote) {
        // Rebuilding the list moves the selection to its first entry, so the preferred note is
        // re-selected below if it survived the filter.
        updateNoteListForComboBoxAbove(comboBox, keyboardSize, aboveNote);
        
        // Try to select the fallback note if it exists in the list
        if (fallbackNote != null) {
            // Searches the new list so that a fallback removed by the filter is not selected.
            for (int i = 0; i < comboBox.getItemCount(); i++) {
                if (fallbackNote.equals(comboBox.getItemAt(i))) {
                    comboBox.setSelectedItem(fallbackNote);
                    return;
                }
            }
        }
        
        // If fallback not found, just select the first available note
        if (comboBox.getItemCount() > 0) {
            // Example: with aboveNote "F2" and fallback "E4", E4 stays selected. With aboveNote
            // "G4", E4 is gone and the first listed note, G#4, is selected.
            comboBox.setSelectedIndex(0);
        }
    }
    
    /**
     * Apply 3-way split from UI combo boxes.
     *
     * @param split1ComboBox First split point combo box
     * @param split2ComboBox Second split point combo box
     */
    private static void applySplit3FromUi(JComboBox<String> split1ComboBox, JComboBox<String> split2ComboBox) {
        // Reads both split points as displayed. The controller receives nothing unless both boxes
        // have a selection.
        String note1 = (String) split1ComboBox.getSelectedItem();
        String note2 = (String) split2ComboBox.getSelectedItem();
        
        if (note1 != null && note2 != null) {
            // Split mode is turned on before the points are sent, as in the other split handlers.
            controller.setSplitMode(true);
            controller.setSplitPoints(note1, note2);
        }
    }
    
    /**
     * Apply 4-way split from UI combo boxes.
     *
     * @param split1ComboBox First split point combo box
     * @param split2ComboBox Second split point combo box
     * @param split3ComboBox Third split point combo box
     */
    private static void applySplit4FromUi(JComboBox<String> split1ComboBox, JComboBox<String> split2ComboBox,
                                           JComboBox<String> split3ComboBox) {
        // Same as the 3-way version, with three points; nothing is sent unless all three boxes
        // have a selection.
        String note1 = (String) split1ComboBox.getSelectedItem();
        String note2 = (String) split2ComboBox.getSelectedItem();
        String note3 = (String) split3ComboBox.getSelectedItem();
        
        if (note1 != null && note2 != null && note3 != null) {
            controller.setSplitMode(true);
            controller.setSplitPoints4Parts(note1, note2, note3);
        }
    }

/**
 * Creates the shared Main-tab buttons, the scale and chord dropdowns, the main brightness slider
 * and one control card per animation, plus the scale and chord cards. It must run before the
 * create*Panel methods, which place these components. Most cards are laid out with one shared
 * GridBagConstraints, so any field a card does not set carries over from the card built before it.
 */
private static void initializeComponents() {
    
        // Initialize other components (buttons, combo boxes, etc.)
        rainbowMode = new JMenuItem("Rainbow");
        watermelonMode = new JMenuItem("Watermelon");
        lemonMode = new JMenuItem("Lemon");    
        skyMode = new JMenuItem("Sky");        
        sunflowerMode = new JMenuItem("Sunflower");
        indiaMode = new JMenuItem("India");
        nuclearEffect = new JMenuItem("Nuclear");
        boltEffect = new JMenuItem("Bolt");
        // Animation menu items. Their listeners are added both here, to reset each card's
        // controls, and in createAnimationsPanel, to set modes and button colors, so one click
        // runs both.
        sunshineMode = new JMenuItem("Sunshine");
        rainMode = new JMenuItem("Rain");
        cometMode = new JMenuItem("Comet");
        tetrisMode = new JMenuItem("Tetris");
        auroraMode = new JMenuItem("Aurora");
        fireMode = new JMenuItem("Fire");
        starwarsMode = new JMenuItem("Star Wars");
        heartbeatMode = new JMenuItem("Heart Beat");
        coralMode = new JMenuItem("Coral");
    
        // Styled teal button. Its tooltip tells the user that played notes light in the chosen
        // color.
        colorButton = createStyledButton("Choose Color", BUTTON_BASE_COLOR);
        colorButton.setToolTipText("Played notes will light of this color");
        randomButton = createStyledToggleButton("Random Color", BUTTON_BASE_COLOR);
        randomButton.setToolTipText("LEDs will light and cycle through random colors");
        inverseButton = createStyledToggleButton("Inverse Mode", BUTTON_BASE_COLOR);
        inverseButton.setToolTipText("Select this if you have LED strip installed from righ side of your keyboard");
        // Inverse mode is restored from preferences into both the toggle and the controller, so
        // the LEDs match the button from the first note.
        boolean savedInverseMode = loadInverseModePreference();
        inverseButton.setSelected(savedInverseMode);
        inverseButton.setBackground(savedInverseMode ? BUTTON_BASE_COLOR.darker() : BUTTON_BASE_COLOR);
        controller.setInverseMode(savedInverseMode);
        animationModeButton = createStyledToggleButton("Animation Mode", BUTTON_BASE_COLOR);
        modesButton = createStyledButton("Modes", BUTTON_BASE_COLOR);
        effectsButton = createStyledButton("Effects", BUTTON_BASE_COLOR);
        effectsButton.setToolTipText("Each played note will trigger effects(Suitable for slow playing)");
        findScalebutton = createStyledButton("Find Scale", BUTTON_BASE_COLOR);
        findScalebutton.setToolTipText("Click to find all Scale notes");
        findChordbutton = createStyledButton("Find Chord", BUTTON_BASE_COLOR);
        findChordbutton.setToolTipText("Click to find all Chord notes");

        // These strings are passed unchanged to controller.findScale, and the combo box shows them
        // in this order. "Major" is selected by createScalePanel and by the tab-change reset, so
        // that entry must stay in the list for those selections to work.
        String[] scales = {
            "Major", "Minor (Raag Darbari)", 
            "Dorian (Raag Kafi)", "Phrygian (Raag Bhairavi)", "Lydian (Raag Kalyani)", 
            "Mixolydian (Raag Khamaj)", "Locrian", "Major Pentatonic (Raag Bhoopali)", "Minor Pentatonic", 
            "Harmonic Major", "Harmonic Minor", "Melodic Minor", 
            "Whole Tone", "Blues Scale", "Diminished (H-W)", 
            "Double Harmonic Major (Raag Bhairav)", "Neapolitan Minor", "Hungarian Minor", 
            "Enigmatic", "Arabian", "Japanese In-sen", "Hirajoshi", "Chromatic",
            "Raag Shivranjini", "Raag Malkauns", "Raag Hamsadhwani",
            "Raag Deshkar", "Raag Yaman", "Raag Todi",
            "Major Bebop Scale", "Minor Bebop Scale",
            "Diminished Scale", "Half-Diminished Scale"
        };
        // Passed unchanged to controller.findChord. createChordPanel and the tab-change listener
        // select "Major", which relies on that entry staying in this list.
        String[] chords = {
            "Major", "Minor", "Diminished", "Augmented", "Sus2", "Sus4", "Sus2/4",
            "Major 6", "Minor 6", "Add2", "Add4", "Power 5", // Triads/Basic additions
            "Major 7", "Minor 7", "Dominant 7", "Diminished 7", "Minor Major 7", 
            "Half Diminished 7", "Augmented 7", // 7th chords
            "7b9", "7#9", "7#11", "7b13", "Major 9", "Minor 9", "Dominant 9",
            "Add9", "9#11", "Major 11", "Dominant 11", "Minor 11", "11b9", 
            "Major 13", "Dominant 13", "Minor 13", "13#11" // Extended chords and alterations
        };        
 // Left empty here; createScalePanel fills it with key names such as "C#/Db".
 keyComboBox = new JComboBox<>();

 rootComboBox = new JComboBox<>();
    scaleComboBox = new JComboBox<>(scales);
    chordComboBox = new JComboBox<>(chords);
   
    // Gives the root box its twelve pitch names with no selection.
    updateRootComboBox(rootComboBox);

    // Range 0–50, default 25. The label text is replaced by the slider's change listener, which
    // shows the value doubled, so 25 reads as 50%.
    brightnessSlider = new JSlider(JSlider.HORIZONTAL, 0, 50, DEFAULT_BRIGHTNESS);
    brightnessLabel = new JLabel("Brightness: 50%", SwingConstants.CENTER);
   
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
    // Initialize the animation control panels map

    
        animationControlPanels = new HashMap<>();
        scaleControlPanels = new HashMap<>();
        chordControlPanels = new HashMap<>();
        splitControlPanels = new HashMap<>();
        
        // Each container uses CardLayout so exactly one card of controls shows at a time,
        // addressed by the string keys used below.
        animationControlsContainer = new JPanel(new java.awt.CardLayout());
        scaleControlsContainer = new JPanel(new java.awt.CardLayout());
        chordControlsContainer = new JPanel(new java.awt.CardLayout());
        splitControlsContainer = new JPanel(new java.awt.CardLayout());
        
        animationControlsContainer.setOpaque(true);
        scaleControlsContainer.setOpaque(true);
        chordControlsContainer.setOpaque(true);
        splitControlsContainer.setOpaque(true);
        
        // Blank, transparent cards for the EMPTY key, shown when no feature card applies.
        JPanel emptyAnimationPanel = new JPanel();
        JPanel emptyScalePanel = new JPanel();
        JPanel emptyChordPanel = new JPanel();
        JPanel emptySplitPanel = new JPanel();
        
        emptyAnimationPanel.setOpaque(false);
        emptyScalePanel.setOpaque(false);
        emptyChordPanel.setOpaque(false);
        emptySplitPanel.setOpaque(false);


   
    // Add "empty" panel for default state
    animationControlsContainer.add(emptyAnimationPanel, "EMPTY");
    scaleControlsContainer.add(emptyScalePanel, "EMPTY");
    chordControlsContainer.add(emptyChordPanel, "EMPTY");
    splitControlsContainer.add(emptySplitPanel, "EMPTY");

    // Rainbow card: speed, brightness, reverse and the random/custom note-color choice, laid out
    // in two columns.
    JPanel rainbowControlPanel = new JPanel(new GridBagLayout());
    rainbowControlPanel.setOpaque(true);
    rainbowControlPanel.setBackground(BACKGROUND_COLOR);
    // The single constraints object reused by most cards below. Each card sets the fields it needs
    // and inherits the rest from the previous card.
    GridBagConstraints gbc = new GridBagConstraints();
    
    // Create components for rainbow mode
    JLabel speedLabel = new JLabel("Speed:");
    speedLabel.setForeground(Color.WHITE);
    // Speed 0–100, default 50, sent raw to the controller on every change.
    JSlider speedSlider = new JSlider(0, 100, 50);
    speedSlider.setOpaque(false);
    speedSlider.setForeground(Color.WHITE);
    speedSlider.setPreferredSize(new Dimension(DEFAULT_SLIDER_WIDTH, DEFAULT_SLIDER_HEIGHT));
    
    JLabel rainbowbrightnessLabel = new JLabel("Brightness:");
rainbowbrightnessLabel.setForeground(Color.WHITE);
// Uses the same 0–50 scale as the main slider and drives the shared controller brightness, not a
// rainbow-only value.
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
 
// Add components to panel
gbc.gridx = 0; gbc.gridy = 0;
gbc.insets = new Insets(5, 5, 5, 5);
gbc.weightx = 0; gbc.fill = GridBagConstraints.NONE;
rainbowControlPanel.add(speedLabel, gbc);
gbc.gridx = 1; rainbowControlPanel.add(speedSlider, gbc);

gbc.gridx = 0; gbc.gridy = 1;
rainbowControlPanel.add(rainbowbrightnessLabel, gbc);
gbc.gridx = 1; rainbowControlPanel.add(rainbowBrightnessSlider, gbc);

gbc.gridx = 0; gbc.gridy = 2;
rainbowControlPanel.add(rainbowReverseLabel, gbc);
gbc.gridx = 1; rainbowControlPanel.add(rainbowReverseCheckbox, gbc);

// Add Note Color options
JLabel rainbowNoteRandomLabel = new JLabel("Random Note Color:");
rainbowNoteRandomLabel.setForeground(Color.WHITE);
rainbowNoteRandomLabel.setHorizontalAlignment(SwingConstants.CENTER);

JCheckBox rainbowNoteRandomCheckbox = new JCheckBox();
rainbowNoteRandomCheckbox.setOpaque(false);
rainbowNoteRandomCheckbox.setForeground(Color.WHITE);
rainbowNoteRandomCheckbox.setFocusPainted(false);
rainbowNoteRandomCheckbox.setHorizontalAlignment(SwingConstants.CENTER);
rainbowNoteRandomCheckbox.setSelected(false); // Default unchecked

JLabel rainbowNoteCustomLabel = new JLabel("Custom Note Color:");
rainbowNoteCustomLabel.setForeground(Color.WHITE);
rainbowNoteCustomLabel.setHorizontalAlignment(SwingConstants.CENTER);

JCheckBox rainbowNoteCustomCheckbox = new JCheckBox();
rainbowNoteCustomCheckbox.setOpaque(false);
rainbowNoteCustomCheckbox.setForeground(Color.WHITE);
rainbowNoteCustomCheckbox.setFocusPainted(false);
rainbowNoteCustomCheckbox.setHorizontalAlignment(SwingConstants.CENTER);
rainbowNoteCustomCheckbox.setSelected(true); // Default checked

JPanel rainbowNoteColorButtonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
rainbowNoteColorButtonPanel.setBackground(BACKGROUND_COLOR);
JButton rainbowNoteColorButton = new JButton("Note Color");
rainbowNoteColorButton.setBackground(Color.WHITE);
rainbowNoteColorButton.setForeground(Color.BLACK);
rainbowNoteColorButton.setFocusPainted(false);
rainbowNoteColorButton.setBorderPainted(false);
rainbowNoteColorButton.setPreferredSize(new Dimension(110, 35));
// Wrap in JPanel for border size and centering
rainbowNoteColorButtonPanel.add(rainbowNoteColorButton);
// A wrapper with fixed preferred, minimum and maximum size of 200×45, so hiding the button keeps
// the grid cell the same size.
rainbowNoteColorButtonPanel.setPreferredSize(new Dimension(200, 45));
rainbowNoteColorButtonPanel.setMinimumSize(new Dimension(200, 45));
rainbowNoteColorButtonPanel.setMaximumSize(new Dimension(200, 45));
// Set button visibility based on initial custom state
rainbowNoteColorButton.setVisible(rainbowNoteCustomCheckbox.isSelected());

gbc.gridx = 0; gbc.gridy = 3; // Shift down
gbc.insets = new Insets(2, 5, 2, 5);
gbc.weightx = 0.5;
gbc.fill = GridBagConstraints.NONE;
gbc.anchor = GridBagConstraints.CENTER; // Center the labels
rainbowControlPanel.add(rainbowNoteRandomLabel, gbc);
gbc.gridx = 1;
rainbowControlPanel.add(rainbowNoteRandomCheckbox, gbc);

gbc.gridx = 0; gbc.gridy = 4; // Shift down
rainbowControlPanel.add(rainbowNoteCustomLabel, gbc);
gbc.gridx = 1;
rainbowControlPanel.add(rainbowNoteCustomCheckbox, gbc);

gbc.gridwidth = 1; // Reset width
gbc.gridx = 1; gbc.gridy = 5; // Shift down
gbc.weightx = 0;
gbc.anchor = GridBagConstraints.CENTER; // Center the button panel
rainbowControlPanel.add(rainbowNoteColorButtonPanel, gbc);
    
    // Add listeners
    speedSlider.addChangeListener(e -> controller.setRainbowSpeed(speedSlider.getValue()));
// Change and action listeners here fire on every step, so the controller receives each
// intermediate slider value while dragging.
rainbowReverseCheckbox.addActionListener(e -> controller.setRainbowReverse(rainbowReverseCheckbox.isSelected()));
rainbowBrightnessSlider.addChangeListener(e -> {
    int sliderValue = rainbowBrightnessSlider.getValue();
    controller.setBrightness(sliderValue);
});

// Add listener for rainbowNoteRandomCheckbox
rainbowNoteRandomCheckbox.addActionListener(e -> {
    // Random and custom behave as an either/or pair: ticking one unticks the other, and unticking
    // one ticks the other, so exactly one stays ticked. setSelected fires no action event, so the
    // two handlers do not trigger each other.
    boolean isRandom = rainbowNoteRandomCheckbox.isSelected();
    if (isRandom) {
        if (rainbowNoteCustomCheckbox.isSelected()) {
            rainbowNoteCustomCheckbox.setSelected(false);
        }
        rainbowNoteColorButton.setVisible(false);
        controller.setRainbowRandomNoteColor(true);
    } else {
        if (!rainbowNoteCustomCheckbox.isSelected()) {
            rainbowNoteCustomCheckbox.setSelected(true);
        }
        rainbowNoteColorButton.setVisible(true);
        controller.setRainbowRandomNoteColor(false);
        // Going back to custom re-sends the button's current color, so the controller uses the
        // color the button shows.
        controller.setRainbowNoteColor(rainbowNoteColorButton.getBackground());
    }
});

// Add listener for rainbowNoteCustomCheckbox
rainbowNoteCustomCheckbox.addActionListener(e -> {
    // Mirror of the random handler: custom on shows the button and sends its color, custom off
    // falls back to random.
    boolean isCustom = rainbowNoteCustomCheckbox.isSelected();
    if (isCustom) {
        if (rainbowNoteRandomCheckbox.isSelected()) {
            rainbowNoteRandomCheckbox.setSelected(false);
        }
        rainbowNoteColorButton.setVisible(true);
        controller.setRainbowRandomNoteColor(false);
        controller.setRainbowNoteColor(rainbowNoteColorButton.getBackground());
    } else {
        if (!rainbowNoteRandomCheckbox.isSelected()) {
            rainbowNoteRandomCheckbox.setSelected(true);
        }
        rainbowNoteColorButton.setVisible(false);
        controller.setRainbowRandomNoteColor(true);
    }
});

// Add listener for rainbowNoteColorButton
rainbowNoteColorButton.addActionListener(e -> {
    // The chooser opens at the button's current color; Cancel returns null and leaves everything
    // unchanged.
    Color newColor = JColorChooser.showDialog(frame, "Choose Rainbow Note Color", rainbowNoteColorButton.getBackground());
    if (newColor != null) {
        rainbowNoteColorButton.setBackground(newColor);
        // Choosing a color also forces custom on and random off, as if the user had ticked custom.
        if (!rainbowNoteCustomCheckbox.isSelected()) {
            rainbowNoteCustomCheckbox.setSelected(true);
        }
        if (rainbowNoteRandomCheckbox.isSelected()) {
            rainbowNoteRandomCheckbox.setSelected(false);
        }
        rainbowNoteColorButton.setVisible(true);
        controller.setRainbowRandomNoteColor(false);
        controller.setRainbowNoteColor(newColor);
    }
});
    
    // Put in both the map and the container. createAndShowGUI later adds every map entry again
    // under the same key.
    animationControlPanels.put("RAINBOW", rainbowControlPanel);
    animationControlsContainer.add(rainbowControlPanel, "RAINBOW");

    // Add menu item action listener
    rainbowMode.addActionListener(e -> {
        // Each time Rainbow is chosen the card is reset: custom note color using the button's
        // color, and brightness back to the default.
        controller.setMode("RAINBOW");
        showAnimationControls("RAINBOW");
        animationControlsContainer.revalidate();
        animationControlsContainer.repaint();
        // Initialize rainbow note options
        rainbowNoteRandomCheckbox.setSelected(false);
        rainbowNoteCustomCheckbox.setSelected(true);
        controller.setRainbowRandomNoteColor(false);
        controller.setRainbowNoteColor(rainbowNoteColorButton.getBackground());
        rainbowNoteColorButton.setVisible(true);
        // Reset brightness to default
        rainbowBrightnessSlider.setValue(DEFAULT_BRIGHTNESS); // Reset slider to default 50%
        // Setting the slider only fires its listener if the value changes; this direct call covers
        // the case where it was already 25.
        controller.setBrightness(DEFAULT_BRIGHTNESS); 
    });



// Tetris card: only the note-color pair and its button. The tetrisMode listener that starts the
// mode is added in createAnimationsPanel.
JPanel tetrisControlPanel = new JPanel(new GridBagLayout());
    tetrisControlPanel.setOpaque(true);
    tetrisControlPanel.setBackground(BACKGROUND_COLOR);
    GridBagConstraints tetrisGbc = new GridBagConstraints();
    // Tetris uses its own constraints object, so it inherits nothing from the shared gbc.
    tetrisGbc.insets = new Insets(2, 5, 2, 5);
    tetrisGbc.weightx = 0.5;
    tetrisGbc.fill = GridBagConstraints.NONE;
    tetrisGbc.anchor = GridBagConstraints.CENTER;

 
    JLabel tetrisNoteRandomLabel = new JLabel("Random Note Color:");
    tetrisNoteRandomLabel.setForeground(Color.WHITE);
    tetrisNoteRandomLabel.setHorizontalAlignment(SwingConstants.CENTER);
    
    JCheckBox tetrisNoteRandomCheckbox = new JCheckBox();
    tetrisNoteRandomCheckbox.setOpaque(false);
    tetrisNoteRandomCheckbox.setForeground(Color.WHITE);
    tetrisNoteRandomCheckbox.setFocusPainted(false);
    tetrisNoteRandomCheckbox.setHorizontalAlignment(SwingConstants.CENTER);
    tetrisNoteRandomCheckbox.setSelected(false);

    JLabel tetrisNoteCustomLabel = new JLabel("Custom Note Color:");
    tetrisNoteCustomLabel.setForeground(Color.WHITE);
    tetrisNoteCustomLabel.setHorizontalAlignment(SwingConstants.CENTER);
    
    JCheckBox tetrisNoteCustomCheckbox = new JCheckBox();
    tetrisNoteCustomCheckbox.setOpaque(false);
    tetrisNoteCustomCheckbox.setForeground(Color.WHITE);
    tetrisNoteCustomCheckbox.setFocusPainted(false);
    tetrisNoteCustomCheckbox.setHorizontalAlignment(SwingConstants.CENTER);
    tetrisNoteCustomCheckbox.setSelected(true); // Default to custom

    JPanel tetrisNoteColorButtonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
    tetrisNoteColorButtonPanel.setBackground(BACKGROUND_COLOR);
    JButton tetrisNoteColorButton = new JButton("Note Color");
    tetrisNoteColorButton.setBackground(Color.WHITE);
    tetrisNoteColorButton.setForeground(Color.BLACK);
    tetrisNoteColorButton.setFocusPainted(false);
    tetrisNoteColorButton.setBorderPainted(false);
    tetrisNoteColorButton.setPreferredSize(new Dimension(110, 35));
    tetrisNoteColorButtonPanel.add(tetrisNoteColorButton);
    tetrisNoteColorButtonPanel.setPreferredSize(new Dimension(200, 45));
    tetrisNoteColorButtonPanel.setMinimumSize(new Dimension(200, 45));
    tetrisNoteColorButtonPanel.setMaximumSize(new Dimension(200, 45));
    // Set initial visibility based on checkbox state
    tetrisNoteColorButton.setVisible(tetrisNoteCustomCheckbox.isSelected());

    // Add components 
 
    tetrisGbc.gridx = 0; tetrisGbc.gridy = 0;
    tetrisControlPanel.add(tetrisNoteRandomLabel, tetrisGbc);
    tetrisGbc.gridx = 1;
    tetrisControlPanel.add(tetrisNoteRandomCheckbox, tetrisGbc);

    tetrisGbc.gridx = 0; tetrisGbc.gridy = 1;
    tetrisControlPanel.add(tetrisNoteCustomLabel, tetrisGbc);
    tetrisGbc.gridx = 1;
    tetrisControlPanel.add(tetrisNoteCustomCheckbox, tetrisGbc);
    tetrisGbc.gridx = 1; tetrisGbc.gridy = 2;
    tetrisGbc.weightx = 0;
    tetrisControlPanel.add(tetrisNoteColorButtonPanel, tetrisGbc);

    // Add action listeners
   
    tetrisNoteRandomCheckbox.addActionListener(e -> {
        // Same either/or pair as the rainbow card, sent to the tetris setters.
        if (tetrisNoteRandomCheckbox.isSelected()) {
            if (tetrisNoteCustomCheckbox.isSelected()) {
                tetrisNoteCustomCheckbox.setSelected(false);
            }
            tetrisNoteColorButton.setVisible(false);
            controller.setTetrisRandomNoteColor(true);
        } else {
            if (!tetrisNoteCustomCheckbox.isSelected()) {
                tetrisNoteCustomCheckbox.setSelected(true);
            }
            tetrisNoteColorButton.setVisible(true);
            controller.setTetrisRandomNoteColor(false);
            // Apply current custom color
            controller.setTetrisNoteColor(tetrisNoteColorButton.getBackground());
        }
    });

    tetrisNoteCustomCheckbox.addActionListener(e -> {
        if (tetrisNoteCustomCheckbox.isSelected()) {
            if (tetrisNoteRandomCheckbox.isSelected()) {
                tetrisNoteRandomCheckbox.setSelected(false);
            }
            tetrisNoteColorButton.setVisible(true);
            controller.setTetrisRandomNoteColor(false);
            // Apply current custom color
            controller.setTetrisNoteColor(tetrisNoteColorButton.getBackground());
        } else {
            if (!tetrisNoteRandomCheckbox.isSelected()) {
                tetrisNoteRandomCheckbox.setSelected(true);
            }
            tetrisNoteColorButton.setVisible(false);
            controller.setTetrisRandomNoteColor(true);
        }
    });

    tetrisNoteColorButton.addActionListener(e -> {
        Color newColor = JColorChooser.showDialog(frame, "Choose Tetris Note Color", tetrisNoteColorButton.getBackground());
        if (newColor != null) {
            tetrisNoteColorButton.setBackground(newColor);
            if (!tetrisNoteCustomCheckbox.isSelected()) {
                tetrisNoteCustomCheckbox.setSelected(true);
            }
            if (tetrisNoteRandomCheckbox.isSelected()) {
                tetrisNoteRandomCheckbox.setSelected(false);
            }
            tetrisNoteColorButton.setVisible(true);
            controller.setTetrisRandomNoteColor(false);
            controller.setTetrisNoteColor(newColor);
        }
    });

    // Add to card layout
    animationControlPanels.put("TETRIS", tetrisControlPanel);
    animationControlsContainer.add(tetrisControlPanel, "TETRIS");



    // Sunshine card, transparent so the container background shows. It is only placed in the map
    // here and joins the card container when createAndShowGUI adds all map entries.
    JPanel sunshineColorPanel = new JPanel(new GridBagLayout());
    sunshineColorPanel.setOpaque(false);
    // Field-backed buttons: the Animations combo box reads their backgrounds when Sunshine is
    // chosen.
    sunshineColor1 = new JButton("Color 1");
    sunshineColor2 = new JButton("Color 2");
    sunshineColor1.setBackground(Color.YELLOW);
    sunshineColor2.setBackground(Color.WHITE);
    sunshineColor1.setFocusPainted(false);
    sunshineColor2.setFocusPainted(false);
    sunshineColor1.setBorderPainted(false);
    sunshineColor2.setBorderPainted(false);
    sunshineColor1.setPreferredSize(new Dimension(110, 30));
    sunshineColor2.setPreferredSize(new Dimension(110, 30));
    sunshineColor1.setMinimumSize(new Dimension(110, 30));
    sunshineColor2.setMinimumSize(new Dimension(110, 30));
    sunshineColor1.setMaximumSize(new Dimension(110, 30));
    sunshineColor2.setMaximumSize(new Dimension(110, 30));
    sunshineColor1.setForeground(new Color(0, 0, 0));
    sunshineColor2.setForeground(new Color(0, 0, 0));

    // Per-color brightness 0–100, default 50. applyBrightness scales the color's HSB brightness by
    // value / 100.
    JSlider brightness1 = new JSlider(0, 100, 50);
    JSlider brightness2 = new JSlider(0, 100, 50);
    brightness1.setOpaque(false);
    brightness2.setOpaque(false);
    brightness1.setForeground(Color.WHITE);
    brightness2.setForeground(Color.WHITE);
    brightness1.setPreferredSize(new Dimension(DEFAULT_SLIDER_WIDTH, DEFAULT_SLIDER_HEIGHT));
    brightness2.setPreferredSize(new Dimension(DEFAULT_SLIDER_WIDTH, DEFAULT_SLIDER_HEIGHT));
    brightness1.setMinimumSize(new Dimension(DEFAULT_SLIDER_WIDTH, DEFAULT_SLIDER_HEIGHT));
    brightness1.setMaximumSize(new Dimension(DEFAULT_SLIDER_WIDTH, DEFAULT_SLIDER_HEIGHT));
    brightness2.setMinimumSize(new Dimension(DEFAULT_SLIDER_WIDTH, DEFAULT_SLIDER_HEIGHT));
    brightness2.setMaximumSize(new Dimension(DEFAULT_SLIDER_WIDTH, DEFAULT_SLIDER_HEIGHT));

    // The shared gbc continues from the rainbow card; anchor stays CENTER and weighty keeps its
    // default.
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.insets = new Insets(2, 5, 2, 5);
    gbc.weightx = 0.0;
    gbc.fill = GridBagConstraints.NONE;
    sunshineColorPanel.add(sunshineColor1, gbc);
    gbc.gridx = 1;
    gbc.fill = GridBagConstraints.NONE;
    gbc.weightx = 0.0;
    sunshineColorPanel.add(brightness1, gbc);

    gbc.gridx = 0;
    gbc.gridy = 1;
    gbc.weightx = 0.0;
    gbc.fill = GridBagConstraints.NONE;
    sunshineColorPanel.add(sunshineColor2, gbc);
    gbc.gridx = 1;
    gbc.fill = GridBagConstraints.NONE;
    gbc.weightx = 0.0;
    sunshineColorPanel.add(brightness2, gbc);

    JLabel reverseLabel = new JLabel("Reverse:");
    reverseLabel.setForeground(Color.WHITE);
    JCheckBox reverseCheckbox = new JCheckBox();
    reverseCheckbox.setOpaque(false);
    reverseCheckbox.setForeground(Color.WHITE);
    reverseCheckbox.setFocusPainted(false);
 

    // Add reverse controls
    gbc.gridx = 0;
    gbc.gridy = 2;
    sunshineColorPanel.add(reverseLabel, gbc);
    gbc.gridx = 1;
    // A zero-gap FlowLayout wrapper with a fixed width centers the checkbox in its column.
    JPanel reverseCheckboxBox = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
    reverseCheckboxBox.setBackground(BACKGROUND_COLOR);
    reverseCheckboxBox.setPreferredSize(new Dimension(140, 24));
    reverseCheckboxBox.add(reverseCheckbox);
    sunshineColorPanel.add(reverseCheckboxBox, gbc);

    // Add Note Color options
    JLabel sunshineNoteRandomLabel = new JLabel("Random Note Color:");
    sunshineNoteRandomLabel.setForeground(Color.WHITE);
    JCheckBox sunshineNoteRandomCheckbox = new JCheckBox();
    sunshineNoteRandomCheckbox.setOpaque(false);
    sunshineNoteRandomCheckbox.setForeground(Color.WHITE);
    sunshineNoteRandomCheckbox.setFocusPainted(false);
    sunshineNoteRandomCheckbox.setSelected(false); // Default unchecked

    JLabel sunshineNoteCustomLabel = new JLabel("Custom Note Color:");
    sunshineNoteCustomLabel.setForeground(Color.WHITE);
    JCheckBox sunshineNoteCustomCheckbox = new JCheckBox();
    sunshineNoteCustomCheckbox.setOpaque(false);
    sunshineNoteCustomCheckbox.setForeground(Color.WHITE);
    sunshineNoteCustomCheckbox.setFocusPainted(false);
    sunshineNoteCustomCheckbox.setSelected(true); // Default checked

    JPanel sunshineNoteColorButtonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
    sunshineNoteColorButtonPanel.setBackground(BACKGROUND_COLOR);
    JButton sunshineNoteColorButton = new JButton("Note Color");
    sunshineNoteColorButton.setPreferredSize(new Dimension(90, 25));
    sunshineNoteColorButton.setBackground(Color.RED);
    sunshineNoteColorButton.setForeground(Color.WHITE);
    sunshineNoteColorButton.setFocusPainted(false);
    sunshineNoteColorButton.setBorderPainted(false);
    sunshineNoteColorButtonPanel.add(sunshineNoteColorButton);
    sunshineNoteColorButtonPanel.setPreferredSize(new Dimension(180, 30));
    sunshineNoteColorButtonPanel.setMinimumSize(new Dimension(180, 30));
    sunshineNoteColorButtonPanel.setMaximumSize(new Dimension(180, 30));
    sunshineNoteColorButtonPanel.setVisible(true); // Panel is always visible
    // Set button visibility based on initial custom state
    sunshineNoteColorButton.setVisible(sunshineNoteCustomCheckbox.isSelected());
    
    sunshineNoteColorButtonPanel.setPreferredSize(new Dimension(180, 30));

    // Add padding and spacing
    gbc.insets = new Insets(2, 5, 2, 5);

    gbc.gridx = 0; gbc.gridy = 3;
    gbc.anchor = GridBagConstraints.CENTER;
    sunshineColorPanel.add(sunshineNoteRandomLabel, gbc);
    gbc.gridx = 1;
    JPanel sunshineNoteRandomCheckboxBox = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
    sunshineNoteRandomCheckboxBox.setBackground(BACKGROUND_COLOR);
    sunshineNoteRandomCheckboxBox.setPreferredSize(new Dimension(160, 24));
    sunshineNoteRandomCheckboxBox.add(sunshineNoteRandomCheckbox);
    sunshineColorPanel.add(sunshineNoteRandomCheckboxBox, gbc);

    gbc.gridx = 0; gbc.gridy = 4;
    gbc.anchor = GridBagConstraints.CENTER;
    sunshineColorPanel.add(sunshineNoteCustomLabel, gbc);
    gbc.gridx = 1;
    JPanel sunshineNoteCustomCheckboxBox = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
    sunshineNoteCustomCheckboxBox.setBackground(BACKGROUND_COLOR);
    sunshineNoteCustomCheckboxBox.setPreferredSize(new Dimension(160, 24));
    sunshineNoteCustomCheckboxBox.add(sunshineNoteCustomCheckbox);
    sunshineColorPanel.add(sunshineNoteCustomCheckboxBox, gbc);

    gbc.insets = new Insets(0, 5, 0, 5);
    gbc.gridx = 1; gbc.gridy = 5;
    gbc.anchor = GridBagConstraints.CENTER;
    sunshineColorPanel.add(sunshineNoteColorButtonPanel, gbc);

    // Add listeners for new components
    sunshineNoteRandomCheckbox.addActionListener(e -> {
        // Besides hiding the button, random disables it and custom re-enables it. revalidate after
        // the visibility change lets the grid lay out again.
        boolean isRandom = sunshineNoteRandomCheckbox.isSelected();
        if (isRandom) {
            if (sunshineNoteCustomCheckbox.isSelected()) {
                sunshineNoteCustomCheckbox.setSelected(false);
            }
            sunshineNoteColorButton.setEnabled(false);
            sunshineNoteColorButton.setVisible(false);
            controller.setSunshineRandomNoteColor(true);
        } else {
            if (!sunshineNoteCustomCheckbox.isSelected()) {
                sunshineNoteCustomCheckbox.setSelected(true);
            }
            sunshineNoteColorButton.setEnabled(true);
            sunshineNoteColorButton.setVisible(true);
            controller.setSunshineRandomNoteColor(false);
            controller.setSunshineNoteColor(sunshineNoteColorButton.getBackground());
        }
        sunshineColorPanel.revalidate();
        sunshineColorPanel.repaint();
    });

    sunshineNoteCustomCheckbox.addActionListener(e -> {
        boolean isCustom = sunshineNoteCustomCheckbox.isSelected();
        if (isCustom) {
            if (sunshineNoteRandomCheckbox.isSelected()) {
                sunshineNoteRandomCheckbox.setSelected(false);
            }
            sunshineNoteColorButton.setEnabled(true);
            sunshineNoteColorButton.setVisible(true);
            controller.setSunshineRandomNoteColor(false);
            controller.setSunshineNoteColor(sunshineNoteColorButton.getBackground());
        } else {
            if (!sunshineNoteRandomCheckbox.isSelected()) {
                sunshineNoteRandomCheckbox.setSelected(true);
            }
            sunshineNoteColorButton.setEnabled(false);
            sunshineNoteColorButton.setVisible(false);
            controller.setSunshineRandomNoteColor(true);
        }
        sunshineColorPanel.revalidate();
        sunshineColorPanel.repaint();
    });
    
    // Add listener for sunshineNoteColorButton to choose color
    sunshineNoteColorButton.addActionListener(e -> {
        Color newColor = JColorChooser.showDialog(frame, "Choose Note Color", sunshineNoteColorButton.getBackground());
        if (newColor != null) {
            // Set custom color true if not already
            if (!sunshineNoteCustomCheckbox.isSelected()) {
                sunshineNoteCustomCheckbox.setSelected(true);
            }
            // Set random color false if it was true
            if (sunshineNoteRandomCheckbox.isSelected()) {
                sunshineNoteRandomCheckbox.setSelected(false);
            }
            sunshineNoteColorButton.setBackground(newColor);
            // Adjust text color based on brightness for readability
            if ((newColor.getRed() + newColor.getGreen() + newColor.getBlue()) > 382) { // 382 is ~50% brightness
                sunshineNoteColorButton.setForeground(Color.BLACK);
            } else {
                sunshineNoteColorButton.setForeground(Color.WHITE);
            }
            sunshineNoteColorButton.setEnabled(true); // Ensure button is enabled
            sunshineNoteColorButtonPanel.setVisible(true);
            controller.setSunshineRandomNoteColor(false);
            controller.setSunshineNoteColor(newColor); // Apply the chosen color
        }
    });

    // Update listeners for existing colors
    sunshineColor1.addActionListener(e -> {
        // The raw choice is kept on the button and the controller gets a brightness-scaled copy.
        // For example, yellow with the slider at 50 is sent as about (128, 128, 0).
        Color newColor = JColorChooser.showDialog(frame, "Choose Color 1", sunshineColor1.getBackground());
        if (newColor != null) {
            sunshineColor1.setBackground(newColor);
            // Adjust text color based on brightness
            if ((newColor.getRed() + newColor.getGreen() + newColor.getBlue()) > 382) { // 382 is ~50% brightness
                sunshineColor1.setForeground(Color.BLACK);
            } else {
                sunshineColor1.setForeground(Color.WHITE);
            }
            Color adjustedColor = applyBrightness(newColor, brightness1.getValue() / 100f);
            controller.setSunshineColor1(adjustedColor);
        }
    });
    
    sunshineColor2.addActionListener(e -> {
        Color newColor = JColorChooser.showDialog(frame, "Choose Color 2", sunshineColor2.getBackground());
        if (newColor != null) {
            sunshineColor2.setBackground(newColor);
            // Adjust text color based on brightness
            if ((newColor.getRed() + newColor.getGreen() + newColor.getBlue()) > 382) {
                sunshineColor2.setForeground(Color.BLACK);
            } else {
                sunshineColor2.setForeground(Color.WHITE);
            }
            Color adjustedColor = applyBrightness(newColor, brightness2.getValue() / 100f);
            controller.setSunshineColor2(adjustedColor);
        }
    });

    // Add listeners for brightness sliders
    brightness1.addChangeListener(e -> {
        // Moving a slider rescales from the button's unscaled background, so repeated moves never
        // compound.
        Color baseColor = sunshineColor1.getBackground();
        Color adjustedColor = applyBrightness(baseColor, brightness1.getValue() / 100f);
        controller.setSunshineColor1(adjustedColor);
    });

    brightness2.addChangeListener(e -> {
        Color baseColor = sunshineColor2.getBackground();
        Color adjustedColor = applyBrightness(baseColor, brightness2.getValue() / 100f);
        controller.setSunshineColor2(adjustedColor);
    });

    // Add listener for reverse checkbox
    reverseCheckbox.addActionListener(e -> 
        controller.setSunshineReverse(reverseCheckbox.isSelected())
    );

   // Starts the animation container on the blank card so no controls show before an animation is
   // chosen.
   CardLayout cardLayout = (CardLayout) animationControlsContainer.getLayout();
    cardLayout.show(animationControlsContainer, "EMPTY");
    animationControlPanels.put("SUNSHINE", sunshineColorPanel);
    
    // Update sunshine mode listener to handle new components
    sunshineMode.addActionListener(e -> {
        // Each selection resets the note options and recomputes text colors. A channel sum above
        // 382 gets black text and anything else white, so yellow (510) gets black and red (255)
        // white.
        controller.setMode("SUNSHINE");
        showAnimationControls("SUNSHINE");
        animationControlsContainer.revalidate();
        animationControlsContainer.repaint();
        
        // Initialize note options defaults
        sunshineNoteRandomCheckbox.setSelected(false);
        sunshineNoteCustomCheckbox.setSelected(true);
        sunshineNoteColorButton.setEnabled(true);
        sunshineNoteColorButton.setVisible(true);
        controller.setSunshineRandomNoteColor(false);
        controller.setSunshineNoteColor(sunshineNoteColorButton.getBackground());

         // Set initial text color for Color1 and Color2 buttons
         if ((sunshineColor1.getBackground().getRed() + sunshineColor1.getBackground().getGreen() + sunshineColor1.getBackground().getBlue()) > 382) {
            sunshineColor1.setForeground(Color.BLACK);
        } else {
            sunshineColor1.setForeground(Color.WHITE);
        }
        if ((sunshineColor2.getBackground().getRed() + sunshineColor2.getBackground().getGreen() + sunshineColor2.getBackground().getBlue()) > 382) {
            sunshineColor2.setForeground(Color.BLACK);
        } else {
            sunshineColor2.setForeground(Color.WHITE);
        }
        // Set initial text color for note color button
        if ((sunshineNoteColorButton.getBackground().getRed() + sunshineNoteColorButton.getBackground().getGreen() + sunshineNoteColorButton.getBackground().getBlue()) > 382) {
            sunshineNoteColorButton.setForeground(Color.BLACK);
        } else {
            sunshineNoteColorButton.setForeground(Color.WHITE);
        }
    
        brightnessSlider.setValue(DEFAULT_BRIGHTNESS); // Reset slider to default 50%
        controller.setBrightness(DEFAULT_BRIGHTNESS); 
    });


// Create the panel
JPanel rainControlPanel = new JPanel(new GridBagLayout());
// Rain card: rain color, brightness and the note-color pair. The note button sits in a wrapper
// panel that is hidden as a whole.
rainControlPanel.setOpaque(true);
rainControlPanel.setBackground(BACKGROUND_COLOR);

// Create components
JButton rainColorButton = new JButton("Rain Color");
rainColorButton.setForeground(Color.WHITE);
// Pure blue by default; the controller receives a rain color only when the user picks one.
rainColorButton.setBackground(new Color(0, 0, 255));
rainColorButton.setFocusPainted(false);
rainColorButton.setBorderPainted(false);

// 0–50, default 25, sent to the shared controller brightness.
JSlider rainbrightnessSlider = new JSlider(0, 50, 25);
rainbrightnessSlider.setOpaque(false);
rainbrightnessSlider.setForeground(Color.WHITE);
rainbrightnessSlider.setPreferredSize(new Dimension(DEFAULT_SLIDER_WIDTH, DEFAULT_SLIDER_HEIGHT));

JLabel rainNoteCustomLabel = new JLabel("Custom Note Color:");
rainNoteCustomLabel.setForeground(Color.WHITE);
JCheckBox rainNoteCustomCheckbox = new JCheckBox();
rainNoteCustomCheckbox.setOpaque(false);
rainNoteCustomCheckbox.setFocusPainted(false);
rainNoteCustomCheckbox.setSelected(true);

JButton rainNoteColorButton = new JButton("Note Color");
rainNoteColorButton.setBackground(Color.WHITE);
rainNoteColorButton.setForeground(Color.BLACK);
rainNoteColorButton.setFocusPainted(false);
rainNoteColorButton.setBorderPainted(false);
rainNoteColorButton.setEnabled(true);
// Wrap in panel for centering
JPanel rainNoteColorButtonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
rainNoteColorButtonPanel.setBackground(BACKGROUND_COLOR);
rainNoteColorButtonPanel.add(rainNoteColorButton);
// The wrapper has no fixed size, so hiding it removes the whole row while random is on.
rainNoteColorButtonPanel.setVisible(rainNoteCustomCheckbox.isSelected());



JLabel rainNoteRandomLabel = new JLabel("Random Note Color:");
rainNoteRandomLabel.setForeground(Color.WHITE);
JCheckBox rainNoteRandomCheckbox = new JCheckBox();
rainNoteRandomCheckbox.setOpaque(false);
rainNoteRandomCheckbox.setSelected(false);


// Add components to panel
gbc.gridx = 0; gbc.gridy = 0;
gbc.insets = new Insets(5, 5, 5, 5);
gbc.weightx = 0; gbc.fill = GridBagConstraints.NONE;
rainControlPanel.add(rainColorButton, gbc);
gbc.gridx = 1; gbc.fill = GridBagConstraints.NONE; gbc.weightx = 0;
rainControlPanel.add(rainbrightnessSlider, gbc);


gbc.gridx = 0; gbc.gridy = 1;
gbc.anchor = GridBagConstraints.CENTER;
rainControlPanel.add(rainNoteRandomLabel, gbc);
gbc.gridx = 1; gbc.gridy = 1;
gbc.anchor = GridBagConstraints.CENTER;
rainControlPanel.add(rainNoteRandomCheckbox, gbc);

gbc.gridx = 0; gbc.gridy = 2;
gbc.anchor = GridBagConstraints.CENTER;
rainControlPanel.add(rainNoteCustomLabel, gbc);
gbc.gridx = 1; gbc.gridy = 2;
gbc.anchor = GridBagConstraints.CENTER;
rainControlPanel.add(rainNoteCustomCheckbox, gbc);


gbc.gridx = 1; gbc.gridy = 3;
gbc.anchor = GridBagConstraints.CENTER;
rainControlPanel.add(rainNoteColorButtonPanel, gbc); // Use the panel instead

// Add listeners
rainColorButton.addActionListener(e -> {
    Color newColor = JColorChooser.showDialog(frame, "Choose Rain Color", rainColorButton.getBackground());
    if (newColor != null) {
        rainColorButton.setBackground(newColor);
        controller.setRainColor(newColor);
    }
});

rainbrightnessSlider.addChangeListener(e -> {
    int sliderValue = rainbrightnessSlider.getValue();
    controller.setBrightness(sliderValue);
    // Force rain animation to update immediately
    if (!rainbrightnessSlider.getValueIsAdjusting()) {
        // Clearing the mode and setting RAIN again restarts the animation once the drag ends,
        // rather than on every step.
        controller.setMode(null);
        controller.setMode("RAIN");
    }
});


// Note Color Listeners
rainNoteColorButton.addActionListener(e -> {
    Color newColor = JColorChooser.showDialog(frame, "Choose Rain Note Color", rainNoteColorButton.getBackground());
    if (newColor == null) {
        return; // User cancelled the dialog
    }
    
    // Update UI components
    if (!rainNoteCustomCheckbox.isSelected()) {
        rainNoteCustomCheckbox.setSelected(true);
    }
    if (rainNoteRandomCheckbox.isSelected()) {
        rainNoteRandomCheckbox.setSelected(false);
    }
    rainNoteColorButton.setEnabled(true);
    rainNoteColorButtonPanel.setVisible(true);
    
    // Update controller
    controller.setRainRandomNoteColor(false);
    controller.setRainNoteColor(newColor);
    
    // Force repaint
    rainNoteColorButton.setBackground(newColor);
    
    // Force animation update
    controller.setMode("RAIN");
});



// Rain re-sends its mode after note-color changes: always here, and in the custom handler only
// when custom is turned on.
rainNoteRandomCheckbox.addActionListener(e -> {
    boolean isRandom = rainNoteRandomCheckbox.isSelected();
    if (isRandom) {
        if (rainNoteCustomCheckbox.isSelected()) {
            rainNoteCustomCheckbox.setSelected(false);
        }
        rainNoteColorButton.setEnabled(false);
        rainNoteColorButtonPanel.setVisible(false);
        controller.setRainRandomNoteColor(true);
    } else {
        if (!rainNoteCustomCheckbox.isSelected()) {
            rainNoteCustomCheckbox.setSelected(true);
        }
        rainNoteColorButton.setEnabled(true);
        rainNoteColorButtonPanel.setVisible(true);
        controller.setRainRandomNoteColor(false);
        Color currentColor = rainNoteColorButton.getBackground();
        // The background is checked for null before it is sent to the controller.
        if (currentColor != null) {
            controller.setRainNoteColor(currentColor);
        }
    }
    controller.setMode("RAIN");
});

rainNoteCustomCheckbox.addActionListener(e -> {
    boolean isCustom = rainNoteCustomCheckbox.isSelected();
    if (isCustom) {
        if (rainNoteRandomCheckbox.isSelected()) {
            rainNoteRandomCheckbox.setSelected(false);
        }
        rainNoteColorButton.setEnabled(true);
        rainNoteColorButtonPanel.setVisible(true);
        controller.setRainRandomNoteColor(false);
        Color currentColor = rainNoteColorButton.getBackground();
        if (currentColor != null) {
            controller.setRainNoteColor(currentColor);
        }
        controller.setMode("RAIN");
    } else {
        if (!rainNoteRandomCheckbox.isSelected()) {
            rainNoteRandomCheckbox.setSelected(true);
        }
        rainNoteColorButton.setEnabled(false);
        rainNoteColorButtonPanel.setVisible(false);
        controller.setRainRandomNoteColor(true);
    }
});



// Add to card layout
animationControlPanels.put("RAIN", rainControlPanel);
animationControlsContainer.add(rainControlPanel, "RAIN");

// Menu item listener
rainMode.addActionListener(e -> {
    // Choosing Rain resets the note button to white and custom mode, so any note color chosen
    // earlier is discarded.
    controller.setMode("RAIN");
    showAnimationControls("RAIN");
    animationControlsContainer.revalidate();
    animationControlsContainer.repaint();
    
    // Reset note color defaults when switching to Rain mode
    rainNoteColorButton.setBackground(Color.WHITE);
    rainNoteRandomCheckbox.setSelected(false);
    rainNoteCustomCheckbox.setSelected(true);  // Default to custom mode
    rainNoteColorButton.setEnabled(true);
    rainNoteColorButtonPanel.setVisible(true);
    controller.setRainRandomNoteColor(false);
    controller.setRainNoteColor(rainNoteColorButton.getBackground());
     // Reset brightness to default
     brightnessSlider.setValue(DEFAULT_BRIGHTNESS); // Reset slider to default 50%
     controller.setBrightness(DEFAULT_BRIGHTNESS); 
});



// Comet card with a fixed 300×220 preferred size. Rows hold star and comet colors, visibility,
// reverse, random stars and the note-color pair.
JPanel cometControlPanel = new JPanel(new GridBagLayout());
cometControlPanel.setOpaque(true);
cometControlPanel.setBackground(BACKGROUND_COLOR);
cometControlPanel.setPreferredSize(new Dimension(300, 220));

JButton starColorButton = new JButton("Stars");
starColorButton.setForeground(Color.BLACK);
// The star button starts light blue, but the Comet menu listener resets it to white; the comet
// button has no set background until then.
starColorButton.setBackground(new Color(164, 198, 255));
JButton cometColorButton = new JButton("Comet");
cometColorButton.setForeground(Color.BLACK);

JLabel cometbrightnessLabel = new JLabel("Visibility:");
cometbrightnessLabel.setForeground(Color.WHITE);
// The "Visibility" slider sets the shared controller brightness on the same 0–50 scale as the
// others, and the comet's own brightness as a percentage.
JSlider cometbrightnessslider = new JSlider(0, 50, 25);
cometbrightnessslider.setOpaque(false);
cometbrightnessslider.setForeground(Color.WHITE);
cometbrightnessslider.setPreferredSize(new Dimension(DEFAULT_SLIDER_WIDTH, DEFAULT_SLIDER_HEIGHT));

// The shared gbc is fully re-set here, including gridwidth 1.
gbc.insets = new Insets(2, 5, 2, 5);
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

 // Add Note Color options with better styling
 JLabel cometNoteRandomLabel = new JLabel("Random Note Color:");
 cometNoteRandomLabel.setForeground(Color.WHITE);
 JCheckBox cometNoteRandomCheckbox = new JCheckBox();
 cometNoteRandomCheckbox.setOpaque(false);
 cometNoteRandomCheckbox.setSelected(false); // Default unchecked

 JLabel cometNoteCustomLabel = new JLabel("Custom Note Color:");
 cometNoteCustomLabel.setForeground(Color.WHITE);
 JCheckBox cometNoteCustomCheckbox = new JCheckBox();
 cometNoteCustomCheckbox.setOpaque(false);
 cometNoteCustomCheckbox.setFocusPainted(false);
 cometNoteCustomCheckbox.setSelected(true);

 JPanel cometNoteColorButtonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
 cometNoteColorButtonPanel.setBackground(BACKGROUND_COLOR);
 JButton cometNoteColorButton = new JButton("Note Color");
 cometNoteColorButton.setPreferredSize(new Dimension(120, 30));
 cometNoteColorButton.setBackground(Color.WHITE);
 cometNoteColorButton.setForeground(Color.BLACK);
 cometNoteColorButton.setFocusPainted(false);
 cometNoteColorButton.setBorderPainted(false);
 cometNoteColorButtonPanel.add(cometNoteColorButton);
 cometNoteColorButtonPanel.setPreferredSize(new Dimension(200, 35));
 cometNoteColorButtonPanel.setMinimumSize(new Dimension(200, 35));
 cometNoteColorButtonPanel.setMaximumSize(new Dimension(200, 35));
 cometNoteColorButtonPanel.setVisible(true);
 cometNoteColorButton.setVisible(cometNoteCustomCheckbox.isSelected());




gbc.gridy = 2;
gbc.gridx = 0;
gbc.fill = GridBagConstraints.NONE;
gbc.weightx = 0;
gbc.anchor = GridBagConstraints.CENTER;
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

// Add note color components with proper centering
gbc.gridy = 4;
gbc.gridx = 0;
gbc.anchor = GridBagConstraints.CENTER;
cometControlPanel.add(cometNoteRandomLabel, gbc);

gbc.gridx = 1;
gbc.gridy = 4;
gbc.anchor = GridBagConstraints.CENTER;
cometControlPanel.add(cometNoteRandomCheckbox, gbc);

gbc.gridy = 5;
gbc.gridx = 0;
gbc.anchor = GridBagConstraints.CENTER;
cometControlPanel.add(cometNoteCustomLabel, gbc);

gbc.gridx = 1;
gbc.gridy = 5;
gbc.anchor = GridBagConstraints.CENTER;
cometControlPanel.add(cometNoteCustomCheckbox, gbc);

// Add note color button panel
gbc.gridy = 6;
gbc.gridx = 1;
gbc.anchor = GridBagConstraints.CENTER;
cometControlPanel.add(cometNoteColorButtonPanel, gbc);


// Action listeners
starColorButton.addActionListener(e -> {
    // Changing the star or comet color restarts COMET by clearing the mode and setting it again.
    Color newColor = JColorChooser.showDialog(frame, "Choose Star Color", starColorButton.getBackground());
    if (newColor != null) {
        starColorButton.setBackground(newColor);
        controller.setStarColor(newColor);
        controller.setMode(null);
        controller.setMode("COMET");
    }
});

cometColorButton.addActionListener(e -> {
    // Get the button itself, not the controller's current color
    Color newColor = JColorChooser.showDialog(frame, "Choose Comet Color", cometColorButton.getBackground());
    if (newColor != null) {
        cometColorButton.setBackground(newColor);
        controller.setCometColor(newColor);
        controller.setMode(null);
        controller.setMode("COMET");
    }
});


cometbrightnessslider.addChangeListener(e -> {
    int sliderValue = cometbrightnessslider.getValue();
    // The same slider value goes to the shared brightness and to the comet's own brightness; 25
    // sends 25 to both.
    controller.setBrightness(sliderValue);
    controller.setCometBrightness(sliderValue);
    // Only force update when the slider is released, not while dragging
    if (!cometbrightnessslider.getValueIsAdjusting()) {
        controller.setMode(null);
        controller.setMode("COMET");
    }
});

cometreverseCheckbox.addActionListener(e -> 
    controller.setCometReverse(cometreverseCheckbox.isSelected())
);



// Add listener for mode menu item
cometMode.addActionListener(e -> {
    // Reset UI to comet mode defaults
    starColorButton.setBackground(new Color(255, 255, 255));
    // Defaults on every selection: white stars, a (0, 191, 255) comet, visibility 25 and forward
    // direction. Moving the slider to 25 fires its listener, which also restarts the mode.
    cometColorButton.setBackground(new Color(0, 191, 255));
    cometbrightnessslider.setValue(25); // Default visibility
    cometreverseCheckbox.setSelected(false); // Default reverse mode
    
    // Reset Note Color options defaults when switching to Comet mode
    cometNoteColorButton.setBackground(Color.WHITE);
    cometNoteRandomCheckbox.setSelected(false);
    cometNoteCustomCheckbox.setSelected(true);  // Default to custom mode
    cometNoteColorButton.setEnabled(true);
    cometNoteColorButton.setVisible(true);
    controller.setCometRandomNoteColor(false);
    controller.setCometNoteColor(cometNoteColorButton.getBackground());
     // Reset brightness to default
     brightnessSlider.setValue(DEFAULT_BRIGHTNESS); // Reset slider to default 50%
     controller.setBrightness(DEFAULT_BRIGHTNESS); 
});

cometrandomCheckbox.addActionListener(e -> 
    controller.setCometRandomStars(cometrandomCheckbox.isSelected())
);

// Comet note-color changes re-send COMET after each toggle.
cometNoteRandomCheckbox.addActionListener(e -> {
    boolean isRandom = cometNoteRandomCheckbox.isSelected();
    if (isRandom) {
        if (cometNoteCustomCheckbox.isSelected()) {
            cometNoteCustomCheckbox.setSelected(false);
        }
        cometNoteColorButton.setEnabled(false);
        cometNoteColorButton.setVisible(false);
        controller.setCometRandomNoteColor(true);
    } else {
        if (!cometNoteCustomCheckbox.isSelected()) {
            cometNoteCustomCheckbox.setSelected(true);
        }
        cometNoteColorButton.setEnabled(true);
        cometNoteColorButton.setVisible(true);
        controller.setCometRandomNoteColor(false);
        controller.setCometNoteColor(cometNoteColorButton.getBackground());
    }
    controller.setMode("COMET");
});

cometNoteCustomCheckbox.addActionListener(e -> {
    boolean isCustom = cometNoteCustomCheckbox.isSelected();
    if (isCustom) {
        if (cometNoteRandomCheckbox.isSelected()) {
            cometNoteRandomCheckbox.setSelected(false);
        }
        cometNoteColorButton.setEnabled(true);
        cometNoteColorButton.setVisible(true);
        controller.setCometRandomNoteColor(false);
        controller.setCometNoteColor(cometNoteColorButton.getBackground());
    } else {
        if (!cometNoteRandomCheckbox.isSelected()) {
            cometNoteRandomCheckbox.setSelected(true);
        }
        cometNoteColorButton.setEnabled(false);
        cometNoteColorButton.setVisible(false);
        controller.setCometRandomNoteColor(true);
    }
    controller.setMode("COMET");
});

cometNoteColorButton.addActionListener(e -> {
    Color newColor = JColorChooser.showDialog(frame, "Choose Comet Note Color", cometNoteColorButton.getBackground());
    if (newColor != null) {
        if (!cometNoteCustomCheckbox.isSelected()) {
            cometNoteCustomCheckbox.setSelected(true);
        }
        if (cometNoteRandomCheckbox.isSelected()) {
            cometNoteRandomCheckbox.setSelected(false);
        }
        cometNoteColorButton.setBackground(newColor);
        cometNoteColorButton.setEnabled(true);
        cometNoteColorButton.setVisible(true);
        controller.setCometRandomNoteColor(false);
        controller.setCometNoteColor(newColor);
        controller.setMode("COMET");
    }
});


// Add the comet panel to the card layout
animationControlPanels.put("COMET", cometControlPanel);
animationControlsContainer.add(cometControlPanel, "COMET");

// Aurora Mode Control Panel
JPanel auroraControlPanel = new JPanel(new GridBagLayout());
// Aurora card, transparent: four color buttons, a visibility slider and the note-color pair.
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
// Visibility 0–50, default 15. The listener divides by 50, so 15 gives 0.3 and 50 gives 1.0.
JSlider auroraBrightnessSlider = new JSlider(JSlider.HORIZONTAL, 0, 50, 15);
auroraBrightnessSlider.setOpaque(false);
auroraBrightnessSlider.setForeground(Color.WHITE);
auroraBrightnessSlider.setPreferredSize(new Dimension(DEFAULT_SLIDER_WIDTH, DEFAULT_SLIDER_HEIGHT));

gbc.insets = new Insets(5, 5, 5, 5);
gbc.gridx = 0;
gbc.gridy = 0;
gbc.weightx = 0;
gbc.fill = GridBagConstraints.NONE;
auroraControlPanel.add(auroraColor1Button, gbc);
gbc.gridx = 1;
auroraControlPanel.add(auroraColor2Button, gbc);

gbc.gridx = 0;
gbc.gridy = 1;
auroraControlPanel.add(auroraColor3Button, gbc);
gbc.gridx = 1;
auroraControlPanel.add(auroraColor4Button, gbc);

gbc.gridx = 0;
gbc.gridy = 2;
auroraControlPanel.add(auroraVisibilityLabel, gbc);
gbc.gridx = 1;
gbc.fill = GridBagConstraints.NONE;
gbc.weightx = 0;
auroraControlPanel.add(auroraBrightnessSlider, gbc);

// Add listeners
auroraColor1Button.addActionListener(e -> {
    // Aurora colors are sent to the controller only when changed; this card sends no value for the
    // starting blue, green, magenta and cyan.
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
    // Scale to 0-1.0 range
    float auroraBrightness = sliderValue / 50f;
    controller.setAuroraBrightness(auroraBrightness);
});

// Add Note Color options
JLabel auroraNoteRandomLabel = new JLabel("Random Note Color:");
auroraNoteRandomLabel.setForeground(Color.WHITE);
JCheckBox auroraNoteRandomCheckbox = new JCheckBox();
auroraNoteRandomCheckbox.setOpaque(false);
auroraNoteRandomCheckbox.setForeground(Color.WHITE);
auroraNoteRandomCheckbox.setFocusPainted(false);
auroraNoteRandomCheckbox.setSelected(false); // Default unchecked

JLabel auroraNoteCustomLabel = new JLabel("Custom Note Color:");
auroraNoteCustomLabel.setForeground(Color.WHITE);
JCheckBox auroraNoteCustomCheckbox = new JCheckBox();
auroraNoteCustomCheckbox.setOpaque(false);
auroraNoteCustomCheckbox.setForeground(Color.WHITE);
auroraNoteCustomCheckbox.setFocusPainted(false);
auroraNoteCustomCheckbox.setSelected(true); // Default checked

JPanel auroraNoteColorButtonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
auroraNoteColorButtonPanel.setBackground(BACKGROUND_COLOR);
JButton auroraNoteColorButton = new JButton("Note Color");
auroraNoteColorButton.setPreferredSize(new Dimension(110, 35));
// The note button starts red with white text, unlike the white default of most other cards.
auroraNoteColorButton.setBackground(Color.RED);
auroraNoteColorButton.setForeground(Color.WHITE);
auroraNoteColorButton.setFocusPainted(false);
auroraNoteColorButton.setBorderPainted(false);
auroraNoteColorButtonPanel.add(auroraNoteColorButton);
auroraNoteColorButtonPanel.setPreferredSize(new Dimension(200, 45));
auroraNoteColorButtonPanel.setMinimumSize(new Dimension(200, 45));
auroraNoteColorButtonPanel.setMaximumSize(new Dimension(200, 45));
auroraNoteColorButton.setVisible(auroraNoteCustomCheckbox.isSelected());

gbc.gridx = 0;
gbc.gridy = 3;
gbc.anchor = GridBagConstraints.CENTER;
auroraControlPanel.add(auroraNoteRandomLabel, gbc);
gbc.gridx = 1;
auroraControlPanel.add(auroraNoteRandomCheckbox, gbc);
gbc.gridx = 0;
gbc.gridy = 4;
auroraControlPanel.add(auroraNoteCustomLabel, gbc);
gbc.gridx = 1;
auroraControlPanel.add(auroraNoteCustomCheckbox, gbc);
gbc.gridx = 1;
gbc.gridy = 5;
auroraControlPanel.add(auroraNoteColorButtonPanel, gbc);

// Add listeners for note color components
auroraNoteRandomCheckbox.addActionListener(e -> {
    boolean isRandom = auroraNoteRandomCheckbox.isSelected();
    if (isRandom) {
        if (auroraNoteCustomCheckbox.isSelected()) {
            auroraNoteCustomCheckbox.setSelected(false);
        }
        auroraNoteColorButton.setVisible(false);
        controller.setAuroraRandomNoteColor(true);
    } else {
        if (!auroraNoteCustomCheckbox.isSelected()) {
            auroraNoteCustomCheckbox.setSelected(true);
        }
        auroraNoteColorButton.setVisible(true);
        controller.setAuroraRandomNoteColor(false);
        controller.setAuroraNoteColor(auroraNoteColorButton.getBackground());
    }
    controller.setMode("AURORA");
});

auroraNoteCustomCheckbox.addActionListener(e -> {
    boolean isCustom = auroraNoteCustomCheckbox.isSelected();
    if (isCustom) {
        if (auroraNoteRandomCheckbox.isSelected()) {
            auroraNoteRandomCheckbox.setSelected(false);
        }
        auroraNoteColorButton.setVisible(true);
        controller.setAuroraRandomNoteColor(false);
        controller.setAuroraNoteColor(auroraNoteColorButton.getBackground());
    } else {
        if (!auroraNoteRandomCheckbox.isSelected()) {
            auroraNoteRandomCheckbox.setSelected(true);
        }
        auroraNoteColorButton.setVisible(false);
        controller.setAuroraRandomNoteColor(true);
    }
    controller.setMode("AURORA");
});

auroraNoteColorButton.addActionListener(e -> {
    Color newColor = JColorChooser.showDialog(frame, "Choose Note Color", auroraNoteColorButton.getBackground());
    if (newColor != null) {
        auroraNoteColorButton.setBackground(newColor);
        controller.setAuroraNoteColor(newColor);
        if (!auroraNoteCustomCheckbox.isSelected()) {
            auroraNoteCustomCheckbox.setSelected(true);
        }
        if (auroraNoteRandomCheckbox.isSelected()) {
            auroraNoteRandomCheckbox.setSelected(false);
        }
        auroraNoteColorButton.setVisible(true);
        controller.setAuroraRandomNoteColor(false);
        controller.setMode("AURORA");
    }
});

// Sets AURORA and resets the note options and main brightness. The auroraMode listener in
// createAnimationsPanel also runs and resets the Main-tab buttons.
auroraMode.addActionListener(e -> {
    controller.setMode("AURORA");
    showAnimationControls("AURORA");
    // Initialize note options defaults
    auroraNoteRandomCheckbox.setSelected(false);
    auroraNoteCustomCheckbox.setSelected(true);
    controller.setAuroraRandomNoteColor(false);
    controller.setAuroraNoteColor(auroraNoteColorButton.getBackground());
    auroraNoteColorButton.setVisible(true);
     // Reset brightness to default
     brightnessSlider.setValue(DEFAULT_BRIGHTNESS); // Reset slider to default 50%
     controller.setBrightness(DEFAULT_BRIGHTNESS); 
});
animationControlPanels.put("AURORA", auroraControlPanel);
animationControlsContainer.add(auroraControlPanel, "AURORA");


// Fire Mode Control Panel (Animation)
JPanel fireControlPanel = new JPanel(new GridBagLayout());
// Fire card: flame color, hotness slider and the note-color pair, with equal 0.5 column weights.
fireControlPanel.setOpaque(false);

JLabel fireLabel = new JLabel("Flame Color:");
fireLabel.setForeground(Color.WHITE);
fireLabel.setHorizontalAlignment(SwingConstants.CENTER);

JButton fireColorButton = new JButton("Color");
fireColorButton.setBackground(new Color(255, 180, 0));
fireColorButton.setPreferredSize(new Dimension(80, 25));

JLabel hotnessLabel = new JLabel("Hotness:");
hotnessLabel.setForeground(Color.WHITE);
hotnessLabel.setHorizontalAlignment(SwingConstants.CENTER);

// Hotness 0–100, default 50, sent as value / 100, so 50 gives 0.5.
JSlider hotnessSlider = new JSlider(JSlider.HORIZONTAL, 0, 100, 50);
hotnessSlider.setOpaque(false);
hotnessSlider.setPreferredSize(new Dimension(DEFAULT_SLIDER_WIDTH, DEFAULT_SLIDER_HEIGHT));

 // Add Note Color options
 JLabel fireNoteRandomLabel = new JLabel("Random Note Color:");
 fireNoteRandomLabel.setForeground(Color.WHITE);
 fireNoteRandomLabel.setHorizontalAlignment(SwingConstants.CENTER);
 
 JCheckBox fireNoteRandomCheckbox = new JCheckBox();
 fireNoteRandomCheckbox.setOpaque(false);
 fireNoteRandomCheckbox.setForeground(Color.WHITE);
 fireNoteRandomCheckbox.setFocusPainted(false);
 fireNoteRandomCheckbox.setHorizontalAlignment(SwingConstants.CENTER);
 fireNoteRandomCheckbox.setSelected(false); // Default unchecked

 JLabel fireNoteCustomLabel = new JLabel("Custom Note Color:");
 fireNoteCustomLabel.setForeground(Color.WHITE);
 fireNoteCustomLabel.setHorizontalAlignment(SwingConstants.CENTER);
 
 JCheckBox fireNoteCustomCheckbox = new JCheckBox();
 fireNoteCustomCheckbox.setOpaque(false);
 fireNoteCustomCheckbox.setForeground(Color.WHITE);
 fireNoteCustomCheckbox.setFocusPainted(false);
 fireNoteCustomCheckbox.setHorizontalAlignment(SwingConstants.CENTER);
 fireNoteCustomCheckbox.setSelected(true); // Default checked

 JPanel fireNoteColorButtonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
 fireNoteColorButtonPanel.setBackground(BACKGROUND_COLOR);
 JButton fireNoteColorButton = new JButton("Note Color");
 fireNoteColorButton.setBackground(Color.WHITE);
 fireNoteColorButton.setForeground(Color.BLACK);
 fireNoteColorButton.setFocusPainted(false);
 fireNoteColorButton.setBorderPainted(false);
 fireNoteColorButton.setPreferredSize(new Dimension(110, 35));
 fireNoteColorButtonPanel.add(fireNoteColorButton);
 fireNoteColorButtonPanel.setPreferredSize(new Dimension(200, 45));
 fireNoteColorButtonPanel.setMinimumSize(new Dimension(200, 45));
 fireNoteColorButtonPanel.setMaximumSize(new Dimension(200, 45));
 fireNoteColorButton.setVisible(fireNoteCustomCheckbox.isSelected());

 // Add components
gbc.insets = new Insets(5, 5, 5, 5);
gbc.anchor = GridBagConstraints.WEST;

// First row: Flame Color and Color Button
gbc.gridx = 0;
gbc.gridy = 0;
gbc.anchor = GridBagConstraints.CENTER;
gbc.weightx = 0.5;  // Equal space distribution
fireControlPanel.add(fireLabel, gbc);

gbc.gridx = 1;
gbc.anchor = GridBagConstraints.CENTER;
gbc.weightx = 0.5;  // Equal space distribution
fireControlPanel.add(fireColorButton, gbc);

// Second row: Hotness and Slider
gbc.gridx = 0;
gbc.gridy = 1;
gbc.anchor = GridBagConstraints.CENTER;
gbc.weightx = 0.5;  // Equal space distribution
fireControlPanel.add(hotnessLabel, gbc);

gbc.gridx = 1;
gbc.anchor = GridBagConstraints.CENTER;
gbc.weightx = 0.5;  // Equal space distribution
gbc.fill = GridBagConstraints.NONE;  // Don't stretch the slider
fireControlPanel.add(hotnessSlider, gbc);

// Third row: Random Note Color options with perfect centering
gbc.gridx = 0;
gbc.gridy = 2;
gbc.fill = GridBagConstraints.NONE;  // Reset fill to default
gbc.anchor = GridBagConstraints.CENTER;  // Always center
gbc.weightx = 0.5;  // Equal space distribution
fireControlPanel.add(fireNoteRandomLabel, gbc);

gbc.gridx = 1;
gbc.weightx = 0.5;  // Equal space distribution
fireControlPanel.add(fireNoteRandomCheckbox, gbc);

// Fourth row: Custom Note Color options
gbc.gridx = 0;
gbc.gridy = 3;
gbc.fill = GridBagConstraints.NONE;  // Reset fill to default
gbc.anchor = GridBagConstraints.CENTER;  // Always center
gbc.weightx = 0.5;  // Equal space distribution
fireControlPanel.add(fireNoteCustomLabel, gbc);

gbc.gridx = 1;
gbc.weightx = 0.5;  // Equal space distribution
fireControlPanel.add(fireNoteCustomCheckbox, gbc);

// Fifth row: Note Color Button
gbc.gridwidth = 1;
gbc.gridx = 1;
gbc.gridy = 4;
gbc.fill = GridBagConstraints.NONE;
gbc.anchor = GridBagConstraints.CENTER;
gbc.insets = new Insets(2, 5, 2, 5);
fireControlPanel.add(fireNoteColorButtonPanel, gbc);


// Action listeners
fireColorButton.addActionListener(e -> {
    // The chooser starts from the controller's fire color. The mode restarts only while FIRE is
    // current; otherwise the color is just stored.
    Color newColor = JColorChooser.showDialog(frame, "Choose Fire Color", controller.getFireColor());
    if (newColor != null) {
        fireColorButton.setBackground(newColor);
        controller.setFireColor(newColor);
        if (controller.getCurrentMode().equals("FIRE")) {
            controller.setMode(null);
                controller.setMode("FIRE");
        }
    }
});

// Every step restarts FIRE while it is active, unlike the cards that wait for the drag to end.
hotnessSlider.addChangeListener(e -> {
    float hotness = hotnessSlider.getValue() / 100f;
    controller.setFireHotness(hotness);
    if (controller.getCurrentMode().equals("FIRE")) {
        controller.setMode(null);
            controller.setMode("FIRE");
    }
});

// Default to the custom note color
controller.setFireRandomNoteColor(false);
// Sent when the card is built, so fire has the white custom note color before its card is ever
// opened.
controller.setFireNoteColor(fireNoteColorButton.getBackground());

fireNoteRandomCheckbox.addActionListener(e -> {
    boolean isRandom = fireNoteRandomCheckbox.isSelected();
    if (isRandom) {
        if (fireNoteCustomCheckbox.isSelected()) {
            fireNoteCustomCheckbox.setSelected(false);
        }
        fireNoteColorButton.setVisible(false);
        controller.setFireRandomNoteColor(true);
    } else {
        if (!fireNoteCustomCheckbox.isSelected()) {
            fireNoteCustomCheckbox.setSelected(true);
        }
        fireNoteColorButton.setVisible(true);
        controller.setFireRandomNoteColor(false);
        controller.setFireNoteColor(fireNoteColorButton.getBackground());
    }
    controller.setMode("FIRE");
});

fireNoteCustomCheckbox.addActionListener(e -> {
    boolean isCustom = fireNoteCustomCheckbox.isSelected();
    if (isCustom) {
        if (fireNoteRandomCheckbox.isSelected()) {
            fireNoteRandomCheckbox.setSelected(false);
        }
        fireNoteColorButton.setVisible(true);
        controller.setFireRandomNoteColor(false);
        controller.setFireNoteColor(fireNoteColorButton.getBackground());
    } else {
        if (!fireNoteRandomCheckbox.isSelected()) {
            fireNoteRandomCheckbox.setSelected(true);
        }
        fireNoteColorButton.setVisible(false);
        controller.setFireRandomNoteColor(true);
    }
    controller.setMode("FIRE");
});

fireNoteColorButton.addActionListener(e -> {
    Color newColor = JColorChooser.showDialog(frame, "Choose Fire Note Color", fireNoteColorButton.getBackground());
    if (newColor != null) {
        if (!fireNoteCustomCheckbox.isSelected()) {
            fireNoteCustomCheckbox.setSelected(true);
        }
        if (fireNoteRandomCheckbox.isSelected()) {
            fireNoteRandomCheckbox.setSelected(false);
        }
        fireNoteColorButton.setBackground(newColor);
        fireNoteColorButton.setVisible(true);
        controller.setFireRandomNoteColor(false);
        controller.setFireNoteColor(newColor);
        controller.setMode("FIRE");
    }
});



// Add to card layout
animationControlPanels.put("FIRE", fireControlPanel);
animationControlsContainer.add(fireControlPanel, "FIRE");



// Star Wars card: a brightness slider on the shared 0–50 scale and the note-color pair.
JPanel starwarsControlPanel = new JPanel(new GridBagLayout());
starwarsControlPanel.setOpaque(true);
starwarsControlPanel.setBackground(BACKGROUND_COLOR);

JLabel starwarsBrightnessLabel = new JLabel("Brightness:");
starwarsBrightnessLabel.setForeground(Color.WHITE);
JSlider starwarsBrightnessSlider = new JSlider(JSlider.HORIZONTAL, 0, 50, 25);
starwarsBrightnessSlider.setOpaque(false);
starwarsBrightnessSlider.setForeground(Color.WHITE);
starwarsBrightnessSlider.setPreferredSize(new Dimension(DEFAULT_SLIDER_WIDTH, DEFAULT_SLIDER_HEIGHT));

// Add components
gbc.gridx = 0;
gbc.gridy = 0;
gbc.insets = new Insets(5, 5, 5, 5);

gbc.weightx = 0;
gbc.fill = GridBagConstraints.NONE;
starwarsControlPanel.add(starwarsBrightnessLabel, gbc);

gbc.gridx = 1;
gbc.fill= GridBagConstraints.NONE;
gbc.weightx = 0;
starwarsControlPanel.add(starwarsBrightnessSlider, gbc);


starwarsBrightnessSlider.addChangeListener(e -> {
    int sliderValue = starwarsBrightnessSlider.getValue();
    controller.setBrightness(sliderValue);
});




JLabel starwarsNoteRandomLabel = new JLabel("Random Note Color:");
starwarsNoteRandomLabel.setForeground(Color.WHITE);
starwarsNoteRandomLabel.setHorizontalAlignment(SwingConstants.CENTER); // Center the text

JCheckBox starwarsNoteRandomCheckbox = new JCheckBox();
starwarsNoteRandomCheckbox.setOpaque(false);
starwarsNoteRandomCheckbox.setForeground(Color.WHITE);
starwarsNoteRandomCheckbox.setFocusPainted(false);
starwarsNoteRandomCheckbox.setHorizontalAlignment(SwingConstants.CENTER); // Center the checkbox
starwarsNoteRandomCheckbox.setSelected(false);

JLabel starwarsNoteCustomLabel = new JLabel("Custom Note Color:");
starwarsNoteCustomLabel.setForeground(Color.WHITE);
starwarsNoteCustomLabel.setHorizontalAlignment(SwingConstants.CENTER); // Center the text
JCheckBox starwarsNoteCustomCheckbox = new JCheckBox();
starwarsNoteCustomCheckbox.setOpaque(false);
starwarsNoteCustomCheckbox.setForeground(Color.WHITE);
starwarsNoteCustomCheckbox.setFocusPainted(false);
starwarsNoteCustomCheckbox.setHorizontalAlignment(SwingConstants.CENTER); // Center the checkbox
starwarsNoteCustomCheckbox.setSelected(true); // Default to custom

JPanel starwarsNoteColorButtonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
starwarsNoteColorButtonPanel.setBackground(BACKGROUND_COLOR);
JButton starwarsNoteColorButton = new JButton("Note Color");
starwarsNoteColorButton.setBackground(Color.WHITE);
starwarsNoteColorButton.setForeground(Color.BLACK);
starwarsNoteColorButton.setFocusPainted(false);
starwarsNoteColorButton.setBorderPainted(false);
starwarsNoteColorButton.setPreferredSize(new Dimension(110, 35));
starwarsNoteColorButton.setVisible(starwarsNoteCustomCheckbox.isSelected()); // Set initial visibility


// Wrap in JPanel for border size and centering
starwarsNoteColorButtonPanel.add(starwarsNoteColorButton);
starwarsNoteColorButtonPanel.setPreferredSize(new Dimension(200, 45));
starwarsNoteColorButtonPanel.setMinimumSize(new Dimension(200, 45));
starwarsNoteColorButtonPanel.setMaximumSize(new Dimension(200, 45));

gbc.gridx = 0; gbc.gridy = 1; // Shift down
gbc.insets = new Insets(2, 5, 2, 5);
gbc.weightx = 0.5;
gbc.fill = GridBagConstraints.NONE;
gbc.anchor = GridBagConstraints.CENTER; // Center the labels
starwarsControlPanel.add(starwarsNoteRandomLabel, gbc);
gbc.gridx = 1;
starwarsControlPanel.add(starwarsNoteRandomCheckbox, gbc);

gbc.gridx = 0; gbc.gridy = 2; // Shift down
starwarsControlPanel.add(starwarsNoteCustomLabel, gbc);
gbc.gridx = 1;
starwarsControlPanel.add(starwarsNoteCustomCheckbox, gbc);

gbc.gridx = 1; gbc.gridy = 3; // Shift down
gbc.gridwidth = 1;
starwarsControlPanel.add(starwarsNoteColorButtonPanel, gbc);

// Add listeners for note color components
starwarsNoteRandomCheckbox.addActionListener(e -> {
    boolean isRandom = starwarsNoteRandomCheckbox.isSelected();
    if (isRandom) {
        if (starwarsNoteCustomCheckbox.isSelected()) {
            starwarsNoteCustomCheckbox.setSelected(false);
        }
        starwarsNoteColorButton.setVisible(false);
        controller.setStarwarsRandomNoteColor(true);
    } else {
        if (!starwarsNoteCustomCheckbox.isSelected()) {
            starwarsNoteCustomCheckbox.setSelected(true);
        }
        starwarsNoteColorButton.setVisible(true);
        controller.setStarwarsRandomNoteColor(false);
        controller.setStarwarsNoteColor(starwarsNoteColorButton.getBackground());
    }
    controller.setMode("STARWARS");
});

starwarsNoteCustomCheckbox.addActionListener(e -> {
    boolean isCustom = starwarsNoteCustomCheckbox.isSelected();
    if (isCustom) {
        if (starwarsNoteRandomCheckbox.isSelected()) {
            starwarsNoteRandomCheckbox.setSelected(false);
        }
        starwarsNoteColorButton.setVisible(true);
        controller.setStarwarsRandomNoteColor(false);
        controller.setStarwarsNoteColor(starwarsNoteColorButton.getBackground());
    } else {
        if (!starwarsNoteRandomCheckbox.isSelected()) {
            starwarsNoteRandomCheckbox.setSelected(true);
        }
        starwarsNoteColorButton.setVisible(false);
        controller.setStarwarsRandomNoteColor(true);
    }
    controller.setMode("STARWARS");
});

starwarsNoteColorButton.addActionListener(e -> {
    Color newColor = JColorChooser.showDialog(frame, "Choose Star Wars Note Color", starwarsNoteColorButton.getBackground());
    if (newColor != null) {
        starwarsNoteColorButton.setBackground(newColor);
        if (!starwarsNoteCustomCheckbox.isSelected()) {
            starwarsNoteCustomCheckbox.setSelected(true);
        }
        if (starwarsNoteRandomCheckbox.isSelected()) {
            starwarsNoteRandomCheckbox.setSelected(false);
        }
        starwarsNoteColorButton.setVisible(true);
        controller.setStarwarsRandomNoteColor(false);
        controller.setStarwarsNoteColor(newColor);
        controller.setMode("STARWARS");
    }
});

// Add to card layout
animationControlPanels.put("STARWARS", starwarsControlPanel);
animationControlsContainer.add(starwarsControlPanel, "STARWARS");

// Update starwarsMode listener
starwarsMode.addActionListener(e -> {
    // Resets note options and this card's brightness slider to 25 on every selection; moving the
    // slider fires its listener as well.
    controller.setMode("STARWARS");
    showAnimationControls("STARWARS");
    // Initialize note options defaults
    starwarsNoteRandomCheckbox.setSelected(false);
    starwarsNoteCustomCheckbox.setSelected(true);
    controller.setStarwarsRandomNoteColor(false);
    controller.setStarwarsNoteColor(starwarsNoteColorButton.getBackground());
    starwarsNoteColorButton.setVisible(true);
     // Reset brightness to default
     starwarsBrightnessSlider.setValue(DEFAULT_BRIGHTNESS); // Reset slider to default 50%
     controller.setBrightness(DEFAULT_BRIGHTNESS); 
});



// Heartbeat card: wave and background colors, intensity, speed and the note-color pair.
JPanel heartbeatControlPanel = new JPanel(new GridBagLayout());
heartbeatControlPanel.setOpaque(true);
heartbeatControlPanel.setBackground(BACKGROUND_COLOR);

JLabel heartspeedLabel = new JLabel("Speed:");
heartspeedLabel.setForeground(Color.WHITE);
JSlider heartspeedSlider = new JSlider(JSlider.HORIZONTAL, 0, 100, 50);
heartspeedSlider.setOpaque(false);
heartspeedSlider.setForeground(Color.WHITE);
heartspeedSlider.setPreferredSize(new Dimension(DEFAULT_SLIDER_WIDTH, DEFAULT_SLIDER_HEIGHT));

JLabel intensityLabel = new JLabel("Intensity:");
intensityLabel.setForeground(Color.WHITE);
// Intensity 0–100, default 100, sent as value / 100.
JSlider intensitySlider = new JSlider(JSlider.HORIZONTAL, 0, 100, 100);
intensitySlider.setOpaque(false);
intensitySlider.setForeground(Color.WHITE);
intensitySlider.setPreferredSize(new Dimension(DEFAULT_SLIDER_WIDTH, DEFAULT_SLIDER_HEIGHT));

JButton waveColorButton = new JButton("Wave Color");
waveColorButton.setBackground(Color.RED);

// Keeps the look-and-feel background until a color is chosen.
JButton bgColorButton = new JButton("Background");


gbc.gridx = 0;gbc.gridy = 0; gbc.insets = new Insets(5, 5, 5, 5);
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

// Third row - Speed
gbc.gridx = 0; gbc.gridy = 2;
heartbeatControlPanel.add(heartspeedLabel, gbc);
gbc.gridx = 1; gbc.weightx = 0;
gbc.anchor = GridBagConstraints.CENTER;
gbc.fill = GridBagConstraints.NONE;
heartbeatControlPanel.add(heartspeedSlider, gbc);


// Heartbeat note color components
JLabel heartNoteRandomLabel = new JLabel("Random Note Color:");
heartNoteRandomLabel.setForeground(Color.WHITE);
heartNoteRandomLabel.setHorizontalAlignment(SwingConstants.CENTER);

JCheckBox heartNoteRandomCheckbox = new JCheckBox();
heartNoteRandomCheckbox.setOpaque(false);
heartNoteRandomCheckbox.setForeground(Color.WHITE);
heartNoteRandomCheckbox.setFocusPainted(false);
heartNoteRandomCheckbox.setHorizontalAlignment(SwingConstants.CENTER);
heartNoteRandomCheckbox.setSelected(false);

JLabel heartNoteCustomLabel = new JLabel("Custom Note Color:");
heartNoteCustomLabel.setForeground(Color.WHITE);
heartNoteCustomLabel.setHorizontalAlignment(SwingConstants.CENTER);

JCheckBox heartNoteCustomCheckbox = new JCheckBox();
heartNoteCustomCheckbox.setOpaque(false);
heartNoteCustomCheckbox.setForeground(Color.WHITE);
heartNoteCustomCheckbox.setFocusPainted(false);
heartNoteCustomCheckbox.setHorizontalAlignment(SwingConstants.CENTER);
heartNoteCustomCheckbox.setSelected(true); // Default to custom

JPanel heartNoteColorButtonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
heartNoteColorButtonPanel.setBackground(BACKGROUND_COLOR);
JButton heartNoteColorButton = new JButton("Note Color");
heartNoteColorButton.setBackground(Color.WHITE);
heartNoteColorButton.setForeground(Color.BLACK);
heartNoteColorButton.setFocusPainted(false);
heartNoteColorButton.setBorderPainted(false);
heartNoteColorButton.setPreferredSize(new Dimension(110, 35));
heartNoteColorButtonPanel.setPreferredSize(new Dimension(200, 45));
heartNoteColorButtonPanel.setMinimumSize(new Dimension(200, 45));
heartNoteColorButtonPanel.setMaximumSize(new Dimension(200, 45));
heartNoteColorButton.setVisible(heartNoteCustomCheckbox.isSelected());
heartNoteColorButtonPanel.add(heartNoteColorButton);

// Add components with padding
gbc.gridx = 0; gbc.gridy = 3;
gbc.insets = new Insets(2, 5, 2, 5);
gbc.weightx = 0.5;
gbc.fill = GridBagConstraints.NONE;
gbc.anchor = GridBagConstraints.CENTER;
heartbeatControlPanel.add(heartNoteRandomLabel, gbc);
gbc.gridx = 1;
heartbeatControlPanel.add(heartNoteRandomCheckbox, gbc);

gbc.gridx = 0; gbc.gridy = 4;
heartbeatControlPanel.add(heartNoteCustomLabel, gbc);
gbc.gridx = 1;
heartbeatControlPanel.add(heartNoteCustomCheckbox, gbc);

gbc.gridwidth = 1;
gbc.gridx = 1; gbc.gridy = 5;
gbc.fill = GridBagConstraints.NONE;
gbc.anchor = GridBagConstraints.CENTER;
heartbeatControlPanel.add(heartNoteColorButtonPanel, gbc);

// Add listeners
heartspeedSlider.addChangeListener(e -> {
    // Maps 0–100 to 1.0–6.0: 0 → 1.0, 50 → 3.5, 100 → 6.0.
    float speed = 1.0f + (heartspeedSlider.getValue() / 20f); // Scale 1.0-6.0
    controller.setHeartbeatSpeed(speed);
});

intensitySlider.addChangeListener(e -> {
    float intensity = intensitySlider.getValue() / 100f;
    controller.setHeartbeatIntensity(intensity);
});

waveColorButton.addActionListener(e -> {
    // The chooser opens at red every time rather than at the current wave color; the background
    // chooser likewise opens at dark gray.
    Color newColor = JColorChooser.showDialog(frame, "Choose Wave Color", Color.RED);
    if (newColor != null) {
        controller.setHeartbeatColor(newColor);
        waveColorButton.setBackground(newColor);
    }
});

bgColorButton.addActionListener(e -> {
    Color newColor = JColorChooser.showDialog(frame, "Choose Background Color", Color.DARK_GRAY);
    if (newColor != null) {
        controller.setHeartbeatBackground(newColor);
        bgColorButton.setBackground(newColor);
    }
});

heartNoteRandomCheckbox.addActionListener(e -> {
    boolean isRandom = heartNoteRandomCheckbox.isSelected();
    if (isRandom) {
        if (heartNoteCustomCheckbox.isSelected()) {
            heartNoteCustomCheckbox.setSelected(false);
        }
        heartNoteColorButton.setVisible(false);
        controller.setHeartbeatRandomNoteColor(true);
    } else {
        if (!heartNoteCustomCheckbox.isSelected()) {
            heartNoteCustomCheckbox.setSelected(true);
        }
        heartNoteColorButton.setVisible(true);
        controller.setHeartbeatRandomNoteColor(false);
        controller.setHeartbeatNoteColor(heartNoteColorButton.getBackground());
    }
    controller.setMode("HEARTBEAT");
});

heartNoteCustomCheckbox.addActionListener(e -> {
    boolean isCustom = heartNoteCustomCheckbox.isSelected();
    if (isCustom) {
        if (heartNoteRandomCheckbox.isSelected()) {
            heartNoteRandomCheckbox.setSelected(false);
        }
        heartNoteColorButton.setVisible(true);
        controller.setHeartbeatRandomNoteColor(false);
        controller.setHeartbeatNoteColor(heartNoteColorButton.getBackground());
    } else {
        if (!heartNoteRandomCheckbox.isSelected()) {
            heartNoteRandomCheckbox.setSelected(true);
        }
        heartNoteColorButton.setVisible(false);
        controller.setHeartbeatRandomNoteColor(true);
    }
    controller.setMode("HEARTBEAT");
});

heartNoteColorButton.addActionListener(e -> {
    Color newColor = JColorChooser.showDialog(frame, "Choose Heartbeat Note Color", heartNoteColorButton.getBackground());
    if (newColor != null) {
        heartNoteColorButton.setBackground(newColor);
        if (!heartNoteCustomCheckbox.isSelected()) {
            heartNoteCustomCheckbox.setSelected(true);
        }
        if (heartNoteRandomCheckbox.isSelected()) {
            heartNoteRandomCheckbox.setSelected(false);
        }
        heartNoteColorButton.setVisible(true);
        controller.setHeartbeatRandomNoteColor(false);
        controller.setHeartbeatNoteColor(newColor);
        controller.setMode("HEARTBEAT");
    }
});

animationControlPanels.put("HEARTBEAT", heartbeatControlPanel);
animationControlsContainer.add(heartbeatControlPanel, "HEARTBEAT");

// Add menu item listener
heartbeatMode.addActionListener(e -> {
    // Starts HEARTBEAT, shows its card and resets the note options and main brightness.
    controller.setMode("HEARTBEAT");
    showAnimationControls("HEARTBEAT");
    animationControlsContainer.revalidate();
    animationControlsContainer.repaint();
    // Initialize note options defaults
    heartNoteRandomCheckbox.setSelected(false);
    heartNoteCustomCheckbox.setSelected(true);
    controller.setHeartbeatRandomNoteColor(false);
    controller.setHeartbeatNoteColor(heartNoteColorButton.getBackground());
    heartNoteColorButton.setVisible(true);
     // Reset brightness to default
     brightnessSlider.setValue(DEFAULT_BRIGHTNESS); // Reset slider to default 50%
     controller.setBrightness(DEFAULT_BRIGHTNESS); 
});



// Coral card: one color, brightness and the note-color pair.
JPanel coralControlPanel = new JPanel(new GridBagLayout());
coralControlPanel.setOpaque(true);
coralControlPanel.setBackground(BACKGROUND_COLOR);

JButton coralColorButton = new JButton("Color");
// Coral green (50, 255, 50) by default; the controller receives a coral color only when the user
// picks one.
coralColorButton.setBackground(new Color(50, 255, 50));
coralColorButton.setFocusPainted(false);
coralColorButton.setBorderPainted(false);

JSlider coralBrightnessSlider = new JSlider(JSlider.HORIZONTAL, 0, 50, 25);
coralBrightnessSlider.setOpaque(false);
coralBrightnessSlider.setForeground(Color.WHITE);
coralBrightnessSlider.setPreferredSize(new Dimension(DEFAULT_SLIDER_WIDTH, DEFAULT_SLIDER_HEIGHT));

// Coral mode note color components
JLabel coralNoteRandomLabel = new JLabel("Random Note Color:");
coralNoteRandomLabel.setForeground(Color.WHITE);
coralNoteRandomLabel.setHorizontalAlignment(SwingConstants.CENTER);

JCheckBox coralNoteRandomCheckbox = new JCheckBox();
coralNoteRandomCheckbox.setOpaque(false);
coralNoteRandomCheckbox.setForeground(Color.WHITE);
coralNoteRandomCheckbox.setFocusPainted(false);
coralNoteRandomCheckbox.setHorizontalAlignment(SwingConstants.CENTER);
coralNoteRandomCheckbox.setSelected(false);

JLabel coralNoteCustomLabel = new JLabel("Custom Note Color:");
coralNoteCustomLabel.setForeground(Color.WHITE);
coralNoteCustomLabel.setHorizontalAlignment(SwingConstants.CENTER);

JCheckBox coralNoteCustomCheckbox = new JCheckBox();
coralNoteCustomCheckbox.setOpaque(false);
coralNoteCustomCheckbox.setForeground(Color.WHITE);
coralNoteCustomCheckbox.setFocusPainted(false);
coralNoteCustomCheckbox.setHorizontalAlignment(SwingConstants.CENTER);
coralNoteCustomCheckbox.setSelected(true); // Default to custom

JPanel coralNoteColorButtonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
coralNoteColorButtonPanel.setBackground(BACKGROUND_COLOR);
JButton coralNoteColorButton = new JButton("Note Color");
coralNoteColorButton.setBackground(Color.WHITE);
coralNoteColorButton.setForeground(Color.BLACK);
coralNoteColorButton.setFocusPainted(false);
coralNoteColorButton.setBorderPainted(false);
coralNoteColorButton.setPreferredSize(new Dimension(110, 35));
coralNoteColorButtonPanel.add(coralNoteColorButton);
coralNoteColorButtonPanel.setPreferredSize(new Dimension(200, 45));
coralNoteColorButtonPanel.setMinimumSize(new Dimension(200, 45));
coralNoteColorButtonPanel.setMaximumSize(new Dimension(200, 45));
coralNoteColorButton.setVisible(coralNoteCustomCheckbox.isSelected());

// Add components to panel
gbc.gridx = 0;gbc.gridy = 0;
gbc.insets = new Insets(5, 5, 5, 5);
gbc.weightx = 0;
gbc.fill = GridBagConstraints.NONE;
coralControlPanel.add(coralColorButton, gbc);

gbc.gridx = 1;
gbc.weightx = 0;
gbc.anchor = GridBagConstraints.CENTER;
gbc.fill = GridBagConstraints.NONE;
coralControlPanel.add(coralBrightnessSlider, gbc);

// Add components with padding
gbc.gridx = 0; gbc.gridy = 1;
gbc.fill = GridBagConstraints.NONE;
gbc.weightx = 0.5;
gbc.anchor = GridBagConstraints.CENTER;
gbc.insets = new Insets(2, 5, 2, 5);
coralControlPanel.add(coralNoteRandomLabel, gbc);

gbc.gridx = 1; gbc.gridy = 1;
coralControlPanel.add(coralNoteRandomCheckbox, gbc);

gbc.gridx = 0; gbc.gridy = 2;
coralControlPanel.add(coralNoteCustomLabel, gbc);
gbc.gridx = 1; gbc.gridy = 2;
coralControlPanel.add(coralNoteCustomCheckbox, gbc);

gbc.gridwidth = 1; 
gbc.gridx = 1; gbc.gridy = 3;
gbc.fill = GridBagConstraints.NONE;
gbc.weightx = 0;
gbc.anchor = GridBagConstraints.CENTER;
coralControlPanel.add(coralNoteColorButtonPanel, gbc);

// Action listeners
coralColorButton.addActionListener(e -> {
    Color newColor = JColorChooser.showDialog(frame, "Choose Coral Color", coralColorButton.getBackground());
    if (newColor != null) {
        controller.setCoralColor(newColor);
        coralColorButton.setBackground(newColor);
        controller.setMode(null);
        controller.setMode("CORAL");
    }
});

// Drives the shared brightness on every step and restarts CORAL once the drag ends.
coralBrightnessSlider.addChangeListener(e -> {
    int sliderValue = coralBrightnessSlider.getValue();
    controller.setBrightness(sliderValue);
    if (!coralBrightnessSlider.getValueIsAdjusting()) {
        controller.setMode(null);
        controller.setMode("CORAL");
    }
});

coralNoteColorButton.addActionListener(e -> {
    Color newColor = JColorChooser.showDialog(frame, "Choose Coral Note Color", coralNoteColorButton.getBackground());
    if (newColor != null) {
        if (!coralNoteCustomCheckbox.isSelected()) {
            coralNoteCustomCheckbox.setSelected(true);
        }
        if (coralNoteRandomCheckbox.isSelected()) {
            coralNoteRandomCheckbox.setSelected(false);
        }
        coralNoteColorButton.setBackground(newColor);
        coralNoteColorButton.setVisible(true);
        controller.setCoralRandomNoteColor(false);
        controller.setCoralNoteColor(newColor);
        controller.setMode("CORAL");
    }
});

coralNoteRandomCheckbox.addActionListener(e -> {
    boolean isRandom = coralNoteRandomCheckbox.isSelected();
    if (isRandom) {
        if (coralNoteCustomCheckbox.isSelected()) {
            coralNoteCustomCheckbox.setSelected(false);
        }
        coralNoteColorButton.setVisible(false);
        controller.setCoralRandomNoteColor(true);
    } else {
        if (!coralNoteCustomCheckbox.isSelected()) {
            coralNoteCustomCheckbox.setSelected(true);
        }
        coralNoteColorButton.setVisible(true);
        controller.setCoralRandomNoteColor(false);
        controller.setCoralNoteColor(coralNoteColorButton.getBackground());
    }
    controller.setMode("CORAL");
});

coralNoteCustomCheckbox.addActionListener(e -> {
    boolean isCustom = coralNoteCustomCheckbox.isSelected();
    if (isCustom) {
        if (coralNoteRandomCheckbox.isSelected()) {
            coralNoteRandomCheckbox.setSelected(false);
        }
        coralNoteColorButton.setVisible(true);
        controller.setCoralRandomNoteColor(false);
        controller.setCoralNoteColor(coralNoteColorButton.getBackground());
    } else {
        if (!coralNoteRandomCheckbox.isSelected()) {
            coralNoteRandomCheckbox.setSelected(true);
        }
        coralNoteColorButton.setVisible(false);
        controller.setCoralRandomNoteColor(true);
    }
    controller.setMode("CORAL");
});

animationControlPanels.put("CORAL", coralControlPanel);
animationControlsContainer.add(coralControlPanel, "CORAL");

// Only resets the note options. The mode itself is started by the coralMode listener in
// createAnimationsPanel.
coralMode.addActionListener(e -> {
    // Initialize note options defaults
    coralNoteRandomCheckbox.setSelected(false);
    coralNoteCustomCheckbox.setSelected(true);
    controller.setCoralRandomNoteColor(false);
    controller.setCoralNoteColor(coralNoteColorButton.getBackground());
    coralNoteColorButton.setVisible(true);
});

// Color wipe control panel
JPanel colorWipeControlPanel = new JPanel(new GridBagLayout());
// Color wipe card, reached only from the Animations combo box because no menu item exists for it:
// color, random wipes, reverse, brightness and note colors.
colorWipeControlPanel.setOpaque(true);
colorWipeControlPanel.setBackground(BACKGROUND_COLOR);

// Color wipe button
JButton colorWipeColorButton = new JButton("Color");
colorWipeColorButton.setBackground(Color.BLUE);
colorWipeColorButton.setForeground(Color.WHITE);
colorWipeColorButton.setFocusPainted(false);
colorWipeColorButton.setBorderPainted(false);

// UI Components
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
// 0–50, default 25. The raw value goes to the shared brightness and value / 125 to the wipe, so 50
// gives 0.4.
JSlider wipeBrightnessSlider = new JSlider(0, 50, 25);
wipeBrightnessSlider.setOpaque(false);
wipeBrightnessSlider.setPreferredSize(new Dimension(DEFAULT_SLIDER_WIDTH, DEFAULT_SLIDER_HEIGHT));

// Add Note Color options
JLabel colorWipeNoteRandomLabel = new JLabel("Random Note Color:");
colorWipeNoteRandomLabel.setForeground(Color.WHITE);
colorWipeNoteRandomLabel.setHorizontalAlignment(SwingConstants.CENTER);

JCheckBox colorWipeNoteRandomCheckbox = new JCheckBox();
colorWipeNoteRandomCheckbox.setOpaque(false);
colorWipeNoteRandomCheckbox.setForeground(Color.WHITE);
colorWipeNoteRandomCheckbox.setFocusPainted(false);
colorWipeNoteRandomCheckbox.setHorizontalAlignment(SwingConstants.CENTER);
colorWipeNoteRandomCheckbox.setSelected(false);

JLabel colorWipeNoteCustomLabel = new JLabel("Custom Note Color:");
colorWipeNoteCustomLabel.setForeground(Color.WHITE);
colorWipeNoteCustomLabel.setHorizontalAlignment(SwingConstants.CENTER);

JCheckBox colorWipeNoteCustomCheckbox = new JCheckBox();
colorWipeNoteCustomCheckbox.setOpaque(false);
colorWipeNoteCustomCheckbox.setForeground(Color.WHITE);
colorWipeNoteCustomCheckbox.setFocusPainted(false);
colorWipeNoteCustomCheckbox.setHorizontalAlignment(SwingConstants.CENTER);
colorWipeNoteCustomCheckbox.setSelected(true);

JPanel colorWipeNoteColorButtonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
colorWipeNoteColorButtonPanel.setBackground(BACKGROUND_COLOR);
JButton colorWipeNoteColorButton = new JButton("Note Color");
colorWipeNoteColorButton.setBackground(Color.WHITE);
colorWipeNoteColorButton.setForeground(Color.BLACK);
colorWipeNoteColorButton.setFocusPainted(false);
colorWipeNoteColorButton.setBorderPainted(false);
colorWipeNoteColorButton.setPreferredSize(new Dimension(110, 35));
colorWipeNoteColorButtonPanel.add(colorWipeNoteColorButton);
colorWipeNoteColorButtonPanel.setPreferredSize(new Dimension(200, 45));
colorWipeNoteColorButtonPanel.setMinimumSize(new Dimension(200, 45));
colorWipeNoteColorButtonPanel.setMaximumSize(new Dimension(200, 45));
colorWipeNoteColorButton.setVisible(colorWipeNoteCustomCheckbox.isSelected());

// Add components
gbc.gridx = 0; gbc.gridy = 0;
// These rows inherit the constraints left by the coral card: insets of 2 and 5, zero weight and
// centered.
colorWipeControlPanel.add(colorWipeLabel, gbc);
gbc.gridx = 1;
colorWipeControlPanel.add(colorWipeColorButton, gbc);

gbc.gridx = 0; gbc.gridy = 1;
colorWipeControlPanel.add(randomWipeLabel, gbc);
gbc.gridx = 1;
colorWipeControlPanel.add(randomWipeCheckbox, gbc);

gbc.gridx = 0; gbc.gridy = 2;
colorWipeControlPanel.add(reverseWipeLabel, gbc);
gbc.gridx = 1;
colorWipeControlPanel.add(reverseWipeCheckbox, gbc);

gbc.gridx = 0; gbc.gridy = 3;
colorWipeControlPanel.add(wipeBrightnessLabel, gbc);
gbc.gridx = 1;
gbc.fill = GridBagConstraints.NONE;
colorWipeControlPanel.add(wipeBrightnessSlider, gbc);

// Add note color components
gbc.gridx = 0; gbc.gridy = 4;
gbc.fill = GridBagConstraints.NONE;
gbc.weightx = 0.5;
gbc.anchor = GridBagConstraints.CENTER;
gbc.insets = new Insets(2, 5, 2, 5);
colorWipeControlPanel.add(colorWipeNoteRandomLabel, gbc);
gbc.gridx = 1;
colorWipeControlPanel.add(colorWipeNoteRandomCheckbox, gbc);

gbc.gridx = 0; gbc.gridy = 5;
colorWipeControlPanel.add(colorWipeNoteCustomLabel, gbc);
gbc.gridx = 1;
colorWipeControlPanel.add(colorWipeNoteCustomCheckbox, gbc);

gbc.gridwidth = 1;
gbc.gridx = 1; gbc.gridy = 6;
gbc.fill = GridBagConstraints.NONE;
gbc.weightx = 0;
gbc.anchor = GridBagConstraints.CENTER;
colorWipeControlPanel.add(colorWipeNoteColorButtonPanel, gbc);

// Add listeners
colorWipeColorButton.addActionListener(e -> {
    Color newColor = JColorChooser.showDialog(frame, "Choose Wipe Color", colorWipeColorButton.getBackground());
    if (newColor != null) {
        controller.setColorWipeColor(newColor);
        colorWipeColorButton.setBackground(newColor);
        // Set mode after color change to ensure it redraws with new color
        controller.setMode("COLORWIPE");
    }
});

// Each wipe setting re-sends COLORWIPE so the change takes effect at once.
randomWipeCheckbox.addActionListener(e -> {
    controller.setColorWipeRandom(randomWipeCheckbox.isSelected());
    controller.setMode("COLORWIPE");
});

reverseWipeCheckbox.addActionListener(e -> {
    controller.setColorWipeReverse(reverseWipeCheckbox.isSelected());
    controller.setMode("COLORWIPE");
});

wipeBrightnessSlider.addChangeListener(e -> {
    int sliderValue = wipeBrightnessSlider.getValue();
    controller.setBrightness(sliderValue);
    controller.setColorWipeBrightness(sliderValue / 125f); // default 25 gives the wipe's 0.2
    if (!wipeBrightnessSlider.getValueIsAdjusting()) {
        controller.setMode("COLORWIPE");
    }
});

// Note color listeners
colorWipeNoteRandomCheckbox.addActionListener(e -> {
    boolean isRandom = colorWipeNoteRandomCheckbox.isSelected();
    if (isRandom) {
        if (colorWipeNoteCustomCheckbox.isSelected()) {
            colorWipeNoteCustomCheckbox.setSelected(false);
        }
        colorWipeNoteColorButton.setVisible(false);
        controller.setColorWipeRandomNoteColor(true);
    } else {
        if (!colorWipeNoteCustomCheckbox.isSelected()) {
            colorWipeNoteCustomCheckbox.setSelected(true);
        }
        colorWipeNoteColorButton.setVisible(true);
        controller.setColorWipeRandomNoteColor(false);
        controller.setColorWipeNoteColor(colorWipeNoteColorButton.getBackground());
    }
    controller.setMode("COLORWIPE");
});

colorWipeNoteCustomCheckbox.addActionListener(e -> {
    boolean isCustom = colorWipeNoteCustomCheckbox.isSelected();
    if (isCustom) {
        if (colorWipeNoteRandomCheckbox.isSelected()) {
            colorWipeNoteRandomCheckbox.setSelected(false);
        }
        colorWipeNoteColorButton.setVisible(true);
        controller.setColorWipeRandomNoteColor(false);
        controller.setColorWipeNoteColor(colorWipeNoteColorButton.getBackground());
    } else {
        if (!colorWipeNoteRandomCheckbox.isSelected()) {
            colorWipeNoteRandomCheckbox.setSelected(true);
        }
        colorWipeNoteColorButton.setVisible(false);
        controller.setColorWipeRandomNoteColor(true);
    }
    controller.setMode("COLORWIPE");
});

colorWipeNoteColorButton.addActionListener(e -> {
    Color newColor = JColorChooser.showDialog(frame, "Choose Color Wipe Note Color", colorWipeNoteColorButton.getBackground());
    if (newColor != null) {
        colorWipeNoteColorButton.setBackground(newColor);
        if (!colorWipeNoteCustomCheckbox.isSelected()) {
            colorWipeNoteCustomCheckbox.setSelected(true);
        }
        if (colorWipeNoteRandomCheckbox.isSelected()) {
            colorWipeNoteRandomCheckbox.setSelected(false);
        }
        colorWipeNoteColorButton.setVisible(true);
        controller.setColorWipeRandomNoteColor(false);
        controller.setColorWipeNoteColor(newColor);
        controller.setMode("COLORWIPE");
    }
});

// Add to card layout
animationControlPanels.put("COLORWIPE", colorWipeControlPanel);
animationControlsContainer.add(colorWipeControlPanel, "COLORWIPE");

// Supernova Mode Control Panel
JPanel supernovaControlPanel = new JPanel(new GridBagLayout());
// Supernova card: a speed slider and the note-color pair.
supernovaControlPanel.setOpaque(true);
supernovaControlPanel.setBackground(BACKGROUND_COLOR);

JLabel supernovaSpeedLabel = new JLabel("Speed:");
supernovaSpeedLabel.setForeground(Color.WHITE);
// Range 0–60, default 22; the listener turns it into a delay only when the drag ends.
JSlider supernovaSpeedSlider = new JSlider(0, 60, 22);
supernovaSpeedSlider.setOpaque(false);
supernovaSpeedSlider.setPreferredSize(new Dimension(DEFAULT_SLIDER_WIDTH, DEFAULT_SLIDER_HEIGHT));

// Add components
gbc.gridx = 0; gbc.gridy = 0;
supernovaControlPanel.add(supernovaSpeedLabel, gbc);
gbc.gridx = 1;
supernovaControlPanel.add(supernovaSpeedSlider, gbc);

supernovaSpeedSlider.addChangeListener(e -> {
    if (!supernovaSpeedSlider.getValueIsAdjusting()) {
        controller.setSupernovaSpeed(supernovaSpeedSlider.getValue());
        controller.setMode("SUPERNOVA");
    }
    if (!supernovaSpeedSlider.getValueIsAdjusting()) {
        // Invert the slider: higher value = shorter delay
        int minDelay = 0;
        int maxDelay = 60;
        int sliderVal = supernovaSpeedSlider.getValue();
        // Inverted value: 22 gives 38, 60 gives 0 and 0 gives 60.
        int delay = maxDelay - (sliderVal - minDelay); // max slider = 0, min slider = 60
        controller.setSupernovaSpeed(delay);
        controller.setMode("SUPERNOVA");
    }
});

// Add Supernova Note Color options
JLabel supernovaNoteRandomLabel = new JLabel("Random Note Color:");
supernovaNoteRandomLabel.setForeground(Color.WHITE);
supernovaNoteRandomLabel.setHorizontalAlignment(SwingConstants.CENTER);

JCheckBox supernovaNoteRandomCheckbox = new JCheckBox();
supernovaNoteRandomCheckbox.setOpaque(false);
supernovaNoteRandomCheckbox.setForeground(Color.WHITE);
supernovaNoteRandomCheckbox.setFocusPainted(false);
supernovaNoteRandomCheckbox.setHorizontalAlignment(SwingConstants.CENTER);
supernovaNoteRandomCheckbox.setSelected(false);

JLabel supernovaNoteCustomLabel = new JLabel("Custom Note Color:");
supernovaNoteCustomLabel.setForeground(Color.WHITE);
supernovaNoteCustomLabel.setHorizontalAlignment(SwingConstants.CENTER);

JCheckBox supernovaNoteCustomCheckbox = new JCheckBox();
supernovaNoteCustomCheckbox.setOpaque(false);
supernovaNoteCustomCheckbox.setForeground(Color.WHITE);
supernovaNoteCustomCheckbox.setFocusPainted(false);
supernovaNoteCustomCheckbox.setHorizontalAlignment(SwingConstants.CENTER);
supernovaNoteCustomCheckbox.setSelected(true);

JPanel supernovaNoteColorButtonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
supernovaNoteColorButtonPanel.setBackground(BACKGROUND_COLOR);
JButton supernovaNoteColorButton = new JButton("Note Color");
supernovaNoteColorButton.setBackground(Color.WHITE);
supernovaNoteColorButton.setForeground(Color.BLACK);
supernovaNoteColorButton.setFocusPainted(false);
supernovaNoteColorButton.setBorderPainted(false);
supernovaNoteColorButton.setPreferredSize(new Dimension(110, 35));
supernovaNoteColorButtonPanel.add(supernovaNoteColorButton);
supernovaNoteColorButtonPanel.setPreferredSize(new Dimension(200, 45));
supernovaNoteColorButtonPanel.setMinimumSize(new Dimension(200, 45));
supernovaNoteColorButtonPanel.setMaximumSize(new Dimension(200, 45));
supernovaNoteColorButton.setVisible(supernovaNoteCustomCheckbox.isSelected());

gbc.gridx = 0; gbc.gridy = 1;
gbc.insets = new Insets(2, 5, 2, 5);
gbc.weightx = 0.5;
gbc.fill = GridBagConstraints.NONE;
gbc.anchor = GridBagConstraints.CENTER;
supernovaControlPanel.add(supernovaNoteRandomLabel, gbc);
gbc.gridx = 1;
supernovaControlPanel.add(supernovaNoteRandomCheckbox, gbc);
gbc.gridx = 0; gbc.gridy = 2;
supernovaControlPanel.add(supernovaNoteCustomLabel, gbc);
gbc.gridx = 1;
supernovaControlPanel.add(supernovaNoteCustomCheckbox, gbc);

gbc.gridwidth = 1;
gbc.gridx = 1; gbc.gridy = 3;
gbc.fill = GridBagConstraints.NONE;
gbc.weightx = 0;
gbc.anchor = GridBagConstraints.CENTER;
supernovaControlPanel.add(supernovaNoteColorButtonPanel, gbc);

supernovaNoteRandomCheckbox.addActionListener(e -> {
    boolean isRandom = supernovaNoteRandomCheckbox.isSelected();
    if (isRandom) {
        if (supernovaNoteCustomCheckbox.isSelected()) {
            supernovaNoteCustomCheckbox.setSelected(false);
        }
        supernovaNoteColorButton.setVisible(false);
        controller.setSupernovaRandomNoteColor(true);
    } else {
        if (!supernovaNoteCustomCheckbox.isSelected()) {
            supernovaNoteCustomCheckbox.setSelected(true);
        }
        supernovaNoteColorButton.setVisible(true);
        controller.setSupernovaRandomNoteColor(false);
        controller.setSupernovaNoteColor(supernovaNoteColorButton.getBackground());
    }
    controller.setMode("SUPERNOVA");
});
supernovaNoteCustomCheckbox.addActionListener(e -> {
    boolean isCustom = supernovaNoteCustomCheckbox.isSelected();
    if (isCustom) {
        if (supernovaNoteRandomCheckbox.isSelected()) {
            supernovaNoteRandomCheckbox.setSelected(false);
        }
        supernovaNoteColorButton.setVisible(true);
        controller.setSupernovaRandomNoteColor(false);
        controller.setSupernovaNoteColor(supernovaNoteColorButton.getBackground());
    } else {
        if (!supernovaNoteRandomCheckbox.isSelected()) {
            supernovaNoteRandomCheckbox.setSelected(true);
        }
        supernovaNoteColorButton.setVisible(false);
        controller.setSupernovaRandomNoteColor(true);
    }
    controller.setMode("SUPERNOVA");
});
supernovaNoteColorButton.addActionListener(e -> {
    Color newColor = JColorChooser.showDialog(frame, "Choose Supernova Note Color", supernovaNoteColorButton.getBackground());
    if (newColor != null) {
        supernovaNoteColorButton.setBackground(newColor);
        if (!supernovaNoteCustomCheckbox.isSelected()) {
            supernovaNoteCustomCheckbox.setSelected(true);
        }
        if (supernovaNoteRandomCheckbox.isSelected()) {
            supernovaNoteRandomCheckbox.setSelected(false);
        }
        supernovaNoteColorButton.setVisible(true);
        controller.setSupernovaRandomNoteColor(false);
        controller.setSupernovaNoteColor(newColor);
        controller.setMode("SUPERNOVA");
    }
});

// Add to card layout
animationControlPanels.put("SUPERNOVA", supernovaControlPanel);
animationControlsContainer.add(supernovaControlPanel, "SUPERNOVA");



// Create the glassfade control panel
    JPanel glassFadeControlPanel = new JPanel(new GridBagLayout());
    // Glass fade card: brightness as a fraction and the note-color pair.
    glassFadeControlPanel.setOpaque(true);
    glassFadeControlPanel.setBackground(BACKGROUND_COLOR);

    // Add brightness control
    JLabel glassFadeBrightnessLabel = new JLabel("Brightness:");
    glassFadeBrightnessLabel.setForeground(Color.WHITE);
    // 0–100, default 100. The listener sends value / 100 on every step and re-sends GLASSFADE when
    // the drag ends.
    JSlider glassFadeBrightnessSlider = new JSlider(0, 100, 100);
    glassFadeBrightnessSlider.setOpaque(false);
    glassFadeBrightnessSlider.setPreferredSize(new Dimension(DEFAULT_SLIDER_WIDTH, DEFAULT_SLIDER_HEIGHT));

    // Add components
    gbc.gridx = 0; gbc.gridy = 0;
    glassFadeControlPanel.add(glassFadeBrightnessLabel, gbc);
    gbc.gridx = 1;
    glassFadeControlPanel.add(glassFadeBrightnessSlider, gbc);

    // Add listener
    glassFadeBrightnessSlider.addChangeListener(e -> {
        float value = glassFadeBrightnessSlider.getValue() / 100f;
        controller.setGlassFadeBrightness(value);
        if (!glassFadeBrightnessSlider.getValueIsAdjusting()) {
            controller.setMode("GLASSFADE");
        }
    });

    // Add note color controls
    JLabel glassFadeNoteRandomLabel = new JLabel("Random Note Color:");
    glassFadeNoteRandomLabel.setForeground(Color.WHITE);
    glassFadeNoteRandomLabel.setHorizontalAlignment(SwingConstants.CENTER);
    
    JCheckBox glassFadeNoteRandomCheckbox = new JCheckBox();
    glassFadeNoteRandomCheckbox.setOpaque(false);
    glassFadeNoteRandomCheckbox.setForeground(Color.WHITE);
    glassFadeNoteRandomCheckbox.setFocusPainted(false);
    glassFadeNoteRandomCheckbox.setHorizontalAlignment(SwingConstants.CENTER);
    glassFadeNoteRandomCheckbox.setSelected(false);

    JLabel glassFadeNoteCustomLabel = new JLabel("Custom Note Color:");
    glassFadeNoteCustomLabel.setForeground(Color.WHITE);
    glassFadeNoteCustomLabel.setHorizontalAlignment(SwingConstants.CENTER);
    
    JCheckBox glassFadeNoteCustomCheckbox = new JCheckBox();
    glassFadeNoteCustomCheckbox.setOpaque(false);
    glassFadeNoteCustomCheckbox.setForeground(Color.WHITE);
    glassFadeNoteCustomCheckbox.setFocusPainted(false);
    glassFadeNoteCustomCheckbox.setHorizontalAlignment(SwingConstants.CENTER);
    glassFadeNoteCustomCheckbox.setSelected(true);

    JPanel glassFadeNoteColorButtonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
    glassFadeNoteColorButtonPanel.setBackground(BACKGROUND_COLOR);
    JButton glassFadeNoteColorButton = new JButton("Note Color");
    glassFadeNoteColorButton.setBackground(Color.WHITE);
    glassFadeNoteColorButton.setForeground(Color.BLACK);
    glassFadeNoteColorButton.setFocusPainted(false);
    glassFadeNoteColorButton.setBorderPainted(false);
    glassFadeNoteColorButton.setPreferredSize(new Dimension(110, 35));
    glassFadeNoteColorButtonPanel.add(glassFadeNoteColorButton);
    glassFadeNoteColorButtonPanel.setPreferredSize(new Dimension(200, 45));
    glassFadeNoteColorButtonPanel.setMinimumSize(new Dimension(200, 45));
    glassFadeNoteColorButtonPanel.setMaximumSize(new Dimension(200, 45));
    glassFadeNoteColorButton.setVisible(glassFadeNoteCustomCheckbox.isSelected());

 // Add components
 gbc.gridx = 0;
 gbc.gridy = 1;
 gbc.insets = new Insets(2, 5, 2, 5);
 gbc.weightx = 0.5;
 gbc.fill = GridBagConstraints.NONE;
 gbc.anchor = GridBagConstraints.CENTER;
 glassFadeControlPanel.add(glassFadeNoteRandomLabel, gbc);
 gbc.gridx = 1;
 glassFadeControlPanel.add(glassFadeNoteRandomCheckbox, gbc);

 gbc.gridx = 0;
 gbc.gridy = 2;
 glassFadeControlPanel.add(glassFadeNoteCustomLabel, gbc);
 gbc.gridx = 1;
 glassFadeControlPanel.add(glassFadeNoteCustomCheckbox, gbc);

 gbc.gridwidth = 1;
 gbc.gridx = 1;
 gbc.gridy = 3;
 gbc.fill = GridBagConstraints.NONE;
 gbc.weightx = 0;
 gbc.anchor = GridBagConstraints.CENTER;
 glassFadeControlPanel.add(glassFadeNoteColorButtonPanel, gbc);


// Add listeners for note color components
glassFadeNoteRandomCheckbox.addActionListener(e -> {
    boolean isRandom = glassFadeNoteRandomCheckbox.isSelected();
    if (isRandom) {
        if (glassFadeNoteCustomCheckbox.isSelected()) {
            glassFadeNoteCustomCheckbox.setSelected(false);
        }
        glassFadeNoteColorButton.setVisible(false);
        controller.setGlassFadeRandomNoteColor(true);
    } else {
        if (!glassFadeNoteCustomCheckbox.isSelected()) {
            glassFadeNoteCustomCheckbox.setSelected(true);
        }
        glassFadeNoteColorButton.setVisible(true);
        controller.setGlassFadeRandomNoteColor(false);
        controller.setGlassFadeNoteColor(glassFadeNoteColorButton.getBackground());
    }
    controller.setMode("GLASSFADE");
});


glassFadeNoteCustomCheckbox.addActionListener(e -> {
    boolean isCustom = glassFadeNoteCustomCheckbox.isSelected();
    if (isCustom) {
        if (glassFadeNoteRandomCheckbox.isSelected()) {
            glassFadeNoteRandomCheckbox.setSelected(false);
        }
        glassFadeNoteColorButton.setVisible(true);
        controller.setGlassFadeRandomNoteColor(false);
        controller.setGlassFadeNoteColor(glassFadeNoteColorButton.getBackground());
    } else {
        if (!glassFadeNoteRandomCheckbox.isSelected()) {
            glassFadeNoteRandomCheckbox.setSelected(true);
        }
        glassFadeNoteColorButton.setVisible(false);
        controller.setGlassFadeRandomNoteColor(true);
    }
    controller.setMode("GLASSFADE");
});

glassFadeNoteColorButton.addActionListener(e -> {
    Color newColor = JColorChooser.showDialog(frame, "Choose Glass Fade Note Color", glassFadeNoteColorButton.getBackground());
    if (newColor != null) {
        glassFadeNoteColorButton.setBackground(newColor);
        if (!glassFadeNoteCustomCheckbox.isSelected()) {
            glassFadeNoteCustomCheckbox.setSelected(true);
        }
        if (glassFadeNoteRandomCheckbox.isSelected()) {
            glassFadeNoteRandomCheckbox.setSelected(false);
        }
        glassFadeNoteColorButton.setVisible(true);
        controller.setGlassFadeRandomNoteColor(false);
        controller.setGlassFadeNoteColor(newColor);
        controller.setMode("GLASSFADE");
    }
});

    // Add to card layout
    animationControlPanels.put("GLASSFADE", glassFadeControlPanel);
    animationControlsContainer.add(glassFadeControlPanel, "GLASSFADE"); 

// Radar Mode Control Panel
JPanel radarControlPanel = new JPanel(new GridBagLayout());
// Radar card: color, tail length, speed, brightness and note colors.
radarControlPanel.setOpaque(true);
radarControlPanel.setBackground(BACKGROUND_COLOR);

JButton radarColorButton = new JButton("Color");
radarColorButton.setBackground(new Color(0, 255, 120));
radarColorButton.setForeground(Color.BLACK);
radarColorButton.setFocusPainted(false);
radarColorButton.setBorderPainted(false);


JLabel radarColorLabel = new JLabel("Radar Color:");
radarColorLabel.setForeground(Color.WHITE);
JLabel radarArcLabel = new JLabel("Tail Length:");
radarArcLabel.setForeground(Color.WHITE);
// Tail length 2–40, default 10, sent raw once the drag ends.
JSlider radarArcSlider = new JSlider(2, 40, 10);
radarArcSlider.setOpaque(false);
radarArcSlider.setPreferredSize(new Dimension(DEFAULT_SLIDER_WIDTH, DEFAULT_SLIDER_HEIGHT));

JLabel radarSpeedLabel = new JLabel("Speed:");
radarSpeedLabel.setForeground(Color.WHITE);
// Speed 2–60, default 12. The listener turns it into a delay of 62 − value, so 12 → 50, 60 → 2 and
// 2 → 60.
JSlider radarSpeedSlider = new JSlider(2, 60, 12);
radarSpeedSlider.setOpaque(false);
radarSpeedSlider.setPreferredSize(new Dimension(DEFAULT_SLIDER_WIDTH, DEFAULT_SLIDER_HEIGHT));

JLabel radarBrightnessLabel = new JLabel("Brightness:");
radarBrightnessLabel.setForeground(Color.WHITE);
// 0–100, default 100, sent as a fraction on every step.
JSlider radarBrightnessSlider = new JSlider(0, 100, 100);
radarBrightnessSlider.setOpaque(false);
radarBrightnessSlider.setPreferredSize(new Dimension(DEFAULT_SLIDER_WIDTH, DEFAULT_SLIDER_HEIGHT));

// Add components
gbc.gridx = 0; gbc.gridy = 0;
radarControlPanel.add(radarColorLabel, gbc);
gbc.gridx = 1;
radarControlPanel.add(radarColorButton, gbc);

gbc.gridx = 0; gbc.gridy = 1;
radarControlPanel.add(radarArcLabel, gbc);
gbc.gridx = 1;
radarControlPanel.add(radarArcSlider, gbc);

gbc.gridx = 0; gbc.gridy = 2;
radarControlPanel.add(radarSpeedLabel, gbc);
gbc.gridx = 1;
radarControlPanel.add(radarSpeedSlider, gbc);

gbc.gridx = 0; gbc.gridy = 3;
radarControlPanel.add(radarBrightnessLabel, gbc);
gbc.gridx = 1;
radarControlPanel.add(radarBrightnessSlider, gbc);

// Add listeners
radarColorButton.addActionListener(e -> {
    Color newColor = JColorChooser.showDialog(frame, "Choose Radar Color", radarColorButton.getBackground());
    if (newColor != null) {
        controller.setRadarColor(newColor);
        radarColorButton.setBackground(newColor);
        controller.setMode("RADAR");
    }
});

radarArcSlider.addChangeListener(e -> {
    if (!radarArcSlider.getValueIsAdjusting()) {
        controller.setRadarArcLength(radarArcSlider.getValue());
        controller.setMode("RADAR");
    }
});

radarSpeedSlider.addChangeListener(e -> {
    if (!radarSpeedSlider.getValueIsAdjusting()) {
        // Invert the slider: higher slider = shorter delay = faster
        int minDelay = 2;
        int maxDelay = 60;
        int sliderVal = radarSpeedSlider.getValue();
        int delay = maxDelay - (sliderVal - minDelay); // max slider = 2, min slider = 60
        controller.setRadarSpeed(delay);
        controller.setMode("RADAR");
    }
});


radarBrightnessSlider.addChangeListener(e -> {
    float value = radarBrightnessSlider.getValue() / 100f;
    controller.setRadarBrightness(value);
    if (!radarBrightnessSlider.getValueIsAdjusting()) {
        controller.setMode("RADAR");
    }
});

// Add Note Color options
JLabel radarNoteRandomLabel = new JLabel("Random Note Color:");
radarNoteRandomLabel.setForeground(Color.WHITE);
radarNoteRandomLabel.setHorizontalAlignment(SwingConstants.CENTER);

JCheckBox radarNoteRandomCheckbox = new JCheckBox();
radarNoteRandomCheckbox.setOpaque(false);
radarNoteRandomCheckbox.setForeground(Color.WHITE);
radarNoteRandomCheckbox.setFocusPainted(false);
radarNoteRandomCheckbox.setHorizontalAlignment(SwingConstants.CENTER);
radarNoteRandomCheckbox.setSelected(false);

JLabel radarNoteCustomLabel = new JLabel("Custom Note Color:");
radarNoteCustomLabel.setForeground(Color.WHITE);
radarNoteCustomLabel.setHorizontalAlignment(SwingConstants.CENTER);

JCheckBox radarNoteCustomCheckbox = new JCheckBox();
radarNoteCustomCheckbox.setOpaque(false);
radarNoteCustomCheckbox.setForeground(Color.WHITE);
radarNoteCustomCheckbox.setFocusPainted(false);
radarNoteCustomCheckbox.setHorizontalAlignment(SwingConstants.CENTER);
radarNoteCustomCheckbox.setSelected(true);

JPanel radarNoteColorButtonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
radarNoteColorButtonPanel.setBackground(BACKGROUND_COLOR);
JButton radarNoteColorButton = new JButton("Note Color");
radarNoteColorButton.setBackground(Color.WHITE);
radarNoteColorButton.setForeground(Color.BLACK);
radarNoteColorButton.setFocusPainted(false);
radarNoteColorButton.setBorderPainted(false);
radarNoteColorButton.setPreferredSize(new Dimension(110, 35));
radarNoteColorButtonPanel.add(radarNoteColorButton);
radarNoteColorButtonPanel.setPreferredSize(new Dimension(200, 45));
radarNoteColorButtonPanel.setMinimumSize(new Dimension(200, 45));
radarNoteColorButtonPanel.setMaximumSize(new Dimension(200, 45));
radarNoteColorButton.setVisible(radarNoteCustomCheckbox.isSelected());

gbc.gridx = 0; gbc.gridy = 4;
gbc.insets = new Insets(2, 5, 2, 5);
gbc.weightx = 0.5;
gbc.fill = GridBagConstraints.NONE;
gbc.anchor = GridBagConstraints.CENTER;
radarControlPanel.add(radarNoteRandomLabel, gbc);
gbc.gridx = 1;
radarControlPanel.add(radarNoteRandomCheckbox, gbc);

gbc.gridx = 0; gbc.gridy = 5;
radarControlPanel.add(radarNoteCustomLabel, gbc);
gbc.gridx = 1;
radarControlPanel.add(radarNoteCustomCheckbox, gbc);

gbc.gridwidth = 1;
gbc.gridx = 1; gbc.gridy = 6;
gbc.fill = GridBagConstraints.NONE;
gbc.weightx = 0;
gbc.anchor = GridBagConstraints.CENTER;
radarControlPanel.add(radarNoteColorButtonPanel, gbc);

radarNoteRandomCheckbox.addActionListener(e -> {
    boolean isRandom = radarNoteRandomCheckbox.isSelected();
    if (isRandom) {
        if (radarNoteCustomCheckbox.isSelected()) {
            radarNoteCustomCheckbox.setSelected(false);
        }
        radarNoteColorButton.setVisible(false);
        controller.setRadarRandomNoteColor(true);
    } else {
        if (!radarNoteCustomCheckbox.isSelected()) {
            radarNoteCustomCheckbox.setSelected(true);
        }
        radarNoteColorButton.setVisible(true);
        controller.setRadarRandomNoteColor(false);
        controller.setRadarNoteColor(radarNoteColorButton.getBackground());
    }
    controller.setMode("RADAR");
});

radarNoteCustomCheckbox.addActionListener(e -> {
    boolean isCustom = radarNoteCustomCheckbox.isSelected();
    if (isCustom) {
        if (radarNoteRandomCheckbox.isSelected()) {
            radarNoteRandomCheckbox.setSelected(false);
        }
        radarNoteColorButton.setVisible(true);
        controller.setRadarRandomNoteColor(false);
        controller.setRadarNoteColor(radarNoteColorButton.getBackground());
    } else {
        if (!radarNoteRandomCheckbox.isSelected()) {
            radarNoteRandomCheckbox.setSelected(true);
        }
        radarNoteColorButton.setVisible(false);
        controller.setRadarRandomNoteColor(true);
    }
    controller.setMode("RADAR");
});

radarNoteColorButton.addActionListener(e -> {
    Color newColor = JColorChooser.showDialog(frame, "Choose Radar Note Color", radarNoteColorButton.getBackground());
    if (newColor != null) {
        radarNoteColorButton.setBackground(newColor);
        if (!radarNoteCustomCheckbox.isSelected()) {
            radarNoteCustomCheckbox.setSelected(true);
        }
        if (radarNoteRandomCheckbox.isSelected()) {
            radarNoteRandomCheckbox.setSelected(false);
        }
        radarNoteColorButton.setVisible(true);
        controller.setRadarRandomNoteColor(false);
        controller.setRadarNoteColor(newColor);
        controller.setMode("RADAR");
    }
});

// Add to card layout
animationControlPanels.put("RADAR", radarControlPanel);
animationControlsContainer.add(radarControlPanel, "RADAR");


        // Create scale control panels
        scaleControlPanels = new HashMap<>();
        
        // Create container for scale controls
        scaleControlsContainer = new JPanel(new java.awt.CardLayout());
        // The new container replaces the one created at the top of this method, so its only card
        // is SCALE. It starts hidden with a 300×180 preferred size.
        scaleControlsContainer.setOpaque(true);
        scaleControlsContainer.setVisible(false);
        scaleControlsContainer.setPreferredSize(new Dimension(300, 180));
        
        // Basic Scale Controls Panel
        JPanel scaleControlPanel = new JPanel(new GridBagLayout());
        scaleControlPanel.setOpaque(true);
        scaleControlPanel.setBackground(BACKGROUND_COLOR);

        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.anchor = GridBagConstraints.CENTER;
        
        // Bass (root) and scale-note colors. Each change is followed by updateScaleColors so the
        // lit scale picks up the color.
        JButton bassNoteColorButton = new JButton("Bass Note Color");
        JButton scaleNotesColorButton = new JButton("Scale Notes Color");
        bassNoteColorButton.setBackground(Color.GREEN);
        scaleNotesColorButton.setBackground(new Color(255, 255, 0));
        
        gbc.gridx = 0; gbc.gridy = 0;
        scaleControlPanel.add(bassNoteColorButton, gbc);
        gbc.gridx = 1; gbc.gridy = 0;
        scaleControlPanel.add(scaleNotesColorButton, gbc);

        JLabel scalebrightnessLabel = new JLabel("Brightness:");
        scalebrightnessLabel.setForeground(Color.WHITE);
        // 0–50, default 25, sent as value / 50, so 25 gives 0.5.
        JSlider scaleBrightnessSlider = new JSlider(0, 50, 25);
        scaleBrightnessSlider.setPreferredSize(new Dimension(DEFAULT_SLIDER_WIDTH, DEFAULT_SLIDER_HEIGHT)); 
        scaleBrightnessSlider.setOpaque(false);
        scaleBrightnessSlider.setForeground(Color.WHITE);
        gbc.gridx = 0; gbc.gridy = 1;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        scaleControlPanel.add(scalebrightnessLabel, gbc);
        gbc.gridx = 1; gbc.gridy = 1;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        scaleControlPanel.add(scaleBrightnessSlider, gbc);

        bassNoteColorButton.addActionListener(e -> {
            Color newColor = JColorChooser.showDialog(
                frame, "Choose Bass Note Color", bassNoteColorButton.getBackground());
            if (newColor != null) {
                controller.setBaseNoteColor(newColor);
                bassNoteColorButton.setBackground(newColor);
                // Stores the color first, then asks the controller to apply the scale colors
                // again.
                controller.updateScaleColors();
            }
        });
        
        scaleNotesColorButton.addActionListener(e -> {
            Color newColor = JColorChooser.showDialog(
                frame, "Choose Scale Notes Color", scaleNotesColorButton.getBackground());
            if (newColor != null) {
                controller.setScaleNoteColor(newColor);
                scaleNotesColorButton.setBackground(newColor);
                controller.updateScaleColors();
            }
        });
        
        scaleBrightnessSlider.addChangeListener(e -> {
            controller.setScaleBrightness(scaleBrightnessSlider.getValue() / 50f);
            scaleBrightnessSlider.getValueIsAdjusting();
        });

        JLabel wrongNoteLabel = new JLabel("Wrong Note Color:");
        wrongNoteLabel.setForeground(Color.WHITE);
        
        JButton wrongNoteColorButton = new JButton("Wrong Note");
        wrongNoteColorButton.setPreferredSize(new Dimension(120, 30));
        wrongNoteColorButton.setBackground(Color.RED);
        wrongNoteColorButton.setForeground(Color.WHITE);
        wrongNoteColorButton.setFont(new Font("Segoe UI", Font.BOLD, 10));
        wrongNoteColorButton.setFocusPainted(false);
        wrongNoteColorButton.setBorderPainted(true);
        wrongNoteColorButton.addActionListener(e -> {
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
// Starts from the controller's current setting so the box matches it.
blinkWrongNoteCheckBox.setSelected(controller.isBlinkWrongNote());
blinkWrongNoteCheckBox.addActionListener(e -> {
    controller.setBlinkWrongNote(blinkWrongNoteCheckBox.isSelected());
});

gbc.gridx = 0; gbc.gridy = 2;
scaleControlPanel.add(wrongNoteLabel, gbc);
gbc.gridx = 1; gbc.gridy = 2;
scaleControlPanel.add(wrongNoteColorButton, gbc);

gbc.gridx = 0; gbc.gridy = 3;
scaleControlPanel.add(blinkLabel, gbc);
gbc.gridx = 1; gbc.gridy = 3;
scaleControlPanel.add(blinkWrongNoteCheckBox, gbc);

// Add "Hide notes" option
JLabel hideNotesLabel = new JLabel("Hide notes:");
hideNotesLabel.setForeground(Color.WHITE);
hideNotesLabel.setToolTipText("Keep the scale dark until a note is played");
JCheckBox hideNotesCheckBox = new JCheckBox();
hideNotesCheckBox.setOpaque(false);
hideNotesCheckBox.addActionListener(e -> {
    controller.setScaleHideNotes(hideNotesCheckBox.isSelected());
});
gbc.gridx = 0; gbc.gridy = 4;
scaleControlPanel.add(hideNotesLabel, gbc);
gbc.gridx = 1; gbc.gridy = 4;
scaleControlPanel.add(hideNotesCheckBox, gbc);

// Add "Swap colors" option - swaps the root color and the second-note color
JLabel swapColorsLabel = new JLabel("Swap colors:");
swapColorsLabel.setForeground(Color.WHITE);
swapColorsLabel.setToolTipText("Swap the root color and the other scale-note color");
JCheckBox swapColorsCheckBox = new JCheckBox();
swapColorsCheckBox.setOpaque(false);
swapColorsCheckBox.addActionListener(e -> {
    controller.setScaleSwapColors(swapColorsCheckBox.isSelected());
});
gbc.gridx = 0; gbc.gridy = 5;
scaleControlPanel.add(swapColorsLabel, gbc);
gbc.gridx = 1; gbc.gridy = 5;
scaleControlPanel.add(swapColorsCheckBox, gbc);

// "Animate" row with two checkboxes: Highlight and Sweep.
// Tick only one at a time; ticking a second unticks the first.
// Unticking both returns to the static lit state.
JLabel animateLabel = new JLabel("Animate:");
animateLabel.setForeground(Color.WHITE);

JCheckBox scaleHighlightAnimateCheckBox = new JCheckBox();
scaleHighlightAnimateCheckBox.setOpaque(false);
scaleHighlightAnimateCheckBox.setToolTipText("Dim scale lit; bright wave sweeps left to right");

JCheckBox scaleSweepAnimateCheckBox = new JCheckBox();
scaleSweepAnimateCheckBox.setOpaque(false);
scaleSweepAnimateCheckBox.setToolTipText("A single black dot sweeps across the lit scale");

// Both boxes start from the controller's current animate mode; OFF leaves both unticked.
ScaleAnimateMode initialAnimateMode = controller.getScaleAnimateMode();
scaleHighlightAnimateCheckBox.setSelected(initialAnimateMode == ScaleAnimateMode.HIGHLIGHT);
scaleSweepAnimateCheckBox.setSelected(initialAnimateMode == ScaleAnimateMode.SWEEP);

// Ticking Highlight unticks Sweep; setSelected fires no action event, so Sweep's handler stays
// quiet. Unticking the active box drops to OFF only when the other box is also unticked.
scaleHighlightAnimateCheckBox.addActionListener(e -> {
    if (scaleHighlightAnimateCheckBox.isSelected()) {
        scaleSweepAnimateCheckBox.setSelected(false);
        controller.setScaleAnimateMode(ScaleAnimateMode.HIGHLIGHT);
    } else if (!scaleSweepAnimateCheckBox.isSelected()) {
        controller.setScaleAnimateMode(ScaleAnimateMode.OFF);
    }
});
scaleSweepAnimateCheckBox.addActionListener(e -> {
    if (scaleSweepAnimateCheckBox.isSelected()) {
        scaleHighlightAnimateCheckBox.setSelected(false);
        controller.setScaleAnimateMode(ScaleAnimateMode.SWEEP);
    } else if (!scaleHighlightAnimateCheckBox.isSelected()) {
        controller.setScaleAnimateMode(ScaleAnimateMode.OFF);
    }
});

// Group the two checkboxes in a FlowLayout so the label stays clear of them.
JPanel animateCheckBoxPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
animateCheckBoxPanel.setOpaque(false);
animateCheckBoxPanel.add(scaleHighlightAnimateCheckBox);
animateCheckBoxPanel.add(scaleSweepAnimateCheckBox);

gbc.gridx = 0; gbc.gridy = 6;
scaleControlPanel.add(animateLabel, gbc);
gbc.gridx = 1; gbc.gridy = 6;
scaleControlPanel.add(animateCheckBoxPanel, gbc);

        scaleControlPanels.put("SCALE", scaleControlPanel);
        scaleControlsContainer.add(scaleControlPanel, "SCALE");

        // Chord controls card, laid out like the scale card: root and note colors, brightness,
        // wrong-note options, hide, swap and animate.
        JPanel chordControlPanel = new JPanel(new GridBagLayout());
        chordControlPanel.setOpaque(true);
        chordControlPanel.setBackground(BACKGROUND_COLOR);

        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.anchor = GridBagConstraints.CENTER;
        
        JButton chordRootColorButton = new JButton("Chord Root Color");
        JButton chordNotesColorButton = new JButton("Chord Notes Color");
        chordRootColorButton.setBackground(Color.CYAN);
        chordNotesColorButton.setBackground(new Color(153, 0, 204));
        
        gbc.gridx = 0; gbc.gridy = 0;
        chordControlPanel.add(chordRootColorButton, gbc);
        gbc.gridx = 1; gbc.gridy = 0;
        chordControlPanel.add(chordNotesColorButton, gbc);

        JLabel chordbrightnessLabel = new JLabel("Brightness:");
        chordbrightnessLabel.setForeground(Color.WHITE);
        // 0–50, default 25, sent as value / 50.
        JSlider chordBrightnessSlider = new JSlider(0, 50, 25);
        chordBrightnessSlider.setPreferredSize(new Dimension(DEFAULT_SLIDER_WIDTH, DEFAULT_SLIDER_HEIGHT)); 
        chordBrightnessSlider.setOpaque(false);
        chordBrightnessSlider.setForeground(Color.WHITE);
        gbc.gridx = 0; gbc.gridy = 1;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        chordControlPanel.add(chordbrightnessLabel, gbc);
        gbc.gridx = 1; gbc.gridy = 1;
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
        chordWrongNoteColorButton.addActionListener(e -> {
            Color newColor = JColorChooser.showDialog(frame, "Choose Chord Wrong Note Color", chordWrongNoteColorButton.getBackground());
            if (newColor != null) {
                controller.setChordWrongNoteColor(newColor);
                chordWrongNoteColorButton.setBackground(newColor);
            }
        });

        JLabel chordBlinkLabel = new JLabel("Opposite Color:");
        chordBlinkLabel.setForeground(Color.WHITE);
        JCheckBox chordBlinkWrongNoteCheckBox = new JCheckBox();
        chordBlinkWrongNoteCheckBox.setOpaque(false);
        chordBlinkWrongNoteCheckBox.setSelected(controller.isChordBlinkWrongNote());
        chordBlinkWrongNoteCheckBox.addActionListener(e -> {
            controller.setChordBlinkWrongNote(chordBlinkWrongNoteCheckBox.isSelected());
        });

        gbc.gridx = 0; gbc.gridy = 2;
        chordControlPanel.add(chordWrongNoteLabel, gbc);
        gbc.gridx = 1; gbc.gridy = 2;
        chordControlPanel.add(chordWrongNoteColorButton, gbc);

        gbc.gridx = 0; gbc.gridy = 3;
        chordControlPanel.add(chordBlinkLabel, gbc);
        gbc.gridx = 1; gbc.gridy = 3;
        chordControlPanel.add(chordBlinkWrongNoteCheckBox, gbc);

        JLabel chordHideNotesLabel = new JLabel("Hide notes:");
        chordHideNotesLabel.setForeground(Color.WHITE);
        chordHideNotesLabel.setToolTipText("Keep the chord dark until a note is played");
        JCheckBox chordHideNotesCheckBox = new JCheckBox();
        chordHideNotesCheckBox.setOpaque(false);
        chordHideNotesCheckBox.addActionListener(e -> {
            controller.setChordHideNotes(chordHideNotesCheckBox.isSelected());
        });
        gbc.gridx = 0; gbc.gridy = 4;
        chordControlPanel.add(chordHideNotesLabel, gbc);
        gbc.gridx = 1; gbc.gridy = 4;
        chordControlPanel.add(chordHideNotesCheckBox, gbc);

        JLabel chordSwapColorsLabel = new JLabel("Swap colors:");
        chordSwapColorsLabel.setForeground(Color.WHITE);
        chordSwapColorsLabel.setToolTipText("Swap the root color and the other chord-note color");
        JCheckBox chordSwapColorsCheckBox = new JCheckBox();
        chordSwapColorsCheckBox.setOpaque(false);
        chordSwapColorsCheckBox.addActionListener(e -> {
            controller.setChordSwapColors(chordSwapColorsCheckBox.isSelected());
        });
        gbc.gridx = 0; gbc.gridy = 5;
        chordControlPanel.add(chordSwapColorsLabel, gbc);
        gbc.gridx = 1; gbc.gridy = 5;
        chordControlPanel.add(chordSwapColorsCheckBox, gbc);

        // "Animate" row — same Highlight + Sweep behaviour as SCALE.
        JLabel chordAnimateLabel = new JLabel("Animate:");
        chordAnimateLabel.setForeground(Color.WHITE);

        JCheckBox chordHighlightAnimateCheckBox = new JCheckBox();
        chordHighlightAnimateCheckBox.setOpaque(false);
        chordHighlightAnimateCheckBox.setToolTipText("Dim chord lit; bright wave sweeps left to right");

        JCheckBox chordSweepAnimateCheckBox = new JCheckBox();
        chordSweepAnimateCheckBox.setOpaque(false);
        chordSweepAnimateCheckBox.setToolTipText("A single black dot sweeps across the lit chord");

        ScaleAnimateMode initialChordAnimateMode = controller.getChordAnimateMode();
        chordHighlightAnimateCheckBox.setSelected(initialChordAnimateMode == ScaleAnimateMode.HIGHLIGHT);
        chordSweepAnimateCheckBox.setSelected(initialChordAnimateMode == ScaleAnimateMode.SWEEP);

        chordHighlightAnimateCheckBox.addActionListener(e -> {
            if (chordHighlightAnimateCheckBox.isSelected()) {
                chordSweepAnimateCheckBox.setSelected(false);
                controller.setChordAnimateMode(ScaleAnimateMode.HIGHLIGHT);
            } else if (!chordSweepAnimateCheckBox.isSelected()) {
                controller.setChordAnimateMode(ScaleAnimateMode.OFF);
            }
        });
        chordSweepAnimateCheckBox.addActionListener(e -> {
            if (chordSweepAnimateCheckBox.isSelected()) {
                chordHighlightAnimateCheckBox.setSelected(false);
                controller.setChordAnimateMode(ScaleAnimateMode.SWEEP);
            } else if (!chordHighlightAnimateCheckBox.isSelected()) {
                controller.setChordAnimateMode(ScaleAnimateMode.OFF);
            }
        });

        JPanel chordAnimateCheckBoxPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        chordAnimateCheckBoxPanel.setOpaque(false);
        chordAnimateCheckBoxPanel.add(chordHighlightAnimateCheckBox);
        chordAnimateCheckBoxPanel.add(chordSweepAnimateCheckBox);

        gbc.gridx = 0; gbc.gridy = 6;
        chordControlPanel.add(chordAnimateLabel, gbc);
        gbc.gridx = 1; gbc.gridy = 6;
        chordControlPanel.add(chordAnimateCheckBoxPanel, gbc);

        // CHORD_CONTROLS is the card name activateChord shows.
        chordControlsContainer.add(chordControlPanel, "CHORD_CONTROLS");
        chordControlPanels.put("CHORD_CONTROLS", chordControlPanel);

        // createAndShowGUI calls createChordPanel again. Each call adds another activateChord to
        // the shared root and chord boxes and points chordModeSwitch at that call's toggle. The
        // panel from this call is kept in the map under CHORD.
        JPanel mainChordPanel = createChordPanel();
        chordControlPanels.put("CHORD", mainChordPanel); 

        // Add listeners for chord panel buttons
        chordRootColorButton.addActionListener(e -> {
            Color newColor = JColorChooser.showDialog(
                frame, "Choose Chord Root Color", chordRootColorButton.getBackground());
            if (newColor != null) {
                controller.setChordRootColor(newColor);
                chordRootColorButton.setBackground(newColor);
            }
        });
        
        chordNotesColorButton.addActionListener(e -> {
            Color newColor = JColorChooser.showDialog(
                frame, "Choose Chord Notes Color", chordNotesColorButton.getBackground());
            if (newColor != null) {
                controller.setChordNoteColor(newColor);
                chordNotesColorButton.setBackground(newColor);
            }
        });

        chordBrightnessSlider.addChangeListener(e -> {
            controller.setChordBrightness(chordBrightnessSlider.getValue() / 50f);
            chordBrightnessSlider.getValueIsAdjusting();
        });

   }
    /**
     * Keepalive period for the hardware health timer: two minutes.
     */
    private static final int HARDWARE_HEALTH_CHECK_INTERVAL_MS = 120_000;
    
    /**
     * Builds and shows the window on the event thread in this order: look and feel,
     * initializeComponents, each tab, the tab-change listener, the bottom bar and the window
     * listener. A failure while building a tab is rethrown and reaches the catch at the end, which
     * still shows a frame and a warning.
     */
    private static void createAndShowGUI() {
        System.out.println("=== Starting createAndShowGUI() ===");
        
        // Set Nimbus Look and Feel for modern UI
        try {
            System.out.println("Setting look and feel...");
            // Set before any component is created, because Swing components take their UI delegate
            // from the look and feel active when they are built.
            UIManager.setLookAndFeel("javax.swing.plaf.nimbus.NimbusLookAndFeel");
            System.out.println("Look and feel set successfully");
        } catch (Exception e) {
            System.err.println("Warning: Could not set look and feel: " + e.getMessage());
            e.printStackTrace();
        }
        
        // Initialize components (this also initializes control panels)
        try {
            System.out.println("Initializing components...");
            // Errors here are only logged. Later steps may then fail on unset fields and fall into
            // the frame-level catch.
            initializeComponents();
            System.out.println("Components initialized successfully");
        } catch (Exception e) {
            System.err.println("Error initializing components: " + e.getMessage());
            e.printStackTrace();
            // Continue anyway - we'll still try to show the GUI
        }
        
        // Main frame setup with dark color scheme
        try {
            System.out.println("Creating JFrame...");
            frame = new JFrame("Philic Piano LED Controller v3.0");
            // Replaced further down by DO_NOTHING_ON_CLOSE so windowClosing can shut the hardware
            // down before exiting.
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setLayout(new BorderLayout());
            // Dark gray background matching #282c34 theme
            frame.getContentPane().setBackground(BACKGROUND_COLOR);
            frame.setResizable(false); // Fixed window size
            // Set minimum window size to ensure all tabs are visible
            frame.setMinimumSize(new Dimension(750, 450));
            System.out.println("JFrame created successfully");

            // Load and set the application icon (also used as taskbar icon when supported)
            System.out.println("Loading application icon...");
            try {
                // A failure to load the icon is caught and logged, and the window is still built.
                ImageIcon icon = new ImageIcon(PianoLEDMain.class.getResource("/app_icon.png"));
                frame.setIconImage(icon.getImage()); // Title bar + older OS taskbar

                // Set Dock icon on OS X
                // and also apply to Windows/Linux taskbar when supported
                if (Taskbar.isTaskbarSupported()) {
                    Taskbar taskbar = Taskbar.getTaskbar();
                    if (taskbar.isSupported(Taskbar.Feature.ICON_IMAGE)) {
                        taskbar.setIconImage(icon.getImage());
                    }
                }
            } catch (Exception e) {
                System.err.println("Could not load application icon: " + e.getMessage());
            }

            // Main container
            System.out.println("Creating main container...");
            JPanel container = new JPanel(new BorderLayout());
            // Dark gray background matching frame
            container.setBackground(BACKGROUND_COLOR);
            
            System.out.println("Creating tabbed pane...");
            JTabbedPane tabbedPane = new JTabbedPane();
            // Dark theme for tabbed pane
            tabbedPane.setBackground(BACKGROUND_COLOR);
            tabbedPane.setForeground(Color.WHITE);
            tabbedPane.setFont(new Font("Segoe UI", Font.BOLD, 12));
            
            System.out.println("Creating Main panel...");
            try {
                // The Main tab is built first. It applies the saved keyboard size and calls
                // updateNoteListsInAllPanels before the split panel exists.
                tabbedPane.addTab("Main", createMainPanel());
                System.out.println("Main panel created successfully");
            } catch (Exception e) {
                System.err.println("ERROR creating Main panel: " + e.getMessage());
                e.printStackTrace();
                throw new RuntimeException("Failed to create Main panel", e);
            }
            
            System.out.println("Creating Backlight panel...");
            try {
                tabbedPane.addTab("Backlight", createBacklightPanel());
                System.out.println("Backlight panel created successfully");
            } catch (Exception e) {
                System.err.println("ERROR creating Backlight panel: " + e.getMessage());
                e.printStackTrace();
                throw new RuntimeException("Failed to create Backlight panel", e);
            }
            
            System.out.println("Creating Split panel...");
            // Split, Animations, Scale and Chord each get a wrapper panel: the feature panel at
            // the top and, further down, its card container centered below it.
            JPanel splitTabPanel = new JPanel(new BorderLayout());
            splitTabPanel.setBackground(BACKGROUND_COLOR);
            try {
                splitTabPanel.add(createSplitPanel(), BorderLayout.NORTH);
                System.out.println("Split panel created successfully");
            } catch (Exception e) {
                System.err.println("ERROR creating Split panel: " + e.getMessage());
                e.printStackTrace();
                throw new RuntimeException("Failed to create Split panel", e);
            }

            System.out.println("Creating Animations panel...");
            JPanel animationsTabPanel = new JPanel(new BorderLayout());
            animationsTabPanel.setBackground(BACKGROUND_COLOR);
            try {
                animationsTabPanel.add(createAnimationsPanel(), BorderLayout.NORTH);
                // Added here and then moved into controlsWrapper below. A component has only one
                // parent, so the later add is the one that counts.
                animationsTabPanel.add(animationControlsContainer, BorderLayout.CENTER);
                System.out.println("Animations panel created successfully");
            } catch (Exception animEx) {
                System.err.println("ERROR creating Animations panel: " + animEx.getMessage());
                animEx.printStackTrace();
                throw new RuntimeException("Failed to create Animations panel", animEx);
            }

            System.out.println("Creating Scale panel...");
            JPanel scaleTabPanel = new JPanel(new BorderLayout());
            scaleTabPanel.setBackground(BACKGROUND_COLOR);
            try {
                scaleTabPanel.add(createScalePanel(), BorderLayout.NORTH);
                System.out.println("Scale panel created successfully");
            } catch (Exception e) {
                System.err.println("ERROR creating Scale panel: " + e.getMessage());
                e.printStackTrace();
                throw new RuntimeException("Failed to create Scale panel", e);
            }

            System.out.println("Creating Chord panel...");
            JPanel chordTabPanel = new JPanel(new BorderLayout());
            chordTabPanel.setBackground(BACKGROUND_COLOR);
            try {
                // Second createChordPanel call; this panel is the one shown in the Chord tab.
                chordTabPanel.add(createChordPanel(), BorderLayout.NORTH);
                System.out.println("Chord panel created successfully");
            } catch (Exception e) {
                System.err.println("ERROR creating Chord panel: " + e.getMessage());
                e.printStackTrace();
                throw new RuntimeException("Failed to create Chord panel", e);
            }

            // Add containers to their respective panels with proper alignment
            // Ensure controls containers are visible and properly sized
            splitControlsContainer.setOpaque(false);
            // Set fixed preferred size to prevent expansion while ensuring visibility
            splitControlsContainer.setPreferredSize(new Dimension(200, 180));  // Width: 200px for split controls, height: adjusted for components + mode switch
            // Center horizontally - use FlowLayout to keep container natural width
            splitControlsContainer.setAlignmentX(Component.CENTER_ALIGNMENT);
            
            animationControlsContainer.setOpaque(false);
            // Set fixed preferred size to prevent expansion while ensuring visibility
            animationControlsContainer.setPreferredSize(new Dimension(400, 300));  // Width for mode switch visibility
            // The FlowLayout wrappers size children by preferred size, so the 400×300 preferred
            // size is the one that shows.
            animationControlsContainer.setMinimumSize(new Dimension(300, 300));
            animationControlsContainer.setMaximumSize(new Dimension(300, 300));
            // Center horizontally - use FlowLayout to keep container natural width
            animationControlsContainer.setAlignmentX(Component.CENTER_ALIGNMENT);
            
            scaleControlsContainer.setOpaque(false);
            // Set fixed preferred size to prevent expansion while ensuring visibility
            scaleControlsContainer.setPreferredSize(new Dimension(300, 180));  // Width: 300px, height: adjusted for components + mode switch
            // Center horizontally - use FlowLayout to keep container natural width
            scaleControlsContainer.setAlignmentX(Component.CENTER_ALIGNMENT);

            chordControlsContainer.setOpaque(false);
            // Set fixed preferred size to prevent expansion while ensuring visibility
            chordControlsContainer.setPreferredSize(new Dimension(300, 180));  // Width: 300px, height: adjusted for components + mode switch
            // Center horizontally - use FlowLayout to keep container natural width
            chordControlsContainer.setAlignmentX(Component.CENTER_ALIGNMENT);

            // Add containers to wrapper panels with FlowLayout.CENTER for horizontal centering
            // Split tab wrapper
            JPanel splitcontrolsWrapper = new JPanel(new FlowLayout(FlowLayout.CENTER));
            splitcontrolsWrapper.setOpaque(false);
            splitcontrolsWrapper.add(splitControlsContainer);
            splitTabPanel.add(splitcontrolsWrapper, BorderLayout.CENTER);

            // Animation tab wrapper
            JPanel controlsWrapper = new JPanel(new FlowLayout(FlowLayout.CENTER));
            controlsWrapper.setOpaque(false);
            controlsWrapper.add(animationControlsContainer);
            animationsTabPanel.add(controlsWrapper, BorderLayout.CENTER);
            
            // Scale tab wrapper
            JPanel scalecontrolsWrapper = new JPanel(new FlowLayout(FlowLayout.CENTER));
            scalecontrolsWrapper.setOpaque(false);
            scalecontrolsWrapper.add(scaleControlsContainer);
            scaleTabPanel.add(scalecontrolsWrapper, BorderLayout.CENTER);

            // Chord tab wrapper
            JPanel chordControlsWrapper = new JPanel(new FlowLayout(FlowLayout.CENTER));
            chordControlsWrapper.setOpaque(false);
            chordControlsWrapper.add(chordControlsContainer);
            chordTabPanel.add(chordControlsWrapper, BorderLayout.CENTER);

            System.out.println("Adding control panels to containers...");
            // Add all control panels to their containers
            for (Map.Entry<String, JPanel> entry : splitControlPanels.entrySet()) {
                // Adds each map panel again under its key. Panels already in the same container
                // are removed and re-added there. Panels held only in a map, such as SUNSHINE and
                // CHORD, join their container here.
                splitControlsContainer.add(entry.getValue(), entry.getKey());
            }
            for (Map.Entry<String, JPanel> entry : animationControlPanels.entrySet()) {
                animationControlsContainer.add(entry.getValue(), entry.getKey());
            }
            for (Map.Entry<String, JPanel> entry : scaleControlPanels.entrySet()) {
                scaleControlsContainer.add(entry.getValue(), entry.getKey());
            }
            for (Map.Entry<String, JPanel> entry : chordControlPanels.entrySet()) {
                chordControlsContainer.add(entry.getValue(), entry.getKey());
            }
            System.out.println("Control panels added to containers");
            
            System.out.println("Adding tabs to tabbed pane...");
            // These tabs are added after their containers are filled. The tab-change listener
            // matches their exact titles.
            tabbedPane.addTab("Split", splitTabPanel);
            tabbedPane.addTab("Animations", animationsTabPanel);
            tabbedPane.addTab("Scale", scaleTabPanel);
            tabbedPane.addTab("Chord", chordTabPanel);
            tabbedPane.addTab("Multi Color", createMultiColorPanel()); // Multi Color tab
            System.out.println("All tabs added successfully");

            // Set initial visibility of containers
            System.out.println("Setting initial visibility of containers...");
            // Every card container starts hidden; each feature's switch or selection makes its own
            // container visible.
            animationControlsContainer.setVisible(false); // Hidden initially
            scaleControlsContainer.setVisible(false); // Hidden initially
            chordControlsContainer.setVisible(false); // Hidden initially
            splitControlsContainer.setVisible(false); // Hidden initially
            System.out.println("Container visibility set");

            // Add tab change listener to turn off all mode switches when tab changes
            System.out.println("Adding tab change listener...");
            // Leaving a tab turns off the mode that tab owns. Titles are compared as strings, so
            // renaming a tab needs the same change in this listener.
            tabbedPane.addChangeListener(e -> {
                JTabbedPane source = (JTabbedPane) e.getSource();
                int selectedIndex = source.getSelectedIndex();
                String selectedTitle = source.getTitleAt(selectedIndex);
                
                // Turn off backlight mode when leaving Backlight tab
                if (!"Backlight".equals(selectedTitle) && controller.isBacklightMode()) {
                    // Backlight is checked through the controller rather than the switch, so a
                    // backlight left on is cleared whenever any other tab is selected.
                    if (backlightModeSwitch != null && backlightModeSwitch.isSelected()) {
                        backlightModeSwitch.setSelected(false);
                    }
                    if (backlightControlsContainer != null) {
                        backlightControlsContainer.setVisible(false);
                    }
                    controller.clearBacklight();
                }
                
                // Turn off scale finding mode when leaving Scale tab
                if (!"Scale".equals(selectedTitle) && scaleModeSwitch != null && scaleModeSwitch.isSelected()) {
                    // The switch is unticked first, so when resetting the dropdowns fires their
                    // listeners the scale card is not shown again.
                    scaleModeSwitch.setSelected(false);
                    if (scaleModeControlsContainer != null) {
                        scaleModeControlsContainer.setVisible(false);
                    }
                    scaleControlsContainer.setVisible(false);
                    // Reset scale dropdowns
                    if (keyComboBox != null) {
                        // The dropdowns go back to C / Major, so the next visit starts from
                        // defaults. This also fires their listeners, so the mode is cleared after.
                        keyComboBox.setSelectedItem("C");
                    }
                    if (scaleComboBox != null) {
                        scaleComboBox.setSelectedItem("Major");
                    }
                    controller.clearScaleFindingMode();
                    controller.setfindScalebuttonPressed(false);
                }
                
                // Turn off chord finding mode when leaving Chord tab
                if (!"Chord".equals(selectedTitle) && chordModeSwitch != null && chordModeSwitch.isSelected()) {
                    // Unticking first means the dropdown resets below do not reload a chord,
                    // because activateChord checks the toggle.
                    chordModeSwitch.setSelected(false);
                    if (chordModeControlsContainer != null) {
                        chordModeControlsContainer.setVisible(false);
                    }
                    controller.clearChordFindingMode();
                    controller.setChordFindMode(false);
                    chordControlsContainer.setVisible(false);
                    // Reset chord dropdowns
                    if (rootComboBox != null) {
                        rootComboBox.setSelectedItem("C");
                    }
                    if (chordComboBox != null) {
                        chordComboBox.setSelectedItem("Major");
                    }
                }
                
                // Turn off split mode when leaving Split tab
                if (!"Split".equals(selectedTitle) && splitModeSwitch != null && splitModeSwitch.isSelected()) {
                    // Clears split in the controller. The built part controls stay and are rebuilt
                    // the next time the switch is turned on.
                    splitModeSwitch.setSelected(false);
                    if (splitModeControlsContainer != null) {
                        splitModeControlsContainer.setVisible(false);
                    }
                    controller.clearSplit();
                }
                
                // Turn off multi color mode when leaving Multi Color tab
                if (!"Multi Color".equals(selectedTitle) && multiColorModeSwitch != null && multiColorModeSwitch.isSelected()) {
                    multiColorModeSwitch.setSelected(false);
                    controller.setMultiColorMode(false);
                }
                
                // Turn off animations when leaving Animations tab
                if (!"Animations".equals(selectedTitle)) {
                    // Deselect animation combo box
                    if (animationComboBox != null && animationComboBox.getSelectedIndex() >= 0) {
                        // Setting index -1 fires the combo box listener, whose empty branch hides
                        // the controls and also clears the mode.
                        animationComboBox.setSelectedIndex(-1);
                        // Only a selected animation is stopped; other tab changes keep the Main
                        // tab's Random Color or mode.
                        controller.setMode(null);
                    }
                    // Hide animation controls container
                    if (animationControlsContainer != null) {
                        animationControlsContainer.setVisible(false);
                    }
                }
            });
            System.out.println("Tab change listener added");

            System.out.println("Adding components to main container...");
            container.add(tabbedPane, BorderLayout.CENTER);
            System.out.println("Tabbed pane added to container");

            // Add bottom panel
            System.out.println("Creating bottom panel...");
            try {
                container.add(createBottomPanel(), BorderLayout.PAGE_END);
                System.out.println("Bottom panel added to container");
            } catch (Exception e) {
                System.err.println("ERROR creating bottom panel: " + e.getMessage());
                e.printStackTrace();
                throw new RuntimeException("Failed to create bottom panel", e);
            }

            // Handle window closing to ensure cleanup
            System.out.println("Adding window closing handler...");
            frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE); // Use WindowListener for proper cleanup
            
            frame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowDeactivated(WindowEvent e) {
                    // Recorded on every loss of focus; scheduleHardwareRecoveryAfterResume
                    // measures away time from it.
                    lastWindowDeactivatedMillis = System.currentTimeMillis();
                }
                
                @Override
                public void windowActivated(WindowEvent e) {
                    // Run hardware recovery once, shortly after the window regains focus
                    Timer focusDebounce = new Timer(750, evt -> {
                        scheduleHardwareRecoveryAfterResume();
                        ((Timer) evt.getSource()).stop();
                    });
                    // 750 ms one-shot delay. Each activation makes its own timer, and overlapping
                    // recoveries are prevented by the in-progress flag.
                    focusDebounce.setRepeats(false);
                    focusDebounce.start();
                }
                
                @Override
                public void windowClosing(WindowEvent e) {
                    // Shutdown order: stop animations, turn backlight off, clear the mode, then
                    // close the controller before the short pause and exit.
                    controller.stopAllAnimations();
                    controller.setBacklightMode(false);  // Stop backlight mode
                    controller.setMode(null); // Stop animation mode
                    
                    // Close controller
                    controller.close();
                    
                    // Give a moment for all cleanup to complete, then exit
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
            // pack sizes the frame to its content, no smaller than the 750×450 minimum.
            frame.pack();
            frame.setLocationRelativeTo(null); // Center on screen

            // Make frame visible and bring to front
            System.out.println("Making frame visible...");
            frame.setVisible(true);
            frame.toFront();
            frame.requestFocus();
            frame.revalidate();
            frame.repaint();
            System.out.println("GUI created and made visible - Frame state: visible=" + frame.isVisible() + 
                ", displayable=" + frame.isDisplayable() + ", size=" + frame.getSize());
            
            // Start periodic hardware health check (keepalive)
            // Checks every 2 minutes if hardware is still connected/responding
            Timer hardwareHealthTimer = new Timer(HARDWARE_HEALTH_CHECK_INTERVAL_MS, e -> {
                // Runs on the event thread every two minutes while the window is showing. Only an
                // unhealthy result schedules recovery.
                if (controller != null && frame != null && frame.isShowing()) {
                    // Only check while the window is showing
                    boolean hardwareHealthy = controller.areHardwareConnectionsHealthy();
                    if (!hardwareHealthy) {
                        scheduleHardwareRecoveryAfterResume();
                    }
                }
            });
            hardwareHealthTimer.setRepeats(true);
            hardwareHealthTimer.start();
            
            System.out.println("=== createAndShowGUI() completed ===");
        } catch (Exception frameEx) {
            System.err.println("ERROR in createAndShowGUI: " + frameEx.getMessage());
            frameEx.printStackTrace();
            // Try to show at least a basic frame
            if (frame == null) {
                System.err.println("Frame is null, creating minimal frame...");
                frame = new JFrame("Philic Piano LED Controller v3.0");
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                frame.setSize(750, 450);
            }
            // Shown whether the frame was just created here or was the partly built one.
            frame.setVisible(true);
            frame.toFront();
            frame.requestFocus();
            System.out.println("Minimal frame created and made visible after error");
            
            // Try to show an error message to the user
            try {
                javax.swing.JOptionPane.showMessageDialog(frame, 
                    "Error creating GUI: " + frameEx.getMessage() + "\n\nSome features may not work correctly.", 
                    "Warning", 
                    javax.swing.JOptionPane.WARNING_MESSAGE);
            } catch (Exception dialogEx) {
                System.err.println("Could not show error dialog: " + dialogEx.getMessage());
            }
        }
    }
    
    /**
     * Shows the card for key and makes the container visible. A key with no panel in the map falls
     * back to the hidden EMPTY card, and a null key returns without changing anything.
     */
    private static void showAnimationControls(String key) {
        if (key == null) return;
        CardLayout cardLayout = (CardLayout) animationControlsContainer.getLayout();
        // Check if the panel exists for the given key, otherwise show empty
        JPanel panel = animationControlPanels.get(key);
        if (panel != null) {
            cardLayout.show(animationControlsContainer, key);
            animationControlsContainer.setVisible(true); // Make container visible when showing controls
        } else {
            cardLayout.show(animationControlsContainer, "EMPTY");
            animationControlsContainer.setVisible(false); // Hide container when no controls
        }
        // Revalidate and repaint to ensure the container is properly updated
        animationControlsContainer.revalidate();
        animationControlsContainer.repaint();
    }

    // -------------------- Main Panel --------------------
    
    private static JPanel createMainPanel() {
        // Main tab: strip and keyboard radios, the color, random and inverse buttons, the
        // brightness slider and the Modes and Effects popups. It also pushes the saved strip and
        // keyboard size to the controller.
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBackground(BACKGROUND_COLOR);

        // ---------------- Strip Selection (Single Row) ----------------
        strip1Button = new JRadioButton("Strip 1");
        strip1Button.setToolTipText("Select this if you have pixels with large gap");
        strip2Button = new JRadioButton("Strip 2");
        strip2Button.setToolTipText("Select this if you have pixels with small gap");
        strip1Button.setForeground(Color.WHITE);
        strip2Button.setForeground(Color.WHITE);
        strip1Button.setBackground(BACKGROUND_COLOR);
        strip2Button.setBackground(BACKGROUND_COLOR);

        // A saved 1 selects strip 1; any other saved value selects strip 2.
        int savedStrip = loadStripPreference();

        if (savedStrip == 1) {
            strip1Button.setSelected(true);
        } else {
            strip2Button.setSelected(true); // default
        }

        stripGroup = new ButtonGroup();
        stripGroup.add(strip1Button);
        stripGroup.add(strip2Button);

        JPanel stripPanel = new JPanel();
        stripPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 10, 20));
        stripPanel.setOpaque(false);
        stripPanel.add(strip1Button);
        stripPanel.add(strip2Button);

        strip1Button.addActionListener(e -> {
        	controller.setActiveStrip(1);
        	saveStripPreference(1);  
        	});

        strip2Button.addActionListener(e -> {
        	controller.setActiveStrip(2);
        	saveStripPreference(2);  
        	});
        
        // Applied directly, because setting a radio's selection above fires no action listener.
        controller.setActiveStrip(savedStrip);

        // ---------------- Key Selection (Below Strip) ----------------
        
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
        
        // 61 and 76 select their radios; any other saved value selects 88 keys.
        int savedKeyboardSize = loadKeyboardSizePreference();
        
        if (savedKeyboardSize == 61) {
            keys61Radio.setSelected(true);
        } else if (savedKeyboardSize == 76) {
            keys76Radio.setSelected(true);
        } else {
            keys88Radio.setSelected(true); // default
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
        
        // Each keyboard radio updates the controller, saves the size and rebuilds the note lists,
        // so the controller and the dropdowns agree on the size.
        keys61Radio.addActionListener(e -> {
        	controller.setKeyboardSize(61);
        	saveKeyboardSizePreference(61);
        	
        	// Force all panels to update with new keyboard size
        	updateNoteListsInAllPanels(61);
        	});
        
        keys76Radio.addActionListener(e -> {
            controller.setKeyboardSize(76);
            saveKeyboardSizePreference(76);
            
            // Force all panels to update with new keyboard size
            updateNoteListsInAllPanels(76);
            });
        
        keys88Radio.addActionListener(e -> {
        	controller.setKeyboardSize(88);
        	saveKeyboardSizePreference(88);  
        	
        	// Force all panels to update with new keyboard size
        	updateNoteListsInAllPanels(88);
        	});
        
     	// Apply the saved keyboard size
     	controller.setKeyboardSize(savedKeyboardSize);
     	// At this point the split panel does not exist yet, so only the root box is refilled.
     	updateNoteListsInAllPanels(savedKeyboardSize);

        JPanel controlPanel = new JPanel();
        controlPanel.setOpaque(false);
        controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.Y_AXIS));
        controlPanel.add(stripPanel);
        controlPanel.add(Box.createVerticalStrut(-90));
        controlPanel.add(keySelectionPanel);
        controlPanel.add(Box.createVerticalStrut(-50));

        JPanel topRowPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 5));
        JPopupMenu modesMenu = new JPopupMenu();
        modesMenu.add(lemonMode);
        modesMenu.add(watermelonMode);
        modesMenu.add(skyMode);
        modesMenu.add(sunflowerMode);
        modesMenu.add(indiaMode);
        
        JPopupMenu effectsMenu = new JPopupMenu();
        effectsMenu.add(nuclearEffect);
        effectsMenu.add(boltEffect);
        
        // Each popup opens just below its button.
        modesButton.addActionListener(e -> modesMenu.show(modesButton, 0, modesButton.getHeight()));
        effectsButton.addActionListener(e -> effectsMenu.show(effectsButton, 0, effectsButton.getHeight()));
        
        topRowPanel.setOpaque(false);
        topRowPanel.add(colorButton);
        topRowPanel.add(randomButton);
        topRowPanel.add(inverseButton);
        
        JPanel bottomRowPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 5));
        bottomRowPanel.setOpaque(false);
        bottomRowPanel.add(modesButton);
        bottomRowPanel.add(effectsButton);
        
        
        
        //--------------------------Brightness Slider-----------------------
        JPanel brightnessPanel = new JPanel();
        brightnessPanel.setOpaque(false);
        brightnessPanel.setLayout(new BorderLayout(5, 5));  // 5px spacing between label and slider
        brightnessPanel.setBorder(BorderFactory.createEmptyBorder(0, 20, 10, 20));  // 20px left/right margins
        brightnessPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        brightnessPanel.setMaximumSize(new Dimension(200, 10));  // Limit maximum size          

        // Style label that displays percentage
        brightnessLabel.setForeground(Color.WHITE);
        brightnessLabel.setFont(new Font("Segoe UI", Font.BOLD, 14));
        
        // Set slider background to match panel (prevent gray box)
        brightnessSlider.setOpaque(false); // Removes background painting
        brightnessSlider.setForeground(Color.WHITE); // Text color for tick labels

        // Add components to panel
        brightnessPanel.add(brightnessLabel, BorderLayout.NORTH); // Label on top
        brightnessPanel.add(brightnessSlider, BorderLayout.CENTER); // Slider centered

        // Update brightness label when slider changes
        brightnessSlider.addChangeListener(e -> {
            int sliderValue = brightnessSlider.getValue();
            // Shown doubled: slider 25 reads "Brightness: 50%" and 50 reads 100%.
            int displayValue = sliderValue * 2; // Shown as percentage
            brightnessLabel.setText("Brightness: " + displayValue + "%");
            controller.setBrightness(sliderValue);
            
            // Always update LEDs if color state exists
            if (controller.isBacklightMode() || controller.getCurrentBacklightColor() != null) {
                // Re-sends the current backlight color so the new brightness shows on backlit LEDs
                // at once.
                Color currentColor = controller.getCurrentBacklightColor();
                if (currentColor != null) {
                    controller.setBacklight(currentColor);
                }
            }
            
            // The chord or scale is found again only when the drag ends, once per adjustment.
            // Chord mode wins when both flags are set.
            if(brightnessSlider.getValueIsAdjusting() == false){
            	
            	if(controller.isChordFindMode()){
                    
                    String selectedRoot = (String) rootComboBox.getSelectedItem();
                    String selectedChord = (String) chordComboBox.getSelectedItem();

	            	if (selectedRoot != null && selectedChord != null) {
                        controller.findChord(selectedRoot, selectedChord,true);
                    }
                }
            	else if (controller.isfindScalebuttonPressed()){
	            	
	            	String currentKey = (String) keyComboBox.getSelectedItem();
	                String currentScale = (String) scaleComboBox.getSelectedItem();
	            	
                    if (currentKey != null && currentScale != null) {
                        controller.findScale(currentKey, currentScale, true);
                    }
            	}
            }
        });
        


    // --------------- Control Panel Assembly -----------------
        
        controlPanel.add(topRowPanel);
        controlPanel.add(Box.createVerticalStrut(-50));
        controlPanel.add(brightnessPanel);
        controlPanel.add(Box.createVerticalStrut(5));
        controlPanel.add(bottomRowPanel);
        controlPanel.add(Box.createVerticalStrut(-40));
        
        // Add control panel to the main panel
        mainPanel.add(controlPanel, BorderLayout.CENTER);
        
 //--------------- Button Actions -----------------
        
        // Color Button Action
        colorButton.addActionListener(e -> {
        	
        	// Manually Reset all Mode or Effect Button States
        	randomButton.setSelected(false);
        	// Ends random and backlight modes and clears the highlighted mode buttons before the
        	// chooser opens, so they stay cleared even if the chooser is cancelled.
        	randomButton.setBackground(BUTTON_BASE_COLOR); // Reset to original color
        	effectsButton.setBackground(BUTTON_BASE_COLOR);
        	controller.setRandomColorMode(false);
        	controller.setBacklightMode(false);
        	modesButton.setBackground(BUTTON_BASE_COLOR);
                              	
        	// Show color chooser and apply selected color
            Color newColor = JColorChooser.showDialog(frame, "Choose LED Color", Color.BLUE);
            // The chooser opens at blue every time rather than at the current color.
            if (newColor != null) {
                controller.setColor(newColor);
                colorButton.setBackground(newColor);
                
                // Determine text color based on brightness
                if((newColor.getRed() + newColor.getGreen() + newColor.getBlue()) > 382){
              	  colorButton.setForeground(Color.BLACK);
                  }
                  else{
                	  colorButton.setForeground(Color.WHITE);
                  }
            }
        });
 
        // Random Button Action
        randomButton.addActionListener(e -> {
            boolean isSelected = randomButton.isSelected();
            
            // Random color ends backlight mode and resets brightness to 25 both when turned on and
            // when turned off.
            controller.setBacklightMode(false);
            controller.setRandomColorMode(isSelected); // Sync with controller
            modesButton.setBackground(BUTTON_BASE_COLOR);
            effectsButton.setBackground(BUTTON_BASE_COLOR);
            colorButton.setBackground(BUTTON_BASE_COLOR);
                               
            brightnessSlider.setValue(DEFAULT_BRIGHTNESS); // Set slider visually
            controller.setBrightness(DEFAULT_BRIGHTNESS);

            if (isSelected) {
                randomButton.setBackground(BUTTON_BASE_COLOR.darker());
     
            } else {
                randomButton.setBackground(BUTTON_BASE_COLOR); 
            }
        });
        
        // Inverse Button Action
        inverseButton.addActionListener(e -> {
            // Saved at once, so the setting survives a restart.
            boolean isSelected = inverseButton.isSelected();
            controller.setInverseMode(isSelected);
            saveInverseModePreference(isSelected);
            
            // Update inverse button color
            if (isSelected) {
                inverseButton.setBackground(BUTTON_BASE_COLOR.darker());
            } else {
                inverseButton.setBackground(BUTTON_BASE_COLOR);
            }
        });

        // Each mode darkens only the Modes button and resets the others. The watermelon handler
        // does not reset animationModeButton, while the other mode handlers do.
        watermelonMode.addActionListener(e -> {
            // Each Modes item starts its mode, darkens the Modes button and resets the random,
            // color and effects buttons and brightness to 25.
            controller.setMode("WATERMELON"); // No inverse argument
            modesButton.setBackground(BUTTON_BASE_COLOR.darker());
            
            // Reset other controls
            randomButton.setSelected(false);
            randomButton.setBackground(BUTTON_BASE_COLOR);
            effectsButton.setBackground(BUTTON_BASE_COLOR);
            colorButton.setBackground(BUTTON_BASE_COLOR);
            
            brightnessSlider.setValue(DEFAULT_BRIGHTNESS);
            controller.setBrightness(DEFAULT_BRIGHTNESS);
        });

        lemonMode.addActionListener(e -> {
            controller.setMode("LEMON"); // No inverse argument
            modesButton.setBackground(BUTTON_BASE_COLOR.darker());
            
            // Reset other controls
            randomButton.setSelected(false);
            randomButton.setBackground(BUTTON_BASE_COLOR);
            colorButton.setBackground(BUTTON_BASE_COLOR);
            effectsButton.setBackground(BUTTON_BASE_COLOR);
            // animationModeButton is only recoloured here and is never added to a panel in this
            // method.
            animationModeButton.setBackground(BUTTON_BASE_COLOR);
            
            brightnessSlider.setValue(DEFAULT_BRIGHTNESS);
            controller.setBrightness(DEFAULT_BRIGHTNESS);
        });

        skyMode.addActionListener(e -> {
            controller.setMode("SKY"); // No inverse argument
            modesButton.setBackground(BUTTON_BASE_COLOR.darker());
            
            // Reset other controls
            randomButton.setSelected(false);
            randomButton.setBackground(BUTTON_BASE_COLOR);
            effectsButton.setBackground(BUTTON_BASE_COLOR);
            colorButton.setBackground(BUTTON_BASE_COLOR);
            animationModeButton.setBackground(BUTTON_BASE_COLOR);
            
            brightnessSlider.setValue(DEFAULT_BRIGHTNESS);
            controller.setBrightness(DEFAULT_BRIGHTNESS);
        });

        sunflowerMode.addActionListener(e -> {
            controller.setMode("SUNFLOWER"); // No inverse argument
            modesButton.setBackground(BUTTON_BASE_COLOR.darker());
            
            // Reset other controls
            randomButton.setSelected(false);
            randomButton.setBackground(BUTTON_BASE_COLOR);
            colorButton.setBackground(BUTTON_BASE_COLOR);
            effectsButton.setBackground(BUTTON_BASE_COLOR);
            animationModeButton.setBackground(BUTTON_BASE_COLOR);
            
            brightnessSlider.setValue(DEFAULT_BRIGHTNESS);
            controller.setBrightness(DEFAULT_BRIGHTNESS);
        });

        indiaMode.addActionListener(e -> {
            controller.setMode("INDIA"); // No inverse argument
            modesButton.setBackground(BUTTON_BASE_COLOR.darker());
            
            // Reset other controls
            randomButton.setSelected(false);
            randomButton.setBackground(BUTTON_BASE_COLOR);
            colorButton.setBackground(BUTTON_BASE_COLOR);
            effectsButton.setBackground(BUTTON_BASE_COLOR);
            animationModeButton.setBackground(BUTTON_BASE_COLOR);
            
            brightnessSlider.setValue(DEFAULT_BRIGHTNESS);
            controller.setBrightness(DEFAULT_BRIGHTNESS);
        });
        
        //-----------------------------Effects---------------------------
        nuclearEffect.addActionListener(e -> {
            // Effects darken the Effects button and reset the Modes, random, color and animation
            // buttons.
            controller.setMode("NUCLEAR");
            effectsButton.setBackground(BUTTON_BASE_COLOR.darker());
            
            // Reset other buttons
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
            
            // Reset other buttons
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
     * Creates the backlight mode panel
     */
    private static JPanel createBacklightPanel() {
        // Backlight tab: a mode switch that reveals brightness, backlight color, animate options
        // and the random/custom note-color switches.
        JPanel backlightPanel = new JPanel(new BorderLayout());
        backlightPanel.setBackground(BACKGROUND_COLOR);

        // Main container
        JPanel mainContainer = new JPanel();
        mainContainer.setLayout(new BoxLayout(mainContainer, BoxLayout.Y_AXIS));
        mainContainer.setBackground(BACKGROUND_COLOR);
        mainContainer.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));

        // Mode toggle at the top
        JPanel modeTogglePanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
        modeTogglePanel.setBackground(BACKGROUND_COLOR);
        modeTogglePanel.setAlignmentX(JComponent.CENTER_ALIGNMENT);

        JLabel backlightModeLabel = new JLabel("Backlight Mode:");
        backlightModeLabel.setForeground(Color.WHITE);
        backlightModeLabel.setFont(new Font("Segoe UI", Font.BOLD, 16));

        // The local variable shadows the field. The field is assigned below so the tab-change
        // listener can untick this switch.
        JCheckBox backlightModeSwitch = new JCheckBox();
        backlightModeSwitch.setBackground(BACKGROUND_COLOR);
        backlightModeSwitch.setFocusPainted(false);
        PianoLEDMain.backlightModeSwitch = backlightModeSwitch;

        modeTogglePanel.add(backlightModeLabel);
        modeTogglePanel.add(backlightModeSwitch);
        mainContainer.add(modeTogglePanel);
        mainContainer.add(Box.createVerticalStrut(10));

        // Create container for backlight controls (will be shown/hidden based on mode)
        JPanel controlsContainer = new JPanel();
        controlsContainer.setLayout(new BoxLayout(controlsContainer, BoxLayout.Y_AXIS));
        controlsContainer.setBackground(BACKGROUND_COLOR);
        controlsContainer.setVisible(false); // Hidden by default
        backlightControlsContainer = controlsContainer; // Store reference

        // Row 1: Brightness slider (full width)
        JPanel brightnessPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 5));
        brightnessPanel.setBackground(BACKGROUND_COLOR);
        brightnessPanel.setAlignmentX(JComponent.CENTER_ALIGNMENT);

        JLabel backlightBrightnessLabel = new JLabel("Brightness:");
        backlightBrightnessLabel.setForeground(Color.WHITE);
        backlightBrightnessLabel.setFont(new Font("Segoe UI", Font.BOLD, 14));

        // Orientation 0 is HORIZONTAL. Range 0–50, default 25, shown as 50%.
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

        // Row 2: Color picker (left) | Controls (right)
        JPanel twoColumnPanel = new JPanel(new GridBagLayout());
        twoColumnPanel.setBackground(BACKGROUND_COLOR);
        twoColumnPanel.setAlignmentX(JComponent.CENTER_ALIGNMENT);
        // Own constraints object for this tab's two-column grid.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 10, 5, 10);

        // Left column: Color picker
        JPanel leftColumn = new JPanel();
        leftColumn.setLayout(new BoxLayout(leftColumn, BoxLayout.Y_AXIS));
        leftColumn.setBackground(BACKGROUND_COLOR);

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
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.BOTH;
        twoColumnPanel.add(leftColumn, gbc);

        // Right column: animation and note color options, anchored to the top
        JPanel rightColumn = new JPanel();
        rightColumn.setLayout(new BoxLayout(rightColumn, BoxLayout.Y_AXIS));
        rightColumn.setBackground(BACKGROUND_COLOR);

        // Animate checkbox panel (above random note color)
        JPanel backlightAnimatePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 5));
        backlightAnimatePanel.setBackground(BACKGROUND_COLOR);
        JLabel backlightAnimateLabel = new JLabel("Animate:");
        backlightAnimateLabel.setForeground(Color.WHITE);
        backlightAnimateLabel.setFont(new Font("Segoe UI", Font.BOLD, 14));
        JCheckBox backlightHighlightAnimateCheckBox = new JCheckBox();
        backlightHighlightAnimateCheckBox.setOpaque(false);
        backlightHighlightAnimateCheckBox.setToolTipText("Dim backlight; bright wave sweeps left to right");

        JCheckBox backlightSweepAnimateCheckBox = new JCheckBox();
        backlightSweepAnimateCheckBox.setOpaque(false);
        backlightSweepAnimateCheckBox.setToolTipText("A single black dot sweeps across the lit backlight");

        // Both boxes start from the controller's backlight animate mode and follow the same
        // either/or rule as the scale card.
        PianoController.ScaleAnimateMode initialBacklightAnimateMode = controller.getBacklightAnimateMode();
        backlightHighlightAnimateCheckBox.setSelected(initialBacklightAnimateMode == PianoController.ScaleAnimateMode.HIGHLIGHT);
        backlightSweepAnimateCheckBox.setSelected(initialBacklightAnimateMode == PianoController.ScaleAnimateMode.SWEEP);

        backlightHighlightAnimateCheckBox.addActionListener(e -> {
            if (backlightHighlightAnimateCheckBox.isSelected()) {
                backlightSweepAnimateCheckBox.setSelected(false);
                controller.setBacklightAnimateMode(PianoController.ScaleAnimateMode.HIGHLIGHT);
            } else if (!backlightSweepAnimateCheckBox.isSelected()) {
                controller.setBacklightAnimateMode(PianoController.ScaleAnimateMode.OFF);
            }
        });

        backlightSweepAnimateCheckBox.addActionListener(e -> {
            if (backlightSweepAnimateCheckBox.isSelected()) {
                backlightHighlightAnimateCheckBox.setSelected(false);
                controller.setBacklightAnimateMode(PianoController.ScaleAnimateMode.SWEEP);
            } else if (!backlightHighlightAnimateCheckBox.isSelected()) {
                controller.setBacklightAnimateMode(PianoController.ScaleAnimateMode.OFF);
            }
        });

        backlightAnimatePanel.add(backlightAnimateLabel);
        backlightAnimatePanel.add(backlightHighlightAnimateCheckBox);
        backlightAnimatePanel.add(backlightSweepAnimateCheckBox);
        rightColumn.add(backlightAnimatePanel);
        rightColumn.add(Box.createVerticalStrut(10));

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

        // Custom note color button panel (hidden by default)
        JPanel customNoteColorButtonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        // Hidden until custom note color is on; enabling backlight mode turns custom on and shows
        // it.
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

        gbc.gridx = 1;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.NORTH;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        twoColumnPanel.add(rightColumn, gbc);

        controlsContainer.add(twoColumnPanel);
        mainContainer.add(controlsContainer);
        
        // Event listeners for backlight mode
        backlightModeSwitch.addActionListener(e -> {
            // Enabling turns the mode on, sends brightness and backlight color, then forces custom
            // note color on with the button's color and random off.
            boolean isEnabled = backlightModeSwitch.isSelected();
            if (isEnabled) {
                // When backlight mode is enabled, force custom note color on
                controlsContainer.setVisible(true);
                controller.setBacklightMode(true);
                // Set brightness based on current slider value
                controller.setBrightness(backlightBrightnessSlider.getValue());
                // Apply the current backlight color
                Color currentColor = backlightColorButton.getBackground();
                if (currentColor != null) {
                    controller.setBacklight(currentColor);
                }
                
                // Force custom note color on, and random off as its switch does
                customNoteColorSwitch.setSelected(true);
                customNoteColorButtonPanel.setVisible(true);
                randomNoteColorSwitch.setSelected(false);
                controller.setBacklightRandomColor(false);
                controller.setBacklightCustomColor(true);
                
                // Sync custom note color with the custom note color button
                Color currentCustomColor = customNoteColorButton.getBackground();
                if (currentCustomColor != null) {
                    controller.setBacklightCustomNoteColor(currentCustomColor);
                }
            } else {
                // Disabling hides the controls, turns the mode off and clears the backlit LEDs.
                controlsContainer.setVisible(false);
                controller.setBacklightMode(false);
                controller.clearBacklight();
            }
            backlightPanel.revalidate();
            backlightPanel.repaint();
        });
        
        backlightBrightnessSlider.addChangeListener(e -> {
            int sliderValue = backlightBrightnessSlider.getValue();
            int displayValue = sliderValue * 2; // Convert 0-50 to 0-100 for display
            backlightBrightnessValue.setText(displayValue + "%");
            controller.setBrightness(sliderValue);
            // If backlight mode is on, update the backlight with new brightness
            if (controller.isBacklightMode()) {
                Color currentColor = backlightColorButton.getBackground();
                if (currentColor != null) {
                    controller.setBacklight(currentColor);
                }
            }
        });
        
        backlightColorButton.addActionListener(e -> {
            Color newColor = JColorChooser.showDialog(frame, "Choose Backlight Color", 
                backlightColorButton.getBackground());
            if (newColor != null) {
                backlightColorButton.setBackground(newColor);
                // Text turns black when the channel sum is above 382: white (765) gets black text,
                // red (255) gets white.
                if (newColor.getRed() + newColor.getGreen() + newColor.getBlue() > 382) {
                    backlightColorButton.setForeground(Color.BLACK);
                } else {
                    backlightColorButton.setForeground(Color.WHITE);
                }
                // If backlight mode is already enabled, update immediately
                if (backlightModeSwitch.isSelected()) {
                    // Mode, brightness and the new color are sent only while the switch is on;
                    // otherwise the color waits on the button until backlight is enabled.
                    controller.setBacklightMode(true);
                    controller.setBrightness(backlightBrightnessSlider.getValue());
                    controller.setBacklight(newColor);
                }
            }
        });
        
        // Unlike the animation cards, these two switches are not kept in an either/or pair:
        // unticking random leaves both off.
        randomNoteColorSwitch.addActionListener(e -> {
            boolean isEnabled = randomNoteColorSwitch.isSelected();
            if (isEnabled) {
                // If random note color is turned on, turn off custom note color
                customNoteColorSwitch.setSelected(false);
                customNoteColorButtonPanel.setVisible(false);
                controller.setBacklightCustomColor(false);
            }
            controller.setBacklightRandomColor(isEnabled);
        });
        
        customNoteColorSwitch.addActionListener(e -> {
            boolean isEnabled = customNoteColorSwitch.isSelected();
            if (isEnabled) {
                customNoteColorButtonPanel.setVisible(true);
                // If custom note color is turned on, turn off random note color
                randomNoteColorSwitch.setSelected(false);
                controller.setBacklightRandomColor(false);
                controller.setBacklightCustomColor(true);
                // Set the current custom note color
                Color currentColor = customNoteColorButton.getBackground();
                if (currentColor != null) {
                    controller.setBacklightCustomNoteColor(currentColor);
                }
                // Re-apply the backlight color from the backlight color button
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
            backlightPanel.revalidate();
            backlightPanel.repaint();
        });
        
        customNoteColorButton.addActionListener(e -> {
            Color newColor = JColorChooser.showDialog(frame, "Choose Custom Note Color", 
                customNoteColorButton.getBackground());
            if (newColor != null) {
                customNoteColorButton.setBackground(newColor);
                if (newColor.getRed() + newColor.getGreen() + newColor.getBlue() > 382) {
                    customNoteColorButton.setForeground(Color.BLACK);
                } else {
                    customNoteColorButton.setForeground(Color.WHITE);
                }
                // If custom note color is enabled, update the color immediately
                if (customNoteColorSwitch.isSelected()) {
                    controller.setBacklightCustomNoteColor(newColor);
                }
            }
        });
        
        backlightPanel.add(mainContainer, BorderLayout.NORTH);
        return backlightPanel;
    } // Container for controls that should hide when split mode is off
    

    /**
     * Create split controls panel with parts selection, note selection, and color pickers
     */
    private static JPanel createSplitPanel() {
        // Split tab: a mode switch, a parts dropdown, and a grid rebuilt for the chosen count
        // holding part colors, split-point dropdowns, show range, animate, brightness and
        // randomize.
        JPanel splitPanel = new JPanel(new BorderLayout());
        splitPanel.setBackground(BACKGROUND_COLOR);

        // Create main container with BoxLayout to stack panels vertically
        JPanel mainContainer = new JPanel();
        mainContainer.setLayout(new BoxLayout(mainContainer, BoxLayout.Y_AXIS));
        mainContainer.setBackground(BACKGROUND_COLOR);
        mainContainer.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));

        // Split Mode toggle at the top
        JPanel modeTogglePanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
        modeTogglePanel.setBackground(BACKGROUND_COLOR);
        modeTogglePanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        JLabel splitModeLabel = new JLabel("Split Mode:");
        splitModeLabel.setForeground(Color.WHITE);
        splitModeLabel.setFont(new Font("Segoe UI", Font.BOLD, 16));
        JCheckBox splitModeSwitch = new JCheckBox();
        splitModeSwitch.setBackground(BACKGROUND_COLOR);
        splitModeSwitch.setFocusPainted(false);
        // The field assignment lets the tab-change listener and updateNoteListsInAllPanels see
        // this switch.
        PianoLEDMain.splitModeSwitch = splitModeSwitch;
        modeTogglePanel.add(splitModeLabel);
        modeTogglePanel.add(splitModeSwitch);
        mainContainer.add(modeTogglePanel);
        mainContainer.add(Box.createVerticalStrut(10));

        // --- Container for controls that should hide when split mode is off ---
        JPanel controlsContainer = new JPanel();
        controlsContainer.setLayout(new BoxLayout(controlsContainer, BoxLayout.Y_AXIS));
        controlsContainer.setBackground(BACKGROUND_COLOR);
        controlsContainer.setVisible(false); // Start hidden until split mode is enabled
        splitModeControlsContainer = controlsContainer;

        // --- Split Panel 1: Split keyboard in: <Parts Dropdown> --- 
        JPanel topPanel = new JPanel();
        topPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 10, 20));
        topPanel.setOpaque(false);
        JLabel splitKeyboardLabel = new JLabel("Split Keyboard in:");
        splitKeyboardLabel.setForeground(Color.WHITE);
        splitKeyboardLabel.setFont(new Font("Segoe UI", Font.BOLD, 14));
        topPanel.add(splitKeyboardLabel);
        String[] splitParts = {"2 Parts", "3 Parts", "4 Parts"};
        // Each item starts with the part count; activateSplit splits the text on the space, so "3
        // Parts" gives 3.
        JComboBox<String> splitPartsComboBox = new JComboBox<>(splitParts);
        splitPartsComboBox.setBackground(BUTTON_BASE_COLOR);
        splitPartsComboBox.setForeground(Color.WHITE);
        splitPartsComboBox.setPreferredSize(new Dimension(120, 30));
        topPanel.add(splitPartsComboBox);
        // Note picker next to the parts dropdown, kept hidden
        splitNoteComboBox = new JComboBox<>();
        splitNoteComboBox.setBackground(BUTTON_BASE_COLOR);
        splitNoteComboBox.setForeground(Color.WHITE);
        splitNoteComboBox.setPreferredSize(new Dimension(100, 30));
        splitNoteComboBox.setVisible(false);
        topPanel.add(splitNoteComboBox);
        controlsContainer.add(topPanel);

        // --- Split Panel 2: Color buttons and split point dropdowns --- 
        JPanel controlPanel = new JPanel(new GridBagLayout());
        controlPanel.setOpaque(false);
        controlPanel.setVisible(false); // Hidden until split mode is enabled and parts count is chosen
        controlsContainer.add(controlPanel);

        mainContainer.add(controlsContainer);
        splitPanel.add(mainContainer, BorderLayout.NORTH);

        // --- Shared constraints for the control grid ---
        GridBagConstraints gbc = new GridBagConstraints();
        // One constraints object shared by every rebuild; the brightness row resets the fields it
        // widens.
        gbc.insets = new Insets(5, 2, 5, 2);

        // Brightness controls, placed in the grid when the parts are built
        JLabel splitBrightnessLabel = new JLabel("Brightness:");
        splitBrightnessLabel.setForeground(Color.WHITE);
        splitBrightnessLabel.setFont(new Font("Segoe UI", Font.BOLD, 12));
        // Created once and moved into each rebuilt grid; its change listener is attached once
        // below.
        JSlider splitBrightnessSlider = new JSlider(JSlider.HORIZONTAL, 0, 50, 25);
        splitBrightnessSlider.setPreferredSize(new Dimension(DEFAULT_SLIDER_WIDTH, DEFAULT_SLIDER_HEIGHT));
        splitBrightnessSlider.setBackground(BACKGROUND_COLOR);
        splitBrightnessSlider.setForeground(Color.WHITE);

        // Color buttons of the current layout, cleared at the start of each rebuild.
        List<JButton> colorButtons = new ArrayList<>();
        updateNoteListForComboBox(splitNoteComboBox, getCurrentKeyboardSize());
        // Rebuilds the grid for numParts parts. Each call replaces the previous dropdowns and
        // sends default colors and split points to the controller, so changing the part count
        // resets both.
        Consumer<Integer> createColorButtons = numParts -> {
            controlPanel.removeAll();
            colorButtons.clear();
            // Defaults by part index: blue, red, green, yellow. The modulo keeps any index inside
            // the array.
            Color[] defaultColors = {Color.BLUE, Color.RED, Color.GREEN, Color.YELLOW};
            // Create color buttons
            for (int i = 0; i < numParts; i++) {
                JButton colorButton = new JButton("Part " + (i + 1) + " Color");
                colorButton.setBackground(defaultColors[i % defaultColors.length]);
                // Each default color is sent as its button is made, so LED colors match the
                // buttons.
                controller.setSplitPartColor(i, colorButton.getBackground());
                colorButton.setPreferredSize(new Dimension(110, 30));
                colorButton.setForeground(Color.BLACK);
                colorButton.setFocusPainted(false);
                colorButton.setBorderPainted(false);
                // Captured per button so each chooser updates its own part.
                final int partIndex = i;
                colorButton.addActionListener(e -> {
                    Color newColor = JColorChooser.showDialog(frame, "Choose Part " + (partIndex + 1) + " Color", colorButton.getBackground());
                    if (newColor != null) {
                        colorButton.setBackground(newColor);
                        controller.setSplitPartColor(partIndex, newColor);
                    }
                });
                colorButtons.add(colorButton);
            }
            // Add color buttons and split note dropdowns to the GridBagLayout
            if (numParts == 3) {
                gbc.gridx = 0; gbc.gridy = 0;
                controlPanel.add(colorButtons.get(0), gbc);
                JComboBox<String> splitPoint1ComboBox = new JComboBox<>();
                split3ComboBox1 = splitPoint1ComboBox;
                // The keyboard size is read once per rebuild and used by the dropdown listeners
                // below.
                int currentKeyboardSize = getCurrentKeyboardSize();
                updateNoteListForComboBox(splitPoint1ComboBox, currentKeyboardSize);
                splitPoint1ComboBox.setBackground(BUTTON_BASE_COLOR);
                splitPoint1ComboBox.setForeground(Color.WHITE);
                splitPoint1ComboBox.setPreferredSize(new Dimension(70, 30));
                // Selected before any listener is attached, so nothing is sent yet; setSplitPoints
                // below applies the defaults.
                splitPoint1ComboBox.setSelectedItem("C3");
                JComboBox<String> splitPoint2ComboBox = new JComboBox<>();
                split3ComboBox2 = splitPoint2ComboBox;
                // Part 2's list starts above C3, with E5 preferred. E5 is in every keyboard's
                // list, so it is selected.
                selectSplitPointAbove(splitPoint2ComboBox, currentKeyboardSize, "C3", "E5");
                gbc.gridx = 1; gbc.gridy = 0;
                controlPanel.add(splitPoint1ComboBox, gbc);
                gbc.gridx = 2; gbc.gridy = 0;
                controlPanel.add(colorButtons.get(1), gbc);
                splitPoint2ComboBox.setBackground(BUTTON_BASE_COLOR);
                splitPoint2ComboBox.setForeground(Color.WHITE);
                splitPoint2ComboBox.setPreferredSize(new Dimension(70, 30));
                gbc.gridx = 3; gbc.gridy = 0;
                controlPanel.add(splitPoint2ComboBox, gbc);
                gbc.gridx = 4; gbc.gridy = 0;
                controlPanel.add(colorButtons.get(2), gbc);
                // Keep split point 2 above split point 1
                ActionListener forceSplit2Above = e -> {
                    // When point 1 changes, point 2's list is rebuilt above it, keeping the old
                    // point 2 if it is still above. Moving point 1 to F5 with point 2 at E5 drops
                    // E5 and selects F#5.
                    String selectedNote1 = (String) splitPoint1ComboBox.getSelectedItem();
                    if (selectedNote1 != null) {
                        selectSplitPointAbove(splitPoint2ComboBox, currentKeyboardSize, selectedNote1, (String) splitPoint2ComboBox.getSelectedItem());
                    }
                    applySplit3FromUi(splitPoint1ComboBox, splitPoint2ComboBox);
                };
                splitPoint1ComboBox.addActionListener(forceSplit2Above);
                // Sync controller when user changes split point 2 dropdown
                splitPoint2ComboBox.addActionListener(e -> applySplit3FromUi(splitPoint1ComboBox, splitPoint2ComboBox));
                // Defaults go to the controller directly because setting the dropdowns above fired
                // no listener.
                controller.setSplitMode(true);
                controller.setSplitPoints("C3", "E5"); // Set defaults on mode activation
                // Add Show Range checkbox for 3 parts
                JLabel showRangeLabel = new JLabel("Show Range:");
                showRangeLabel.setForeground(Color.WHITE);
                showRangeLabel.setFont(new Font("Segoe UI", Font.BOLD, 12));
                JCheckBox showRangeCheckbox = new JCheckBox();
                showRangeCheckbox.setOpaque(false);
                showRangeCheckbox.setBackground(BACKGROUND_COLOR);
                showRangeCheckbox.setForeground(Color.WHITE);
                showRangeCheckbox.setSelected(true);
                gbc.gridx = 0; gbc.gridy = 2;
                controlPanel.add(showRangeLabel, gbc);
                gbc.gridx = 1; gbc.gridy = 2;
                controlPanel.add(showRangeCheckbox, gbc);
                showRangeCheckbox.addActionListener(e -> controller.setShowSplitRange(showRangeCheckbox.isSelected()));
                // Show range starts on in the controller to match the ticked box.
                controller.setShowSplitRange(true);
            } else if (numParts == 4) {
                // Color button for part 1
                gbc.gridx = 0; gbc.gridy = 0;
                controlPanel.add(colorButtons.get(0), gbc);
                // First split point dropdown
                JComboBox<String> splitPoint1ComboBox = new JComboBox<>();
                split4ComboBox1 = splitPoint1ComboBox;
                int currentKeyboardSize = getCurrentKeyboardSize();
                updateNoteListForComboBox(splitPoint1ComboBox, currentKeyboardSize);
                splitPoint1ComboBox.setBackground(BUTTON_BASE_COLOR);
                splitPoint1ComboBox.setForeground(Color.WHITE);
                splitPoint1ComboBox.setPreferredSize(new Dimension(70, 30));
                gbc.gridx = 1; gbc.gridy = 0;
                controlPanel.add(splitPoint1ComboBox, gbc);
                // Color button for part 2
                gbc.gridx = 2; gbc.gridy = 0;
                controlPanel.add(colorButtons.get(1), gbc);
                // Second split point dropdown
                JComboBox<String> splitPoint2ComboBox = new JComboBox<>();
                split4ComboBox2 = splitPoint2ComboBox;
                updateNoteListForComboBox(splitPoint2ComboBox, currentKeyboardSize);
                splitPoint2ComboBox.setBackground(BUTTON_BASE_COLOR);
                splitPoint2ComboBox.setForeground(Color.WHITE);
                splitPoint2ComboBox.setPreferredSize(new Dimension(70, 30));
                gbc.gridx = 3; gbc.gridy = 0;
                controlPanel.add(splitPoint2ComboBox, gbc);
                // Color button for part 3
                gbc.gridx = 4; gbc.gridy = 0;
                controlPanel.add(colorButtons.get(2), gbc);
                // Third split point dropdown
                JComboBox<String> splitPoint3ComboBox = new JComboBox<>();
                split4ComboBox3 = splitPoint3ComboBox;
                updateNoteListForComboBox(splitPoint3ComboBox, currentKeyboardSize);
                splitPoint3ComboBox.setBackground(BUTTON_BASE_COLOR);
                splitPoint3ComboBox.setForeground(Color.WHITE);
                splitPoint3ComboBox.setPreferredSize(new Dimension(70, 30));
                gbc.gridx = 5; gbc.gridy = 0;
                controlPanel.add(splitPoint3ComboBox, gbc);
                // Color button for part 4
                gbc.gridx = 6; gbc.gridy = 0;
                controlPanel.add(colorButtons.get(3), gbc);
                // Set default split points F2, E4, C6
                splitPoint1ComboBox.setSelectedItem("F2");
                selectSplitPointAbove(splitPoint2ComboBox, currentKeyboardSize, "F2", "E4");
                String defaultSplit2 = (String) splitPoint2ComboBox.getSelectedItem();
                if (defaultSplit2 != null) {
                    selectSplitPointAbove(splitPoint3ComboBox, currentKeyboardSize, defaultSplit2, "C6");
                }
                // Add listeners for dropdown changes to ensure ascending order
                splitPoint1ComboBox.addActionListener(e -> {
                    // Changing point 1 refilters point 2 above it and then point 3 above point 2,
                    // which keeps the three points ascending.
                    String selectedNote1 = (String) splitPoint1ComboBox.getSelectedItem();
                    if (selectedNote1 != null) {
                        selectSplitPointAbove(splitPoint2ComboBox, currentKeyboardSize, selectedNote1, (String) splitPoint2ComboBox.getSelectedItem());
                        String selectedNote2 = (String) splitPoint2ComboBox.getSelectedItem();
                        if (selectedNote2 != null) {
                            selectSplitPointAbove(splitPoint3ComboBox, currentKeyboardSize, selectedNote2, (String) splitPoint3ComboBox.getSelectedItem());
                        }
                    }
                    applySplit4FromUi(splitPoint1ComboBox, splitPoint2ComboBox, splitPoint3ComboBox);
                });
                // Changing point 2 only needs point 3 refiltered before the split is sent.
                splitPoint2ComboBox.addActionListener(e -> {
                    String selectedNote2 = (String) splitPoint2ComboBox.getSelectedItem();
                    if (selectedNote2 != null) {
                        selectSplitPointAbove(splitPoint3ComboBox, currentKeyboardSize, selectedNote2, (String) splitPoint3ComboBox.getSelectedItem());
                    }
                    applySplit4FromUi(splitPoint1ComboBox, splitPoint2ComboBox, splitPoint3ComboBox);
                });
                splitPoint3ComboBox.addActionListener(e -> applySplit4FromUi(splitPoint1ComboBox, splitPoint2ComboBox, splitPoint3ComboBox));
                controller.setSplitMode(true);
                controller.setSplitPoints4Parts("F2", "E4", "C6"); // Set defaults on mode activation
                // Add Show Range checkbox for 4 parts
                JLabel showRangeLabel = new JLabel("Show Range:");
                showRangeLabel.setForeground(Color.WHITE);
                showRangeLabel.setFont(new Font("Segoe UI", Font.BOLD, 12));
                JCheckBox showRangeCheckbox = new JCheckBox();
                showRangeCheckbox.setOpaque(false);
                showRangeCheckbox.setBackground(BACKGROUND_COLOR);
                showRangeCheckbox.setForeground(Color.WHITE);
                showRangeCheckbox.setSelected(true);
                gbc.gridx = 0; gbc.gridy = 2;
                controlPanel.add(showRangeLabel, gbc);
                gbc.gridx = 1; gbc.gridy = 2;
                controlPanel.add(showRangeCheckbox, gbc);
                showRangeCheckbox.addActionListener(e -> controller.setShowSplitRange(showRangeCheckbox.isSelected()));
                controller.setShowSplitRange(true);
            } else if (numParts == 2) {
                // Color button for part 1
                gbc.gridx = 0; gbc.gridy = 0;
                controlPanel.add(colorButtons.get(0), gbc);
                // Split point dropdown
                JComboBox<String> splitPointComboBox = new JComboBox<>();
                split2ComboBox = splitPointComboBox;
                int currentKeyboardSize = getCurrentKeyboardSize();
                updateNoteListForComboBox(splitPointComboBox, currentKeyboardSize);
                splitPointComboBox.setBackground(BUTTON_BASE_COLOR);
                splitPointComboBox.setForeground(Color.WHITE);
                splitPointComboBox.setPreferredSize(new Dimension(70, 30));
                // C4 by default; it is applied to the controller below because no listener is
                // attached yet.
                splitPointComboBox.setSelectedItem("C4");
                gbc.gridx = 1; gbc.gridy = 0;
                controlPanel.add(splitPointComboBox, gbc);
                gbc.gridx = 2; gbc.gridy = 0;
                controlPanel.add(colorButtons.get(1), gbc);
                // Add listener for dropdown change
                splitPointComboBox.addActionListener(e -> {
                    String selectedNote = (String) splitPointComboBox.getSelectedItem();
                    if (selectedNote != null) {
                        controller.setSplitMode(true);
                        controller.setSplitNote(selectedNote);
                    }
                });
                controller.setSplitMode(true);
                controller.setSplitNote("C4"); // Set default on mode activation
                // Add Show Range checkbox for 2 parts
                JLabel showRangeLabel = new JLabel("Show Range:");
                showRangeLabel.setForeground(Color.WHITE);
                showRangeLabel.setFont(new Font("Segoe UI", Font.BOLD, 12));
                JCheckBox showRangeCheckbox = new JCheckBox();
                showRangeCheckbox.setOpaque(false);
                showRangeCheckbox.setBackground(BACKGROUND_COLOR);
                showRangeCheckbox.setForeground(Color.WHITE);
                showRangeCheckbox.setSelected(true);
                gbc.gridx = 0; gbc.gridy = 2;
                controlPanel.add(showRangeLabel, gbc);
                gbc.gridx = 1; gbc.gridy = 2;
                controlPanel.add(showRangeCheckbox, gbc);
                showRangeCheckbox.addActionListener(e -> controller.setShowSplitRange(showRangeCheckbox.isSelected()));
                controller.setShowSplitRange(true);
            }
            // Rows 0–2 hold the part-specific controls; animate, brightness and randomize follow
            // on rows 3 to 5.
            int animateRow = 3;
            JLabel splitAnimateLabel = new JLabel("Animate:");
            splitAnimateLabel.setForeground(Color.WHITE);
            splitAnimateLabel.setFont(new Font("Segoe UI", Font.BOLD, 12));
            JCheckBox splitHighlightAnimateCheckBox = new JCheckBox();
            splitHighlightAnimateCheckBox.setOpaque(false);
            splitHighlightAnimateCheckBox.setToolTipText("Show Range on: dim zones with bright wave (like Scale). Show Range off: wave only on a dark strip");
            JCheckBox splitSweepAnimateCheckBox = new JCheckBox();
            splitSweepAnimateCheckBox.setOpaque(false);
            splitSweepAnimateCheckBox.setToolTipText("Show Range on: black dot on lit zones (like Scale). Show Range off: single LED in zone color");
            // The animate boxes are rebuilt each time but start from the controller's split
            // animate mode, so the setting survives a change of part count.
            PianoController.ScaleAnimateMode initialSplitAnimateMode = controller.getSplitAnimateMode();
            splitHighlightAnimateCheckBox.setSelected(initialSplitAnimateMode == PianoController.ScaleAnimateMode.HIGHLIGHT);
            splitSweepAnimateCheckBox.setSelected(initialSplitAnimateMode == PianoController.ScaleAnimateMode.SWEEP);
            splitHighlightAnimateCheckBox.addActionListener(e -> {
                if (splitHighlightAnimateCheckBox.isSelected()) {
                    splitSweepAnimateCheckBox.setSelected(false);
                    controller.setSplitAnimateMode(PianoController.ScaleAnimateMode.HIGHLIGHT);
                } else if (!splitSweepAnimateCheckBox.isSelected()) {
                    controller.setSplitAnimateMode(PianoController.ScaleAnimateMode.OFF);
                }
            });
            splitSweepAnimateCheckBox.addActionListener(e -> {
                if (splitSweepAnimateCheckBox.isSelected()) {
                    splitHighlightAnimateCheckBox.setSelected(false);
                    controller.setSplitAnimateMode(PianoController.ScaleAnimateMode.SWEEP);
                } else if (!splitHighlightAnimateCheckBox.isSelected()) {
                    controller.setSplitAnimateMode(PianoController.ScaleAnimateMode.OFF);
                }
            });
            JPanel splitAnimateCheckBoxPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
            splitAnimateCheckBoxPanel.setOpaque(false);
            splitAnimateCheckBoxPanel.add(splitHighlightAnimateCheckBox);
            splitAnimateCheckBoxPanel.add(splitSweepAnimateCheckBox);
            gbc.gridx = 0; gbc.gridy = animateRow;
            controlPanel.add(splitAnimateLabel, gbc);
            gbc.gridx = 1; gbc.gridy = animateRow;
            controlPanel.add(splitAnimateCheckBoxPanel, gbc);
            // Row 4: Brightness
            int brightnessRow = 4;
            // Give 4-part mode a wider layout: label in col 0, slider spans to col 6
            gbc.gridx = 0; gbc.gridy = brightnessRow; gbc.gridwidth = 1; gbc.weightx = 0; gbc.fill = GridBagConstraints.NONE;
            controlPanel.add(splitBrightnessLabel, gbc);
            gbc.gridx = 1; gbc.gridy = brightnessRow;
            // With 4 parts the slider spans six columns and stretches; otherwise it takes one
            // column at the default size.
            if (numParts == 4) {
                splitBrightnessSlider.setPreferredSize(new Dimension(140, 22));
                gbc.gridwidth = 6; // span across the 4-part row
                gbc.weightx = 1.0;
                gbc.fill = GridBagConstraints.HORIZONTAL;
            } else {
                splitBrightnessSlider.setPreferredSize(new Dimension(DEFAULT_SLIDER_WIDTH, DEFAULT_SLIDER_HEIGHT));
                gbc.gridwidth = 1; gbc.weightx = 0; gbc.fill = GridBagConstraints.NONE;
            }
            controlPanel.add(splitBrightnessSlider, gbc);
            gbc.gridwidth = 1; gbc.weightx = 0; gbc.fill = GridBagConstraints.NONE; // reset
            // Row 5: Randomize on play
            JLabel randomColorLabel = new JLabel("Randomize:");
            randomColorLabel.setToolTipText("Notes will light of random colors on play");
            randomColorLabel.setForeground(Color.WHITE);
            randomColorLabel.setFont(new Font("Segoe UI", Font.BOLD, 12));
            JCheckBox randomColorCheckbox = new JCheckBox();
            randomColorCheckbox.setToolTipText("Notes will light of random colors on play");
            randomColorCheckbox.setOpaque(false);
            randomColorCheckbox.setBackground(BACKGROUND_COLOR);
            randomColorCheckbox.setForeground(Color.WHITE);
            gbc.gridx = 0; gbc.gridy = brightnessRow + 1;
            controlPanel.add(randomColorLabel, gbc);
            gbc.gridx = 1; gbc.gridy = brightnessRow + 1;
            controlPanel.add(randomColorCheckbox, gbc);
            randomColorCheckbox.addActionListener(e -> controller.setSplitRandomColor(randomColorCheckbox.isSelected()));
            controlPanel.revalidate();
            controlPanel.repaint();
        };
        // Set default selection to 2 parts
        splitPartsComboBox.setSelectedItem("2 Parts");
        // Attached once; the same slider is reused by every rebuild.
        splitBrightnessSlider.addChangeListener(e -> {
            int sliderValue = splitBrightnessSlider.getValue();
            controller.setBrightness(sliderValue);
        });
        // Logic to activate split mode when a number of parts is selected
        Runnable activateSplit = () -> {
            // Builds controls only while the switch is on, so changing the parts dropdown with
            // split off does nothing.
            String selectedParts = (String) splitPartsComboBox.getSelectedItem();
            if (selectedParts != null && splitModeSwitch.isSelected()) {
                int numParts = Integer.parseInt(selectedParts.split(" ")[0]);
                splitNoteComboBox.setVisible(false);
                createColorButtons.accept(numParts);
                controlPanel.setVisible(true);
                // Show range is turned on for every count the dropdown offers.
                if (numParts == 2 || numParts == 3 || numParts == 4) {
                    controller.setShowSplitRange(true);
                } else {
                    controller.setShowSplitRange(false);
                }
                splitPanel.revalidate();
                splitPanel.repaint();
            }
        };
        // Listen for changes to the parts dropdown
        splitPartsComboBox.addActionListener(e -> activateSplit.run());
        // Listen for toggle of the split mode switch
        splitModeSwitch.addActionListener(e -> {
            boolean isEnabled = splitModeSwitch.isSelected();
            if (isEnabled) {
                controlsContainer.setVisible(true);
                // Always reset to a valid state
                if (splitPartsComboBox.getSelectedItem() == null || splitPartsComboBox.getSelectedIndex() < 0) {
                    splitPartsComboBox.setSelectedItem("2 Parts");
                }
                activateSplit.run();
            } else {
                // Turning split off hides the controls and clears split in the controller; the
                // grid is rebuilt the next time split is enabled.
                controlsContainer.setVisible(false);
                controller.clearSplit();
            }
            splitPanel.revalidate();
            splitPanel.repaint();
        });
        // Controls stay hidden until split mode is switched on
        return splitPanel;
    }



    /**
     * Animations tab header: a combo box of animation names, a stop button, and the second set of
     * animation menu listeners, which set modes and button colors.
     */
    private static JPanel createAnimationsPanel() {
        JPanel animationsPanel = new JPanel(new BorderLayout());
        animationsPanel.setBackground(BACKGROUND_COLOR);
    
        // Top container for animation selection
        JPanel topPanel = new JPanel();
        topPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 10, 20));
        topPanel.setOpaque(false);
        
        // Animation selection label and combo box
        JLabel animationLabel = new JLabel("Animation:");
        animationLabel.setForeground(Color.WHITE);
        animationLabel.setFont(new Font("Segoe UI", Font.BOLD, 14));
        topPanel.add(animationLabel);
    
        // Display names; the switch below maps each one to a mode key, for example "Star Wars" to
        // STARWARS.
        String[] animations = {
            "Rainbow", "Tetris", "Sunshine", "Rain", "Comet", "Aurora",
            "Fire", "Star Wars", "Heart Beat", "Coral", "Color Wipe",
            "Supernova", "Glass Fade", "Radar"
        };
        
        JComboBox<String> animationComboBox = new JComboBox<>(animations);
        animationComboBox.setBackground(BUTTON_BASE_COLOR);
        animationComboBox.setForeground(Color.WHITE);
        animationComboBox.setPreferredSize(new Dimension(130, 30));
        PianoLEDMain.animationComboBox = animationComboBox;
        topPanel.add(animationComboBox);

        // Show a placeholder in italics while nothing is selected
        animationComboBox.setRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = 6L;

            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                    boolean cellHasFocus) {
                // Draws the italic placeholder whenever the value is null, which is what the
                // closed box shows with no selection.
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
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
        // Cleared before the listener below is attached, so no animation starts at build time.
        animationComboBox.setSelectedIndex(-1);
        
        JButton stopAnimationButton = new JButton("×");
        stopAnimationButton.setBackground(new Color(220, 53, 69));
        stopAnimationButton.setForeground(Color.WHITE);
        stopAnimationButton.setFont(new Font("Segoe UI", Font.BOLD, 16));
        stopAnimationButton.setPreferredSize(new Dimension(30, 30));
        stopAnimationButton.setFocusPainted(true);
        stopAnimationButton.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        topPanel.add(stopAnimationButton);
        topPanel.add(Box.createHorizontalStrut(10));
        
        // Add top panel to main panel
        animationsPanel.add(topPanel, BorderLayout.NORTH);

        // Switch the animation mode when the selection changes
        animationComboBox.addActionListener(e -> {
            // Each case shows its card, sets the mode and resets brightness to 25. Rainbow and
            // Tetris go through their menu items so those items' listeners run as well.
            String selectedAnimation = (String) animationComboBox.getSelectedItem();
            if (selectedAnimation != null && !selectedAnimation.equals("Select animation")) {
                // Reset visibility of all panels
                animationControlsContainer.setVisible(false);
                
                // Show relevant controls based on selected animation
                switch (selectedAnimation) {
                    case "Color Wipe":
                        showAnimationControls("COLORWIPE");
                        // Set the mode using the existing PianoController method
                        controller.setMode("COLORWIPE");
                        brightnessSlider.setValue(DEFAULT_BRIGHTNESS);
                        controller.setBrightness(DEFAULT_BRIGHTNESS);
                        break;
                    case "Radar":
                        showAnimationControls("RADAR");
                        controller.setMode("RADAR");
                        brightnessSlider.setValue(DEFAULT_BRIGHTNESS);
                        controller.setBrightness(DEFAULT_BRIGHTNESS);
                        break;
                    case "Rainbow":
                        // doClick runs both rainbowMode listeners, which set the mode, show the
                        // card and reset the card's controls.
                        rainbowMode.doClick();
                        brightnessSlider.setValue(DEFAULT_BRIGHTNESS);
                        controller.setBrightness(DEFAULT_BRIGHTNESS);

                        break;
                    case "Comet":
                        showAnimationControls("COMET");
                        controller.setMode("COMET");
                        brightnessSlider.setValue(DEFAULT_BRIGHTNESS);
                        controller.setBrightness(DEFAULT_BRIGHTNESS);
                        break;
                        
                    case "Tetris":
                        showAnimationControls("TETRIS");
                        tetrisMode.doClick();
                        brightnessSlider.setValue(DEFAULT_BRIGHTNESS);
                        controller.setBrightness(DEFAULT_BRIGHTNESS);

                        break;
                    case "Aurora":
                        showAnimationControls("AURORA");
                        controller.setMode("AURORA");
                        brightnessSlider.setValue(DEFAULT_BRIGHTNESS);
                        controller.setBrightness(DEFAULT_BRIGHTNESS);

                        break;
                    case "Fire":
                        showAnimationControls("FIRE");
                        controller.setMode("FIRE");
                        brightnessSlider.setValue(DEFAULT_BRIGHTNESS);

                        controller.setBrightness(DEFAULT_BRIGHTNESS);

                        break;
                    case "Star Wars":
                        showAnimationControls("STARWARS");
                        controller.setMode("STARWARS");
                        brightnessSlider.setValue(DEFAULT_BRIGHTNESS);

                        controller.setBrightness(DEFAULT_BRIGHTNESS);

                        break;
                    case "Rain":
                        showAnimationControls("RAIN");
                        controller.setMode("RAIN");
                        brightnessSlider.setValue(DEFAULT_BRIGHTNESS);

                        controller.setBrightness(DEFAULT_BRIGHTNESS);

                        break;
                    case "Heart Beat":
                        showAnimationControls("HEARTBEAT");
                        controller.setMode("HEARTBEAT");
                        brightnessSlider.setValue(DEFAULT_BRIGHTNESS);

                        controller.setBrightness(DEFAULT_BRIGHTNESS);

                        break;
                    case "Coral":
                        showAnimationControls("CORAL");
                        controller.setMode("CORAL");
                        brightnessSlider.setValue(DEFAULT_BRIGHTNESS);

                        controller.setBrightness(DEFAULT_BRIGHTNESS);

                        break;

                    case "Glass Fade":
                        showAnimationControls("GLASSFADE");
                        animationControlsContainer.setVisible(true);
                        controller.setMode("GLASSFADE");
                        brightnessSlider.setValue(DEFAULT_BRIGHTNESS);

                        controller.setBrightness(DEFAULT_BRIGHTNESS);

                        break;
                    case "Supernova":
                        showAnimationControls("SUPERNOVA");
                        animationControlsContainer.setVisible(true);
                        controller.setMode("SUPERNOVA");
                        brightnessSlider.setValue(DEFAULT_BRIGHTNESS);

                        controller.setBrightness(DEFAULT_BRIGHTNESS);

                        break;
                    case "Sunshine":
                        showAnimationControls("SUNSHINE");
                        // Sunshine colors are sent unscaled from the button backgrounds before the
                        // mode starts.
                        controller.setSunshineColor1(sunshineColor1.getBackground());
                        controller.setSunshineColor2(sunshineColor2.getBackground());
                        controller.setMode("SUNSHINE");
                        brightnessSlider.setValue(DEFAULT_BRIGHTNESS);

                        controller.setBrightness(DEFAULT_BRIGHTNESS);

                        break;

                    default:
                        showAnimationControls(null);
                        // Fallback for a name without a case: "Heart Beat" would become HEARTBEAT.
                        controller.setMode(selectedAnimation.toUpperCase().replace(" ", ""));
                        break;
                }
                
                // Update UI
                animationControlsContainer.setVisible(true);
                // Marks the animation button active and resets the Main-tab buttons, as the mode
                // handlers do.
                animationModeButton.setBackground(BUTTON_BASE_COLOR.darker());
                modesButton.setBackground(BUTTON_BASE_COLOR);
                randomButton.setSelected(false);
                randomButton.setBackground(BUTTON_BASE_COLOR);
                colorButton.setBackground(BUTTON_BASE_COLOR);
                effectsButton.setBackground(BUTTON_BASE_COLOR);
                
            } else {
                // An empty selection, caused by the stop button or the tab-change listener, hides
                // the controls and clears the mode.
                showAnimationControls(null);
                animationControlsContainer.setVisible(false);
                controller.setMode(null);
            }
        });

    
        // Add button action listeners with explicit mode setting
        animationModeButton.addActionListener(e -> {
            animationMenu.show(animationModeButton, 0, animationModeButton.getHeight());
        });

        // Clearing the combo box afterwards clears the mode through the listener above.
        stopAnimationButton.addActionListener(e -> {
            controller.stopAllAnimations();
            animationModeButton.setSelected(false);
            animationModeButton.setBackground(BUTTON_BASE_COLOR);
            animationComboBox.setSelectedIndex(-1);
        });

// Second rainbowMode listener. Together with the one in initializeComponents, it sets the mode,
// shows the card, resets the card, the buttons and brightness.
rainbowMode.addActionListener(e -> {
    controller.setMode("RAINBOW");
    showAnimationControls("RAINBOW");
    // Make sure to update the UI after changing controls
    animationControlsContainer.revalidate();
    animationControlsContainer.repaint();
    animationModeButton.setBackground(BUTTON_BASE_COLOR.darker());
    modesButton.setBackground(BUTTON_BASE_COLOR);
    randomButton.setSelected(false);
    randomButton.setBackground(BUTTON_BASE_COLOR);
    colorButton.setBackground(BUTTON_BASE_COLOR);
    effectsButton.setBackground(BUTTON_BASE_COLOR);
    brightnessSlider.setValue(DEFAULT_BRIGHTNESS);
    controller.setBrightness(DEFAULT_BRIGHTNESS);
});

        // Only this tetrisMode listener starts the mode; the card has none.
        tetrisMode.addActionListener(e -> {
            controller.setMode("TETRIS");
            animationModeButton.setBackground(BUTTON_BASE_COLOR.darker());
            modesButton.setBackground(BUTTON_BASE_COLOR);
            randomButton.setSelected(false);
            randomButton.setBackground(BUTTON_BASE_COLOR);
            colorButton.setBackground(BUTTON_BASE_COLOR);
            effectsButton.setBackground(BUTTON_BASE_COLOR);
            brightnessSlider.setValue(DEFAULT_BRIGHTNESS);
            controller.setBrightness(DEFAULT_BRIGHTNESS);
        });

        auroraMode.addActionListener(e -> {
            controller.setMode("AURORA");
            animationModeButton.setBackground(BUTTON_BASE_COLOR.darker());
            modesButton.setBackground(BUTTON_BASE_COLOR);
            randomButton.setSelected(false);
            randomButton.setBackground(BUTTON_BASE_COLOR);
            colorButton.setBackground(BUTTON_BASE_COLOR);
            effectsButton.setBackground(BUTTON_BASE_COLOR);
            brightnessSlider.setValue(DEFAULT_BRIGHTNESS);            controller.setBrightness(DEFAULT_BRIGHTNESS);
        });

        fireMode.addActionListener(e -> {
            controller.setMode("FIRE");
            showAnimationControls("FIRE");
            animationModeButton.setBackground(BUTTON_BASE_COLOR.darker());
            modesButton.setBackground(BUTTON_BASE_COLOR);
            randomButton.setSelected(false);
            randomButton.setBackground(BUTTON_BASE_COLOR);
            colorButton.setBackground(BUTTON_BASE_COLOR);
            effectsButton.setBackground(BUTTON_BASE_COLOR);
            brightnessSlider.setValue(DEFAULT_BRIGHTNESS);            controller.setBrightness(DEFAULT_BRIGHTNESS);
        });

        starwarsMode.addActionListener(e -> {
            controller.setMode("STARWARS");
            animationModeButton.setBackground(BUTTON_BASE_COLOR.darker());
            modesButton.setBackground(BUTTON_BASE_COLOR);
            randomButton.setSelected(false);
            randomButton.setBackground(BUTTON_BASE_COLOR);
            colorButton.setBackground(BUTTON_BASE_COLOR);
            effectsButton.setBackground(BUTTON_BASE_COLOR);
            brightnessSlider.setValue(DEFAULT_BRIGHTNESS);            controller.setBrightness(DEFAULT_BRIGHTNESS);
        });

        rainMode.addActionListener(e -> {
            controller.setMode("RAIN");
            animationModeButton.setBackground(BUTTON_BASE_COLOR.darker());
            modesButton.setBackground(BUTTON_BASE_COLOR);
            randomButton.setSelected(false);
            randomButton.setBackground(BUTTON_BASE_COLOR);
            colorButton.setBackground(BUTTON_BASE_COLOR);
            effectsButton.setBackground(BUTTON_BASE_COLOR);
            brightnessSlider.setValue(DEFAULT_BRIGHTNESS);            controller.setBrightness(DEFAULT_BRIGHTNESS);
        });

        // Comet defaults are sent to the controller before the mode starts. They match the
        // defaults the other cometMode listener puts on the card.
        cometMode.addActionListener(e -> {
            controller.setStarColor(new Color(255, 255, 255));  // Default white for stars
                                    controller.setCometColor(new Color(0, 191, 255));   // Default blue for comet
                                    controller.setBrightness(DEFAULT_BRIGHTNESS);  // Reduced brightness
                                    controller.setCometReverse(false);  // Start with normal direction
                                    controller.setMode("COMET");
            showAnimationControls("COMET");
            animationModeButton.setBackground(BUTTON_BASE_COLOR.darker());
            modesButton.setBackground(BUTTON_BASE_COLOR);
            randomButton.setSelected(false);
            randomButton.setBackground(BUTTON_BASE_COLOR);
            colorButton.setBackground(BUTTON_BASE_COLOR);
            effectsButton.setBackground(BUTTON_BASE_COLOR);
            brightnessSlider.setValue(DEFAULT_BRIGHTNESS);            controller.setBrightness(DEFAULT_BRIGHTNESS);
        });

        heartbeatMode.addActionListener(e -> {
            controller.setMode("HEARTBEAT");
            animationModeButton.setBackground(BUTTON_BASE_COLOR.darker());
            modesButton.setBackground(BUTTON_BASE_COLOR);
            randomButton.setSelected(false);
            randomButton.setBackground(BUTTON_BASE_COLOR);
            colorButton.setBackground(BUTTON_BASE_COLOR);
            effectsButton.setBackground(BUTTON_BASE_COLOR);
            brightnessSlider.setValue(DEFAULT_BRIGHTNESS);            controller.setBrightness(DEFAULT_BRIGHTNESS);
        });

        coralMode.addActionListener(e -> {
            controller.setMode("CORAL");
            animationModeButton.setBackground(BUTTON_BASE_COLOR.darker());
            modesButton.setBackground(BUTTON_BASE_COLOR);
            randomButton.setSelected(false);
            randomButton.setBackground(BUTTON_BASE_COLOR);
            colorButton.setBackground(BUTTON_BASE_COLOR);
            effectsButton.setBackground(BUTTON_BASE_COLOR);
            brightnessSlider.setValue(DEFAULT_BRIGHTNESS);            controller.setBrightness(DEFAULT_BRIGHTNESS);
        });

        // Add the top panel to the main panel
        animationsPanel.add(topPanel, BorderLayout.NORTH);
    
        return animationsPanel;
    }

    /**
     * Scales only the HSB brightness and keeps hue and saturation. Yellow (255, 255, 0) at 0.5
     * becomes about (128, 128, 0); 0 gives black and 1 returns the color unchanged.
     */
    private static Color applyBrightness(Color color, float brightness) {
        float[] hsb = Color.RGBtoHSB(color.getRed(), color.getGreen(), 
                                    color.getBlue(), null);
        return Color.getHSBColor(hsb[0], hsb[1], hsb[2] * brightness);
    }

    /**
     * Scale tab: a mode switch that reveals key and scale dropdowns. Any change of either finds
     * the scale again, and while the switch is on the SCALE card is shown.
     */
    private static JPanel createScalePanel() {
        JPanel scalePanel = new JPanel(new BorderLayout());
        scalePanel.setBackground(BACKGROUND_COLOR);
        
        // Main content container with padding
        JPanel mainContainer = new JPanel();
        mainContainer.setLayout(new BoxLayout(mainContainer, BoxLayout.Y_AXIS));
        mainContainer.setBackground(BACKGROUND_COLOR);
        mainContainer.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
        
        // Scale mode toggle with label
        JPanel modeTogglePanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
        modeTogglePanel.setBackground(BACKGROUND_COLOR);
        modeTogglePanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        
        JLabel scaleModeLabel = new JLabel("Scale Mode:");
        scaleModeLabel.setForeground(Color.WHITE);
        scaleModeLabel.setFont(new Font("Segoe UI", Font.BOLD, 16));
        
        JCheckBox scaleModeSwitch = new JCheckBox();
        scaleModeSwitch.setBackground(BACKGROUND_COLOR);
        scaleModeSwitch.setFocusPainted(false);
        
        // The field assignment lets the tab-change listener untick this switch.
        PianoLEDMain.scaleModeSwitch = scaleModeSwitch;
        
        modeTogglePanel.add(scaleModeLabel);
        modeTogglePanel.add(scaleModeSwitch);
        mainContainer.add(modeTogglePanel);
        
        // Add some spacing
        mainContainer.add(Box.createVerticalStrut(10));
        
        // Scale controls container
        JPanel controlsContainer = new JPanel();
        controlsContainer.setLayout(new BoxLayout(controlsContainer, BoxLayout.Y_AXIS));
        controlsContainer.setBackground(BACKGROUND_COLOR);
        controlsContainer.setVisible(false);
        PianoLEDMain.scaleModeControlsContainer = controlsContainer;
        
        JPanel topPanel = new JPanel();
        topPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 10, 20));
        topPanel.setOpaque(false);
        
        // Key selection
        JLabel keyLabel = new JLabel("Key:");
        keyLabel.setForeground(Color.WHITE);
        keyLabel.setFont(new Font("Segoe UI", Font.BOLD, 14));
        
        // Cleared first so the twelve keys are not added twice if this method runs again.
        keyComboBox.removeAllItems();
        // Sharp keys carry both spellings; the text is passed unchanged to findScale.
        String[] keys = {"C", "C#/Db", "D", "D#/Eb", "E", "F", "F#/Gb", "G", "G#/Ab", "A", "A#/Bb", "B"};
        for (String key : keys) {
            keyComboBox.addItem(key);
        }
        keyComboBox.setBackground(BUTTON_BASE_COLOR);
        keyComboBox.setForeground(Color.WHITE);
        keyComboBox.setPreferredSize(new Dimension(100, 30));
        
        // Scale selection
        JLabel scaleLabel = new JLabel("Scale:");
        scaleLabel.setForeground(Color.WHITE);
        scaleLabel.setFont(new Font("Segoe UI", Font.BOLD, 14));
        
        scaleComboBox.setBackground(BUTTON_BASE_COLOR);
        scaleComboBox.setForeground(Color.WHITE);
        scaleComboBox.setPreferredSize(new Dimension(230, 30));
        
        topPanel.add(keyLabel);
        topPanel.add(keyComboBox);
        topPanel.add(scaleLabel);
        topPanel.add(scaleComboBox);
        controlsContainer.add(topPanel);
        
        mainContainer.add(controlsContainer);
        scalePanel.add(mainContainer, BorderLayout.NORTH);
        
        // Defaults are set before the listeners are attached, so no scale is found at build time.
        keyComboBox.setSelectedItem("C");
        scaleComboBox.setSelectedItem("Major");
        
        // Combined action for both scale activation and screen switching
        Runnable activateScale = () -> {
            // Calls findScale and marks the scale as pressed whether or not the switch is on; only
            // showing the card depends on the switch.
            String selectedKey = (String) keyComboBox.getSelectedItem();
            String selectedScale = (String) scaleComboBox.getSelectedItem();
            if (selectedKey != null && selectedScale != null) {
                System.out.println("DEBUG: activateScale called - key=" + selectedKey + ", scale=" + selectedScale + ", switch enabled=" + scaleModeSwitch.isSelected());
                controller.findScale(selectedKey, selectedScale);
                // Set the scale button pressed state in the controller
                controller.setfindScalebuttonPressed(true);
                
                // Use the scale mode switch state to determine whether to show Scale Mode screen
                if (scaleModeSwitch.isSelected()) {
                    // Switch to the scale controls panel in the bottom container
                    scaleControlsContainer.setVisible(true);
                    
                    // Reset other buttons to default color
                    effectsButton.setBackground(BUTTON_BASE_COLOR);
                    randomButton.setBackground(BUTTON_BASE_COLOR);
                    modesButton.setBackground(BUTTON_BASE_COLOR);
                    colorButton.setBackground(BUTTON_BASE_COLOR);
                    
                    // Switch to the scale card
                    CardLayout cardLayout = (CardLayout) scaleControlsContainer.getLayout();
                    // Shows the SCALE card after resetting the Main-tab buttons.
                    cardLayout.show(scaleControlsContainer, "SCALE");
                    
                    // Force a UI refresh
                    frame.revalidate();
                    frame.repaint();
                }
            }
        };

        // Re-apply the scale whenever the key or the scale changes
        keyComboBox.addActionListener(e -> activateScale.run());
        scaleComboBox.addActionListener(e -> activateScale.run());
        
        // Handling for the scale mode switch
        scaleModeSwitch.addActionListener(e -> {
            boolean isEnabled = scaleModeSwitch.isSelected();
            
            if (isEnabled) {
                // If enabling scale mode
                controlsContainer.setVisible(true);
                
                // Make sure we have default selections if none are set
                if (keyComboBox.getSelectedItem() == null || keyComboBox.getSelectedIndex() < 0) {
                    // setSelectedItem fires this box's listener, which runs activateScale before
                    // the explicit call below.
                    keyComboBox.setSelectedItem("C");
                }
                if (scaleComboBox.getSelectedItem() == null || scaleComboBox.getSelectedIndex() < 0) {
                    scaleComboBox.setSelectedItem("Major");
                }
                
                // Activate the scale immediately - this will select the Scale Mode screen
                activateScale.run();
            } else {
                // If disabling scale mode
                controlsContainer.setVisible(false);
                // Turning off clears scale finding and the pressed flag the brightness listener
                // checks, then hides the card.
                controller.clearScaleFindingMode();
                // Set the scale button pressed state in the controller to false
                controller.setfindScalebuttonPressed(false);
                // Hide the scale controls panel
                scaleControlsContainer.setVisible(false);
                
            }
            
            // Make sure UI updates
            scalePanel.revalidate();
            scalePanel.repaint();
        });
        
        return scalePanel;
    }

    /**
     * Multi Color tab: a toggle that reveals a show-notes switch, a brightness slider and twelve
     * pitch-class color buttons.
     */
    private static JPanel createMultiColorPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBackground(BACKGROUND_COLOR);
        panel.setBorder(BorderFactory.createEmptyBorder(12, 16, 12, 16));

        // Top row: toggle
        JPanel topRow = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 8));
        topRow.setBackground(BACKGROUND_COLOR);
        JLabel toggleLabel = new JLabel("Multi Color:");
        toggleLabel.setForeground(Color.WHITE);
        toggleLabel.setFont(new Font("Segoe UI", Font.BOLD, 16));
        JCheckBox toggle = new JCheckBox();
        toggle.setBackground(BACKGROUND_COLOR);
        toggle.setFocusPainted(false);
        multiColorModeSwitch = toggle; // Assign to global
        topRow.add(toggleLabel);
        topRow.add(toggle);

        // Compact settings row
        JPanel settingsRow = new JPanel(new FlowLayout(FlowLayout.CENTER, 12, 6));
        settingsRow.setBackground(BACKGROUND_COLOR);
        settingsRow.setVisible(false);
        JLabel notesLabel = new JLabel("Show notes:");
        notesLabel.setForeground(Color.WHITE);
        JCheckBox notesToggle = new JCheckBox();
        notesToggle.setSelected(true);
        notesToggle.setOpaque(false);
        notesToggle.setForeground(Color.WHITE);
        JLabel multiColorBrightnessLabel = new JLabel("Brightness:");
        multiColorBrightnessLabel.setForeground(Color.WHITE);
        // Range 1–100, default 40. The value is sent only when a drag ends, and the default is not
        // sent until the slider moves.
        JSlider multiColorBrightnessSlider = new JSlider(1, 100, 40);
        multiColorBrightnessSlider.setOpaque(false);
        multiColorBrightnessSlider.setPreferredSize(new Dimension(140, 24));
        settingsRow.add(notesLabel);
        settingsRow.add(notesToggle);
        settingsRow.add(multiColorBrightnessLabel);
        settingsRow.add(multiColorBrightnessSlider);

        // Compact color picker grid below
        JPanel colorRow = new JPanel(new FlowLayout(FlowLayout.CENTER, 8, 8));
        colorRow.setBackground(BACKGROUND_COLOR);
        colorRow.setVisible(false);
        final String[] names = {"C","C#","D","D#","E","F","F#","G","G#","A","A#","B"};
        // One button per pitch class; the loop index is the pitch 0–11 passed to
        // setMultiColorNoteColor, so A is 9.
        for (int i=0;i<names.length;i++) {
            final int pitch = i;
            JButton c = new JButton(names[i]);
            c.setPreferredSize(new Dimension(52, 32));
            c.setBackground(BACKGROUND_COLOR);
            c.setForeground(Color.WHITE);
            c.setFocusPainted(false);
            c.addActionListener(e -> {
                Color initial = c.getBackground();
                Color chosen = JColorChooser.showDialog(frame, "Color for " + names[pitch], initial);
                if (chosen != null) {
                    c.setBackground(chosen);
                    // The threshold here is 380, slightly below the 382 used elsewhere; sums above
                    // it get black text.
                    c.setForeground((chosen.getRed()+chosen.getGreen()+chosen.getBlue()) > 380 ? Color.BLACK : Color.WHITE);
                    controller.setMultiColorNoteColor(pitch, chosen);
                }
            });
            colorRow.add(c);
        }

        // Listen for multi-color toggle changes
        toggle.addActionListener(e -> {
            // The toggle shows or hides both rows and sets the controller flag together.
            boolean enabled = toggle.isSelected();
            // Toggle compact rows
            settingsRow.setVisible(enabled);
            colorRow.setVisible(enabled);
            controller.setMultiColorMode(enabled);
            panel.revalidate();
            panel.repaint();
        });

        // Listen for settings changes
        notesToggle.addActionListener(e -> controller.setMultiColorShowNotes(notesToggle.isSelected()));
        multiColorBrightnessSlider.addChangeListener(e -> { if (!multiColorBrightnessSlider.getValueIsAdjusting()) controller.setMultiColorBrightness(multiColorBrightnessSlider.getValue()); });

        panel.add(topRow);
        panel.add(settingsRow);
        panel.add(colorRow);
        return panel;
    }

    /**
     * Chord tab content: a mode toggle that reveals root and chord dropdowns, and loads the chord
     * on each change while the toggle is on. Because the root and chord boxes are shared fields,
     * each call of this method adds its own listeners to them.
     */
    private static JPanel createChordPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBackground(BACKGROUND_COLOR);

        // Container for the toggle row and the chord controls
        JPanel fixedContainer = new JPanel();
        fixedContainer.setLayout(new BoxLayout(fixedContainer, BoxLayout.Y_AXIS));
        fixedContainer.setBackground(BACKGROUND_COLOR);
        fixedContainer.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));

        // --- Top row for the Chord Mode toggle switch ---
        JPanel modeTogglePanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
        modeTogglePanel.setBackground(BACKGROUND_COLOR);
        modeTogglePanel.setAlignmentX(Component.CENTER_ALIGNMENT); // Center horizontally
        JLabel chordModeLabel = new JLabel("Chord Mode:");
        chordModeLabel.setForeground(Color.WHITE);
        chordModeLabel.setFont(new Font("Segoe UI", Font.BOLD, 16));
        JCheckBox modeToggle = new JCheckBox();
        modeToggle.setBackground(BACKGROUND_COLOR);
        modeToggle.setFocusPainted(false);
        // The field points at the toggle of the most recent call; the tab-change listener unticks
        // it.
        chordModeSwitch = modeToggle; // Store global reference
        modeTogglePanel.add(chordModeLabel);
        modeTogglePanel.add(modeToggle);
        fixedContainer.add(modeTogglePanel);

        fixedContainer.add(Box.createVerticalStrut(10)); // Add some space before the controls

        // --- Primary controls for chord selection (initially hidden) ---
        JPanel controlsContainer = new JPanel();
        controlsContainer.setLayout(new BoxLayout(controlsContainer, BoxLayout.Y_AXIS));
        controlsContainer.setBackground(BACKGROUND_COLOR);
        controlsContainer.setVisible(false);
        PianoLEDMain.chordModeControlsContainer = controlsContainer;

        // Dropdowns for chord selection
        JPanel topPanel = new JPanel();
        topPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 10, 20));
        topPanel.setOpaque(false);

        JLabel rootLabel = new JLabel("Root:");
        rootLabel.setForeground(Color.WHITE);
        rootLabel.setFont(new Font("Segoe UI", Font.BOLD, 14));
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

        // Add the dropdown row to the controls container
        controlsContainer.add(topPanel);
        fixedContainer.add(controlsContainer);

        // Add the fixed container to the main chord panel
        panel.add(fixedContainer, BorderLayout.NORTH);

        // Initialize with C Major by default
        rootComboBox.setSelectedItem("C");
        // Selected before the listeners below are attached, so no chord is loaded at build time.
        chordComboBox.setSelectedItem("Major");

        // Shared activation for the dropdowns and the toggle
        Runnable activateChord = () -> {
            // Chord display takes over the strip: backlight, animation and random color are turned
            // off before the chord is loaded.
            String r = (String) rootComboBox.getSelectedItem();
            String t = (String) chordComboBox.getSelectedItem();
            
            if (r != null && t != null) {
                // Only activate while chord mode is switched on
                if (modeToggle.isSelected()) {
                    // Disable other modes
                    controller.setBacklightMode(false);
                    controller.setMode(null);
                    controller.setRandomColorMode(false);
                    
                    // Show controls
                    chordControlsContainer.setVisible(true);
                    ((CardLayout) chordControlsContainer.getLayout()).show(chordControlsContainer, "CHORD_CONTROLS");
                    
                    // Clear any pending Best Keys request so it doesn't interfere
                    controller.setfindScalebuttonPressed(false);
                    
                    // Set chord-finding mode for silent chord identification
                    controller.setChordFindMode(true);
                    
                    controller.findChord(r, t, true); // Load the chord

                    frame.revalidate();
                    frame.repaint();
                }
            }
        };
        
        rootComboBox.addActionListener(e -> {
            activateChord.run();
        });
        
        chordComboBox.addActionListener(e -> activateChord.run());

        
        modeToggle.addActionListener(e -> {
            boolean enabled = modeToggle.isSelected();
            if (enabled) {
                // Show controls
                controlsContainer.setVisible(true);
                
                // Ensure defaults are set
                if (rootComboBox.getSelectedItem() == null || rootComboBox.getSelectedIndex() < 0) {
                    rootComboBox.setSelectedItem("C");
                }
                if (chordComboBox.getSelectedItem() == null || chordComboBox.getSelectedIndex() < 0) {
                    chordComboBox.setSelectedItem("Major");
                }
                
                // Activate using the shared method
                activateChord.run();
            } else {
                // Turn OFF everything
                controlsContainer.setVisible(false);
                // Turning off clears chord finding and its flag, then hides the chord card.
                controller.clearChordFindingMode();
                controller.setChordFindMode(false);
                chordControlsContainer.setVisible(false);
            }

            panel.revalidate();
            panel.repaint();
        });

        return panel;
    }

        /**
         * Bottom bar: update link on the left, help link on the right, and in the middle the MIDI
         * and circuit box status lights with the Refresh button.
         */
        private static JPanel createBottomPanel() {
        JPanel bottomPanel = new JPanel(new BorderLayout());
        bottomPanel.setBackground(new Color(220, 220, 220));
    
        // Keep the side labels, but allow the center to be flexible
        JPanel helpPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JPanel updatePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        helpPanel.setBackground(new Color(220, 220, 220));
        updatePanel.setBackground(new Color(220, 220, 220));
        
        // Create the status lights
        midiStatusLight = new CircularLight(16, Color.GREEN);
        arduinoStatusLight = new CircularLight(16, Color.GREEN);
        
        // Set initial state to off
        midiStatusLight.setLightOn(false);
        arduinoStatusLight.setLightOn(false);
        
        
               // Styled buttons for a modern look
        Color buttonColor = new Color(30, 30, 30); // #1E1E1E
        JButton helpButton = createStyledButton("Help?", buttonColor);
        helpButton.setForeground(Color.WHITE);
        JButton updateButton = createStyledButton("Update", buttonColor);
        updateButton.setForeground(Color.WHITE);
        
        // RoundedBorder for buttons
        helpButton.setBorder(BorderFactory.createCompoundBorder(new RoundedBorder(15), BorderFactory.createEmptyBorder(-10, 7, -10, 7)));
        updateButton.setBorder(BorderFactory.createCompoundBorder(new RoundedBorder(15), BorderFactory.createEmptyBorder(-10, 5, -10, 5)));
        
        // Create the hidden refresh button
        refreshButton = new JButton("Refresh");
        refreshButton.setFont(new Font("Segoe UI", Font.BOLD, 10));
        refreshButton.setPreferredSize(new Dimension(60, 25));
        refreshButton.setBackground(new Color(30, 30, 30)); // #1E1E1E
        refreshButton.setForeground(Color.WHITE);
        refreshButton.setBorderPainted(false);
        refreshButton.setFocusPainted(false);
        refreshButton.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5)); // Empty border
        refreshButton.setVisible(false); // Initially hidden
        
        // Refresh button action listener
        refreshButton.addActionListener(e -> {
            // Reconnects the circuit box and then MIDI, setting each light from its own result; an
            // exception counts as disconnected.
            System.out.println("Refresh button clicked - attempting to reconnect...");
            if (controller != null) {
                // Try to reconnect Arduino first
                try {
                    boolean arduinoConnected = controller.reconnectArduino();
                    setArduinoStatusLight(arduinoConnected);
                    System.out.println("Refresh: Arduino reconnection = " + arduinoConnected);
                } catch (Exception ex) {
                    System.out.println("Refresh: Arduino reconnection failed: " + ex.getMessage());
                    setArduinoStatusLight(false);
                }
                
                // Try to reconnect MIDI
                try {
                    boolean midiConnected = controller.reconnectMidi();
                    setMidiStatusLight(midiConnected);
                    System.out.println("Refresh: MIDI reconnection = " + midiConnected);
                } catch (Exception ex) {
                    System.out.println("Refresh: MIDI reconnection failed: " + ex.getMessage());
                    setMidiStatusLight(false);
                }
            }
        });
        
        // Create center panel to hold the lights and the refresh button
        JPanel centerPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
        centerPanel.setBackground(new Color(220, 220, 220));
        centerPanel.add(midiStatusLight);
        centerPanel.add(arduinoStatusLight);
        centerPanel.add(refreshButton); // Add refresh button after both lights
        
        // Place the buttons in the side panels
        helpPanel.add(helpButton);
        updatePanel.add(updateButton);
        
        // Add action listener for help button
        helpButton.addActionListener(e -> {
            try {
                // Opens the help page in the default browser. Any failure, such as missing desktop
                // support, is shown in a message box.
                Desktop.getDesktop().browse(new URI("https://ledkeys.example/help"));
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(frame, "Error opening help page: " + ex.getMessage());
            }
        });
        
        // Add action listener for update button
        updateButton.addActionListener(e -> {
            try {
                Desktop.getDesktop().browse(new URI("https://ledkeys.example/update"));
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(frame, "Error opening update page: " + ex.getMessage());
            }
        });
        
        
        bottomPanel.add(helpPanel, BorderLayout.EAST);
        bottomPanel.add(updatePanel, BorderLayout.WEST);
        bottomPanel.add(centerPanel, BorderLayout.CENTER); // The center panel
    
        return bottomPanel;
    }

    /**
     * Update the MIDI connection status light
     * @param isConnected true when connected, false when disconnected
     */
    public static void setMidiStatusLight(boolean isConnected) {
        // Null before the bottom bar exists, so a light update during the device dialog is
        // ignored.
        if (midiStatusLight != null) {
            midiStatusLight.setLightOn(isConnected);
            updateRefreshButtonVisibility();
        }
    }
    
    /**
     * Update the Arduino connection status light
     * @param isConnected true when connected, false when disconnected
     */
    public static void setArduinoStatusLight(boolean isConnected) {
        // Same null guard as the MIDI light; each change re-evaluates the Refresh button.
        if (arduinoStatusLight != null) {
            arduinoStatusLight.setLightOn(isConnected);
            updateRefreshButtonVisibility();
        }
    }
    
    /**
     * Update refresh button visibility based on connection status
     */
    private static void updateRefreshButtonVisibility() {
        // Visible when either light is off: MIDI on with the circuit box off shows it, and both on
        // hides it.
        if (refreshButton != null) {
            // Show refresh button if either MIDI or Arduino is disconnected
            boolean midiOff = midiStatusLight != null && !midiStatusLight.isOn();
            boolean arduinoOff = arduinoStatusLight != null && !arduinoStatusLight.isOn();
            boolean shouldShow = midiOff || arduinoOff;
            
            refreshButton.setVisible(shouldShow);
            System.out.println("DEBUG: Refresh button visibility - MIDI off: " + midiOff + ", Arduino off: " + arduinoOff + ", Show button: " + shouldShow);
            System.out.println("DEBUG: MIDI light state: " + (midiStatusLight != null ? midiStatusLight.isOn() : "null"));
            System.out.println("DEBUG: Arduino light state: " + (arduinoStatusLight != null ? arduinoStatusLight.isOn() : "null"));
        }
    }
    


    /**
     * Border painting is off, so the compound border only adds padding: 2 + 7 pixels vertically
     * and 2 + 15 horizontally.
     */
    private static JButton createStyledButton(String text, Color color) {
        JButton button = new JButton(text);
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
     * Same styling as createStyledButton, for toggle buttons; the handlers show the selected state
     * by darkening the background.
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
