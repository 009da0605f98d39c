package com.pelvonia.asteria.util.inet.sftp;

import com.pelvonia.asteria.util.inet.sftp.util.StatusCode;

/**
 * FileNotFoundException is thrown if requested file does not exists.
 *
 */
public class SftpFileNotFoundException extends RequestException {

	private static final long serialVersionUID = 8259887919280663547L;

	private String _filename;


    public SftpFileNotFoundException(final String filename) {
        // The code is always SSH_FX_NO_SUCH_FILE. The filename is not in the message and is
        // available only through getFilename().
        super(StatusCode.SSH_FX_NO_SUCH_FILE.code, "File or directory not found.");
        _filename = filename;
    }


    /**
     * Returns the filename of a file that was not found on the remote server.
     */
    public String getFilename() {
        return _filename;
    }

}
