package com.lorlenor.led;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Taskbar;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Map;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;

/**
 * Main application class for the Piano LED controller.
 * Provides a GUI interface to control piano hardware, including split control, animations, scale and chord highlighting, and backlight.
 */
public class PianoLEDMain {
    /** The piano controller instance */
    private static PianoController controller;

    /** The main window frame */
    private static JFrame frame;

    /** Combo box for the selected key */
    private static JComboBox<String> keyComboBox;

    /** Combo box for the selected scale */
    private static JComboBox<String> scaleComboBox;
    
    /** Combo box for the selected root note */
    private static JComboBox<String> rootComboBox;
    
    /** Combo box for the selected chord */
    private static JComboBox<String> chordComboBox;

    private static Map<String, JPanel> splitControlPanels;

    /** Map of animation names to their control panels */
    private static Map<String, JPanel> animationControlPanels;

    /** Map of scale keys to their control panels */
    private static Map<String, JPanel> scaleControlPanels;

    /** Map of chord keys to their control panels */
    private static Map<String, JPanel> chordControlPanels;

    /** Containers for showing different control panels */
    private static JPanel splitControlsContainer;

    /** Containers for showing different control panels */
    private static JPanel animationControlsContainer;
    /** Containers for showing different control panels */
    private static JPanel scaleControlsContainer;

    /** Containers for showing different control panels */
    private static JPanel chordControlsContainer;

    /** The backlight mode switch */
    private static JCheckBox backlightModeSwitch;
    
    /** The backlight controls container */
    private static JPanel backlightControlsContainer;
    
    private static JCheckBox scaleModeSwitch;
    
    /** The scale mode controls container */
    private static JPanel scaleModeControlsContainer;

    private static JCheckBox chordModeSwitch;

    private static JPanel chordModeControlsContainer;

    /** The split mode controls container */
    private static JPanel splitModeControlsContainer;

    private static JCheckBox splitModeSwitch;

    /** The animation combo box for selecting modes */
    private static JComboBox<String> animationComboBox;

