/*
 * Checks the preferences dialog over a tessdata folder under prefs/share that holds two one-byte
 * language packs, opened three times through handlePreferences. OK must store the chosen language,
 * Cancel must leave the stored one alone, and a prefix with no tessdata folder must give an empty
 * list. The stored language is removed first so that the first opening starts from the default.
 * Whatever tessdata.prefix held before the test is put back at the end.
 */
package calbevex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;

/**
 * Opens the dialog the way the Mac application menu does, over a tessdata folder with two
 * language packs.
 */
public class OCRPreferencesDialogTest {
    
    static OCRPreferencesDialog open(){
        new PDF2TXT().handlePreferences(null);
        return (OCRPreferencesDialog)PDF2TXTTest.showing(OCRPreferencesDialog.class);
    }
    
    @Test
    public void keepsTheChosenLanguage() throws Exception {
        File tessdata = new File("prefs/share/tessdata");
        tessdata.mkdirs();
        for ( String language : new String[]{"eng", "fra"} ){
            Files.write(new File(tessdata, language+".traineddata").toPath(), new byte[]{1});
        }
        String prefix = System.getProperty("tessdata.prefix");
        Preferences prefs = Preferences.userNodeForPackage(PDF2TXT.class);
        prefs.remove("language");
        try {
            // The trailing slash matches the form the start gives the property; File drops it when
            // the dialog appends tessdata.
            System.setProperty("tessdata.prefix", tessdata.getParent()+"/");
            OCRPreferencesDialog d = open();
            assertEquals(2, d.languages.getItemCount());
            d.languages.setSelectedItem("fra");
            d.okButton.doClick();
            assertFalse(d.isShowing());
            assertEquals("fra", prefs.get("language", null));
            
            d = open();
            assertEquals("fra", d.languages.getSelectedItem());
            d.languages.setSelectedItem("eng");
            d.cancelButton.doClick();
            assertFalse(d.isShowing());
            assertEquals("fra", prefs.get("language", null));
            
            System.setProperty("tessdata.prefix", "missing/");
            d = open();
            assertEquals(0, d.languages.getItemCount());
            d.dispose();
        } finally {
            if ( prefix != null ) System.setProperty("tessdata.prefix", prefix);
        }
    }
    
}
