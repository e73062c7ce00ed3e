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

/**
 * Interfaccia grafica per il controllo della striscia LED.
 */
public class PianoLEDMain {
	
	private static PianoController controller;

    // ========== Colori ==========
	
	/**
     * Colore base di tutti i pulsanti della GUI.
     */
	private static final Color BUTTON_BASE_COLOR;

    /**
     * Colore di sfondo principale della finestra.
     */
	private static final Color BACKGROUND_COLOR;

    // ========== GUI - Componenti principali ==========
    
	/**
     * Finestra principale dell'applicazione.
     */
	private static JFrame frame;
    
	/**
     * Pulsante "Cambia Colore".
     */
	private static JButton colorButton;
    
	/**
     * Pulsante per la modalità casuale.
     */
	private static JToggleButton randomButton;
    
    /**
     * Pulsante che apre il menu delle animazioni.
     */
    private static JToggleButton velocityButton;
    
    /** Pulsante "Modes". */
    private static JButton modesButton;
    
    /** Pulsante per effetti speciali. */
    private static JButton effectsButton;
    
    /** Colori per la funzione "Sunshine" personalizzabili dall'utente. */
    private static JButton sunshineColor1, sunshineColor2;
    
    /** Item di menu: modalità Rainbow. */
    private static JMenuItem rainbowMode;
    
    /** Slider luminosità. */
    private static JSlider brightnessSlider;
    
    // ScaleMode
    
    /** Menu a tendina tonalità*/
    private static JComboBox<String> keyComboBox;
    
    /** Menu a tendina scala musicale */
    private static JComboBox<String> scaleComboBox;
    
    /** Menu a tendina "Animations" / menuitem dentro */
    private static JPopupMenu animationMenu;
    private static JMenuItem rainMode;
    private static JMenuItem cometMode;
    private static JMenuItem tetrisMode;
    private static JMenuItem auroraMode;
    private static JMenuItem fireMode;
    private static JMenuItem starwarsMode;
    private static JMenuItem heartbeatMode;
    private static JMenuItem coralMode;
    
    /** Contenitore controlli animazioni (visibile in base all'animazione selezionata)*/
    private static JPanel animationControlsContainer;
    
    /** Contenitore controlli scale */
    private static JPanel scaleControlsContainer;

    /** Switch per attivare la modalità scale */
    private static JCheckBox scaleModeSwitch;
	
    /** Contenitore controlli ScaleMode */
    private static JPanel scaleModeControlsContainer;

    private static JComboBox<String> animationComboBox;
    