    /**
     * Creates and displays the main application GUI.
     * Initializes all components and sets up the main window.
     */
    private static void createAndShowGUI() {
        System.out.println("=== Starting createAndShowGUI() ===");
        
        // Try to set the look and feel
        try {
            System.out.println("Setting look and feel...");
            // If Nimbus cannot be set, the default look and feel stays and startup continues.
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
            // A failure here is only logged; later steps that use the panel maps or containers may
            // then throw and go down the outer error path.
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
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setLayout(new BorderLayout());
            frame.getContentPane().setBackground(new Color(40, 44, 52));
            // The window cannot be resized, and setMinimumSize stops pack() from making it smaller
            // than 750x450.
            frame.setResizable(false);
            frame.setMinimumSize(new Dimension(750, 450));
            System.out.println("JFrame created successfully");

            // Set application icon for frame and taskbar
            try {
                System.out.println("Loading application icon...");
                // Load icon from JAR resources
                ImageIcon icon = new ImageIcon(PianoLEDMain.class.getResource("/app_icon.png"));
                frame.setIconImage(icon.getImage());
                
                // Set application icon for taskbar/dock where supported
                if (Taskbar.isTaskbarSupported()) {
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
            container.setBackground(new Color(40, 44, 52));

            // Create the tabbed pane (always visible)
            System.out.println("Creating tabbed pane...");
            JTabbedPane tabbedPane = new JTabbedPane();
            tabbedPane.setBackground(new Color(40, 44, 52));
            tabbedPane.setForeground(Color.WHITE);
            tabbedPane.setFont(new Font("Segoe UI", Font.BOLD, 12));

            // Add main panel
            System.out.println("Creating Main panel...");
            // Each tab builder rethrows as RuntimeException, so one failing panel ends up in the
            // outer catch, which shows the frame and a warning dialog instead of leaving no
            // window.
            try {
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
            splitTabPanel.setBackground(new Color(40, 44, 52));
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
            animationsTabPanel.setBackground(new Color(40, 44, 52));
            try {
                animationsTabPanel.add(createAnimationsPanel(), BorderLayout.NORTH);
                // This CENTER entry is replaced by the wrapper added further down, because a
                // BorderLayout region holds one component and adding the container to the wrapper
                // removes it from this panel.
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
            scaleTabPanel.setBackground(new Color(40, 44, 52));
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
            chordTabPanel.setBackground(new Color(40, 44, 52));
            try {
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
            // Fixed preferred sizes keep each card container the same size whichever card is
            // shown, since the FlowLayout wrapper below sizes its child by preferred size.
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
            // Each map key becomes the CardLayout card name, so the same key must be passed to
            // CardLayout.show() to bring a panel up; this assumes the container already uses a
            // CardLayout.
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
            tabbedPane.addTab("Split", splitTabPanel);
            tabbedPane.addTab("Animations", animationsTabPanel);
            tabbedPane.addTab("Scale", scaleTabPanel);
            tabbedPane.addTab("Chord", chordTabPanel);
            System.out.println("All tabs added successfully");

            // Initially hide all controls containers
            System.out.println("Setting initial visibility of containers...");
            // All card containers start hidden and are shown only once a mode is chosen on their
            // tab.
            animationControlsContainer.setVisible(false);
            scaleControlsContainer.setVisible(false);
            chordControlsContainer.setVisible(false);
            splitControlsContainer.setVisible(false);
            System.out.println("Container visibility set");

            // Add tab change listener
            System.out.println("Adding tab change listener...");
            // Leaving a tab switches off that tab's mode; the Animations mode is cleared on every
            // tab change except to Animations, whether or not an animation was chosen.
            tabbedPane.addChangeListener(e -> {
                JTabbedPane sourceTabbedPane = (JTabbedPane) e.getSource();
                int selectedIndex = sourceTabbedPane.getSelectedIndex();
                // getSelectedIndex() is -1 when no tab is selected, and getTitleAt(-1) would
                // throw; this listener is only added after all six tabs exist.
                String selectedTitle = sourceTabbedPane.getTitleAt(selectedIndex);
                
                // Deactivate backlight mode if we're not on the Backlight tab
                if (!"Backlight".equals(selectedTitle) && controller.isBacklightMode()) {
                    if (backlightModeSwitch != null && backlightModeSwitch.isSelected()) {
                        backlightModeSwitch.setSelected(false);
                    }
                    if (backlightControlsContainer != null) {
                        backlightControlsContainer.setVisible(false);
                    }
                    controller.clearBacklight();
                }

                // Scale mode is reset only while its switch is on; the combo boxes go back to "C"
                // and "Major" so a later visit starts from the default scale.
                if (!"Scale".equals(selectedTitle) && scaleModeSwitch != null && scaleModeSwitch.isSelected()) {
                    scaleModeSwitch.setSelected(false);
                    if (scaleModeControlsContainer != null) {
                        scaleModeControlsContainer.setVisible(false);
                    }
                    // Clear the scale mode
                    controller.clearScaleFindingMode();
                    // Clears both the scale-finding state and the find-button flag, so leaving the
                    // tab does not leave a pending find active.
                    controller.setfindScalebuttonPressed(false);

                    scaleControlsContainer.setVisible(false);
                    
                    // Reset combo box selections
                    if (keyComboBox != null) {
                        keyComboBox.setSelectedItem("C");
                    }
                    if (scaleComboBox != null) {
                        scaleComboBox.setSelectedItem("Major");
                    }
                    
                }

                // Chord mode follows the same rule as scale mode: reset only while its switch is
                // selected, with root and chord combo boxes set back to "C" and "Major".
                if (!"Chord".equals(selectedTitle) && chordModeSwitch != null && chordModeSwitch.isSelected()) {
                    chordModeSwitch.setSelected(false);
                    if (chordModeControlsContainer != null) {
                        chordModeControlsContainer.setVisible(false);
                    }
                    // Clear the chord mode
                    controller.clearChordFindingMode();
                    // Clears both the chord highlighting and the chord-find flag on the
                    // controller.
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
                    controller.clearSplit();
                }


                if (!"Animations".equals(selectedTitle)) {
                    // Setting index -1 leaves the animation box with no selection; the check skips
                    // this when nothing is selected already.
                    if (animationComboBox != null && animationComboBox.getSelectedIndex() >= 0) {
                        animationComboBox.setSelectedIndex(-1);
                    }
                    // Passing null as the mode stops any running animation mode; the same call is
                    // made on window close.
                    controller.setMode(null);
                    if (animationControlsContainer != null) {
                        animationControlsContainer.setVisible(false);
                    }

                }
            });
            System.out.println("Tab change listener added");

            // Add components to main container
            System.out.println("Adding components to main container...");
            container.add(tabbedPane, BorderLayout.CENTER);
            System.out.println("Tabbed pane added to container");
            
            System.out.println("Creating bottom panel...");
            try {
                container.add(createBottomPanel(), BorderLayout.PAGE_END);
                System.out.println("Bottom panel added to container");
            } catch (Exception e) {
                System.err.println("ERROR creating bottom panel: " + e.getMessage());
                e.printStackTrace();
                throw new RuntimeException("Failed to create bottom panel", e);
            }

            // Add window closing listener
            System.out.println("Adding window closing handler...");
            // Replaces the EXIT_ON_CLOSE set when the frame was built, so closing the window runs
            // the shutdown sequence below instead of ending the process at once.
            frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
            frame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    // Shutdown order is animations first, then backlight, then mode, and only then
                    // close(), so every call is still made while the controller is open.
                    controller.stopAllAnimations();
                    controller.setBacklightMode(false);
                    controller.setMode(null);
                    controller.close();
                    try {
                        // Gives the controller a short pause after close() before the JVM exits,
                        // so the stop, backlight-off and mode-clear calls just made are not cut
                        // off by System.exit.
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
            // pack() sizes the frame from its content, and must run before
            // setLocationRelativeTo(null) so the centring uses the final size.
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
                // The dialog is modal and blocks until dismissed; a failure to show it is only
                // logged so the fallback frame stays up.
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
        // A null key, such as the one produced when the animation box is cleared to index -1,
        // leaves the current card and visibility as they are.
        if (key == null) return;
        CardLayout cardLayout = (CardLayout) animationControlsContainer.getLayout();
        JPanel panel = animationControlPanels.get(key);
        if (panel != null) {
            cardLayout.show(animationControlsContainer, key);
            animationControlsContainer.setVisible(true);
        } else {
            // A key with no panel shows the "EMPTY" card and hides the container; if no card has
            // that name, CardLayout does nothing and hiding the container is what clears the view.
            cardLayout.show(animationControlsContainer, "EMPTY");
            animationControlsContainer.setVisible(false);
        }
        // The visibility change alters the layout, so revalidate and repaint make the shown card
        // update at once.
        animationControlsContainer.revalidate();
        animationControlsContainer.repaint();
    }
}
