package com.lorlenor.led;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashMap;
import java.util.Map;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

/**
 * Swing settings page for the LED piano. All state is static: one controller, one frame and one
 * shared set of widgets, so the class holds one window per JVM. Every listener calls controller
 * without a null check, so controller must be assigned before any control can fire.
 */
public class PianoLEDMain {

    private static PianoController controller;

    private static final Color BUTTON_BASE_COLOR;

    private static final Color BACKGROUND_COLOR;

    private static JFrame frame;

    private static JButton colorButton;

    private static JToggleButton randomButton, inverseButton;

    private static JToggleButton velocityButton;

    private static JButton modesButton;

    private static JButton effectsButton;

    private static JButton findScalebutton;

    private static JButton findChordbutton;

    private static JButton sunshineColor1, sunshineColor2;

    private static JMenuItem rainbowMode, watermelonMode, lemonMode, skyMode, sunflowerMode, indiaMode;

    private static JMenuItem nuclearEffect, boltEffect;

    private static JSlider brightnessSlider;

    private static JLabel brightnessLabel;

    private static JComboBox<String> keyComboBox;

    private static JComboBox<String> scaleComboBox;

    private static JComboBox<String> rootComboBox;

    private static JComboBox<String> chordComboBox;

    private static JPopupMenu animationMenu;

    private static JMenuItem sunshineMode, rainMode, cometMode, tetrisMode;
    
    private static JMenuItem auroraMode, fireMode, starwarsMode, heartbeatMode, coralMode;
    private static JPanel splitControlsContainer;
    private static JPanel animationControlsContainer;
    private static JPanel scaleControlsContainer;
    private static JPanel chordControlsContainer;

    private static Map<String, JPanel> animationControlPanels;
    private static Map<String, JPanel> scaleControlPanels;
    private static Map<String, JPanel> chordControlPanels;
    private static Map<String, JPanel> splitControlPanels;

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
        colorButton.setToolTipText("Played notes will light of this color");
        randomButton = createStyledToggleButton("Random Color", BUTTON_BASE_COLOR);
        randomButton.setToolTipText("LEDs will light and cycle through random colors");
        inverseButton = createStyledToggleButton("Inverse Mode", BUTTON_BASE_COLOR);
        inverseButton.setToolTipText("Select this if you have LED strip installed from righ side of your keyboard");
        velocityButton = createStyledToggleButton("Animation Mode", BUTTON_BASE_COLOR);
        modesButton = createStyledButton("Modes", BUTTON_BASE_COLOR);
        effectsButton = createStyledButton("Effects", BUTTON_BASE_COLOR);
        effectsButton.setToolTipText("Each played note will trigger effects(Suitable for slow playing)");
        findScalebutton = createStyledButton("Find Scale", BUTTON_BASE_COLOR);
        findScalebutton.setToolTipText("Click to find all Scale notes");
        findChordbutton = createStyledButton("Find Chord", BUTTON_BASE_COLOR);
        findChordbutton.setToolTipText("Click to find all Chord notes");


        // The order of this array defines the combo box indices.
        String[] scales = {
                "Major", "Minor (Raag Darbari)", "Dorian (Raag Kafi)", "Phrygian (Raag Bhairavi)",
                "Lydian (Raag Kalyani)", "Mixolydian (Raag Khamaj)", "Locrian", "Major Pentatonic (Raag Bhoopali)",
                "Minor Pentatonic", "Harmonic Major", "Harmonic Minor", "Melodic Minor", "Whole Tone", "Blues Scale",
                "Diminished (H-W)", "Double Harmonic Major (Raag Bhairav)", "Neapolitan Minor", "Hungarian Minor",
                "Enigmatic", "Arabian", "Japanese In-sen", "Hirajoshi", "Chromatic", "Raag Shivranjini",
                "Raag Malkauns", "Raag Hamsadhwani", "Raag Deshkar", "Raag Yaman", "Raag Todi", "Major Bebop Scale",
                "Minor Bebop Scale", "Diminished Scale", "Half-Diminished Scale"
        };
        // The trailing index comments record each chord's position in the list.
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
        keyComboBox = new JComboBox<>();
        rootComboBox = new JComboBox<>();
        scaleComboBox = new JComboBox<>(scales);
        chordComboBox = new JComboBox<>(chords);
        // The root box is filled by updateRootComboBox, while keyComboBox is left empty at this
        // point.
        updateRootComboBox(rootComboBox);

        // The main slider covers 0..50 with a default of 25. The label text says 50%, which is the
        // same midpoint expressed on a percent scale.
        brightnessSlider = new JSlider(JSlider.HORIZONTAL, 0, 50, 25);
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

        animationControlPanels = new HashMap<>();
        scaleControlPanels = new HashMap<>();
        chordControlPanels = new HashMap<>();
        splitControlPanels = new HashMap<>();

        
        animationControlsContainer = new JPanel(new CardLayout());
        scaleControlsContainer = new JPanel(new CardLayout());
        chordControlsContainer = new JPanel(new CardLayout());
        
