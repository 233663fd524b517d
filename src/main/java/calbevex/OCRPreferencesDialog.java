package calbevex;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Lets the user choose the OCR language among the language packs (.traineddata files) of the
 * tessdata folder. OK keeps the choice in the preferences node of the calbevex package under
 * the key "language", where a script can read it; Cancel keeps nothing.
 */
public class OCRPreferencesDialog extends JDialog {
    
    JComboBox<String> languages = new JComboBox<String>();
    JButton okButton, cancelButton;
    
    public OCRPreferencesDialog(Frame parent, boolean modal){
        super(parent, PDF2TXT.getResources().getString("PREFERENCES_TITLE"), modal);
        
        // main sets tessdata.prefix; where it is unset (on Windows) the folder that
        // setupTessData copies from is used.
        String prefix = System.getProperty("tessdata.prefix");
        File share = prefix == null ? new File("tesseract-ocr", "share") : new File(prefix);
        String[] names = new File(share, "tessdata").list(new FilenameFilter(){

            public boolean accept(File dir, String name) {
                return name.endsWith(".traineddata");
            }
        });
        if ( names != null ){
            Arrays.sort(names);
            for ( String name : names ){
                languages.addItem(name.substring(0, name.length()-".traineddata".length()));
            }
        }
        
        final Preferences prefs = Preferences.userNodeForPackage(PDF2TXT.class);
        // A kept language that is no longer installed leaves the first one selected.
        languages.setSelectedItem(prefs.get("language", "eng"));
        
        okButton = new JButton(new AbstractAction(PDF2TXT.getResources().getString("OK_BUTTON")){

            public void actionPerformed(ActionEvent e) {
                if ( languages.getSelectedItem() != null ){
                    prefs.put("language", (String)languages.getSelectedItem());
                }
                dispose();
            }
        });
        cancelButton = new JButton(new AbstractAction(PDF2TXT.getResources().getString("CANCEL_BUTTON")){

            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        
        JPanel languagePanel = new JPanel();
        languagePanel.add(new JLabel(PDF2TXT.getResources().getString("OCR_LANGUAGE")));
        languagePanel.add(languages);
        JPanel buttons = new JPanel();
        buttons.add(cancelButton);
        buttons.add(okButton);
        getContentPane().add(languagePanel, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(okButton);
        pack();
        setLocationRelativeTo(parent);
    }
    
}
