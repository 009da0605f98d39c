package com.elrorio.inet.sftp;

import com.elrorio.inet.sftp.protocol.v3.messages.StatusCode;
import com.elrorio.util.SuppressObfuscation;

/**
 * SFTP no such file exception.
 */
@SuppressObfuscation
public class SftpFileNotFoundException extends RequestException {

    private String filename;

    public SftpFileNotFoundException(String filename) {
        super(StatusCode.SSH_FX_NO_SUCH_FILE.code, "File or directory not found.");
        this.filename = filename;
    }

    /**
     * Returns the filename the exception was caused by.
     *
     * @return the filename the exception was caused by.
     */
    public String getFilename() {
        return filename;
    }
}
