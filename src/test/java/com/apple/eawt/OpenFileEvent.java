package com.apple.eawt;

/**
 * An open-file event as a Mac hands it in: the served ApplicationEvent keeps no file name, and
 * its constructors are open to this package only.
 */
public class OpenFileEvent extends ApplicationEvent {
    
    String filename;
    
    public OpenFileEvent(Object source, String filename){
        super(source, filename);
        this.filename = filename;
    }
    
    public String getFilename(){
        return filename;
    }
    
}
