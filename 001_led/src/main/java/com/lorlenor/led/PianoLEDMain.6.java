package com.lorlenor.led;

import java.awt.BorderLayout;
import java.awt.Color;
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
import javax.swing.JComponent;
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
     * Creates the backlight mode panel
     */
    private static JPanel createBacklightPanel() {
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

        // This local shadows the static field; the assignment below publishes it so code outside
        // this method can reach the same switch.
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
        // Controls stay hidden until the mode switch is turned on; its listener shows them and
        // revalidates the panel.
        controlsContainer.setVisible(false); // Hidden by default
        backlightControlsContainer = controlsContainer; // Store reference

        // Row 1: Brightness slider (full width)
        JPanel brightnessPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 5));
        brightnessPanel.setBackground(BACKGROUND_COLOR);
        brightnessPanel.setAlignmentX(JComponent.CENTER_ALIGNMENT);

        JLabel backlightBrightnessLabel = new JLabel("Brightness:");
        backlightBrightnessLabel.setForeground(Color.WHITE);
        backlightBrightnessLabel.setFont(new Font("Segoe UI", Font.BOLD, 14));

        // Slider range is 0 to 50, starting at 25, so it starts at half of the full range.
        JSlider backlightBrightnessSlider = new JSlider(0, 0, 50, 25);
        backlightBrightnessSlider.setPreferredSize(new Dimension(190, 25));
        backlightBrightnessSlider.setBackground(BACKGROUND_COLOR);
        backlightBrightnessSlider.setForeground(Color.WHITE);

        // Text is 50% because the start value 25 is doubled for display, e.g. 25 * 2 = 50.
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

        // Both animate boxes mirror a single controller mode, so at most one of them starts
        // selected.
        PianoController.ScaleAnimateMode initialBacklightAnimateMode = controller.getBacklightAnimateMode();
        backlightHighlightAnimateCheckBox.setSelected(initialBacklightAnimateMode == PianoController.ScaleAnimateMode.HIGHLIGHT);
        backlightSweepAnimateCheckBox.setSelected(initialBacklightAnimateMode == PianoController.ScaleAnimateMode.SWEEP);

        // The two animate boxes act as a pair where at most one is on; picking one clears the
        // other.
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
            boolean isEnabled = backlightModeSwitch.isSelected();
            if (isEnabled) {
                // When backlight mode is enabled, force custom note color on
                controlsContainer.setVisible(true);
                // Order matters: mode first, then brightness, then color, so the color is applied
                // with the current brightness.
                controller.setBacklightMode(true);
                // Set brightness based on current slider value
                controller.setBrightness(backlightBrightnessSlider.getValue());
                // Apply the current backlight color
                Color currentColor = backlightColorButton.getBackground();
                // The backlight color is read back from the button background, which serves as the
                // stored value for that color.
                if (currentColor != null) {
                    controller.setBacklight(currentColor);
                }
                
                // Force custom note color on
                customNoteColorSwitch.setSelected(true);
                customNoteColorButtonPanel.setVisible(true);
                controller.setBacklightCustomColor(true);
                
                // Sync custom note color with the custom note color button
                Color currentCustomColor = customNoteColorButton.getBackground();
                if (currentCustomColor != null) {
                    controller.setBacklightCustomNoteColor(currentCustomColor);
                }
            } else {
                controlsContainer.setVisible(false);
                controller.setBacklightMode(false);
                // Turning the mode off also clears the backlight, not just hides the controls.
                controller.clearBacklight();
            }
            // Revalidate is needed because visibility of the controls container changed, which
            // alters the layout.
            backlightPanel.revalidate();
            backlightPanel.repaint();
        });
        
        backlightBrightnessSlider.addChangeListener(e -> {
            int sliderValue = backlightBrightnessSlider.getValue();
            // The slider works in 0 to 50 while the label shows percent, e.g. 37 becomes 74%.
            int displayValue = sliderValue * 2; // Convert 0-50 to 0-100 for display
            backlightBrightnessValue.setText(displayValue + "%");
            // The raw 0 to 50 value goes to the controller; only the label shows the doubled
            // value.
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
            // The dialog returns null when cancelled, in which case nothing changes.
            Color newColor = JColorChooser.showDialog(frame, "Choose Backlight Color", 
                backlightColorButton.getBackground());
            if (newColor != null) {
                backlightColorButton.setBackground(newColor);
                // Channels sum to 0 to 765; above 382, about half of that, the color counts as
                // light and gets black text, e.g. 255+255+0 = 510 gives black.
                if (newColor.getRed() + newColor.getGreen() + newColor.getBlue() > 382) {
                    backlightColorButton.setForeground(Color.BLACK);
                } else {
                    backlightColorButton.setForeground(Color.WHITE);
                }
                // If backlight mode is already enabled, update immediately
                if (backlightModeSwitch.isSelected()) {
                    // Mode and brightness are resent before the color, in the same order as the
                    // mode switch listener uses.
                    controller.setBacklightMode(true);
                    controller.setBrightness(backlightBrightnessSlider.getValue());
                    controller.setBacklight(newColor);
                }
            }
        });
        
        // Random and custom note color are exclusive: switching random on clears custom in both UI
        // and controller.
        randomNoteColorSwitch.addActionListener(e -> {
            boolean isEnabled = randomNoteColorSwitch.isSelected();
            if (isEnabled) {
                // If random note color is turned on, turn off custom note color
                customNoteColorSwitch.setSelected(false);
                customNoteColorButtonPanel.setVisible(false);
                controller.setBacklightCustomColor(false);
            }
            // Sent for both states, so turning random off also reaches the controller.
            controller.setBacklightRandomColor(isEnabled);
        });
        
        // Mirror of the random switch: turning custom on clears random and shows the color button.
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
            // The custom color button panel changed visibility, so the layout must be recomputed.
            backlightPanel.revalidate();
            backlightPanel.repaint();
        });
        
        customNoteColorButton.addActionListener(e -> {
            Color newColor = JColorChooser.showDialog(frame, "Choose Custom Note Color", 
                customNoteColorButton.getBackground());
            if (newColor != null) {
                customNoteColorButton.setBackground(newColor);
                // Same brightness rule as the backlight button: a channel sum above 382 gets black
                // text.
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
        
        // Placed at NORTH so the content keeps its preferred height instead of stretching.
        backlightPanel.add(mainContainer, BorderLayout.NORTH);
        return backlightPanel;
    }
}
