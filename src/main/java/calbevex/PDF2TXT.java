/*
 * Runs a desktop front end that takes PDFs or images (by open dialog, paste, drag-and-drop or a
 * Mac open-file event) and hands them to an encrypted Python script run by Jython. With "compile"
 * and a path, main instead reads that script's text, encrypts it into a serialized JFile and
 * writes it to out.ser in the working directory, then exits. Every UI route ends in go with "run"
 * plus file paths: go stores those paths as the shared static files array, then on a new thread
 * reads out.ser back, decrypts it and executes it. Static state shared across these paths includes
 * the main frame, its status label, the resource bundle and a Windows menu that lists each
 * registered frame.
 */
package calbevex;

import ca.weblite.mactools.Sandbox;
import ca.weblite.util.IOUtils;

import com.apple.eawt.Application;
import com.apple.eawt.ApplicationAdapter;
import com.apple.eawt.ApplicationEvent;
import com.twelvemonkeys.imageio.plugins.pict.PICTImageReaderSpi;
import com.twelvemonkeys.imageio.plugins.pict.PICTImageWriterSpi;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.imageio.spi.IIORegistry;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.jasypt.util.text.BasicTextEncryptor;
import org.python.util.PythonInterpreter;

/**
 * Serves both as the Mac application listener (open, quit and preferences events arrive through
 * the ApplicationAdapter overrides) and as a static holder for the UI and file-list state that the
 * handlers and the executed script share.
 */
public class PDF2TXT extends ApplicationAdapter {
    /**
     * Created lazily by getWindowsMenu; the same menu instance moves between frames' menu bars as
     * frames are activated.
     */
    private static JMenu windowsMenu;
    /**
     * Maps each registered frame to its menu item so title changes, activation and removal can
     * find the item again.
     */
    private static Map<JFrame,JMenuItem> windowsMenuIndex;
    
    static {
        // Registering ImageIO providers
		IIORegistry registry = IIORegistry.getDefaultInstance();
		// Registering the PICT reader and writer lets ImageIO.read decode PICT data, which
		// getImageFromClipboard relies on when the clipboard offers image/x-pict bytes.
		registry.registerServiceProvider(new PICTImageReaderSpi());
		registry.registerServiceProvider(new PICTImageWriterSpi());
		
		// inSandbox is set to true only when the native mactools library loads; if loading fails
		// the error is printed and the flag keeps its default false.
		try {
		    System.loadLibrary("mactools");
		    inSandbox = true;
		} catch ( UnsatisfiedLinkError err ){
		    err.printStackTrace(System.err);
		    System.err.println("Failed to load mactools so sandbox functions are flying blind...");
		}
        
    }
    
    /**
     * Starts empty and is replaced by each go call with its full argument array, so index 0 holds
     * the mode word and the paths start at index 1.
     */
    static String[] files = new String[0];
    
    public static String[] getFiles(){
        return files;
    }
    
    /**
     * Created on first use by getWindows; addWindow and removeWindow keep it in step with the menu
     * index.
     */
    private static List<JFrame> windows;
    public static List<JFrame> getWindows(){
        if ( windows == null ){
            windows = new ArrayList<JFrame>();
        }
        return windows;
    }
    
