/*
 * Holds one remote directory entry as a mutable record of name, link target, flags, size and date.
 * It also supplies filters for files and directories and a comparator that puts directories first
 * and then orders by name.
 */
package com.elrorio.filetransfer;

import java.util.Comparator;
import java.util.Date;

public class FileTransferRemoteFile {
    /**
     * Accepts every entry not flagged as a directory, links to files included.
     */
    public static final Filter FILE_FILTER = new Filter() {
        public boolean accept(FileTransferRemoteFile pathname) {
            return !pathname.isDirectory();
        }
    };

    public static final Filter DIRECTORY_FILTER = new Filter() {
        public boolean accept(FileTransferRemoteFile pathname) {
            return pathname.isDirectory();
        }
    };

    private String filename;
    private String linkTarget;
    private boolean directory;
    private boolean link;
    private long filesize;
    private Date fileDate;
    private boolean readable;
    private boolean writable;
    private boolean yearSet;

    /**
     * Values are stored as given; nothing is checked or copied, including fileDate.
     */
    public FileTransferRemoteFile(String filename, String linkTarget, boolean directory, boolean link, long filesize, Date fileDate, boolean readable, boolean writable, boolean yearSet) {
        this.filename = filename;
        this.linkTarget = linkTarget;
        this.directory = directory;
        this.link = link;
        this.filesize = filesize;
        this.fileDate = fileDate;
        this.readable = readable;
        this.writable = writable;
        this.yearSet = yearSet;
    }

    public FileTransferRemoteFile(String filename, String linkTarget, boolean directory, boolean link, long filesize, Date fileDate, boolean readable, boolean writable) {
        // yearSet defaults to false.
        this(filename, linkTarget, directory, link, filesize, fileDate, readable, writable, false);
    }

    public FileTransferRemoteFile() {
        // Starts with a null name, link target and date, size 0, and readable and writable set to
        // true.
        this(null, null, false, false, 0L, null, true, true, false);
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String value) {
        filename = value;
    }

    public String getLinkTarget() {
        return linkTarget;
    }

    public void setLinkTarget(String string) {
        linkTarget = string;
    }

    public boolean isDirectory() {
        return directory;
    }

    public void setDirectory(boolean value) {
        directory = value;
    }

    public boolean isLink() {
        return link;
    }

    public void setLink(boolean value) {
        link = value;
    }

    public long getFilesize() {
        return filesize;
    }

    public void setFilesize(long value) {
        filesize = value;
    }

    public Date getFileDate() {
        return fileDate;
    }

    public void setFileDate(Date value) {
        fileDate = value;
    }

    public boolean isReadable() {
        return readable;
    }

    public void setReadable(boolean value) {
        readable = value;
    }

    public boolean isWritable() {
        return writable;
    }

    public void setWritable(boolean value) {
        writable = value;
    }

    public boolean isHidden() {
        // Hidden means only that the name starts with a dot. With a null name, as the no-argument
        // constructor leaves it, this throws NullPointerException.
        return filename.startsWith(".");
    }

    public boolean getIsYearSet() {
        return yearSet;
    }

    public void setIsYearSet(boolean value) {
        yearSet = value;
    }

    @Override
    public String toString() {
        return "FileTransferRemoteFile {" +
                "filename='" + filename + '\'' +
                ", linkTarget='" + linkTarget + '\'' +
                ", directory=" + directory +
                ", link=" + link +
                ", filesize=" + filesize +
                ", fileDate=" + fileDate +
                ", readable=" + readable +
                ", writable=" + writable +
                ", yearSet=" + yearSet +
                '}';
    }

    public static interface Filter {
        boolean accept(FileTransferRemoteFile file);
    }

    /**
     * Orders directories before everything else, then by exact name.
     */
    public static class NaturalComparator implements Comparator<FileTransferRemoteFile> {

        public int compare(FileTransferRemoteFile leftPath, FileTransferRemoteFile rightPath) {
            if (leftPath.directory && !rightPath.directory) return -1;
            if (rightPath.directory && !leftPath.directory) return 1;

            // Case-sensitive compareTo on UTF-16 code units. Example: "B" sorts before "a",
            // because 'B' (66) is less than 'a' (97). A null filename throws NullPointerException.
            return leftPath.filename.compareTo(rightPath.filename);
        }

    }
}
