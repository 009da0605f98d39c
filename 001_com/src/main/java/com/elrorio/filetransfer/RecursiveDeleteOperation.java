/*
 * Deletes a remote directory with everything beneath it, connecting first if the transfer is not
 * yet connected. deleteRecursive walks depth first: it enters the directory, deletes plain files
 * and recurses into subdirectories by their name relative to the directory just entered. It then
 * steps back to the saved directory and removes the now empty one.
 */
package com.elrorio.filetransfer;

import com.elrorio.util.Parameters;

import java.util.Enumeration;

public class RecursiveDeleteOperation implements FileTransferOperation {

    private final String remoteDirectory;
    private FileTransfer transfer;

    public RecursiveDeleteOperation(String remoteDirectory) {
        Parameters.assertNotNull(remoteDirectory);
        this.remoteDirectory = remoteDirectory;
    }

    @Override
    public RecursiveDeleteOperation applyTo(FileTransfer transfer) throws FileTransferException {
        Parameters.assertNotNull(transfer);
        this.transfer = transfer;
        initTransfer();
        deleteRecursive(remoteDirectory);
        return this;
    }

    private void initTransfer() throws FileTransferException {
        if (!transfer.isConnected()) {
            transfer.connect();
        }
    }

    private void deleteRecursive(String remoteDirectory) throws FileTransferException {
        String currentDirectory = transfer.getDir();
        transfer.setDir(remoteDirectory);
        Enumeration entries = transfer.getDirListing();
        while (entries.hasMoreElements()) {
            FileTransferRemoteFile entry = (FileTransferRemoteFile) entries.nextElement();
            String filename = entry.getFilename();
            // The . and .. entries are skipped, since recursing into them would revisit this
            // directory or its parent.
            if (entry.isDirectory() && ("..".equals(filename) || ".".equals(filename))) {
                continue;
            }
            if (entry.isDirectory()) {
                deleteRecursive(filename);
            } else {
                transfer.deleteFile(filename);
            }
        }
        // Going back first is needed because the name passed to deleteDir is relative to the
        // parent, so the parent must be current again.
        transfer.setDir(currentDirectory);
        transfer.deleteDir(remoteDirectory);
    }
}
