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
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

public class PianoLEDMain {
    private static PianoController controller;
    
    private static final Color BUTTON_BASE_COLOR;
    private static final Color BACKGROUND_COLOR;
    

    private static JFrame frame;
    private static CircularLight midiStatusLight;
    private static CircularLight arduinoStatusLight;
    private static JButton refreshButton;
    private static JComboBox<String> rootComboBox;
    private static JComboBox<String> chordComboBox;
    private static JPanel chordControlsContainer;
    private static JCheckBox chordModeSwitch;
    private static JPanel chordModeControlsContainer;
    

    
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

        // The local switch is also stored in the static field so it can be reached outside this
        // method. The lambdas below use the local variable.
        PianoLEDMain.chordModeSwitch = chordModeSwitch;
        
        modeTogglePanel.add(chordModeLabel);
        modeTogglePanel.add(chordModeSwitch);
        mainContainer.add(modeTogglePanel);
        
        mainContainer.add(Box.createVerticalStrut(10));
        
        
        JPanel controlsContainer = new JPanel();
        controlsContainer.setLayout(new BoxLayout(controlsContainer, BoxLayout.Y_AXIS));
        controlsContainer.setBackground(BACKGROUND_COLOR);
        // Hidden until the chord mode switch is turned on; the switch listener toggles it.
        controlsContainer.setVisible(false); 
        chordModeControlsContainer = controlsContainer;
        
              
        JPanel topPanel = new JPanel();
        topPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 10, 20));
        topPanel.setOpaque(false);
        
        JLabel rootLabel = new JLabel("Root:");
        rootLabel.setForeground(Color.WHITE);
        rootLabel.setFont(new Font("Segoe UI", Font.BOLD, 14));
        
        // rootComboBox and chordComboBox are styled here but not created. They must already be
        // assigned before this method runs, or this line throws a NullPointerException.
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
        
        
        // The defaults are set before the listeners below are attached, so selecting them here
        // does not trigger chord finding during construction.
        rootComboBox.setSelectedItem("C");
        chordComboBox.setSelectedItem("Major");
        
        // Shared by both combo boxes and the mode switch, so every path into chord finding runs
        // the same steps. Nothing happens unless the switch is on and both boxes have a selection;
        // a null selection is ignored rather than passed to findChord.
        Runnable activateChord = () -> {
            String selectedRoot = (String)rootComboBox.getSelectedItem();
            String selectedChord = (String)chordComboBox.getSelectedItem();
            
            if (selectedRoot != null && selectedChord != null) {
                if (chordModeSwitch.isSelected()) {
                    
                    // Backlight, the current mode and random color are cleared before chord
                    // finding starts, so the chord display is not mixed with another lighting mode
                    // on the controller.
                    controller.setBacklightMode(false);
                    controller.setMode(null); 
                    controller.setRandomColorMode(false);
                    
                    // chordControlsContainer must already be set and use a CardLayout holding a
                    // "CHORD_CONTROLS" card. Otherwise the cast or show call fails here on the
                    // first chord selection.
                    chordControlsContainer.setVisible(true);
                    ((CardLayout)chordControlsContainer.getLayout()).show(chordControlsContainer, "CHORD_CONTROLS");
                    
                    // The scale-find flag is cleared before chord mode is turned on, so the two
                    // find modes are not active together.
                    controller.setfindScalebuttonPressed(false);
                    
                    
                    controller.setChordFindMode(true);
                    
                    controller.findChord(selectedRoot, selectedChord, true);
                    
                    
                    // Revalidate and repaint the whole frame, because visibility of a container
                    // outside this panel may have changed.
                    frame.revalidate();
                    frame.repaint();
                }
            }
        };
        
        rootComboBox.addActionListener(e -> activateChord.run());
        chordComboBox.addActionListener(e -> activateChord.run());
        
        chordModeSwitch.addActionListener(e -> {
            boolean isEnabled = chordModeSwitch.isSelected();
            
            if (isEnabled) {
                
                controlsContainer.setVisible(true);
                
            
                // The boxes are reset to C / Major if they have no selection. This makes
                // activateChord find a chord right away when the switch turns on, instead of
                // silently doing nothing.
                if (rootComboBox.getSelectedItem() == null || rootComboBox.getSelectedIndex() < 0) {
                    rootComboBox.setSelectedItem("C");
                }
                if (chordComboBox.getSelectedItem() == null || chordComboBox.getSelectedIndex() < 0) {
                    chordComboBox.setSelectedItem("Major");
                }
                activateChord.run();

            } else {
                
                
                controlsContainer.setVisible(false);
                
                // Turning chord mode off clears the chord display before the flag drops, then
                // hides the shared chord controls that activateChord made visible.
                controller.clearChordFindingMode();
                controller.setChordFindMode(false);
                chordControlsContainer.setVisible(false);
            }
            
            chordPanel.revalidate();
            chordPanel.repaint();
        });
        
        return chordPanel;
    }
    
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
        arduinoStatusLight = new CircularLight(16, Color.GREEN);

        // Initially turn off both lights - they will be updated when connections are established
        midiStatusLight.setLightOn(false);
        arduinoStatusLight.setLightOn(false);

        Color buttonColor = new Color(30, 30, 30);
        JButton helpButton = createStyledButton("Help?", buttonColor);
        helpButton.setForeground(Color.WHITE);
        
        JButton updateButton = createStyledButton("Update", buttonColor);
        updateButton.setForeground(Color.WHITE);

        // The negative vertical insets pull the text closer to the rounded border, which keeps
        // these buttons flatter than the 7-pixel padding set by createStyledButton.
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
            System.out.println("Refresh button clicked - attempting to reconnect...");

            if (controller != null) {
                // Try to reconnect Arduino
                try {
                    boolean arduinoReconnected = controller.reconnectArduino();
                    PianoLEDMain.setArduinoStatusLight(arduinoReconnected);
                    System.out.println("Refresh: Arduino reconnection = " + arduinoReconnected);
                } catch (Exception ex) {
                    System.out.println("Refresh: Arduino reconnection failed: " + ex.getMessage());
                    PianoLEDMain.setArduinoStatusLight(false);
                }

                // Try to reconnect MIDI
                try {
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

        helpButton.addActionListener(e -> {
            try {
                Desktop.getDesktop().browse(new URI("https://ledkeys.example/help"));
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(frame, "Error opening help page: " + ex.getMessage());
            }
        });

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
        if (midiStatusLight != null) {
            midiStatusLight.setLightOn(isConnected);
            updateRefreshButtonVisibility();
        }
    }
    
    // Method to update Arduino status light
    public static void setArduinoStatusLight(boolean isConnected) {
        if (arduinoStatusLight != null) {
            arduinoStatusLight.setLightOn(isConnected);
            updateRefreshButtonVisibility();
        }
    }

    // Method to update refresh button visibility based on connection status
    private static void updateRefreshButtonVisibility() {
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
     * The border set here replaces any earlier one; callers such as the Help and Update buttons
     * override it afterwards. The foreground defaults to black, so dark colors need setForeground
     * changed by the caller.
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
