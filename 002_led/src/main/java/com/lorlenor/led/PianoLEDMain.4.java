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

/**
 * Builds the LED controller window. All widgets and the controller are static, so this class holds
 * one window's state for the whole process.
 */
public class PianoLEDMain {
    
    private static PianoController controller;
    private static final Color BUTTON_BASE_COLOR;
    private static JFrame frame;			
    private static JButton colorButton;
    private static JToggleButton randomButton;
    private static JToggleButton inverseButton;						     
    private static JToggleButton velocityButton;		
    private static JButton modesButton;				
    private static JButton effectsButton;			
    private static JMenuItem watermelonMode;			  
    private static JMenuItem lemonMode;				
    private static JMenuItem skyMode;						
    private static JMenuItem sunflowerMode;	
    private static JMenuItem indiaMode;	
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
    /**
     * Fills in the main panel and wires its listeners. The controller, the buttons, the menu
     * items, the brightness slider and its label must already exist before this runs, because they
     * are used here and not created here.
     */
    private static JPanel createMainPanel() {
        // Main panel with border layout
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBackground(new Color(40, 44, 52));
        
        // Strip selection panel
        
        strip1Button = new JRadioButton("Strip 1");
                strip1Button.setToolTipText("Select this if you have pixels with large gap");
        strip2Button = new JRadioButton("Strip 2");
                strip2Button.setToolTipText("Select this if you have pixels with small gap");
        
        strip1Button.setForeground(Color.WHITE);
        strip2Button.setForeground(Color.WHITE);
        strip1Button.setBackground(new Color(40, 44, 52));
        strip2Button.setBackground(new Color(40, 44, 52));
        
  
	 // Any saved value other than 1, including an unknown one, selects Strip 2.
	 int savedStrip = loadStripPreference();
	    if(savedStrip == 1) {
		strip1Button.setSelected(true);
	    } else {
		strip2Button.setSelected(true);
	    }
	    
        // The group makes the two strip buttons mutually exclusive. It is built after the saved
        // selection is applied, and that is fine because only one button was selected.
        stripGroup = new ButtonGroup();
        stripGroup.add(strip1Button);
        stripGroup.add(strip2Button);
        
        
 
	JPanel stripPanel = new JPanel();
	stripPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 10, 20));
	stripPanel.setOpaque(false);
        stripPanel.add(strip1Button); 
        stripPanel.add(strip2Button);
        
        // Each strip choice is sent to the controller and saved, so the next start restores it.
        strip1Button.addActionListener(e -> {
            controller.setActiveStrip(1);
            saveStripPreference(1);
        });
        strip2Button.addActionListener(e -> {
            controller.setActiveStrip(2);
            saveStripPreference(2);
        });

        // setSelected does not fire action listeners, so the restored strip must be pushed to the
        // controller by hand here.
        controller.setActiveStrip(savedStrip);
        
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
 
	// A saved size other than 61 or 76 falls back to 88 in the radio buttons. The raw saved value
	// is still what is passed to the controller and the note lists further down.
	int savedKeyboardSize = loadKeyboardSizePreference();
	    if (savedKeyboardSize == 61) {
		keys61Radio.setSelected(true);
	    } else if (savedKeyboardSize == 76) {
		keys76Radio.setSelected(true);
	    } else {
		keys88Radio.setSelected(true); 
	    }
		
	keySelectionPanel.add(keys61Radio);
	keySelectionPanel.add(keys76Radio); 
	keySelectionPanel.add(keys88Radio);
	
	keys61Radio.setForeground(Color.WHITE);
	keys76Radio.setForeground(Color.WHITE);
	keys88Radio.setForeground(Color.WHITE);
	keys61Radio.setOpaque(false);
	keys76Radio.setOpaque(false);
	keys88Radio.setOpaque(false);
  
   
	// A size change updates the controller, saves the preference and refreshes every note list, so
	// the choosers only offer notes the keyboard has.
	keys61Radio.addActionListener(e -> {
	    controller.setKeyboardSize(61);
	    saveKeyboardSizePreference(61);
	    updateNoteListsInAllPanels(61);
	});
	keys76Radio.addActionListener(e -> {
	    controller.setKeyboardSize(76);
	    saveKeyboardSizePreference(76);
	    updateNoteListsInAllPanels(76);
	});
	keys88Radio.addActionListener(e -> {
	    controller.setKeyboardSize(88);
	    saveKeyboardSizePreference(88);
	    updateNoteListsInAllPanels(88);
	});	
  
    // Applies the restored size at startup for the same reason as the strip: a preselected radio
    // button sends no event.
    controller.setKeyboardSize(savedKeyboardSize);
    updateNoteListsInAllPanels(savedKeyboardSize);
        
        // Control panel with vertical layout
        JPanel controlPanel = new JPanel();
	controlPanel.setOpaque(false);
        controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.Y_AXIS));
        
        controlPanel.add(stripPanel);
        controlPanel.add(Box.createVerticalStrut(-90));
        controlPanel.add(keySelectionPanel);
        controlPanel.add(Box.createVerticalStrut(-50));
        
 
        JPanel topRowPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 5));
		
  	 // The order items are added here is the order they show in the popup.
  	 JPopupMenu modesMenu = new JPopupMenu();	       
		  modesMenu.add(lemonMode);
		  modesMenu.add(watermelonMode);
		  modesMenu.add(skyMode);					
		  modesMenu.add(sunflowerMode);	
		 modesMenu.add(indiaMode);	
				 
		 JPopupMenu effectsMenu = new JPopupMenu();
		 effectsMenu.add(nuclearEffect);
		 effectsMenu.add(boltEffect);
		
		 // Opens the popup just below the button, with the y offset set to the button's height.
		 modesButton.addActionListener(e -> {
		    modesMenu.show(modesButton, 0, modesButton.getHeight());
		});

		effectsButton.addActionListener(e -> {
		    effectsMenu.show(effectsButton, 0, effectsButton.getHeight());
		});			
        topRowPanel.setOpaque(false);
        topRowPanel.add(colorButton);	        
        topRowPanel.add(randomButton);	
		topRowPanel.add(inverseButton);
        
	 JPanel bottomRowPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 5));
	 bottomRowPanel.setOpaque(false);
	 bottomRowPanel.add(modesButton);	
	 bottomRowPanel.add(effectsButton);
	 
	 JPanel brightnessPanel = new JPanel();
	 brightnessPanel.setOpaque(false);
	 brightnessPanel.setLayout(new BorderLayout(5, 5));
	 brightnessPanel.setBorder(BorderFactory.createEmptyBorder(0, 20, 10, 20));
	 brightnessPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
	 brightnessPanel.setMaximumSize(new Dimension(200, 10));
		
	 brightnessLabel.setForeground(Color.WHITE);
	 brightnessLabel.setFont(new Font("Segoe UI", Font.BOLD, 14));
	 brightnessSlider.setOpaque(false);
	 brightnessSlider.setForeground(Color.WHITE);
	 brightnessPanel.add(brightnessLabel, BorderLayout.NORTH);
	 brightnessPanel.add(brightnessSlider, BorderLayout.CENTER);
		
	 brightnessSlider.addChangeListener(e -> {
	    int sliderValue = brightnessSlider.getValue();
	    // The label shows twice the slider value. A slider value of 25 reads "Brightness: 50%".
	    int displayValue = sliderValue * 2; 
	    brightnessLabel.setText("Brightness: " + displayValue + "%");
	    controller.setBrightness(sliderValue);
	    // A backlight keeps its color in the controller, so it is set again to show the new
	    // brightness at once.
	    if (controller.isBacklightMode() || controller.getCurrentBacklightColor() != null) {    
	       Color currentColor = controller.getCurrentBacklightColor();
	       if (currentColor != null) {
		 controller.setBacklight(currentColor); 
	       }
	    }
	    // The chord or scale is redrawn only once the drag ends, not on every tick while the knob
	    // moves.
	    if (!brightnessSlider.getValueIsAdjusting()) {   
	       // Redraw the shown chord or scale with the new brightness
		if (controller.isChordFindMode()) {
		    
		    String selectedRoot = (String) rootComboBox.getSelectedItem();
		    String selectedChord = (String) chordComboBox.getSelectedItem();
		    // Nothing is redrawn if either combo box has no selection.
		    if (selectedRoot != null && selectedChord != null) {
			controller.findChord(selectedRoot, selectedChord, true);
		    }
		   
		} else if (controller.isfindScalebuttonPressed()) {
		    String currentKey = (String) keyComboBox.getSelectedItem();
		    String currentScale = (String) scaleComboBox.getSelectedItem();
		    if (currentKey != null && currentScale != null) {
			controller.findScale(currentKey, currentScale, true); 	  		      
		    }
		}
	    }
	});
		
		controlPanel.add(topRowPanel);
		controlPanel.add(Box.createVerticalStrut(-50));
		controlPanel.add(brightnessPanel);
		controlPanel.add(Box.createVerticalStrut(5));
		controlPanel.add(bottomRowPanel);
		controlPanel.add(Box.createVerticalStrut(-40));
		
        // Add to main panel
        mainPanel.add(controlPanel, BorderLayout.CENTER);

         colorButton.addActionListener(e -> {
            // Random, backlight and the mode and effect highlights are cleared before the dialog
            // opens. They stay cleared even if the user then cancels.
            randomButton.setSelected(false);
			
				randomButton.setBackground(BUTTON_BASE_COLOR);
				effectsButton.setBackground(BUTTON_BASE_COLOR);
				controller.setRandomColorMode(false);
				controller.setBacklightMode(false);
				modesButton.setBackground(BUTTON_BASE_COLOR); 
				 
            // showDialog returns null on cancel. In that case the LED color and the button color
            // stay as they were.
            Color newColor = JColorChooser.showDialog(frame, "Choose LED Color", Color.BLUE);
            if (newColor != null) {
				controller.setColor(newColor);
				colorButton.setBackground(newColor);
			   
                // Dark text on bright colors, light text on dark ones
                if (newColor.getRed() + newColor.getGreen() + newColor.getBlue() > 382) {
				colorButton.setForeground(Color.BLACK);
                } else {
				colorButton.setForeground(Color.WHITE);
                }
            }
        });
	 
        randomButton.addActionListener(e -> {
           boolean isSelected = randomButton.isSelected();
		   
		 // Random color and backlight exclude each other, so backlight is switched off whenever
		 // random is toggled either way.
		 controller.setBacklightMode(false);
           controller.setRandomColorMode(isSelected);
		   modesButton.setBackground(BUTTON_BASE_COLOR);
		  effectsButton.setBackground(BUTTON_BASE_COLOR);
		  colorButton.setBackground(BUTTON_BASE_COLOR);
		       // setValue fires the slider's change listener, which already sends brightness 25 to
		       // the controller and sets the label to 50%. The following call sends the same value
		       // again.
		       brightnessSlider.setValue(25); 
			controller.setBrightness(25); 
		   
			if (isSelected) {			 			
				// A darker background marks a toggle or menu as active. The base color marks it as
				// off.
				randomButton.setBackground(BUTTON_BASE_COLOR.darker());		    			    			    
				
			} else {
				  randomButton.setBackground(BUTTON_BASE_COLOR);	    
			}
           
        });
		
		
		// Inverse mode is independent of the other modes, so nothing else is reset here.
		inverseButton.addActionListener(e -> {
           boolean isSelected = inverseButton.isSelected();
           controller.setInverseMode(isSelected);
		   
			if (isSelected) {			 			
				inverseButton.setBackground(BUTTON_BASE_COLOR.darker());			    			    			    
				
			} else {
				  inverseButton.setBackground(BUTTON_BASE_COLOR);	    
			}
           
        });
       		
			
			// Choosing a mode highlights the Modes button, turns random off, clears the color and
			// effect highlights, and resets brightness to 25.
			watermelonMode.addActionListener(e -> {
			    controller.setMode("WATERMELON");
				modesButton.setBackground(BUTTON_BASE_COLOR.darker());
				randomButton.setSelected(false);
				randomButton.setBackground(BUTTON_BASE_COLOR);
				effectsButton.setBackground(BUTTON_BASE_COLOR);
				colorButton.setBackground(BUTTON_BASE_COLOR);
				brightnessSlider.setValue(25); 
				controller.setBrightness(25); 
			});
			
			lemonMode.addActionListener(e -> {
			    controller.setMode("LEMON");
				modesButton.setBackground(BUTTON_BASE_COLOR.darker());
				randomButton.setSelected(false);
				randomButton.setBackground(BUTTON_BASE_COLOR);
				colorButton.setBackground(BUTTON_BASE_COLOR);
				effectsButton.setBackground(BUTTON_BASE_COLOR);
				velocityButton.setBackground(BUTTON_BASE_COLOR);
				brightnessSlider.setValue(25); 
			    controller.setBrightness(25); 
			});
				
			skyMode.addActionListener(e -> {
			    controller.setMode("SKY");
				modesButton.setBackground(BUTTON_BASE_COLOR.darker());
				randomButton.setSelected(false);
				randomButton.setBackground(BUTTON_BASE_COLOR);
				effectsButton.setBackground(BUTTON_BASE_COLOR);
				colorButton.setBackground(BUTTON_BASE_COLOR);
				velocityButton.setBackground(BUTTON_BASE_COLOR);	
			    brightnessSlider.setValue(25); 
			    controller.setBrightness(25); 
			});
				
			sunflowerMode.addActionListener(e -> {
			    controller.setMode("SUNFLOWER");
				modesButton.setBackground(BUTTON_BASE_COLOR.darker());
				randomButton.setSelected(false);
				randomButton.setBackground(BUTTON_BASE_COLOR);
				colorButton.setBackground(BUTTON_BASE_COLOR);
				effectsButton.setBackground(BUTTON_BASE_COLOR);
				velocityButton.setBackground(BUTTON_BASE_COLOR);
			   brightnessSlider.setValue(25); 
			   controller.setBrightness(25); 
			});
			
			indiaMode.addActionListener(e -> {
			    controller.setMode("INDIA");
				modesButton.setBackground(BUTTON_BASE_COLOR.darker());
				randomButton.setSelected(false);
				randomButton.setBackground(BUTTON_BASE_COLOR);
				colorButton.setBackground(BUTTON_BASE_COLOR);
				effectsButton.setBackground(BUTTON_BASE_COLOR);
				velocityButton.setBackground(BUTTON_BASE_COLOR);
			   brightnessSlider.setValue(25); 
			   controller.setBrightness(25); 
			});
			
			
			// Effects go through the same setMode call as modes, so a chosen effect replaces any
			// active mode. The highlight moves from Modes to Effects to match.
			nuclearEffect.addActionListener(e -> {
			    controller.setMode("NUCLEAR");
				effectsButton.setBackground(BUTTON_BASE_COLOR.darker());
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
