package com.elrorio.inet.ftp;

import java.text.ParseException;
import java.util.Date;

/**
 * One entry of a remote directory listing, as read by an {@link FtpFileParser}. Date and time
 * are kept as the listing shows them; the parser that read the entry turns them into a Date.
 */
public class FtpFile {

    private String filename;
    private long filesize;
    private String owner;
    private String group;
    private String permission;
    private String date;
    private String time;
    private boolean directory;
    private boolean link;
    private String linkTarget;
    private int linkCount;
    private final String raw;
    private boolean yearSet;
    private final FtpFileParser parser;

    /**
     * An entry whose fields the parser fills in through the setters.
     */
    public FtpFile(String filename, String raw, FtpFileParser parser) {
        this.filename = filename;
        this.raw = raw;
        this.parser = parser;
        this.owner = "";
        this.group = "";
        this.permission = "";
        this.date = "";
        this.time = "";
    }

    public FtpFile(String filename, long filesize, String owner, String group, String permission, String date, String time,
                   boolean directory, boolean link, String linkTarget, int linkCount, String raw, boolean yearSet) {
        this.filename = filename;
        this.filesize = filesize;
        this.owner = owner;
        this.group = group;
        this.permission = permission;
        this.date = date;
        this.time = time;
        this.directory = directory;
        this.link = link;
        this.linkTarget = linkTarget;
        this.linkCount = linkCount;
        this.raw = raw;
        this.yearSet = yearSet;
        this.parser = null;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public long getFilesize() {
        return filesize;
    }

    public void setFilesize(long filesize) {
        this.filesize = filesize;
    }

    /**
     * A value that is not a whole number leaves the size at 0.
     */
    public void setFilesize(String filesize) {
        try {
            this.filesize = Long.parseLong(filesize.trim());
        } catch (NumberFormatException e) {
            this.filesize = 0;
        }
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public boolean isDirectory() {
        return directory;
    }

    public void setDirectory(boolean directory) {
        this.directory = directory;
    }

    public boolean isLink() {
        return link;
    }

    public void setLink(boolean link) {
        this.link = link;
    }

    /**
     * A regular file is neither a directory nor a link.
     */
    public boolean isFile() {
        return !directory && !link;
    }

    public String getLinkTarget() {
        return linkTarget;
    }

    public void setLinkTarget(String linkTarget) {
        this.linkTarget = linkTarget;
    }

    public int getLinkCount() {
        return linkCount;
    }

    public boolean isYearSet() {
        return yearSet;
    }

    /**
     * The listing line this entry was read from.
     */
    public String getRaw() {
        return raw;
    }

    public FtpFileParser getParser() {
        return parser;
    }

    /**
     * Date and time of the entry as read by its parser; null when the entry was built without a
     * parser.
     */
    public Date getFileDate() throws ParseException {
        return parser != null ? parser.getDateTime(this) : null;
    }

    public String toString() {
        return raw != null ? raw : filename;
    }
}