        splitControlsContainer = new JPanel(new CardLayout());
        
        animationControlsContainer.setOpaque(true);
        scaleControlsContainer.setOpaque(true);
        chordControlsContainer.setOpaque(true);
        splitControlsContainer.setOpaque(true);
        
        // These placeholders are transparent, so the container background shows through when
        // nothing is selected.
        JPanel emptyAnimationPanel = new JPanel();
        JPanel emptyScalePanel = new JPanel();
        JPanel emptyChordPanel = new JPanel();
        JPanel emptySplitPanel = new JPanel();

        emptyAnimationPanel.setOpaque(false);
        emptyScalePanel.setOpaque(false);
        emptyChordPanel.setOpaque(false);
        emptySplitPanel.setOpaque(false);
       
        // Every container starts with a transparent EMPTY card, which is the default view when no
        // mode owns the area.
        animationControlsContainer.add(emptyAnimationPanel, "EMPTY");
        scaleControlsContainer.add(emptyScalePanel, "EMPTY");
        chordControlsContainer.add(emptyChordPanel, "EMPTY");
        splitControlsContainer.add(emptySplitPanel, "EMPTY");

        JPanel rainbowControlPanel = new JPanel(new GridBagLayout());
        rainbowControlPanel.setOpaque(true);
        rainbowControlPanel.setBackground(BACKGROUND_COLOR);
        GridBagConstraints gbc = new GridBagConstraints();
        JLabel speedLabel = new JLabel("Speed:");
        speedLabel.setForeground(Color.WHITE);
        // Rainbow speed is sent raw in 0..100 on every tick, with no release check.
        JSlider speedSlider = new JSlider(0, 100, 50);
        speedSlider.setOpaque(false);
        speedSlider.setForeground(Color.WHITE);
        speedSlider.setPreferredSize(new Dimension(100, 20));
        JLabel rainbowbrightnessLabel = new JLabel("Brightness:");
        rainbowbrightnessLabel.setForeground(Color.WHITE);
        // Rainbow brightness is sent raw in 0..50 to the same shared setBrightness used by the
        // other modes.
        JSlider rainbowBrightnessSlider = new JSlider(0, 50, 25);
        rainbowBrightnessSlider.setOpaque(false);
        rainbowBrightnessSlider.setForeground(Color.WHITE);
        rainbowBrightnessSlider.setPreferredSize(new Dimension(100, 20));
        JLabel rainbowReverseLabel = new JLabel("Reverse:");
        rainbowReverseLabel.setForeground(Color.WHITE);
        JCheckBox rainbowReverseCheckbox = new JCheckBox();
        rainbowReverseCheckbox.setOpaque(false);
        rainbowReverseCheckbox.setBackground(new Color(40, 44, 52));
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

        speedSlider.addChangeListener(e -> {
            controller.setRainbowSpeed(speedSlider.getValue());
        });

        rainbowReverseCheckbox.addActionListener(e -> {
            controller.setRainbowReverse(rainbowReverseCheckbox.isSelected());
        });
        rainbowBrightnessSlider.addChangeListener(e -> {
            int sliderValue = rainbowBrightnessSlider.getValue();
            controller.setBrightness(sliderValue);
        });
        // Each animation panel is registered under the same key in the map and in the CardLayout.
        // The key must also match the mode string passed to showAnimationControls, or the card
        // will not be found.
        animationControlPanels.put("RAINBOW", rainbowControlPanel);

        animationControlsContainer.add(rainbowControlPanel, "RAINBOW");

        // The shared brightness is reset to 25 every time Rainbow is chosen. The panel slider is
        // moved as well, so it matches what the controller receives.
        rainbowMode.addActionListener(e -> {
            controller.setMode("RAINBOW");
            showAnimationControls("RAINBOW");
            animationControlsContainer.revalidate();
            animationControlsContainer.repaint();
            // setValue fires the slider's change listener, which already sends 25 to the
            // controller. The explicit call below repeats that value.
            rainbowBrightnessSlider.setValue(25);
            controller.setBrightness(25);


        });
        // The Tetris card is empty. It exists so that showAnimationControls("TETRIS") resolves to
        // a blank panel.
        JPanel tetrisControlPanel = new JPanel(new GridBagLayout());
        tetrisControlPanel.setOpaque(true);
        tetrisControlPanel.setBackground(new Color(40, 44, 52));
        animationControlPanels.put("TETRIS", tetrisControlPanel);
        animationControlsContainer.add(tetrisControlPanel, "TETRIS");
        JPanel sunshineColorPanel = new JPanel(new GridBagLayout());
        sunshineColorPanel.setOpaque(false);


        sunshineColor1 = new JButton("Color 1");
        sunshineColor2 = new JButton("Color 2");
        sunshineColor1.setBackground(Color.YELLOW);
        sunshineColor2.setBackground(Color.WHITE);


