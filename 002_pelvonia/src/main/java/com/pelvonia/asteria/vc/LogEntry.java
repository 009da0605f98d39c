/*
 * Describes one revision of the log: author, date, message, revision string and the list of
 * ChangedFileInfo entries it touched. The is-methods ask whether any changed file carries a given
 * type letter, and toString prints a header line followed by one line per change.
 */
package com.pelvonia.asteria.vc;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class LogEntry
    implements Serializable
{

    public LogEntry(
        String author,
        Date date,
        String message,
        String revision,
        List<ChangedFileInfo> list)
    {
        _author = author;
        _date = date;
        _message = message;
        _revision = revision;
        _list = list;
    }

    public String getAuthor() {
        return _author;
    }

    public Date getDate()
    {
        return _date;
    }

    public String getMessage() {
        return _message;
    }

    public String getRevision() {
        return _revision;
    }

    public List<ChangedFileInfo> getChangedFiles() {
        // Returns the same list object the constructor stored, so changes made through it are seen
        // by this entry; it may be null.
        return _list;
    }

    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append(_revision).append(" ").append(_author).append(" ").
            append(_date).append(" ").append(_message);
        // A null list prints only the header; otherwise each change follows on its own line,
        // indented by a tab.
        if (_list != null) {
            for (int i=0; i<_list.size(); i++) {
                buf.append("\n\t").append(_list.get(i));
            }
        }
        return buf.toString();
    }

    public boolean isAdded()
    {
        return isType(ChangedFileInfo.TYPE_ADDED);
    }

    public boolean isDeleted()
    {
        return isType(ChangedFileInfo.TYPE_DELETED);
    }

    public boolean isModified()
    {
        return isType(ChangedFileInfo.TYPE_MODIFIED);
    }

    public boolean isReplaced()
    {
        return isType(ChangedFileInfo.TYPE_REPLACED);
    }

    /**
     * Scans in list order and returns at the first file whose type letter matches; a null or empty
     * list gives false. Since each type is checked on its own, one entry can answer true to
     * several of these methods at once.
     */
    protected boolean isType(char type)
    {
        if (_list == null) {
            return false;
        }

        for (int i=0; i<_list.size(); i++) {
            if (_list.get(i).getChangeType() == type) {
                return true;
            }
        }
        return false;
    }


    private String _author;
    private Date _date;
    private String _message;
    private String _revision;
    private List<ChangedFileInfo> _list;

    static final long serialVersionUID = -6333149686773167433L;

}
