/*
 * Hands listeners a directory listing as an Enumeration, delivered through the listing callback.
 */
package com.elrorio.inet.ftp;

public class FtpListingEvent extends FtpEvent {

    /**
     * An Enumeration can be walked only once, so the first listener that reads it leaves it
     * exhausted for the others.
     */
    private final java.util.Enumeration files;

    public FtpListingEvent(Object source, java.util.Enumeration files) {
        super(source);
        this.files = files;
    }

    public java.util.Enumeration getFiles() {
        return files;
    }

    public void accept(FtpListener listener) {
        if (listener != null) {
            listener.listing(this);
        }
    }

    public String toString() {
        return "FtpListingEvent {" + "files=" + files + "}";
    }
}
