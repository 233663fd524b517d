/*
 * Small working replacement for the weblite IOUtils class, which isn't served: only the
 * copyFolder member that PDF2TXT.setupTessData calls.
 */
package ca.weblite.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class IOUtils {
    
    /**
     * Copies the files and folders of source into dest, which is created when missing, going at
     * most depth folder levels down. Throws an IOException when source is not a folder.
     */
    public static void copyFolder(File source, File dest, int depth) throws IOException {
        if ( !source.isDirectory() ){
            throw new IOException("Not a folder: "+source);
        }
        if ( !dest.isDirectory() && !dest.mkdirs() ){
            throw new IOException("Failed to create folder: "+dest);
        }
        for ( File f : source.listFiles() ){
            File target = new File(dest, f.getName());
            if ( !f.isDirectory() ){
                Files.copy(f.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else if ( depth > 0 ){
                copyFolder(f, target, depth-1);
            }
        }
    }
    
}
