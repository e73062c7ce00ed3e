package com.lorlenor.led;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JToggleButton;

public class PianoLEDMain {

    private static PianoController controller;
    private static final Color BUTTON_BASE_COLOR;

    // UI Components
    private static JFrame frame;
    private static JButton colorButton;
    private static JToggleButton randomButton;
    private static JToggleButton inverseButton;
    private static JToggleButton velocityButton;
    private static JButton modesButton;
    private static JButton effectsButton;
    
    // Mode Menu Items
    private static JMenuItem watermelonMode;
    private static JMenuItem lemonMode;
    private static JMenuItem skyMode;
    private static JMenuItem sunflowerMode;
    private static JMenuItem indiaMode;
    
    // Effect Menu Items
    private static JMenuItem nuclearEffect;
    private static JMenuItem boltEffect;

    private static JRadioButton strip1Button;
    private static JRadioButton strip2Button;
    private static ButtonGroup stripGroup;

    private static JSlider brightnessSlider;
    private static JLabel brightnessLabel;

    private static JComboBox<String> keyComboBox;
    private static JComboBox<String> scaleComboBox;
    private static JComboBox<String> rootComboBox;
    private static JComboBox<String> chordComboBox;

    // -------------------- Main Panel --------------------
    
    private static JPanel createMainPanel() {
        // Builds the whole control panel and wires every listener. It reads the static buttons,
        // menu items, slider and label, and calls controller directly, so all of these must be
        // assigned before this method runs or the first dereference throws.
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBackground(new Color(40,44,52));

        // ---------------- Strip Selection (Single Row) ----------------
        strip1Button = new JRadioButton("Strip 1");
        strip1Button.setToolTipText("Select this if you have pixels with large gap");
        strip2Button = new JRadioButton("Strip 2");
        strip2Button.setToolTipText("Select this if you have pixels with small gap");
        strip1Button.setForeground(Color.WHITE);
        strip2Button.setForeground(Color.WHITE);
        strip1Button.setBackground(new Color(40,44,52));
        strip2Button.setBackground(new Color(40,44,52));

        int savedStrip = loadStripPreference();

        // Any saved value other than 1 selects Strip 2, so an unknown or corrupt preference falls
        // back to Strip 2.
        if (savedStrip == 1) {
            strip1Button.setSelected(true);
        } else {
            strip2Button.setSelected(true); // default
        }

        // The group is filled only after the initial selection. ButtonGroup still keeps the two
        // buttons mutually exclusive from here on.
        stripGroup = new ButtonGroup();
        stripGroup.add(strip1Button);
        stripGroup.add(strip2Button);

        JPanel stripPanel = new JPanel();
        stripPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 10, 20));
        stripPanel.setOpaque(false);
        stripPanel.add(strip1Button);
        stripPanel.add(strip2Button);

        // The listeners are attached after setSelected, so the initial selection does not fire
        // them and the preference is not written back at startup.
        strip1Button.addActionListener(e -> {
        	controller.setActiveStrip(1);
        	saveStripPreference(1);  
        	});

        strip2Button.addActionListener(e -> {
        	controller.setActiveStrip(2);
        	saveStripPreference(2);  
        	});
        
        // The controller gets the raw saved value, not the selected button. A value other than 1
        // or 2 reaches setActiveStrip even though the UI shows Strip 2.
        controller.setActiveStrip(savedStrip);

        // ---------------- Key Selection (Below Strip) ----------------
        
        JPanel keySelectionPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 0));
        keySelectionPanel.setOpaque(false);
        keySelectionPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        keySelectionPanel.setBorder(BorderFactory.createEmptyBorder(20, 0, 0, 0));
        
        ButtonGroup keyGroup = new ButtonGroup();
        JRadioButton keys61Radio = new JRadioButton("61 Keys");
        JRadioButton keys76Radio = new JRadioButton("76 Keys");
        JRadioButton keys88Radio = new JRadioButton("88 Keys");

        keys61Radio.setForeground(Color.WHITE);
        keys61Radio.setToolTipText("My Keybooard has 61 Keys");
        keys76Radio.setForeground(Color.WHITE);
        keys76Radio.setToolTipText("My Keybooard has 76 Keys");
        keys88Radio.setForeground(Color.WHITE);
        keys88Radio.setToolTipText("My Keybooard has 88 Keys");
        keys61Radio.setOpaque(false);
        keys76Radio.setOpaque(false);
        keys88Radio.setOpaque(false);
        
        keyGroup.add(keys61Radio);
        keyGroup.add(keys76Radio);
        keyGroup.add(keys88Radio);
        
        // Only 61 and 76 are matched explicitly, so any other stored size shows as 88 Keys.
        int savedKeyboardSize = loadKeyboardSizePreference();
        
        if (savedKeyboardSize == 61) {
            keys61Radio.setSelected(true);
        } else if (savedKeyboardSize == 76) {
            keys76Radio.setSelected(true);
        } else {
            keys88Radio.setSelected(true); // default
        }

        keySelectionPanel.add(keys61Radio);
        keySelectionPanel.add(keys76Radio);
        keySelectionPanel.add(keys88Radio);
        
        // These repeat the styling applied above. Removing one copy leaves the appearance
        // unchanged.
        keys61Radio.setForeground(Color.WHITE);
        keys76Radio.setForeground(Color.WHITE);
        keys88Radio.setForeground(Color.WHITE);
        keys61Radio.setOpaque(false);
        keys76Radio.setOpaque(false);
        keys88Radio.setOpaque(false);
        
        // Each handler updates the controller, saves the preference and then refreshes the note
        // lists, so the chord and scale lists always match the size just chosen.
        keys61Radio.addActionListener(e -> {
        	controller.setKeyboardSize(61);
        	saveKeyboardSizePreference(61);
        	
        	// Force all panels to update with new keyboard size
        	updateNoteListsInAllPanels(61);
        	});
        
        keys76Radio.addActionListener(e -> {
            controller.setKeyboardSize(76);
            saveKeyboardSizePreference(76);
            
            // Force all panels to update with new keyboard size
            updateNoteListsInAllPanels(76);
            });
        
        keys88Radio.addActionListener(e -> {
        	controller.setKeyboardSize(88);
        	saveKeyboardSizePreference(88);  
        	
        	// Force all panels to update with new keyboard size
        	updateNoteListsInAllPanels(88);
        	});
        
     	// Apply the saved keyboard size
     	controller.setKeyboardSize(savedKeyboardSize);
     	// The saved value is applied as loaded, so a size outside 61/76/88 reaches the controller
     	// and the note lists while the UI shows 88.
     	updateNoteListsInAllPanels(savedKeyboardSize);

        JPanel controlPanel = new JPanel();
        controlPanel.setOpaque(false);
        controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.Y_AXIS));
        controlPanel.add(stripPanel);
        // Negative struts pull the following rows upward to tighten the vertical spacing. Changing
        // these values shifts the whole layout.
        controlPanel.add(Box.createVerticalStrut(-90));
        controlPanel.add(keySelectionPanel);
        controlPanel.add(Box.createVerticalStrut(-50));

        JPanel topRowPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 5));
        JPopupMenu modesMenu = new JPopupMenu();
        // Lemon is listed before watermelon here, which differs from the field order. The menu
        // shows the items in the order they are added.
        modesMenu.add(lemonMode);
        modesMenu.add(watermelonMode);
        modesMenu.add(skyMode);
        modesMenu.add(sunflowerMode);
        modesMenu.add(indiaMode);
        
        JPopupMenu effectsMenu = new JPopupMenu();
        effectsMenu.add(nuclearEffect);
        effectsMenu.add(boltEffect);
        
        // The popup opens at y = button height, directly under the button's lower edge.
        modesButton.addActionListener(e -> modesMenu.show(modesButton, 0, modesButton.getHeight()));
        effectsButton.addActionListener(e -> effectsMenu.show(effectsButton, 0, effectsButton.getHeight()));
        
        topRowPanel.setOpaque(false);
        topRowPanel.add(colorButton);
        topRowPanel.add(randomButton);
        topRowPanel.add(inverseButton);
        
        JPanel bottomRowPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 5));
        bottomRowPanel.setOpaque(false);
        bottomRowPanel.add(modesButton);
        bottomRowPanel.add(effectsButton);
        
        
        
        //--------------------------Brightness Slider-----------------------
        JPanel brightnessPanel = new JPanel();
        brightnessPanel.setOpaque(false);
        brightnessPanel.setLayout(new BorderLayout(5, 5));  // 5px spacing between label and slider
        brightnessPanel.setBorder(BorderFactory.createEmptyBorder(0, 20, 10, 20));  // 20px left/right margins
        brightnessPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        // Height is capped at 10, so BoxLayout will not let this panel grow taller than that. The
        // visible size depends on the slider's own preferred size.
        brightnessPanel.setMaximumSize(new Dimension(200, 10));  // Limit maximum size          

        // Style label that displays percentage
        brightnessLabel.setForeground(Color.WHITE);
        brightnessLabel.setFont(new Font("Segoe UI", Font.BOLD, 14));
        
        // Set slider background to match panel (prevent gray box)
        brightnessSlider.setOpaque(false); // Removes background painting
        brightnessSlider.setForeground(Color.WHITE); // Text color for tick labels

        // Add components to panel
        brightnessPanel.add(brightnessLabel, BorderLayout.NORTH); // Label on top
        brightnessPanel.add(brightnessSlider, BorderLayout.CENTER); // Slider centered

        // Update brightness label when slider changes
        brightnessSlider.addChangeListener(e -> {
            int sliderValue = brightnessSlider.getValue();
            // The label shows twice the slider value, so 25 displays as 50% and 50 displays as
            // 100%. The controller still receives the raw sliderValue.
            int displayValue = sliderValue * 2; // Shown as percentage
            brightnessLabel.setText("Brightness: " + displayValue + "%");
            controller.setBrightness(sliderValue);
            
            // Always update LEDs if color state exists
            if (controller.isBacklightMode() || controller.getCurrentBacklightColor() != null) {
                Color currentColor = controller.getCurrentBacklightColor();
                if (currentColor != null) {
                    controller.setBacklight(currentColor);
                }
            }
            
            // Recomputing the chord or scale waits until the drag ends, so these calls are not
            // repeated on every intermediate value. Chord-find mode takes priority over scale-find
            // when both report true.
            if(brightnessSlider.getValueIsAdjusting() == false){
            	
            	if(controller.isChordFindMode()){
                    
                    String selectedRoot = (String) rootComboBox.getSelectedItem();
                    String selectedChord = (String) chordComboBox.getSelectedItem();

	            	if (selectedRoot != null && selectedChord != null) {
                        // The trailing true flag is passed unchanged to the controller. Its effect
                        // is defined there.
                        controller.findChord(selectedRoot, selectedChord,true);
                    }
                }
            	else if (controller.isfindScalebuttonPressed()){
	            	
	            	String currentKey = (String) keyComboBox.getSelectedItem();
	                String currentScale = (String) scaleComboBox.getSelectedItem();
	            	
                    if (currentKey != null && currentScale != null) {
                        controller.findScale(currentKey, currentScale, true);
                    }
            	}
            }
        });
        


    // --------------- Control Panel Assembly -----------------
        
        controlPanel.add(topRowPanel);
        controlPanel.add(Box.createVerticalStrut(-50));
        controlPanel.add(brightnessPanel);
        controlPanel.add(Box.createVerticalStrut(5));
        controlPanel.add(bottomRowPanel);
        controlPanel.add(Box.createVerticalStrut(-40));
        
        // Add control panel to the main panel
        mainPanel.add(controlPanel, BorderLayout.CENTER);
        
 //--------------- Button Actions -----------------
        
        // Color Button Action
        colorButton.addActionListener(e -> {
        	
        	// Manually Reset all Mode or Effect Button States
        	randomButton.setSelected(false);
        	// The chooser runs after these resets, so cancelling it still leaves random and
        	// backlight modes off.
        	randomButton.setBackground(BUTTON_BASE_COLOR); // Reset to original color
        	effectsButton.setBackground(BUTTON_BASE_COLOR);
        	controller.setRandomColorMode(false);
        	controller.setBacklightMode(false);
        	modesButton.setBackground(BUTTON_BASE_COLOR);
                              	
        	// Show color chooser and apply selected color
            Color newColor = JColorChooser.showDialog(frame, "Choose LED Color", Color.BLUE);
            if (newColor != null) {
                controller.setColor(newColor);
                colorButton.setBackground(newColor);
                
                // Determine text color based on brightness
                if((newColor.getRed() + newColor.getGreen() + newColor.getBlue()) > 382){
              	  colorButton.setForeground(Color.BLACK);
                  }
                  else{
                	  colorButton.setForeground(Color.WHITE);
                  }
            }
        });
 
        // Random Button Action
        randomButton.addActionListener(e -> {
            boolean isSelected = randomButton.isSelected();
            
            // Backlight is turned off whether random mode is being switched on or off.
            controller.setBacklightMode(false);
            controller.setRandomColorMode(isSelected); // Sync with controller
            modesButton.setBackground(BUTTON_BASE_COLOR);
            effectsButton.setBackground(BUTTON_BASE_COLOR);
            colorButton.setBackground(BUTTON_BASE_COLOR);
                               
            // setValue fires the slider's change listener, which already calls setBrightness(25)
            // and may re-run the chord or scale search. The explicit call below repeats it. The
            // same pairing appears in every mode and effect handler.
            brightnessSlider.setValue(25); // Set slider visually
            controller.setBrightness(25);

            if (isSelected) {
                randomButton.setBackground(BUTTON_BASE_COLOR.darker());
     
            } else {
                randomButton.setBackground(BUTTON_BASE_COLOR); 
            }
        });
        
        // Inverse Button Action
        inverseButton.addActionListener(e -> {
            boolean isSelected = inverseButton.isSelected();
            controller.setInverseMode(isSelected);
            // The inverse mode setting is saved on every toggle, unlike random mode, which is not
            // persisted here.
            saveInverseModePreference(isSelected);
            
            // Update inverse button color
            if (isSelected) {
                inverseButton.setBackground(BUTTON_BASE_COLOR.darker());
            } else {
                inverseButton.setBackground(BUTTON_BASE_COLOR);
            }
        });

        // Each mode darkens only the Modes button and resets the others. The watermelon handler
        // does not reset velocityButton, while the other mode handlers do.
        watermelonMode.addActionListener(e -> {
            controller.setMode("WATERMELON"); // No inverse argument
            modesButton.setBackground(BUTTON_BASE_COLOR.darker());
            
            // Reset other controls
            randomButton.setSelected(false);
            randomButton.setBackground(BUTTON_BASE_COLOR);
            effectsButton.setBackground(BUTTON_BASE_COLOR);
            colorButton.setBackground(BUTTON_BASE_COLOR);
            
            brightnessSlider.setValue(25);
            controller.setBrightness(25);
        });

        lemonMode.addActionListener(e -> {
            controller.setMode("LEMON"); // No inverse argument
            modesButton.setBackground(BUTTON_BASE_COLOR.darker());
            
            // Reset other controls
            randomButton.setSelected(false);
            randomButton.setBackground(BUTTON_BASE_COLOR);
            colorButton.setBackground(BUTTON_BASE_COLOR);
            effectsButton.setBackground(BUTTON_BASE_COLOR);
            // velocityButton is only recoloured here and is never added to a panel in this method.
            velocityButton.setBackground(BUTTON_BASE_COLOR);
            
            brightnessSlider.setValue(25);
            controller.setBrightness(25);
        });

        skyMode.addActionListener(e -> {
            controller.setMode("SKY"); // No inverse argument
            modesButton.setBackground(BUTTON_BASE_COLOR.darker());
            
            // Reset other controls
            randomButton.setSelected(false);
            randomButton.setBackground(BUTTON_BASE_COLOR);
            effectsButton.setBackground(BUTTON_BASE_COLOR);
            colorButton.setBackground(BUTTON_BASE_COLOR);
            velocityButton.setBackground(BUTTON_BASE_COLOR);
            
            brightnessSlider.setValue(25);
            controller.setBrightness(25);
        });

        sunflowerMode.addActionListener(e -> {
            controller.setMode("SUNFLOWER"); // No inverse argument
            modesButton.setBackground(BUTTON_BASE_COLOR.darker());
            
            // Reset other controls
            randomButton.setSelected(false);
            randomButton.setBackground(BUTTON_BASE_COLOR);
            colorButton.setBackground(BUTTON_BASE_COLOR);
            effectsButton.setBackground(BUTTON_BASE_COLOR);
            velocityButton.setBackground(BUTTON_BASE_COLOR);
            
            brightnessSlider.setValue(25);
            controller.setBrightness(25);
        });

        indiaMode.addActionListener(e -> {
            controller.setMode("INDIA"); // No inverse argument
            modesButton.setBackground(BUTTON_BASE_COLOR.darker());
            
            // Reset other controls
            randomButton.setSelected(false);
            randomButton.setBackground(BUTTON_BASE_COLOR);
            colorButton.setBackground(BUTTON_BASE_COLOR);
            effectsButton.setBackground(BUTTON_BASE_COLOR);
            velocityButton.setBackground(BUTTON_BASE_COLOR);
            
            brightnessSlider.setValue(25);
            controller.setBrightness(25);
        });
        
        //-----------------------------Effects---------------------------
        nuclearEffect.addActionListener(e -> {
            // Effects go through the same setMode path as color modes. The Effects and Modes
            // buttons swap which one is darkened.
            controller.setMode("NUCLEAR");
            effectsButton.setBackground(BUTTON_BASE_COLOR.darker());
            
            // Reset other buttons
            modesButton.setBackground(BUTTON_BASE_COLOR);
            randomButton.setSelected(false);
            randomButton.setBackground(BUTTON_BASE_COLOR);
            colorButton.setBackground(BUTTON_BASE_COLOR);
            velocityButton.setBackground(BUTTON_BASE_COLOR);
            
            brightnessSlider.setValue(25);
            controller.setBrightness(25);
        });

        boltEffect.addActionListener(e -> {
            controller.setMode("BOLT");
            effectsButton.setBackground(BUTTON_BASE_COLOR.darker());
            
            // Reset other buttons
            modesButton.setBackground(BUTTON_BASE_COLOR);
            randomButton.setSelected(false);
            randomButton.setBackground(BUTTON_BASE_COLOR);
            colorButton.setBackground(BUTTON_BASE_COLOR);
            velocityButton.setBackground(BUTTON_BASE_COLOR);
            
            brightnessSlider.setValue(25);
            controller.setBrightness(25);
        });

        return mainPanel;
    }
}
