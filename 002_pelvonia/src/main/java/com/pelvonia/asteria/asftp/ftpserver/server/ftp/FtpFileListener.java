package com.pelvonia.asteria.asftp.ftpserver.server.ftp;

import java.io.File;

/**
 * Told about each file a user uploads, downloads or deletes.
 */
public interface FtpFileListener {

    void notifyUpload(File file, FtpUser user);

    void notifyDownload(File file, FtpUser user);

    void notifyDelete(File file, FtpUser user);
}
