/*
 * Holds one parsed FTP listing entry as plain fields, together with the raw line it came from. A
 * parser either builds a complete entry with the long constructor, or creates one with the short
 * constructor and fills it in through the setters. The parser reference is transient, so it does
 * not survive Java serialization. setFilesize(String) normalises size text, and toString shows the
 * raw line when there is one.
 */
package com.pelvonia.asteria.util.inet.ftp;

import java.io.Serializable;

/**
 * One entry of an FTP directory listing, as read from a line by an {@link FtpFileParser}.
 */
public class FtpFile implements Serializable {

    private static final long serialVersionUID = 1L;

    private String _filename;

    private long _filesize = 0L;

    private String _owner = "";

    private String _group = "";

    private String _permissions = "";

    private String _date = "";

    private String _time = "";

    private boolean _directory = false;

    private boolean _link = false;

    private String _linkTarget = "";

    private String _line;

    /**
     * Set only through the long constructor; no setter changes it.
     */
    private boolean _yearSet = false;

    /** The parser that read the line; it also knows how to turn date and time into a Date. */
    private transient FtpFileParser _parser;

    /**
     * Entry whose fields are filled in afterwards by the parser's setters.
     */
    public FtpFile(String filename, String line, FtpFileParser parser) {
        // Fields not given here keep their defaults: size 0, empty strings for owner, group,
        // permissions, date, time and link target, and false for both flags.
        _filename = filename;
        _line = line;
        _parser = parser;
    }

    /**
     * Builds a complete entry without a parser, so getParser returns null until setParser is
     * called.
     */
    public FtpFile(String filename, long filesize, String owner, String group, String permissions, String date,
            String time, boolean directory, boolean link, String linkTarget, String line, boolean yearSet) {
        _filename = filename;
        _filesize = filesize;
        _owner = owner;
        _group = group;
        _permissions = permissions;
        _date = date;
        _time = time;
        _directory = directory;
        _link = link;
        _linkTarget = linkTarget;
        _line = line;
        _yearSet = yearSet;
    }

    public String getFilename() {
        return _filename;
    }

    public void setFilename(String filename) {
        _filename = filename;
    }

    public long getFilesize() {
        return _filesize;
    }

    public void setFilesize(long filesize) {
        _filesize = filesize;
    }

    /**
     * Sets the size from listing text; thousands separators are ignored and unreadable text gives 0.
     */
    public void setFilesize(String filesize) {
        try {
            // Commas and dots are removed before parsing, so 1,234,567 gives 1234567. Text that is
            // still not a number, or that overflows a long, gives 0.
            _filesize = Long.parseLong(filesize.trim().replace(",", "").replace(".", ""));
        } catch (NumberFormatException e) {
            _filesize = 0L;
        }
    }

    public String getOwner() {
        return _owner;
    }

    public void setOwner(String owner) {
        _owner = owner;
    }

    public String getGroup() {
        return _group;
    }

    public void setGroup(String group) {
        _group = group;
    }

    public String getPermission() {
        return _permissions;
    }

    public void setPermission(String permissions) {
        _permissions = permissions;
    }

    public String getDate() {
        return _date;
    }

    public void setDate(String date) {
        _date = date;
    }

    public String getTime() {
        return _time;
    }

    public void setTime(String time) {
        _time = time;
    }

    public boolean isDirectory() {
        return _directory;
    }

    public void setDirectory(boolean directory) {
        _directory = directory;
    }

    public boolean isLink() {
        return _link;
    }

    public void setLink(boolean link) {
        _link = link;
    }

    public String getLinkTarget() {
        return _linkTarget;
    }

    public void setLinkTarget(String linkTarget) {
        _linkTarget = linkTarget;
    }

    /** @return the listing line this entry was read from */
    public String getLine() {
        return _line;
    }

    public boolean isYearSet() {
        return _yearSet;
    }

    public FtpFileParser getParser() {
        // Null after Java deserialization, since the field is transient.
        return _parser;
    }

    public void setParser(FtpFileParser parser) {
        _parser = parser;
    }

    @Override
    public String toString() {
        // Falls back to the filename when no line was given.
        return _line != null ? _line : _filename;
    }
}
