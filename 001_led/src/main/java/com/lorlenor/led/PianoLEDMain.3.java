package com.lorlenor.led;

import com.lorlenor.led.PianoController.ScaleAnimateMode;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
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
 * Builds and wires the Swing control panels that drive the shared PianoController. All widgets are
 * static, so there is one window and one controller per process.
 */
public class PianoLEDMain {
    private static PianoController controller;
    private static final Color BACKGROUND_COLOR;
    
    private static final Color BUTTON_BASE_COLOR;
    private static JFrame frame;
    private static JButton colorButton;
    private static JButton modesButton;
    private static JButton effectsButton;
    private static JButton findScalebutton;
    private static JButton findChordbutton;
    private static JMenuItem lemonMode, skyMode, sunflowerMode, watermelonMode,
                            rainbowMode, indiaMode, nuclearEffect, boltEffect;

    private static JSlider brightnessSlider;
    private static JLabel brightnessLabel;

    private static JComboBox<String> keyComboBox;

    private static JComboBox<String> scaleComboBox;
    private static JComboBox<String> rootComboBox;
    private static JToggleButton randomButton, inverseButton, velocityButton;

    private static JPopupMenu animationMenu;

    // Animation mode menu items
    private static JMenuItem sunshineMode,rainMode, cometMode, tetrisMode, 
                        auroraMode,fireMode,starwarsMode,heartbeatMode,coralMode;
private static Map<String, JPanel> splitControlPanels;

    
    // Scale mode related components
    private static JComboBox<String> chordComboBox;


       private static Map<String, JPanel> animationControlPanels;
    private static Map<String, JPanel> scaleControlPanels;
    private static Map<String, JPanel> chordControlPanels;

    
    private static JPanel splitControlsContainer;
    private static JPanel animationControlsContainer;
    private static JPanel scaleControlsContainer;
    private static JPanel chordControlsContainer;