    /**
     * Registers a frame in the window list and the Windows menu and attaches listeners that keep
     * its menu item's text, check state and presence current. The main frame is registered this
     * way right after it gets its menu bar, which windowActivated needs.
     */
    public static void addWindow(final JFrame f){
        getWindows().add(f);
        
        final JCheckBoxMenuItem mi = new JCheckBoxMenuItem(new AbstractAction(){

            public void actionPerformed(ActionEvent ae) {
                f.toFront();
            }
            
        });
        
        mi.setText(f.getTitle());
        // The shortcut key is the first character of the current window count: the first window
        // gets menu-shortcut+1, the second +2, and a tenth window also gets +1 because only the
        // leading digit of "10" is taken.
        mi.setAccelerator(KeyStroke.getKeyStroke((""+windows.size()).charAt(0), Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        getWindowsMenu().add(mi);
        getWindowsMenuIndex().put(f, mi);
        
        // Keeps the menu item text equal to the frame title whenever the frame's title property
        // changes.
        f.addPropertyChangeListener(new PropertyChangeListener(){

            public void propertyChange(PropertyChangeEvent pce) {
                if ( "title".equals(pce.getPropertyName()) ){
                    JMenuItem mi = getWindowsMenuIndex().get(f);
                    mi.setText((String)pce.getNewValue());
                }
            }
            
        });
        
        
        f.addWindowListener(new WindowListener(){

            public void windowOpened(WindowEvent we) {
            
            }

            public void windowClosing(WindowEvent we) {
            
            }

            // Closing a frame drops it from the list, the menu and the index through removeWindow.
            public void windowClosed(WindowEvent we) {
                removeWindow(f);
               
            }

            public void windowIconified(WindowEvent we) {
            
            }

            public void windowDeiconified(WindowEvent we) {
            
            }

            // Adding the shared menu to the activated frame's menu bar moves it there, since a
            // Swing component has only one parent; this requires the frame to already have a
            // JMenuBar.
            public void windowActivated(WindowEvent we) {
                f.getJMenuBar().add(getWindowsMenu());
                JCheckBoxMenuItem mi = (JCheckBoxMenuItem)getWindowsMenuIndex().get(f);
                mi.setState(true);
            }

            // Unchecks the item so only the active frame's entry shows a check mark.
            public void windowDeactivated(WindowEvent we) {
                JCheckBoxMenuItem mi = (JCheckBoxMenuItem)getWindowsMenuIndex().get(f);
                mi.setState(false);
            }
            
        });
        
        getWindowsMenu().invalidate();
        
    }
    
    
    /**
     * Undoes addWindow in the same three stores; the menu removal must read the index before the
     * index entry is removed.
     */
    public static void removeWindow(JFrame f){
        getWindows().remove(f);
        getWindowsMenu().remove(getWindowsMenuIndex().get(f));
        getWindowsMenuIndex().remove(f);
        
        getWindowsMenu().invalidate();
    }
    
    /**
     * The menu title comes from the WINDOWS_MENU key, so the resource bundle must contain that key
     * before any window is added.
     */
    public static JMenu getWindowsMenu(){
        if ( windowsMenu == null ){
            windowsMenu = new JMenu(getResources().getString("WINDOWS_MENU"));
        }
        return windowsMenu;
    }
    /**
     * Lazily created like the window list, so callers never see null.
     */
    private static Map<JFrame,JMenuItem> getWindowsMenuIndex(){
        if ( windowsMenuIndex == null ){
            windowsMenuIndex = new HashMap<JFrame,JMenuItem>();
        }
        return windowsMenuIndex;
    }
    
    public static void setFiles(String[] f){
        files = f;
    }
    
    /**
     * Text for the status label before it exists; handleOpenFile can set it before the UI is
     * built, and the UI builder falls back to DROP_HERE only when it is still null or empty.
     */
    public static String defaultLabelStr = "";
    public static JFrame frame = null;
    public static JLabel label = null;
    public static ResourceBundle resources = null;
    
    /**
     * Loads the calbevex.PDF2TXT bundle once and caches it for every later string lookup.
     */
    public static ResourceBundle getResources(){
        if ( resources == null ){
            resources = ResourceBundle.getBundle("calbevex.PDF2TXT");
        }
        
        return resources;
    }
    
    /**
     * Applies the string as a MessageFormat pattern and fills the numbered placeholders from args;
     * for example "Reading {0}" with ["a.pdf"] gives "Reading a.pdf".
     */
    public static String format(String str, String[] args){
        MessageFormat formatter = new MessageFormat("");
        formatter.applyPattern(str);
        return formatter.format(args);
    }
    
    /**
     * A file opened from the Finder may arrive before the Swing UI is built, when label is still
     * null, so the status text is stored for the label to pick up when it is created.
     */
    public void handleOpenFile(ApplicationEvent e) {
		// handle a double click of a user file
		
		if ( label == null ){
			defaultLabelStr = getResources().getString("READING_PDF");
		} else {
			label.setText(getResources().getString("READING_PDF"));
		}
		
		// Routes the opened file through the same "run" path as the menu, paste and drop actions.
		go(new String[]{"run", e.getFilename()});
	}
	
    public void handleQuit(ApplicationEvent e) {
    	// file quit menu selected
        System.exit(0);
    }
    
    /**
     * Opens the preferences dialog over the main frame, which is null if the UI has not been built
     * yet.
     */
    public void handlePreferences(ApplicationEvent e){
        OCRPreferencesDialog d = new OCRPreferencesDialog(frame, false);
        d.setVisible(true);
        
    }
    
    /**
     * Holds a script's text in encrypted form; contents is the only instance field, so serializing
     * a JFile stores only the ciphertext, while the static password is not serialized and must
     * match when reading back.
     */
    protected static class JFile implements Serializable {
        
        static String password = "CHANGE_ME_PASSWORD";
        
        String contents;
        /**
         * Encrypts at construction, so the plain text is never kept in the object.
         */
        protected JFile(String contents){
            BasicTextEncryptor enc = new BasicTextEncryptor();
            enc.setPassword(password);
            
            this.contents = enc.encrypt(contents);
        }
        
        /**
         * Decrypts with a new encryptor set to the same static password; a different password at
         * read time makes decryption fail.
         */
        protected String getContents(){
            BasicTextEncryptor dec = new BasicTextEncryptor();
            dec.setPassword(password);
            
            return dec.decrypt(contents);
        }
    }
    
    /**
     * Reads the whole file as text in the platform default encoding, line by line.
     */
    public static String getContents(File aFile) {
        StringBuilder contents = new StringBuilder();

        //declared here only to make visible to finally clause
        BufferedReader input = null;
        try {
            //use buffering, reading one line at a time
            //FileReader always assumes default encoding is OK!
            input = new BufferedReader(new FileReader(aFile));
            String line = null; //not declared within while loop
            /*
             * readLine is a bit quirky : it returns the content of a line
             * MINUS the newline. it returns null only for the END of the
             * stream. it returns an empty String if two newlines appear in
             * a row.
             */
            while ((line = input.readLine()) != null) {
                contents.append(line);
                // Each line gets the platform separator appended, so the result always ends with a
                // separator when the file is non-empty, even if the file itself had none at the
                // end.
                contents.append(System.getProperty("line.separator"));
            }
        } catch (IOException ex) {
            // On a read error the stack trace is printed and whatever was read so far is still
            // returned, possibly an empty string, so callers cannot tell a failed read from an
            // empty file.
            ex.printStackTrace();
        } finally {
            try {
                if (input != null) {
                    //flush and close both "input" and its underlying FileReader
                    input.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return contents.toString();
    }
    
    /**
     * Returns the per-app support folder: the sandbox's support path when mactools is loaded,
     * otherwise home/Library/Application Support, with the application name appended. With no
     * app.name property this gives home/Library/Application Support/PDF OCR X Builder.
     */
    public static File getApplicationSupportDirectory(){
        // Returns null on Windows; setupTessData and main check the OS before using the result, so
        // they never dereference it there.
        if ( System.getProperty("os.name").toLowerCase().indexOf("win") >= 0 ){
            return null;
        }
        
        File appSupport = null;
        
        try {
            // Creating or querying the Sandbox needs the native library, so an
            // UnsatisfiedLinkError here leaves appSupport null and triggers the home-directory
            // fallback below.
            Sandbox s = new Sandbox();
            appSupport = new File(s.getApplicationSupportPath());
        } catch ( UnsatisfiedLinkError err ){
            System.err.println("Mactools is not loaded so we cannot find the application support directory.");
        }
        
        String name = getApplicationName();
        if ( name == null ){
            name = "PDF OCR X Builder";
        }
        
        if ( appSupport == null ){
            // Fall back to ~/Library/Application Support
            File home = new File(System.getProperty("user.home"));
            File lib = new File(home, "Library");
            appSupport = new File(lib, "Application Support");
        }
        
        return new File(appSupport,name);
        
    }
    
    /**
     * Copies the bundled Tesseract share folder into the application support directory so OCR data
     * lives at a known path; main sets tessdata.prefix to that location right after this returns.
     */
    public static void setupTessData() throws IOException {
        // Setup tessdata directory for Tesseract to look in
        
        if ( System.getProperty("os.name").toLowerCase().indexOf("win") >= 0 ){
            // Skipped on Windows.
            return;
        }
        
        
        File supportDir = getApplicationSupportDirectory();
	// Creating the folder only when it is missing means an existing folder is reused and its
	// contents are then copied over.
	if ( !supportDir.exists() ){
		// mkdirs creates any missing parents too. Failure throws an unchecked exception, which
		// main's IOException handler does not catch.
		boolean result = supportDir.mkdirs();
		if ( !result ){
			throw new RuntimeException("Failed to create application support directory: "+supportDir);
		}
	}
	
	// The source is resolved against the process working directory, so the app must be started
	// from the folder that contains tesseract-ocr.
	File source = new File(new File("tesseract-ocr").getCanonicalFile(), "share");
	File dest = new File(supportDir, "share");
	
	IOUtils.copyFolder(source, dest, 2);
            
        
    }
    
    
    /**
     * Returns the app.name system property with underscores turned into spaces, for example
     * "PDF_OCR_X" becomes "PDF OCR X", or null when the property is unset.
     */
    public static String getApplicationName(){
        String p = System.getProperty("app.name");
        if ( p == null ) return null;
        
        return p.replace("_", " ");
    }
    
    /**
     * Startup order: OS-specific setup (log redirect or tessdata), the PowerPC check, compile
     * mode, Mac application listener registration, and finally building the UI on the event
     * dispatch thread.
     */
    public static void main(String[] args) {
    
    	// On Windows, stdout and stderr are redirected to calbevex.log in the user's home folder;
    	// FileOutputStream truncates it, so each launch starts a fresh log.
    	if ( System.getProperty("os.name").toLowerCase().indexOf("win") >= 0 ){
  
                // Send all output to a file
                File logFile = new File(System.getProperty("user.home"), "calbevex.log");
                try {
                    logFile.createNewFile();
                } catch ( IOException ex ){
                    ex.printStackTrace(System.err);
                }
                PrintStream ps = null;
                
                try {
                    ps = new PrintStream(new FileOutputStream(logFile));
                    System.setErr(ps);
                    System.setOut(ps);
                } catch (FileNotFoundException ex) {
                    Logger.getLogger(PDF2TXT.class.getName()).log(Level.SEVERE, null, ex);
                }
                
    	} else {
            // Make sure we have a tessdata directory so tesseract knows where to find the data.
            try {
                setupTessData();
                // The prefix is set only if setupTessData returned normally; an IOException skips
                // this line, and a RuntimeException from the mkdirs check escapes main.
                System.getProperties().setProperty("tessdata.prefix", getApplicationSupportDirectory()+"/share/");
            } catch ( IOException ioe ){
                System.err.println("Did not setup tessdata directory: "+ioe.getMessage());
            }
        }
    	
        String arch = System.getProperty("os.arch").toLowerCase();
        // Compares the lower-cased os.arch value exactly with "ppc"; on a match the app shows a
        // message and exits before building any UI.
        if ( "ppc".equals(arch) ){
            // We're on PowerPC.  App won't work.
            JOptionPane.showMessageDialog(new JFrame(), getResources().getString("REQUIRES_INTEL"));
            System.exit(0);
        }
        
        
        
        
        // Compile mode needs exactly two arguments; go then writes out.ser synchronously and the
        // process exits before any UI or Mac listener is set up.
        if ( args.length == 2 && "compile".equals(args[0]) ){
            // Just compiling
            go(args);
            System.exit(0);
        }
        
        
        
        // Not compiling... run as standalone app.
        
        try {
        	// Constructing the Apple Application object fails off macOS; the RuntimeException is
        	// swallowed so other platforms continue without the Mac event handlers.
        	Application app = new Application();
        	app.addApplicationListener(new PDF2TXT());
            app.setEnabledPreferencesMenu(true);
        } catch ( RuntimeException ex ){
            // Not on Mac... do nothing.
        }
        
        // Create and set up the window.
        
        javax.swing.SwingUtilities.invokeLater(new Runnable() {
                
            

            // Builds the main frame, its File and Edit menus, the status label and the drop
            // target; it runs on the event dispatch thread because it touches Swing components.
            public void run() {
                frame = new JFrame("PDF OCR X");
                frame.setIconImage(new ImageIcon(getClass().getResource("resources/calbevex-icon_32x32x32.png")).getImage());
            
                frame.setJMenuBar(new JMenuBar());
                // Registered before the File and Edit menus are added, so the Windows menu is the
                // first menu in the bar until activation re-adds it at the end.
                addWindow(frame);
                
                JMenu fileMenu = new JMenu(getResources().getString("FILE_MENU"));
                openAction = new AbstractAction(){
                    
                    public void actionPerformed(ActionEvent e){
                        // The flag blocks a second open dialog while one is showing; setVisible on
                        // a LOAD FileDialog blocks until the user closes it, after which the flag
                        // is cleared.
                        if ( fileDialogOpen ) return;
                        fileDialogOpen = true;
                        FileDialog d = new FileDialog(frame, getResources().getString("SELECT_PDF_OR_IMAGE"),FileDialog.LOAD);
                        // Filters by extension, case-insensitive, to PDF and the image types the
                        // app reads; some platforms' native dialogs ignore filename filters.
                        d.setFilenameFilter(new FilenameFilter(){

                            public boolean accept(File dir, String name) {
                                String lcname = name.toLowerCase();
                                return lcname.endsWith(".pdf") ||
                                        lcname.endsWith(".png") ||
                                        lcname.endsWith(".tif") ||
                                        lcname.endsWith(".tiff") ||
                                        lcname.endsWith(".gif") ||
                                        lcname.endsWith(".jpg") ||
                                        lcname.endsWith(".jpeg") ||
                                        lcname.endsWith(".pct") ||
                                        lcname.endsWith(".pict") ||
                                        lcname.endsWith(".psd") ||
                                        lcname.endsWith(".bmp");
                            }
                        });
                        d.setVisible(true);
                
                        String file = d.getFile();
                        if ( file != null ){
                            label.setText(getResources().getString("READING_PDF"));
                            // The path is built from the dialog's folder and file name and
                            // captured as final so the deferred runnable can use it.
                            final String path = new File(d.getDirectory(), file).getAbsolutePath();
                            
                            // go is deferred to a later event so the READING_PDF label text can
                            // repaint first; go itself starts a worker thread for "run".
                            javax.swing.SwingUtilities.invokeLater(new Runnable(){
                                public void run(){
                            
                                    go(new String[]{"run", path});
                                }
                            });
                        }
                        fileDialogOpen = false;
                        
                    }
                
                };
                openAction.putValue(AbstractAction.NAME, getResources().getString("OPEN_MENU"));
                openAction.putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_O, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
                fileMenu.add(openAction);
                fileMenu.addSeparator();
                
                // Lets the user pick a .traineddata file and passes its path to go in "run" mode,
                // with the path joined by a literal slash.
                installLanguagePackAction = new AbstractAction(){
                    
                    public void actionPerformed(ActionEvent e){
                        FileDialog d = new FileDialog(frame, getResources().getString("SELECT_LANGUAGE_DATA_FILE"),FileDialog.LOAD);
                        d.setFilenameFilter(new FilenameFilter(){

                            public boolean accept(File dir, String name) {
                                String lcname = name.toLowerCase();
                                return lcname.endsWith(".traineddata");
                            }
                        });
                        d.setVisible(true);
                
                        String file = d.getFile();
                        if ( file != null ){
                            label.setText(getResources().getString("READING_PDF"));
                            final String path = d.getDirectory()+"/"+file;
                            
                            javax.swing.SwingUtilities.invokeLater(new Runnable(){
                                public void run(){
                            
                                    go(new String[]{"run", path});
                                }
                            });
                        }
                        
                        
                    }
                    
                };
                installLanguagePackAction.putValue(AbstractAction.NAME, getResources().getString("INSTALL_LANGUAGE_PACK_MENU"));
                fileMenu.add(installLanguagePackAction);
                
                // On Windows there is no Mac application menu, so preferences are offered as a
                // File menu item instead of through handlePreferences.
                if ( System.getProperty("os.name").toLowerCase().indexOf("win") >= 0 ){
                    prefsAction = new AbstractAction(){

                        public void actionPerformed(ActionEvent e) {
                            
                            javax.swing.SwingUtilities.invokeLater(new Runnable(){
                                public void run(){
                                    OCRPreferencesDialog d = new OCRPreferencesDialog(frame, false);
                                    d.setVisible(true);
                
                                }
                            });
                        }
                        
                    };
                    prefsAction.putValue(AbstractAction.NAME, getResources().getString("PREFERENCES_MENU"));
                    fileMenu.addSeparator();
                    fileMenu.add(prefsAction);
                }
                frame.getJMenuBar().add(fileMenu);
                
                
                // Add edit menu with paste action
                JMenu editMenu = new JMenu(getResources().getString("EDIT_MENU"));
                // Paste first tries a file list on the clipboard and, failing that, an image; an
                // image is saved to a temporary PNG so both cases reach go as "run" plus file
                // paths.
                pasteAction = new AbstractAction(){

                    public void actionPerformed(ActionEvent e) {
                        
                        javax.swing.SwingUtilities.invokeLater(new Runnable(){
                            
                            public void run () {
                                label.setText(getResources().getString("READING_PDF"));
                                Toolkit tk = Toolkit.getDefaultToolkit();
                                Clipboard c = tk.getSystemClipboard();
                                Transferable data = c.getContents(null);
                                if ( data != null ){

                                    // A file list is handled first and the return skips the image
                                    // branch; if reading the list fails, the error is logged and
                                    // the image branch is tried instead.
                                    if ( data.isDataFlavorSupported(DataFlavor.javaFileListFlavor) ){
                                        // Files
                                        try {
                                            List<File> list = (List<File>)data.getTransferData(DataFlavor.javaFileListFlavor);

                                            // Slot 0 holds the mode word, so the array is one
                                            // longer than the file list: two copied files give
                                            // {"run", path1, path2}.
                                            String[] files = new String[list.size()+1];
                                            files[0] = "run";
                                            Iterator<File> it = list.iterator();
                                            int i=1;
                                            while ( it.hasNext() ){
                                                files[i++] = it.next().getAbsolutePath();
                                            }

                                            javax.swing.SwingUtilities.invokeLater(new Runnable(){
                                                public void run() {

                                                   go(files);
                                                }
                                            });
                                            return;

                                        } catch ( UnsupportedFlavorException ex ){
                                            Logger.getLogger(PDF2TXT.class.getName()).log(Level.SEVERE, null, ex);
                                        } catch ( IOException ex ){
                                            Logger.getLogger(PDF2TXT.class.getName()).log(Level.SEVERE, null, ex);
                                        }
                                    }
                                }
                                // Reached when the clipboard is empty, holds no file list, or the
                                // file list could not be read.
                                Image img = getImageFromClipboard();
                                if ( img == null ){
                                    label.setText(getResources().getString("DROP_HERE"));
                                    JOptionPane.showMessageDialog(frame, getResources().getString("CLIPBOARD_DID_NOT_CONTAIN_VALID_IMAGE"));
                                } else {
                                    // The pasted image is redrawn into an RGB BufferedImage
                                    // because ImageIO.write needs a RenderedImage, and the PNG
                                    // written from it is what go receives.
                                    BufferedImage bim = new BufferedImage(img.getWidth(frame), img.getHeight(frame), BufferedImage.TYPE_INT_RGB);
                                    bim.getGraphics().drawImage(img, 0, 0, frame);
                                    try {
                                        // The temporary file name starts with calbevex-tmp and
                                        // ends in .png so its type is recognizable from the
                                        // extension.
                                        File tmp = File.createTempFile("calbevex-tmp", ".png");
                                        ImageIO.write(bim, "png", tmp);
                                        final String[] files = new String[]{"run", tmp.getAbsolutePath()};
                                        // Here go runs on a plain thread rather than a later Swing
                                        // event; go then starts its own worker thread for the
                                        // script.
                                        Thread t = new Thread(new Runnable(){
                                            public void run() {

                                               go(files);
                                            }
                                        });
                                        t.start();
                                        
                                    } catch ( IOException ex ){
                                        label.setText(getResources().getString("DROP_HERE"));
                                        JOptionPane.showMessageDialog(frame, getResources().getString("FAILED_TO_PROCESS_IMAGE"));
                                    }
                                }
                            }
                            
                            
                        });
                        
                        
                    }
                    
                    // Returns the clipboard image from the standard image flavor or, when only
                    // PICT data is offered, by decoding the PICT bytes through ImageIO; returns
                    // null when neither is available or reading fails.
                    public Image getImageFromClipboard() {
                        System.err.println("About to check clip board.");
                        
                        Transferable transferable = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);   
                        
                        if ( transferable == null ) return null;
                        
                        DataFlavor pictFlavor = DataFlavor.imageFlavor;
                        
                        try {
                            // If this flavor cannot be built, pictFlavor keeps imageFlavor, and
                            // the else-if below then repeats the first check.
                            pictFlavor = new DataFlavor("image/x-pict");
                        } catch ( Exception e ){
                            e.printStackTrace(System.err);
                        }
                        DataFlavor flavor = null; 

                        // The standard image flavor is preferred; the PICT flavor is used only
                        // when no standard image is offered.
                        if ( transferable.isDataFlavorSupported(DataFlavor.imageFlavor) ){
                            flavor = DataFlavor.imageFlavor; 
                        } else if (transferable.isDataFlavorSupported(pictFlavor) ){
                            flavor = pictFlavor;
                        }
                        if(flavor != null) { 
                            try {   
                                Object data = transferable.getTransferData(flavor); 
                                if ( data instanceof Image ){
                                    return (Image) data;
                                }
                                
                                // A flavor whose data is neither an Image nor an InputStream
                                // yields null.
                                if ( !(data instanceof InputStream) ) return null;
                                InputStream is = (InputStream)data;
                                
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                // PICT files on disk start with a 512-byte header that the PICT
                                // reader skips, so 512 zero bytes are written ahead of the raw
                                // clipboard data to give the stream that file layout.
                                byte[] header = new byte[512]; // 512 bytes header 
                                byte[] buf = new byte[4096]; 
                                int retval = 0; 
                                int size = 0; 
                                // prepend an empty 512 byte header 
                                baos.write(header, 0, header.length); 
                                // Read in rest of stream 
                                while((retval = is.read(buf, 0, buf.length)) > 0) { 
                                    baos.write(buf, 0, retval); 
                                } 
                                baos.close(); 
                                size = baos.size(); 
                                // The size always includes the 512-byte header, so this check is
                                // met only by an empty output stream.
                                if(size <= 0) return null; 
                                byte[] imgBytes = baos.toByteArray();
                                // Returns null when no registered reader recognizes the bytes,
                                // which the paste action reports as an invalid clipboard image.
                                return ImageIO.read(new ByteArrayInputStream(imgBytes));
                            
                            } catch ( UnsupportedFlavorException e ) { 
                                e.printStackTrace();
                                return null;
                            } catch ( IOException e ) { 
                                e.printStackTrace();
                                return null;
                            }
                        } else {
                            return null;
                        } 
                        
                    }
                    
                };
                pasteAction.setEnabled(true);
                pasteAction.putValue(AbstractAction.NAME, getResources().getString("MENU_PASTE"));
                pasteAction.putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
                editMenu.add(pasteAction);
                frame.getJMenuBar().add(editMenu);
                
                // Keeps any READING_PDF text set earlier by handleOpenFile; otherwise the label
                // starts with the drop prompt.
                if ( defaultLabelStr == null || "".equals(defaultLabelStr) ) defaultLabelStr = getResources().getString("DROP_HERE");
                
                label = new JLabel(defaultLabelStr, new ImageIcon(PDF2TXT.class.getResource("go-down.png")), SwingConstants.CENTER);
                label.setFont(new Font("Arial", Font.ITALIC, 14));
                label.setPreferredSize(new Dimension(400,100));
                label.setForeground(Color.gray);
                
                
                frame.getContentPane().add(label);
                frame.getContentPane().setBackground(Color.white);
                
                // Closing the main frame ends the process, while other registered frames only
                // remove themselves from the Windows menu.
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                frame.setSize(new Dimension(400, 150));
                frame.setLocationRelativeTo(null);
                frame.setVisible(true);
                
                // Make this frame able to accept drops.
                new DropTarget(frame.getContentPane(), new DropTargetListener(){

                    // Any drag that offers at least one flavor is accepted and the pane is
                    // highlighted gray; the flavor is only checked for real on drop.
                    public void dragEnter(DropTargetDragEvent dtde) {
                        Transferable data = dtde.getTransferable();
                        DataFlavor[] flavors = data.getTransferDataFlavors();
                    
                        if(flavors.length > 0) {
                            dtde.acceptDrag(dtde.getDropAction());
                            label.setForeground(Color.white);
                            frame.getContentPane().setBackground(Color.gray);
                            
                        }
                        else {
                            dtde.rejectDrag();
                        }
                            
                    }

                    public void dragOver(DropTargetDragEvent dtde) {}

                    public void dropActionChanged(DropTargetDragEvent dtde) {}

                    // Restores the idle colors when the drag leaves without dropping; drop
                    // restores them the same way at its end.
                    public void dragExit(DropTargetEvent dte) {
                         label.setForeground(Color.gray);
                         frame.getContentPane().setBackground(Color.white);
                    }

                    // Accepts the drop before reading it, builds {"run", path...} from a file list
                    // and runs go on a new thread; any exception, including the unsupported-flavor
                    // case, reports failure and resets the label.
                    public void drop(DropTargetDropEvent dtde) {
                        int action = dtde.getDropAction();
                        dtde.acceptDrop(action);
                        try {
                            label.setText(getResources().getString("LOADING"));
                            Transferable data = dtde.getTransferable();
                        
                            if ( data.isDataFlavorSupported(DataFlavor.javaFileListFlavor) ){
                                List<File> list = (List<File>)data.getTransferData(DataFlavor.javaFileListFlavor);
                                
                                // Same layout as paste: the mode word first, then each dropped
                                // file's absolute path.
                                final String[] files = new String[list.size()+1];
                                files[0] = "run";
                                Iterator<File> it = list.iterator();
                                int i=1;
                                while ( it.hasNext() ){
                                    files[i++] = it.next().getAbsolutePath();
                                }
                                Thread t = new Thread(new Runnable(){
                                    public void run() {
                                    
                                       go(files);
                                    }
                                });
                                t.start();
                                
                            } else {
                                // Throws for unsupported drops, which reports an invalid file below.
                                List<File> list = (List<File>)data.getTransferData(DataFlavor.javaFileListFlavor);
                                
                            }
                            // Signals success once the worker thread is started, not when
                            // processing finishes.
                            dtde.dropComplete(true);
                        } catch ( Exception ex ){
                            dtde.dropComplete(false);
                            label.setText(getResources().getString("DROP_HERE"));
                            JOptionPane.showMessageDialog(null, getResources().getString("NOT_VALID_FILE"));
                        }
                        // Runs after both success and failure so the pane always returns to white
                        // with a gray label.
                        label.setForeground(Color.gray);
                        frame.getContentPane().setBackground(Color.white);
                        
                    }
                    
                });
                
            }
        });
        
        
        
        
        
    }
    
    /**
     * Set only by the static initializer when mactools loads.
     */
    public static boolean inSandbox;
    public static boolean fileDialogOpen = false;
    
    /**
     * Created inside the UI builder and kept static so other code can reach and enable or disable
     * them.
     */
    public static Action pasteAction, openAction, prefsAction, installLanguagePackAction;
    
    /**
     * Stores args as the shared file list, then either writes the encrypted script (compile) or
     * runs it (run); any other first argument does nothing after the store.
     */
    public static void go(String[] args) {
    	System.out.println("Current file encoding "+System.getProperty("file.encoding"));
    	setFiles(args);
        // Compile mode encrypts the text of the file in args[1] and serializes it; the output name
        // out.ser is relative to the working directory, the same place run mode reads from.
        if ( args[0].equals("compile")){
            String  contents = PDF2TXT.getContents(new File(args[1]));
            
            JFile f = new JFile(contents);
            
            String filename = "out.ser";
      
            //Now serialize the Object
            
            FileOutputStream fos = null;
            ObjectOutputStream oos = null;
            
            try{
      
                fos = new FileOutputStream(filename);
                oos = new ObjectOutputStream(fos);
                // Closing the object stream also closes the underlying file stream and flushes the
                // serialized JFile to disk.
                oos.writeObject(f);
                oos.close();
            }catch(IOException ioe){
                ioe.printStackTrace();
            }
            
            
            
            
        } else if ( args[0].equals("run") ){
            // Run mode does its work on a new thread so the Swing event thread is not blocked
            // while the script executes.
            Thread t = new Thread(new Runnable(){ 
                  
                  public void run() {
                  	System.out.println("LC_CTYPE environment var "+System.getenv("LC_CTYPE"));
	    
                      // A new Jython interpreter is created for each run, so no Python state
                      // carries over between files.
                      PythonInterpreter py = new PythonInterpreter();
                     
                      InputStream fis = null;
                      ObjectInputStream ois = null;

                      JFile f = null;

                      try{

                          // Opens out.ser from the working directory through a file URL; if
                          // reading or deserializing fails, f stays null.
                          fis = new File("out.ser").toURI().toURL().openStream();
                          ois = new ObjectInputStream(fis);
                          f = (JFile) ois.readObject();
                          ois.close();
                      }catch(Exception ioe){
                          ioe.printStackTrace();
                      }
                      
                      try {
                          // A null f throws here as well, so a missing or unreadable out.ser and
                          // any script error both end in the stack trace and System.exit(0).
                          py.exec(f.getContents()); 
                      } catch ( Exception ex ){
                          ex.printStackTrace();
                          System.exit(0);
                      }
                  
                  }
            
        });
            t.start();
        }
    }
    
}
