package com.lorlenor.led;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.JToggleButton;

public class PianoLEDMain {
    private static PianoController controller;
    private static final Color BUTTON_BASE_COLOR;
    private static final Color BACKGROUND_COLOR;
    private static JFrame frame;
    private static JButton colorButton;
    private static JToggleButton randomButton;
    private static JToggleButton velocityButton;
    private static JButton modesButton;
    private static JButton effectsButton;
    private static JButton sunshineColor1;
    private static JButton sunshineColor2;
    private static JMenuItem rainbowMode;
    private static JSlider brightnessSlider;
    private static JComboBox<String> keyComboBox;
    private static JComboBox<String> scaleComboBox;
    private static JPopupMenu animationMenu;
    private static JMenuItem rainMode;
    private static JMenuItem cometMode;
    private static JMenuItem tetrisMode;
    private static JMenuItem auroraMode;
    private static JMenuItem fireMode;
    private static JMenuItem starwarsMode;
    private static JMenuItem heartbeatMode;
    private static JMenuItem coralMode;
    private static JPanel animationControlsContainer;
    private static JPanel scaleControlsContainer;
    private static JComboBox<String> animationComboBox;



    private static JPanel createAnimationsPanel() {
        JPanel animationsPanel = new JPanel(new BorderLayout());
        animationsPanel.setBackground(new Color(40, 44, 52));
    
        // Top container for animation selection
        JPanel topPanel = new JPanel();
        topPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 10, 20));
        topPanel.setOpaque(false);
        
        // Animation selection label and combo box
        JLabel animationLabel = new JLabel("Animation:");
        animationLabel.setForeground(Color.WHITE);
        animationLabel.setFont(new Font("Segoe UI", Font.BOLD, 14));
        topPanel.add(animationLabel);
    
        String[] animations = {
            "Rainbow", "Tetris", "Sunshine", "Rain", "Comet", "Aurora",
            "Fire", "Star Wars", "Heart Beat", "Coral", "Color Wipe",
            "Supernova", "Glass Fade", "Radar"
        };
        
        JComboBox<String> animationComboBox = new JComboBox<>(animations);
        animationComboBox.setBackground(BUTTON_BASE_COLOR);
        animationComboBox.setForeground(Color.WHITE);
        animationComboBox.setPreferredSize(new Dimension(130, 30));
        // The combo box is also stored in the static field so code outside this method can reset
        // or read the selection; the local shadows the field inside this method.
        PianoLEDMain.animationComboBox = animationComboBox;
        topPanel.add(animationComboBox);

        // Show a placeholder in italics while nothing is selected
        animationComboBox.setRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = 6L;

            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                    boolean cellHasFocus) {
                // The superclass call sets colours and borders for selection and focus; the text
                // and font are overwritten after it.
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                // A null value is what the closed box renders while the selected index is -1.
                if (value == null) {
                    setText("Select animation");
                    setFont(getFont().deriveFont(Font.ITALIC));
                } else {
                    setText(value.toString());
                    setFont(getFont().deriveFont(Font.PLAIN));
                }
                return this;
            }
        });
        // Index -1 leaves no item selected, so the renderer shows the italic placeholder and the
        // action listener takes its else branch, clearing the mode.
        animationComboBox.setSelectedIndex(-1);
        
        JButton stopAnimationButton = new JButton("×");
        stopAnimationButton.setBackground(new Color(220, 53, 69));
        stopAnimationButton.setForeground(Color.WHITE);
        stopAnimationButton.setFont(new Font("Segoe UI", Font.BOLD, 16));
        stopAnimationButton.setPreferredSize(new Dimension(30, 30));
        stopAnimationButton.setFocusPainted(true);
        stopAnimationButton.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        topPanel.add(stopAnimationButton);
        topPanel.add(Box.createHorizontalStrut(10));
        
        // Add top panel to main panel
        animationsPanel.add(topPanel, BorderLayout.NORTH);

        // Switch the animation mode when the selection changes
        animationComboBox.addActionListener(e -> {
            String selectedAnimation = (String) animationComboBox.getSelectedItem();
            // "Select animation" is only ever rendered text, never an item, so this check only
            // matters if such an item is added later; null is the real "nothing selected" case.
            if (selectedAnimation != null && !selectedAnimation.equals("Select animation")) {
                // Reset visibility of all panels
                animationControlsContainer.setVisible(false);
                
                // Show relevant controls based on selected animation
                switch (selectedAnimation) {
                    case "Color Wipe":
                        showAnimationControls("COLORWIPE");
                        // Set the mode using the existing PianoController method
                        controller.setMode("COLORWIPE");
                        brightnessSlider.setValue(25);
                        controller.setBrightness(25);
                        break;
                    case "Radar":
                        showAnimationControls("RADAR");
                        controller.setMode("RADAR");
                        brightnessSlider.setValue(25);
                        controller.setBrightness(25);
                        break;
                    case "Rainbow":
                        // Rainbow and Tetris go through their menu items' listeners, so those
                        // listeners alone set the mode and the button colours; changing them
                        // changes the combo box path too.
                        rainbowMode.doClick();
                        brightnessSlider.setValue(25);
                        controller.setBrightness(25);

                        break;
                    case "Comet":
                        showAnimationControls("COMET");
                        controller.setMode("COMET");
                        brightnessSlider.setValue(25);
                        controller.setBrightness(25);
                        break;
                        
                    case "Tetris":
                        tetrisMode.doClick();
                        brightnessSlider.setValue(25);
                        controller.setBrightness(25);

                        break;
                    case "Aurora":
                        showAnimationControls("AURORA");
                        controller.setMode("AURORA");
                        brightnessSlider.setValue(25);
                        controller.setBrightness(25);

                        break;
                    case "Fire":
                        showAnimationControls("FIRE");
                        controller.setMode("FIRE");
                        brightnessSlider.setValue(25);

                        controller.setBrightness(25);

                        break;
                    case "Star Wars":
                        showAnimationControls("STARWARS");
                        controller.setMode("STARWARS");
                        brightnessSlider.setValue(25);

                        controller.setBrightness(25);

                        break;
                    case "Rain":
                        showAnimationControls("RAIN");
                        controller.setMode("RAIN");
                        brightnessSlider.setValue(25);

                        controller.setBrightness(25);

                        break;
                    case "Heart Beat":
                        showAnimationControls("HEARTBEAT");
                        controller.setMode("HEARTBEAT");
                        brightnessSlider.setValue(25);

                        controller.setBrightness(25);

                        break;
                    case "Coral":
                        showAnimationControls("CORAL");
                        controller.setMode("CORAL");
                        brightnessSlider.setValue(25);

                        controller.setBrightness(25);

                        break;

                    case "Glass Fade":
                        showAnimationControls("GLASSFADE");
                        animationControlsContainer.setVisible(true);
                        controller.setMode("GLASSFADE");
                        brightnessSlider.setValue(25);

                        controller.setBrightness(25);

                        break;
                    case "Supernova":
                        showAnimationControls("SUPERNOVA");
                        animationControlsContainer.setVisible(true);
                        controller.setMode("SUPERNOVA");
                        brightnessSlider.setValue(25);

                        controller.setBrightness(25);

                        break;
                    case "Sunshine":
                        // The Sunshine colours are pushed from the two colour buttons' backgrounds
                        // before the mode starts, so the controller gets whatever those buttons
                        // currently show.
                        showAnimationControls("SUNSHINE");
                        controller.setSunshineColor1(sunshineColor1.getBackground());
                        controller.setSunshineColor2(sunshineColor2.getBackground());
                        controller.setMode("SUNSHINE");
                        brightnessSlider.setValue(25);

                        controller.setBrightness(25);

                        break;

                    default:
                        // Only reached by a name added to the array without a case; the mode is
                        // then the name upper-cased with spaces removed, e.g. "Color Wipe" becomes
                        // "COLORWIPE", and brightness is left unchanged.
                        showAnimationControls(null);
                        controller.setMode(selectedAnimation.toUpperCase().replace(" ", ""));
                        break;
                }
                
                // Update UI
                animationControlsContainer.setVisible(true);
                // The velocity button is darkened to mark an animation as active, while the other
                // mode buttons go back to the base colour and random mode is cleared.
                velocityButton.setBackground(BUTTON_BASE_COLOR.darker());
                modesButton.setBackground(BUTTON_BASE_COLOR);
                randomButton.setSelected(false);
                randomButton.setBackground(BUTTON_BASE_COLOR);
                colorButton.setBackground(BUTTON_BASE_COLOR);
                effectsButton.setBackground(BUTTON_BASE_COLOR);
                
            } else {
                // Reached when the selection is cleared, including by the stop button, so
                // setSelectedIndex(-1) there also passes a null mode to the controller.
                showAnimationControls(null);
                animationControlsContainer.setVisible(false);
                controller.setMode(null);
            }
        });

    
        // Add button action listeners with explicit mode setting
        velocityButton.addActionListener(e -> {
            // The animation menu opens just under the velocity button, aligned to its left edge.
            animationMenu.show(velocityButton, 0, velocityButton.getHeight());
        });

        stopAnimationButton.addActionListener(e -> {
            // Animations are stopped before the selection is cleared; clearing it then fires the
            // combo box listener, which also sets the mode to null.
            controller.stopAllAnimations();
            velocityButton.setSelected(false);
            velocityButton.setBackground(BUTTON_BASE_COLOR);
            animationComboBox.setSelectedIndex(-1);
        });

