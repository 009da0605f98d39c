/*
 * Builds a tree of directories, either from the local file system or from a remote FileTransfer;
 * each node holds one directory and the plain files directly inside it. Both variants list a
 * directory, split its entries into subdirectories and files, add each subdirectory as a leaf, and
 * recurse into it. The remote variant walks by moving the transfer's working directory: setDir
 * into each subdirectory, list it, recurse, then setDirUp, and finally setDir back to the
 * directory current on entry. Calls must therefore not overlap with other use of the same
 * transfer.
 */
package com.elrorio.filetransfer;

import com.elrorio.util.Parameters;
import com.elrorio.util.collections.Tree;

import java.io.File;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;

public class DirectoryService {
    public static Tree<Directory<File>> asTree(File directory) {
        // A null argument throws NullPointerException; a missing path or a regular file fails the
        // assertion.
        Parameters.assertTrue(directory.isDirectory(), "Specified pathname is not a directory.");

        DirectoryEntries<File> entries = list(directory);
        Tree<Directory<File>> directoryTree = Tree.treeFor(new Directory<File>(directory, entries.files));
        addSubDirectories(entries.directories, directoryTree);

        return directoryTree;
    }

    public static Tree<Directory<FileTransferRemoteFile>> asTree(String directoryPath, FileTransfer transfer) throws FileTransferException {
        // Saved so it can be restored at the end. If a listing or setDir throws, the restore lines
        // are not reached and the transfer stays where the walk had reached.
        String currentDirectory = transfer.getDir();
        transfer.setDir(directoryPath);
        DirectoryEntries<FileTransferRemoteFile> entries = list(transfer);
        // The root has no listing entry of its own, so one is built from directoryPath and the
        // current time.
        FileTransferRemoteFile directory = new FileTransferRemoteFile(directoryPath, "", true, false, 0L, new Date(), true, true);
        Tree<Directory<FileTransferRemoteFile>> directoryTree = Tree.treeFor(new Directory<FileTransferRemoteFile>(directory, entries.files));
        addSubDirectories(entries.directories, directoryTree, transfer);
        transfer.setDir(currentDirectory); // restore remote directory

        return directoryTree;
    }

    //region Implementation

    private DirectoryService() {
    }

    /**
     * Holds one listing split in two: only the directories are recursed into, while the files go
     * into the node.
     */
    private static class DirectoryEntries<T> {
        public final Collection<T> directories;
        public final Collection<T> files;

        private DirectoryEntries(Collection<T> directories, Collection<T> files) {
            this.directories = directories;
            this.files = files;
        }

        @Override
        public String toString() {
            return "DirectoryEntries {" +
                    "directories=" + directories +
                    ", files=" + files + '}';
        }
    }

    private static DirectoryEntries<File> list(File directory) {
        Collection<File> directories = new LinkedList<>();
        Collection<File> files = new LinkedList<>();
        File[] listed = directory.listFiles();
        // listFiles yields null for an unreadable directory, which is treated as empty. Entries
        // that are neither a directory nor a regular file, such as broken links, are dropped.
        for (File entry : listed != null ? listed : new File[0]) {
            if (entry.isDirectory()) {
                directories.add(entry);
            } else if (entry.isFile()) {
                files.add(entry);
            }
        }

        return new DirectoryEntries<>(directories, files);
    }

    private static DirectoryEntries<FileTransferRemoteFile> list(FileTransfer transfer) throws FileTransferException {
        Collection<FileTransferRemoteFile> directories = new LinkedList<>();
        Collection<FileTransferRemoteFile> files = new LinkedList<>();
        @SuppressWarnings("unchecked") Enumeration<FileTransferRemoteFile> e = transfer.getDirListing();
        while (e.hasMoreElements()) {
            FileTransferRemoteFile entry = e.nextElement();
            if (entry.isDirectory()) {
                // "." and ".." are left out, since descending into them would never end.
                if (!".".equals(entry.getFilename()) && !"..".equals(entry.getFilename())) {
                    directories.add(entry);
                }
            } else {
                files.add(entry);
            }
        }

        return new DirectoryEntries<>(directories, files);
    }

    private static void addSubDirectories(Collection<File> subDirectories, Tree<Directory<File>> directoryTree) {
        for (File subDirectory : subDirectories) {
            DirectoryEntries<File> entries = list(subDirectory);
            Tree<Directory<File>> leaf = directoryTree.addLeaf(new Directory<>(subDirectory, entries.files));
            addSubDirectories(entries.directories, leaf);
        }
    }

    private static void addSubDirectories(Collection<FileTransferRemoteFile> subDirectories,
                                          Tree<Directory<FileTransferRemoteFile>> directoryTree,
                                          FileTransfer transfer) throws FileTransferException {
        for (FileTransferRemoteFile subDirectory : subDirectories) {
            // Enters the subdirectory by its listed name, relative to the directory just listed,
            // and setDirUp below steps back one level. For /data holding a/b the calls are
            // setDir("a"), list, setDir("b"), list, setDirUp, setDirUp.
            transfer.setDir(subDirectory.getFilename());
            DirectoryEntries<FileTransferRemoteFile> entries = list(transfer);
            Tree<Directory<FileTransferRemoteFile>> leaf = directoryTree.addLeaf(new Directory<>(subDirectory, entries.files));
            addSubDirectories(entries.directories, leaf, transfer);
            transfer.setDirUp(); // restore remote directory
        }
    }

    /**
     * Node payload: path is the directory, and files are only the regular files directly inside
     * it, not those of its subdirectories.
     */
    public static class Directory<T> {
        public final T path;
        public final Collection<T> files;

        public Directory(T path, Collection<T> files) {
            this.path = path;
            this.files = files;
        }

        @Override
        public String toString() {
            return "Directory {" +
                    "path=" + path +
                    ", files=" + files + '}';
        }
    }
    //endregion
}