 //Sunshine mode colour buttons 
    private static JButton sunshineColor1, sunshineColor2;

/**
 * Creates every menu item, button, combo box and per-mode control panel, and attaches their
 * listeners. It reads controller state in several places, so controller must already be assigned
 * before this runs. The same mode string is used as the map key, the CardLayout card name and the
 * argument to controller.setMode, so these three must stay spelled identically.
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
        sunshineMode = new JMenuItem("Sunshine");
        rainMode = new JMenuItem("Rain");
        cometMode = new JMenuItem("Comet");
        tetrisMode = new JMenuItem("Tetris");
        auroraMode = new JMenuItem("Aurora");
        fireMode = new JMenuItem("Fire");
        starwarsMode = new JMenuItem("Star Wars");
        heartbeatMode = new JMenuItem("Heart Beat");
        coralMode = new JMenuItem("Coral");
    
        // The base colour is passed to every styled button so that toggles can show their pressed
        // state by darkening it (see inverseButton below).
        colorButton = createStyledButton("Choose Color", BUTTON_BASE_COLOR);
        colorButton.setToolTipText("Played notes will light of this color");
        randomButton = createStyledToggleButton("Random Color", BUTTON_BASE_COLOR);
        randomButton.setToolTipText("LEDs will light and cycle through random colors");
        inverseButton = createStyledToggleButton("Inverse Mode", BUTTON_BASE_COLOR);
        inverseButton.setToolTipText("Select this if you have LED strip installed from righ side of your keyboard");
        // The saved inverse preference is applied to the button's selection, its colour and the
        // controller in one place. The strip direction then matches the button from the first
        // frame, before the user touches anything.
        boolean savedInverseMode = loadInverseModePreference();
        inverseButton.setSelected(savedInverseMode);
        // A selected toggle is drawn with the darker shade of the base colour, and an unselected
        // one with the plain base colour.
        inverseButton.setBackground(savedInverseMode ? BUTTON_BASE_COLOR.darker() : BUTTON_BASE_COLOR);
        controller.setInverseMode(savedInverseMode);
        velocityButton = createStyledToggleButton("Animation Mode", BUTTON_BASE_COLOR);
        modesButton = createStyledButton("Modes", BUTTON_BASE_COLOR);
        effectsButton = createStyledButton("Effects", BUTTON_BASE_COLOR);
        effectsButton.setToolTipText("Each played note will trigger effects(Suitable for slow playing)");
        findScalebutton = createStyledButton("Find Scale", BUTTON_BASE_COLOR);
        findScalebutton.setToolTipText("Click to find all Scale notes");
        findChordbutton = createStyledButton("Find Chord", BUTTON_BASE_COLOR);
        findChordbutton.setToolTipText("Click to find all Chord notes");

        // The order of these names is the order the scale combo box shows them, and index 0
        // ("Major") is the initial selection.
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
        // Index 0 ("Major") is the chord combo box's initial selection.
        String[] chords = {
            "Major", "Minor", "Diminished", "Augmented", "Sus2", "Sus4", "Sus2/4",
            "Major 6", "Minor 6", "Add2", "Add4", "Power 5", // Triads/Basic additions
            "Major 7", "Minor 7", "Dominant 7", "Diminished 7", "Minor Major 7", 
            "Half Diminished 7", "Augmented 7", // 7th chords
            "7b9", "7#9", "7#11", "7b13", "Major 9", "Minor 9", "Dominant 9",
            "Add9", "9#11", "Major 11", "Dominant 11", "Minor 11", "11b9", 
            "Major 13", "Dominant 13", "Minor 13", "13#11" // Extended chords and alterations
        };        
 keyComboBox = new JComboBox<>();

 rootComboBox = new JComboBox<>();
    scaleComboBox = new JComboBox<>(scales);
    chordComboBox = new JComboBox<>(chords);
   
    // The root combo box starts empty and is filled by updateRootComboBox. Anything that reads
    // rootComboBox must therefore run after this call.
    updateRootComboBox(rootComboBox);

    // The slider range is 0–50, with 25 as the midpoint, so the starting value of 25 is what the
    // label reports as 50%.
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
    // Initialize the animation control panels map

    
        animationControlPanels = new HashMap<>();
        scaleControlPanels = new HashMap<>();
        chordControlPanels = new HashMap<>();
        splitControlPanels = new HashMap<>();
        
        animationControlsContainer = new JPanel(new java.awt.CardLayout());
        scaleControlsContainer = new JPanel(new java.awt.CardLayout());
        chordControlsContainer = new JPanel(new java.awt.CardLayout());
        splitControlsContainer = new JPanel(new java.awt.CardLayout());
        
        // The containers paint their own background, while the EMPTY placeholder panels below are
        // transparent. When no mode panel is shown, the container's background shows through.
        animationControlsContainer.setOpaque(true);
        scaleControlsContainer.setOpaque(true);
        chordControlsContainer.setOpaque(true);
        splitControlsContainer.setOpaque(true);
        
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

    JPanel rainbowControlPanel = new JPanel(new GridBagLayout());
    rainbowControlPanel.setOpaque(true);
    rainbowControlPanel.setBackground(BACKGROUND_COLOR);
    // This single GridBagConstraints object is reused for every GridBag panel in this method. Its
    // insets, anchor, weightx, fill and gridwidth carry over from one panel to the next unless
    // they are set again, so any panel that relies on a value must set it explicitly.
    GridBagConstraints gbc = new GridBagConstraints();
    
    // Create components for rainbow mode
    JLabel speedLabel = new JLabel("Speed:");
    speedLabel.setForeground(Color.WHITE);
    JSlider speedSlider = new JSlider(0, 100, 50);
    speedSlider.setOpaque(false);
    speedSlider.setForeground(Color.WHITE);
    speedSlider.setPreferredSize(new Dimension(100, 20));
    
    JLabel rainbowbrightnessLabel = new JLabel("Brightness:");
rainbowbrightnessLabel.setForeground(Color.WHITE);
// Same 0–50 scale as the main brightness slider, so 25 is the half-way default.
JSlider rainbowBrightnessSlider = new JSlider(0, 50, 25);
rainbowBrightnessSlider.setOpaque(false);
rainbowBrightnessSlider.setForeground(Color.WHITE);
rainbowBrightnessSlider.setPreferredSize(new Dimension(100, 20));
    
    JLabel rainbowReverseLabel = new JLabel("Reverse:");
    rainbowReverseLabel.setForeground(Color.WHITE);
    JCheckBox rainbowReverseCheckbox = new JCheckBox();
rainbowReverseCheckbox.setOpaque(false);
// The background has no visible effect while the checkbox is non-opaque.
rainbowReverseCheckbox.setBackground(new Color(40, 44, 52));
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
// The Random and Custom checkboxes for note colour act as a pair: exactly one of them is ticked at
// any time. Custom starts ticked, so the Note Color button starts visible.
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
// Preferred, minimum and maximum are all fixed to the same size. This stops the GridBag cell from
// shrinking or jumping when the button inside is hidden or shown.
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

// Resetting gridwidth to 1 guards against a wider span left over from earlier use of the shared
// constraints.
gbc.gridwidth = 1; // Reset width
gbc.gridx = 1; gbc.gridy = 5; // Shift down
gbc.weightx = 0;
gbc.anchor = GridBagConstraints.CENTER; // Center the button panel
rainbowControlPanel.add(rainbowNoteColorButtonPanel, gbc);
    
    // Add listeners
    speedSlider.addChangeListener(e -> controller.setRainbowSpeed(speedSlider.getValue()));
rainbowReverseCheckbox.addActionListener(e -> controller.setRainbowReverse(rainbowReverseCheckbox.isSelected()));
rainbowBrightnessSlider.addChangeListener(e -> {
    int sliderValue = rainbowBrightnessSlider.getValue();
    // Brightness is sent as the raw 0–50 slider value, without any scaling on this side.
    controller.setBrightness(sliderValue);
});

// Add listener for rainbowNoteRandomCheckbox
rainbowNoteRandomCheckbox.addActionListener(e -> {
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
        // When falling back to a custom colour, the colour resent to the controller is the one
        // stored in the button's background.
        controller.setRainbowNoteColor(rainbowNoteColorButton.getBackground());
    }
});

// Add listener for rainbowNoteCustomCheckbox
rainbowNoteCustomCheckbox.addActionListener(e -> {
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
    // The button's own background acts as the stored custom colour and is offered as the dialog's
    // starting choice. showDialog returns null when the user cancels, and in that case nothing
    // changes.
    Color newColor = JColorChooser.showDialog(frame, "Choose Rainbow Note Color", rainbowNoteColorButton.getBackground());
    if (newColor != null) {
        rainbowNoteColorButton.setBackground(newColor);
        // Choosing a colour forces the pair into the Custom state, whichever state it was in
        // before.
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
    
    animationControlPanels.put("RAINBOW", rainbowControlPanel);
    animationControlsContainer.add(rainbowControlPanel, "RAINBOW");

    // Add menu item action listener
    rainbowMode.addActionListener(e -> {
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
        rainbowBrightnessSlider.setValue(25); // Reset slider to default 50%
        controller.setBrightness(25); 
    });



JPanel tetrisControlPanel = new JPanel(new GridBagLayout());
    tetrisControlPanel.setOpaque(true);
    // Uses the same dark background as BACKGROUND_COLOR elsewhere, but as a literal value, so a
    // theme change must update both.
    tetrisControlPanel.setBackground(new Color(40, 44, 52));
    GridBagConstraints tetrisGbc = new GridBagConstraints();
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
    tetrisNoteColorButtonPanel.setBackground(new Color(40, 44, 52));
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
        // If the dialog is cancelled (null), both the UI and the controller are left unchanged.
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
    // Unlike Rainbow, Tetris has no menu-item listener here that resets its checkboxes, so its
    // note-colour state persists between visits.
    animationControlsContainer.add(tetrisControlPanel, "TETRIS");



    JPanel sunshineColorPanel = new JPanel(new GridBagLayout());
    sunshineColorPanel.setOpaque(false);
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

    // The Sunshine brightness sliders use a 0–100 range, divided by 100 below to give a 0.0–1.0
    // factor.
    JSlider brightness1 = new JSlider(0, 100, 50);
    JSlider brightness2 = new JSlider(0, 100, 50);
    brightness1.setOpaque(false);
    brightness2.setOpaque(false);
    brightness1.setForeground(Color.WHITE);
    brightness2.setForeground(Color.WHITE);
    brightness1.setPreferredSize(new Dimension(100, 20));
    brightness2.setPreferredSize(new Dimension(100, 20));
    brightness1.setMinimumSize(new Dimension(100, 20));
    brightness1.setMaximumSize(new Dimension(100, 20));
    brightness2.setMinimumSize(new Dimension(100, 20));
    brightness2.setMaximumSize(new Dimension(100, 20));

    // The shared constraints still hold values from the Tetris/Rainbow layout, so every field that
    // matters here is set again.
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
    // The checkbox is wrapped in a fixed-width FlowLayout panel to centre it in its cell, whatever
    // the column width.
    JPanel reverseCheckboxBox = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
    reverseCheckboxBox.setBackground(new Color(40, 44, 52));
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
    sunshineNoteColorButtonPanel.setBackground(new Color(40, 44, 52));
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
    // The panel stays visible and only the button inside it is toggled. This way the row keeps its
    // height when the button is hidden.
    sunshineNoteColorButtonPanel.setVisible(true); // Panel is always visible
    // Set button visibility based on initial custom state
    sunshineNoteColorButton.setVisible(sunshineNoteCustomCheckbox.isSelected());
    
    // This repeats the size set a few lines above and has no further effect.
    sunshineNoteColorButtonPanel.setPreferredSize(new Dimension(180, 30));

    // Add padding and spacing
    gbc.insets = new Insets(2, 5, 2, 5);

    gbc.gridx = 0; gbc.gridy = 3;
    gbc.anchor = GridBagConstraints.CENTER;
    sunshineColorPanel.add(sunshineNoteRandomLabel, gbc);
    gbc.gridx = 1;
    JPanel sunshineNoteRandomCheckboxBox = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
    sunshineNoteRandomCheckboxBox.setBackground(new Color(40, 44, 52));
    sunshineNoteRandomCheckboxBox.setPreferredSize(new Dimension(160, 24));
    sunshineNoteRandomCheckboxBox.add(sunshineNoteRandomCheckbox);
    sunshineColorPanel.add(sunshineNoteRandomCheckboxBox, gbc);

    gbc.gridx = 0; gbc.gridy = 4;
    gbc.anchor = GridBagConstraints.CENTER;
    sunshineColorPanel.add(sunshineNoteCustomLabel, gbc);
    gbc.gridx = 1;
    JPanel sunshineNoteCustomCheckboxBox = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
    sunshineNoteCustomCheckboxBox.setBackground(new Color(40, 44, 52));
    sunshineNoteCustomCheckboxBox.setPreferredSize(new Dimension(160, 24));
    sunshineNoteCustomCheckboxBox.add(sunshineNoteCustomCheckbox);
    sunshineColorPanel.add(sunshineNoteCustomCheckboxBox, gbc);

    gbc.insets = new Insets(0, 5, 0, 5);
    gbc.gridx = 1; gbc.gridy = 5;
    gbc.anchor = GridBagConstraints.CENTER;
    sunshineColorPanel.add(sunshineNoteColorButtonPanel, gbc);

    // Add listeners for new components
    sunshineNoteRandomCheckbox.addActionListener(e -> {
        boolean isRandom = sunshineNoteRandomCheckbox.isSelected();
        if (isRandom) {
            if (sunshineNoteCustomCheckbox.isSelected()) {
                sunshineNoteCustomCheckbox.setSelected(false);
            }
            // Sunshine disables the button as well as hiding it. The choose-colour handler
            // re-enables it.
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
        // Hiding a component changes the layout, so the panel is revalidated and repainted to
        // reflow the rows.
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
            // This re-enables the button in case an earlier Random toggle had disabled it.
            sunshineNoteColorButton.setEnabled(true); // Ensure button is enabled
            sunshineNoteColorButtonPanel.setVisible(true);
            controller.setSunshineRandomNoteColor(false);
            controller.setSunshineNoteColor(newColor); // Apply the chosen color
        }
    });

    // Update listeners for existing colors
    sunshineColor1.addActionListener(e -> {
        Color newColor = JColorChooser.showDialog(frame, "Choose Color 1", sunshineColor1.getBackground());
        if (newColor != null) {
            sunshineColor1.setBackground(newColor);
            // Adjust text color based on brightness
            if ((newColor.getRed() + newColor.getGreen() + newColor.getBlue()) > 382) { // 382 is ~50% brightness
                sunshineColor1.setForeground(Color.BLACK);
            } else {
                sunshineColor1.setForeground(Color.WHITE);
            }
            // The colour sent to the controller is pre-scaled by the matching brightness slider.
            // For example, a slider value of 50 gives a factor of 0.5. The button itself keeps the
            // unscaled colour, so the slider can rescale it later.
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
        // The base colour is read back from the button's background, which always holds the
        // unscaled choice, so repeated slider moves never compound the scaling.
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

   // The container first shows the blank card, so no mode panel appears until a mode is chosen.
   // This runs before the Sunshine panel is registered, which is fine because EMPTY already
   // exists.
   CardLayout cardLayout = (CardLayout) animationControlsContainer.getLayout();
    cardLayout.show(animationControlsContainer, "EMPTY");
    // Sunshine is put in the map here, but no "SUNSHINE" card is added to
    // animationControlsContainer in the code shown.
    animationControlPanels.put("SUNSHINE", sunshineColorPanel);
    
    // Update sunshine mode listener to handle new components
    sunshineMode.addActionListener(e -> {
        // Entering Sunshine mode resets note colour to Custom and recomputes each button's text
        // colour with the same 382 threshold.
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
    
        // This resets the main brightness slider, not a Sunshine-specific one, together with the
        // controller.
        brightnessSlider.setValue(25); // Reset slider to default 50%
        controller.setBrightness(25); 
    });


// Create the panel
JPanel rainControlPanel = new JPanel(new GridBagLayout());
rainControlPanel.setOpaque(true);
rainControlPanel.setBackground(new Color(40, 44, 52));

// Create components
JButton rainColorButton = new JButton("Rain Color");
rainColorButton.setForeground(Color.WHITE);
rainColorButton.setBackground(new Color(0, 0, 255));
rainColorButton.setFocusPainted(false);
rainColorButton.setBorderPainted(false);

// Rain brightness uses 0–50, like the main slider, and is sent unscaled.
JSlider rainbrightnessSlider = new JSlider(0, 50, 25);
rainbrightnessSlider.setOpaque(false);
rainbrightnessSlider.setForeground(Color.WHITE);
rainbrightnessSlider.setPreferredSize(new Dimension(100, 20));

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
rainNoteColorButtonPanel.setBackground(new Color(40, 44, 52));
rainNoteColorButtonPanel.add(rainNoteColorButton);
// Rain toggles the wrapper panel's visibility, not the button's. Hiding the panel collapses the
// whole row.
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
        // Setting the mode to null and then back to RAIN forces the controller to treat this as a
        // fresh mode switch.
        controller.setMode(null);
        controller.setMode("RAIN");
    }
});


// Note Color Listeners
rainNoteColorButton.addActionListener(e -> {
    Color newColor = JColorChooser.showDialog(frame, "Choose Rain Note Color", rainNoteColorButton.getBackground());
    // Cancelling the dialog leaves the pair state and the controller untouched.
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
        // This null guard covers a button whose background was never set. Here it is set to white
        // at creation.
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
        // Only the Custom branch re-sets the mode. Unticking Custom changes the UI but sends
        // nothing to the controller.
        controller.setMode("RAIN");
    } else {
        if (!rainNoteRandomCheckbox.isSelected()) {
            rainNoteRandomCheckbox.setSelected(true);
        }
        rainNoteColorButton.setEnabled(false);
        rainNoteColorButtonPanel.setVisible(false);
        
    }
});



// Add to card layout
animationControlPanels.put("RAIN", rainControlPanel);
animationControlsContainer.add(rainControlPanel, "RAIN");

// Menu item listener
rainMode.addActionListener(e -> {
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
     brightnessSlider.setValue(25); // Reset slider to default 50%
     controller.setBrightness(25); 
});



JPanel cometControlPanel = new JPanel(new GridBagLayout());
cometControlPanel.setOpaque(true);
cometControlPanel.setBackground(new Color(40, 44, 52));
// A fixed preferred size keeps the card from resizing the container when Comet is shown.
cometControlPanel.setPreferredSize(new Dimension(300, 220));

JButton starColorButton = new JButton("Stars");
starColorButton.setForeground(Color.BLACK);
starColorButton.setBackground(new Color(164, 198, 255));
JButton cometColorButton = new JButton("Comet");
cometColorButton.setForeground(Color.BLACK);

JLabel cometbrightnessLabel = new JLabel("Visibility:");
cometbrightnessLabel.setForeground(Color.WHITE);
// The "Visibility" slider sets the shared controller brightness on the same 0–50 scale as the
// others.
JSlider cometbrightnessslider = new JSlider(0, 50, 25);
cometbrightnessslider.setOpaque(false);
cometbrightnessslider.setForeground(Color.WHITE);
cometbrightnessslider.setPreferredSize(new Dimension(100, 20));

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
 cometNoteColorButtonPanel.setBackground(new Color(40, 44, 52));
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
    Color newColor = JColorChooser.showDialog(frame, "Choose Star Color", starColorButton.getBackground());
    if (newColor != null) {
        starColorButton.setBackground(newColor);
        controller.setStarColor(newColor);
        // Setting the mode to null first forces a full COMET restart, so the new star colour
        // replaces the stars already drawn.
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
    controller.setBrightness(sliderValue);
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
    cometColorButton.setBackground(new Color(0, 191, 255));
    // Setting this slider fires its change listener, which also pushes 25 to the controller.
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
     brightnessSlider.setValue(25); // Reset slider to default 50%
     controller.setBrightness(25); 
});

cometrandomCheckbox.addActionListener(e -> 
    controller.setCometRandomStars(cometrandomCheckbox.isSelected())
);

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
    // Every note-colour change re-sets COMET so the running animation applies it.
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
// This panel is non-opaque, so the container's background shows through instead of a set colour.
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
// Aurora visibility starts at 15 of 50, a factor of 0.3, instead of the half-way default the other
// sliders use.
JSlider auroraBrightnessSlider = new JSlider(JSlider.HORIZONTAL, 0, 50, 15);
auroraBrightnessSlider.setOpaque(false);
auroraBrightnessSlider.setForeground(Color.WHITE);
auroraBrightnessSlider.setPreferredSize(new Dimension(100, 20));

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
auroraNoteColorButtonPanel.setBackground(new Color(40, 44, 52));
JButton auroraNoteColorButton = new JButton("Note Color");
auroraNoteColorButton.setPreferredSize(new Dimension(110, 35));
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

auroraMode.addActionListener(e -> {
    controller.setMode("AURORA");
    // Aurora does not revalidate the container after switching cards, unlike Rain and Comet.
    showAnimationControls("AURORA");
    // Initialize note options defaults
    auroraNoteRandomCheckbox.setSelected(false);
    auroraNoteCustomCheckbox.setSelected(true);
    controller.setAuroraRandomNoteColor(false);
    controller.setAuroraNoteColor(auroraNoteColorButton.getBackground());
    auroraNoteColorButton.setVisible(true);
     // Reset brightness to default
     brightnessSlider.setValue(25); // Reset slider to default 50%
     controller.setBrightness(25); 
});
animationControlPanels.put("AURORA", auroraControlPanel);
animationControlsContainer.add(auroraControlPanel, "AURORA");


// Fire Mode Control Panel (Animation)
JPanel fireControlPanel = new JPanel(new GridBagLayout());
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

JSlider hotnessSlider = new JSlider(JSlider.HORIZONTAL, 0, 100, 50);
hotnessSlider.setOpaque(false);
hotnessSlider.setPreferredSize(new Dimension(100, 20));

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
 fireNoteColorButtonPanel.setBackground(new Color(40, 44, 52));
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
// This anchor is overwritten a few lines below before any component is added.
gbc.anchor = GridBagConstraints.WEST;

// First row: Flame Color and Color Button
gbc.gridx = 0;
gbc.gridy = 0;
gbc.anchor = GridBagConstraints.CENTER;
// A weight of 0.5 in each column shares extra width equally, which keeps labels and controls
// centred.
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
    // The dialog starts from the controller's current fire colour, not the button's background.
    Color newColor = JColorChooser.showDialog(frame, "Choose Fire Color", controller.getFireColor());
    if (newColor != null) {
        fireColorButton.setBackground(newColor);
        controller.setFireColor(newColor);
        // The restart happens only when Fire is the active mode, so changing the colour elsewhere
        // does not switch modes. This assumes getCurrentMode never returns null.
        if (controller.getCurrentMode().equals("FIRE")) {
            controller.setMode(null);
                controller.setMode("FIRE");
        }
    }
});

hotnessSlider.addChangeListener(e -> {
    // Maps 0–100 to 0.0–1.0. The default of 50 gives 0.5.
    float hotness = hotnessSlider.getValue() / 100f;
    controller.setFireHotness(hotness);
    // This fires on every drag tick, since getValueIsAdjusting is not checked here.
    if (controller.getCurrentMode().equals("FIRE")) {
        controller.setMode(null);
            controller.setMode("FIRE");
    }
});

// Default to the custom note color
controller.setFireRandomNoteColor(false);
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



JPanel starwarsControlPanel = new JPanel(new GridBagLayout());
starwarsControlPanel.setOpaque(true);
starwarsControlPanel.setBackground(new Color(40, 44, 52));

JLabel starwarsBrightnessLabel = new JLabel("Brightness:");
starwarsBrightnessLabel.setForeground(Color.WHITE);
// Star Wars brightness is sent raw on the same 0–50 scale as the main brightness.
JSlider starwarsBrightnessSlider = new JSlider(JSlider.HORIZONTAL, 0, 50, 25);
starwarsBrightnessSlider.setOpaque(false);
starwarsBrightnessSlider.setForeground(Color.WHITE);
starwarsBrightnessSlider.setPreferredSize(new Dimension(100, 20));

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
starwarsNoteColorButtonPanel.setBackground(new Color(40, 44, 52));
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
    controller.setMode("STARWARS");
    showAnimationControls("STARWARS");
    // Initialize note options defaults
    starwarsNoteRandomCheckbox.setSelected(false);
    starwarsNoteCustomCheckbox.setSelected(true);
    controller.setStarwarsRandomNoteColor(false);
    controller.setStarwarsNoteColor(starwarsNoteColorButton.getBackground());
    starwarsNoteColorButton.setVisible(true);
     // Reset brightness to default
     starwarsBrightnessSlider.setValue(25); // Reset slider to default 50%
     controller.setBrightness(25); 
});



JPanel heartbeatControlPanel = new JPanel(new GridBagLayout());
heartbeatControlPanel.setOpaque(true);
heartbeatControlPanel.setBackground(new Color(40, 44, 52));

JLabel heartspeedLabel = new JLabel("Speed:");
heartspeedLabel.setForeground(Color.WHITE);
JSlider heartspeedSlider = new JSlider(JSlider.HORIZONTAL, 0, 100, 50);
heartspeedSlider.setOpaque(false);
heartspeedSlider.setForeground(Color.WHITE);
heartspeedSlider.setPreferredSize(new Dimension(100, 20));

JLabel intensityLabel = new JLabel("Intensity:");
intensityLabel.setForeground(Color.WHITE);
JSlider intensitySlider = new JSlider(JSlider.HORIZONTAL, 0, 100, 100);
intensitySlider.setOpaque(false);
intensitySlider.setForeground(Color.WHITE);
intensitySlider.setPreferredSize(new Dimension(100, 20));

JButton waveColorButton = new JButton("Wave Color");
waveColorButton.setBackground(Color.RED);

// No background is set, so the button shows the look-and-feel default until a colour is chosen.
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
heartNoteColorButtonPanel.setBackground(new Color(40, 44, 52));
JButton heartNoteColorButton = new JButton("Note Color");
heartNoteColorButton.setBackground(Color.WHITE);
heartNoteColorButton.setForeground(Color.BLACK);
heartNoteColorButton.setFocusPainted(false);
heartNoteColorButton.setBorderPainted(false);
heartNoteColorButton.setPreferredSize(new Dimension(110, 35));
heartNoteColorButtonPanel.setPreferredSize(new Dimension(200, 45));
heartNoteColorButtonPanel.setMinimumSize(new Dimension(200, 45));
heartNoteColorButtonPanel.setMaximumSize(new Dimension(200, 45));
// Visibility is set before the button is added to its wrapper panel. The order does not matter for
// the result.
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
    // Maps 0–100 onto 1.0–6.0. For example, 0 gives 1.0, the default 50 gives 3.5, and 100 gives
    // 6.0.
    float speed = 1.0f + (heartspeedSlider.getValue() / 20f); // Scale 1.0-6.0
    controller.setHeartbeatSpeed(speed);
});

intensitySlider.addChangeListener(e -> {
    // Maps 0–100 to 0.0–1.0. The default of 100 is full intensity.
    float intensity = intensitySlider.getValue() / 100f;
    controller.setHeartbeatIntensity(intensity);
});

waveColorButton.addActionListener(e -> {
    // The dialog always opens on red, not on the current wave colour.
    Color newColor = JColorChooser.showDialog(frame, "Choose Wave Color", Color.RED);
    if (newColor != null) {
        controller.setHeartbeatColor(newColor);
        waveColorButton.setBackground(newColor);
    }
});

bgColorButton.addActionListener(e -> {
    // The dialog always opens on dark grey, not on the current background colour.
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
     brightnessSlider.setValue(25); // Reset slider to default 50%
     controller.setBrightness(25); 
});



JPanel coralControlPanel = new JPanel(new GridBagLayout());
coralControlPanel.setOpaque(true);
coralControlPanel.setBackground(new Color(40, 44, 52));

JButton coralColorButton = new JButton("Color");
coralColorButton.setBackground(new Color(50, 255, 50));
coralColorButton.setFocusPainted(false);
coralColorButton.setBorderPainted(false);

JSlider coralBrightnessSlider = new JSlider(JSlider.HORIZONTAL, 0, 50, 25);
coralBrightnessSlider.setOpaque(false);
coralBrightnessSlider.setForeground(Color.WHITE);
coralBrightnessSlider.setPreferredSize(new Dimension(100, 20));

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
coralNoteColorButtonPanel.setBackground(new Color(40, 44, 52));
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
        // Null-then-CORAL forces a restart, so the new coral colour is redrawn from scratch.
        controller.setCoralColor(newColor);
        coralColorButton.setBackground(newColor);
        controller.setMode(null);
        controller.setMode("CORAL");
    }
});

coralBrightnessSlider.addChangeListener(e -> {
    int sliderValue = coralBrightnessSlider.getValue();
    controller.setBrightness(sliderValue);
    // Brightness applies during the drag, and the restart happens only on release.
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

// Entering Coral resets only the note-colour pair, not the coral colour or brightness.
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
colorWipeControlPanel.setOpaque(true);
colorWipeControlPanel.setBackground(new Color(40, 44, 52));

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
JSlider wipeBrightnessSlider = new JSlider(0, 50, 25);
wipeBrightnessSlider.setOpaque(false);
wipeBrightnessSlider.setPreferredSize(new Dimension(100, 20));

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
colorWipeNoteColorButtonPanel.setBackground(new Color(40, 44, 52));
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
    if (!wipeBrightnessSlider.getValueIsAdjusting()) {
        // Re-sets the mode only on release, so brightness tracks the drag and the animation
        // restarts once.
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
supernovaControlPanel.setOpaque(true);
supernovaControlPanel.setBackground(new Color(40, 44, 52));

JLabel supernovaSpeedLabel = new JLabel("Speed:");
supernovaSpeedLabel.setForeground(Color.WHITE);
// The speed slider runs from 0 to 60 and starts at 22.
JSlider supernovaSpeedSlider = new JSlider(0, 60, 22);
supernovaSpeedSlider.setOpaque(false);
supernovaSpeedSlider.setPreferredSize(new Dimension(100, 20));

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
        // Inverts the slider into a delay: delay = 60 − value. For example, 22 gives 38, 60 gives
        // 0, and 0 gives 60.
        int maxDelay = 60;
        int sliderVal = supernovaSpeedSlider.getValue();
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
supernovaNoteColorButtonPanel.setBackground(new Color(40, 44, 52));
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
    glassFadeControlPanel.setOpaque(true);
    glassFadeControlPanel.setBackground(new Color(40, 44, 52));

    // Add brightness control
    JLabel glassFadeBrightnessLabel = new JLabel("Brightness:");
    glassFadeBrightnessLabel.setForeground(Color.WHITE);
    // Glass Fade brightness uses 0–100 and starts at full.
    JSlider glassFadeBrightnessSlider = new JSlider(0, 100, 100);
    glassFadeBrightnessSlider.setOpaque(false);
    glassFadeBrightnessSlider.setPreferredSize(new Dimension(100, 20));

    // Add components
    gbc.gridx = 0; gbc.gridy = 0;
    glassFadeControlPanel.add(glassFadeBrightnessLabel, gbc);
    gbc.gridx = 1;
    glassFadeControlPanel.add(glassFadeBrightnessSlider, gbc);

    // Add listener
    glassFadeBrightnessSlider.addChangeListener(e -> {
        // Maps 0–100 to 0.0–1.0. The controller receives every drag tick, but the mode is re-set
        // only on release.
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
    glassFadeNoteColorButtonPanel.setBackground(new Color(40, 44, 52));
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
radarControlPanel.setOpaque(true);
radarControlPanel.setBackground(new Color(40, 44, 52));

JButton radarColorButton = new JButton("Color");
radarColorButton.setBackground(new Color(0, 255, 120));
radarColorButton.setForeground(Color.BLACK);
radarColorButton.setFocusPainted(false);
radarColorButton.setBorderPainted(false);


JLabel radarColorLabel = new JLabel("Radar Color:");
radarColorLabel.setForeground(Color.WHITE);
JLabel radarArcLabel = new JLabel("Tail Length:");
radarArcLabel.setForeground(Color.WHITE);
// Tail length runs from 2 to 40 and is sent as the raw slider value.
JSlider radarArcSlider = new JSlider(2, 40, 10);
radarArcSlider.setOpaque(false);
radarArcSlider.setPreferredSize(new Dimension(100, 20));

JLabel radarSpeedLabel = new JLabel("Speed:");
radarSpeedLabel.setForeground(Color.WHITE);
// The speed slider runs from 2 to 60 and is inverted into a delay below.
JSlider radarSpeedSlider = new JSlider(2, 60, 12);
radarSpeedSlider.setOpaque(false);
radarSpeedSlider.setPreferredSize(new Dimension(100, 20));

JLabel radarBrightnessLabel = new JLabel("Brightness:");
radarBrightnessLabel.setForeground(Color.WHITE);
JSlider radarBrightnessSlider = new JSlider(0, 100, 100);
radarBrightnessSlider.setOpaque(false);
radarBrightnessSlider.setPreferredSize(new Dimension(100, 20));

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
        // delay = 60 − (value − 2), so 2 gives 60 (slowest), 60 gives 2 (fastest), and the default
        // 12 gives 50.
        int delay = maxDelay - (sliderVal - minDelay); // max slider = 2, min slider = 60
        controller.setRadarSpeed(delay);
        controller.setMode("RADAR");
    }
});


radarBrightnessSlider.addChangeListener(e -> {
    // Maps 0–100 to 0.0–1.0. The default of 100 is full brightness.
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
radarNoteColorButtonPanel.setBackground(new Color(40, 44, 52));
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
        scaleControlsContainer.setOpaque(true);
        // The scale container starts hidden, and code elsewhere must make it visible when scale
        // mode is used.
        scaleControlsContainer.setVisible(false);
        // A fixed preferred size keeps the window from resizing when the container appears.
        scaleControlsContainer.setPreferredSize(new Dimension(300, 180));
        
        // Basic Scale Controls Panel
        JPanel scaleControlPanel = new JPanel(new GridBagLayout());
        scaleControlPanel.setOpaque(true);
        scaleControlPanel.setBackground(new Color(40, 44, 52));

        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.anchor = GridBagConstraints.CENTER;
        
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
        JSlider scaleBrightnessSlider = new JSlider(0, 50, 25);
        scaleBrightnessSlider.setPreferredSize(new Dimension(100, 20)); 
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
                // After either colour changes, the scale is recoloured so the lit keys show it
                // straight away.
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
            // Maps 0–50 to 0.0–1.0. The default of 25 gives 0.5.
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
JCheckBox recordModeCheckBox = new JCheckBox();
recordModeCheckBox.setOpaque(false);
// The checkbox starts from the controller's current setting, not a fixed default, so the UI
// matches behaviour already in effect.
recordModeCheckBox.setSelected(controller.isBlinkWrongNote());
recordModeCheckBox.addActionListener(e -> {
    controller.setBlinkWrongNote(recordModeCheckBox.isSelected());
});

gbc.gridx = 0; gbc.gridy = 2;
scaleControlPanel.add(wrongNoteLabel, gbc);
gbc.gridx = 1; gbc.gridy = 2;
scaleControlPanel.add(wrongNoteColorButton, gbc);

gbc.gridx = 0; gbc.gridy = 3;
scaleControlPanel.add(blinkLabel, gbc);
gbc.gridx = 1; gbc.gridy = 3;
scaleControlPanel.add(recordModeCheckBox, gbc);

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

// Both Animate checkboxes are seeded from the controller's current mode. At most one can match, so
// they start consistent with the rule that only one is ticked.
ScaleAnimateMode initialAnimateMode = controller.getScaleAnimateMode();
scaleHighlightAnimateCheckBox.setSelected(initialAnimateMode == ScaleAnimateMode.HIGHLIGHT);
scaleSweepAnimateCheckBox.setSelected(initialAnimateMode == ScaleAnimateMode.SWEEP);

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

        JPanel chordControlPanel = new JPanel(new GridBagLayout());
        chordControlPanel.setOpaque(true);
        chordControlPanel.setBackground(new Color(40, 44, 52));

        // Insets and anchor are re-set because the shared constraints still hold the last values
        // from the scale panel.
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
        JSlider chordBrightnessSlider = new JSlider(0, 50, 25);
        chordBrightnessSlider.setPreferredSize(new Dimension(100, 20)); 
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
        JCheckBox chordRecordModeCheckBox = new JCheckBox();
        chordRecordModeCheckBox.setOpaque(false);
        // Seeded from the controller, as with the scale version.
        chordRecordModeCheckBox.setSelected(controller.isChordBlinkWrongNote());
        chordRecordModeCheckBox.addActionListener(e -> {
            controller.setChordBlinkWrongNote(chordRecordModeCheckBox.isSelected());
        });

        gbc.gridx = 0; gbc.gridy = 2;
        chordControlPanel.add(chordWrongNoteLabel, gbc);
        gbc.gridx = 1; gbc.gridy = 2;
        chordControlPanel.add(chordWrongNoteColorButton, gbc);

        gbc.gridx = 0; gbc.gridy = 3;
        chordControlPanel.add(chordBlinkLabel, gbc);
        gbc.gridx = 1; gbc.gridy = 3;
        chordControlPanel.add(chordRecordModeCheckBox, gbc);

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

        // Chord animation uses the same ScaleAnimateMode values, but its state is kept separately
        // from the scale animation state.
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

        // The chord container holds this panel under "CHORD_CONTROLS", and the map uses the same
        // key.
        chordControlsContainer.add(chordControlPanel, "CHORD_CONTROLS");
        chordControlPanels.put("CHORD_CONTROLS", chordControlPanel);

        // The panel from createChordPanel is only put in the map, under "CHORD", and is not added
        // as a card to chordControlsContainer.
        JPanel mainChordPanel = createChordPanel();
        chordControlPanels.put("CHORD", mainChordPanel); 

        // Add listeners for chord panel buttons
        chordRootColorButton.addActionListener(e -> {
            Color newColor = JColorChooser.showDialog(
                frame, "Choose Chord Root Color", chordRootColorButton.getBackground());
            if (newColor != null) {
                // Unlike the scale colour buttons, these call no recolour step after setting the
                // colour.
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
            // Maps 0–50 to 0.0–1.0, the same as scale brightness.
            controller.setChordBrightness(chordBrightnessSlider.getValue() / 50f);
            chordBrightnessSlider.getValueIsAdjusting();
        });

   }
}
