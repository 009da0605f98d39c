/*
 * Collects every plain file beneath a remote directory into a list, with each entry renamed to its
 * path from the starting directory, joined by the given separator. applyTo connects if needed,
 * starts a fresh list and walks depth first. It enters each directory with setDir and returns to
 * the saved one before leaving. Directories themselves are never added. The entries are the
 * listing's own objects, renamed in place, and files() returns null until applyTo has run.
 */
package com.elrorio.filetransfer;

import com.elrorio.util.Parameters;

import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

public class RecursiveFileListOperation implements FileTransferOperation {

    private final String remoteDirectory;
    private final String fileSeparator;
    private FileTransfer transfer;
    private List<FileTransferRemoteFile> files;

    public RecursiveFileListOperation(String remoteDirectory, String fileSeparator) {
        Parameters.assertNotNull(remoteDirectory);
        this.remoteDirectory = remoteDirectory;
        Parameters.assertNotNull(fileSeparator);
        this.fileSeparator = fileSeparator;
    }

    @Override
    public RecursiveFileListOperation applyTo(FileTransfer transfer) throws FileTransferException {
        Parameters.assertNotNull(transfer);
        this.transfer = transfer;
        initTransfer();
        files = new LinkedList<FileTransferRemoteFile>();
        listRecursive(remoteDirectory);
        return this;
    }

    public List<FileTransferRemoteFile> files() {
        return files;
    }

    private void initTransfer() throws FileTransferException {
        if (!transfer.isConnected()) {
            transfer.connect();
        }
    }

    private void listRecursive(String remoteDirectory) throws FileTransferException {
        String currentDirectory = transfer.getDir();
        transfer.setDir(remoteDirectory);
        Enumeration entries = transfer.getDirListing();
        while (entries.hasMoreElements()) {
            FileTransferRemoteFile entry = (FileTransferRemoteFile) entries.nextElement();
            String filename = entry.getFilename();
            // Skipping . and .. keeps the walk from looping back into this directory or its
            // parent.
            if (entry.isDirectory() && ("..".equals(filename) || ".".equals(filename))) {
                continue;
            }
            if (entry.isDirectory()) {
                // Marks where the subdirectory's entries will start, so only those receive this
                // level's name as a further prefix; subList is a view over the same entries, so
                // the renaming changes the listed objects themselves.
                int firstNested = files.size();
                listRecursive(filename);
                for (FileTransferRemoteFile nested : files.subList(firstNested, files.size())) {
                    nested.setFilename(String.format("%s%s%s", remoteDirectory, fileSeparator, nested.getFilename()));
                }
            } else {
                // The prefix is the name this call received; each parent call then adds its own
                // name to entries from its subdirectories: listing "root" with "/" gives
                // "root/a.txt" at the top and "root/sub/b.txt" one level down.
                entry.setFilename(String.format("%s%s%s", remoteDirectory, fileSeparator, entry.getFilename()));
                files.add(entry);
            }
        }
        transfer.setDir(currentDirectory);
    }

}