        JSlider brightness1 = new JSlider(0, 100, 50);
        JSlider brightness2 = new JSlider(0, 100, 50);
        brightness1.setOpaque(false);
        brightness2.setOpaque(false);
        brightness1.setForeground(Color.WHITE);
        brightness2.setForeground(Color.WHITE);
        brightness1.setPreferredSize(new Dimension(100, 20));
        brightness2.setPreferredSize(new Dimension(100, 20));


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
            Color newColor = JColorChooser.showDialog(frame,
                    "Choose Note Color",
                    sunshineNoteColorButton.getBackground());
            if (newColor != null) {
                sunshineNoteColorButton.setBackground(newColor);
                controller.setSunshineNoteColor(newColor);
            }
        });

        sunshineColor1.addActionListener(e -> {
            Color newColor = JColorChooser.showDialog(frame, "Choose Color 1", sunshineColor1.getBackground());
            if (newColor != null) {
                sunshineColor1.setBackground(newColor);

                // The colour is scaled by the paired slider as a fraction (slider / 100, so 50
                // gives 0.5). The button keeps the unscaled colour, so later slider moves rescale
                // from the original choice rather than compounding.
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

        // The colour is recomputed from the button background, which holds the unscaled user
        // choice, and then scaled by the new slider fraction.
        brightness1.addChangeListener(e -> {
            Color baseColor = sunshineColor1.getBackground();
            Color adjustedColor = applyBrightness(baseColor, brightness1.getValue() / 100f);
            controller.setSunshineColor1(adjustedColor);
        });

        // Same rule for colour 2: the base comes from the button and the scale from brightness2 /
        // 100.
        brightness2.addChangeListener(e -> {
            Color baseColor = sunshineColor2.getBackground();
            Color adjustedColor = applyBrightness(baseColor, brightness2.getValue() / 100f);
            controller.setSunshineColor2(adjustedColor);
        });

        reverseCheckbox.addActionListener(e -> {
            controller.setSunshineReverse(reverseCheckbox.isSelected());
        });
        // The cast holds because the container was built with a CardLayout. EMPTY is shown so that
        // no animation panel is visible before a mode is chosen.
        CardLayout cardLayout;
        cardLayout = (CardLayout) (animationControlsContainer.getLayout());
       
        cardLayout.show(animationControlsContainer, "EMPTY");

        animationControlPanels.put("SUNSHINE", sunshineColorPanel);
        // Selecting Sunshine resets the main brightness slider to 25, not the panel's own sliders.
        // The brightness1 and brightness2 values persist across selections.
        sunshineMode.addActionListener(e -> {
            controller.setMode("SUNSHINE"); 
            showAnimationControls("SUNSHINE");
            animationControlsContainer.revalidate();
            animationControlsContainer.repaint();
            brightnessSlider.setValue(25);
            controller.setBrightness(25);


        });
        JPanel rainControlPanel = new JPanel(new GridBagLayout());
        rainControlPanel.setOpaque(true);
        rainControlPanel.setBackground(new Color(40,44,52));
        JButton rainColorButton = new JButton("Color");
        rainColorButton.setForeground(Color.WHITE);
        rainColorButton.setBackground(new Color(0,0,255));
        rainColorButton.setFocusPainted(false);
        rainColorButton.setBorderPainted(false);
        JSlider rainbrightnessSlider = new JSlider(0, 50, 25);
        rainbrightnessSlider.setOpaque(false);
        rainbrightnessSlider.setForeground(Color.WHITE);
        rainbrightnessSlider.setPreferredSize(new Dimension(100, 20));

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
        // Brightness follows the slider live, but the RAIN mode restarts only on release. The
        // restart goes through setMode(null) and then setMode("RAIN"), so the mode is really
        // switched off and on again rather than being set to the value it already has.
        rainbrightnessSlider.addChangeListener(e -> {
            int sliderValue = rainbrightnessSlider.getValue();
            controller.setBrightness(sliderValue);
            // getValueIsAdjusting is true while the thumb is being dragged. Skipping the restart
            // during the drag avoids restarting the animation on every pixel.
            if (!rainbrightnessSlider.getValueIsAdjusting()) {
                controller.setMode(null);
                controller.setMode("RAIN");
            }
        });
        rainNoteColorButton.addActionListener(e ->{
            Color newColor = JColorChooser.showDialog(frame, "Choose Rain Note Color", rainNoteColorButton.getBackground());
            if (newColor != null) {
                controller.setRainNoteColor(newColor);
                rainNoteColorButton.setBackground(newColor);
                controller.setMode("RAIN");
            }
        });
        rainNoteRandomCheckbox.addActionListener(e -> {
            controller.setRainRandomNoteColor(rainNoteRandomCheckbox.isSelected());
            controller.setMode("RAIN");
        });
        animationControlPanels.put("RAIN", rainControlPanel);
        animationControlsContainer.add(rainControlPanel, "RAIN");
        // Selecting Rain resets only the note colour button's look and the random checkbox in the
        // UI. The controller's rain note colour and random flag are not reset here.
        rainMode.addActionListener(e -> {
            controller.setMode("RAIN");
            showAnimationControls("RAIN");
            animationControlsContainer.revalidate();
            animationControlsContainer.repaint();
            rainNoteColorButton.setBackground(Color.WHITE);
            rainNoteRandomCheckbox.setSelected(false);
            brightnessSlider.setValue(25);
            controller.setBrightness(25);
        });
        JPanel cometControlPanel = new JPanel(new GridBagLayout());
        cometControlPanel.setOpaque(true);
        cometControlPanel.setBackground(new Color(40,44,52));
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
        cometbrightnessslider.setPreferredSize(new Dimension(100, 20));
        // The shared gbc is mutated here. Insets of 4 carry forward until the aurora panel sets
        // them back to 5.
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

        starColorButton.addActionListener(e -> {
            Color newColor = JColorChooser.showDialog(frame, "Choose Star Color", starColorButton.getBackground());
            if (newColor != null) {
                starColorButton.setBackground(newColor); // Update button background
                controller.setStarColor(newColor);
                // The null-then-COMET sequence restarts the animation, so the new star colour
                // takes effect at once.
                controller.setMode(null);
                controller.setMode("COMET");
            }
        });


        cometColorButton.addActionListener(e -> {
            Color newColor = JColorChooser.showDialog(frame, "Choose Comet Color", cometColorButton.getBackground());
            if (newColor != null) {
                cometColorButton.setBackground(newColor); // Update button background
                controller.setCometColor(newColor);
                controller.setMode(null);
                controller.setMode("COMET");
            }
        });
        // Same pattern as rain: live brightness, with a null-then-COMET restart only when the drag
        // ends.
        cometbrightnessslider.addChangeListener(e -> {
            int sliderValue = cometbrightnessslider.getValue();
            controller.setBrightness(sliderValue);
            if (!cometbrightnessslider.getValueIsAdjusting()) {
                controller.setMode(null);
                controller.setMode("COMET");
            }
        });
        cometreverseCheckbox.addActionListener(e -> {
            controller.setCometReverse(cometreverseCheckbox.isSelected());
        });
        // Comet selection only resets widget state and brightness. It never calls setMode or
        // showAnimationControls, and the colours set on the buttons are not sent to the
        // controller.
        cometMode.addActionListener(e -> {
            starColorButton.setBackground(new Color(255, 255, 255));
            cometColorButton.setBackground(new Color(0, 191, 255));
            cometbrightnessslider.setValue(25);
            cometreverseCheckbox.setSelected(false);
            cometNoteColorButton.setBackground(Color.WHITE);
            cometNoteRandomCheckbox.setSelected(false);
            brightnessSlider.setValue(25);
            controller.setBrightness(25);
        });
        cometrandomCheckbox.addActionListener(e -> {
            controller.setCometRandomStars(cometrandomCheckbox.isSelected());
        });
        cometNoteColorButton.addActionListener(e ->{
            Color newColor = JColorChooser.showDialog(frame, "Choose Comet Note Color", cometNoteColorButton.getBackground());
            if (newColor != null) {
                controller.setCometNoteColor(newColor);
                cometNoteColorButton.setBackground(newColor);
                // Choosing a note colour forces COMET, without the null step that the star and
                // comet colour buttons use.
                controller.setMode("COMET");
            }
        });
        cometNoteRandomCheckbox.addActionListener(e ->{
            controller.setCometRandomNoteColor(cometNoteRandomCheckbox.isSelected());
            controller.setMode("COMET");
        });
        animationControlPanels.put("COMET", cometControlPanel);
        animationControlsContainer.add(cometControlPanel, "COMET");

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
        JSlider auroraBrightnessSlider = new JSlider(0, 50, 15);
        auroraBrightnessSlider.setOpaque(false);
        auroraBrightnessSlider.setForeground(Color.WHITE);
        auroraBrightnessSlider.setPreferredSize(new Dimension(100, 20));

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
            // The aurora slider range 0..50 is normalised to 0.0..1.0 (value / 50). The default 15
            // gives 0.3.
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
            Color newColor = JColorChooser.showDialog(frame, "Choose Note Color",
                    auroraNoteColorButton.getBackground());
            if (newColor != null) {
                auroraNoteColorButton.setBackground(newColor);
                controller.setAuroraNoteColor(newColor);
            }
        });
        // Aurora selection, unlike the others, skips revalidate and repaint after switching cards.
        auroraMode.addActionListener(e -> {
            controller.setMode("AURORA");
            showAnimationControls("AURORA");
            brightnessSlider.setValue(25);
            controller.setBrightness(25);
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
        hotnessSlider.setPreferredSize(new Dimension(100, 20));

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
        // The WEST anchor set here stays on the shared gbc for every panel laid out after this
        // one, unless a later panel resets it.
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
            // The dialog opens on the controller's current fire colour, not on the button's
            // background. The two start out possibly different: the button defaults to
            // (255,180,0).
            Color newColor = JColorChooser.showDialog(frame, "Choose Fire Color", controller.getFireColor());
            if (newColor != null) {
                fireColorButton.setBackground(newColor);
                controller.setFireColor(newColor);

                // Update animation if running
                if (controller.getCurrentMode().equals("FIRE")) {
                    controller.setMode(null);
                    controller.setMode("FIRE");
                }
            }
        });

        // Hotness is a 0.0..1.0 fraction (slider / 100, so 50 gives 0.5). The change listener has
        // no adjusting check, so while FIRE runs it restarts on every drag tick.
        hotnessSlider.addChangeListener(e -> {
            float hotness = hotnessSlider.getValue() / 100f;
            controller.setFireHotness(hotness);

            // Update animation if running
            if (controller.getCurrentMode().equals("FIRE")) {
                controller.setMode(null);
                controller.setMode("FIRE");
            }
        });

        // The checkbox state goes to the controller first, so that the restart below picks up the
        // new random setting.
        randomFireCheck.addActionListener(e -> {
            controller.setRandomFireColor(randomFireCheck.isSelected());

            // Update animation if running
            if (controller.getCurrentMode().equals("FIRE")) {
                controller.setMode(null);
                controller.setMode("FIRE");
            }
        });

        // Unlike the fire colour button, this switches to FIRE unconditionally, even when another
        // mode is active.
        fireNoteColorButton.addActionListener(e ->{
            Color newColor = JColorChooser.showDialog(frame, "Choose Fire Note Color", fireNoteColorButton.getBackground());
            if (newColor != null) {
                controller.setFireNoteColor(newColor);
                fireNoteColorButton.setBackground(newColor);
                controller.setMode("FIRE");
            }
        });

        // Toggling random note colours also switches the active mode to FIRE.
        fireNoteRandomCheckbox.addActionListener(e -> {
            controller.setFireRandomNoteColor(fireNoteRandomCheckbox.isSelected());
            controller.setMode("FIRE");
        });

        animationControlPanels.put("FIRE", fireControlPanel);
        animationControlsContainer.add(fireControlPanel, "FIRE");

        JPanel starwarsControlPanel = new JPanel(new GridBagLayout());
        starwarsControlPanel.setOpaque(true);
        starwarsControlPanel.setBackground(new Color(40,44,52));

        JLabel starwarsBrightnessLabel = new JLabel("Brightness:");
        starwarsBrightnessLabel.setForeground(Color.WHITE);

        // The Star Wars slider feeds the shared brightness live. The mode is not restarted.
        JSlider starwarsBrightnessSlider = new JSlider(0, 50, 25);
        starwarsBrightnessSlider.setOpaque(false);
        starwarsBrightnessSlider.setForeground(Color.WHITE);
        starwarsBrightnessSlider.setPreferredSize(new Dimension(100, 20));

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
            int sliderValue = starwarsBrightnessSlider.getValue();
            controller.setBrightness(sliderValue);
        });

        animationControlPanels.put("STARWARS", starwarsControlPanel);
        animationControlsContainer.add(starwarsControlPanel, "STARWARS");

        starwarsMode.addActionListener(e -> {
            controller.setMode("STARWARS");
            showAnimationControls("STARWARS");
            brightnessSlider.setValue(25);
            controller.setBrightness(25);
        });
        JPanel heartbeatControlPanel = new JPanel(new GridBagLayout());
        heartbeatControlPanel.setOpaque(true);
        heartbeatControlPanel.setBackground(new Color(40,44,52));

        JLabel heartspeedLabel = new JLabel("Speed:");
        heartspeedLabel.setForeground(Color.WHITE);

        JSlider heartspeedSlider = new JSlider(0, 100, 50);
        heartspeedSlider.setOpaque(false);
        heartspeedSlider.setForeground(Color.WHITE);
        heartspeedSlider.setPreferredSize(new Dimension(100, 20));

        JLabel intensityLabel = new JLabel("Intensity:");
        intensityLabel.setForeground(Color.WHITE);

        JSlider intensitySlider = new JSlider(0, 100, 100);
        intensitySlider.setOpaque(false);
        intensitySlider.setForeground(Color.WHITE);
        intensitySlider.setPreferredSize(new Dimension(100, 20));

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
            // Maps the 0..100 slider to a speed of 1.0..6.0 (1 + value / 20), so the default 50
            // gives 3.5. The value never drops below 1.0.
            float speed = 1.0f + (heartspeedSlider.getValue() / 20.0f);
            controller.setHeartbeatSpeed(speed);
        });

        // Intensity is a 0.0..1.0 fraction, and the default 100 gives 1.0.
        intensitySlider.addChangeListener(e -> {
            float intensity = intensitySlider.getValue() / 100.0f;
            controller.setHeartbeatIntensity(intensity);
        });

        waveColorButton.addActionListener(e -> {
            // The dialog always opens on red rather than the current wave colour, so a previous
            // pick is not preselected.
            Color newColor = JColorChooser.showDialog(frame, "Choose Wave Color", Color.RED);
            if (newColor != null) {
                controller.setHeartbeatColor(newColor);
                waveColorButton.setBackground(newColor);
            }
        });

        bgColorButton.addActionListener(e -> {
            // The dialog always opens on dark grey, whatever background was chosen before.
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
            brightnessSlider.setValue(25);
            controller.setBrightness(25);
        });

        JPanel coralControlPanel = new JPanel(new GridBagLayout());
        coralControlPanel.setOpaque(true);
        coralControlPanel.setBackground(new Color(40,44,52));


        JButton coralColorButton = new JButton("Color");
        coralColorButton.setBackground(new Color(50, 255, 50)); 
        coralColorButton.setFocusPainted(false);
        coralColorButton.setBorderPainted(false);
        JSlider coralBrightnessSlider = new JSlider(0, 50, 25);
        coralBrightnessSlider.setOpaque(false);
        coralBrightnessSlider.setForeground(Color.WHITE);
        coralBrightnessSlider.setPreferredSize(new Dimension(100, 20));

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
            Color newColor = JColorChooser.showDialog(frame, "Choose Coral Color", coralColorButton.getBackground());
            if (newColor != null) {
                controller.setCoralColor(newColor);
                coralColorButton.setBackground(newColor);

                controller.setMode(null);
                controller.setMode("CORAL");
            }
        });

        // Same live-brightness and release-restart pattern, for CORAL.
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
                controller.setCoralNoteColor(newColor);
                coralNoteColorButton.setBackground(newColor);
                controller.setMode("CORAL");
            }
        });

        coralNoteRandomCheckbox.addActionListener(e -> {
            controller.setCoralRandomNoteColor(coralNoteRandomCheckbox.isSelected());
            controller.setMode("CORAL");
        });

        animationControlPanels.put("CORAL", coralControlPanel);
        animationControlsContainer.add(coralControlPanel, "CORAL");
        // Color wipe, Supernova, Glass fade and Radar panels are added as cards, but no menu item
        // in this method shows them.
        JPanel colorWipeControlPanel = new JPanel(new GridBagLayout());
        colorWipeControlPanel.setOpaque(true);
        colorWipeControlPanel.setBackground(new Color(40,44,52));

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
        wipeBrightnessSlider.setPreferredSize(new Dimension(100, 20));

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
            Color newColor = JColorChooser.showDialog(frame, "Choose Wipe Color", colorWipeColorButton.getBackground());
            if (newColor != null) {
                controller.setColorWipeColor(newColor);
                colorWipeColorButton.setBackground(newColor);
                controller.setMode("COLORWIPE");
            }
        });

        randomWipeCheckbox.addActionListener(e -> {
            controller.setColorWipeRandom(randomWipeCheckbox.isSelected());
            controller.setMode("COLORWIPE");
        });

        reverseWipeCheckbox.addActionListener(e -> {
            controller.setColorWipeReverse(reverseWipeCheckbox.isSelected());
            controller.setMode("COLORWIPE");
        });

        // No null step here. COLORWIPE is set directly on release, which is different from the
        // rain, comet and coral sliders.
        wipeBrightnessSlider.addChangeListener(e -> {
            int sliderValue = wipeBrightnessSlider.getValue();
            controller.setBrightness(sliderValue);
        if (!wipeBrightnessSlider.getValueIsAdjusting()) {
            controller.setMode("COLORWIPE");
        }});

        animationControlPanels.put("COLORWIPE", colorWipeControlPanel);
        animationControlsContainer.add(colorWipeControlPanel, "COLORWIPE");
        // The Supernova panel reuses gbc and inherits the insets, anchor and fill left by earlier
        // panels.
        JPanel supernovaControlPanel = new JPanel(new GridBagLayout());
        supernovaControlPanel.setOpaque(true);
        supernovaControlPanel.setBackground(new Color(40,44,52));
        JLabel supernovaSpeedLabel = new JLabel("Speed:");
        supernovaSpeedLabel.setForeground(Color.WHITE);
        // The default 22 becomes a delay of 38 once the inversion below runs.
        JSlider supernovaSpeedSlider = new JSlider(0, 60, 22);
        supernovaSpeedSlider.setOpaque(false);
        supernovaSpeedSlider.setPreferredSize(new Dimension(100, 20));
        gbc.gridx = 0;
        gbc.gridy = 0;
        supernovaControlPanel.add(supernovaSpeedLabel, gbc);
        gbc.gridx = 1;
        supernovaControlPanel.add(supernovaSpeedSlider, gbc);

        supernovaSpeedSlider.addChangeListener(e -> {
            // Both blocks fire only once the drag ends, so the Supernova mode restarts once per
            // release and not on every tick.
            if (!supernovaSpeedSlider.getValueIsAdjusting()) {
                controller.setSupernovaSpeed(supernovaSpeedSlider.getValue());
                controller.setMode("SUPERNOVA");
            }
            // This second block runs on the same release event as the one above it and overwrites
            // the speed just set. The last value the controller sees is the inverted delay: 60 -
            // (slider - 0), so a slider at 22 sends 38, at 60 sends 0 and at 0 sends 60.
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
        glassFadeControlPanel.setBackground(new Color(40,44,52));

        JLabel glassFadeBrightnessLabel = new JLabel("Brightness:");
        glassFadeBrightnessLabel.setForeground(Color.WHITE);

        JSlider glassFadeBrightnessSlider = new JSlider(0, 100, 100);
        glassFadeBrightnessSlider.setOpaque(false);
        glassFadeBrightnessSlider.setPreferredSize(new Dimension(100, 20));

        gbc.gridx = 0;
        gbc.gridy = 0;
        glassFadeControlPanel.add(glassFadeBrightnessLabel, gbc);
        gbc.gridx = 1;
        glassFadeControlPanel.add(glassFadeBrightnessSlider, gbc);

        // Glass-fade brightness is a 0.0..1.0 fraction (slider / 100) and is sent live. The mode
        // is set only on release.
        glassFadeBrightnessSlider.addChangeListener(e -> {
            float value = glassFadeBrightnessSlider.getValue() / 100f;
            controller.setGlassFadeBrightness(value);
        if (!glassFadeBrightnessSlider.getValueIsAdjusting()) {
            controller.setMode("GLASSFADE");    
        }});
        animationControlPanels.put("GLASSFADE", glassFadeControlPanel);
        animationControlsContainer.add(glassFadeControlPanel, "GLASSFADE");
        JPanel radarControlPanel = new JPanel(new GridBagLayout());
        radarControlPanel.setOpaque(true);
        radarControlPanel.setBackground(new Color(40,44,52));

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

        // The tail length range is 2..40 LEDs, with a default of 10.
        JSlider radarArcSlider = new JSlider(2, 40, 10);
        radarArcSlider.setOpaque(false);
        radarArcSlider.setPreferredSize(new Dimension(100, 20));

        // Speed control
        JLabel radarSpeedLabel = new JLabel("Speed:");
        radarSpeedLabel.setForeground(Color.WHITE);

        // The slider's minimum of 2 matches minDelay below, so the computed delay stays within
        // 2..60.
        JSlider radarSpeedSlider = new JSlider(2, 60, 12);
        radarSpeedSlider.setOpaque(false);
        radarSpeedSlider.setPreferredSize(new Dimension(100, 20));

        // Brightness control
        JLabel radarBrightnessLabel = new JLabel("Brightness:");
        radarBrightnessLabel.setForeground(Color.WHITE);

        JSlider radarBrightnessSlider = new JSlider(0, 100, 100);
        radarBrightnessSlider.setOpaque(false);
        radarBrightnessSlider.setPreferredSize(new Dimension(100, 20));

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
            Color newColor = JColorChooser.showDialog(frame, "Choose Radar Color", radarColorButton.getBackground());
            if (newColor != null) {
                controller.setRadarColor(newColor);
                radarColorButton.setBackground(newColor);
                controller.setMode("RADAR");
            }
        });
        
         // The arc length is applied only on release, because each update also calls
         // setMode("RADAR") to restart the animation.
         radarArcSlider.addChangeListener(e -> {
             if (!radarArcSlider.getValueIsAdjusting()) {
                controller.setRadarArcLength(radarArcSlider.getValue());
                controller.setMode("RADAR");
            }
         });

        // The speed is sent only when the drag is released. Each send restarts the radar mode, so
        // intermediate drag values are skipped.
        radarSpeedSlider.addChangeListener(e -> {
            if (!radarSpeedSlider.getValueIsAdjusting()) {
                // Invert speed: min value on slider = slowest (high delay)
                int minDelay = 2;   // Fastest
                int maxDelay = 60; // Slowest
                int sliderVal = radarSpeedSlider.getValue();
                // Inverts the slider so that moving right means faster. The delay is 60 - (slider
                // - 2), so over the 2..60 range a slider of 2 gives 60 (slowest), 12 gives 50 and
                // 60 gives 2 (fastest). The delay never drops below 2.
                int delay = maxDelay - (sliderVal - minDelay);
                controller.setRadarSpeed(delay);
                controller.setMode("RADAR");
            }
        });

        // Brightness is pushed on every tick as a 0.0..1.0 fraction (slider / 100, so 100 gives
        // 1.0). The mode restarts only once the drag ends.
        radarBrightnessSlider.addChangeListener(e -> {
            float value = radarBrightnessSlider.getValue() / 100f;
            controller.setRadarBrightness(value);
            if (!radarBrightnessSlider.getValueIsAdjusting()) {
                controller.setMode("RADAR");
            }
        });

        animationControlPanels.put("RADAR", radarControlPanel);
        animationControlsContainer.add(radarControlPanel, "RADAR");

        // This replaces the map and the card container created earlier in this method. The EMPTY
        // card added to the old container is lost, so the new scale container holds only the SCALE
        // card, and any reference to the first instance goes stale.
        scaleControlPanels = new HashMap<>();
        scaleControlsContainer = new JPanel(new CardLayout());
        scaleControlsContainer.setOpaque(true);
        // The scale panel starts hidden and has a fixed preferred size of 300x180, so it takes no
        // space until it is made visible.
        scaleControlsContainer.setVisible(false);
        scaleControlsContainer.setPreferredSize(new Dimension(300, 180));

        JPanel scaleControlPanel = new JPanel(new GridBagLayout());
        scaleControlPanel.setOpaque(true);
        scaleControlPanel.setBackground(new Color(40,44,52));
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
        scaleBrightnessSlider.setPreferredSize(new Dimension(100, 20));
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
        bassNoteColorButton.addActionListener(e -> {
            Color newColor = JColorChooser.showDialog(frame, "Choose Bass Note Color", bassNoteColorButton.getBackground());
            if (newColor != null) {
                controller.setBaseNoteColor(newColor);
                bassNoteColorButton.setBackground(newColor);
                // The scale colours are refreshed right after the setter, so lit scale keys pick
                // up the new bass colour immediately.
                controller.updateScaleColors();
            }
        });

        scaleNotesColorButton.addActionListener(e -> {
            Color newColor = JColorChooser.showDialog(frame, "Choose Scale Notes Color", scaleNotesColorButton.getBackground());
            if (newColor != null) {
                controller.setScaleNoteColor(newColor);
                scaleNotesColorButton.setBackground(newColor);
                // The scale lighting is refreshed after the note colour changes, as with the bass
                // colour.
                controller.updateScaleColors();
            }
        });

        scaleBrightnessSlider.addChangeListener(e -> {
            // The 0..50 slider becomes 0.0..1.0 (value / 50, so 25 gives 0.5). The adjusting
            // branch below does nothing, so the value is pushed on every tick.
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
            Color newColor = JColorChooser.showDialog(frame, "Choose Wrong Note Color", wrongNoteColorButton.getBackground());
            if (newColor != null) {
                controller.setWrongNoteColor(newColor);
                wrongNoteColorButton.setBackground(newColor);
            }
        });
        JLabel blinkLabel = new JLabel("Opposite Color:");
        blinkLabel.setToolTipText("Notes will light of opposite color");
        blinkLabel.setForeground(Color.WHITE);
        JCheckBox recordModeCheckBox = new JCheckBox();
        recordModeCheckBox.setOpaque(false);
        // The checkbox is seeded from the controller's current value, so controller must already
        // exist when this method runs.
        recordModeCheckBox.setSelected(controller.isBlinkWrongNote());
        recordModeCheckBox.addActionListener(e -> controller.setBlinkWrongNote(recordModeCheckBox.isSelected()));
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
        scaleControlPanel.add(recordModeCheckBox, gbc);
        scaleControlPanels.put("SCALE", scaleControlPanel);
        scaleControlsContainer.add(scaleControlPanel, "SCALE");
        JPanel chordControlPanel = new JPanel(new GridBagLayout());
        chordControlPanel.setOpaque(true);
        chordControlPanel.setBackground(new Color(40,44,52));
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
        chordBrightnessSlider.setPreferredSize(new Dimension(100, 20));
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
            Color newColor = JColorChooser.showDialog(frame, "Choose Chord Wrong Note Color",
                    chordWrongNoteColorButton.getBackground());
            if (newColor != null) {
                controller.setChordWrongNoteColor(newColor);
                chordWrongNoteColorButton.setBackground(newColor);
            }
        });

        JLabel chordBlinkLabel = new JLabel("Opposite Color:");
        chordBlinkLabel.setForeground(Color.WHITE);

        JCheckBox chordRecordModeCheckBox = new JCheckBox();
        chordRecordModeCheckBox.setOpaque(false);
        // Initial state comes from the controller, as for the scale checkbox above.
        chordRecordModeCheckBox.setSelected(controller.isChordBlinkWrongNote());
        chordRecordModeCheckBox.addActionListener(e -> controller.setChordBlinkWrongNote(chordRecordModeCheckBox.isSelected()));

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
        chordControlPanel.add(chordRecordModeCheckBox, gbc);

        // The chord controls are registered under CHORD_CONTROLS, while CHORD holds the separate
        // panel from createChordPanel. That panel goes into the map only, not into the card
        // container.
        chordControlsContainer.add(chordControlPanel, "CHORD_CONTROLS");
        chordControlPanels.put("CHORD_CONTROLS", chordControlPanel);
        JPanel mainChordPanel = createChordPanel();
        chordControlPanels.put("CHORD", mainChordPanel);

        chordRootColorButton.addActionListener(e -> {
            Color newColor = JColorChooser.showDialog(frame, "Choose Chord Root Color", chordRootColorButton.getBackground());
            if (newColor != null) {
                controller.setChordRootColor(newColor);
                chordRootColorButton.setBackground(newColor);
            }
        });

        chordNotesColorButton.addActionListener(e -> {
            Color newColor = JColorChooser.showDialog(frame, "Choose Chord Notes Color", chordNotesColorButton.getBackground());
            if (newColor != null) {
                controller.setChordNoteColor(newColor);
                chordNotesColorButton.setBackground(newColor);
            }
        });

        chordBrightnessSlider.addChangeListener(e -> {
            // Chord brightness uses the same 0..50 to 0.0..1.0 mapping as the scale slider (25
            // gives 0.5).
            controller.setChordBrightness(chordBrightnessSlider.getValue() / 50f);
        if (!chordBrightnessSlider.getValueIsAdjusting()) {
        }});

    }

}
