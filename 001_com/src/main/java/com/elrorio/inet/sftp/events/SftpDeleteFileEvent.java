package com.elrorio.inet.sftp.events;

import com.elrorio.inet.sftp.Sftp;

/**
 * An Event that can be emitted when a file on server has been deleted successfully.
 *
 * @see Sftp
 */
public class SftpDeleteFileEvent extends SftpEvent {

    private final String file;
    private final String path;

    public SftpDeleteFileEvent(Sftp source, String file, String path) {
        super(source);
        this.file = file;
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    /**
     * Returns name of the deleted file.
     *
     * @return Name of the deleted file.
     */
    public String getFile() {
        return file;
    }

    @Override
    public void accept(SftpListener listener) {
        listener.deleteFile(this);
    }
}