// Also run through doClick() when "Rainbow" is picked in the combo box, so the brightness here is
// set twice on that path.
rainbowMode.addActionListener(e -> {
    controller.setMode("RAINBOW");
    showAnimationControls("RAINBOW");
    // Make sure to update the UI after changing controls
    animationControlsContainer.revalidate();
    animationControlsContainer.repaint();
    velocityButton.setBackground(BUTTON_BASE_COLOR.darker());
    modesButton.setBackground(BUTTON_BASE_COLOR);
    randomButton.setSelected(false);
    randomButton.setBackground(BUTTON_BASE_COLOR);
    colorButton.setBackground(BUTTON_BASE_COLOR);
    effectsButton.setBackground(BUTTON_BASE_COLOR);
    brightnessSlider.setValue(25);
    controller.setBrightness(25);
});

        tetrisMode.addActionListener(e -> {
            controller.setMode("TETRIS");
            velocityButton.setBackground(BUTTON_BASE_COLOR.darker());
            modesButton.setBackground(BUTTON_BASE_COLOR);
            randomButton.setSelected(false);
            randomButton.setBackground(BUTTON_BASE_COLOR);
            colorButton.setBackground(BUTTON_BASE_COLOR);
            effectsButton.setBackground(BUTTON_BASE_COLOR);
            brightnessSlider.setValue(25);
            controller.setBrightness(25);
        });

        auroraMode.addActionListener(e -> {
            controller.setMode("AURORA");
            velocityButton.setBackground(BUTTON_BASE_COLOR.darker());
            modesButton.setBackground(BUTTON_BASE_COLOR);
            randomButton.setSelected(false);
            randomButton.setBackground(BUTTON_BASE_COLOR);
            colorButton.setBackground(BUTTON_BASE_COLOR);
            effectsButton.setBackground(BUTTON_BASE_COLOR);
            brightnessSlider.setValue(25);            controller.setBrightness(25);
        });

        fireMode.addActionListener(e -> {
            controller.setMode("FIRE");
            showAnimationControls("FIRE");
            velocityButton.setBackground(BUTTON_BASE_COLOR.darker());
            modesButton.setBackground(BUTTON_BASE_COLOR);
            randomButton.setSelected(false);
            randomButton.setBackground(BUTTON_BASE_COLOR);
            colorButton.setBackground(BUTTON_BASE_COLOR);
            effectsButton.setBackground(BUTTON_BASE_COLOR);
            brightnessSlider.setValue(25);            controller.setBrightness(25);
        });

        starwarsMode.addActionListener(e -> {
            controller.setMode("STARWARS");
            velocityButton.setBackground(BUTTON_BASE_COLOR.darker());
            modesButton.setBackground(BUTTON_BASE_COLOR);
            randomButton.setSelected(false);
            randomButton.setBackground(BUTTON_BASE_COLOR);
            colorButton.setBackground(BUTTON_BASE_COLOR);
            effectsButton.setBackground(BUTTON_BASE_COLOR);
            brightnessSlider.setValue(25);            controller.setBrightness(25);
        });

        rainMode.addActionListener(e -> {
            controller.setMode("RAIN");
            velocityButton.setBackground(BUTTON_BASE_COLOR.darker());
            modesButton.setBackground(BUTTON_BASE_COLOR);
            randomButton.setSelected(false);
            randomButton.setBackground(BUTTON_BASE_COLOR);
            colorButton.setBackground(BUTTON_BASE_COLOR);
            effectsButton.setBackground(BUTTON_BASE_COLOR);
            brightnessSlider.setValue(25);            controller.setBrightness(25);
        });

        cometMode.addActionListener(e -> {
            // The star colour, comet colour and direction are reset every time the comet menu item
            // is picked, dropping earlier choices; the combo box's Comet case does not reset them.
            controller.setStarColor(new Color(255, 255, 255));  // Default white for stars
                                    controller.setCometColor(new Color(0, 191, 255));   // Default blue for comet
                                    // Brightness is set here and again below after the slider
                                    // update, both to 25.
                                    controller.setBrightness(25);  // Reduced brightness
                                    controller.setCometReverse(false);  // Start with normal direction
                                    controller.setMode("COMET");
            showAnimationControls("COMET");
            velocityButton.setBackground(BUTTON_BASE_COLOR.darker());
            modesButton.setBackground(BUTTON_BASE_COLOR);
            randomButton.setSelected(false);
            randomButton.setBackground(BUTTON_BASE_COLOR);
            colorButton.setBackground(BUTTON_BASE_COLOR);
            effectsButton.setBackground(BUTTON_BASE_COLOR);
            brightnessSlider.setValue(25);            controller.setBrightness(25);
        });

        heartbeatMode.addActionListener(e -> {
            controller.setMode("HEARTBEAT");
            velocityButton.setBackground(BUTTON_BASE_COLOR.darker());
            modesButton.setBackground(BUTTON_BASE_COLOR);
            randomButton.setSelected(false);
            randomButton.setBackground(BUTTON_BASE_COLOR);
            colorButton.setBackground(BUTTON_BASE_COLOR);
            effectsButton.setBackground(BUTTON_BASE_COLOR);
            brightnessSlider.setValue(25);            controller.setBrightness(25);
        });

        coralMode.addActionListener(e -> {
            controller.setMode("CORAL");
            velocityButton.setBackground(BUTTON_BASE_COLOR.darker());
            modesButton.setBackground(BUTTON_BASE_COLOR);
            randomButton.setSelected(false);
            randomButton.setBackground(BUTTON_BASE_COLOR);
            colorButton.setBackground(BUTTON_BASE_COLOR);
            effectsButton.setBackground(BUTTON_BASE_COLOR);
            brightnessSlider.setValue(25);            controller.setBrightness(25);
        });

        // Add the top panel to the main panel
        animationsPanel.add(topPanel, BorderLayout.NORTH);
    
        return animationsPanel;
    }

    /**
     * Scales only the HSB brightness and keeps hue and saturation; a factor of 0.5 halves it, e.g.
     * 1.0 becomes 0.5, and a factor above 1 can push it past 1.
     */
    private static Color applyBrightness(Color color, float brightness) {
        float[] hsb = Color.RGBtoHSB(color.getRed(), color.getGreen(), 
                                    color.getBlue(), null);
        return Color.getHSBColor(hsb[0], hsb[1], hsb[2] * brightness);
    }

    private static JCheckBox scaleModeSwitch;
    private static JPanel scaleModeControlsContainer;

    /**
     * Uses the static keyComboBox and scaleComboBox, which must already exist, and fills the key
     * list again on every call.
     */
    private static JPanel createScalePanel() {
        JPanel scalePanel = new JPanel(new BorderLayout());
        scalePanel.setBackground(BACKGROUND_COLOR);
        
        // Main content container with padding
        JPanel mainContainer = new JPanel();
        mainContainer.setLayout(new BoxLayout(mainContainer, BoxLayout.Y_AXIS));
        mainContainer.setBackground(BACKGROUND_COLOR);
        mainContainer.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
        
        // Scale mode toggle with label
        JPanel modeTogglePanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
        modeTogglePanel.setBackground(BACKGROUND_COLOR);
        modeTogglePanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        
        JLabel scaleModeLabel = new JLabel("Scale Mode:");
        scaleModeLabel.setForeground(Color.WHITE);
        scaleModeLabel.setFont(new Font("Segoe UI", Font.BOLD, 16));
        
        // The checkbox is kept in the static field as well; the listeners below use this local
        // reference.
        JCheckBox scaleModeSwitch = new JCheckBox();
        scaleModeSwitch.setBackground(BACKGROUND_COLOR);
        scaleModeSwitch.setFocusPainted(false);
        
        PianoLEDMain.scaleModeSwitch = scaleModeSwitch;
        
        modeTogglePanel.add(scaleModeLabel);
        modeTogglePanel.add(scaleModeSwitch);
        mainContainer.add(modeTogglePanel);
        
        // Add some spacing
        mainContainer.add(Box.createVerticalStrut(10));
        
        // Scale controls container
        JPanel controlsContainer = new JPanel();
        controlsContainer.setLayout(new BoxLayout(controlsContainer, BoxLayout.Y_AXIS));
        controlsContainer.setBackground(BACKGROUND_COLOR);
        // Key and scale choices stay hidden until the scale mode switch is ticked.
        controlsContainer.setVisible(false);
        PianoLEDMain.scaleModeControlsContainer = controlsContainer;
        
        JPanel topPanel = new JPanel();
        topPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 10, 20));
        topPanel.setOpaque(false);
        
        // Key selection
        JLabel keyLabel = new JLabel("Key:");
        keyLabel.setForeground(Color.WHITE);
        keyLabel.setFont(new Font("Segoe UI", Font.BOLD, 14));
        
        // Cleared first so a second call does not list the twelve keys twice.
        keyComboBox.removeAllItems();
        String[] keys = {"C", "C#/Db", "D", "D#/Eb", "E", "F", "F#/Gb", "G", "G#/Ab", "A", "A#/Bb", "B"};
        for (String key : keys) {
            keyComboBox.addItem(key);
        }
        keyComboBox.setBackground(BUTTON_BASE_COLOR);
        keyComboBox.setForeground(Color.WHITE);
        keyComboBox.setPreferredSize(new Dimension(100, 30));
        
        // Scale selection
        JLabel scaleLabel = new JLabel("Scale:");
        scaleLabel.setForeground(Color.WHITE);
        scaleLabel.setFont(new Font("Segoe UI", Font.BOLD, 14));
        
        scaleComboBox.setBackground(BUTTON_BASE_COLOR);
        scaleComboBox.setForeground(Color.WHITE);
        scaleComboBox.setPreferredSize(new Dimension(230, 30));
        
        topPanel.add(keyLabel);
        topPanel.add(keyComboBox);
        topPanel.add(scaleLabel);
        topPanel.add(scaleComboBox);
        controlsContainer.add(topPanel);
        
        mainContainer.add(controlsContainer);
        scalePanel.add(mainContainer, BorderLayout.NORTH);
        
        // These defaults are chosen before the listeners below are added, so they do not yet start
        // scale finding.
        keyComboBox.setSelectedItem("C");
        scaleComboBox.setSelectedItem("Major");
        
        // Combined action for both scale activation and screen switching
        Runnable activateScale = () -> {
            String selectedKey = (String) keyComboBox.getSelectedItem();
            String selectedScale = (String) scaleComboBox.getSelectedItem();
            // Either box can briefly have no selection, for example while removeAllItems runs, so
            // the scale is only looked up when both have a value.
            if (selectedKey != null && selectedScale != null) {
                System.out.println("DEBUG: activateScale called - key=" + selectedKey + ", scale=" + selectedScale + ", switch enabled=" + scaleModeSwitch.isSelected());
                controller.findScale(selectedKey, selectedScale);
                // Set the scale button pressed state in the controller
                controller.setfindScalebuttonPressed(true);
                
                // Use the scale mode switch state to determine whether to show Scale Mode screen
                if (scaleModeSwitch.isSelected()) {
                    // Switch to the scale controls panel in the bottom container
                    scaleControlsContainer.setVisible(true);
                    
                    // Reset other buttons to default color
                    effectsButton.setBackground(BUTTON_BASE_COLOR);
                    randomButton.setBackground(BUTTON_BASE_COLOR);
                    modesButton.setBackground(BUTTON_BASE_COLOR);
                    colorButton.setBackground(BUTTON_BASE_COLOR);
                    
                    // Switch to the scale card
                    CardLayout cardLayout = (CardLayout) scaleControlsContainer.getLayout();
                    cardLayout.show(scaleControlsContainer, "SCALE");
                    
                    // Force a UI refresh
                    frame.revalidate();
                    frame.repaint();
                }
            }
        };

        // Re-apply the scale whenever the key or the scale changes
        keyComboBox.addActionListener(e -> activateScale.run());
        scaleComboBox.addActionListener(e -> activateScale.run());
        
        // Handling for the scale mode switch
        scaleModeSwitch.addActionListener(e -> {
            boolean isEnabled = scaleModeSwitch.isSelected();
            
            if (isEnabled) {
                // If enabling scale mode
                controlsContainer.setVisible(true);
                
                // Make sure we have default selections if none are set
                if (keyComboBox.getSelectedItem() == null || keyComboBox.getSelectedIndex() < 0) {
                    keyComboBox.setSelectedItem("C");
                }
                if (scaleComboBox.getSelectedItem() == null || scaleComboBox.getSelectedIndex() < 0) {
                    scaleComboBox.setSelectedItem("Major");
                }
                
                // Activate the scale immediately - this will select the Scale Mode screen
                activateScale.run();
            } else {
                // If disabling scale mode
                controlsContainer.setVisible(false);
                // Turning the switch off clears scale finding and the pressed flag, the reverse of
                // what activateScale sets.
                controller.clearScaleFindingMode();
                // Set the scale button pressed state in the controller to false
                controller.setfindScalebuttonPressed(false);
                // Hide the scale controls panel
                scaleControlsContainer.setVisible(false);
                
            }
            
            // Make sure UI updates
            scalePanel.revalidate();
            scalePanel.repaint();
        });
        
        return scalePanel;
    }
    

}
