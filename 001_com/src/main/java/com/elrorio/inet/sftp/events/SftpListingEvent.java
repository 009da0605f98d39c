package com.elrorio.inet.sftp.events;

import com.elrorio.inet.sftp.Sftp;
import com.elrorio.util.Parameters;

import java.util.Enumeration;

/**
 * An event that can be emitted when a directory listing is obtained from server.
 *
 * @see Sftp
 */
public class SftpListingEvent extends SftpEvent {

    private final Enumeration files;

    public SftpListingEvent(Sftp source, Enumeration files) {
        super(source);
        Parameters.assertNotNull(files);

        this.files = files;
    }

    /**
     * Returns listing of server directory.
     *
     * @return listing of server directory.
     */
    public Enumeration getFiles() {
        return files;
    }

    @Override
    public void accept(SftpListener listener) {
        listener.dirListing(this);
    }
}
