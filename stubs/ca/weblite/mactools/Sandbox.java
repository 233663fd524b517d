/*
 * Stand-in for the Mac native library's Sandbox class, which can't be had here. Like the real
 * class its method is native: without the mactools library it throws UnsatisfiedLinkError, and
 * PDF2TXT falls back to <user.home>/Library/Application Support.
 */
package ca.weblite.mactools;

public class Sandbox {
    
    public native String getApplicationSupportPath();
    
}
