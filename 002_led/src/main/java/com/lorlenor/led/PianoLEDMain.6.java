package com.lorlenor.led;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;

/**
 * Builds the Swing controls for split mode and forwards user choices to the shared static
 * controller. The panel-building methods write the static component fields below, so the last
 * built panel is what those fields point to.
 */
public class PianoLEDMain {
    // Application state
    private static PianoController controller;
    
    private static final Color BUTTON_BASE_COLOR;
    
    private static final Color BACKGROUND_COLOR;
    
    // Component references for updating
    private static JFrame frame;
    private static JButton colorButton;
    private static JComboBox<String> splitNoteComboBox;
    private static JComboBox<String> split2ComboBox;
    private static JComboBox<String> split3ComboBox1;
    private static JComboBox<String> split3ComboBox2;
    private static JComboBox<String> split4ComboBox1;
    private static JComboBox<String> split4ComboBox2;
    private static JComboBox<String> split4ComboBox3;
    private static JCheckBox splitModeSwitch;
    private static JPanel splitModeControlsContainer;
    
    /**
     * Creates the split mode panel with part count, split note and color controls
     */
    private static JPanel createSplitPanel() {
        JPanel splitPanel = new JPanel(new BorderLayout());
        splitPanel.setBackground(BACKGROUND_COLOR);

        // Create main container with BoxLayout
        final JPanel mainContainer = new JPanel();
        // A vertical BoxLayout stacks the toggle row above the split controls. Each child's X
        // alignment decides where it sits horizontally.
        mainContainer.setLayout(new BoxLayout(mainContainer, BoxLayout.Y_AXIS));
        mainContainer.setBackground(BACKGROUND_COLOR);
        mainContainer.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
        
                // Split Mode Toggle Switch Panel
        JPanel modeTogglePanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
        modeTogglePanel.setBackground(BACKGROUND_COLOR);
        // Without centre alignment, BoxLayout would line this row up differently from the controls
        // container below it.
        modeTogglePanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);
        
        JLabel splitModeLabel = new JLabel("Split Mode:");
        splitModeLabel.setForeground(Color.WHITE);
        splitModeLabel.setFont(new Font("Segoe UI", Font.BOLD, 16));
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
        // Stays hidden until the split-mode switch is ticked. Its listener toggles this
        // container's visibility.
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
        final JComboBox<String> splitPartsComboBox = new JComboBox<>(splitParts);
        splitPartsComboBox.setBackground(BUTTON_BASE_COLOR);
        splitPartsComboBox.setForeground(Color.WHITE);
        splitPartsComboBox.setPreferredSize(new Dimension(120, 30));
        topPanel.add(splitPartsComboBox);
        
        // Split note combo box in the top panel, kept hidden
        splitNoteComboBox = new JComboBox<>();
        splitNoteComboBox.setBackground(BUTTON_BASE_COLOR);
        splitNoteComboBox.setForeground(Color.WHITE);
        splitNoteComboBox.setPreferredSize(new Dimension(100, 30));
        // This combo is filled with notes but never made visible. activateSplit hides it again
        // each time it runs.
        splitNoteComboBox.setVisible(false); // Initially hidden
        topPanel.add(splitNoteComboBox);
        
        controlsContainer.add(topPanel);
        
        // Control panel with GridBagLayout for color controls and range inputs
        final JPanel controlPanel = new JPanel(new GridBagLayout());
        controlPanel.setOpaque(false);
        // Becomes visible only when activateSplit has built the controls for a part count.
        controlPanel.setVisible(false); // Initially hidden
        controlsContainer.add(controlPanel);
        
        // Add the controls container to the main container
        mainContainer.add(controlsContainer);
        
        splitPanel.add(mainContainer, BorderLayout.NORTH);
        
