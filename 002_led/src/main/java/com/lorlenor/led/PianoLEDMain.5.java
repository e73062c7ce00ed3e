package com.lorlenor.led;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;

public class PianoLEDMain {
    private static PianoController controller;
    private static final Color BACKGROUND_COLOR;
    private static JFrame frame;
    private static JCheckBox backlightModeSwitch;
    private static JPanel backlightControlsContainer;

    /**
     * Builds the backlight tab. Every listener calls the static controller, so it must be assigned
     * before any of these controls can fire.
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
        
        JCheckBox backlightModeSwitch = new JCheckBox();
        backlightModeSwitch.setBackground(BACKGROUND_COLOR);
        backlightModeSwitch.setFocusPainted(false);
        // The local variable shadows the static field, so the field is assigned explicitly to let
        // code outside this method reach the switch.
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
        // Kept as a static reference so the container's visibility can be changed from outside
        // this method. It starts hidden to match the unchecked mode switch.
        PianoLEDMain.backlightControlsContainer = controlsContainer; // Store static reference
        
        // 2. Top Row: Brightness Slider (Full Width)
        JPanel brightnessPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 5));
        brightnessPanel.setBackground(BACKGROUND_COLOR);
        brightnessPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        
        JLabel backlightBrightnessLabel = new JLabel("Brightness:");
        backlightBrightnessLabel.setForeground(Color.WHITE);
        backlightBrightnessLabel.setFont(new Font("Segoe UI", Font.BOLD, 14));
        
        // Horizontal slider with range 0 to 50 and a starting value of 25. The controller receives
        // the raw 0 to 50 value, while the label shows it doubled as a percentage.
        JSlider backlightBrightnessSlider = new JSlider(0, 0, 50, 25);
        backlightBrightnessSlider.setPreferredSize(new Dimension(190, 25));
        backlightBrightnessSlider.setBackground(BACKGROUND_COLOR);
        backlightBrightnessSlider.setForeground(Color.WHITE);
        
        // Must match the slider's starting value times two (25 × 2 = 50), because the label is
        // only refreshed when the slider changes.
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
        // The left column fills its grid cell both ways, while the right column is anchored to the
        // top and only stretches horizontally. As a result, toggling the custom button's
        // visibility does not shift the left column.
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
        // Hidden until custom note colour mode is turned on, either by its own switch or by
        // enabling backlight mode.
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
            boolean isEnabled = backlightModeSwitch.isSelected();
            if (isEnabled) {
                controlsContainer.setVisible(true);
                // Mode is switched on before brightness and colour are pushed, so the controller
                // has the full backlight state as soon as the controls appear.
                controller.setBacklightMode(true);
                controller.setBrightness(backlightBrightnessSlider.getValue());
                
                // Set color if one is already selected
                Color currentColor = backlightColorButton.getBackground();
                if (currentColor != null) {
                    controller.setBacklight(currentColor);
                }
                
                // Ensure custom note color is enabled by default
                customNoteColorSwitch.setSelected(true);
                customNoteColorButtonPanel.setVisible(true);
                controller.setBacklightCustomColor(true);
                
                // Apply the current custom note color
                Color currentCustomColor = customNoteColorButton.getBackground();
                if (currentCustomColor != null) {
                    controller.setBacklightCustomNoteColor(currentCustomColor);
                }
            } else {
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
            int sliderValue = backlightBrightnessSlider.getValue();
            // For example, a slider value of 37 shows "74%", but 37 is what is sent to the
            // controller.
            int displayValue = sliderValue * 2; // Convert 0-50 to 0-100%
            backlightBrightnessValue.setText(displayValue + "%");
            controller.setBrightness(sliderValue);
            
            // Re-sends the current backlight colour so that the new brightness takes effect on the
            // lights immediately while backlight mode is on.
            if (controller.isBacklightMode()) {
                Color currentColor = backlightColorButton.getBackground();
                if (currentColor != null) {
                    controller.setBacklight(currentColor);
                }
            }
        });
        
        // Backlight Color Button Logic
        backlightColorButton.addActionListener(e -> {
            // showDialog returns null when the user cancels. In that case the button and the
            // controller are left untouched.
            Color newColor = JColorChooser.showDialog(frame, "Choose Backlight Color", backlightColorButton.getBackground());
            if (newColor != null) {
                backlightColorButton.setBackground(newColor);
                // Picks the button text colour for contrast: a channel sum above 382 (about half
                // of 3 × 255 = 765) counts as light and gets black text. For example, (200, 200,
                // 0) sums to 400 and gets black; (0, 0, 255) sums to 255 and gets white.
                if ((newColor.getRed() + newColor.getGreen() + newColor.getBlue()) > 382) {
                    backlightColorButton.setForeground(Color.BLACK);
                } else {
                    backlightColorButton.setForeground(Color.WHITE);
                }
                // Colour changes made while backlight mode is off are only remembered on the
                // button. They are sent the next time the mode is switched on.
                if (backlightModeSwitch.isSelected()) {
                    controller.setBacklightMode(true);
                    controller.setBrightness(backlightBrightnessSlider.getValue());
                    controller.setBacklight(newColor);
                }
            }
        });
        
        // Random Note Color Switch Logic
        randomNoteColorSwitch.addActionListener(e -> {
            boolean isEnabled = randomNoteColorSwitch.isSelected();
            
            // If Random Note Color is turned ON, automatically turn OFF Custom Note Color
            if (isEnabled) {
                // setSelected does not fire the custom switch's ActionListener, so the controller
                // and the button panel are updated here directly to keep the two note colour modes
                // mutually exclusive.
                customNoteColorSwitch.setSelected(false);
                customNoteColorButtonPanel.setVisible(false);
                controller.setBacklightCustomColor(false);
            }
            
            controller.setBacklightRandomColor(isEnabled);
        });
        
        // Custom Note Color Switch Logic
        customNoteColorSwitch.addActionListener(e -> {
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
            Color newColor = JColorChooser.showDialog(frame, "Choose Custom Note Color", customNoteColorButton.getBackground());
            if (newColor != null) {
                customNoteColorButton.setBackground(newColor);
                // Update text color for contrast
                if ((newColor.getRed() + newColor.getGreen() + newColor.getBlue()) > 382) {
                    customNoteColorButton.setForeground(Color.BLACK);
                } else {
                    customNoteColorButton.setForeground(Color.WHITE);
                }
                // The custom note colour is only pushed while custom mode is on. Otherwise it is
                // kept on the button and applied when the switch is turned on.
                if (customNoteColorSwitch.isSelected()) {
                    controller.setBacklightCustomNoteColor(newColor);
                }
            }
        });
        
        backlightPanel.add(mainContainer, BorderLayout.NORTH);
        
        return backlightPanel;
    }

}
