package com.elrorio.inet.sftp.events;

import com.elrorio.inet.sftp.Sftp;

/**
 * An Event that can be emitted when a directory of server has been changed.
 *
 * @see Sftp
 */
public class SftpChangeDirEvent extends SftpEvent {

    private final String directory;

    public SftpChangeDirEvent(Sftp source, String directory) {
        super(source);
        this.directory = directory;
    }

    /**
     * Returns new directory absolute path.
     * <p>
     * The server found directory (could be different from requested one).
     *
     * @return new directory absolute path.
     */
    public String getDirectory() {
        return directory;
    }

    @Override
    public void accept(SftpListener listener) {
        listener.changeDir(this);
    }
}