    private static JPanel createAnimationsPanel() {
        JPanel animationsPanel = new JPanel(new BorderLayout());
        animationsPanel.setBackground(new Color(40, 44, 52));
        
        // Panel superiore con selezioni animazioni
        JPanel topPanel = new JPanel();
        topPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 10, 20));
        topPanel.setOpaque(false);
        
        // Label "Animation:"
        JLabel animationLabel = new JLabel("Animation:");
        animationLabel.setForeground(Color.WHITE);
        animationLabel.setFont(new Font("Segoe UI", Font.BOLD, 14));
        topPanel.add(animationLabel);
        
        // ComboBox per le animazioni
        String[] animations = {"Rainbow", "Tetris", "Sunshine", "Rain", "Comet", 
        		               "Aurora", "Fire", "Star Wars", "Heart Beat", "Coral",
        		               "Color Wipe", "Supernova", "Glass Fade", "Radar"};
        JComboBox<String> animationComboBox = new JComboBox<>(animations);
        animationComboBox.setBackground(BUTTON_BASE_COLOR);
        animationComboBox.setForeground(Color.WHITE);
        animationComboBox.setPreferredSize(new Dimension(130, 30));
        PianoLEDMain.animationComboBox = animationComboBox;
        topPanel.add(animationComboBox);
        
        // Renderer personalizzato per il placeholder
	    animationComboBox.setRenderer(new DefaultListCellRenderer() {
		// The renderer is a Serializable subclass, so it carries its own serialVersionUID.
		private static final long serialVersionUID = 6L;

		@Override
	    public Component getListCellRendererComponent(JList<?> list, Object value, int index, 
	                                                boolean isSelected, boolean cellHasFocus) {
	        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
	                // value is null only when nothing is selected (index -1). Every real entry is
	                // a non-null String and is drawn in plain font, undoing the italic left over
	                // from the placeholder.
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
	    // With no selected index the renderer receives null for the closed combo, so it draws the
	    // italic "Select animation" placeholder; the placeholder is never a real item.
	    animationComboBox.setSelectedIndex(-1);
   
        JButton stopAnimationButton = new JButton("×");
        stopAnimationButton.setBackground(new Color(220, 53, 69)); // rosso
        stopAnimationButton.setForeground(Color.WHITE);
        stopAnimationButton.setFont(new Font("Segoe UI", Font.BOLD, 16));
        stopAnimationButton.setPreferredSize(new Dimension(30, 30));
        stopAnimationButton.setFocusPainted(true);
        stopAnimationButton.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        topPanel.add(stopAnimationButton);
        
        // Spazio tra controlli e contenitore controlli animazioni
		topPanel.add(Box.createHorizontalStrut(10));
		
        animationsPanel.add(topPanel, BorderLayout.NORTH);
        
        // Listener per selezione animazione
        animationComboBox.addActionListener(e -> {
            String selectedAnimation = (String) animationComboBox.getSelectedItem();
            // The string check never matches, because the placeholder is drawn by the renderer and
            // is never an item. Null (index -1, set at startup or by the stop button) goes to the
            // else branch.
            if (selectedAnimation != null && !selectedAnimation.equals("Select animation")) {
                // Nascondi i controlli prima di cambiare animazione
            	animationControlsContainer.setVisible(false);
            	// Mostra i controlli specifici per l'animazione selezionata
                switch(selectedAnimation) {
                    case "Sunshine": showAnimationControls("SUNSHINE");
                                     // The Sunshine colours are read from the two colour buttons'
                                     // backgrounds, so those buttons must already hold the user's
                                     // chosen colours. They are sent before setMode so the
                                     // animation starts with them.
                                     controller.setSunshineColor1(sunshineColor1.getBackground());
                                     controller.setSunshineColor2(sunshineColor2.getBackground());
                                     controller.setMode("SUNSHINE");
                    				 // Every animation resets brightness to 25. The slider is
                    				 // moved first so the GUI agrees with the value sent to the
                    				 // controller on the next line.
                    				 brightnessSlider.setValue(25);
                                     controller.setBrightness(25);
                    				 break;
                    case "Rainbow":  showAnimationControls("RAINBOW");
                                     controller.setMode("RAINBOW");
                	                 brightnessSlider.setValue(25);
                                     controller.setBrightness(25);
                                     break;
                    case "Tetris":   showAnimationControls("TETRIS");
                                     controller.setMode("TETRIS");
                                     brightnessSlider.setValue(25);
                                     controller.setBrightness(25);
                                     break;
                    case "Rain":     showAnimationControls("RAIN");
                                     controller.setMode("RAIN");
                                     brightnessSlider.setValue(25);
                                     controller.setBrightness(25);
                                     break;
                    case "Comet":    showAnimationControls("COMET");
                                     controller.setMode("COMET");
                                     brightnessSlider.setValue(25);
                                     controller.setBrightness(25);
                                     break;
                    case "Aurora":   showAnimationControls("AURORA");
                                     controller.setMode("AURORA");
                                     brightnessSlider.setValue(25);
                                     controller.setBrightness(25);
                                     break;
                    case "Fire":   	 showAnimationControls("FIRE");
                                     controller.setMode("FIRE");
                                     brightnessSlider.setValue(25);
                                     controller.setBrightness(25);
                	                 break;
                    case "Star Wars":showAnimationControls("STARWARS");
                                     controller.setMode("STARWARS");
                                     brightnessSlider.setValue(25);
                                     controller.setBrightness(25);
                	                 break;
                    case "Heart Beat":showAnimationControls("HEARTBEAT");
                                     controller.setMode("HEARTBEAT");
                                     brightnessSlider.setValue(25);
                                     controller.setBrightness(25);
                	                 break;
                    case "Coral":   	 showAnimationControls("CORAL");
                                     controller.setMode("CORAL");
                                     brightnessSlider.setValue(25);
                                     controller.setBrightness(25);
            	                     break;
                    case "Color Wipe":   showAnimationControls("COLORWIPE");
                                     controller.setMode("COLORWIPE");
                                     brightnessSlider.setValue(25);
                                     controller.setBrightness(25);
        	                         break;
                    case "Supernova":	 showAnimationControls("SUPERNOVA");
                                         animationControlsContainer.setVisible(true);
                                         controller.setMode("SUPERNOVA");
                                         brightnessSlider.setValue(25);
                                         controller.setBrightness(25);
                 	    	             break;
                    case "Glass Fade":	 showAnimationControls("GLASSFADE");
                                         animationControlsContainer.setVisible(true);
                                         controller.setMode("GLASSFADE");
                                         brightnessSlider.setValue(25);
                                         controller.setBrightness(25);
                	      	             break;
                    case "Radar": 		 showAnimationControls("RADAR");
                                         controller.setMode("RADAR");
                                         brightnessSlider.setValue(25);
                                         controller.setBrightness(25);
                    	    	         break;
                    // Here no specific controls are shown, but the container is still made visible
                    // after the switch.
                    default: 		     showAnimationControls(null);
                                         // Only reached if a name is added to the animations array
                                         // without its own case. The mode name is then the
                                         // upper-case label with spaces removed, e.g. "Heart Beat"
                                         // becomes "HEARTBEAT".
                                         controller.setMode(selectedAnimation.toUpperCase().replace(" ", ""));
                }
                // Mostra il pannello dei controlli
                animationControlsContainer.setVisible(true);

                // === AGGIORNA STILE PULSANTI ===
                velocityButton.setBackground(BUTTON_BASE_COLOR.darker());
                modesButton.setBackground(BUTTON_BASE_COLOR);
                // Selecting an animation turns random mode off and leaves only the animations
                // button highlighted (darker). The other mode buttons go back to the base colour.
                randomButton.setSelected(false);  // disabilita la modalità random se attiva
                randomButton.setBackground(BUTTON_BASE_COLOR);
                colorButton.setBackground(BUTTON_BASE_COLOR);
                effectsButton.setBackground(BUTTON_BASE_COLOR);
                } else {
                // Se viene selezionato il placeholder o nulla
                showAnimationControls(null); // nasconde tutti
                animationControlsContainer.setVisible(false);
                // Null mode means no mode is active. This runs when the combo is reset to index
                // -1, including right after stopAllAnimations from the × button.
                controller.setMode(null); // disattiva modalità
            }
            
        });
        
        // Listener per il tasto "Velocity"
        velocityButton.addActionListener(e -> {
            // The popup opens just below the button, at y = button height.
            animationMenu.show(velocityButton, 0, velocityButton.getHeight());
        });
        
        // Listener per il pulsante stop (×)
        stopAnimationButton.addActionListener(e -> {
            controller.stopAllAnimations(); // ferma tutte le animazioni
            
            // Resetta anche la UI
            velocityButton.setSelected(false);
            velocityButton.setBackground(BUTTON_BASE_COLOR);

            // Resetta la selezione della combobox
            animationComboBox.setSelectedIndex(-1);
        });
        
        // The popup items repeat the combo's actions without syncing the combo. Its shown item can
        // then differ from the active mode.
        rainbowMode.addActionListener(e -> {
            controller.setMode("RAINBOW"); // Attiva la modalità rainbow
            showAnimationControls("RAINBOW");
            // revalidate and repaint make the newly shown controls card appear at once.
            animationControlsContainer.revalidate();
            animationControlsContainer.repaint();
            velocityButton.setBackground(BUTTON_BASE_COLOR.darker());   // evidenzia modalità attiva
            modesButton.setBackground(BUTTON_BASE_COLOR);
            randomButton.setSelected(false);  // disabilita la modalità random se attiva
            randomButton.setBackground(BUTTON_BASE_COLOR);
            colorButton.setBackground(BUTTON_BASE_COLOR);
            effectsButton.setBackground(BUTTON_BASE_COLOR);
            
            brightnessSlider.setValue(25);
            controller.setBrightness(25);// Aggiorna il nuovo valore
        });
        
        // Unlike Rainbow, Fire and Comet, this item does not call showAnimationControls, so the
        // previous controls stay on screen.
        tetrisMode.addActionListener(e -> {
            controller.setMode("TETRIS"); // Attiva la modalità tetris
            velocityButton.setBackground(BUTTON_BASE_COLOR.darker());  // evidenzia modalità attiva
            modesButton.setBackground(BUTTON_BASE_COLOR);
            randomButton.setSelected(false);  // disabilita la modalità random se attiva
            randomButton.setBackground(BUTTON_BASE_COLOR);
            colorButton.setBackground(BUTTON_BASE_COLOR);
            effectsButton.setBackground(BUTTON_BASE_COLOR);
            
            brightnessSlider.setValue(25);
            controller.setBrightness(25);// Aggiorna il nuovo valore
        });
        
        auroraMode.addActionListener(e -> {
            controller.setMode("AURORA"); // Attiva la modalità aurora
            velocityButton.setBackground(BUTTON_BASE_COLOR.darker());   // evidenzia modalità attiva
            modesButton.setBackground(BUTTON_BASE_COLOR);
            randomButton.setSelected(false);  // disabilita la modalità random se attiva
            randomButton.setBackground(BUTTON_BASE_COLOR);
            colorButton.setBackground(BUTTON_BASE_COLOR);
            effectsButton.setBackground(BUTTON_BASE_COLOR);
            
            brightnessSlider.setValue(25);
            controller.setBrightness(25);// Aggiorna il nuovo valore
        });
        
        fireMode.addActionListener(e -> {
            controller.setMode("FIRE"); // Attiva la modalità fire
            showAnimationControls("FIRE");
            velocityButton.setBackground(BUTTON_BASE_COLOR.darker());   // evidenzia modalità attiva
            modesButton.setBackground(BUTTON_BASE_COLOR);
            randomButton.setSelected(false);  // disabilita la modalità random se attiva
            randomButton.setBackground(BUTTON_BASE_COLOR);
            colorButton.setBackground(BUTTON_BASE_COLOR);
            effectsButton.setBackground(BUTTON_BASE_COLOR);
            
            brightnessSlider.setValue(25);
            controller.setBrightness(25);// Aggiorna il nuovo valore
        });
        
        starwarsMode.addActionListener(e -> {
            controller.setMode("STARWARS"); // Attiva la modalità star wars
            velocityButton.setBackground(BUTTON_BASE_COLOR.darker());   // evidenzia modalità attiva
            modesButton.setBackground(BUTTON_BASE_COLOR);
            randomButton.setSelected(false);  // disabilita la modalità random se attiva
            randomButton.setBackground(BUTTON_BASE_COLOR);
            colorButton.setBackground(BUTTON_BASE_COLOR);
            effectsButton.setBackground(BUTTON_BASE_COLOR);
            
            brightnessSlider.setValue(25);
            controller.setBrightness(25);// Aggiorna il nuovo valore
        });
        
        rainMode.addActionListener(e -> {
            controller.setMode("RAIN"); // Attiva la modalità rain
            velocityButton.setBackground(BUTTON_BASE_COLOR.darker());   // evidenzia modalità attiva
            modesButton.setBackground(BUTTON_BASE_COLOR);
            randomButton.setSelected(false);  // disabilita la modalità random se attiva
            randomButton.setBackground(BUTTON_BASE_COLOR);
            colorButton.setBackground(BUTTON_BASE_COLOR);
            effectsButton.setBackground(BUTTON_BASE_COLOR);
            
            brightnessSlider.setValue(25);
            controller.setBrightness(25);// Aggiorna il nuovo valore
        });
        
        cometMode.addActionListener(e -> {
            // Imposta i parametri iniziali della cometa
            controller.setStarColor(new Color(255, 255, 255));   // Bianco
            controller.setCometColor(new Color(0, 191, 255));    // Blu chiaro
            // Brightness is set to 25 here and again below, after the slider is moved.
            controller.setBrightness(25);                        // Luminosità iniziale
            controller.setCometReverse(false);                   // Direzione normale
            controller.setMode("COMET");                         // Attiva modalità Comet
            showAnimationControls("COMET");                      // Mostra controlli specifici
            velocityButton.setBackground(BUTTON_BASE_COLOR.darker());   // evidenzia modalità attiva
            modesButton.setBackground(BUTTON_BASE_COLOR);
            randomButton.setSelected(false);  // disabilita la modalità random se attiva
            randomButton.setBackground(BUTTON_BASE_COLOR);
            colorButton.setBackground(BUTTON_BASE_COLOR);
            effectsButton.setBackground(BUTTON_BASE_COLOR);
            
            brightnessSlider.setValue(25);
            controller.setBrightness(25);// Aggiorna il nuovo valore
        });
        
        heartbeatMode.addActionListener(e -> {
            controller.setMode("HEARTBEAT"); // Attiva la modalità heartbeat
            velocityButton.setBackground(BUTTON_BASE_COLOR.darker());   // evidenzia modalità attiva
            modesButton.setBackground(BUTTON_BASE_COLOR);
            randomButton.setSelected(false);  // disabilita la modalità random se attiva
            randomButton.setBackground(BUTTON_BASE_COLOR);
            colorButton.setBackground(BUTTON_BASE_COLOR);
            effectsButton.setBackground(BUTTON_BASE_COLOR);
            
            brightnessSlider.setValue(25);
            controller.setBrightness(25);// Aggiorna il nuovo valore
        });
        
        coralMode.addActionListener(e -> {
            controller.setMode("CORAL"); // Attiva la modalità coral
            velocityButton.setBackground(BUTTON_BASE_COLOR.darker());   // evidenzia modalità attiva
            modesButton.setBackground(BUTTON_BASE_COLOR);
            randomButton.setSelected(false);  // disabilita la modalità random se attiva
            randomButton.setBackground(BUTTON_BASE_COLOR);
            colorButton.setBackground(BUTTON_BASE_COLOR);
            effectsButton.setBackground(BUTTON_BASE_COLOR);
            
            brightnessSlider.setValue(25);
            controller.setBrightness(25);// Aggiorna il nuovo valore
        });
        
        // Aggiungi il pannello superiore al panel principale
        animationsPanel.add(topPanel, BorderLayout.NORTH);
        
        return animationsPanel;
    }

    /**
     * Applica una variazione di luminosità a un colore utilizzando il modello HSB.
     *
     * @param baseColor Colore base da modificare.
     * @param brightness Fattore di luminosità da applicare.
     * @return Nuovo colore con intensità modificata.
     */
    private static Color applyBrightness(Color baseColor, float brightness) {
        // Passing null makes RGBtoHSB allocate a new 3-element array.
        float[] hsb = Color.RGBtoHSB(baseColor.getRed(), baseColor.getGreen(), baseColor.getBlue(), null);
        return Color.getHSBColor(hsb[0], hsb[1], hsb[2] * brightness);
    }
    
    // Pannello della modalità "Scale"
    private static JPanel createScalePanel() {
        JPanel scalePanel = new JPanel(new BorderLayout());
        scalePanel.setBackground(BACKGROUND_COLOR);
        
        // Contenitore principale
        JPanel mainContainer = new JPanel();
        mainContainer.setLayout(new BoxLayout(mainContainer, BoxLayout.Y_AXIS));
        mainContainer.setBackground(BACKGROUND_COLOR);
        mainContainer.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
        
        // Pannello per lo switch
	    JPanel modeTogglePanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
	    modeTogglePanel.setBackground(BACKGROUND_COLOR);
	    modeTogglePanel.setAlignmentX(0.5f);
	     
	    JLabel scaleModeLabel = new JLabel("Scale Mode:");
	    scaleModeLabel.setForeground(Color.WHITE);
	    scaleModeLabel.setFont(new Font("Segoe UI", Font.BOLD, 16));
	     
	    JCheckBox scaleModeSwitch = new JCheckBox();
	    scaleModeSwitch.setBackground(BACKGROUND_COLOR);
	    scaleModeSwitch.setFocusPainted(false);
	    PianoLEDMain.scaleModeSwitch = scaleModeSwitch;
	     
	    modeTogglePanel.add(scaleModeLabel);
	    modeTogglePanel.add(scaleModeSwitch);
	    mainContainer.add(modeTogglePanel);
	    mainContainer.add(Box.createVerticalStrut(10));
	    
	    // Pannello contenitore per i controlli che apparirà dopo lo switch
	    JPanel controlsContainer = new JPanel();
	    controlsContainer.setLayout(new BoxLayout(controlsContainer, BoxLayout.Y_AXIS));
	    controlsContainer.setBackground(BACKGROUND_COLOR);
	    controlsContainer.setVisible(false); // Inizialmente nascosto
	    scaleModeControlsContainer = controlsContainer;
	     
	    // Panel superiore con selezioni Key / Scale
	    JPanel topPanel = new JPanel();
	    topPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 10, 20));
	    topPanel.setOpaque(false);
       
	    // Label "Key:"
	    JLabel keyLabel = new JLabel("Key:");
	    keyLabel.setForeground(Color.WHITE);
	    keyLabel.setFont(new Font("Segoe UI", Font.BOLD, 14));
	     
	    // ComboBox per le Key
	    
	    keyComboBox.removeAllItems(); // sicurezza
	    // There are twelve pitch classes in chromatic order from C. Enharmonic pairs share one
	    // entry, e.g. "C#/Db". The exact text is what gets passed to findScale.
	    String[] keys = {"C", "C#/Db", "D", "D#/Eb", "E", "F", "F#/Gb", "G", "G#/Ab", "A", "A#/Bb", "B"};
	    for (String key : keys) {
	        keyComboBox.addItem(key);
	    }
	    keyComboBox.setBackground(BUTTON_BASE_COLOR);
	    keyComboBox.setForeground(Color.WHITE);
	    keyComboBox.setPreferredSize(new Dimension(100, 30));
	    
        // Label "Scale:"
	    JLabel scaleLabel = new JLabel("Scale:");
	    scaleLabel.setForeground(Color.WHITE);
	    scaleLabel.setFont(new Font("Segoe UI", Font.BOLD, 14));
     
	    // ComboBox per le scale
	    scaleComboBox.setBackground(BUTTON_BASE_COLOR);
	    scaleComboBox.setForeground(Color.WHITE);
	    scaleComboBox.setPreferredSize(new Dimension(230, 30));
     
     // Aggiungi tutto al pannello superiore
     topPanel.add(keyLabel);
     topPanel.add(keyComboBox);
     topPanel.add(scaleLabel);
     topPanel.add(scaleComboBox);
     
     // Aggiungi il pannello superiore al contenitore dei controlli
     controlsContainer.add(topPanel);
     
     // Aggiungi il contenitore dei controlli al contenitore principale
     mainContainer.add(controlsContainer);
     
     // Aggiungi il contenitore principale al panel della scala
     scalePanel.add(mainContainer, BorderLayout.NORTH);
     
     // ✅ IMPOSTA PRIMA I VALORI DI DEFAULT (senza attivare i listener ancora)
     // Importante: fare questo PRIMA di aggiungere i listener per evitare 
     // che vengano eseguiti più volte durante l'impostazione iniziale
     keyComboBox.setSelectedItem("C");
     // The defaults are set before any listener is attached, so this setup does not run
     // activateScale. If "Major" is not among the items, the selection stays as it was.
     scaleComboBox.setSelectedItem("Major");
     
     // Attivazione della scala selezionata (key + scala)
     Runnable activateScale = () -> {
    		 String selectedKey = (String)keyComboBox.getSelectedItem();
	         String selectedScale = (String)scaleComboBox.getSelectedItem();
	         // A null key or scale does nothing. It only happens when one combo has no selection.
	         if (selectedKey != null && selectedScale != null) {
	        	System.out.println("DEBUG: activateScale called - key=" + selectedKey + ", scale=" + selectedScale + ", switch enabled=" + scaleModeSwitch.isSelected());
	            // The scale is always computed and the find flag set, even when the switch is off.
	            // Only the GUI update below depends on the switch.
	            controller.findScale(selectedKey, selectedScale);
	            controller.setfindScalebuttonPressed(true);
	            
	            if (scaleModeSwitch.isSelected()) {
	            scaleControlsContainer.setVisible(true);

	            //reset dei colori dei bottoni principali
                effectsButton.setBackground(BUTTON_BASE_COLOR);
                randomButton.setBackground(BUTTON_BASE_COLOR);
                modesButton.setBackground(BUTTON_BASE_COLOR);
                colorButton.setBackground(BUTTON_BASE_COLOR);
                
	            // mostra la card SCALE
	            CardLayout cardLayout = (CardLayout) scaleControlsContainer.getLayout();
	            cardLayout.show(scaleControlsContainer, "SCALE");
	            // The frame is revalidated as a whole because showing the card can change the size
	            // of the outer layout.
	            frame.revalidate();
	            frame.repaint();
	            }
	         }
    	 };
    	 
        // Listener per le key e scale - QUESTO È QUESTO CHE PARTE QUANDO SELEZIONI QUALSIASI KEY O SCALA
        keyComboBox.addActionListener(e -> activateScale.run());
        // Each combo change re-runs the activation with the current pair, so changing either the
        // key or the scale recomputes the scale.
        scaleComboBox.addActionListener(e -> activateScale.run());
        
        scaleModeSwitch.addActionListener(e -> {
            boolean isEnabled = scaleModeSwitch.isSelected();
            if (isEnabled) {
                controlsContainer.setVisible(true);
                // Turning the switch on fills in missing selections before activating. Setting an
                // item fires the combo's listener, so activateScale can run twice when a default
                // is filled in.
                if (keyComboBox.getSelectedItem() == null || keyComboBox.getSelectedIndex() < 0) {
                    keyComboBox.setSelectedItem("C");
                }
                if (scaleComboBox.getSelectedItem() == null || scaleComboBox.getSelectedIndex() < 0) {
                    scaleComboBox.setSelectedItem("Major");
                }
                // Attiva lo stato se c'è selezione
                activateScale.run();
            } else {
                controlsContainer.setVisible(false);
                // Turning the switch off clears the scale in the controller and resets the flag
                // set by activateScale. It also hides both the scale controls and the card
                // container.
                controller.clearScaleFindingMode();
                controller.setfindScalebuttonPressed(false);
                scaleControlsContainer.setVisible(false);
            }
            // The container's visibility changes here, so the layout must be recalculated for the
            // panel to resize.
            scalePanel.revalidate();
            scalePanel.repaint();
        });
 	return scalePanel;
	}

}