        // Create reusable GridBagConstraints
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 2, 5, 2); // Minimal spacing
        
        // Add the brightness control
        final JLabel splitBrightnessLabel = new JLabel("Brightness:");
        splitBrightnessLabel.setForeground(Color.WHITE);
        splitBrightnessLabel.setFont(new Font("Segoe UI", Font.BOLD, 12));
        
        // The arguments are orientation 0 (horizontal), minimum 0, maximum 50 and initial value
        // 25. The initial 25 reaches the controller only after the first change event.
        final JSlider splitBrightnessSlider = new JSlider(0, 0, 50, 25);
        splitBrightnessSlider.setPreferredSize(new Dimension(100, 20));
        splitBrightnessSlider.setBackground(new Color(40, 44, 52));
        splitBrightnessSlider.setForeground(Color.WHITE);

        // List to store color buttons
        final List<JButton> colorButtons = new ArrayList<>();
        
        // Populate the split note combo box initially
        updateNoteListForComboBox(splitNoteComboBox, getCurrentKeyboardSize());
        
        // Method to create color buttons based on the number of parts
        final Consumer<Integer> createColorButtons = numParts -> {
            // Clearing first drops the previous layout's buttons, combos and their listeners.
            // Without this, switching from 4 to 2 parts would leave stale components in the grid.
            controlPanel.removeAll();
            colorButtons.clear();
            
                            // Create and add buttons in a single row
                Color[] defaultColors = {Color.BLUE, Color.RED, Color.GREEN, Color.YELLOW};
                for (int i = 0; i < numParts; i++) {
                    JButton colorButton = new JButton("Part " + (i + 1) + " Color");
                    // The index wraps around the four defaults, so it stays in range. With at most
                    // 4 parts, each part gets a distinct starting colour.
                    colorButton.setBackground(defaultColors[i % defaultColors.length]);
                    colorButton.setPreferredSize(new Dimension(110, 30));
                    colorButton.setForeground(Color.BLACK);
                    colorButton.setFocusPainted(false);
                    colorButton.setBorderPainted(false);
                    
                    // Capture part index for lambda
                    final int partIndex = i;
                                // The picked colour goes to the controller only here. Rebuilt
                                // buttons show their default colours again without telling the
                                // controller.
                                colorButton.addActionListener(e -> {
                Color newColor = JColorChooser.showDialog(frame, 
                    "Choose Part " + (partIndex + 1) + " Color", colorButton.getBackground());
                // showDialog returns null when the chooser is cancelled, so the old colour is
                // kept.
                if (newColor != null) {
                    colorButton.setBackground(newColor);
                    controller.setSplitPartColor(partIndex, newColor);
                }
            });
                    colorButtons.add(colorButton);
                }
            
                // In every branch the default selections are made before the action listeners are
                // attached. Because of this, building the layout fires no controller updates, and
                // the explicit controller calls after the listeners set the initial state instead.
                if (numParts == 3) {
                // For 3-part split, use two combo boxes for the split points
                gbc.gridx = 0;
                gbc.gridy = 0;
                controlPanel.add(colorButtons.get(0), gbc);
                
                // Create first split point combo box
                final JComboBox<String> splitPoint1ComboBox = new JComboBox<>();
                // The static field always points to the combo from the most recent 3-part build.
                split3ComboBox1 = splitPoint1ComboBox; // Store reference
                int currentKeyboardSize = getCurrentKeyboardSize();
                updateNoteListForComboBox(splitPoint1ComboBox, currentKeyboardSize);
                splitPoint1ComboBox.setBackground(BUTTON_BASE_COLOR);
                splitPoint1ComboBox.setForeground(Color.WHITE);
                splitPoint1ComboBox.setPreferredSize(new Dimension(70, 30));
                splitPoint1ComboBox.setSelectedItem("C3");
                
                // Create second split point combo box
                final JComboBox<String> splitPoint2ComboBox = new JComboBox<>();
                split3ComboBox2 = splitPoint2ComboBox; // Store reference
                updateNoteListForComboBox(splitPoint2ComboBox, currentKeyboardSize);
                // The first call is overwritten by this one, which leaves only notes above C3. E5
                // has to be in that restricted list for the selection below to take effect.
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
                    String selectedNote1 = (String) splitPoint1ComboBox.getSelectedItem();
                    String selectedNote2 = (String) splitPoint2ComboBox.getSelectedItem();
                    
                    // The second list is narrowed to notes above the new first split point. Its
                    // selection is then cleared because the old second note may no longer be
                    // listed.
                    if (selectedNote1 != null) {
                        // Update second combo box to only show notes above the first selection
                        updateNoteListForComboBoxAbove(splitPoint2ComboBox, currentKeyboardSize, selectedNote1);
                        // Clear selection since the previous one might no longer be valid
                        splitPoint2ComboBox.setSelectedIndex(-1);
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
                // These values match the defaults selected in the two combos.
                controller.setSplitPoints("C3", "E5");
                
                // Add show range checkbox and label for 3-part mode (single row)
                final JLabel showRangeLabel = new JLabel("Show Range:");
                showRangeLabel.setForeground(Color.WHITE);
                showRangeLabel.setFont(new Font("Segoe UI", Font.BOLD, 12));
                
                final JCheckBox showRangeCheckbox = new JCheckBox();
                showRangeCheckbox.setOpaque(false);
                showRangeCheckbox.setBackground(new Color(40, 44, 52));
                showRangeCheckbox.setForeground(Color.WHITE);
                showRangeCheckbox.setSelected(true);
                
                // Add checkbox to next row
                gbc.gridx = 0;
                // Row 1 is left empty. GridBagLayout gives an empty row no height, so this sits
                // directly below the parts row.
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
                splitPoint3ComboBox.setSelectedItem("C6");
                
                // Add action listener for first split point combo
                splitPoint1ComboBox.addActionListener(e -> {
                    String selectedNote1 = (String) splitPoint1ComboBox.getSelectedItem();
                    String selectedNote2 = (String) splitPoint2ComboBox.getSelectedItem();
                    String selectedNote3 = (String) splitPoint3ComboBox.getSelectedItem();
                    
                    // A change to the first point re-filters only the second combo. The third
                    // combo keeps its list until the second point changes.
                    if (selectedNote1 != null) {
                        // Update second combo box to only show notes above the first selection
                        updateNoteListForComboBoxAbove(splitPoint2ComboBox, currentKeyboardSize, selectedNote1);
                        // Clear selection since the previous one might no longer be valid
                        splitPoint2ComboBox.setSelectedIndex(-1);
                    }
                    
                    // All three points must be non-null. After the second combo is cleared, no
                    // update reaches the controller until the second point is picked again.
                    if (selectedNote1 != null && selectedNote2 != null && selectedNote3 != null) {
                        // Update the controller with the new split configuration
                        controller.setSplitMode(true);
                        controller.setSplitPoints4Parts(selectedNote1, selectedNote2, selectedNote3);
                    }
                });
                
                // Add action listener for second split point combo
                splitPoint2ComboBox.addActionListener(e -> {
                    String selectedNote1 = (String) splitPoint1ComboBox.getSelectedItem();
                    String selectedNote2 = (String) splitPoint2ComboBox.getSelectedItem();
                    String selectedNote3 = (String) splitPoint3ComboBox.getSelectedItem();
                    
                    // The third combo is narrowed to notes above the second point, and its
                    // selection is cleared. That clearing fires the third listener, which then
                    // skips the update because its note is null.
                    if (selectedNote2 != null) {
                        // Update third combo box to only show notes above the second selection
                        updateNoteListForComboBoxAbove(splitPoint3ComboBox, currentKeyboardSize, selectedNote2);
                        // Clear selection since the previous one might no longer be valid
                        splitPoint3ComboBox.setSelectedIndex(-1);
                    }
                    
                    if (selectedNote1 != null && selectedNote2 != null && selectedNote3 != null) {
                        // Update the controller with the new split configuration
                        controller.setSplitMode(true);
                        controller.setSplitPoints4Parts(selectedNote1, selectedNote2, selectedNote3);
                    }
                });
                
                // Add action listener for third split point combo
                splitPoint3ComboBox.addActionListener(e -> {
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
                // These defaults match the selections made before the listeners were attached.
                controller.setSplitPoints4Parts("F2", "E4", "C6");
                
                // Add show range checkbox and label for 4-part mode
                final JLabel showRangeLabel = new JLabel("Show Range:");
                showRangeLabel.setForeground(Color.WHITE);
                showRangeLabel.setFont(new Font("Segoe UI", Font.BOLD, 12));
                
                final JCheckBox showRangeCheckbox = new JCheckBox();
                showRangeCheckbox.setOpaque(false);
                showRangeCheckbox.setBackground(new Color(40, 44, 52));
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
                split2ComboBox = splitNoteComboBox; // Store reference
                int currentKeyboardSize = getCurrentKeyboardSize();
                updateNoteListForComboBox(splitNoteComboBox, currentKeyboardSize);
                splitNoteComboBox.setBackground(BUTTON_BASE_COLOR);
                splitNoteComboBox.setForeground(Color.WHITE);
                splitNoteComboBox.setPreferredSize(new Dimension(70, 30));
                // A single split note needs no narrowing of another list.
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
                    // The selection is null when the list is empty or no item is chosen, and in
                    // that case the controller is left unchanged.
                    if (selectedNote != null) {
                        // Update the controller with the new split note
                        controller.setSplitMode(true);
                        controller.setSplitNote(selectedNote);
                    }
                });
                
                // Set the initial controller state
                controller.setSplitMode(true);
                controller.setSplitNote("C4");
                
                // Add show range checkbox and label for 2-part mode
                final JLabel showRangeLabel = new JLabel("Show Range:");
                showRangeLabel.setForeground(Color.WHITE);
                showRangeLabel.setFont(new Font("Segoe UI", Font.BOLD, 12));
                
                final JCheckBox showRangeCheckbox = new JCheckBox();
                showRangeCheckbox.setOpaque(false);
                showRangeCheckbox.setBackground(new Color(40, 44, 52));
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
            
            final JCheckBox randomColorCheckbox = new JCheckBox();
            randomColorCheckbox.setToolTipText("Notes will light of random colors on play");
            randomColorCheckbox.setOpaque(false);
            randomColorCheckbox.setBackground(new Color(40, 44, 52));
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
        
        Runnable activateSplit = () -> {
            String selectedParts = (String) splitPartsComboBox.getSelectedItem();
            // Nothing is built while the switch is off. A part count chosen then only takes effect
            // when the switch is turned on, which calls this again.
            if (selectedParts != null && splitModeSwitch.isSelected()) {
                // The count is parsed from the item's leading token, so "3 Parts" gives 3. Every
                // item must therefore start with a number followed by a space.
                int numParts = Integer.parseInt(selectedParts.split(" ")[0]);
                splitNoteComboBox.setVisible(false); // Always hidden in color controls
                
                // Create and add color buttons to the panel that has GridBagLayout
                createColorButtons.accept(numParts);
                controlPanel.setVisible(true);
                
                // Enable show range for 2-part, 3-part, and 4-part mode
                if (numParts == 2 || numParts == 3 || numParts == 4) {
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
    
}
