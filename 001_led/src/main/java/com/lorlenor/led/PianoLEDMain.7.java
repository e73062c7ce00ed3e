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
import java.awt.event.ActionListener;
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

public class PianoLEDMain {
    // GUI components
    private static PianoController controller;
    private static final Color BUTTON_BASE_COLOR;
    private static final Color BACKGROUND_COLOR;
    private static JFrame frame; // Parent for color picker dialogs
    private static JButton colorButton;
    
    // Split panel UI components
    private static JComboBox<String> splitNoteComboBox; // Note picker beside the parts dropdown
    private static JComboBox<String> split2ComboBox; // 2-part split point
    private static JComboBox<String> split3ComboBox1; // 3-part split first point
    private static JComboBox<String> split3ComboBox2; // 3-part split second point
    private static JComboBox<String> split4ComboBox1; // 4-part split first point
    private static JComboBox<String> split4ComboBox2; // 4-part split second point
    private static JComboBox<String> split4ComboBox3; // 4-part split third point
    private static JCheckBox splitModeSwitch;
    private static JPanel splitModeControlsContainer; // Container for controls that should hide when split mode is off
    

    /**
     * Create split controls panel with parts selection, note selection, and color pickers
     */
    private static JPanel createSplitPanel() {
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
        // The local checkbox shadows the static field. Copying it to the static field lets other
        // methods read the switch state.
        PianoLEDMain.splitModeSwitch = splitModeSwitch;
        modeTogglePanel.add(splitModeLabel);
        modeTogglePanel.add(splitModeSwitch);
        mainContainer.add(modeTogglePanel);
        mainContainer.add(Box.createVerticalStrut(10));

        // --- Container for controls that should hide when split mode is off ---
        JPanel controlsContainer = new JPanel();
        controlsContainer.setLayout(new BoxLayout(controlsContainer, BoxLayout.Y_AXIS));
        controlsContainer.setBackground(BACKGROUND_COLOR);
        // The container starts hidden so that no split controls show until the switch is turned
        // on. The switch listener below toggles this visibility and is the only code that does so.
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
        // This stays hidden even after the container appears. activateSplit makes it visible only
        // after the grid has been filled for a parts count.
        controlPanel.setVisible(false); // Hidden until split mode is enabled and parts count is chosen
        controlsContainer.add(controlPanel);

        mainContainer.add(controlsContainer);
        splitPanel.add(mainContainer, BorderLayout.NORTH);

        // --- Shared constraints for the control grid ---
        GridBagConstraints gbc = new GridBagConstraints();
        // One constraints object is shared by every add call below. GridBagLayout copies the
        // constraints when a component is added, so later changes to gbc do not move components
        // already placed.
        gbc.insets = new Insets(5, 2, 5, 2);

        // Brightness controls, placed in the grid when the parts are built
        JLabel splitBrightnessLabel = new JLabel("Brightness:");
        splitBrightnessLabel.setForeground(Color.WHITE);
        splitBrightnessLabel.setFont(new Font("Segoe UI", Font.BOLD, 12));
        // Brightness runs from 0 to 50 and starts at 25. The slider and its label are built once,
        // outside the rebuild, so the chosen value survives a change of parts count. Each rebuild
        // only moves them into the new grid.
        JSlider splitBrightnessSlider = new JSlider(JSlider.HORIZONTAL, 0, 50, 25);
        splitBrightnessSlider.setPreferredSize(new Dimension(100, 20));
        splitBrightnessSlider.setBackground(new Color(40, 44, 52));
        splitBrightnessSlider.setForeground(Color.WHITE);

        // The list is cleared and refilled on every rebuild. Index i always belongs to part i + 1
        // of the current layout.
        List<JButton> colorButtons = new ArrayList<>();
        // The hidden note picker is still filled for the current keyboard size, so it holds a
        // valid list if it is ever shown.
        updateNoteListForComboBox(splitNoteComboBox, getCurrentKeyboardSize());
        // This rebuilds the whole control grid for 2, 3 or 4 parts. removeAll drops the old
        // buttons and combo boxes together with their listeners, so no earlier listener keeps
        // calling the controller. Each rebuild also replaces the static split combo box fields for
        // that parts count and resets the controller to that layout's default split points.
        Consumer<Integer> createColorButtons = numParts -> {
            controlPanel.removeAll();
            colorButtons.clear();
            Color[] defaultColors = {Color.BLUE, Color.RED, Color.GREEN, Color.YELLOW};
            // Create color buttons
            for (int i = 0; i < numParts; i++) {
                JButton colorButton = new JButton("Part " + (i + 1) + " Color");
                // The modulo keeps the index in range. Since numParts is at most 4, every part
                // gets its own default color.
                colorButton.setBackground(defaultColors[i % defaultColors.length]);
                colorButton.setPreferredSize(new Dimension(110, 30));
                colorButton.setForeground(Color.BLACK);
                colorButton.setFocusPainted(false);
                colorButton.setBorderPainted(false);
                // The loop variable cannot be captured by the lambda, so the index is copied into
                // a final local.
                final int partIndex = i;
                colorButton.addActionListener(e -> {
                    Color newColor = JColorChooser.showDialog(frame, "Choose Part " + (partIndex + 1) + " Color", colorButton.getBackground());
                    // showDialog returns null when the dialog is cancelled. In that case both the
                    // button and the controller keep their previous color.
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
                // The keyboard size is read once per rebuild and captured by the listeners below.
                // A later size change is only picked up when the grid is rebuilt.
                int currentKeyboardSize = getCurrentKeyboardSize();
                updateNoteListForComboBox(splitPoint1ComboBox, currentKeyboardSize);
                splitPoint1ComboBox.setBackground(BUTTON_BASE_COLOR);
                splitPoint1ComboBox.setForeground(Color.WHITE);
                splitPoint1ComboBox.setPreferredSize(new Dimension(70, 30));
                // The default is selected before any listener is attached, so this selection does
                // not call the controller. The controller gets its defaults explicitly further
                // down.
                splitPoint1ComboBox.setSelectedItem("C3");
                JComboBox<String> splitPoint2ComboBox = new JComboBox<>();
                split3ComboBox2 = splitPoint2ComboBox;
                // The second point is picked from notes above C3, with E5 preferred. This keeps
                // the rule that split point 2 lies above split point 1.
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
                    String selectedNote1 = (String) splitPoint1ComboBox.getSelectedItem();
                    if (selectedNote1 != null) {
                        selectSplitPointAbove(splitPoint2ComboBox, currentKeyboardSize, selectedNote1, (String) splitPoint2ComboBox.getSelectedItem());
                    }
                    applySplit3FromUi(splitPoint1ComboBox, splitPoint2ComboBox);
                };
                // Listeners are attached only after the defaults are selected, so building the
                // grid does not fire applySplit3FromUi.
                splitPoint1ComboBox.addActionListener(forceSplit2Above);
                // Sync controller when user changes split point 2 dropdown
                splitPoint2ComboBox.addActionListener(e -> applySplit3FromUi(splitPoint1ComboBox, splitPoint2ComboBox));
                controller.setSplitMode(true);
                // These defaults match the ones selected in the dropdowns above, so the LEDs and
                // the UI agree when the mode is activated.
                controller.setSplitPoints("C3", "E5"); // Set defaults on mode activation
                // Add Show Range checkbox for 3 parts
                JLabel showRangeLabel = new JLabel("Show Range:");
                showRangeLabel.setForeground(Color.WHITE);
                showRangeLabel.setFont(new Font("Segoe UI", Font.BOLD, 12));
                JCheckBox showRangeCheckbox = new JCheckBox();
                showRangeCheckbox.setOpaque(false);
                showRangeCheckbox.setBackground(new Color(40, 44, 52));
                showRangeCheckbox.setForeground(Color.WHITE);
                // The checkbox starts selected, and the controller is set to match at the end of
                // this branch.
                showRangeCheckbox.setSelected(true);
                gbc.gridx = 0; gbc.gridy = 2;
                controlPanel.add(showRangeLabel, gbc);
                gbc.gridx = 1; gbc.gridy = 2;
                controlPanel.add(showRangeCheckbox, gbc);
                showRangeCheckbox.addActionListener(e -> controller.setShowSplitRange(showRangeCheckbox.isSelected()));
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
                // Point 2 can be null if no note lies above point 1. In that case point 3 is left
                // without a selection.
                if (defaultSplit2 != null) {
                    selectSplitPointAbove(splitPoint3ComboBox, currentKeyboardSize, defaultSplit2, "C6");
                }
                // Add listeners for dropdown changes to ensure ascending order
                splitPoint1ComboBox.addActionListener(e -> {
                    String selectedNote1 = (String) splitPoint1ComboBox.getSelectedItem();
                    if (selectedNote1 != null) {
                        selectSplitPointAbove(splitPoint2ComboBox, currentKeyboardSize, selectedNote1, (String) splitPoint2ComboBox.getSelectedItem());
                        String selectedNote2 = (String) splitPoint2ComboBox.getSelectedItem();
                        // Point 3 is only adjusted when point 2 has a selection, because there is
                        // no lower bound to compare against otherwise.
                        if (selectedNote2 != null) {
                            selectSplitPointAbove(splitPoint3ComboBox, currentKeyboardSize, selectedNote2, (String) splitPoint3ComboBox.getSelectedItem());
                        }
                    }
                    applySplit4FromUi(splitPoint1ComboBox, splitPoint2ComboBox, splitPoint3ComboBox);
                });
                // Changing point 2 only needs to re-check point 3. Point 1 is left as it is.
                splitPoint2ComboBox.addActionListener(e -> {
                    String selectedNote2 = (String) splitPoint2ComboBox.getSelectedItem();
                    if (selectedNote2 != null) {
                        selectSplitPointAbove(splitPoint3ComboBox, currentKeyboardSize, selectedNote2, (String) splitPoint3ComboBox.getSelectedItem());
                    }
                    applySplit4FromUi(splitPoint1ComboBox, splitPoint2ComboBox, splitPoint3ComboBox);
                });
                // Point 3 has nothing above it to re-check, so a change is applied directly.
                splitPoint3ComboBox.addActionListener(e -> applySplit4FromUi(splitPoint1ComboBox, splitPoint2ComboBox, splitPoint3ComboBox));
                controller.setSplitMode(true);
                // These defaults match the initial dropdown choices F2, E4 and C6, provided those
                // notes exist on the current keyboard.
                controller.setSplitPoints4Parts("F2", "E4", "C6"); // Set defaults on mode activation
                // Add Show Range checkbox for 4 parts
                JLabel showRangeLabel = new JLabel("Show Range:");
                showRangeLabel.setForeground(Color.WHITE);
                showRangeLabel.setFont(new Font("Segoe UI", Font.BOLD, 12));
                JCheckBox showRangeCheckbox = new JCheckBox();
                showRangeCheckbox.setOpaque(false);
                showRangeCheckbox.setBackground(new Color(40, 44, 52));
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
                // C4 is selected before the listener is added, so this does not call the
                // controller. The default is sent explicitly below.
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
                showRangeCheckbox.setBackground(new Color(40, 44, 52));
                showRangeCheckbox.setForeground(Color.WHITE);
                showRangeCheckbox.setSelected(true);
                gbc.gridx = 0; gbc.gridy = 2;
                controlPanel.add(showRangeLabel, gbc);
                gbc.gridx = 1; gbc.gridy = 2;
                controlPanel.add(showRangeCheckbox, gbc);
                showRangeCheckbox.addActionListener(e -> controller.setShowSplitRange(showRangeCheckbox.isSelected()));
                controller.setShowSplitRange(true);
            }
            // Grid rows are used as follows: row 0 holds buttons and split points, row 2 holds
            // Show Range, row 3 holds Animate, row 4 holds Brightness and row 5 holds Randomize.
            // Row 1 is left empty and collapses in GridBagLayout.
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
            // The checkboxes are initialised from the controller, so rebuilding the grid keeps the
            // current animate mode instead of resetting it.
            PianoController.ScaleAnimateMode initialSplitAnimateMode = controller.getSplitAnimateMode();
            splitHighlightAnimateCheckBox.setSelected(initialSplitAnimateMode == PianoController.ScaleAnimateMode.HIGHLIGHT);
            splitSweepAnimateCheckBox.setSelected(initialSplitAnimateMode == PianoController.ScaleAnimateMode.SWEEP);
            // The two checkboxes act as an exclusive pair. Checking one unchecks the other.
            // Unchecking the only checked box sets the mode to OFF.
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
            if (numParts == 4) {
                splitBrightnessSlider.setPreferredSize(new Dimension(140, 22));
                // A span of 6 columns reaches column 6, the last column used by the 4-part row,
                // which has 4 buttons and 3 dropdowns.
                gbc.gridwidth = 6; // span across the 4-part row
                gbc.weightx = 1.0;
                gbc.fill = GridBagConstraints.HORIZONTAL;
            } else {
                splitBrightnessSlider.setPreferredSize(new Dimension(100, 20));
                gbc.gridwidth = 1; gbc.weightx = 0; gbc.fill = GridBagConstraints.NONE;
            }
            controlPanel.add(splitBrightnessSlider, gbc);
            // This reset stops the Randomize row and any later rebuild from inheriting the
            // slider's span and fill.
            gbc.gridwidth = 1; gbc.weightx = 0; gbc.fill = GridBagConstraints.NONE; // reset
            // Row 5: Randomize on play
            JLabel randomColorLabel = new JLabel("Randomize:");
            randomColorLabel.setToolTipText("Notes will light of random colors on play");
            randomColorLabel.setForeground(Color.WHITE);
            randomColorLabel.setFont(new Font("Segoe UI", Font.BOLD, 12));
            JCheckBox randomColorCheckbox = new JCheckBox();
            randomColorCheckbox.setToolTipText("Notes will light of random colors on play");
            randomColorCheckbox.setOpaque(false);
            randomColorCheckbox.setBackground(new Color(40, 44, 52));
            randomColorCheckbox.setForeground(Color.WHITE);
            gbc.gridx = 0; gbc.gridy = brightnessRow + 1;
            controlPanel.add(randomColorLabel, gbc);
            gbc.gridx = 1; gbc.gridy = brightnessRow + 1;
            controlPanel.add(randomColorCheckbox, gbc);
            // The checkbox starts unchecked on each rebuild, and the controller is not updated
            // until the box is clicked.
            randomColorCheckbox.addActionListener(e -> controller.setSplitRandomColor(randomColorCheckbox.isSelected()));
            // After removeAll and add, the layout must be recomputed and repainted, or the old
            // grid stays on screen.
            controlPanel.revalidate();
            controlPanel.repaint();
        };
        // Set default selection to 2 parts
        splitPartsComboBox.setSelectedItem("2 Parts");
        // The raw 0 to 50 slider value is forwarded without scaling.
        splitBrightnessSlider.addChangeListener(e -> {
            int sliderValue = splitBrightnessSlider.getValue();
            controller.setBrightness(sliderValue);
        });
        // Logic to activate split mode when a number of parts is selected
        Runnable activateSplit = () -> {
            String selectedParts = (String) splitPartsComboBox.getSelectedItem();
            if (selectedParts != null && splitModeSwitch.isSelected()) {
                // The count is the text before the first space, for example "3 Parts" gives 3.
                int numParts = Integer.parseInt(selectedParts.split(" ")[0]);
                splitNoteComboBox.setVisible(false);
                // The rebuild already sets split mode and the default split points for this count.
                createColorButtons.accept(numParts);
                controlPanel.setVisible(true);
                // All items in the dropdown are 2, 3 or 4 parts, so range display is turned on
                // here.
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
                controlsContainer.setVisible(false);
                controller.clearSplit();
            }
            splitPanel.revalidate();
            splitPanel.repaint();
        });
        // Controls stay hidden until split mode is switched on
        return splitPanel;
    }

}
