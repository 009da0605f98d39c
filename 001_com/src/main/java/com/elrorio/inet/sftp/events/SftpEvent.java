package com.elrorio.inet.sftp.events;

import com.elrorio.inet.sftp.Sftp;
import com.elrorio.util.Parameters;

/**
 * The base class for a SFTP events.
 */
public abstract class SftpEvent {

    /**
     * The source component.
     */
    protected final Sftp source;

    /**
     * Creates a new <code>SftpEvent</code> with the specified source component.
     *
     * @param source the source component (not <code>null</code>).
     */
    protected SftpEvent(Sftp source) {
        Parameters.assertNotNull(source);

        this.source = source;
    }

    /**
     * Returns Sftp that caused generation of this event.
     *
     * @return Sftp that caused generation of this event.
     */
    public Sftp getSource() {
        return source;
    }

    public abstract void accept(SftpListener listener);
}
