/*
 * Drives the whole program inside one JVM. start() writes a one-pack tesseract-ocr folder and the
 * script, compiles the script through main, then opens the window and waits until the label exists
 * and the frame shows. The tests then hand files in by command line, file dialog, drag and drop,
 * clipboard and open-file event, and read ran.txt through ran() to see what reached the script.
 * showing() and message() poll the open windows so that modal dialogs can be answered from another
 * thread. Order(1) runs the start checks first; every test shares the one frame, label and
 * compiled out.ser.
 */
package calbevex;

import static org.junit.jupiter.api.Assertions.*;

import com.apple.eawt.OpenFileEvent;

import java.awt.Color;
import java.awt.FileDialog;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import javax.imageio.ImageIO;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Starts the program once as its users do, from the working directory target/ with the home
 * target/home, and gives it files every way it takes them. The compiled script writes the files
 * it was given to ran.txt. System.exit is trapped so that the exits can be seen.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class PDF2TXTTest {
    
    /**
     * Writing ran.tmp and then renaming it means ran.txt appears only when complete, so ran()
     * never reads half a line.
     */
    static final String SCRIPT = "import os\nfrom calbevex import PDF2TXT\n"
            + "with open('ran.tmp', 'w') as f:\n    f.write(' '.join(PDF2TXT.getFiles()))\n"
            + "os.rename('ran.tmp', 'ran.txt')\n";
    /**
     * Set by whichever thread calls exit while a test thread polls it, hence volatile; null means
     * no exit since it was last reset.
     */
    static volatile Integer exitStatus;
    
    @BeforeAll
    public static void start() throws Exception {
        // The start copies this folder into the application support share, where the first test
        // looks for eng.traineddata; the pack only has to exist, so one byte does.
        new File("tesseract-ocr/share/tessdata").mkdirs();
        Files.write(new File("tesseract-ocr/share/tessdata/eng.traineddata").toPath(), new byte[]{1});
        Files.write(new File("script.py").toPath(), SCRIPT.getBytes());
        // The empty checkPermission grants everything, so installing this manager changes nothing
        // but exits.
        System.setSecurityManager(new SecurityManager(){
            public void checkPermission(Permission p){}
            public void checkExit(int status){
                // JFrame.setDefaultCloseOperation asks too; only Runtime.exit is stopped.
                if ( Arrays.stream(new Throwable().getStackTrace()).anyMatch(e -> e.getClassName().equals("java.lang.Runtime")) ){
                    // The status is kept before throwing, because the exception unwinds the
                    // exiting thread and the status is all a test can see.
                    exitStatus = status;
                    throw new SecurityException("exit "+status);
                }
            }
        });
        // The underscore becomes a space in the program: the support folder is "Test App" and
        // getApplicationName gives "Test App".
        System.setProperty("app.name", "Test_App");
        // Compiling writes out.ser and then exits with 0, which surfaces here as the trapped
        // SecurityException.
        assertThrows(SecurityException.class, () -> PDF2TXT.main(new String[]{"compile", "script.py"}));
        assertEquals(0, exitStatus);
        // Without arguments main opens the window, which shows later, so the loop below waits for
        // it.
        PDF2TXT.main(new String[0]);
        while ( PDF2TXT.label == null || !PDF2TXT.frame.isShowing() ) Thread.sleep(100);
    }
    
    @AfterAll
    public static void stop(){
        // Lifts the trap so that the JVM can exit after the tests.
        System.setSecurityManager(null);
    }
    
    static String string(String key){
        return PDF2TXT.getResources().getString(key);
    }
    
    /** Runs the trigger and waits for the script to write the files it was given. */
    static String ran(Runnable trigger) throws Exception {
        // A stale ran.txt is deleted first so that an earlier run cannot satisfy this one.
        File ran = new File("ran.txt");
        ran.delete();
        trigger.run();
        // Waits at most 600 × 100 ms = 60 s; if the file never appears, readAllBytes throws and
        // the test fails.
        for ( int i=0; i<600 && !ran.exists(); i++ ) Thread.sleep(100);
        return new String(Files.readAllBytes(ran.toPath()));
    }
    
    /**
     * Waits for a window of the type to show, then a little more: a modal dialog hidden before
     * its caller starts to wait keeps the caller waiting.
     */
    static Window showing(Class<?> type){
        while ( true ){
            for ( Window w : Window.getWindows() ){
                if ( type.isInstance(w) && w.isShowing() ){
                    LockSupport.parkNanos(500000000L);
                    return w;
                }
            }
            LockSupport.parkNanos(100000000L);
        }
    }
    
    /** Waits for the next message dialog, closes it and gives its message. */
    static CompletableFuture<Object> message(){
        // Runs on the common pool, so the test thread stays free to trigger the dialog, which may
        // block it.
        return CompletableFuture.supplyAsync(() -> {
            JDialog d = (JDialog)showing(JDialog.class);
            d.dispose();
            // The option pane is the content pane's first component; its message is still readable
            // after dispose.
            return ((JOptionPane)d.getContentPane().getComponent(0)).getMessage();
        });
    }
    
    /**
     * Offers one flavor and returns data whatever flavor is asked for.
     */
    static Transferable transferable(final DataFlavor flavor, final Object data){
        return new Transferable(){
            public DataFlavor[] getTransferDataFlavors(){ return new DataFlavor[]{flavor}; }
            public boolean isDataFlavorSupported(DataFlavor f){ return flavor.equals(f); }
            public Object getTransferData(DataFlavor f){ return data; }
        };
    }
    
    @Test
    @Order(1)
    public void startCopiesTessdataAndOpensTheWindow() throws Exception {
        // The home is target/home, so the copied packs land under its Library/Application
        // Support/Test App/share.
        File share = new File(System.getProperty("user.home"), "Library/Application Support/Test App/share");
        assertTrue(new File(share, "tessdata/eng.traineddata").isFile());
        assertEquals(share+"/", System.getProperty("tessdata.prefix"));
        assertEquals(string("DROP_HERE"), PDF2TXT.label.getText());
        assertNotNull(PDF2TXT.label.getIcon());
        assertNotNull(PDF2TXT.frame.getIconImage());
        JMenuBar bar = PDF2TXT.frame.getJMenuBar();
        assertEquals(string("FILE_MENU"), bar.getMenu(0).getText());
        assertEquals(string("EDIT_MENU"), bar.getMenu(1).getText());
        // The main frame's title is the windows menu's first entry.
        assertEquals("PDF OCR X", PDF2TXT.getWindowsMenu().getItem(0).getText());
        
        // Without tesseract-ocr the start reports it and goes on.
        new File("tesseract-ocr").renameTo(new File("tesseract-ocr.off"));
        try {
            assertThrows(java.io.IOException.class, () -> PDF2TXT.setupTessData());
        } finally {
            new File("tesseract-ocr.off").renameTo(new File("tesseract-ocr"));
        }
    }
    
    @Test
    public void compileWritesTheScriptEncrypted() throws Exception {
        byte[] bytes = Files.readAllBytes(new File("out.ser").toPath());
        // The script text must not appear as plain bytes in out.ser.
        assertFalse(new String(bytes, "ISO-8859-1").contains("getFiles"));
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
        // out.ser holds one serialized PDF2TXT.JFile whose contents give the script back, with
        // line ends in the platform's form.
        String text = ((PDF2TXT.JFile)in.readObject()).getContents();
        assertEquals(SCRIPT.replace("\n", System.lineSeparator()), text);
    }
    
    @Test
    public void runGivesTheScriptItsFiles() throws Exception {
        // getFiles() returns every argument, "run" included, so the script writes "run a.pdf
        // b.png".
        assertEquals("run a.pdf b.png", ran(() -> PDF2TXT.go(new String[]{"run", "a.pdf", "b.png"})));
        
        // Without out.ser the run ends the process.
        exitStatus = null;
        new File("out.ser").renameTo(new File("out.off"));
        try {
            // Here go returns normally and the exit happens on another thread, so the loop polls
            // exitStatus for up to 60 s instead of expecting an exception.
            PDF2TXT.go(new String[]{"run", "a.pdf"});
            for ( int i=0; i<600 && exitStatus == null; i++ ) Thread.sleep(100);
            assertEquals(0, exitStatus);
        } finally {
            new File("out.off").renameTo(new File("out.ser"));
        }
    }
    
    @Test
    public void openAndInstallLanguagePackRunTheChosenFile() throws Exception {
        for ( final Action action : new Action[]{PDF2TXT.openAction, PDF2TXT.installLanguagePackAction} ){
            final File chosen = new File("chosen.traineddata").getAbsoluteFile();
            String ran = ran(() -> {
                // The action runs on its own thread because the modal FileDialog blocks whoever
                // opens it.
                new Thread(() -> action.actionPerformed(null)).start();
                FileDialog d = (FileDialog)showing(FileDialog.class);
                d.setDirectory(chosen.getParent());
                d.setFile(chosen.getName());
                // Hiding the dialog after setting directory and file ends its modal wait as if the
                // user had chosen that file.
                d.setVisible(false);
            });
            // substring(4) drops "run " and leaves the chosen path, which is compared canonically.
            assertEquals(chosen.getCanonicalFile(), new File(ran.substring(4)).getCanonicalFile());
            assertEquals(string("READING_PDF"), PDF2TXT.label.getText());
        }
    }
    
    @Test
    public void dropRunsTheDroppedFiles() throws Exception {
        final DropTarget target = PDF2TXT.frame.getContentPane().getDropTarget();
        final Transferable files = transferable(DataFlavor.javaFileListFlavor, Arrays.asList(new File("a.pdf"), new File("b.tif")));
        // A drag entering with a file list must grey the content pane.
        target.dragEnter(new DropTargetDragEvent(target.getDropTargetContext(), new Point(), DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY){
            public Transferable getTransferable(){ return files; }
        });
        assertEquals(Color.gray, PDF2TXT.frame.getContentPane().getBackground());
        
        String ran = ran(() -> target.drop(drop(target, files)));
        // Dropped files reach the script as absolute paths, and the pane turns white again.
        assertEquals("run "+new File("a.pdf").getAbsolutePath()+" "+new File("b.tif").getAbsolutePath(), ran);
        assertEquals(string("LOADING"), PDF2TXT.label.getText());
        assertEquals(Color.white, PDF2TXT.frame.getContentPane().getBackground());
        
        // The listener starts before the drop because dropping text brings up a modal message.
        CompletableFuture<Object> message = message();
        target.drop(drop(target, new StringSelection("text")));
        assertEquals(string("NOT_VALID_FILE"), message.get(20, TimeUnit.SECONDS));
        assertEquals(string("DROP_HERE"), PDF2TXT.label.getText());
    }
    
    static DropTargetDropEvent drop(DropTarget target, final Transferable data){
        // No real drag source exists, so the event is built with getTransferable overridden to
        // return the given data.
        return new DropTargetDropEvent(target.getDropTargetContext(), new Point(), DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY){
            public Transferable getTransferable(){ return data; }
        };
    }
    
    @Test
    public void pasteRunsFilesOrAnImage() throws Exception {
        paste(transferable(DataFlavor.javaFileListFlavor, Arrays.asList(new File("a.pdf"))));
        assertEquals("run "+new File("a.pdf").getAbsolutePath(), ran(() -> PDF2TXT.pasteAction.actionPerformed(null)));
        
        // A 7 × 5 image is pasted; the script is given a file holding it, and that file must read
        // back 7 wide.
        BufferedImage image = new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB);
        paste(transferable(DataFlavor.imageFlavor, image));
        String ran = ran(() -> PDF2TXT.pasteAction.actionPerformed(null));
        assertEquals(7, ImageIO.read(new File(ran.substring(4))).getWidth());
        
        // Clipboard PICT data comes without the 512-byte header of a PICT file.
        ByteArrayOutputStream pict = new ByteArrayOutputStream();
        assertTrue(ImageIO.write(image, "pict", pict));
        // Cutting the first 512 bytes of a PICT file gives the form the clipboard carries; the
        // file made from it must read back 5 high.
        byte[] bytes = Arrays.copyOfRange(pict.toByteArray(), 512, pict.size());
        paste(transferable(new DataFlavor("image/x-pict"), new ByteArrayInputStream(bytes)));
        ran = ran(() -> PDF2TXT.pasteAction.actionPerformed(null));
        assertEquals(5, ImageIO.read(new File(ran.substring(4))).getHeight());
        
        paste(new StringSelection("text"));
        CompletableFuture<Object> message = message();
        PDF2TXT.pasteAction.actionPerformed(null);
        assertEquals(string("CLIPBOARD_DID_NOT_CONTAIN_VALID_IMAGE"), message.get(20, TimeUnit.SECONDS));
        // The label is reset on the event thread, so an empty task is queued and awaited before
        // the label is read.
        SwingUtilities.invokeAndWait(() -> {});
        assertEquals(string("DROP_HERE"), PDF2TXT.label.getText());
    }
    
    static void paste(Transferable data){
        // Sets the system clipboard with no owner to notify.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(data, null);
    }
    
    @Test
    public void openFileEventRunsTheFile() throws Exception {
        // Built from this project's OpenFileEvent, which keeps the file name; handleOpenFile gives
        // the script "run /tmp/a.pdf".
        final OpenFileEvent event = new OpenFileEvent(this, "/tmp/a.pdf");
        assertEquals("run /tmp/a.pdf", ran(() -> new PDF2TXT().handleOpenFile(event)));
        assertEquals(string("READING_PDF"), PDF2TXT.label.getText());
    }
    
    @Test
    public void windowsMenuFollowsEachFrame() throws Exception {
        JFrame f = new JFrame("Second");
        f.setJMenuBar(new JMenuBar());
        f.pack();
        PDF2TXT.addWindow(f);
        JMenu menu = PDF2TXT.getWindowsMenu();
        // addWindow appends the frame's checkbox item last in the windows menu.
        JCheckBoxMenuItem item = (JCheckBoxMenuItem)menu.getItem(menu.getItemCount()-1);
        int count = PDF2TXT.getWindows().size();
        // The accelerator is the menu shortcut plus the digit of the window count; as the third
        // window, the frame gets shortcut-3.
        assertEquals(KeyStroke.getKeyStroke('0'+count, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), item.getAccelerator());
        
        f.setTitle("Renamed");
        assertEquals("Renamed", item.getText());
        // Activation checks the item and moves the windows menu into the active frame's menu bar;
        // deactivation unchecks it.
        f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_ACTIVATED));
        assertTrue(item.getState());
        assertSame(f.getJMenuBar(), menu.getParent());
        f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_DEACTIVATED));
        assertFalse(item.getState());
        
        f.dispose();
        // Closing is handled on the event thread, so it is awaited before the list and the menu
        // are checked.
        SwingUtilities.invokeAndWait(() -> {});
        assertEquals(count-1, PDF2TXT.getWindows().size());
        assertFalse(Arrays.asList(menu.getMenuComponents()).contains(item));
    }
    
    @Test
    public void scriptReachesTheProgram() throws Exception {
        // This script reaches the program directly: it adds a frame and sets the label to
        // format('{0} of {1}', …). getFiles()[1] is "x.pdf" because [0] is "run", so the label
        // reads "x.pdf of Test App". The empty ran.txt only signals that the script is done.
        Files.write(new File("api.py").toPath(), ("from calbevex import PDF2TXT as P\nfrom javax.swing import JFrame, JMenuBar\n"
                + "f = JFrame('Result')\nf.setJMenuBar(JMenuBar())\nP.addWindow(f)\n"
                + "P.label.setText(P.format('{0} of {1}', [P.getFiles()[1], P.getApplicationName()]))\n"
                + "open('ran.txt', 'w').close()\n").getBytes());
        // Compiling replaces out.ser; the finally block compiles script.py again so that the later
        // tests run the first script.
        PDF2TXT.go(new String[]{"compile", "api.py"});
        try {
            ran(() -> PDF2TXT.go(new String[]{"run", "x.pdf"}));
            assertEquals("x.pdf of Test App", PDF2TXT.label.getText());
            assertEquals("Result", PDF2TXT.getWindows().get(PDF2TXT.getWindows().size()-1).getTitle());
        } finally {
            PDF2TXT.go(new String[]{"compile", "script.py"});
        }
    }
    
    @Test
    public void windowsLogsAndPowerPCExits() throws Exception {
        PrintStream out = System.out, err = System.err;
        String os = System.getProperty("os.name");
        // Under a Windows os.name, main sends its output to calbevex.log in the home, so the
        // streams are restored afterwards; there is no application support directory there.
        System.setProperty("os.name", "Windows 10");
        try {
            assertThrows(SecurityException.class, () -> PDF2TXT.main(new String[]{"compile", "script.py"}));
            assertNull(PDF2TXT.getApplicationSupportDirectory());
        } finally {
            System.setOut(out);
            System.setErr(err);
            System.setProperty("os.name", os);
        }
        File log = new File(System.getProperty("user.home"), "calbevex.log");
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("Current file encoding"));
        
        String arch = System.getProperty("os.arch");
        System.setProperty("os.arch", "ppc");
        try {
            exitStatus = null;
            // The listener starts first because a ppc os.arch shows the REQUIRES_INTEL message
            // before exiting with 0.
            CompletableFuture<Object> message = message();
            assertThrows(SecurityException.class, () -> PDF2TXT.main(new String[]{"compile", "script.py"}));
            assertEquals(string("REQUIRES_INTEL"), message.get(20, TimeUnit.SECONDS));
            assertEquals(0, exitStatus);
        } finally {
            System.setProperty("os.arch", arch);
        }
    }
    
    @Test
    public void quitEndsTheProcess(){
        exitStatus = null;
        // Quitting exits with 0, which arrives here as the trapped SecurityException.
        assertThrows(SecurityException.class, () -> new PDF2TXT().handleQuit(null));
        assertEquals(0, exitStatus);
    }
    
}
