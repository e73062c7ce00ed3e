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
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

/**
 * Entry point for the LED controller GUI. All state is static, so only one window per JVM is
 * supported; every method here touches Swing components and must run on the event dispatch thread.
 */
public class PianoLEDMain {
    private static PianoController controller;

    /** Last time the main window lost focus. */
    private static volatile long lastWindowDeactivatedMillis = 0L;
    private static final int HARDWARE_HEALTH_CHECK_INTERVAL_MS = 120_000;

    // GUI Components
    private static JFrame frame;
    private static JComboBox<String> keyComboBox;
    private static JComboBox<String> scaleComboBox;
    private static JComboBox<String> rootComboBox;
    private static JComboBox<String> chordComboBox;
    
    // Control panels
    private static Map<String, JPanel> splitControlPanels;
    private static Map<String, JPanel> animationControlPanels;
    private static Map<String, JPanel> scaleControlPanels;
    private static Map<String, JPanel> chordControlPanels;
    private static JPanel splitControlsContainer;
    private static JPanel animationControlsContainer;
    private static JPanel scaleControlsContainer;
    private static JPanel chordControlsContainer;
    

    
    // Mode switches
    private static JCheckBox backlightModeSwitch;
    private static JPanel backlightControlsContainer;
    private static JCheckBox scaleModeSwitch;
    private static JCheckBox multiColorModeSwitch;
    private static JPanel scaleModeControlsContainer;
    private static JCheckBox chordModeSwitch;
    private static JPanel chordModeControlsContainer;
    private static JCheckBox splitModeSwitch;
    private static JPanel splitModeControlsContainer;
    
    // Additional GUI components
    private static JComboBox<String> animationComboBox;
    
