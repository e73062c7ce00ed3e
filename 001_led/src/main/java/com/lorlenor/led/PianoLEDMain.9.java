package com.lorlenor.led;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.net.URI;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;

public class PianoLEDMain {

    private static PianoController controller;

    // --- UI Components ---
    private static final Color BUTTON_BASE_COLOR; // Base color for buttons
    private static final Color BACKGROUND_COLOR;
    private static JFrame frame;
    private static JButton colorButton;

    // Connection status lights and refresh button
    private static CircularLight midiStatusLight;
    private static CircularLight arduinoStatusLight;
    private static JButton refreshButton;

    // Chord selection dropdowns
    private static JComboBox<String> rootComboBox, chordComboBox;

    private static JPanel chordControlsContainer;
    private static JCheckBox multiColorModeSwitch;
    private static JCheckBox chordModeSwitch;
    private static JPanel chordModeControlsContainer;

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
        // The settings row and the colour row stay hidden until the Multi Color toggle is checked.
        // The toggle listener shows or hides both of them together.
        settingsRow.setVisible(false);
        JLabel notesLabel = new JLabel("Show notes:");
        notesLabel.setForeground(Color.WHITE);
        JCheckBox notesToggle = new JCheckBox();
        notesToggle.setSelected(true);
        notesToggle.setOpaque(false);
        notesToggle.setForeground(Color.WHITE);
        JLabel brightnessLabel2 = new JLabel("Brightness:");
        brightnessLabel2.setForeground(Color.WHITE);
        // The range is 1..100 with a default of 40. The minimum of 1 means this slider can never
        // send a brightness of zero.
        JSlider brightness = new JSlider(1, 100, 40);
        brightness.setOpaque(false);
        brightness.setPreferredSize(new Dimension(140, 24));
        settingsRow.add(notesLabel);
        settingsRow.add(notesToggle);
        settingsRow.add(brightnessLabel2);
        settingsRow.add(brightness);

        // Compact color picker grid below
        JPanel colorRow = new JPanel(new FlowLayout(FlowLayout.CENTER, 8, 8));
        colorRow.setBackground(BACKGROUND_COLOR);
        colorRow.setVisible(false);
        final String[] names = {"C","C#","D","D#","E","F","F#","G","G#","A","A#","B"};
        for (int i=0;i<names.length;i++) {
            final int pitch = i;
            JButton c = new JButton(names[i]);
            c.setPreferredSize(new Dimension(52, 32));
            c.setBackground(new Color(40,44,52));
            c.setForeground(Color.WHITE);
            c.setFocusPainted(false);
            c.addActionListener(e -> {
                Color initial = c.getBackground();
                Color chosen = JColorChooser.showDialog(frame, "Color for " + names[pitch], initial);
                if (chosen != null) {
                    c.setBackground(chosen);
                    // Chosen colours whose channel sum is above 380 (out of 765) get black text;
                    // darker ones keep white. For example, (200,200,0) sums to 400 and gets black,
                    // while (128,128,128) sums to 384 and also gets black.
                    c.setForeground((chosen.getRed()+chosen.getGreen()+chosen.getBlue()) > 380 ? Color.BLACK : Color.WHITE);
                    // pitch is the index into names, so it runs from 0 for C to 11 for B, and the
                    // controller receives that pitch-class number. A cancelled dialog returns
                    // null, so the button and the controller are left unchanged.
                    controller.setMultiColorNoteColor(pitch, chosen);
                }
            });
            colorRow.add(c);
        }

        // Listen for multi-color toggle changes
        toggle.addActionListener(e -> {
            boolean enabled = toggle.isSelected();
            // Toggle compact rows
            settingsRow.setVisible(enabled);
            colorRow.setVisible(enabled);
            controller.setMultiColorMode(enabled);
            // Showing or hiding the rows changes the panel's preferred height, so the layout has
            // to be recomputed before the repaint.
            panel.revalidate();
            panel.repaint();
        });

        // Listen for settings changes
        notesToggle.addActionListener(e -> controller.setMultiColorShowNotes(notesToggle.isSelected()));
        // Only the final slider value is sent. While the user drags, getValueIsAdjusting() is true
        // and those intermediate events are ignored, so the controller gets one brightness update
        // per drag, in the range 1..100.
        brightness.addChangeListener(e -> { if (!brightness.getValueIsAdjusting()) controller.setMultiColorBrightness(brightness.getValue()); });

        panel.add(topRow);
        panel.add(settingsRow);
        panel.add(colorRow);
        return panel;
    }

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
        // rootComboBox and chordComboBox are not created here. They must already be assigned
        // before this method runs, or these calls throw a NullPointerException.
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
        chordComboBox.setSelectedItem("Major");

        // Shared activation for the dropdowns and the toggle
        Runnable activateChord = () -> {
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
                // Turning the mode off clears the chord state and then disables chord-find mode.
                // It also hides both the local controls and the shared chord container.
                controller.clearChordFindingMode();
                controller.setChordFindMode(false);
                chordControlsContainer.setVisible(false);
            }

            panel.revalidate();
            panel.repaint();
        });

        return panel;
    }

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
        // The refresh button starts hidden. updateRefreshButtonVisibility shows it as soon as
        // either status light is reported off.
        refreshButton.setVisible(false); // Initially hidden
        
        // Refresh button action listener
        refreshButton.addActionListener(e -> {
            System.out.println("Refresh button clicked - attempting to reconnect...");
            // If the controller is null, clicking refresh does nothing and the lights are not
            // changed.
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
                // Desktop.browse throws if the platform doesn't support browsing. The catch block
                // shows the error in a dialog instead of letting it propagate.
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
        // The null check makes this method do nothing if it is called before createBottomPanel has
        // created the light. Early status reports are dropped, not queued.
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
        if (arduinoStatusLight != null) {
            arduinoStatusLight.setLightOn(isConnected);
            updateRefreshButtonVisibility();
        }
    }
    
    /**
     * Update refresh button visibility based on connection status
     */
    private static void updateRefreshButtonVisibility() {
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
     * Callers that pass a dark colour have to override the black foreground themselves, as the
     * Help and Update buttons do.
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
     * This builds the same styling as createStyledButton, but for a toggle button that keeps a
     * selected state.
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