    private static void createAndShowGUI() {
        System.out.println("=== Starting createAndShowGUI() ===");
        
        // Set Nimbus Look and Feel for modern UI
        try {
            System.out.println("Setting look and feel...");
            UIManager.setLookAndFeel("javax.swing.plaf.nimbus.NimbusLookAndFeel");
            System.out.println("Look and feel set successfully");
        } catch (Exception e) {
            System.err.println("Warning: Could not set look and feel: " + e.getMessage());
            e.printStackTrace();
        }
        
        // Initialize components (this also initializes control panels)
        try {
            System.out.println("Initializing components...");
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
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setLayout(new BorderLayout());
            // Dark gray background matching #282c34 theme
            frame.getContentPane().setBackground(new Color(40, 44, 52));
            frame.setResizable(false); // Fixed window size
            // Set minimum window size to ensure all tabs are visible
            frame.setMinimumSize(new Dimension(750, 450));
            System.out.println("JFrame created successfully");

            // Load and set the application icon (also used as taskbar icon when supported)
            System.out.println("Loading application icon...");
            try {
                // getResource returns null when the icon is missing from the classpath. The catch
                // keeps the window opening without an icon in that case.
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
            container.setBackground(new Color(40, 44, 52));
            
            System.out.println("Creating tabbed pane...");
            JTabbedPane tabbedPane = new JTabbedPane();
            // Dark theme for tabbed pane
            tabbedPane.setBackground(new Color(40, 44, 52));
            tabbedPane.setForeground(Color.WHITE);
            tabbedPane.setFont(new Font("Segoe UI", Font.BOLD, 12));
            
            System.out.println("Creating Main panel...");
            try {
                tabbedPane.addTab("Main", createMainPanel());
                System.out.println("Main panel created successfully");
            } catch (Exception e) {
                System.err.println("ERROR creating Main panel: " + e.getMessage());
                e.printStackTrace();
                // Each panel failure is rethrown so the outer catch shows the minimal frame and a
                // warning dialog, instead of showing a window with missing tabs.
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
            JPanel splitTabPanel = new JPanel(new BorderLayout());
            splitTabPanel.setBackground(new Color(40, 44, 52));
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
            animationsTabPanel.setBackground(new Color(40, 44, 52));
            try {
                animationsTabPanel.add(createAnimationsPanel(), BorderLayout.NORTH);
                // Later, animationControlsContainer is moved into controlsWrapper and added at
                // CENTER again. A component has only one parent and BorderLayout keeps one per
                // region, so only the wrapper placement remains.
                animationsTabPanel.add(animationControlsContainer, BorderLayout.CENTER);
                System.out.println("Animations panel created successfully");
            } catch (Exception animEx) {
                System.err.println("ERROR creating Animations panel: " + animEx.getMessage());
                animEx.printStackTrace();
                throw new RuntimeException("Failed to create Animations panel", animEx);
            }

            System.out.println("Creating Scale panel...");
            JPanel scaleTabPanel = new JPanel(new BorderLayout());
            scaleTabPanel.setBackground(new Color(40, 44, 52));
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
            chordTabPanel.setBackground(new Color(40, 44, 52));
            try {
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
            tabbedPane.addTab("Split", splitTabPanel);
            tabbedPane.addTab("Animations", animationsTabPanel);
            tabbedPane.addTab("Scale", scaleTabPanel);
            tabbedPane.addTab("Chord", chordTabPanel);
            tabbedPane.addTab("Multi Color", createMultiColorPanel()); // Multi Color tab
            System.out.println("All tabs added successfully");

            // Set initial visibility of containers
            System.out.println("Setting initial visibility of containers...");
            // All four start hidden and are only shown when a mode or selection asks for them. The
            // tab listener hides them again on leaving their tabs.
            animationControlsContainer.setVisible(false); // Hidden initially
            scaleControlsContainer.setVisible(false); // Hidden initially
            chordControlsContainer.setVisible(false); // Hidden initially
            splitControlsContainer.setVisible(false); // Hidden initially
            System.out.println("Container visibility set");

            // Add tab change listener to turn off all mode switches when tab changes
            System.out.println("Adding tab change listener...");
            // Fires on every tab selection. It switches off each mode whose tab is not the
            // selected one, so at most the selected tab's mode stays active. It depends on the
            // titles passed to addTab, so renaming a tab silently disables its reset.
            tabbedPane.addChangeListener(e -> {
                JTabbedPane source = (JTabbedPane) e.getSource();
                int selectedIndex = source.getSelectedIndex();
                // Throws if selectedIndex is -1, which happens when the pane has no selected tab.
                String selectedTitle = source.getTitleAt(selectedIndex);
                
                // Turn off backlight mode when leaving Backlight tab
                if (!"Backlight".equals(selectedTitle) && controller.isBacklightMode()) {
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
                    scaleModeSwitch.setSelected(false);
                    if (scaleModeControlsContainer != null) {
                        scaleModeControlsContainer.setVisible(false);
                    }
                    controller.clearScaleFindingMode();
                    controller.setfindScalebuttonPressed(false);
                    // Unlike the guarded containers above, this has no null check; it relies on
                    // scaleControlsContainer having been built in initializeComponents.
                    scaleControlsContainer.setVisible(false);
                    // Reset scale dropdowns
                    if (keyComboBox != null) {
                        // The dropdowns go back to C / Major, so the next visit starts from
                        // defaults. This also fires their listeners while the mode is already off.
                        keyComboBox.setSelectedItem("C");
                    }
                    if (scaleComboBox != null) {
                        scaleComboBox.setSelectedItem("Major");
                    }
                }
                
                // Turn off chord finding mode when leaving Chord tab
                if (!"Chord".equals(selectedTitle) && chordModeSwitch != null && chordModeSwitch.isSelected()) {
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
                        // Index -1 clears the selection, so returning to the tab needs a fresh
                        // pick before any animation runs.
                        animationComboBox.setSelectedIndex(-1);
                    }
                    // Runs on every tab change away from Animations, even when no animation was
                    // selected.
                    controller.setMode(null);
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
            // This replaces the EXIT_ON_CLOSE set earlier, so closing the window only exits
            // through windowClosing below. Any later path that builds the frame must keep this
            // listener, or the close button will do nothing.
            frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE); // Use WindowListener for proper cleanup
            
            frame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowDeactivated(WindowEvent e) {
                    // Written on the EDT, and kept volatile so a read from any other thread sees
                    // the latest value.
                    lastWindowDeactivatedMillis = System.currentTimeMillis();
                }
                
                @Override
                public void windowActivated(WindowEvent e) {
                    // Run hardware recovery once, shortly after the window regains focus
                    Timer focusDebounce = new Timer(750, evt -> {
                        scheduleHardwareRecoveryAfterResume();
                        ((Timer) evt.getSource()).stop();
                    });
                    focusDebounce.setRepeats(false);
                    focusDebounce.start();
                }
                
                @Override
                public void windowClosing(WindowEvent e) {
                    // Order matters here: animations and modes are stopped before the controller
                    // is closed, so no further LED writes follow the close.
                    controller.stopAllAnimations();
                    controller.setBacklightMode(false);  // Stop backlight mode
                    controller.setMode(null); // Stop animation mode
                    
                    // Close controller
                    controller.close();
                    
                    // Give a moment for all cleanup to complete, then exit
                    try {
                        // The pause gives cleanup started by close() time to finish before
                        // System.exit ends the JVM. This call blocks the EDT for 200 ms, during
                        // which the window stops responding.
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
            // pack() sizes the window to its contents, but never below the 750x450 minimum set
            // above. Resizing is disabled, so this is the final size.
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
            frame.setVisible(true);
            frame.toFront();
            frame.requestFocus();
            System.out.println("Minimal frame created and made visible after error");
            
            // Try to show an error message to the user
            try {
                // The dialog is modal and blocks until dismissed. Its own failure is only logged.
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
     * Swaps the animation card for the given key, or does nothing on null. An unknown key shows
     * the "EMPTY" card and hides the container; this assumes an "EMPTY" card was registered and
     * that the container uses CardLayout, or the cast throws.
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
    
}
